/*
 * Carries one transfer syntax UID entry; its value is the UID string's ISO 8859-1 bytes, and
 * SubItem's write method adds the type and length header.
 */
package com.garberex.dicom.network;

import com.garberex.dicom.UIDEntry;

/**
 * Transfer syntax sub-item (0x40, PS 3.8 9.3.2.2.2) of a presentation context.
 */
class TransferSyntaxItem extends SubItem {

    private final UIDEntry transferSyntax;

    TransferSyntaxItem(UIDEntry transferSyntax) {
        super(0x40);
        this.transferSyntax = transferSyntax;
    }

    UIDEntry getTransferSyntax() {
        return transferSyntax;
    }

    byte[] getValue() {
        return bytes(transferSyntax.getValue());
    }
}
