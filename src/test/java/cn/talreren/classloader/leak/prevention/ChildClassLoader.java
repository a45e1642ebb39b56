package cn.talreren.classloader.leak.prevention;

import org.junit.Assert;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collection;

/**
 * The protected class loader of the tests, a child of the test's own loader. It defines the classes
 * of the child package itself, from the same class files the test's loader reads, and leaves every
 * other class to its parent. So a child class has a twin of the same name in the test's loader.
 */
public class ChildClassLoader extends ClassLoader {

    private static final String CHILD_PACKAGE = "cn.talreren.classloader.leak.prevention.child.";

    public ChildClassLoader() {
        super(ChildClassLoader.class.getClassLoader());
    }

    @Override
    protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!name.startsWith(CHILD_PACKAGE)) {
            return super.loadClass(name, resolve);
        }
        Class<?> clazz = findLoadedClass(name);
        if (clazz == null) {
            try {
                byte[] bytes = Files.readAllBytes(Paths.get(getParent().getResource(name.replace('.', '/') + ".class").toURI()));
                clazz = defineClass(name, bytes, 0, bytes.length);
            } catch (Exception e) {
                throw new ClassNotFoundException(name, e);
            }
        }
        return clazz;
    }

    /**
     * A new instance of the child's copy of the class, made by its no-argument constructor.
     */
    public Object newTwin(Class<?> clazz) throws Exception {
        return loadClass(clazz.getName()).getDeclaredConstructor().newInstance();
    }

    /**
     * Runs the clean-ups of the preventor that the factory makes for this loader.
     */
    public void runCleanUps() {
        new ClassLoaderLeakPreventorFactory().newLeakPreventor(this).runCleanUps();
    }

    /**
     * Reads a field declared by the owner class; a static one when the target is null.
     */
    public static <T> T read(Class<?> owner, String fieldName, Object target) throws NoSuchFieldException {
        return ReflectionUtils.getFieldValue(ReflectionUtils.getDeclaredField(owner, fieldName), target);
    }

    /**
     * Asserts that a cache no longer holds the child's entry and still holds the own loader's.
     */
    public static void assertOnlyOwn(Collection<?> held, Object ofChild, Object ofOwn) {
        Assert.assertFalse(held.contains(ofChild));
        Assert.assertTrue(held.contains(ofOwn));
    }

    /**
     * Runs the action with the given context class loader, then puts the previous one back.
     */
    public static void runWithContext(ClassLoader contextClassLoader, Runnable action) {
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(contextClassLoader);
        try {
            action.run();
        } finally {
            thread.setContextClassLoader(previous);
        }
    }
}
