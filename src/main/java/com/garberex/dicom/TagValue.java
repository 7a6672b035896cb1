package com.garberex.dicom;

import java.io.Serializable;
import java.util.Vector;

/**
 * The tag (group, element), the type code and the values of a data element. The values are kept
 * in val, one entry per value; dataLen is the value length as read or as calculated for writing.
 */
public class TagValue implements Serializable {

    private static final long serialVersionUID = 1L;

    int group;

    int element;

    int dcm_type;

    /**
     * A long, so unsigned 32-bit value lengths fit without turning negative.
     */
    long dataLen;

    Vector<Object> val = new Vector<>();

    /** the object this element belongs to */
    DicomObject dcm;

    TagValue() {
    }

    public int getGroup() {
        return group;
    }

    public int getElement() {
        return element;
    }

    /** Returns the number of values. */
    public int size() {
        // A null val counts as no values.
        return val == null ? 0 : val.size();
    }
}
