package com.garberex.dicom.network;

/**
 * Maximum length sub-item (0x51, PS 3.8 D.1): the largest P-DATA-TF PDU the sender receives.
 */
class MaximumLengthSubItem extends SubItem {

    private final int maxPduSize;

    MaximumLengthSubItem(int maxPduSize) {
        super(0x51);
        this.maxPduSize = maxPduSize;
    }

    int getMaxPduSize() {
        return maxPduSize;
    }

    /**
     * Four byte big-endian value, so 16384 encodes as 00 00 40 00.
     */
    byte[] getValue() {
        return new byte[] { (byte) (maxPduSize >> 24), (byte) (maxPduSize >> 16), (byte) (maxPduSize >> 8),
                (byte) maxPduSize };
    }
}
