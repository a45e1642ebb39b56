/*
 * Single-method callback that is handed the ClassLoaderLeakPreventor it works with.
 */
package cn.talreren.classloader.leak.prevention;

public interface PreClassLoaderInitiator {
    void doOutsideClassLoader(ClassLoaderLeakPreventor clpr);
}
