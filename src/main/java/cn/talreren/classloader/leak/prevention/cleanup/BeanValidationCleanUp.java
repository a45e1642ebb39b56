/*
 * Removes the released class loader's entry from the static providersPerClassloader map of the
 * Bean Validation default provider resolver. Each lookup returns quietly when the class, the field
 * or the map is missing, and the removal locks on the map object itself.
 */
package cn.talreren.classloader.leak.prevention.cleanup;

import cn.talreren.classloader.leak.prevention.ClassLoaderLeakPreventor;
import cn.talreren.classloader.leak.prevention.ClassLoaderPreMortemCleanUp;

import java.lang.reflect.Field;
import java.util.Map;

public class BeanValidationCleanUp implements ClassLoaderPreMortemCleanUp {

	@Override
	@SuppressWarnings("unchecked")
	public void cleanUp(ClassLoaderLeakPreventor preventor) {
		Class<?> offendingClass = preventor
				.findClass("javax.validation.Validation$DefaultValidationProviderResolver");
		if (offendingClass != null) {
			Field offendingField = preventor.findField(offendingClass,
					"providersPerClassloader");
			if (offendingField != null) {
				Object providersPerClassloader = preventor.getStaticFieldValue(offendingField);
				// The instanceof test also screens out a null field value.
				if (providersPerClassloader instanceof Map) {
					// need to synch here...
					synchronized (providersPerClassloader) {
						((Map<Object, Object>) providersPerClassloader).remove(preventor.getClassLoader());
					}
				}
			}
		}
	}

}
