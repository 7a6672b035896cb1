package com.garberex.dicom.network;

/**
 * The bytes of one encoded PDU. The array may be longer than the PDU; getLength tells how many
 * bytes are the PDU.
 */
public class PduBuffer {

    private byte[] bytes = new byte[0];

    private int length;

    public byte[] getBytes() {
        return bytes;
    }

    public int getLength() {
        return length;
    }

    /**
     * The length becomes the whole array; a null array throws NullPointerException here.
     */
    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
        this.length = bytes.length;
    }
}
