/*
 * Removes entries from the static serializableFactories map of Spring's
 * DefaultListableBeanFactory. An entry goes when its live factory, asked through
 * getBeanClassLoader, reports a loader matching the preventor's target loader. Keys are collected
 * in one pass and removed in a second, clearing each removed Reference. The removed keys and the
 * map size before and after removal are then logged.
 */
package cn.talreren.classloader.leak.prevention.cleanup;

import cn.talreren.classloader.leak.prevention.ClassLoaderLeakPreventor;
import cn.talreren.classloader.leak.prevention.ClassLoaderPreMortemCleanUp;
import cn.talreren.classloader.leak.prevention.LogUtils;
import cn.talreren.classloader.leak.prevention.ReflectionUtils;

import java.lang.ref.Reference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SpringDefaultListableBeanFactoryCleanUp implements ClassLoaderPreMortemCleanUp {
	@Override
	public void cleanUp(ClassLoaderLeakPreventor preventor) {
		ClassLoader leakSafeClassLoader = preventor.getLeakSafeClassLoader();
		ClassLoader classLoader = preventor.getClassLoader();
		String caller = this.getClass().getSimpleName();

		String className = "org.springframework.beans.factory.support.DefaultListableBeanFactory";
		String fieldName = "serializableFactories";
		Class<?> clazz = ReflectionUtils.getClass(className, leakSafeClassLoader);
		if (clazz == null) {
			LogUtils.logNotExists(caller, className);
			return;
		}

		// A missing field surfaces as an unchecked exception instead of being logged and skipped.
		Field field = null;
		try {
			field = ReflectionUtils.getDeclaredField(clazz, fieldName);
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		}
		Map<String, Reference<?>> map = ReflectionUtils.getFieldValue(field, null);

		Method getBeanClassLoaderMethod = ReflectionUtils.getMethod(clazz, "getBeanClassLoader");
		if (getBeanClassLoaderMethod == null) {
			LogUtils.warn(caller, "DefaultListableBeanFactory has no method named 'getBeanClassLoader'.");
			return;
		}

		Set<String> removed = new HashSet<>();
		Set<String> toRemove = new HashSet<>();
		for (Map.Entry<String, Reference<?>> e : map.entrySet()) {
			String key = e.getKey();
			Reference<?> ref = e.getValue();
			// Entries whose referent has already been collected return null here and are left in
			// the map; only live factories are asked for their bean class loader.
			Object value = ref.get();
			if (value != null) {
				ClassLoader beanClassLoader = (ClassLoader) ReflectionUtils.invokeMethod(getBeanClassLoaderMethod, value);
				if (ReflectionUtils.isSameOrDescendantsOf(beanClassLoader, classLoader)) {
					toRemove.add(key);
				}
			}
		}

		// before is taken after the scan, so the logged sizes show only the effect of this removal
		// loop.
		int before = map.size();
		for (String k : toRemove) {
			Reference<?> ref = map.remove(k);
			// Clearing the removed Reference drops its referent as well as the map entry.
			ref.clear();
			removed.add(k);
		}
		LogUtils.logFlushed(caller, removed);
		int after = map.size();
		LogUtils.logMapSize(before, after);
	}
}
