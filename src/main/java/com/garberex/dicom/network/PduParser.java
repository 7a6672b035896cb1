package com.garberex.dicom.network;

/**
 * Translates between one kind of PDU and its bytes.
 */
interface PduParser {

    void format(Pdu pdu, PduBuffer pduBuffer) throws PduException;

    Pdu parse(PduBuffer pduBuffer) throws PduException;
}
