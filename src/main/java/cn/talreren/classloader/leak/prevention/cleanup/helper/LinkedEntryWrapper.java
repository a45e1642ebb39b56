/*
 * Reads the key and next link of one chained entry through Field handles resolved by the caller.
 * EntryArrayMapWrapper creates a new wrapper for each entry it visits.
 */
package cn.talreren.classloader.leak.prevention.cleanup.helper;

import cn.talreren.classloader.leak.prevention.ReflectionUtils;

import java.lang.reflect.Field;

/**
 *
 * Linked Wrapper
 *
 */
public class LinkedEntryWrapper {

    private Object entry;

    private Field fieldKey;
    private Field fieldNext;

    public LinkedEntryWrapper(Object entry, Field fieldKey, Field fieldNext) {
        super();

        this.entry = entry;
        this.fieldKey = fieldKey;
        this.fieldNext = fieldNext;
    }

    public Object key() {
        return ReflectionUtils.getFieldValue(fieldKey, entry);
    }

    public Object next() {
        return ReflectionUtils.getFieldValue(fieldNext, entry);
    }

    /**
     * Writes into the entry passed as an argument, not the wrapped one. This lets remove relink a
     * predecessor using the current entry's field handle.
     */
    public void setNext(Object entry, Object next) {
        ReflectionUtils.setFieldValue(fieldNext, entry, next);
    }
}
