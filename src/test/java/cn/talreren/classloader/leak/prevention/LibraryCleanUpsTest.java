/*
 * Checks the library clean-ups. Each test fills a library cache twice, once for each loader in
 * loaders (the child first, then the test's own loader), runs child.runCleanUps, and reads the
 * cache back through private fields. Child entries must be gone while own entries remain. The
 * ResolvableType and SerializableTypeWrapper caches are expected to be emptied entirely. The tests
 * depend on each library's private field names.
 */
package cn.talreren.classloader.leak.prevention;

import cn.talreren.classloader.leak.prevention.child.ChildBase;
import cn.talreren.classloader.leak.prevention.child.ChildBean;
import cn.talreren.classloader.leak.prevention.child.ChildService;
import com.alibaba.com.caucho.hessian.io.SerializerFactory;
import com.alibaba.dubbo.common.bytecode.ClassGenerator;
import com.alibaba.dubbo.common.serialize.support.hessian.Hessian2SerializerFactory;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.ToStringSerializer;
import com.alibaba.fastjson.util.TypeUtils;
import org.apache.commons.beanutils.BeanUtilsBean;
import org.apache.commons.beanutils.ContextClassLoaderLocal;
import org.junit.Test;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.cglib.core.AbstractClassGenerator;
import org.springframework.cglib.proxy.Enhancer;
import org.springframework.cglib.proxy.NoOp;
import org.springframework.core.ResolvableType;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.core.convert.Property;
import org.springframework.core.convert.TypeDescriptor;

import javax.validation.Validation;
import javax.validation.ValidationException;
import java.lang.ref.Reference;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static cn.talreren.classloader.leak.prevention.ChildClassLoader.assertOnlyOwn;
import static cn.talreren.classloader.leak.prevention.ChildClassLoader.read;
import static cn.talreren.classloader.leak.prevention.ChildClassLoader.runWithContext;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Each library's cache is filled from the child loader and from the test's own loader; after the
 * clean-ups only the own loader's entries are left.
 */
public class LibraryCleanUpsTest {

    /**
     * Its toString also serves as the bean factory serialization id.
     */
    private final ChildClassLoader child = new ChildClassLoader();
    private final ClassLoader own = ChildClassLoader.class.getClassLoader();
    /**
     * Iterating in this order fills each cache with a child entry and an own entry.
     */
    private final ClassLoader[] loaders = {child, own};

