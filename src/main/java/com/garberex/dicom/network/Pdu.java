package com.garberex.dicom.network;

/**
 * A protocol data unit; getType gives the PDU-type field (PS 3.8 9.3): 1 A-ASSOCIATE-RQ,
 * 2 A-ASSOCIATE-AC, 3 A-ASSOCIATE-RJ, 4 P-DATA-TF, 5 A-RELEASE-RQ, 6 A-RELEASE-RP, 7 A-ABORT.
 */
public interface Pdu {

    /**
     * Only the PDU-type byte; Request and Reject return this plus 1000 from getMessageType.
     */
    int getType();
}
