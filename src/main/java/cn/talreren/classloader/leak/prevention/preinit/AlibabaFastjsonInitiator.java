/*
 * Loads fastjson's ParserConfig through the preventor's leak-safe loader and calls its static
 * getGlobalInstance. The class and whatever that call creates therefore belong to the leak-safe
 * loader. When the class is not found, its absence is only logged. Any Throwable, including errors
 * raised during class initialization, is reported through the preventor instead of being thrown.
 */
package cn.talreren.classloader.leak.prevention.preinit;

import cn.talreren.classloader.leak.prevention.ClassLoaderLeakPreventor;
import cn.talreren.classloader.leak.prevention.LogUtils;
import cn.talreren.classloader.leak.prevention.PreClassLoaderInitiator;
import cn.talreren.classloader.leak.prevention.ReflectionUtils;

import java.lang.reflect.Method;

public class AlibabaFastjsonInitiator implements PreClassLoaderInitiator {

    @Override
    public void doOutsideClassLoader(ClassLoaderLeakPreventor preventor) {
        String caller = AlibabaFastjsonInitiator.class.getName();

        ClassLoader leakSafeClassLoader = preventor.getLeakSafeClassLoader();
        try {
            String className = "com.alibaba.fastjson.parser.ParserConfig";
            Class<?> clazz = ReflectionUtils.getClass(className, leakSafeClassLoader);
            if (clazz == null) {
                LogUtils.logNotExists(caller, className);
            } else {
                this.triggerInit(clazz);
            }
        } catch (Throwable t) {
            preventor.error("AlibabaFastjsonInitiator, doOutsideClassLoader exception.");
            preventor.error(t);
        }
    }

    private void triggerInit(Class<?> clazz) {
        String methodName = "getGlobalInstance";
        Method getGlobalInstanceMethod = ReflectionUtils.getDeclaredMethod(clazz, methodName);
        // If the method is not found, nothing is invoked and nothing is reported.
        if (getGlobalInstanceMethod != null) {
            // The receiver is null because getGlobalInstance is called as a static method.
            ReflectionUtils.invokeMethod(getGlobalInstanceMethod, null);
        }
    }
}
