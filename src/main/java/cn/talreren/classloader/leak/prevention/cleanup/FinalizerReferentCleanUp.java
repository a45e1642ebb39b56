/*
 * Walks the JDK's list of objects still waiting for finalization and, for each one, releases
 * references that would keep the dying class loader reachable. cleanUp wraps doCleanUp so that any
 * failure is logged and handed to the preventor. doCleanUp reads the static head of Finalizer's
 * unfinalized list, follows each node's next link under a time limit, and passes each node's
 * referent to checkOneReferent. Two checks run on each referent. A terminated ThreadPoolExecutor
 * whose thread factory comes from the dying loader gets the default factory. An idle Timer whose
 * thread carries the dying loader as its context loader gets the system loader instead. The Timer
 * check needs reflective handles to JDK-internal members, which are built once under a class lock
 * and shared in static fields.
 */
package cn.talreren.classloader.leak.prevention.cleanup;

import cn.talreren.classloader.leak.prevention.ClassLoaderLeakPreventor;
import cn.talreren.classloader.leak.prevention.ClassLoaderPreMortemCleanUp;
import cn.talreren.classloader.leak.prevention.LogUtils;
import cn.talreren.classloader.leak.prevention.ReflectionUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * 清理Finalizer中的referent
 */
public class FinalizerReferentCleanUp implements ClassLoaderPreMortemCleanUp {
    /**
     * Log tag used by the check methods; cleanUp and doCleanUp use the simple class name, which
     * gives the same text for this class.
     */
    private static final String CALLER = "FinalizerReferentCleanUp";

    /**
     * -Dfinalizer.referent.cleanup.timeout.ms=600000  # 10min.
     */
    public static final String KEY_FINALIZER_REFERENT_CLEANUP_TIMEOUT_MS = "finalizer.referent.cleanup.timeout.ms";

    /**
     * default finalizer referent cleanup timeout, 10min (ms)
     */
    public static final int DEFAULT_FINALIZER_REFERENT_CLEANUP_TIMEOUT_MS = 10 * 60 * 1000;

    @Override
    public void cleanUp(ClassLoaderLeakPreventor preventor) {
        String caller = this.getClass().getSimpleName();
        // Any exception from the walk stops this pass and is reported through preventor.error
        // rather than thrown to the caller. This includes a NumberFormatException from a bad
        // timeout value and the RuntimeException from the Timer handle setup.
        try {
            doCleanUp(preventor);
        } catch (Exception e) {
            LogUtils.error(caller, "doCleanUp exception");
            preventor.error(e);
        }
    }

