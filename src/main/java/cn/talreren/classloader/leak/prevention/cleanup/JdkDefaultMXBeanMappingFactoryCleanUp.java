/*
 * Passes DefaultMXBeanMappingFactory's mappings field, by class and field name, to
 * CleanUpUtils.cleanUpMap along with the preventor; nothing else happens here, and any exception
 * from that call goes to the caller.
 */
package cn.talreren.classloader.leak.prevention.cleanup;

import cn.talreren.classloader.leak.prevention.ClassLoaderLeakPreventor;
import cn.talreren.classloader.leak.prevention.ClassLoaderPreMortemCleanUp;
import cn.talreren.classloader.leak.prevention.CleanUpUtils;

public class JdkDefaultMXBeanMappingFactoryCleanUp implements ClassLoaderPreMortemCleanUp{

    @Override
    public void cleanUp(ClassLoaderLeakPreventor preventor) {
        String className = "com.sun.jmx.mbeanserver.DefaultMXBeanMappingFactory";
        String fieldName = "mappings";
        String callerClassName = this.getClass().getSimpleName();
        CleanUpUtils.cleanUpMap(callerClassName, preventor, className, fieldName);
    }

}
