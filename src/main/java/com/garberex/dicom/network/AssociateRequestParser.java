/*
 * Converts between Request objects and the bytes of an A-ASSOCIATE-RQ PDU, leaving the
 * item-by-item encoding and decoding to AssociateRequestPdu. format builds that PDU from the
 * Request, writes it into a stream presized to its computed length and stores the bytes in the
 * PduBuffer. parse decodes the buffer's first getLength bytes and returns the Request assembled
 * during reading. Value, UID and I/O failures surface as PduException.
 */
package com.garberex.dicom.network;

import com.garberex.dicom.IllegalValueException;
import com.garberex.dicom.UnknownUIDException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * The PDU parser which is responsible for the translation between Associate
 * Request PDUs and Associate Request PDVs.
 */
class AssociateRequestParser implements PduParser
{
    protected AssociateRequestParser() {
        super();
    }
    
    public void format(Pdu pdu, PduBuffer pduBuffer) throws PduException {
        // PDU type 1: A-ASSOCIATE-RQ
        if (pdu.getType() != 1 || ! (pdu instanceof Request)) {
            throw new PduException("class "
                + this.getClass().getName()
                + " can only format Associate Requests");
        }
        
        try {
        	AssociateRequestPdu reqPdu = new AssociateRequestPdu((Request) pdu);
            // The capacity is only a sizing hint; the stream still grows if more bytes are
            // written.
            ByteArrayOutputStream bout = new ByteArrayOutputStream(reqPdu.getLength());
            reqPdu.write(bout);
            pduBuffer.setBytes(bout.toByteArray());
        } catch (IllegalValueException ex) {
            throw new PduException(ex);
        } catch (IOException ex) {
            throw new PduException(ex);
        }
    }
    
    public Pdu parse(PduBuffer pduBuffer) throws PduException {
    	AssociateRequestPdu reqPdu = new AssociateRequestPdu();
        
        try {
            ByteArrayInputStream bin =
                new ByteArrayInputStream(pduBuffer.getBytes(),
                                         0,
                                         pduBuffer.getLength());
            reqPdu.read(bin);
            bin.close();
            // read already rebuilds the Request through fillRequest, so this just returns it.
            return reqPdu.getRequest();
        } catch (IllegalValueException ex) {
            throw new PduException(ex);
        } catch (UnknownUIDException ex) {
            throw new PduException(ex);
        } catch (IOException ex) {
            throw new PduException(ex);
        }
    }
}
