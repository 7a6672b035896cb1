package com.garberex.dicom;

/**
 * A UID dictionary entry naming a SOP class.
 */
public class SOPClassUID extends UIDEntry {

    private static final long serialVersionUID = 1L;

    /**
     * UID.sop creates these; the type lets SOPClass.getUIDEntry tell SOP classes from other
     * entries.
     */
    public SOPClassUID(int constant, String value, String name) {
        super(constant, value, name);
    }
}