    private void doCleanUp(ClassLoaderLeakPreventor preventor) throws NoSuchFieldException {
        ClassLoader leakSafeClassLoader = preventor.getLeakSafeClassLoader();
        ClassLoader classLoader = preventor.getClassLoader();
        String caller = getClass().getSimpleName();

        String className = "java.lang.ref.Finalizer";
        // Finalizer is resolved through the leak-safe loader; a null result means it cannot be
        // found, and the pass ends after logging.
        Class<?> finalizerClass = ReflectionUtils.getClass(className, leakSafeClassLoader);
        if (finalizerClass == null) {
            LogUtils.logNotExists(caller, className);
            return;
        }

        // 检查LinkedList
        String field_unfinalized = "unfinalized"; // in Finalizer
        String field_next = "next"; // in Finalizer
        String method_get = "get"; // in Reference

        Field unfinalizedField = ReflectionUtils.getDeclaredField(finalizerClass, field_unfinalized);
        // unfinalized is static, so the null receiver reads the head node; null means no object is
        // waiting for finalization and there is nothing to walk.
        Object unfinalized = ReflectionUtils.getFieldValue(unfinalizedField, null);
        if (unfinalized == null) {
            LogUtils.info(caller, "unfinalized is null");
            return;
        }

        Field nextField = ReflectionUtils.getDeclaredField(finalizerClass, field_next);
        // get is Reference.get, which returns the object that the Finalizer node was created for.
        Method getMethod = ReflectionUtils.getMethod(finalizerClass, method_get);

        int index = 0;
        Object next = unfinalized;
        // startTime is fixed before the loop and each iteration measures elapsed time from it, so
        // the limit covers the whole walk, not each node.
        long startTime = System.currentTimeMillis();
        long endTime = System.currentTimeMillis();
        long finalizerReferentCleanUpTimeout = DEFAULT_FINALIZER_REFERENT_CLEANUP_TIMEOUT_MS;
        String finalizerReferentCleanUpTimeoutStr = System.getProperty(KEY_FINALIZER_REFERENT_CLEANUP_TIMEOUT_MS);
        if (finalizerReferentCleanUpTimeoutStr != null && finalizerReferentCleanUpTimeoutStr.trim().length() > 0) {
            // Blank or missing values keep the default; a value that does not parse as a long
            // throws out to cleanUp.
            finalizerReferentCleanUpTimeout = Long.valueOf(finalizerReferentCleanUpTimeoutStr);
        }
        LogUtils.info(caller, "finalizer.referent.cleanup.timeout.ms: " + String.valueOf(finalizerReferentCleanUpTimeout));
        while (next != null) {
            endTime = System.currentTimeMillis();
            long cost = endTime - startTime;
            // The limit is checked before each node. With the default 600000 ms, if the 5001st
            // check sees 600001 ms elapsed, the loop stops with index 5000 and the rest of the
            // list goes unchecked in this run.
            if (cost > finalizerReferentCleanUpTimeout) {
                LogUtils.warn(caller, "Check Finalizer 'unfinalized' timeout, index: " + String.valueOf(index) + ", time cost(ms): " + String.valueOf(cost));
                break;
            }
            index++;
            // index is incremented first, so the logs report the first node as 1.
            Object referent = ReflectionUtils.invokeMethod(getMethod, next);
            checkOneReferent(referent, index, classLoader);
            // next is the Finalizer's own link, and the walk ends when it reads null at the tail.
            // A node finalized meanwhile links to itself and is off the list, so the walk starts
            // again at the head; a node already handled no longer matches the checks.
            Object current = next;
            next = ReflectionUtils.getFieldValue(nextField, current);
            if (next == current) {
                next = ReflectionUtils.getFieldValue(unfinalizedField, null);
            }
        }

        // index counts visited nodes, including any visited again after a restart from the head.
        LogUtils.info(caller, "Complete check Finalizer 'unfinalized' linkedlist, size: " + String.valueOf(index));
    }

    /**
     * Each referent goes through both checks. Each check returns early when the object does not
     * match, and no object is both an executor and a Timer$1, so at most one of them acts.
     */
    private void checkOneReferent(Object referent, int index, ClassLoader classLoader) {
        tryCleanThreadPoolExecutor(referent, index, classLoader);
        tryCleanTimer(referent, index, classLoader);
    }

    private void tryCleanThreadPoolExecutor(Object referent, int index, ClassLoader classLoader) {
        // referent为已终止的ThreadPoolExecutor，且其threadFactory由待回收ClassLoader（或其子代）加载时，
        // 将threadFactory替换为默认实现
        if (referent == null || !(referent instanceof ThreadPoolExecutor)) {
            return;
        }
        ThreadPoolExecutor executor = (ThreadPoolExecutor) referent;
        // Only terminated executors are changed. A terminated pool creates no more threads, so
        // swapping the factory cannot affect running work. The swap drops the executor's hold on a
        // factory class from the dying loader while the executor stays reachable through the
        // unfinalized list.
        if (!executor.isTerminated()) {
            return;
        }
        ThreadFactory threadFactory = executor.getThreadFactory();
        Class<?> threadFactoryClass = threadFactory.getClass();
        ClassLoader threadFactoryClassLoader = threadFactoryClass.getClassLoader();
        // Descendant loaders also match, since a child loader keeps its parent reachable.
        if (ReflectionUtils.isSameOrDescendantsOf(threadFactoryClassLoader, classLoader)) {
            String format = "[ThreadPoolExecutor] Find a Finalizer with ThreadPoolExecutor as referent, isTerminated, and its threadFactory is loaded by vulnerable ClassLoader, index in unfinalized is %s. Change the threadFactory: %s.";
            LogUtils.info(CALLER, String.format(format, String.valueOf(index), threadFactoryClass.getName()));
            ThreadFactory defaultThreadFactory = Executors.defaultThreadFactory();
            executor.setThreadFactory(defaultThreadFactory);
        }
    }

