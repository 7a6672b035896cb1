/*
 * Holds an attribute tag as two 16-bit numbers. Equality and hashing use both numbers, and the
 * printable form comes from DumpUtils.
 */
package com.garberex.dicom;

import java.io.Serializable;

/**
 * The value of an AT (attribute tag) data element: a group and an element number.
 */
public class ATValue implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int group;

    private final int element;

    public ATValue(int group, int element) {
        // Masking keeps only the low 16 bits, so a sign-extended value such as -1 is stored as
        // 0xFFFF.
        this.group = group & 0xffff;
        this.element = element & 0xffff;
    }

    public int getGroup() {
        return group;
    }

    public int getElement() {
        return element;
    }

    public boolean equals(Object o) {
        return (o instanceof ATValue) && ((ATValue) o).group == group && ((ATValue) o).element == element;
    }

    public int hashCode() {
        // Both parts fit in 16 bits, so putting the group above the element gives a different hash
        // for every different tag.
        return (group << 16) | element;
    }

    public String toString() {
        return DumpUtils.tagString(group, element).trim();
    }
}
