/*
 * Runs the JDK clean-ups end to end. Each test fills a JDK cache with entries from both the child
 * loader and the test's own loader, runs child.runCleanUps (the factory's full shipped list), then
 * reads the cache back by reflection and expects only the own entries to remain. The Finalizer
 * tests build executors that stay on the JVM's finalizer list and set the walk's timeout through a
 * system property. Because many reads go through private JDK fields and methods, the tests depend
 * on the JDK's internal names.
 */
package cn.talreren.classloader.leak.prevention;

import cn.talreren.classloader.leak.prevention.child.ChildBean;
import cn.talreren.classloader.leak.prevention.child.ChildMXBean;
import cn.talreren.classloader.leak.prevention.child.ChildProvider;
import cn.talreren.classloader.leak.prevention.child.ChildThreadFactory;
import cn.talreren.classloader.leak.prevention.cleanup.FinalizerReferentCleanUp;
import org.junit.Test;

import javax.crypto.Cipher;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import java.beans.BeanInfo;
import java.beans.Introspector;
import java.lang.management.ManagementFactory;
import java.lang.ref.Reference;
import java.lang.reflect.Proxy;
import java.security.GeneralSecurityException;
import java.security.Provider;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import static cn.talreren.classloader.leak.prevention.ChildClassLoader.assertOnlyOwn;
import static cn.talreren.classloader.leak.prevention.ChildClassLoader.read;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

/**
 * The JDK clean-ups, each run through the preventor that the factory makes for a child loader.
 */
public class JdkCleanUpsTest {

    /**
     * The protected loader; entries it defines are the ones expected to disappear.
     */
    private final ChildClassLoader child = new ChildClassLoader();
    /**
     * The test's own loader, whose entries must survive.
     */
    private final ClassLoader own = ChildClassLoader.class.getClassLoader();

    /**
     * A static cache for the shared CleanUpUtils paths.
     */
    static final Map<Object, Object> CACHE = new HashMap<Object, Object>();

    /**
     * Its finalize method does work, so the JVM keeps each instance on the Finalizer list.
     */
    static class FinalizingExecutor extends ThreadPoolExecutor {
        /**
         * The thread factory is the part the Finalizer walk is expected to swap out when it comes
         * from the child loader.
         */
        FinalizingExecutor(ThreadFactory threadFactory) {
            super(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), threadFactory);
        }

