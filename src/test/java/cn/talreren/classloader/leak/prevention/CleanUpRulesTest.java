/*
 * Tests the rules the clean-ups rely on. cleanUpMap drops keys tied to the protected loader,
 * cleanUpMapValue drops entries by value, and DefaultEntryArrayMapWrapper unlinks keys from bucket
 * chains. The tests also check isSameOrDescendantsOf with a null loader and the thread helpers.
 * childTied and others supply the objects on each side of the line, and the assertions compare the
 * surviving contents against others.
 */
package cn.talreren.classloader.leak.prevention;

import cn.talreren.classloader.leak.prevention.child.ChildBean;
import cn.talreren.classloader.leak.prevention.cleanup.helper.DefaultEntryArrayMapWrapper;
import org.junit.Test;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules that decide what the clean-ups remove, and the helpers a caller uses.
 */
public class CleanUpRulesTest {

    /**
     * This class needs the ChildClassLoader type itself, for newTwin.
     */
    private final ChildClassLoader child = new ChildClassLoader();

    /**
     * A bucket entry of a linked array map.
     */
    static class Entry {
        /**
         * Read by the wrapper through the field names "key" and "next" that the test passes to it.
         */
        final Object key;
        Entry next;

        Entry(Object key, Entry next) {
            this.key = key;
            this.next = next;
        }
    }

    /**
     * Objects tied to the child loader, then objects that are not.
     */
    private List<Object> childTied() throws Exception {
        // The child's own definition of ChildBean, a different Class from the one the test's
        // loader defines.
        Class<?> childBean = child.loadClass(ChildBean.class.getName());
        // Tied cases: the loader itself, a URLClassLoader whose parent is the child, a
        // child-defined class, a weak reference to that class, and an instance of it.
        return Arrays.asList(child, new URLClassLoader(new URL[0], child), childBean,
                new WeakReference<Object>(childBean), child.newTwin(ChildBean.class));
    }

    private List<Object> others() {
        // Kept cases include a weak reference to the child loader itself, so a referenced class
        // counts as tied while a referenced loader does not.
        return Arrays.asList(ChildClassLoader.class.getClassLoader(), ChildBean.class, String.class,
                new WeakReference<Object>(ChildBean.class), new WeakReference<Object>(child), new ChildBean(), "text");
    }

    @Test
    public void cleanUpMapRemovesKeysTiedToTheLoader() throws Exception {
        Map<Object, Object> map = new HashMap<Object, Object>();
        List<Object> others = others();
        for (Object key : childTied()) {
            map.put(key, "child");
        }
        for (Object key : others) {
            map.put(key, "other");
        }

        CleanUpUtils.cleanUpMap(map, child);

        // Comparing whole key sets shows that every tied key went and that no other key was
        // removed.
        assertEquals(new HashSet<Object>(others), map.keySet());
    }

    @Test
    public void cleanUpMapValueRemovesEntriesByValue() throws Exception {
        Map<Object, Object> map = new HashMap<Object, Object>();
        List<Object> childTied = childTied();
        List<Object> others = others();
        for (int i = 0; i < childTied.size(); i++) {
            map.put("child" + i, childTied.get(i));
        }
        for (int i = 0; i < others.size(); i++) {
            map.put("other" + i, others.get(i));
        }

        CleanUpUtils.cleanUpMapValue(map, child);

        // Values are compared as sets because the keys are only labels here.
        assertEquals(new HashSet<Object>(others), new HashSet<Object>(map.values()));
    }

    @Test
    public void entryArrayMapWrapperUnlinksAnywhereInAChain() {
        // Integer keys hash to themselves: 1, 5, 9, 13 and 17 share bucket 1 of 4.
        Object[] table = new Object[4];
        table[1] = new Entry(1, new Entry(5, new Entry(9, new Entry(13, new Entry(17, null)))));
        table[2] = new Entry(2, null);
        DefaultEntryArrayMapWrapper wrapper = new DefaultEntryArrayMapWrapper(table, 4, 3, "key", "next");

        // Removes the head (1), a middle entry (9) and the tail (17) of the bucket-1 chain,
        // leaving 5 and 13 linked there and 2 untouched in bucket 2.
        wrapper.remove(1);
        wrapper.remove(9);
        wrapper.remove(17);

        assertEquals(new HashSet<Object>(Arrays.asList(2, 5, 13)), wrapper.keySet());
    }

    @Test
    public void nullLoaderIsNoOnesDescendant() {
        // A null loader counts neither as a descendant nor as an ancestor.
        assertFalse(ReflectionUtils.isSameOrDescendantsOf(null, child));
        assertFalse(ReflectionUtils.isSameOrDescendantsOf(child, null));
    }

    @Test
    public void threadHelpersFindAndStopAThread() throws Exception {
        // The thread sleeps far longer than the test allows, so only an interrupt can end it.
        Thread sleeper = new Thread(() -> {
            try {
                Thread.sleep(60000);
            } catch (InterruptedException stopped) {
                // ends the thread
            }
        });
        sleeper.start();

        assertTrue(CleanUpUtils.getAllThreadsByNativeAPI().contains(sleeper));
        // The isAlive check right after this call relies on interruptThread returning only once
        // the thread has actually ended.
        CleanUpUtils.interruptThread("test", sleeper, 5000);
        assertFalse(sleeper.isAlive());
    }
}
