package com.garberex.dicom.network;

/**
 * A message of the DICOM upper layer service (PS 3.8): 1001 A-ASSOCIATE request, 1002
 * A-ASSOCIATE accept, 1003 A-ASSOCIATE reject, 1004 P-DATA (a DIMSE message), 1005 A-RELEASE
 * request, 1006 A-RELEASE response, 1007 A-ABORT.
 */
public interface ULServiceMessage {

    /**
     * Codes start at 1001, so they never overlap the PDU-type values 1 to 7.
     */
    int getMessageType();
}
