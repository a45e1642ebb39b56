/*
 * Hands Injector's static injectors field to the shared map cleanup in CleanUpUtils, naming the
 * class and field by string so nothing here links to the internal class directly; CleanUpUtils
 * decides what is removed.
 */
package cn.talreren.classloader.leak.prevention.cleanup;

import cn.talreren.classloader.leak.prevention.ClassLoaderLeakPreventor;
import cn.talreren.classloader.leak.prevention.ClassLoaderPreMortemCleanUp;
import cn.talreren.classloader.leak.prevention.CleanUpUtils;

/**
 * clear fields like below:
 * 
 *  com.sun.xml.internal.bind.v2.runtime.reflect.opt.Injector.injectors
 *
 */
public class JdkComSunXmlInternalBindV2InjectorCleanUp implements ClassLoaderPreMortemCleanUp{

    @Override
    public void cleanUp(ClassLoaderLeakPreventor preventor) {
        String className = "com.sun.xml.internal.bind.v2.runtime.reflect.opt.Injector";
        String fieldName = "injectors";
        String callerClassName = this.getClass().getSimpleName();
        CleanUpUtils.cleanUpMap(callerClassName, preventor, className, fieldName);
    }

}
