/*
 * Logs the size of the static cache of Spring's ResolvableType, invokes its static clearCache, and
 * logs the size again. The whole cache is emptied regardless of which loader produced its entries;
 * the preventor's target loader is not consulted.
 */
package cn.talreren.classloader.leak.prevention.cleanup;

import cn.talreren.classloader.leak.prevention.ClassLoaderLeakPreventor;
import cn.talreren.classloader.leak.prevention.ClassLoaderPreMortemCleanUp;
import cn.talreren.classloader.leak.prevention.LogUtils;
import cn.talreren.classloader.leak.prevention.ReflectionUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

public class SpringResolvableTypeCleanUp implements ClassLoaderPreMortemCleanUp {


	@Override
	public void cleanUp(ClassLoaderLeakPreventor preventor) {
		ClassLoader leakSafeClassLoader = preventor.getLeakSafeClassLoader();
		String className = "org.springframework.core.ResolvableType";
		String callerClassName = this.getClass().getSimpleName();

		// A missing cache field aborts the cleanup with an unchecked exception before clearCache
		// is reached, because the first size read comes first.
		try {
			doCleanUp(leakSafeClassLoader, className, callerClassName);
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		}
	}

	private void doCleanUp(ClassLoader leakSafeClassLoader, String className, String callerClassName) throws NoSuchFieldException {
		Class<?> clazz = ReflectionUtils.getClass(className, leakSafeClassLoader);
		if (clazz == null) {
			LogUtils.logNotExists(callerClassName, className);
			return;
		}

		// cache size before clear
		int size = getCacheSize(clazz);
		LogUtils.info(callerClassName, "cache size before clear: " + size);

		// 反射调 ResolvableType.clearCache()
		Method clearCacheMethod = ReflectionUtils.getDeclaredMethod(clazz, "clearCache");
		ReflectionUtils.invokeMethod(clearCacheMethod, null);
		LogUtils.info(callerClassName, "clear ResolvableType's cache");
		// cache size after clear
		size = getCacheSize(clazz);
		LogUtils.info(callerClassName, "cache size after clear: " + size);
	}

	private int getCacheSize(Class<?> clazz) throws NoSuchFieldException {
		String fieldName = "cache";
		// The static field named cache is read afresh on each call, so the before and after counts
		// come from the live map.
		Field cacheField = ReflectionUtils.getDeclaredField(clazz, fieldName);
		// ResolvableType.cache
		Map<?, ?> cache = ReflectionUtils.getFieldValue(cacheField, null);
		return cache.size();
	}
}
