package com.garberex.dicom.scu;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.network.AssociationIO;

import java.io.IOException;

/**
 * Base of the factories of service class users.
 */
public class SCUFactory {

    /**
     * Protected so that only subclasses can be created; release is called statically.
     */
    protected SCUFactory() {
    }

    /** Releases the association (A-RELEASE) and closes its streams. */
    public static void release(AssociationIO associationIO) throws IOException, DicomException {
        associationIO.release();
    }
}
