package com.garberex.dicom;

import java.io.Serializable;

/**
 * A DA value holding a date range (query matching, PS 3.4 C.2.2.2.5): "from-to", "from-" or
 * "-to". The ends are DDate objects; an open end is an empty DDate.
 */
public class DDateRange implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DDate from;

    private final DDate to;

    public DDateRange(String range) {
        String s = range.trim();
        // Only the first dash splits. Without a dash the single date becomes both ends, so from
        // and to are equal.
        int dash = s.indexOf('-');
        if (dash == -1) {
            from = new DDate(s);
            to = new DDate(s);
        } else {
            from = new DDate(s.substring(0, dash).trim());
            to = new DDate(s.substring(dash + 1).trim());
        }
    }

    /** Returns the range as written in DICOM: YYYYMMDD-YYYYMMDD, an open end left out. */
    public String toDICOMString() {
        // A range built from a single date comes back as that date twice, joined by a dash.
        return from.toDICOMString() + "-" + to.toDICOMString();
    }

    public String toString() {
        return toDICOMString();
    }
}
