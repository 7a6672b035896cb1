/*
 * Builds the UID dictionary once, when the class is loaded, and answers lookups in either
 * direction. The static block fills two maps with the same entries, one keyed by constant and one
 * keyed by UID string. Each entry goes in through ts, sop or add, so its subclass records its
 * kind: TransferSyntaxUID, SOPClassUID or plain UIDEntry. Lookup by string strips trailing NUL and
 * space padding first, so padded values from a data set still match. Both lookups throw instead of
 * returning null when nothing matches.
 */
package com.garberex.dicom;

import java.util.HashMap;
import java.util.Map;

/**
 * The UID dictionary (PS 3.6 Annex A). Transfer syntaxes have constants from 8193 (8227 is the
 * private syntax with big endian pixel data), SOP classes from 4097.
 */
public final class UID {

    private UID() {
    }

    /**
     * Keyed by numeric constant. TransferSyntax finds JPEGLosslessUID here by constant 8197 and
     * casts the result, so 8197 must stay registered through ts.
     */
    private static final Map<Integer, UIDEntry> BY_CONSTANT = new HashMap<>();

    /**
     * Keyed by the dotted UID string exactly as registered; getUIDEntry(String) trims the caller's
     * string before it looks anything up here.
     */
    private static final Map<String, UIDEntry> BY_VALUE = new HashMap<>();

    static {
        ts(8193, "1.2.840.10008.1.2", "Implicit VR Little Endian");
        ts(8194, "1.2.840.10008.1.2.1", "Explicit VR Little Endian");
        // PrimitiveInputStream and PrimitiveOutputStream test for 8195 to choose big-endian byte
        // order, so this constant and those checks must change together.
        ts(8195, "1.2.840.10008.1.2.2", "Explicit VR Big Endian");
        ts(8196, "1.2.840.10008.1.2.4.50", "JPEG Baseline (Process 1)");
        ts(8197, "1.2.840.10008.1.2.4.70", "JPEG Lossless, Non-Hierarchical, First-Order Prediction (Process 14 [Selection Value 1])");
        ts(8198, "1.2.840.10008.1.2.5", "RLE Lossless");
        ts(8199, "1.2.840.10008.1.2.4.51", "JPEG Extended (Process 2 & 4)");
        ts(8202, "1.2.840.10008.1.2.4.57", "JPEG Lossless, Non-Hierarchical (Process 14)");
        ts(8203, "1.2.840.10008.1.2.4.80", "JPEG-LS Lossless Image Compression");
        ts(8204, "1.2.840.10008.1.2.4.81", "JPEG-LS Lossy (Near-Lossless) Image Compression");
        ts(8205, "1.2.840.10008.1.2.4.90", "JPEG 2000 Image Compression (Lossless Only)");
        ts(8206, "1.2.840.10008.1.2.4.91", "JPEG 2000 Image Compression");
        ts(8207, "1.2.840.10008.1.2.1.99", "Deflated Explicit VR Little Endian");
        ts(8210, "1.2.840.10008.1.2.4.100", "MPEG2 Main Profile @ Main Level");
        // This UID is registered through ts, so TransferSyntax.getUIDEntry accepts it and
        // SOPClass.getUIDEntry rejects it.
        ts(8227, "1.2.840.113619.5.2", "Implicit VR Little Endian, Big Endian Pixel Data");

        // SOP class constants run from 4097 to 4143 without gaps. Transfer syntax constants skip
        // some numbers, such as 8200 and 8201.
        sop(4097, "1.2.840.10008.1.1", "Verification SOP Class");
        sop(4098, "1.2.840.10008.1.20.1", "Storage Commitment Push Model SOP Class");
        sop(4099, "1.2.840.10008.3.1.2.3.3", "Modality Performed Procedure Step SOP Class");
        sop(4100, "1.2.840.10008.5.1.4.1.1.1", "Computed Radiography Image Storage");
        sop(4101, "1.2.840.10008.5.1.4.1.1.1.1", "Digital X-Ray Image Storage - For Presentation");
        sop(4102, "1.2.840.10008.5.1.4.1.1.1.2", "Digital Mammography X-Ray Image Storage - For Presentation");
        sop(4103, "1.2.840.10008.5.1.4.1.1.2", "CT Image Storage");
        sop(4104, "1.2.840.10008.5.1.4.1.1.2.1", "Enhanced CT Image Storage");
        sop(4105, "1.2.840.10008.5.1.4.1.1.3.1", "Ultrasound Multi-frame Image Storage");
        sop(4106, "1.2.840.10008.5.1.4.1.1.4", "MR Image Storage");
        sop(4107, "1.2.840.10008.5.1.4.1.1.4.1", "Enhanced MR Image Storage");
        sop(4108, "1.2.840.10008.5.1.4.1.1.4.2", "MR Spectroscopy Storage");
        sop(4109, "1.2.840.10008.5.1.4.1.1.6.1", "Ultrasound Image Storage");
        sop(4110, "1.2.840.10008.5.1.4.1.1.7", "Secondary Capture Image Storage");
        sop(4111, "1.2.840.10008.5.1.4.1.1.7.2", "Multi-frame Grayscale Byte Secondary Capture Image Storage");
        sop(4112, "1.2.840.10008.5.1.4.1.1.7.3", "Multi-frame Grayscale Word Secondary Capture Image Storage");
        sop(4113, "1.2.840.10008.5.1.4.1.1.7.4", "Multi-frame True Color Secondary Capture Image Storage");
        sop(4114, "1.2.840.10008.5.1.4.1.1.12.1", "X-Ray Angiographic Image Storage");
        sop(4115, "1.2.840.10008.5.1.4.1.1.12.2", "X-Ray Radiofluoroscopic Image Storage");
        sop(4116, "1.2.840.10008.5.1.4.1.1.20", "Nuclear Medicine Image Storage");
        sop(4117, "1.2.840.10008.5.1.4.1.1.66", "Raw Data Storage");
        sop(4118, "1.2.840.10008.5.1.4.1.1.11.1", "Grayscale Softcopy Presentation State Storage");
        sop(4119, "1.2.840.10008.5.1.4.1.1.88.11", "Basic Text SR Storage");
        sop(4120, "1.2.840.10008.5.1.4.1.1.88.22", "Enhanced SR Storage");
        sop(4121, "1.2.840.10008.5.1.4.1.1.88.33", "Comprehensive SR Storage");
        sop(4122, "1.2.840.10008.5.1.4.1.1.88.59", "Key Object Selection Document Storage");
        sop(4123, "1.2.840.10008.5.1.4.1.1.128", "Positron Emission Tomography Image Storage");
        sop(4124, "1.2.840.10008.5.1.4.1.1.481.1", "RT Image Storage");
        sop(4125, "1.2.840.10008.5.1.4.1.1.481.2", "RT Dose Storage");
        sop(4126, "1.2.840.10008.5.1.4.1.1.481.3", "RT Structure Set Storage");
        sop(4127, "1.2.840.10008.5.1.4.1.1.481.5", "RT Plan Storage");
        sop(4128, "1.2.840.10008.5.1.4.1.1.104.1", "Encapsulated PDF Storage");
        sop(4129, "1.2.840.10008.5.1.4.1.1.88.67", "X-Ray Radiation Dose SR Storage");
        sop(4130, "1.2.840.10008.5.1.4.1.1.9.1.1", "12-lead ECG Waveform Storage");
        sop(4131, "1.2.840.10008.5.1.4.1.1.1.1.1", "Digital X-Ray Image Storage - For Processing");
        sop(4132, "1.2.840.10008.5.1.4.1.2.1.1", "Patient Root Query/Retrieve Information Model - FIND");
        sop(4133, "1.2.840.10008.5.1.4.1.2.1.2", "Patient Root Query/Retrieve Information Model - MOVE");
        sop(4134, "1.2.840.10008.5.1.4.1.2.1.3", "Patient Root Query/Retrieve Information Model - GET");
        sop(4135, "1.2.840.10008.5.1.4.1.2.2.1", "Study Root Query/Retrieve Information Model - FIND");
        sop(4136, "1.2.840.10008.5.1.4.1.2.2.2", "Study Root Query/Retrieve Information Model - MOVE");
        sop(4137, "1.2.840.10008.5.1.4.1.2.2.3", "Study Root Query/Retrieve Information Model - GET");
        sop(4138, "1.2.840.10008.5.1.4.1.2.3.1", "Patient/Study Only Query/Retrieve Information Model - FIND");
        sop(4139, "1.2.840.10008.5.1.4.31", "Modality Worklist Information Model - FIND");
        sop(4140, "1.2.840.10008.5.1.1.9", "Basic Grayscale Print Management Meta SOP Class");
        sop(4141, "1.2.840.10008.5.1.1.18", "Basic Color Print Management Meta SOP Class");
        sop(4142, "1.2.840.10008.5.1.1.16", "Printer SOP Class");
        sop(4143, "1.2.840.10008.5.1.4.1.1.130", "Enhanced PET Image Storage");

        // Registered as a plain UIDEntry, so UID.getUIDEntry returns it, but SOPClass and
        // TransferSyntax both refuse it with UnknownUIDException.
        add(new UIDEntry(12289, "1.2.840.10008.3.1.1.1", "DICOM Application Context Name"));
    }

