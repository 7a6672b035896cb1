/*
 * Sub-item of type 0x30 whose value is the bytes of the abstract syntax UID held by a presentation
 * context.
 */
package com.garberex.dicom.network;

import com.garberex.dicom.UIDEntry;

/**
 * Abstract syntax sub-item (0x30, PS 3.8 9.3.2.2.1) of a presentation context.
 */
class AbstractSyntaxItem extends SubItem {

    private final UIDEntry abstractSyntax;

    AbstractSyntaxItem(UIDEntry abstractSyntax) {
        super(0x30);
        this.abstractSyntax = abstractSyntax;
    }

    UIDEntry getAbstractSyntax() {
        return abstractSyntax;
    }

    /**
     * The value is the UID string of the entry converted by SubItem.bytes.
     */
    byte[] getValue() {
        return bytes(abstractSyntax.getValue());
    }
}
