/*
 * Tests of ClassLoaderLeakPreventor together with its factory. One test checks that initiators run
 * under the leak-safe context loader, that a failing initiator does not stop the next one, and
 * that the caller's context loader comes back. Another checks MustBeAfter ordering and that a
 * failing clean-up is logged while the rest still run. A third checks how messages and errors
 * reach the logger installed in LogUtils. The logger is static, so each test that swaps it depends
 * on the @After method putting the default back.
 */
package cn.talreren.classloader.leak.prevention;

import org.junit.After;
import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class ClassLoaderLeakPreventorTest {

    /**
     * JUnit makes a new test instance per test, so every test gets its own child loader, factory
     * and record lists.
     */
    private final ClassLoader child = new ChildClassLoader();
    private final ClassLoaderLeakPreventorFactory factory = new ClassLoaderLeakPreventorFactory();
    /**
     * Collects the first argument of every logger call, which is the message text or the
     * Throwable.
     */
    private final List<Object> logged = new ArrayList<Object>();
    private final List<String> ran = new ArrayList<String>();

    /**
     * Must run after the Named clean-up, though it is registered before it.
     */
    private class Later implements ClassLoaderPreMortemCleanUp, MustBeAfter<ClassLoaderPreMortemCleanUp> {
        @Override
        @SuppressWarnings("unchecked")
        public Class<? extends ClassLoaderPreMortemCleanUp>[] mustBeBeforeMe() {
            // Later is held back until the Named instance has been placed, whatever the
            // registration order.
            return new Class[] {Named.class};
        }

        @Override
        public void cleanUp(ClassLoaderLeakPreventor preventor) {
            ran.add("later");
        }
    }

    private class Named implements ClassLoaderPreMortemCleanUp {
        @Override
        public void cleanUp(ClassLoaderLeakPreventor preventor) {
            ran.add("named");
        }
    }

    /**
     * Installs a logger that records the argument of every call.
     */
    private void recordLog() {
        // The proxy answers every Logger method by appending its first argument, so strings and
        // Throwables land in one list in call order.
        LogUtils.setLogger((Logger) Proxy.newProxyInstance(Logger.class.getClassLoader(),
                new Class<?>[] {Logger.class}, (proxy, method, args) -> logged.add(args[0])));
    }

    @After
    public void restoreLogger() {
        // Without this, the recording proxy would stay installed in LogUtils and collect output
        // from later tests.
        LogUtils.setLogger(new StdLogger());
    }

    @Test
    public void initiatorsRunWithTheLeakSafeContextClassLoader() {
        List<ClassLoader> seen = new ArrayList<ClassLoader>();
        // This initiator fails first, to show that the preventor catches the failure and still
        // runs the next one.
        factory.addPreInitiator(preventor -> {
            throw new IllegalStateException("first fails");
        });
        factory.addPreInitiator(preventor -> seen.add(Thread.currentThread().getContextClassLoader()));
        ClassLoaderLeakPreventor preventor = factory.newLeakPreventor(child);

        // The child is made the context loader beforehand, so the assertion inside proves the
        // initiators' swap was undone.
        ChildClassLoader.runWithContext(child, () -> {
            preventor.runPreClassLoaderInitiators();
            assertSame(child, Thread.currentThread().getContextClassLoader());
        });

        // Only the second initiator records anything, and it saw the factory's default leak-safe
        // loader rather than the child.
        assertEquals(Collections.singletonList(ClassLoaderLeakPreventorFactory.class.getClassLoader()), seen);
    }

    @Test
    public void cleanUpsRunInOrderPastAFailure() {
        RuntimeException failure = new RuntimeException("fails");
        factory.addCleanUp(new Later());
        // The failing clean-up sits between Later and Named in registration order, so the ordering
        // and the failure handling are tested together.
        factory.addCleanUp(preventor -> {
            throw failure;
        });
        factory.addCleanUp(new Named());
        factory.addCleanUp(preventor -> ran.add("last"));
        recordLog();

        factory.newLeakPreventor(child).runCleanUps();

        assertEquals(Arrays.asList("named", "later", "last"), ran);
        // contains rather than equals, because the shipped clean-ups also run against the child
        // and may log their own output.
        assertTrue(logged.contains(failure));
    }

    @Test
    public void installedLoggerReceivesMessagesAndErrors() {
        recordLog();
        RuntimeException failure = new RuntimeException("fails");
        LogUtils.info("caller", "message");
        factory.newLeakPreventor(child).error(failure);

        // LogUtils.info joins the caller and the message with a comma and adds a full stop, while
        // error(Throwable) passes the exception object itself.
        assertEquals(Arrays.asList("caller, message.", failure), logged);
    }
}
