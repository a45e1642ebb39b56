/*
 * Removes entries tied to a target class loader from the static caches of two OGNL runtimes: the
 * standalone ognl.OgnlRuntime and the copy under org.apache.ibatis.ognl. cleanUp loads each
 * runtime class through the leak-safe loader. When the class is present, it calls clearCache and
 * then flushCaches, which walks eight named static fields. Those fields have three shapes:
 * ClassCache objects backed by an Entry array, property-method caches holding an inner Class-keyed
 * map, and a Method-keyed map. Each flush returns the names of classes whose entries it dropped,
 * and the merged set is logged through the preventor.
 */
package cn.talreren.classloader.leak.prevention.cleanup;

import cn.talreren.classloader.leak.prevention.ClassLoaderLeakPreventor;
import cn.talreren.classloader.leak.prevention.ClassLoaderPreMortemCleanUp;
import cn.talreren.classloader.leak.prevention.LogUtils;
import cn.talreren.classloader.leak.prevention.ReflectionUtils;
import cn.talreren.classloader.leak.prevention.cleanup.helper.DefaultEntryArrayMapWrapper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 *提供两种类型的实现类的刷新，分别处理 {@code ognl} 和 {@code org.apache.ibatis.ognl} 包下的 {@code OgnlRuntime}
 *
 */
public class OgnlRuntimeCleanUp implements ClassLoaderPreMortemCleanUp {

    /**
     * Names of static fields on OgnlRuntime and of its static clearCache method, all read
     * reflectively. A flush method returns an empty set when its field lookup yields null or the
     * field holds null, so a cache missing from a given runtime is skipped.
     */
    private static final String NAME_FIELD_CACHE_GET_METHOD = "cacheGetMethod";
    private static final String NAME_FIELD_CACHE_SET_METHOD = "cacheSetMethod";
    private static final String NAME_FIELD_ELEMENTS_ACCESSORS = "_elementsAccessors";
    private static final String NAME_FIELD_GENERIC_METHOD_PARAMETER_TYPES_CACHE = "_genericMethodParameterTypesCache";
    private static final String NAME_FIELD_METHOD_ACCESSORS = "_methodAccessors";
    private static final String NAME_FIELD_NULL_HANDLERS = "_nullHandlers";
    private static final String NAME_FIELD_PRIMITIVE_DEFAULTS = "_primitiveDefaults";
    private static final String NAME_FIELD_PROPERTY_ACCESSORS = "_propertyAccessors";
    private static final String NAME_METHOD_CLEAR_CACHE = "clearCache";

    /**
     * Field holding the Entry array inside a ClassCache object.
     */
    private static final String NAME_TABLE = "_table";

    /**
     * Size and mask handed to DefaultEntryArrayMapWrapper along with the table; the mask is the
     * size minus one (512 - 1 = 511).
     */
    private static final int TABLE_SIZE = 512;
    private static final int TABLE_MASK = 511;

    /**
     * Field names the wrapper reads on each Entry: its key and the link to the following Entry in
     * its chain.
     */
    private static final String NAME_ENTRY_KEY = "key";
    private static final String NAME_ENTRY_NEXT = "next";


    /**
     * The two runtimes are handled in separate try blocks, so an exception from the first is
     * logged and the second still runs. This includes a NoSuchFieldException rewrapped as
     * RuntimeException. Each runtime class is resolved with the leak-safe loader, while entries
     * are matched against the preventor's own loader.
     */
    @Override
    public void cleanUp(ClassLoaderLeakPreventor preventor) {
        ClassLoader leakSafeClassLoader = preventor.getLeakSafeClassLoader();
        ClassLoader classLoader = preventor.getClassLoader();
        // Simple class name used as the caller tag in log messages.
        String callerClassName = this.getClass().getSimpleName();

        // 处理 ognl.OgnlRuntime
        try {
            String ognlRuntimeClassName = "ognl.OgnlRuntime";
            Class<?> ognlRuntimeClass = ReflectionUtils.getClass(ognlRuntimeClassName, leakSafeClassLoader);
            if (ognlRuntimeClass == null) {
                LogUtils.logNotExists(callerClassName, ognlRuntimeClassName);
            } else {
                Set<String> removed = cleanUpOgnl(ognlRuntimeClass, classLoader);
                preventor.info("OgnlRuntimeCleanUp, cleanUpOgnl: " + removed);
            }
        } catch (Exception e) {
            preventor.error("OgnlRuntimeCleanUp, cleanUpOgnl exception.");
            preventor.error(e);
        }


        // 处理 org.apache.ibatis.ognl.OgnlRuntime
        try {
            String ognlRuntimeClassName = "org.apache.ibatis.ognl.OgnlRuntime";
            Class<?> ognlRuntimeClass = ReflectionUtils.getClass(ognlRuntimeClassName, leakSafeClassLoader);
            if (ognlRuntimeClass == null) {
                LogUtils.logNotExists(callerClassName, ognlRuntimeClassName);
            } else {
                Set<String> removed = cleanUpMybatis(ognlRuntimeClass, classLoader);
                preventor.info("OgnlRuntimeCleanUp, cleanUpMybatis: " + removed);
            }
        } catch (Exception e) {
            preventor.error("OgnlRuntimeCleanUp, cleanUpMybatis exception.");
            preventor.error(e);
        }
    }