        @Override
        protected void finalize() {
            // A finalize body that does work is what keeps the instance registered for
            // finalization.
            shutdownNow();
        }
    }

    /**
     * When the walk first asks whether it is terminated, its node is finalized the way the JVM's
     * Finalizer thread does it: unlinked from the list, with the node's next pointing at itself.
     */
    static class FinalizedOnTheWalk extends FinalizingExecutor {
        /**
         * Makes the unlinking happen on the first isTerminated call only; later calls just
         * delegate.
         */
        private boolean finalized;

        FinalizedOnTheWalk() {
            super(Executors.defaultThreadFactory());
        }

        @Override
        public boolean isTerminated() {
            if (!finalized) {
                finalized = true;
                try {
                    Class<?> finalizer = Class.forName("java.lang.ref.Finalizer");
                    // Holds the Finalizer's own lock, so the list cannot change while this walk
                    // and relink run.
                    synchronized (read(finalizer, "lock", null)) {
                        Object node = read(finalizer, "unfinalized", null);
                        // Steps from the list head until it reaches the node whose referent is
                        // this executor.
                        while (((Reference<?>) node).get() != this) {
                            node = read(finalizer, "next", node);
                        }
                        Object next = read(finalizer, "next", node);
                        Object prev = read(finalizer, "prev", node);
                        // A node with no predecessor is the head, so the static head is moved
                        // instead of a predecessor's next.
                        ReflectionUtils.setFieldValue(ReflectionUtils.getDeclaredField(finalizer, prev == null ? "unfinalized" : "next"), prev, next);
                        if (next != null) {
                            ReflectionUtils.setFieldValue(ReflectionUtils.getDeclaredField(finalizer, "prev"), next, prev);
                        }
                        ReflectionUtils.setFieldValue(ReflectionUtils.getDeclaredField(finalizer, "prev"), node, null);
                        // A node whose next points at itself marks it as already finalized, the
                        // state the clean-up's walk must step past.
                        ReflectionUtils.setFieldValue(ReflectionUtils.getDeclaredField(finalizer, "next"), node, node);
                    }
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
            return super.isTerminated();
        }
    }

    @Test
    public void threadLocalMapOfAnotherThreadLosesTheChildsKey() throws Exception {
        // The child-defined class and the own class act as two keys, so the assertion can show
        // that only one was removed.
        Map<Object, Object> map = new HashMap<Object, Object>();
        Class<?> childBean = child.loadClass(ChildBean.class.getName());
        map.put(childBean, "child");
        map.put(ChildBean.class, "own");
        CountDownLatch set = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        // The holder thread stores the map in its own ThreadLocal and stays parked on done, so the
        // map is reachable only through another live thread while the clean-ups run.
        Thread holder = new Thread(() -> {
            new ThreadLocal<Map<Object, Object>>().set(map);
            set.countDown();
            try {
                done.await();
            } catch (InterruptedException ignored) {
            }
        });
        holder.start();
        set.await();

        // Runs while the holder is still waiting; releasing it afterwards lets the thread end.
        child.runCleanUps();
        done.countDown();

        assertOnlyOwn(map.keySet(), childBean, ChildBean.class);
    }

    @Test
    public void finalizerWalkReplacesTheChildsThreadFactory() throws Exception {
        // The executor's thread factory is a child-defined instance, which is the link the
        // Finalizer walk has to break.
        ThreadPoolExecutor executor = new FinalizingExecutor((ThreadFactory) child.newTwin(ChildThreadFactory.class));
        // Shut down so the walk, which asks whether each executor is terminated, treats it as a
        // candidate.
        executor.shutdown();

        child.runCleanUps();

        assertNotSame(child, executor.getThreadFactory().getClass().getClassLoader());
    }

    @Test
    public void finalizerWalkGoesOnPastANodeFinalizedUnderIt() throws Exception {
        ThreadPoolExecutor executor = new FinalizingExecutor((ThreadFactory) child.newTwin(ChildThreadFactory.class));
        executor.shutdown();
        // The walk meets this executor's node and finds it unlinked mid-walk, yet must still reach
        // the other executor.
        ThreadPoolExecutor finalizedOnTheWalk = new FinalizedOnTheWalk();
        finalizedOnTheWalk.shutdown();
        runCleanUpsWithFinalizerTimeout("3000");

        assertNotSame(child, executor.getThreadFactory().getClass().getClassLoader());
    }

    @Test
    public void negativeFinalizerTimeoutStopsTheWalkBeforeTheFirstNode() throws Exception {
        ThreadFactory threadFactory = (ThreadFactory) child.newTwin(ChildThreadFactory.class);
        ThreadPoolExecutor executor = new FinalizingExecutor(threadFactory);
        executor.shutdown();
        // A negative timeout ends the walk before any node is visited, so the child's thread
        // factory stays in place.
        runCleanUpsWithFinalizerTimeout("-1");

        assertSame(threadFactory, executor.getThreadFactory());
    }

    private void runCleanUpsWithFinalizerTimeout(String timeoutMs) {
        System.setProperty(FinalizerReferentCleanUp.KEY_FINALIZER_REFERENT_CLEANUP_TIMEOUT_MS, timeoutMs);
        try {
            child.runCleanUps();
        } finally {
            // Cleared in finally so that later tests use the default timeout.
            System.clearProperty(FinalizerReferentCleanUp.KEY_FINALIZER_REFERENT_CLEANUP_TIMEOUT_MS);
        }
    }

    @Test
    public void jceSecurityLosesTheChildsProviderClass() throws Exception {
        // One provider instance per loader: the child's twin and the test's own ChildProvider.
        Provider[] providers = {(Provider) child.newTwin(ChildProvider.class), new ChildProvider()};
        for (Provider provider : providers) {
            try {
                Cipher.getInstance("AES", provider);
            } catch (GeneralSecurityException noSuchCipherClass) {
                // the provider's class is cached before its cipher class is looked for
            }
        }

        child.runCleanUps();

        // The JDK cache keyed by provider class, read through its private static field.
        Map<?, ?> codeBases = read(Class.forName("javax.crypto.JceSecurity"), "codeBaseCacheRef", null);
        assertOnlyOwn(codeBases.keySet(), providers[0].getClass(), ChildProvider.class);
    }

    @Test
    public void mxBeanCachesLoseTheChildsTypes() throws Exception {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ClassLoader[] loaders = {child, own};
        Object[] mxBeans = new Object[loaders.length];
        for (int i = 0; i < loaders.length; i++) {
            // The interface comes from each loader in turn, so the proxy class and the
            // introspection results differ per loader; the handler answers every call with null.
            mxBeans[i] = Proxy.newProxyInstance(loaders[i], new Class<?>[] {loaders[i].loadClass(ChildMXBean.class.getName())},
                    (proxy, method, args) -> null);
            // Distinct names per loader, so both registrations succeed; unregistering afterwards
            // leaves the introspection caches filled.
            ObjectName name = new ObjectName("test:type=Child,loader=" + i);
            server.registerMBean(mxBeans[i], name);
            server.unregisterMBean(name);
        }

        child.runCleanUps();

        Class<?> introspector = Class.forName("com.sun.jmx.mbeanserver.MXBeanIntrospector");
        Object instance = ReflectionUtils.invokeMethod(ReflectionUtils.getDeclaredMethod(introspector, "getInstance"), null);
        Map<?, ?> perInterface = (Map<?, ?>) ReflectionUtils.invokeMethod(ReflectionUtils.getDeclaredMethod(introspector, "getPerInterfaceMap"), instance);
        assertOnlyOwn(perInterface.keySet(), child.loadClass(ChildMXBean.class.getName()), ChildMXBean.class);
        Map<?, ?> mbeanInfo = (Map<?, ?>) ReflectionUtils.invokeMethod(ReflectionUtils.getDeclaredMethod(introspector, "getMBeanInfoMap"), instance);
        // This cache is keyed by the proxy class, so the child's proxy class must be gone and the
        // own proxy class kept.
        assertOnlyOwn(mbeanInfo.keySet(), mxBeans[0].getClass(), mxBeans[1].getClass());
        Map<?, ?> mappings = read(Class.forName("com.sun.jmx.mbeanserver.DefaultMXBeanMappingFactory"), "mappings", null);
        // The mapping factory holds an entry for the child's ChildBean as well, which the
        // assertion expects to be removed.
        assertOnlyOwn(mappings.keySet(), child.loadClass(ChildBean.class.getName()), ChildBean.class);
    }

    @Test
    public void beanIntrospectorBuildsAFreshBeanInfo() throws Exception {
        Class<?> childBean = child.loadClass(ChildBean.class.getName());
        BeanInfo before = Introspector.getBeanInfo(childBean);

        child.runCleanUps();

        // A different BeanInfo instance proves that the cached one for the child class was dropped
        // and rebuilt.
        assertNotSame(before, Introspector.getBeanInfo(childBean));
    }

    @Test
    public void sharedMapPathsDropTheChildFromAStaticMap() throws Exception {
        Class<?> childBean = child.loadClass(ChildBean.class.getName());
        // The preventor is needed only for the cleanUpMap overload that looks the owner up by
        // class name.
        ClassLoaderLeakPreventor preventor = new ClassLoaderLeakPreventorFactory().newLeakPreventor(child);

        CACHE.put(childBean, "child");
        CACHE.put(ChildBean.class, "own");
        // Passes the owner class and the field name directly.
        CleanUpUtils.flushMaps(JdkCleanUpsTest.class, "CACHE", child);
        assertOnlyOwn(CACHE.keySet(), childBean, ChildBean.class);

        // The child key is put back so the second path has something to remove.
        CACHE.put(childBean, "child");
        CleanUpUtils.cleanUpMap("test", preventor, JdkCleanUpsTest.class.getName(), "CACHE");
        assertOnlyOwn(CACHE.keySet(), childBean, ChildBean.class);
    }
}
