/*
 * Resolves ObjectStreamClass$Caches through the leak-safe loader and, if it is present, hands its
 * localDescs and reflectors fields, with the dying loader, to CleanUpUtils.flushMaps; when the
 * nested class cannot be found, only a not-exists message is logged.
 */
package cn.talreren.classloader.leak.prevention.cleanup;

import cn.talreren.classloader.leak.prevention.ClassLoaderLeakPreventor;
import cn.talreren.classloader.leak.prevention.ClassLoaderPreMortemCleanUp;
import cn.talreren.classloader.leak.prevention.CleanUpUtils;
import cn.talreren.classloader.leak.prevention.LogUtils;
import cn.talreren.classloader.leak.prevention.ReflectionUtils;

public class JdkObjectStreamClassCleanUp implements ClassLoaderPreMortemCleanUp {

    @Override
    public void cleanUp(ClassLoaderLeakPreventor preventor) {
        ClassLoader leakSafeClassLoader = preventor.getLeakSafeClassLoader();
        ClassLoader classLoader = preventor.getClassLoader();
        String callerClassName = this.getClass().getSimpleName();
        String className = "java.io.ObjectStreamClass$Caches";
        Class<?> clazz = ReflectionUtils.getClass(className, leakSafeClassLoader);
        if (clazz == null) {
            LogUtils.logNotExists(callerClassName, className);
        } else {
            // The two fields are flushed one after the other with no try between them, so an
            // exception from the first leaves the second unprocessed and propagates to the caller.
            CleanUpUtils.flushMaps(clazz, "localDescs", classLoader);
            CleanUpUtils.flushMaps(clazz, "reflectors", classLoader);
        }
    }
}