    @Test
    public void springCachesLoseTheChild() throws Exception {
        List<DefaultListableBeanFactory> beanFactories = new ArrayList<DefaultListableBeanFactory>();
        List<Class<?>> propertyTypes = new ArrayList<Class<?>>();
        for (ClassLoader loader : loaders) {
            // The same class name resolved by each loader gives two distinct classes.
            Class<?> bean = loader.loadClass(ChildBean.class.getName());
            Enhancer enhancer = new Enhancer();
            enhancer.setClassLoader(loader);
            enhancer.setSuperclass(bean);
            enhancer.setCallback(NoOp.INSTANCE);
            // Creating a cglib subclass with this loader set puts the loader into
            // AbstractClassGenerator's static CACHE as a key.
            enhancer.create();
            // Finding the annotation fills annotatedInterfaceCache, which the later assertion
            // expects to hold each loader's copy of ChildService.
            AnnotationUtils.findAnnotation(bean.getMethod("getName"), Deprecated.class);
            DefaultListableBeanFactory beanFactory = new DefaultListableBeanFactory();
            beanFactory.setBeanClassLoader(loader);
            // The loader's string form becomes the serializableFactories key, which the assertions
            // use to tell the two factories apart.
            beanFactory.setSerializationId(loader.toString());
            beanFactories.add(beanFactory);
            // A TypeDescriptor over a Property fills Property's static annotationCache.
            new TypeDescriptor(new Property(bean, bean.getMethod("getName"), bean.getMethod("setName", String.class)));
            // Resolving the generic setValue parameter fills both the ResolvableType cache and the
            // SerializableTypeWrapper cache.
            ResolvableType.forMethodParameter(bean.getMethod("setValue", Object.class), 0);
        }
        Class<?> typeWrapper = Class.forName("org.springframework.core.SerializableTypeWrapper");
        // Both caches must be non-empty here, so the later isEmpty checks show that something was
        // cleared.
        assertFalse(((Map<?, ?>) read(ResolvableType.class, "cache", null)).isEmpty());
        assertFalse(((Map<?, ?>) read(typeWrapper, "cache", null)).isEmpty());

        child.runCleanUps();

        assertOnlyOwn(((Map<?, ?>) read(AbstractClassGenerator.class, "CACHE", null)).keySet(), child, own);
        assertOnlyOwn(((Map<?, ?>) read(AnnotationUtils.class, "annotatedInterfaceCache", null)).keySet(),
                child.loadClass(ChildService.class.getName()), ChildService.class);
        Map<?, ?> serializableFactories = (Map<?, ?>) read(DefaultListableBeanFactory.class, "serializableFactories", null);
        assertOnlyOwn(serializableFactories.keySet(), child.toString(), own.toString());
        // Cache keys are Property objects, so their object types are collected before comparing.
        for (Object property : ((Map<?, ?>) read(Property.class, "annotationCache", null)).keySet()) {
            propertyTypes.add(((Property) property).getObjectType());
        }
        assertOnlyOwn(propertyTypes, child.loadClass(ChildBean.class.getName()), ChildBean.class);
        assertTrue(((Map<?, ?>) read(ResolvableType.class, "cache", null)).isEmpty());
        assertTrue(((Map<?, ?>) read(typeWrapper, "cache", null)).isEmpty());
        // The surviving value is a Reference that still points at the own loader's bean factory.
        assertSame(beanFactories.get(1), ((Reference<?>) serializableFactories.get(own.toString())).get());
    }

    @Test
    public void ognlAndMybatisCachesLoseTheChild() throws Exception {
        Class<?> childBean = child.loadClass(ChildBean.class.getName());
        // The same runtime exists in OGNL and in MyBatis's bundled copy, and both are filled and
        // checked the same way.
        for (String ognl : new String[] {"ognl.", "org.apache.ibatis.ognl."}) {
            Class<?> runtime = Class.forName(ognl + "OgnlRuntime");
            Class<?> context = Class.forName(ognl + "OgnlContext");
            for (Class<?> bean : new Class<?>[] {childBean, ChildBean.class}) {
                runtime.getMethod("getPropertyAccessor", Class.class).invoke(null, bean);
                // A null context is passed; only the class and the property name matter for
                // filling the method caches.
                runtime.getMethod("getGetMethod", context, Class.class, String.class).invoke(null, null, bean, "name");
                runtime.getMethod("getSetMethod", context, Class.class, String.class).invoke(null, null, bean, "name");
                // For the own loader, getMethod returns the setValue declared by ChildBase, and
                // that Method is the key the assertion below keeps.
                runtime.getMethod("findParameterTypes", Class.class, Method.class)
                        .invoke(null, bean, bean.getMethod("setValue", Object.class));
            }
        }

        child.runCleanUps();

        for (String ognl : new String[] {"ognl.", "org.apache.ibatis.ognl."}) {
            Class<?> runtime = Class.forName(ognl + "OgnlRuntime");
            // This cache is not a Map, so its get(Class) method is called by reflection.
            Object accessors = read(runtime, "_propertyAccessors", null);
            Method get = accessors.getClass().getMethod("get", Class.class);
            assertNull(get.invoke(accessors, childBean));
            assertNotNull(get.invoke(accessors, ChildBean.class));
            for (String methodCache : new String[] {"cacheGetMethod", "cacheSetMethod"}) {
                // Each method cache wraps an inner map in a field named "cache".
                Object cache = read(runtime, methodCache, null);
                assertOnlyOwn(((Map<?, ?>) read(cache.getClass(), "cache", cache)).keySet(), childBean, ChildBean.class);
            }
            assertOnlyOwn(((Map<?, ?>) read(runtime, "_genericMethodParameterTypesCache", null)).keySet(),
                    childBean.getMethod("setValue", Object.class), ChildBase.class.getMethod("setValue", Object.class));
        }
    }

