package com.garberex.dicom;

import java.io.Serializable;

/**
 * One entry of the UID dictionary: the int constant the toolkit uses for the UID, the UID string
 * and its name.
 */
public class UIDEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int constant;

    private final String value;

    private final String name;

    /**
     * Stores the arguments as given, with no checks; a null value or name passes through and
     * toString prints it as "null".
     */
    public UIDEntry(int constant, String value, String name) {
        this.constant = constant;
        this.value = value;
        this.name = name;
    }

    public int getConstant() {
        return constant;
    }

    /** the UID string, e.g. "1.2.840.10008.1.2" */
    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return name + " (" + value + ")";
    }
}
