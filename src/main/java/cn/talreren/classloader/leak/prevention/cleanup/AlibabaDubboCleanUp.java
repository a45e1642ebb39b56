/*
 * Empties two static caches inside Dubbo that can hold entries from the class loader being
 * released: the class generator's pool map and the cached serializer map of the Hessian2
 * serializer factory. cleanUp runs the two steps in order. Each step loads its target class
 * through the leak-safe loader, logs and stops when the class is absent, and reports any other
 * failure through the preventor, so a failure in the first step does not skip the second. The
 * flush helpers turn a missing field into a log line and an empty result, because ReflectionUtils
 * returns null when given a null Field.
 */
package cn.talreren.classloader.leak.prevention.cleanup;

import cn.talreren.classloader.leak.prevention.ClassLoaderLeakPreventor;
import cn.talreren.classloader.leak.prevention.ClassLoaderPreMortemCleanUp;
import cn.talreren.classloader.leak.prevention.CleanUpUtils;
import cn.talreren.classloader.leak.prevention.LogUtils;
import cn.talreren.classloader.leak.prevention.ReflectionUtils;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AlibabaDubboCleanUp implements ClassLoaderPreMortemCleanUp {

	@Override
	public void cleanUp(ClassLoaderLeakPreventor preventor) {
		String callerClassName = getClass().getSimpleName();
		LogUtils.info(callerClassName, "cleanUpClassGenerator starting");
		cleanUpClassGenerator(preventor);
		LogUtils.info(callerClassName, "cleanUpHessian2SerializerFactory starting");
		cleanUpHessian2SerializerFactory(preventor);
	}

	private void cleanUpClassGenerator(ClassLoaderLeakPreventor preventor) {
		ClassLoader leakSafeClassLoader = preventor.getLeakSafeClassLoader();
		ClassLoader classLoader = preventor.getClassLoader();
		String callerClassName = getClass().getSimpleName();

		try {
			// Only apply to alibaba dubbo 2.5.4
			String className = "com.alibaba.dubbo.common.bytecode.ClassGenerator";
			// A null class means the library cannot be reached from the leak-safe loader; this is
			// logged and treated as nothing to clean.
			Class<?> clazz = ReflectionUtils.getClass(className, leakSafeClassLoader);
			if (clazz == null) {
				LogUtils.logNotExists(callerClassName, className);
				return;
			}

			Set<String> flushed = flushPoolMap(clazz, classLoader);
			LogUtils.logFlushed("AlibabaDubboCleanUp.cleanUpClassGenerator", flushed);
		} catch (Exception e) {
			preventor.error("AlibabaDubboCleanUp.cleanUpClassGenerator exception.");
			preventor.error(e);
		}
	}

	private Set<String> flushPoolMap(Class<?> clazz, ClassLoader classLoader) {
		String callerClassName = getClass().getSimpleName();
		String nameField = "POOL_MAP";
		Set<String> set = new HashSet<String>();
		Field field = null;
		try {
			// On NoSuchFieldException the field stays null, getFieldValue then returns null, and
			// the method returns the empty set created above.
			field = ReflectionUtils.getDeclaredField(clazz, nameField);
		} catch (NoSuchFieldException e) {
			LogUtils.logNoSuchField(callerClassName, nameField, clazz.getName(), "Only apply to dubbo 2.5.4 ");
		}
		// POOL_MAP is static, hence the null target.
		Map<?, ?> poolMap = ReflectionUtils.getFieldValue(field, null);
		if (poolMap != null) {
			// The preventor's loader is passed so that CleanUpUtils can match entries against it;
			// the returned names are what the caller logs as flushed.
			set = CleanUpUtils.cleanUpMap(poolMap, classLoader);
		}
		return set;
	}

	private void cleanUpHessian2SerializerFactory(ClassLoaderLeakPreventor preventor) {
		ClassLoader leakSafeClassLoader = preventor.getLeakSafeClassLoader();
		ClassLoader classLoader = preventor.getClassLoader();
		String callerClassName = getClass().getSimpleName();

		try {
			// Only apply to alibaba dubbo 2.5.4
			String className = "com.alibaba.dubbo.common.serialize.support.hessian.Hessian2SerializerFactory";
			Class<?> clazz = ReflectionUtils.getClass(className, leakSafeClassLoader);
			if (clazz == null) {
				LogUtils.logNotExists(callerClassName, className);
				return;
			}

			Set<String> flushed = flushCachedSerializerMap(clazz, classLoader);
			LogUtils.logFlushed("AlibabaDubboCleanUp.cleanUpHessian2SerializerFactory", flushed);
		} catch (Exception e) {
			preventor.error("AlibabaDubboCleanUp.cleanUpHessian2SerializerFactory exception.");
			preventor.error(e);
		}

	}

	private Set<String> flushCachedSerializerMap(Class<?> clazz, ClassLoader classLoader) {
		String callerClassName = getClass().getSimpleName();
		String sfName = "SERIALIZER_FACTORY";
		String csmName = "_cachedSerializerMap";
		Set<String> set = new HashSet<String>();
		Field sfField = null;
		try {
			// SERIALIZER_FACTORY is read as a static field; if it is missing, serializerFactory
			// ends up null and the whole method returns the empty set.
			sfField = ReflectionUtils.getDeclaredField(clazz, sfName);
		} catch (NoSuchFieldException e) {
			LogUtils.logNoSuchField(callerClassName, sfName, clazz.getName(), "Only apply to dubbo 2.5.4 ");
		}

		Object serializerFactory = ReflectionUtils.getFieldValue(sfField, null);
		if (serializerFactory != null) {
			// The cached map is looked up on the superclass of the factory's runtime class,
			// because getDeclaredField only sees fields declared on the exact class it is asked.
			Class<? extends Object> sfClass = serializerFactory.getClass().getSuperclass();
			Field csmField = null;
			try {
				csmField = ReflectionUtils.getDeclaredField(sfClass, csmName);
			} catch (NoSuchFieldException e) {
				LogUtils.logNoSuchField(callerClassName, csmName, sfClass.getName(), "Only apply to dubbo 2.5.4 ");
			}
			// Read from the factory instance rather than statically; a missing field again gives a
			// null map and an empty result.
			Map<?, ?> csm = ReflectionUtils.getFieldValue(csmField, serializerFactory);
			if (csm != null) {
				set = CleanUpUtils.cleanUpMap(csm, classLoader);
			}
		}
		return set;
	}
}
