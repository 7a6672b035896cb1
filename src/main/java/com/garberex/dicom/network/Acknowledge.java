package com.garberex.dicom.network;

import com.garberex.dicom.IllegalValueException;
import com.garberex.dicom.UID;
import com.garberex.dicom.UIDEntry;
import com.garberex.dicom.UnknownUIDException;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An A-ASSOCIATE accept (PS 3.8 9.3.3): per presentation context ID the result (0 acceptance,
 * 1 user rejection, 2 no reason, 3 abstract syntax not supported, 4 transfer syntaxes not
 * supported) and the transfer syntax accepted, and the peer's maximum PDU size.
 */
public class Acknowledge implements Pdu, ULServiceMessage {

    private String calledTitle;

    private String callingTitle;

    private final Map<Integer, Integer> results = new LinkedHashMap<Integer, Integer>();

    private final Map<Integer, UIDEntry> transferSyntaxes = new LinkedHashMap<Integer, UIDEntry>();

    private int maxPduSize;

    Acknowledge() {
    }

    public int getType() {
        return 2;
    }

    public int getMessageType() {
        return 1002;
    }

    /** the result for a presentation context ID, -1 if the context is not in the answer */
    public int getResult(int presentationContextId) {
        Integer r = results.get(presentationContextId);
        return r == null ? -1 : r.intValue();
    }

    /** the transfer syntax accepted for a presentation context ID, null if none */
    public UIDEntry getTransferSyntax(int presentationContextId) {
        return transferSyntaxes.get(presentationContextId);
    }

    /** the largest P-DATA PDU the peer receives, 0 for no limit */
    public int getMaxPduSize() {
        return maxPduSize;
    }

    /** Reads an A-ASSOCIATE-AC PDU. */
    void read(InputStream input) throws IOException, IllegalValueException {
        DataInputStream in = new DataInputStream(input);
        int type = in.read();
        if (type != 2)
            throw new IllegalValueException("PDU-type field of Associate Accept PDU not 2: " + type);
        // Reserved byte after the PDU type.
        in.read();
        // Length of the PDU after this field.
        int length = in.readInt();
        in.readUnsignedShort(); // protocol version
        in.readUnsignedShort();
        // Called and calling AE titles are 16 bytes each and space padded; trim removes the
        // padding.
        byte[] title = new byte[16];
        in.readFully(title);
        calledTitle = new String(title, "ISO-8859-1").trim();
        in.readFully(title);
        callingTitle = new String(title, "ISO-8859-1").trim();
        // 32 reserved bytes close the fixed part.
        in.readFully(new byte[32]);
        // The fixed part after the length field is 68 bytes: version 2, reserved 2, two titles of
        // 16 each and reserved 32.
        int remaining = length - 68;
        while (remaining > 0) {
            int itemType = in.read();
            if (itemType < 0)
                throw new IOException("unexpected end of Associate Accept PDU");
            byte[] v = SubItem.readValue(in);
            // Each item has 4 header bytes (type, reserved, 2 byte length) before its value.
            remaining -= 4 + v.length;
            if (itemType == 0x21) {
                // Presentation context item: ID, reserved, result, reserved, then the transfer
                // syntax sub-item from offset 4.
                int id = v[0] & 0xff;
                results.put(id, v[2] & 0xff);
                // transfer syntax sub-item: type, reserved, length, UID
                if (v.length >= 8 && (v[4] & 0xff) == 0x40) {
                    int n = ((v[6] & 0xff) << 8) | (v[7] & 0xff);
                    // The sub-item length at offsets 6 and 7 gives the UID length, and the UID
                    // starts at offset 8.
                    String uid = SubItem.text(java.util.Arrays.copyOfRange(v, 8, 8 + n));
                    try {
                        // An unknown UID leaves the context with a result but no transfer syntax,
                        // so getTransferSyntax returns null for it.
                        transferSyntaxes.put(id, UID.getUIDEntry(uid));
                    } catch (UnknownUIDException ex) {
                        // a context that was not accepted may name no known syntax
                    }
                }
            } else if (itemType == 0x50) {
                // User information item: its sub-items are walked by length. Only maximum length
                // (0x51) with a 4 byte value is used; the others are skipped.
                int p = 0;
                while (p + 4 <= v.length) {
                    int sub = v[p] & 0xff;
                    int n = ((v[p + 2] & 0xff) << 8) | (v[p + 3] & 0xff);
                    if (sub == 0x51 && n == 4)
                        maxPduSize = ((v[p + 4] & 0xff) << 24) | ((v[p + 5] & 0xff) << 16) | ((v[p + 6] & 0xff) << 8)
                                | (v[p + 7] & 0xff);
                    p += 4 + n;
                }
            }
        }
    }

    public String toString() {
        return "A-ASSOCIATE-AC called=" + calledTitle + " calling=" + callingTitle + " results=" + results
                + " maxPdu=" + maxPduSize;
    }
}
