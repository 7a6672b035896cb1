package com.garberex.dicom.network;

import com.garberex.dicom.UIDEntry;

/**
 * SCP/SCU role selection sub-item (0x54, PS 3.7 D.3.3.4): for one abstract syntax, whether the
 * requester takes the SCU role and the SCP role (1) or not (0).
 */
class ScuScpRoleSubItem extends SubItem {

    private final UIDEntry abstractSyntax;

    private final int scuRole;

    private final int scpRole;

    ScuScpRoleSubItem(UIDEntry abstractSyntax, int scuRole, int scpRole) {
        super(0x54);
        this.abstractSyntax = abstractSyntax;
        this.scuRole = scuRole;
        this.scpRole = scpRole;
    }

    UIDEntry getAbstractSyntax() {
        return abstractSyntax;
    }

    int getScuRole() {
        return scuRole;
    }

    int getScpRole() {
        return scpRole;
    }

    /**
     * Two byte big-endian UID length, the UID, then one byte each for the SCU and SCP roles. A 17
     * byte UID gives 2 + 17 + 2 = 21 bytes.
     */
    byte[] getValue() {
        byte[] uid = bytes(abstractSyntax.getValue());
        byte[] v = new byte[2 + uid.length + 2];
        v[0] = (byte) (uid.length >> 8);
        v[1] = (byte) uid.length;
        System.arraycopy(uid, 0, v, 2, uid.length);
        v[2 + uid.length] = (byte) scuRole;
        v[3 + uid.length] = (byte) scpRole;
        return v;
    }
}
