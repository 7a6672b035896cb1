/*
 * Sends C-STORE requests on one presentation context and waits for each matching response. Each
 * call numbers its request with the next message ID and writes it with the data set as one DIMSE
 * message. It then reads messages until a C-STORE response with that ID arrives. Calls share the
 * counter and the association, and each call blocks until its own answer arrives.
 */
package com.garberex.dicom.scu;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.SOPClassUID;
import com.garberex.dicom.network.AssociationIO;
import com.garberex.dicom.network.Command;
import com.garberex.dicom.network.Dimse;
import com.garberex.dicom.network.ULServiceMessage;

import java.io.IOException;

/**
 * Stores data sets of one SOP class over an established association (C-STORE, PS 3.7 9.1.1).
 */
public class CStoreSCU {

    private final AssociationIO associationIO;

    private final int presentationContextId;

    private final SOPClassUID sopClassUID;

    /**
     * Incremented before use in cstore, so the first request gets ID 1.
     */
    private int messageID = 0;

    public CStoreSCU(AssociationIO associationIO, int presentationContextId, SOPClassUID sopClassUID) {
        this.associationIO = associationIO;
        this.presentationContextId = presentationContextId;
        this.sopClassUID = sopClassUID;
    }

    public AssociationIO getAssociationIO() {
        return associationIO;
    }

    /**
     * Sends a C-STORE request for the data set and returns the response command (its status 0 is
     * success).
     *
     * @param priority Command.MEDIUM_PRIORITY, HIGH_PRIORITY or LOW_PRIORITY
     */
    public Command cstore(DicomObject dataset, int priority) throws IOException, DicomException {
        String sopInstanceUID = dataset.getString(63, 0);
        Command request = Command.createCStoreReq(++messageID, sopClassUID.getConstant(), priority, sopInstanceUID);
        associationIO.write(new Dimse(presentationContextId, request, dataset));
        while (true) {
            ULServiceMessage answer = associationIO.read();
            if (answer instanceof Dimse) {
                Command response = ((Dimse) answer).getCommand();
                // Other DIMSE messages, including C-STORE responses that carry another ID, are
                // read and discarded.
                if (response.getCommandType() == Command.C_STORE_RESPONSE && response.getResponseMessageID() == messageID)
                    return response;
            } else {
                // Any upper layer message that is not a DIMSE, such as an abort or a release, ends
                // the call with an exception.
                throw new DicomException("C-STORE response expected, received " + answer);
            }
        }
    }
}
