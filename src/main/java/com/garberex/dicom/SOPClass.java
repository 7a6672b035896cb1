package com.garberex.dicom;

/**
 * The SOP classes of the UID dictionary.
 */
public final class SOPClass {

    private SOPClass() {
    }

    /** Returns the SOP class with UID value; UnknownUIDException if it is not a known SOP class. */
    public static SOPClassUID getUIDEntry(String value) throws UnknownUIDException {
        UIDEntry entry = UID.getUIDEntry(value);
        // A known UID that is not a SOP class, such as a transfer syntax, is refused as well.
        if (!(entry instanceof SOPClassUID))
            throw new UnknownUIDException("not a SOP class: " + value);
        return (SOPClassUID) entry;
    }
}
