package com.garberex.dicom.network;

/**
 * Asynchronous operations window sub-item (0x53, PS 3.7 D.3.3.3): the numbers of operations
 * invoked and performed at the same time.
 */
class AsynchronousOperationsWindowSubItem extends SubItem {

    private int maxNumberInvoked = 1;

    private int maxNumberPerformed = 1;

    AsynchronousOperationsWindowSubItem() {
        super(0x53);
    }

    int getMaxNumberInvoked() {
        return maxNumberInvoked;
    }

    void setMaxNumberInvoked(int maxNumberInvoked) {
        this.maxNumberInvoked = maxNumberInvoked;
    }

    int getMaxNumberPerformed() {
        return maxNumberPerformed;
    }

    void setMaxNumberPerformed(int maxNumberPerformed) {
        this.maxNumberPerformed = maxNumberPerformed;
    }

    /**
     * Two unsigned 16-bit big-endian counts. Values above 65535 lose their high bits, so 65536
     * encodes as 0. Invoked 1 and performed 1 give 00 01 00 01.
     */
    byte[] getValue() {
        return new byte[] { (byte) (maxNumberInvoked >> 8), (byte) maxNumberInvoked, (byte) (maxNumberPerformed >> 8),
                (byte) maxNumberPerformed };
    }
}
