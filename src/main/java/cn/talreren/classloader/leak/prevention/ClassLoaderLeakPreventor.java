package cn.talreren.classloader.leak.prevention;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.List;

/**
 * Guards one protected class loader. The container runs the pre-class-loader initiators before the
 * loader is used, and the pre-mortem clean-ups once it is dropped. Create one with
 * ClassLoaderLeakPreventorFactory.newLeakPreventor.
 */
public class ClassLoaderLeakPreventor {

    /**
     * Loads the JDK and library classes whose caches are cleaned; it must not be the protected
     * loader or one of its descendants.
     */
    private final ClassLoader leakSafeClassLoader;

    /**
     * The protected class loader, whose classes and whose self are removed from the caches.
     */
    private final ClassLoader classLoader;

    private final List<PreClassLoaderInitiator> preClassLoaderInitiators;
    private final List<ClassLoaderPreMortemCleanUp> cleanUps;

    public ClassLoaderLeakPreventor(ClassLoader leakSafeClassLoader, ClassLoader classLoader,
                                    List<PreClassLoaderInitiator> preClassLoaderInitiators,
                                    List<ClassLoaderPreMortemCleanUp> cleanUps) {
        this.leakSafeClassLoader = leakSafeClassLoader;
        this.classLoader = classLoader;
        this.preClassLoaderInitiators = preClassLoaderInitiators;
        this.cleanUps = cleanUps;
    }

    public ClassLoader getLeakSafeClassLoader() {
        return leakSafeClassLoader;
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    /**
     * Runs every initiator in order with the leak-safe loader as the current thread's context class
     * loader, and puts the previous context class loader back afterwards. A Throwable from one
     * initiator is reported and the rest still run.
     */
    public void runPreClassLoaderInitiators() {
        Thread thread = Thread.currentThread();
        ClassLoader contextClassLoader = thread.getContextClassLoader();
        try {
            thread.setContextClassLoader(leakSafeClassLoader);
            for (PreClassLoaderInitiator initiator : preClassLoaderInitiators) {
                try {
                    initiator.doOutsideClassLoader(this);
                } catch (Throwable t) {
                    error(t);
                }
            }
        } finally {
            thread.setContextClassLoader(contextClassLoader);
        }
    }

    /**
     * Runs every clean-up in order. A Throwable from one clean-up is reported and the rest still
     * run.
     */
    public void runCleanUps() {
        for (ClassLoaderPreMortemCleanUp cleanUp : cleanUps) {
            try {
                cleanUp.cleanUp(this);
            } catch (Throwable t) {
                error(t);
            }
        }
    }

    /**
     * Loads the class through the leak-safe loader; null when it is absent.
     */
    public Class<?> findClass(String className) {
        return ReflectionUtils.getClass(className, leakSafeClassLoader);
    }

    /**
     * A field declared on the class itself; null when there is none.
     */
    public Field findField(Class<?> clazz, String fieldName) {
        try {
            return ReflectionUtils.getDeclaredField(clazz, fieldName);
        } catch (NoSuchFieldException e) {
            return null;
        }
    }

    public <T> T getStaticFieldValue(Field field) {
        return ReflectionUtils.getFieldValue(field, null);
    }

    public Collection<Thread> getAllThreads() {
        return CleanUpUtils.getAllThreadsByNativeAPI();
    }

    public void info(String msg) {
        LogUtils.getLogger().info(msg);
    }

    public void error(String msg) {
        LogUtils.getLogger().error(msg);
    }

    public void error(Throwable t) {
        LogUtils.getLogger().error(t);
    }

}
