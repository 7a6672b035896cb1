/*
 * Converts between Reject objects and the bytes of an A-ASSOCIATE-RJ PDU. format copies result,
 * source and reason into an AssociateRejectPdu, serialises it and stores the bytes in the
 * PduBuffer. parse reads the buffer back through AssociateRejectPdu and returns the Reject it
 * yields. Checked value and I/O exceptions are wrapped in PduException.
 */
package com.garberex.dicom.network;

import com.garberex.dicom.IllegalValueException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * The PDU parser which is responsible for the translation between Associate
 * Reject PDUs and associate Reject PDVs.
 */
class AssociateRejectParser implements PduParser
{
    protected AssociateRejectParser() {
        super();
    }
    
    
    public void format(Pdu pdu, PduBuffer pduBuffer) throws PduException {
        // PDU type 3: A-ASSOCIATE-RJ
        if (pdu.getType() != 3 || ! (pdu instanceof Reject)) {
            // Both checks must pass, so a type of 3 on a non-Reject object is refused here before
            // the cast below.
            throw new PduException("class "
                + this.getClass().getName()
                + " can only format Associate Reject PDU");
        }
        
        try {
            Reject rej = (Reject) pdu;
            AssociateRejectPdu rejPdu = new AssociateRejectPdu(rej.getResult(),
                                                               rej.getSource(),
                                                               rej.getReason());
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            rejPdu.write(bout);
            pduBuffer.setBytes(bout.toByteArray());
        } catch (IOException ex) {
            throw new PduException(ex);
        }
    }
    
    
    public Pdu parse(PduBuffer pduBuffer) throws PduException {
        AssociateRejectPdu rejPdu = new AssociateRejectPdu();
        
        try {
            // The stream stops at getLength, so any bytes past it in the backing array are never
            // seen by read.
            ByteArrayInputStream bin =
                new ByteArrayInputStream(pduBuffer.getBytes(),
                                         0,
                                         pduBuffer.getLength());
            rejPdu.read(bin);
            bin.close();
            return rejPdu.getReject();
        } catch (IllegalValueException ex) {
            throw new PduException(ex);
        } catch (IOException ex) {
            throw new PduException(ex);
        }
    }
}
