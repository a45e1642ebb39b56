/*
 * Flushes the JDK Introspector's global bean-info caches, which can hold classes from the loader
 * being released; the preventor argument is not used.
 */
package cn.talreren.classloader.leak.prevention.cleanup;

import cn.talreren.classloader.leak.prevention.ClassLoaderLeakPreventor;
import cn.talreren.classloader.leak.prevention.ClassLoaderPreMortemCleanUp;

import java.beans.Introspector;

public class BeanIntrospectorCleanUp implements ClassLoaderPreMortemCleanUp {

	@Override
	public void cleanUp(ClassLoaderLeakPreventor preventor) {
		Introspector.flushCaches();
	}

}
