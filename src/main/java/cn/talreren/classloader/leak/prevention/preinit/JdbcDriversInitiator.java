/*
 * Calls DriverManager.getDrivers and discards the result, forcing DriverManager to initialize and
 * load its drivers during this step. Nothing here is caught.
 */
package cn.talreren.classloader.leak.prevention.preinit;

import cn.talreren.classloader.leak.prevention.ClassLoaderLeakPreventor;
import cn.talreren.classloader.leak.prevention.PreClassLoaderInitiator;

import java.sql.DriverManager;

public class JdbcDriversInitiator implements PreClassLoaderInitiator {

    @Override
    public void doOutsideClassLoader(ClassLoaderLeakPreventor preventor) {
        DriverManager.getDrivers();
    }

}
