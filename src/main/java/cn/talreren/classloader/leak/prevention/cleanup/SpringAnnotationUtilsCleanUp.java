/*
 * Hands the static annotatedInterfaceCache field of Spring's AnnotationUtils to
 * CleanUpUtils.cleanUpMap, with this class's simple name as the caller tag for logging.
 */
package cn.talreren.classloader.leak.prevention.cleanup;

import cn.talreren.classloader.leak.prevention.ClassLoaderLeakPreventor;
import cn.talreren.classloader.leak.prevention.ClassLoaderPreMortemCleanUp;
import cn.talreren.classloader.leak.prevention.CleanUpUtils;

public class SpringAnnotationUtilsCleanUp implements ClassLoaderPreMortemCleanUp {
	@Override
	public void cleanUp(ClassLoaderLeakPreventor preventor) {
		String className = "org.springframework.core.annotation.AnnotationUtils";
		String fieldName = "annotatedInterfaceCache";
		String callerClassName = this.getClass().getSimpleName();
		CleanUpUtils.cleanUpMap(callerClassName, preventor, className, fieldName);
	}
}
