package com.garberex.dicom;

import com.garberex.dicom.charset.DicomCharset;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;

/**
 * A PN value: up to three component groups (alphabetic, ideographic, phonetic) separated by '=',
 * each of up to five components separated by '^' (PS 3.5 6.2.1).
 */
public class Person implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    public Person(String name) {
        this.name = name == null ? "" : name;
    }

    /** Returns the name as written in DICOM, e.g. "Doe^John". */
    public String toDICOMString() {
        return name;
    }

    /**
     * Encodes the name with one character set per component group. The ideographic and phonetic
     * groups start with an escape sequence when their set needs one (ISO 2022 code extension).
     */
    public byte[] encode(DicomCharset cs0, DicomCharset cs1, DicomCharset cs2) {
        String[] groups = name.split("=", -1);
        DicomCharset[] sets = { cs0, cs1, cs2 };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < groups.length; i++) {
            if (i > 0)
                out.write('=');
            DicomCharset cs = sets[Math.min(i, 2)];
            byte[] b = Jdt.getCharsetCoder().encode(groups[i], cs, i > 0);
            out.write(b, 0, b.length);
        }
        return out.toByteArray();
    }

    public String toString() {
        return name;
    }
}
