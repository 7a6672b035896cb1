package com.garberex.dicom.network;

import com.garberex.dicom.UIDEntry;

/**
 * The extended negotiation of one SOP class: its application information bytes.
 */
public class ExtendedNegotiation {

    private UIDEntry abstractSyntax;

    private byte[] data;

    public UIDEntry getAbstractSyntax() {
        return abstractSyntax;
    }

    public void setAbstractSyntax(UIDEntry abstractSyntax) {
        this.abstractSyntax = abstractSyntax;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * The given array is stored as is, so later changes to it show through getData.
     */
    public void setData(byte[] data) {
        this.data = data;
    }
}