    private void tryCleanTimer(Object referent, int index, ClassLoader classLoader) {
        if (referent == null) {
            return;
        }
        // Builds the shared reflective handles on first use; once the flag is set, later calls
        // return at once.
        initStatic4CleanTimer();

        // 仅处理java.util.Timer$1对象
        Class<?> referentClass = referent.getClass();
        // Exact class match against Timer$1 as loaded by the system loader; every other object is
        // skipped.
        if (!referentClass.equals(threadReaperClass)) {
            return;
        }
        // this$0 is the enclosing Timer of the Timer$1 instance.
        Object timer = ReflectionUtils.getFieldValue(threadReaperClassTimer, referent);
        if (timer == null) {
            return;
        }
        Thread timerThread = ReflectionUtils.getFieldValue(timerThreadField, timer);
        ClassLoader contextClassLoader = timerThread.getContextClassLoader();
        // Here the thread's context loader, not the Timer's own class, is what ties a Timer to the
        // dying loader; same-or-descendant matching works as for thread factories.
        if (!ReflectionUtils.isSameOrDescendantsOf(contextClassLoader, classLoader)) {
            return;
        }
        String format = "[Timer] Find a Finalizer with java.util.Timer$1 as referent, and the corresponding TimerThread's contextClassLoader is loaded by vulnerable ClassLoader, index in unfinalized is %s. TimerThread name: %s, id: %s.";
        LogUtils.info(CALLER, String.format(format, String.valueOf(index), timerThread.getName(), timerThread.getId()));
        Boolean newTasksMayBeScheduled = ReflectionUtils.getFieldValue(newTasksMayBeScheduledField, timerThread);
        Object queue = ReflectionUtils.getFieldValue(queueField, timer);
        Integer size = (Integer) ReflectionUtils.invokeMethod(sizeMethod, queue);
        format = "[Timer] Timer's queue size: %s, and the corresponding TimerThread's newTasksMayBeScheduled: %s.";
        LogUtils.info(CALLER, String.format(format, String.valueOf(size), String.valueOf(newTasksMayBeScheduled)));
        // Only a Timer whose thread accepts no new tasks and whose queue is empty is changed, so
        // no pending task can run under the replaced context loader. Example: a Timer with size 0
        // and the flag false is changed; one with size 2 is only logged.
        if (
                !newTasksMayBeScheduled
                        && size == 0
        ) {
            // 修改contextClassLoader为SystemClassLoader
            timerThread.setContextClassLoader(ClassLoader.getSystemClassLoader());
            String msg = "[Timer] TimerThread's contextClassLoader is changed to SystemClassLoader.";
            LogUtils.info(CALLER, msg);
        }
    }

    /**
     * staticInited is read and set only inside the class lock. It turns true only after every
     * handle below is assigned, so a failed setup leaves it false and the next call tries again.
     */
    private static volatile boolean staticInited = false;
    private static Class<?> threadReaperClass = null; // java.util.Timer$1
    private static Field threadReaperClassTimer = null; // java.util.Timer$1的this$0 field
    private static Field timerThreadField = null; // java.util.Timer的thread field
    private static Field queueField = null; // java.util.Timer的queue field
    private static Class<?> timerThreadClass = null; // java.util.TimerThread字节码Class对象
    private static Field newTasksMayBeScheduledField = null; // java.util.TimerThread的newTasksMayBeScheduled field
    private static Class<?> taskQueueClass = null; // java.util.TaskQueue
    private static Method sizeMethod = null; // java.util.TaskQueue的size method

    private static void initStatic4CleanTimer() {
        // The lock keeps two concurrent passes from assigning the handles at once and makes the
        // assignments visible to any thread that later finds the flag set.
        synchronized (FinalizerReferentCleanUp.class) {
            if (staticInited) {
                return;
            }
            try {
                ClassLoader systemClassLoader = ClassLoader.getSystemClassLoader();
                threadReaperClass = ReflectionUtils.getClass("java.util.Timer$1", systemClassLoader);
                threadReaperClassTimer = ReflectionUtils.getDeclaredField(threadReaperClass, "this$0");
                timerThreadField = ReflectionUtils.getDeclaredField(Timer.class, "thread");
                queueField = ReflectionUtils.getDeclaredField(Timer.class, "queue");
                timerThreadClass = ReflectionUtils.getClass("java.util.TimerThread", systemClassLoader);
                newTasksMayBeScheduledField = ReflectionUtils.getDeclaredField(timerThreadClass, "newTasksMayBeScheduled");
                taskQueueClass = ReflectionUtils.getClass("java.util.TaskQueue", systemClassLoader);
                sizeMethod = ReflectionUtils.getDeclaredMethod(taskQueueClass, "size");
                staticInited = true;
            } catch (NoSuchFieldException e) {
                // A missing field becomes an unchecked exception, which ends the current walk
                // through cleanUp's handler.
                throw new RuntimeException(e);
            }
        }
    }

}
