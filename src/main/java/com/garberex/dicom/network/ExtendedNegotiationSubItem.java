/*
 * Holds one SOP class UID with its application information and encodes them as a sub-item value: a
 * two byte big-endian UID length, the UID's ISO 8859-1 bytes, then the information bytes
 * unchanged.
 */
package com.garberex.dicom.network;

import com.garberex.dicom.UIDEntry;

/**
 * SOP class extended negotiation sub-item (0x56, PS 3.7 D.3.3.5): application information for
 * one SOP class.
 */
class ExtendedNegotiationSubItem extends SubItem {

    private final UIDEntry uidEntry;

    private final byte[] applicationInfo;

    ExtendedNegotiationSubItem(UIDEntry uidEntry, byte[] applicationInfo) {
        super(0x56);
        this.uidEntry = uidEntry;
        this.applicationInfo = applicationInfo;
    }

    UIDEntry getUIDEntry() {
        return uidEntry;
    }

    byte[] getApplicationInfo() {
        return applicationInfo;
    }

    byte[] getValue() {
        byte[] uid = bytes(uidEntry.getValue());
        // For example, a 10 character UID with 3 information bytes gives 2 + 10 + 3 = 15 bytes;
        // the length field counts only the UID, so a reader takes the rest as information.
        byte[] v = new byte[2 + uid.length + applicationInfo.length];
        v[0] = (byte) (uid.length >> 8);
        v[1] = (byte) uid.length;
        System.arraycopy(uid, 0, v, 2, uid.length);
        System.arraycopy(applicationInfo, 0, v, 2 + uid.length, applicationInfo.length);
        return v;
    }
}
