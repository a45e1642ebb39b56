/*
 * Removes from the static annotationCache of Spring's org.springframework.core.convert.Property
 * the keys whose object type matches the target loader, and logs those type names. cleanUpProperty
 * reads the map reflectively and purges unreferenced entries. It then scans the keys by invoking
 * getObjectType on each, removes matches after the scan, and purges again.
 */
package cn.talreren.classloader.leak.prevention.cleanup;

import cn.talreren.classloader.leak.prevention.ClassLoaderLeakPreventor;
import cn.talreren.classloader.leak.prevention.ClassLoaderPreMortemCleanUp;
import cn.talreren.classloader.leak.prevention.LogUtils;
import cn.talreren.classloader.leak.prevention.ReflectionUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 处理 {@code org.springframework.core.convert.Property} 的 {@code annotationCache}
 */
public class SpringPropertyCleanUp implements ClassLoaderPreMortemCleanUp {

	@Override
	public void cleanUp(ClassLoaderLeakPreventor preventor) {
		ClassLoader leakSafeClassLoader = preventor.getLeakSafeClassLoader();
		ClassLoader classLoader = preventor.getClassLoader();

		String className = "org.springframework.core.convert.Property";
		String caller = this.getClass().getSimpleName();
		Class<?> propertyClass = ReflectionUtils.getClass(className, leakSafeClassLoader);
		if (propertyClass == null) {
			LogUtils.logNotExists(caller, className);
			return;
		}

		Set<String> flushed = null;
		try {
			// A NoSuchFieldException for annotationCache becomes an unchecked exception, so no
			// flushed names are logged in that case.
			flushed = cleanUpProperty(classLoader, propertyClass);
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		}
		LogUtils.logFlushed(caller, flushed);
	}

	private Set<String> cleanUpProperty(ClassLoader classLoader, Class<?> propertyClass) throws NoSuchFieldException {
		// org.springframework.core.convert.Property
		Method getObjectTypeMethod = ReflectionUtils.getDeclaredMethod(propertyClass, "getObjectType");
		Field annotationCacheField = ReflectionUtils.getDeclaredField(propertyClass, "annotationCache");
		Map<?, ?> annotationCache = ReflectionUtils.getFieldValue(annotationCacheField, null);
		// Purging first drops entries whose references were already cleared, so the scan sees only
		// entries still live in the map.
		purgeUnreferencedEntries(annotationCache);

		Set<Object> toRemove = new HashSet<>();
		Set<String> toRemoveStr = new HashSet<>();
		for (Object k : annotationCache.keySet()) {
			Class<?> objectType = (Class<?>) ReflectionUtils.invokeMethod(getObjectTypeMethod, k);
			ClassLoader objectTypeClassLoader = objectType.getClassLoader();
			if (ReflectionUtils.isSameOrDescendantsOf(objectTypeClassLoader, classLoader)) {
				toRemove.add(k);
				toRemoveStr.add(objectType.getName());
			}
		}
		// Keys are removed only after the scan finishes, keeping the key set unmodified while it
		// is iterated.
		for (Object k : toRemove) {
			annotationCache.remove(k);
		}
		// 对清理后的 Map 执行无引用清理
		purgeUnreferencedEntries(annotationCache);
		return toRemoveStr;
	}

	/**
	 * purgeUnreferencedEntries is looked up on the map's runtime class and invoked on the map
	 * instance, so that class must declare the method.
	 */
	private void purgeUnreferencedEntries(Map<?, ?> annotationCache) {
		Class<?> concurrentReferenceHashMapClass = annotationCache.getClass();
		Method purgeUnreferencedEntriesMethod = ReflectionUtils.getDeclaredMethod(concurrentReferenceHashMapClass, "purgeUnreferencedEntries");
		ReflectionUtils.invokeMethod(purgeUnreferencedEntriesMethod, annotationCache);
	}
}
