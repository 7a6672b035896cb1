/*
 * Builds and parses the user information item that carries the sub-items of an association request
 * or accept. For sending, sub-items are added in order, and write emits the 0x50 header followed
 * by each sub-item's own encoding. For receiving, read decodes each sub-item by type into the
 * matching SubItem class and appends it to the same list. The request flag decides only whether a
 * user identity sub-item read from the stream is kept.
 */
package com.garberex.dicom.network;

import com.garberex.dicom.UID;
import com.garberex.dicom.UnknownUIDException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * User information item (0x50, PS 3.8 9.3.2.3) and its sub-items. Sub-items of unknown type
 * are skipped when read.
 */
class UserInfoItem {

    private final boolean request;

    private final Vector subItems = new Vector();

    /** @param request true in an A-ASSOCIATE-RQ, false in an A-ASSOCIATE-AC */
    UserInfoItem(boolean request) {
        this.request = request;
    }

    void addSubItem(SubItem subItem) {
        subItems.addElement(subItem);
    }

    Vector getSubItems() {
        return subItems;
    }

    int getLength() {
        // Starts with the four header bytes; write takes them off again for the length field.
        int length = 4;
        for (int i = 0; i < subItems.size(); i++)
            length += ((SubItem) subItems.elementAt(i)).getLength();
        return length;
    }

    void write(DataOutputStream out) throws IOException {
        out.write(0x50);
        out.write(0);
        out.writeShort(getLength() - 4);
        for (int i = 0; i < subItems.size(); i++)
            ((SubItem) subItems.elementAt(i)).write(out);
    }

    /** Reads the item, type byte included; returns the number of bytes read. */
    int read(InputStream input) throws IOException, UnknownUIDException {
        DataInputStream in = new DataInputStream(input);
        int type = in.read();
        if (type != 0x50)
            throw new IOException("user information item expected, item type " + type);
        in.read();
        // Here no other fields come before the sub-items, so the whole length is counted down by
        // sub-items, each taking four header bytes plus its value.
        int length = in.readUnsignedShort();
        int remaining = length;
        while (remaining > 0) {
            int subtype = in.read();
            byte[] v = SubItem.readValue(in);
            remaining -= 4 + v.length;
            switch (subtype) {
                case 0x51:
                    // Four big-endian bytes, each masked so that it stays unsigned; for example,
                    // 00 00 40 00 gives 16384.
                    addSubItem(new MaximumLengthSubItem(((v[0] & 0xff) << 24) | ((v[1] & 0xff) << 16)
                            | ((v[2] & 0xff) << 8) | (v[3] & 0xff)));
                    break;
                case 0x52:
                    addSubItem(new ImplementationClassUIDSubItem(SubItem.text(v)));
                    break;
                case 0x53: {
                    AsynchronousOperationsWindowSubItem item = new AsynchronousOperationsWindowSubItem();
                    item.setMaxNumberInvoked(((v[0] & 0xff) << 8) | (v[1] & 0xff));
                    item.setMaxNumberPerformed(((v[2] & 0xff) << 8) | (v[3] & 0xff));
                    addSubItem(item);
                    break;
                }
                case 0x54: {
                    int n = ((v[0] & 0xff) << 8) | (v[1] & 0xff);
                    // The two leading bytes give the UID length n; the SCU and SCP role bytes
                    // follow the UID at 2 + n and 3 + n.
                    String uid = SubItem.text(java.util.Arrays.copyOfRange(v, 2, 2 + n));
                    addSubItem(new ScuScpRoleSubItem(UID.getUIDEntry(uid), v[2 + n], v[3 + n]));
                    break;
                }
                case 0x55:
                    addSubItem(new ImplementationVersionNameSubItem(SubItem.text(v)));
                    break;
                case 0x56: {
                    int n = ((v[0] & 0xff) << 8) | (v[1] & 0xff);
                    String uid = SubItem.text(java.util.Arrays.copyOfRange(v, 2, 2 + n));
                    // Everything after the UID is application information, matching the layout
                    // that ExtendedNegotiationSubItem writes.
                    addSubItem(new ExtendedNegotiationSubItem(UID.getUIDEntry(uid),
                            java.util.Arrays.copyOfRange(v, 2 + n, v.length)));
                    break;
                }
                case 0x58:
                    // In an accept the sub-item is still read, but it is dropped.
                    if (request)
                        addSubItem(new UserIdentityNegotiationRequestSubItem(v));
                    break;
                default:
                    // unknown sub-item: skipped
            }
        }
        return 4 + length;
    }
}
