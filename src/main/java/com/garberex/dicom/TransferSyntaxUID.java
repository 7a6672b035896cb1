package com.garberex.dicom;

/**
 * A UID dictionary entry naming a transfer syntax.
 */
public class TransferSyntaxUID extends UIDEntry {

    private static final long serialVersionUID = 1L;

    /**
     * Created by UID.ts; the type lets TransferSyntax.getUIDEntry refuse other entries.
     */
    public TransferSyntaxUID(int constant, String value, String name) {
        super(constant, value, name);
    }
}
