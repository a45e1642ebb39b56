/*
 * Concrete EntryArrayMapWrapper for tables that choose a bucket from the key's own hashCode,
 * masked with the table mask.
 */
package cn.talreren.classloader.leak.prevention.cleanup.helper;

public class DefaultEntryArrayMapWrapper extends EntryArrayMapWrapper {

    public DefaultEntryArrayMapWrapper(Object[] table, int tableSize, int tableMask, String nameEntryKey, String nameEntryNext) {
        super(table, tableSize, tableMask, nameEntryKey, nameEntryNext);
    }

    @Override
    protected int keyHashCode(Object key) {
        return key.hashCode();
    }
}
