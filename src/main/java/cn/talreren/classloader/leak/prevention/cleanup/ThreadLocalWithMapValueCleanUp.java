/*
 * For every thread the preventor reports, reads that thread's regular and inheritable
 * ThreadLocalMap reflectively, walks each map's entry table, and hands every value that is a
 * java.util.Map to CleanUpUtils.cleanUpMap with the preventor's class loader. The names returned
 * for both maps are merged and logged once per thread. The Field and Class handles are resolved
 * once in the static initializer and shared by all instances. A NoSuchFieldException there fails
 * class initialization with a RuntimeException. An exception while cleaning one thread is passed
 * to preventor.error, and the loop goes on to the next thread.
 */
package cn.talreren.classloader.leak.prevention.cleanup;

import cn.talreren.classloader.leak.prevention.ClassLoaderLeakPreventor;
import cn.talreren.classloader.leak.prevention.ClassLoaderPreMortemCleanUp;
import cn.talreren.classloader.leak.prevention.CleanUpUtils;
import cn.talreren.classloader.leak.prevention.LogUtils;
import cn.talreren.classloader.leak.prevention.ReflectionUtils;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"Duplicates"})
public class ThreadLocalWithMapValueCleanUp implements ClassLoaderPreMortemCleanUp {

    private static Field threadThreadLocalsField;
    private static Field threadInheritableThreadLocalsField;

    private static Class<?> threadLocalMapClass;
    private static Field threadLocalMapTableField;

    private static Class<?> threadLocalMapEntryClass;
    private static Field threadLocalMapEntryValueField;

    static {
        try {
            threadThreadLocalsField = ReflectionUtils.getDeclaredField(Thread.class, "threadLocals");
            threadInheritableThreadLocalsField = ReflectionUtils.getDeclaredField(Thread.class, "inheritableThreadLocals");

            // ThreadLocalMap and its Entry are nested JDK classes that cannot be referenced from
            // this package, so they are looked up by binary name through the system class loader.
            threadLocalMapClass = ReflectionUtils.getClass("java.lang.ThreadLocal$ThreadLocalMap",
                    ClassLoader.getSystemClassLoader());
            threadLocalMapTableField = ReflectionUtils.getDeclaredField(threadLocalMapClass, "table");

            threadLocalMapEntryClass = ReflectionUtils.getClass("java.lang.ThreadLocal$ThreadLocalMap$Entry",
                    ClassLoader.getSystemClassLoader());
            threadLocalMapEntryValueField = ReflectionUtils.getDeclaredField(threadLocalMapEntryClass, "value");
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void cleanUp(ClassLoaderLeakPreventor preventor) {
        ClassLoader classLoader = preventor.getClassLoader();

        Collection<Thread> allThreads = preventor.getAllThreads();
        for (Thread thread : allThreads) {
            // The try sits inside the loop so that a reflective failure on one thread does not
            // skip the remaining threads.
            try {
                cleanUpEachThread(thread, classLoader);
            } catch (Exception e) {
                preventor.error(e);
            }
        }
    }

    private void cleanUpEachThread(Thread thread, ClassLoader classLoader) {
        // Holds the names flushed from both maps of this thread, so the thread gets a single log
        // call.
        Set<String> all = new HashSet<String>();

        Object threadThreadLocals = ReflectionUtils.getFieldValue(threadThreadLocalsField, thread);
        Set<String> flushed = processThreadLocalMap(threadThreadLocals, classLoader);
        all.addAll(flushed);

        Object threadInheritableThreadLocals = ReflectionUtils.getFieldValue(threadInheritableThreadLocalsField, thread);
        Set<String> inheritableFlushed = processThreadLocalMap(threadInheritableThreadLocals, classLoader);
        all.addAll(inheritableFlushed);

        // Labels the log line, for example "ThreadLocalWithMapValueCleanUp, thread main".
        String caller = this.getClass().getSimpleName() + ", thread " + thread.getName();
        LogUtils.logFlushed(caller, all);
    }

    @SuppressWarnings({ "rawtypes" })
    protected Set<String> processThreadLocalMap(Object threadLocalMap, ClassLoader classLoader) {
        Set<String> flushed = new HashSet<String>();

        // A thread that never used a ThreadLocal of this kind has a null map field, so an empty
        // set is returned.
        if (threadLocalMap == null) {
            return flushed;
        }

        Object[] threadLocalMapTable = ReflectionUtils.getFieldValue(threadLocalMapTableField, threadLocalMap);
        // The table is an open-addressed array in which null slots are unused. The entry key is
        // never read, so entries whose ThreadLocal has already been collected still have their
        // values processed.
        for (Object entry : threadLocalMapTable) {
            if (entry == null) {
                continue;
            }

            Object value = ReflectionUtils.getFieldValue(threadLocalMapEntryValueField, entry);
            // Only Map values are cleaned; values of any other type, including other collections,
            // are left untouched.
            if (value instanceof Map) {
                Map<?, ?> map = (Map) value;
                flushed.addAll(CleanUpUtils.cleanUpMap(map, classLoader));
            }
        }
        return flushed;
    }


}
