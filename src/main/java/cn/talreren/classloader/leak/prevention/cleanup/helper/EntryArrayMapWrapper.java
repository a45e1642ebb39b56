/*
 * Gives reflective read and unlink access to a foreign hash table stored as an array of chained
 * entry objects. The caller supplies the array, how many slots to scan, the bucket mask, and the
 * names of the entries' key and next fields. The constructor resolves both fields from the first
 * non-null slot, and those handles are reused by every later call. keySet walks every chain to
 * collect keys. The removeBy methods pick Class keys from that set and call remove, which finds
 * the bucket through the subclass's keyHashCode and unlinks entries by identity.
 */
package cn.talreren.classloader.leak.prevention.cleanup.helper;

import cn.talreren.classloader.leak.prevention.ReflectionUtils;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 *
 * A linked array map like java.util.HashTable
 *
 */
public abstract class EntryArrayMapWrapper {

    private final Object[] table;
    /**
     * Bounds the slots scanned by isEmpty, initEntryMetadata and keySet. It must not exceed
     * table.length, or those loops throw ArrayIndexOutOfBoundsException.
     */
    private final int tableSize;
    /**
     * ANDed with the key hash in remove; with mask 15, a hash of 37 selects bucket 5 (37 & 15 =
     * 5).
     */
    private final int tableMask;

    private final String nameEntryKey;
    private final String nameEntryNext;

    /**
     * Taken from the first non-null slot; the fields resolved on it are applied to every entry in
     * the table.
     */
    private Class<?> entryClass;

    private Field fieldEntryKey;
    private Field fieldEntryNext;

    public EntryArrayMapWrapper(Object[] table, int tableSize, int tableMask, String nameEntryKey, String nameEntryNext) {
        super();

        this.table = table;
        this.tableSize = tableSize;
        this.tableMask = tableMask;

        this.nameEntryKey = nameEntryKey;
        this.nameEntryNext = nameEntryNext;

        this.initEntryMetadata();
    }

    /**
     * Looks only at bucket heads within tableSize; one non-null head is enough to answer false.
     */
    public boolean isEmpty() {
        for (int i = 0; i < tableSize; i++) {
            Object entry = table[i];
            if (entry == null) {
                continue;
            }
            return false;
        }

        return true;
    }

    /**
     * Stops after the first non-null slot. On a table with no entries the fields stay null, which
     * is why keySet and remove return early through isEmpty before using them.
     */
    private void initEntryMetadata() {
        for (int i = 0; i < tableSize; i++) {
            Object entry = table[i];
            if (entry == null) {
                continue;
            }

            entryClass = entry.getClass();
            try {
                fieldEntryKey = ReflectionUtils.getDeclaredField(entryClass, nameEntryKey);
                fieldEntryNext = ReflectionUtils.getDeclaredField(entryClass, nameEntryNext);
            } catch (NoSuchFieldException e) {
                // A wrong field name makes the constructor itself throw, so no wrapper exists with
                // unresolved fields on a non-empty table.
                throw new RuntimeException(e);
            }

            break;
        }
    }

    public Set<Object> keySet() {
        Set<Object> set = new HashSet<Object>();
        if (this.isEmpty()) {
            return set;
        }

        Object entry, next;
        LinkedEntryWrapper wrapper;

        for (int i = 0; i < tableSize; i++) {
            entry = table[i];

            Object key;
            // Follows next links until null, so every entry in each chain is visited, not just
            // bucket heads. Keys equal by equals collapse into one element of the HashSet.
            while (entry != null) {
                wrapper = new LinkedEntryWrapper(entry, fieldEntryKey, fieldEntryNext);
                key = wrapper.key();
                next = wrapper.next();

                set.add(key);

                entry = next;
            }
        }

        return set;
    }

    public Set<String> removeByKeyClassLoader(ClassLoader classLoader) {
        Set<String> removed = new HashSet<String>();
        // Keys are collected before anything is removed, so remove never changes a chain while
        // keySet is walking it.
        Set<Object> keySet = this.keySet();
        if (keySet == null || keySet.isEmpty()) {
            return removed;
        }

        for (Object k : keySet) {
            if (k instanceof Class) {
                // Bootstrap classes report a null loader, and that null is passed on to
                // ReflectionUtils.isSameOrDescendantsOf as it is.
                ClassLoader keyClassLoader = ((Class<?>) k).getClassLoader();
                if (ReflectionUtils.isSameOrDescendantsOf(keyClassLoader, classLoader)) {
                    removed.add(((Class<?>) k).getName());
                    this.remove(k);
                }
            }
        }
        return removed;
    }

    public Set<String> removeByKeyClasses(Collection<Class<?>> classes) {
        Set<String> removed = new HashSet<String>();
        Set<Object> keySet = this.keySet();
        if (classes == null || classes.isEmpty() || keySet == null || keySet.isEmpty()) {
            return removed;
        }

        for (Object k : keySet) {
            // For Class keys, contains relies on Class equality, which is identity.
            if (k instanceof Class && classes.contains(k)) {
                removed.add(((Class<?>) k).getName());
                this.remove(k);
            }

        }
        return removed;
    }


    /*
     *
     * Unlinks the entry whose key is identical to the given key from its bucket chain.
     *
     */
    public void remove(Object key) {
        if (this.isEmpty()) {
            return;
        }

        // The bucket must be computed the same way the owning table placed the key; otherwise the
        // wrong chain is searched and nothing is unlinked.
        int hash = this.keyHashCode(key);
        int bucket = hash & tableMask;

        Object entry, last, next;
        LinkedEntryWrapper wrapper;
        Object entryKey;

        int index = 0;
        last = null;

        entry = table[bucket];
        for (; entry != null;) {
            wrapper = new LinkedEntryWrapper(entry, fieldEntryKey, fieldEntryNext);
            entryKey = wrapper.key();
            next = wrapper.next();

            // The match uses identity (==), so a distinct but equal key is left in place. The loop
            // keeps going after a match.
            if (key == entryKey) {
                // removeIt
                if (index == 0) {
                    table[bucket] = next;
                } else if (next == null) {
                    if (last == null) {
                        table[bucket] = null;
                    } else {
                        // The tail entry is dropped by clearing its predecessor's next field.
                        wrapper.setNext(last, null);
                    }
                } else {
                    // setNext writes into last, the predecessor, linking it past the matched
                    // entry.
                    wrapper.setNext(last, next);
                }
            }

            last = entry;
            entry = next;

            // Counts the position in the chain, so only the first entry visited is treated as the
            // bucket head.
            index++;
        }
    }

    /**
     *
     * Hash of a key, masked with the table mask to select its bucket.
     *
     */
    protected abstract int keyHashCode(Object key);

}
