/*
 * Clears class-loader-held state in Commons BeanUtils: entries in MappedPropertyDescriptor's
 * static declaredMethodCache, and the per-loader bean instance kept by BeanUtilsBean. cleanUp runs
 * both steps, using the leak-safe loader to find the library classes and the preventor's loader as
 * the loader to release. Each step catches any Throwable and logs only its message, so a failure
 * in the first step never stops the second. Nothing here is reported through the preventor's error
 * channel.
 */
package cn.talreren.classloader.leak.prevention.cleanup;

import cn.talreren.classloader.leak.prevention.ClassLoaderLeakPreventor;
import cn.talreren.classloader.leak.prevention.ClassLoaderPreMortemCleanUp;
import cn.talreren.classloader.leak.prevention.CleanUpUtils;
import cn.talreren.classloader.leak.prevention.LogUtils;
import cn.talreren.classloader.leak.prevention.ReflectionUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ApacheCommonsBeanutilsCleanUp implements ClassLoaderPreMortemCleanUp {
	@Override
	public void cleanUp(ClassLoaderLeakPreventor preventor) {
		ClassLoader leakSafeClassLoader = preventor.getLeakSafeClassLoader();
		ClassLoader classLoader = preventor.getClassLoader();
		cleanUpMappedPropertyDescriptor(leakSafeClassLoader, classLoader);
		cleanUpBeanUtilsBean(leakSafeClassLoader, classLoader);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void cleanUpMappedPropertyDescriptor(ClassLoader leakSafeClassLoader, ClassLoader classLoader) {
		String className = "org.apache.commons.beanutils.MappedPropertyDescriptor";
		String thisClassName = getClass().getSimpleName();
		try {
			Class<?> mappedPropertyDescriptorClass = ReflectionUtils.getClass(className, leakSafeClassLoader);
			if (mappedPropertyDescriptorClass == null) {
				LogUtils.logNotExists(thisClassName, className);
				return;
			}

			Set<String> flushed = doCleanUpMappedPropertyDescriptor(mappedPropertyDescriptorClass, classLoader);
			LogUtils.logFlushed("cleanUpMappedPropertyDescriptor", flushed);
		} catch (Throwable t) {
			LogUtils.info(thisClassName, t.getMessage());
		}
	}

	private Set<String> doCleanUpMappedPropertyDescriptor(Class<?> mappedPropertyDescriptorClass, ClassLoader classLoader) {
		Set<String> flushed = new HashSet<String>();
		String fieldName = "declaredMethodCache";
		Field declaredMethodCacheField = null;
		try {
			declaredMethodCacheField = ReflectionUtils.getDeclaredField(mappedPropertyDescriptorClass, fieldName);
		} catch (NoSuchFieldException e) {
			String callerClassName = getClass().getSimpleName();
			LogUtils.logNoSuchField(callerClassName, fieldName, mappedPropertyDescriptorClass.getName(), "CommonsBeanutils version is not 1.6 should ignore this");
		}

		// The cache is read only when the field was found; on a missing field, flushed stays the
		// empty set created above.
		if (declaredMethodCacheField != null) {
			// declaredMethodCache is static, hence the null target.
			Map<?, ?> declaredMethodCache = ReflectionUtils.getFieldValue(declaredMethodCacheField, null);
			flushed = CleanUpUtils.cleanUpMap(declaredMethodCache, classLoader);
		}

		return flushed;
	}


	private void cleanUpBeanUtilsBean(ClassLoader leakSafeClassLoader, ClassLoader classLoader) {
		String className = "org.apache.commons.beanutils.BeanUtilsBean";
		String thisClassName = getClass().getSimpleName();
		try {
			Class<?> clazz = ReflectionUtils.getClass(className, leakSafeClassLoader);
			if (clazz == null) {
				LogUtils.logNotExists(thisClassName, className);
				return;
			}

			doCleanUpBeanUtilsBean(clazz, classLoader);
		} catch (Throwable t) {
			LogUtils.info(thisClassName, t.getMessage());
		}
	}

	private void doCleanUpBeanUtilsBean(Class<?> clazz, ClassLoader classLoader) {
		String fieldName = "BEANS_BY_CLASSLOADER";
		Field field = null;
		try {
			field = ReflectionUtils.getDeclaredField(clazz, fieldName);
		} catch (NoSuchFieldException e) {
			String callerClassName = getClass().getSimpleName();
			LogUtils.logNoSuchField(callerClassName, fieldName, clazz.getName(), "CommonsBeanutils version<1.7 should ignore this");
		}

		if (field != null) {
			Object fieldValue = ReflectionUtils.getFieldValue(field, null);
			if (fieldValue != null) {
				// unset(ClassLoader) is looked up on the superclass of the value's runtime class,
				// because getDeclaredMethod only sees methods declared on the exact class it is
				// asked.
				Class<?> contextClassLoaderLocalClass = fieldValue.getClass().getSuperclass();
				String methodName = "unset";
				Method unsetMethod = ReflectionUtils.getDeclaredMethod(contextClassLoaderLocalClass, methodName, ClassLoader.class);

				// A missing unset method arrives as a RuntimeException from getDeclaredMethod
				// rather than as null; cleanUpBeanUtilsBean catches it and logs it.
				if (unsetMethod != null) {
					// The preventor's loader is passed as the single ClassLoader argument of
					// unset.
					ReflectionUtils.invokeMethod(unsetMethod, fieldValue, classLoader);
				}

			}
		}
	}

}
