package com.garberex.dicom.network;

/**
 * Translates between one kind of PDU and its bytes.
 */
interface PduParser {
}
