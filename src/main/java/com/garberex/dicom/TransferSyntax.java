package com.garberex.dicom;

/**
 * The transfer syntaxes of the UID dictionary.
 */
public final class TransferSyntax {

    private TransferSyntax() {
    }

    /** JPEG Lossless, Process 14, Selection Value 1 (the default lossless JPEG syntax) */
    public static final TransferSyntaxUID JPEGLosslessUID = entry(8197);

    /**
     * Runs during class initialisation. An unknown constant becomes IllegalStateException there,
     * so TransferSyntax fails to initialise instead of holding a null constant.
     */
    private static TransferSyntaxUID entry(int constant) {
        try {
            return (TransferSyntaxUID) UID.getUIDEntry(constant);
        } catch (IllegalValueException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** Returns the transfer syntax with UID value; UnknownUIDException if it is not a known transfer syntax. */
    public static TransferSyntaxUID getUIDEntry(String value) throws UnknownUIDException {
        UIDEntry entry = UID.getUIDEntry(value);
        // UID strings naming a SOP class or any other non-transfer-syntax entry are refused here.
        if (!(entry instanceof TransferSyntaxUID))
            throw new UnknownUIDException("not a transfer syntax: " + value);
        return (TransferSyntaxUID) entry;
    }
}
