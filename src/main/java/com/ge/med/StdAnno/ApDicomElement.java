package com.ge.med.StdAnno;

/**
 * The value of a header element as a style reads it: as text and as a whole number.
 */
public class ApDicomElement {

    /** The value as text ("" when not valued). */
    public String apdString = "";
    /**
     * The value as a whole number: the leading digits of the text, e.g. 20240131 for the date
     * "20240131", 101530 for the time "101530.25", 45 for the age "045Y"; 0 when there are none.
     */
    public int apdInteger = 0;
    /** True when the element is present with a value. */
    public boolean isValued = false;

    /**
     * An element without a value.
     */
    public ApDicomElement() {
    }

    /**
     * @param value the element's text; null for an element without a value.
     */
    public ApDicomElement(String value) {
        if (value != null) {
            apdString = value;
            isValued = true;
            String v = value.trim();
            int i = 0;
            boolean neg = v.startsWith("-");
            if (neg || v.startsWith("+")) {
                i = 1;
            }
            long n = 0;
            int start = i;
            // The loop stops once n reaches Integer.MAX_VALUE, so n stays within long range; the
            // sign counts only when digits follow it.
            while (i < v.length() && Character.isDigit(v.charAt(i)) && n < Integer.MAX_VALUE) {
                n = n * 10 + (v.charAt(i) - '0');
                i++;
            }
            // "-7" gives -7, and "+12abc" gives 12. A sign with no digits, or a text without
            // digits, leaves 0 while isValued stays true.
            if (i > start) {
                apdInteger = (int) Math.min(Integer.MAX_VALUE, neg ? -n : n);
            }
        }
    }
}