    /**
     * ts and sop differ only in the subclass they create, and the instanceof checks in
     * TransferSyntax and SOPClass depend on that choice.
     */
    private static void ts(int constant, String value, String name) {
        add(new TransferSyntaxUID(constant, value, name));
    }

    private static void sop(int constant, String value, String name) {
        add(new SOPClassUID(constant, value, name));
    }

    /**
     * Puts one object into both maps, so lookups by constant and by string return the same
     * instance. A repeated constant or value replaces the earlier entry, but only in the map where
     * it repeats.
     */
    private static void add(UIDEntry entry) {
        BY_CONSTANT.put(entry.getConstant(), entry);
        BY_VALUE.put(entry.getValue(), entry);
    }

    /** Returns the entry of a UID constant; IllegalValueException if there is none. */
    public static UIDEntry getUIDEntry(int constant) throws IllegalValueException {
        // An unregistered constant, for example 8200, gets null from the map and leads to the
        // exception.
        UIDEntry entry = BY_CONSTANT.get(constant);
        if (entry == null)
            throw new IllegalValueException("unknown UID constant: " + constant);
        return entry;
    }

    /** Returns the entry of a UID string (trailing padding ignored); UnknownUIDException if there is none. */
    public static UIDEntry getUIDEntry(String value) throws UnknownUIDException {
        // A null value never reaches the map; it leads straight to the exception, whose message
        // then ends in "null".
        UIDEntry entry = value == null ? null : BY_VALUE.get(trim(value));
        if (entry == null)
            throw new UnknownUIDException("unknown UID: " + value);
        return entry;
    }

    private static String trim(String value) {
        int end = value.length();
        // Walks back over trailing NUL and space pad characters, so a value padded with one NUL to
        // even length resolves as 8193 when it is the Implicit VR Little Endian UID.
        while (end > 0 && (value.charAt(end - 1) == 0 || value.charAt(end - 1) == ' '))
            end--;
        // String.trim then also removes leading characters at or below space, and any other such
        // characters left at the end.
        return value.substring(0, end).trim();
    }
}
