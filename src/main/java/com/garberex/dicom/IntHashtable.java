package com.garberex.dicom;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A hashtable with int keys, used for the groups of a DicomObject and the elements of a group.
 * keys() enumerates the keys as Integer objects.
 */
public class IntHashtable implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Backed by Hashtable, so every method is synchronized, put throws NullPointerException on a
     * null value, and keys and elements come in no fixed order.
     */
    private final Hashtable<Integer, Object> table = new Hashtable<>();

    public Object get(int key) {
        return table.get(key);
    }

    public Object put(int key, Object value) {
        return table.put(key, value);
    }

    public Object remove(int key) {
        return table.remove(key);
    }

    public boolean containsKey(int key) {
        return table.containsKey(key);
    }

    public Enumeration keys() {
        return table.keys();
    }

    public Enumeration elements() {
        return table.elements();
    }

    public int size() {
        return table.size();
    }

    public boolean isEmpty() {
        return table.isEmpty();
    }

    public void clear() {
        table.clear();
    }
}
