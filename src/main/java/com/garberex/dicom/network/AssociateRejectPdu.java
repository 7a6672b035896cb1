/*
 * Writes and reads the ten-byte A-ASSOCIATE-RJ PDU and turns its three fields into a Reject
 * message.
 */
package com.garberex.dicom.network;

import com.garberex.dicom.IllegalValueException;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The A-ASSOCIATE-RJ PDU (PS 3.8 9.3.4): type 3, length 4, a reserved byte, result, source and
 * reason.
 */
class AssociateRejectPdu {

    private int result;

    private int source;

    private int reason;

    AssociateRejectPdu() {
    }

    AssociateRejectPdu(int result, int source, int reason) {
        this.result = result;
        this.source = source;
        this.reason = reason;
    }

    Reject getReject() {
        return new Reject(result, source, reason);
    }

    void write(OutputStream out) throws IOException {
        // Type 3, a reserved byte, the four-byte length 4, a reserved byte, then result, source
        // and reason, each cut to one byte.
        out.write(new byte[] { 3, 0, 0, 0, 0, 4, 0, (byte) result, (byte) source, (byte) reason });
    }

    /**
     * Expects the stream to start at the PDU type byte and consumes exactly ten bytes.
     */
    void read(InputStream in) throws IOException, IllegalValueException {
        DataInputStream din = new DataInputStream(in);
        int type = din.read();
        if (type != 3)
            throw new IllegalValueException("PDU-type field of Associate Reject PDU not 3: " + type);
        din.read();
        int length = din.readInt();
        // Any other length is refused, because the fixed layout below would otherwise read the
        // wrong bytes.
        if (length != 4)
            throw new IllegalValueException("length of Associate Reject PDU not 4: " + length);
        din.read();
        result = din.readUnsignedByte();
        source = din.readUnsignedByte();
        reason = din.readUnsignedByte();
    }
}
