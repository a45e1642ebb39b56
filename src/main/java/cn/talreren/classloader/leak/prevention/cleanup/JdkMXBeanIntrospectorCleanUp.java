/*
 * Hands the two caches held by the MXBeanIntrospector singleton to the shared map cleanup,
 * together with the dying loader. cleanUp resolves the class through the leak-safe loader and only
 * logs when it is absent. Otherwise flushMaps fetches the singleton once and, for each cache,
 * calls its getter. It then passes the map to CleanUpUtils.cleanUpMap and logs the returned set of
 * strings through logFlushed.
 */
package cn.talreren.classloader.leak.prevention.cleanup;

import cn.talreren.classloader.leak.prevention.ClassLoaderLeakPreventor;
import cn.talreren.classloader.leak.prevention.ClassLoaderPreMortemCleanUp;
import cn.talreren.classloader.leak.prevention.CleanUpUtils;
import cn.talreren.classloader.leak.prevention.LogUtils;
import cn.talreren.classloader.leak.prevention.ReflectionUtils;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;

/**
 * clear fields like below:
 * 
 * com.sun.jmx.mbeanserver.MXBeanIntrospector.getInstance().mbeanInfoMap
 * com.sun.jmx.mbeanserver.MXBeanIntrospector.getInstance().perInterfaceMap
 *
 */
public class JdkMXBeanIntrospectorCleanUp implements ClassLoaderPreMortemCleanUp {

    @Override
    public void cleanUp(ClassLoaderLeakPreventor preventor) {
        ClassLoader leakSafeClassLoader = preventor.getLeakSafeClassLoader();
        ClassLoader classLoader = preventor.getClassLoader();
        String callerClassName = this.getClass().getSimpleName();

        String className = "com.sun.jmx.mbeanserver.MXBeanIntrospector";
        Class<?> clazz = ReflectionUtils.getClass(className, leakSafeClassLoader);
        if (clazz == null) {
            LogUtils.logNotExists(callerClassName, className);
        } else {
            flushMaps(clazz, classLoader);
        }
    }

    private void flushMaps(Class<?> clazz, ClassLoader classLoader) {
        Method getInstanceMethod = ReflectionUtils.getDeclaredMethod(clazz, "getInstance");
        // getInstance is static, so the receiver is null. This lookup sits outside the try blocks,
        // so a failure here escapes to the caller and neither map is handled.
        Object instance = ReflectionUtils.invokeMethod(getInstanceMethod, null);
        // clean mbeanInfoMap
        try {
            Method getMBeanInfoMapMethod = ReflectionUtils.getDeclaredMethod(clazz, "getMBeanInfoMap");
            // The getter's result is cast to Map. A failure in the lookup, the call or the cast is
            // logged with its message, and the second map is still processed.
            Map<?, ?> mbeanInfoMap = (Map<?, ?>) ReflectionUtils.invokeMethod(getMBeanInfoMapMethod, instance);
            Set<String> flushed = CleanUpUtils.cleanUpMap(mbeanInfoMap, classLoader);
            LogUtils.logFlushed("flushMbeanInfoMap", flushed);
        } catch (Exception e) {
            LogUtils.info("flushMbeanInfoMap", e.getMessage());
        }

        // clean perInterfaceMap
        try {
            Method getPerInterfaceMapMethod = ReflectionUtils.getDeclaredMethod(clazz, "getPerInterfaceMap");
            Map<?, ?> perInterfaceMap = (Map<?, ?>) ReflectionUtils.invokeMethod(getPerInterfaceMapMethod, instance);
            Set<String> flushed = CleanUpUtils.cleanUpMap(perInterfaceMap, classLoader);
            LogUtils.logFlushed("flushPerInterfaceMap", flushed);
        } catch (Exception e) {
            LogUtils.info("flushPerInterfaceMap", e.getMessage());
        }
    }
}
