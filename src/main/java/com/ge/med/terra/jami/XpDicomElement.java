package com.ge.med.terra.jami;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.StringTokenizer;

/**
 * A DICOM tag (group, element) and the value read for it. The value is whatever the source gave:
 * a String (multiple values separated by backslashes), a Number, or an array.
 */
public class XpDicomElement implements Serializable {

    public int group;
    public int element;
    public Object value;

    public XpDicomElement(int group, int element) {
        this.group = group;
        this.element = element;
    }

    public XpDicomElement(int group, int element, Object value) {
        this(group, element);
        this.value = value;
    }

    /** The value as text; arrays are joined with backslashes, null when absent. */
    public String getStringValue() {
        if (value == null) {
            return null;
        }
        if (value instanceof String) {
            return (String) value;
        }
        if (value.getClass().isArray()) {
            if (value instanceof byte[]) {
                // Byte values are taken as text, not as numbers. trim drops trailing spaces and
                // NUL padding.
                return new String((byte[]) value).trim();
            }
            StringBuilder sb = new StringBuilder();
            int n = Array.getLength(value);
            for (int i = 0; i < n; i++) {
                if (i > 0) {
                    // The backslash separator matches the String form, so getDoubleArrayValue can
                    // split the text again.
                    sb.append('\\');
                }
                sb.append(Array.get(value, i));
            }
            return sb.toString();
        }
        return value.toString();
    }

    /** The first value as an int, 0 when absent or not a number. */
    public int getIntValue() {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        double[] d = getDoubleArrayValue();
        // The first value is rounded, not truncated: "2.6\3" gives 3.
        return (d != null && d.length > 0) ? (int) Math.round(d[0]) : 0;
    }

    /** The first value as a double, 0 when absent or not a number. */
    public double getDoubleValue() {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        double[] d = getDoubleArrayValue();
        return (d != null && d.length > 0) ? d[0] : 0;
    }

    /** All values as doubles, null when absent or not numeric. */
    public double[] getDoubleArrayValue() {
        if (value == null) {
            return null;
        }
        // The array is returned as it is stored, so writing into it changes this element's value.
        if (value instanceof double[]) {
            return (double[]) value;
        }
        if (value instanceof Number) {
            return new double[] { ((Number) value).doubleValue() };
        }
        // byte[] is excluded here because it is text; it is parsed below through getStringValue.
        if (value.getClass().isArray() && !(value instanceof byte[])) {
            int n = Array.getLength(value);
            double[] d = new double[n];
            try {
                for (int i = 0; i < n; i++) {
                    Object o = Array.get(value, i);
                    // Elements may be Numbers or numeric text. One element that does not parse
                    // makes the whole result null.
                    d[i] = (o instanceof Number) ? ((Number) o).doubleValue() : Double.parseDouble(o.toString().trim());
                }
            } catch (NumberFormatException e) {
                return null;
            }
            return d;
        }
        String s = getStringValue();
        // Adjacent backslashes yield no empty value, so "1\\2" gives {1, 2}.
        StringTokenizer st = new StringTokenizer(s, "\\");
        double[] d = new double[st.countTokens()];
        try {
            for (int i = 0; i < d.length; i++) {
                d[i] = Double.parseDouble(st.nextToken().trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        // A string with no values gives null, the same as an absent value.
        return d.length == 0 ? null : d;
    }

    public String toString() {
        return "(" + Integer.toHexString(group) + "," + Integer.toHexString(element) + ")=" + getStringValue();
    }
}
