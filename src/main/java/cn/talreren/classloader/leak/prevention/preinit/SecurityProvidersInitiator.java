/*
 * Calls Security.getProviders and discards the result, so the Security class initializes and loads
 * its configured providers during this step.
 */
package cn.talreren.classloader.leak.prevention.preinit;

import cn.talreren.classloader.leak.prevention.ClassLoaderLeakPreventor;
import cn.talreren.classloader.leak.prevention.PreClassLoaderInitiator;

import java.security.Security;

public class SecurityProvidersInitiator implements PreClassLoaderInitiator {

    @Override
    public void doOutsideClassLoader(ClassLoaderLeakPreventor preventor) {
        Security.getProviders();
    }

}