    @Test
    public void fastjsonCachesLoseTheChildAndSqlException() throws Exception {
        Class<?> childBean = child.loadClass(ChildBean.class.getName());
        for (Class<?> bean : new Class<?>[] {childBean, ChildBean.class}) {
            // A round trip through JSON fills both the serializer and the deserializer caches for
            // each loader's ChildBean.
            JSON.parseObject(JSON.toJSONString(bean.newInstance()), bean);
        }
        SerializeConfig.getGlobalInstance().put(SQLException.class, ToStringSerializer.instance);
        // The SQLException entries must go as well, as the null assertions below show.
        ParserConfig.getGlobalInstance().getDeserializer(SQLException.class);
        // Adds a name-to-class mapping that points at the child's ChildBean.
        TypeUtils.loadClass(ChildBean.class.getName(), child);

        child.runCleanUps();

        SerializeConfig serializers = SerializeConfig.getGlobalInstance();
        assertNull(serializers.get(childBean));
        assertNotNull(serializers.get(ChildBean.class));
        assertNull(serializers.get(SQLException.class));
        ParserConfig deserializers = ParserConfig.getGlobalInstance();
        assertNull(deserializers.getDeserializers().get(childBean));
        assertNotNull(deserializers.getDeserializers().get(ChildBean.class));
        assertNull(deserializers.getDeserializers().get(SQLException.class));
        assertFalse(((Map<?, ?>) read(TypeUtils.class, "mappings", null)).containsValue(childBean));
    }

    @Test
    public void dubboCachesLoseTheChild() throws Exception {
        Class<?> childBean = child.loadClass(ChildBean.class.getName());
        for (ClassLoader loader : loaders) {
            // The class pool is cached per loader, and the serializer per ChildBean class.
            ClassGenerator.getClassPool(loader);
            Hessian2SerializerFactory.SERIALIZER_FACTORY.getSerializer(loader.loadClass(ChildBean.class.getName()));
        }

        child.runCleanUps();

        assertOnlyOwn(((Map<?, ?>) read(ClassGenerator.class, "POOL_MAP", null)).keySet(), child, own);
        assertOnlyOwn(((Map<?, ?>) read(SerializerFactory.class, "_cachedSerializerMap",
                Hessian2SerializerFactory.SERIALIZER_FACTORY)).keySet(), childBean, ChildBean.class);
    }

    @Test
    public void beanUtilsLosesTheChildsBean() throws Exception {
        for (ClassLoader loader : loaders) {
            // BeanUtilsBean.getInstance stores one instance per context class loader, so each
            // loader gets its own entry.
            runWithContext(loader, BeanUtilsBean::getInstance);
        }

        child.runCleanUps();

        Object beansByClassLoader = read(BeanUtilsBean.class, "BEANS_BY_CLASSLOADER", null);
        assertOnlyOwn(((Map<?, ?>) read(ContextClassLoaderLocal.class, "valueByClassLoader", beansByClassLoader)).keySet(),
                child, own);
    }

    @Test
    public void beanValidationLosesTheChildsProviders() throws Exception {
        for (ClassLoader loader : loaders) {
            // The provider list is cached per context class loader, so each loader in turn becomes
            // the context.
            runWithContext(loader, () -> {
                try {
                    Validation.byDefaultProvider().configure();
                } catch (ValidationException noProviderOnThePath) {
                    // the provider list of the context class loader is cached before this
                }
            });
        }

        child.runCleanUps();

        Class<?> resolver = Class.forName("javax.validation.Validation$DefaultValidationProviderResolver");
        // The resolver's static map is keyed by loader, and only the own loader's key should
        // remain.
        assertOnlyOwn(((Map<?, ?>) read(resolver, "providersPerClassloader", null)).keySet(), child, own);
    }
}