    /**
     * cleanUpOgnl and cleanUpMybatis perform the same steps on their respective runtime class. A
     * NoSuchFieldException from a flush is rethrown unchecked so the catch in cleanUp logs it.
     */
    private Set<String> cleanUpOgnl(Class<?> ognlRuntimeClass, ClassLoader classLoader) {
        String classCacheClassName = "ognl.internal.ClassCache";
        Set<String> removed = new HashSet<>();
        // clearCache runs before the field flushes; the flushes then pass over whatever each cache
        // still holds afterwards.
        invokeClearCache(ognlRuntimeClass);
        try {
            removed = flushCaches(classLoader, classCacheClassName, ognlRuntimeClass);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
        return removed;
    }

    private Set<String> cleanUpMybatis(Class<?> ognlRuntimeClass, ClassLoader classLoader) {
        String classCacheClassName = "org.apache.ibatis.ognl.internal.ClassCache";
        Set<String> removed = new HashSet<>();
        invokeClearCache(ognlRuntimeClass);
        try {
            removed = flushCaches(classLoader, classCacheClassName, ognlRuntimeClass);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
        return removed;
    }

    /**
     * 清空 OgnlRuntime 中内置的 ClassCache 缓存
     */
    private void invokeClearCache(Class<?> ognlRuntimeClass) {
        // When the runtime declares no clearCache the call is skipped; otherwise it is invoked as
        // a static method with a null target.
        Method clearCacheMethod = ReflectionUtils.getDeclaredMethod(ognlRuntimeClass, NAME_METHOD_CLEAR_CACHE);
        if (clearCacheMethod == null) {
            return;
        }
        ReflectionUtils.invokeMethod(clearCacheMethod, null);
    }

    /**
     * Flushes the five ClassCache fields, then the two property-method caches, then the generic
     * parameter types cache, and merges their results. Because the result is a set, a class found
     * in several caches appears once, for example a class present in both cacheGetMethod and
     * cacheSetMethod.
     */
    private Set<String> flushCaches(ClassLoader classLoader, String classCacheClassName, Class<?> ognlRuntimeClass) throws NoSuchFieldException {
        Set<String> removed = new HashSet<>();
        Set<String> methodAccessorsRemoved = flushClassCache(ognlRuntimeClass, NAME_FIELD_METHOD_ACCESSORS, classLoader);
        Set<String> propertyAccessorsRemoved = flushClassCache(ognlRuntimeClass, NAME_FIELD_PROPERTY_ACCESSORS, classLoader);
        Set<String> elementsAccessorsRemoved = flushClassCache(ognlRuntimeClass, NAME_FIELD_ELEMENTS_ACCESSORS, classLoader);
        Set<String> nullHandlersRemoved = flushClassCache(ognlRuntimeClass, NAME_FIELD_NULL_HANDLERS, classLoader);
        Set<String> primitiveDefaultsRemoved = flushClassCache(ognlRuntimeClass, NAME_FIELD_PRIMITIVE_DEFAULTS, classLoader);
        // cacheGetMethod, cacheSetMethod
        Set<String> cacheGetMethodRemoved = flushClassPropertyMethodCache(ognlRuntimeClass, NAME_FIELD_CACHE_GET_METHOD, classLoader);
        Set<String> cacheSetMethodRemoved = flushClassPropertyMethodCache(ognlRuntimeClass, NAME_FIELD_CACHE_SET_METHOD, classLoader);
        // genericMethodParameterTypesCache
        Set<String> genericMethodParameterTypesCacheRemoved = flushGenericMethodParameterTypesCache(ognlRuntimeClass, NAME_FIELD_GENERIC_METHOD_PARAMETER_TYPES_CACHE, classLoader);

        removed.addAll(methodAccessorsRemoved);
        removed.addAll(propertyAccessorsRemoved);
        removed.addAll(elementsAccessorsRemoved);
        removed.addAll(nullHandlersRemoved);
        removed.addAll(primitiveDefaultsRemoved);
        removed.addAll(cacheGetMethodRemoved);
        removed.addAll(cacheSetMethodRemoved);
        removed.addAll(genericMethodParameterTypesCacheRemoved);
        return removed;
    }

    /**
     * {@code ClassCache} 内部以 Entry 数组 {@code _table} 存储，移除 key 由目标类加载器加载的 Entry
     */
    private Set<String> flushClassCache(Class<?> ognlRuntimeClass, String cacheName, ClassLoader classLoader) throws NoSuchFieldException {
        Set<String> removed = new HashSet<>();
        // An empty set comes back when the field lookup yields null or the static field holds
        // null.
        Field cacheField = ReflectionUtils.getDeclaredField(ognlRuntimeClass, cacheName);
        if (cacheField == null) {
            return removed;
        }
        Object cache = ReflectionUtils.getFieldValue(cacheField, null);
        if (cache == null) {
            return removed;
        }

        // The _table field is looked up on the runtime class of the cache object itself. The array
        // is then wrapped so that DefaultEntryArrayMapWrapper performs the removal by key loader
        // and reports the removed names.
        Class<? extends Object> cacheClass = cache.getClass();
        Field tableField = ReflectionUtils.getDeclaredField(cacheClass, NAME_TABLE);
        Object[] table = ReflectionUtils.getFieldValue(tableField, cache);

        DefaultEntryArrayMapWrapper wrapper = new DefaultEntryArrayMapWrapper(table, TABLE_SIZE, TABLE_MASK, NAME_ENTRY_KEY, NAME_ENTRY_NEXT);
        return wrapper.removeByKeyClassLoader(classLoader);
    }

    /**
     * 内部 {@code cache} 以 {@code Class} 为 key，移除由目标类加载器加载的类
     */
    private Set<String> flushClassPropertyMethodCache(Class<?> ognlRuntimeClass, String cacheName, ClassLoader classLoader) throws NoSuchFieldException {
        Set<String> removed = new HashSet<>();
        // Each of the four lookups returns the empty set on null: the outer field, its value, the
        // inner cache field and the inner map. A runtime lacking this cache therefore yields
        // nothing.
        Field cacheField = ReflectionUtils.getDeclaredField(ognlRuntimeClass, cacheName);
        if (cacheField == null) {
            return removed;
        }
        Object cache = ReflectionUtils.getFieldValue(cacheField, null);
        if (cache == null) {
            return removed;
        }

        Class<?> classPropertyMethodCacheClass = cache.getClass();
        Field innerCacheField = ReflectionUtils.getDeclaredField(classPropertyMethodCacheClass, "cache");
        if (innerCacheField == null) {
            return removed;
        }
        Map<Class<?>, ?> innerCache = ReflectionUtils.getFieldValue(innerCacheField, cache);
        if (innerCache == null) {
            return removed;
        }

        // Matching keys are collected first and removed in a second loop, so the key set is not
        // modified while it is being iterated. Each removed class contributes its name.
        Set<Class<?>> classToRemove = new HashSet<>();
        for (Class<?> c : innerCache.keySet()) {
            if (ReflectionUtils.isSameOrDescendantsOf(c.getClassLoader(), classLoader)) {
                classToRemove.add(c);
            }
        }
        for (Class<?> c : classToRemove) {
            innerCache.remove(c);
            removed.add(c.getName());
        }
        return removed;
    }

    /**
     * {@code genericMethodParameterTypesCache} 中的 {@code <Method, Type[]>} 中的 {@code method.getDeclaringClass()} 可能为用户类，进行处理
     */
    private Set<String> flushGenericMethodParameterTypesCache(Class<?> ognlRuntimeClass, String cacheName, ClassLoader classLoader) throws NoSuchFieldException {
        Set<String> removed = new HashSet<>();
        Field cacheField = ReflectionUtils.getDeclaredField(ognlRuntimeClass, cacheName);
        if (cacheField == null) {
            return removed;
        }
        Map<Method, ?> cache = ReflectionUtils.getFieldValue(cacheField, null);
        if (cache == null) {
            return removed;
        }

        Set<Method> methodToRemove = new HashSet<>();
        // A method is selected when the loader of its declaring class matches the target loader.
        for (Method m : cache.keySet()) {
            Class<?> clazz = m.getDeclaringClass();
            ClassLoader loader = clazz.getClassLoader();
            if (ReflectionUtils.isSameOrDescendantsOf(loader, classLoader)) {
                methodToRemove.add(m);
            }
        }
        // Removal happens after the scan so the key set is not modified during iteration. The
        // recorded name is the declaring class, so several methods of one class yield one entry.
        for (Method m : methodToRemove) {
            cache.remove(m);
            removed.add(m.getDeclaringClass().getName());
        }
        return removed;
    }
}
