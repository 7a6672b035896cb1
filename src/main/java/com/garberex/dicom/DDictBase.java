package com.garberex.dicom;

/**
 * Rules on tags that hold for any dictionary: which tags are private.
 */
public class DDictBase {

    DDictBase() {
    }

    /** A private data element: odd group, element in a creator's block (0x1000-0xFFFF). */
    public static boolean isPrivateTag(int group, int element) {
        // Bit 0 of the group marks a private group. Elements 0x0000-0x00FF are never private data
        // elements here.
        return (group & 1) == 1 && element > 0x00ff;
    }

    /** A private creator: odd group, element 0x0010-0x00FF. */
    public static boolean isPrivateCreatorTag(int group, int element) {
        return (group & 1) == 1 && element >= 0x0010 && element <= 0x00ff;
    }
}
