/*
 * Empties the static cache map of Spring's SerializableTypeWrapper outright after loading that
 * class through the leak-safe loader. When the class is absent, only a not-exists log is written.
 */
package cn.talreren.classloader.leak.prevention.cleanup;

import cn.talreren.classloader.leak.prevention.ClassLoaderLeakPreventor;
import cn.talreren.classloader.leak.prevention.ClassLoaderPreMortemCleanUp;
import cn.talreren.classloader.leak.prevention.LogUtils;
import cn.talreren.classloader.leak.prevention.ReflectionUtils;

import java.lang.reflect.Field;
import java.util.Map;

public class SpringSerializableTypeWrapperCleanUp implements ClassLoaderPreMortemCleanUp {

	@Override
	public void cleanUp(ClassLoaderLeakPreventor preventor) {
		ClassLoader leakSafeClassLoader = preventor.getLeakSafeClassLoader();
		String className = "org.springframework.core.SerializableTypeWrapper";
		String callerClassName = this.getClass().getSimpleName();

		// A NoSuchFieldException for the cache field is rethrown unchecked out of cleanUp.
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

		String fieldName = "cache";
		Field field = ReflectionUtils.getDeclaredField(clazz, fieldName);
		Map<?, ?> map = ReflectionUtils.getFieldValue(field, null);
		// Every entry is dropped, not only those tied to a particular loader; the preventor's
		// target loader plays no part in what is removed.
		map.clear();
		LogUtils.info(callerClassName, "clear SerializableTypeWrapper's cache");
	}
}
