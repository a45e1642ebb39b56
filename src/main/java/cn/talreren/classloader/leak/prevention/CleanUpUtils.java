/*
 * Static helpers for class loader leak cleanup: scrubbing static Map caches, prompting garbage
 * collection, listing threads and interrupting them. The Map methods read a static field by
 * reflection and pass the Map to cleanUpMap or cleanUpMapValue. Those gather entries that
 * shouldRemove ties to the target loader, as judged by ReflectionUtils.isSameOrDescendantsOf, then
 * remove them and return printable descriptions for LogUtils. Exceptions in the reflective Map
 * paths are caught and logged, so one missing field does not stop the rest of a cleanup.
 */
package cn.talreren.classloader.leak.prevention;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CleanUpUtils {

    /**
     * Reads the static field fieldName of clazz with a null receiver and removes the Map keys tied
     * to classLoader; any exception is logged with its message only and is not thrown.
     */
    public static void flushMaps(Class<?> clazz, String fieldName, ClassLoader classLoader) {
        String className = clazz.getName();
        try {
            Field field = ReflectionUtils.getDeclaredField(clazz, fieldName);
            Map<?, ?> map = ReflectionUtils.getFieldValue(field, null);
            Set<String> flushed = cleanUpMap(map, classLoader);

            LogUtils.logFlushed("flush " + className + "." +  fieldName, flushed);
        } catch (Exception e) {
            LogUtils.info("exception when flush " + className + "." + fieldName, e.getMessage());
        }
    }

    /**
     * 清理Map缓存
     *
     * @param callerClassName 调用者名称，用于日志
     * @param preventor     本次的类加载器检查清理器
     * @param className 真实要清理的字段的类名
     * @param fieldName 真实要清理的字段名称
     */
    public static void cleanUpMap(String callerClassName, ClassLoaderLeakPreventor preventor, String className, String fieldName) {
        try {
            ClassLoader leakSafeClassLoader = preventor.getLeakSafeClassLoader();
            ClassLoader classLoader = preventor.getClassLoader();


            // The class is looked up through the leak-safe loader, while entries are matched
            // against the preventor's own class loader; a class that comes back null is logged and
            // skipped, not treated as an error.
            Class<?> clazz = ReflectionUtils.getClass(className, leakSafeClassLoader);
            if (clazz == null) {
                LogUtils.logNotExists(callerClassName, className);
                return;
            }

            Field field = ReflectionUtils.getDeclaredField(clazz, fieldName);

            Map<?, ?> map = ReflectionUtils.getFieldValue(field, null);
            Set<String> flushed = cleanUpMap(map, classLoader);

            LogUtils.logFlushed(callerClassName, flushed);
        } catch (Exception e) {
            LogUtils.info("exception when flush " + className + "." + fieldName, e.getMessage());
        }
    }

    /**
     * 清理Map缓存
     * 返回的是被移除对象的字符串描述，不是对象本身。
     *
     * @param map Map
     * @param classLoader 要检查的类加载器
     * @return flushed
     */
    public static Set<String> cleanUpMap(Map<?, ?> map, ClassLoader classLoader) {
        // Candidates are collected first and removed in a second pass, because removing from the
        // map while iterating its key set would break the iteration.
        Set<String> removed = new HashSet<String>();
        Set<Object> toRemove = new HashSet<Object>();
        // A null or empty map, or a null loader, returns an empty set without logging sizes.
        if (map == null || map.isEmpty() || classLoader == null) {
            return removed;
        }

        int before = map.size();

        Set<?> keySet = map.keySet();
        for (Object p : keySet) {
            if (shouldRemove(p, classLoader)) {
                toRemove.add(p);
            }
        }

        for (Object key : toRemove) {
            map.remove(key);
            // Classes and loaders are described by toString, a Reference by its referent's
            // toString, and any other key only by its class, e.g. "class java.lang.String".
            if (key instanceof ClassLoader || key instanceof Class) {
                removed.add(key.toString());
            } else if (key instanceof Reference) {
                Object referent = ((Reference<?>) key).get();
                removed.add(referent.toString());
            } else {
                removed.add(key.getClass().toString());
            }
        }

        int after = map.size();
        LogUtils.logMapSize(before, after);
        return removed;
    }

    /**
     * Same two-pass scheme as cleanUpMap, but the test runs on each value and the matching key is
     * removed; the returned descriptions are of the removed values.
     */
    public static Set<String> cleanUpMapValue(Map<?, ?> map, ClassLoader classLoader) {
        Set<String> removed = new HashSet<String>();
        Set<Object> toRemove = new HashSet<Object>();
        if (map == null || map.isEmpty() || classLoader == null) {
            return removed;
        }

        int before = map.size();

        for (Map.Entry<?, ?> e : map.entrySet()) {
            Object k = e.getKey();
            Object v = e.getValue();

            if (shouldRemove(v, classLoader)) {
                toRemove.add(k);
            }
        }

        for (Object key : toRemove) {
            Object v = map.remove(key);
            // A null from remove leaves nothing to describe, so that key adds nothing to the
            // result.
            if (v == null) {
                continue;
            }
            if (v instanceof ClassLoader || v instanceof Class) {
                removed.add(v.toString());
            } else if (v instanceof Reference) {
                Object referent = ((Reference<?>) v).get();
                removed.add(referent.toString());
            } else {
                removed.add(v.getClass().toString());
            }
        }

        int after = map.size();
        LogUtils.logMapSize(before, after);
        return removed;
    }

    private static boolean shouldRemove(Object object, ClassLoader classLoader) {
        if (object instanceof ClassLoader) {
            if (ReflectionUtils.isSameOrDescendantsOf((ClassLoader) object, classLoader)) {
                return true;
            }
        } else if (object instanceof Class) {
            ClassLoader keyClassLoader = ((Class<?>) object).getClassLoader();
            if (ReflectionUtils.isSameOrDescendantsOf(keyClassLoader, classLoader)) {
                return true;
            }
        } else if (object instanceof Reference) {
            Object referent = ((Reference<?>) object).get();
            if (referent instanceof Class) {
                ClassLoader referentClassLoader = ((Class<?>) referent).getClassLoader();
                if (ReflectionUtils.isSameOrDescendantsOf(referentClassLoader, classLoader)) {
                    return true;
                }
            }
        } else if (object != null) {
            Class<?> keyClass = object.getClass();
            ClassLoader keyClassLoader = keyClass.getClassLoader();
            if (ReflectionUtils.isSameOrDescendantsOf(keyClassLoader, classLoader)) {
                return true;
            }
        }
        return false;
    }

    /**
     * System.gc() 进阶版，只有当系统参数中没有显式设置<code>-XX:+DisableExplicitGC</code>，而且生成的一个临时对象尚未被回收的时候，才执行GC，否则跳过执行GC。
     *
     * @param caller 调用者名称，用于日志
     * @param retryTimes 重试次数
     */
    public static void gc(String caller, int retryTimes) {
        // With explicit GC disabled, System.gc() calls would have no effect, so the probe loop is
        // skipped entirely.
        if (isDisableExplicitGCEnabled()) {
            LogUtils.info(caller, "Skip calling System.gc(), since '-XX:+DisableExplicitGC' is supplied as VM option.");
            return;
        }

        // 生成临时对象
        Object obj = new Object();
        // 弱引用，用于检测临时对象是否已被回收
        final WeakReference<Object> ref = new WeakReference<Object>(obj);
        // Dropping the only strong reference lets the probe object be collected; once the weak
        // reference reads null, a collection has already happened and further calls are skipped.
        obj = null;

        // 最多调用 retryTimes 次 System.gc()
        for (int i = 0; i < retryTimes; i++) {
            if (ref.get() == null) {
                // 临时对象被回收了，不需要垃圾回收
                LogUtils.info(caller, "Temporary reference is recycled, no need calling System.gc(), exit");
                return;
            }
            LogUtils.info(caller, "calling System.gc(), times: " + i);
            System.gc();
        }
    }

    /**
     * 检查JVM参数中是否存在 "-XX:+DisableExplicitGC"。
     *
     * @return If JVM parameter "-XX:+DisableExplicitGC" is supplied, it will return true.
     */
    private static boolean isDisableExplicitGCEnabled() {
        RuntimeMXBean bean = ManagementFactory.getRuntimeMXBean();
        List<String> inputArguments = bean.getInputArguments();
        // The list must contain this argument verbatim for the check to succeed.
        return inputArguments.contains("-XX:+DisableExplicitGC");
    }

    /**
     * 执行挂起对象的finalize方法
     *
     * @param caller 调用者名称，用于日志
     */
    public static void runFinalization(String caller) {
        LogUtils.info(caller, "runFinalization start");
        Runtime runtime = Runtime.getRuntime();
        runtime.runFinalization();
        LogUtils.info(caller, "runFinalization end");
    }

    /**
     * 通过 Thread.getThreads 获取全部的Thread
     *
     * @return a collection of thread
     */
    public static Collection<Thread> getAllThreadsByNativeAPI() {
        String methodName = "getThreads";
        // Thread's declared method getThreads is invoked reflectively with a null receiver, as a
        // static method; null slots are dropped and a null or empty array yields an empty list.
        Method getThreadsMethod = ReflectionUtils.getDeclaredMethod(Thread.class, methodName);
        Thread[] threads = (Thread[]) ReflectionUtils.invokeMethod(getThreadsMethod, null);

        List<Thread> output = new ArrayList<Thread>();
        if (threads != null && threads.length > 0) {
            for (Thread t : threads) {
                if (t != null) {
                    output.add(t);
                }
            }
        }
        return output;
    }

    /**
     * 中断指定的线程
     *
     * @param caller 调用者名称，用于日志
     * @param thread 待中断的thread
     * @param waitMs 等待时间
     */
    public static void interruptThread(String caller, Thread thread, long waitMs) {
        // A waitMs of zero or less skips both the interrupt and the join, leaving the thread
        // untouched.
        if (waitMs > 0) {
            try {
                thread.interrupt();
            } catch (SecurityException e) {
                LogUtils.error(caller, thread.toString() + ", thread.interrupt exception." + e.getMessage());
            }
            try {
                // Waits at most waitMs for the thread to end; the method returns either way
                // without checking whether it did.
                thread.join(waitMs);
            } catch (InterruptedException e) {
                LogUtils.info(caller, thread.toString() + ", thread.join exception." + e.getMessage());
                // Restores the current thread's interrupt flag, which catching
                // InterruptedException cleared, so callers can still see the interruption.
                Thread.currentThread().interrupt();
            }
        }
    }

}
