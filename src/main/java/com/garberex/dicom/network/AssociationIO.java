/*
 * Keeps the state of one association and turns upper-layer messages into PDUs and back. write()
 * sends requests, rejects, DIMSE messages split into PDVs, and release PDUs. read() takes one PDU
 * and dispatches on its type byte. readDimse gathers P-DATA-TF PDUs until a command and its data
 * set are complete. A received accept is kept in acknowledge, and both its transfer syntaxes and
 * its maximum PDU size shape later DIMSE writing. Without an accept, the defaults 8193 and 16384
 * apply.
 */
package com.garberex.dicom.network;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.UIDEntry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes the upper layer messages of one association over a pair of streams (PS 3.8):
 * association requests, accepts and rejects, DIMSE messages in P-DATA-TF PDUs, release and
 * abort. DIMSE commands are encoded in Implicit VR Little Endian, data sets in the transfer
 * syntax accepted for their presentation context.
 */
public class AssociationIO {

    private final DataInputStream in;

    private final DataOutputStream out;

    private Request request;

    /**
     * Set only when an A-ASSOCIATE-AC is read; until then writePdvs and transferSyntax fall back
     * to their defaults.
     */
    private Acknowledge acknowledge;

    public AssociationIO(InputStream in, OutputStream out) {
        this.in = new DataInputStream(in);
        this.out = new DataOutputStream(out);
    }

    /** Writes a request, a reject or a DIMSE message. */
    public void write(ULServiceMessage message) throws IOException, DicomException {
        if (message instanceof Request) {
            request = (Request) message;
            PduBuffer buffer = new PduBuffer();
            new AssociateRequestParser().format(request, buffer);
            out.write(buffer.getBytes(), 0, buffer.getLength());
        } else if (message instanceof Reject) {
            PduBuffer buffer = new PduBuffer();
            new AssociateRejectParser().format((Reject) message, buffer);
            out.write(buffer.getBytes(), 0, buffer.getLength());
        } else if (message instanceof Dimse) {
            writeDimse((Dimse) message);
        } else if (message instanceof Release) {
            // A release request is sent as PDU type 5 and a response as type 6.
            writeEmptyPdu(((Release) message).request ? 5 : 6);
        } else {
            throw new DicomException("cannot write " + message);
        }
        // Flushed after every message so the peer receives it before this side waits for an
        // answer.
        out.flush();
    }

    private void writeEmptyPdu(int type) throws IOException {
        // Ten bytes: type, reserved, length 4, then four zero bytes.
        out.write(new byte[] { (byte) type, 0, 0, 0, 0, 4, 0, 0, 0, 0 });
    }

    private int transferSyntax(int pcId) {
        UIDEntry ts = acknowledge == null ? null : acknowledge.getTransferSyntax(pcId);
        // A context with no accepted syntax, or any use before the accept, gets 8193.
        return ts == null ? 8193 : ts.getConstant();
    }

    private void writeDimse(Dimse dimse) throws IOException, DicomException {
        int pcId = dimse.getPresentationContextId();
        ByteArrayOutputStream cmd = new ByteArrayOutputStream();
        // The command always uses 8193, whatever syntax the context accepted.
        dimse.getCommand().write(cmd, false, 8193, false, true);
        writePdvs(pcId, cmd.toByteArray(), true);
        DicomObject dataset = dimse.getDataSet();
        if (dataset != null) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            dataset.write(data, false, transferSyntax(pcId), true);
            writePdvs(pcId, data.toByteArray(), false);
        }
    }

    /** Writes the bytes in PDVs that fit the peer's maximum PDU size, the last one flagged. */
    private void writePdvs(int pcId, byte[] bytes, boolean command) throws IOException {
        // Sizes of 6 or less, including 0 for no limit, leave no room for PDV data, so 16384 is
        // used instead.
        int max = (acknowledge != null && acknowledge.getMaxPduSize() > 6) ? acknowledge.getMaxPduSize() : 16384;
        int fragment = max - 6;
        int pos = 0;
        // With max 16384 each PDV carries up to 16378 bytes: 40000 bytes go as 16378, 16378 and
        // 7244, only the last flagged. The do-while sends one flagged PDV even for zero bytes.
        do {
            int n = Math.min(fragment, bytes.length - pos);
            boolean last = pos + n == bytes.length;
            out.write(4);
            out.write(0);
            // The PDU length covers the four-byte item length, the context ID and the header byte,
            // plus the data.
            out.writeInt(4 + 2 + n);
            out.writeInt(2 + n);
            out.write(pcId);
            // Bit 0 marks a command fragment and bit 1 the last fragment.
            out.write((command ? 1 : 0) | (last ? 2 : 0));
            out.write(bytes, pos, n);
            pos += n;
        } while (pos < bytes.length);
    }

    /** Reads the next message. */
    public ULServiceMessage read() throws IOException, DicomException {
        // The header is read here to size the body; the full PDU is then rebuilt, because the
        // parsers and Acknowledge.read expect to see the type and length bytes too.
        int type = in.readUnsignedByte();
        in.readUnsignedByte();
        int length = in.readInt();
        byte[] body = new byte[length];
        in.readFully(body);
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        DataOutputStream header = new DataOutputStream(pdu);
        header.write(type);
        header.write(0);
        header.writeInt(length);
        header.write(body);
        PduBuffer buffer = new PduBuffer();
        buffer.setBytes(pdu.toByteArray());
        switch (type) {
            case 1:
                return (Request) new AssociateRequestParser().parse(buffer);
            case 2:
                acknowledge = new Acknowledge();
                acknowledge.read(new ByteArrayInputStream(buffer.getBytes()));
                return acknowledge;
            case 3:
                return (Reject) new AssociateRejectParser().parse(buffer);
            case 4:
                return readDimse(body);
            case 5:
                return new Release(true);
            case 6:
                return new Release(false);
            case 7:
                // Bytes 2 and 3 of the body are taken as source and reason; a body shorter than
                // four bytes gives 0 for both.
                return new Abort(body.length >= 4 ? body[2] & 0xff : 0, body.length >= 4 ? body[3] & 0xff : 0);
            default:
                throw new DicomException("unknown PDU type " + type);
        }
    }

    /** Collects PDVs, from this PDU and the next ones, until the command and its data set are complete. */
    private Dimse readDimse(byte[] firstBody) throws IOException, DicomException {
        // Command and data fragments are collected in separate buffers, since their PDVs may
        // interleave across PDUs.
        ByteArrayOutputStream command = new ByteArrayOutputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        boolean commandDone = false;
        boolean dataDone = false;
        Command cmd = null;
        int pcId = 0;
        byte[] body = firstBody;
        while (true) {
            int p = 0;
            while (p + 6 <= body.length) {
                int itemLength = ((body[p] & 0xff) << 24) | ((body[p + 1] & 0xff) << 16) | ((body[p + 2] & 0xff) << 8)
                        | (body[p + 3] & 0xff);
                // The context ID of the last PDV read is the one used for the whole message.
                pcId = body[p + 4] & 0xff;
                int flags = body[p + 5];
                ByteArrayOutputStream target = (flags & 1) != 0 ? command : data;
                target.write(body, p + 6, itemLength - 2);
                if ((flags & 2) != 0) {
                    if ((flags & 1) != 0)
                        commandDone = true;
                    else
                        dataDone = true;
                }
                // Each item is four length bytes plus itemLength, which already includes the two
                // header bytes.
                p += 4 + itemLength;
            }
            // The command is parsed once, as soon as its last fragment arrives, so hasData can
            // decide whether a data set must follow.
            if (commandDone && cmd == null) {
                cmd = new Command();
                cmd.read(new ByteArrayInputStream(command.toByteArray()), 8193, true);
            }
            // Stops when the command needs no data set or the data set's last fragment has been
            // seen; otherwise another PDU is read.
            if (cmd != null && (!cmd.hasData() || dataDone))
                break;
            int type = in.readUnsignedByte();
            in.readUnsignedByte();
            int length = in.readInt();
            body = new byte[length];
            in.readFully(body);
            // Any other PDU between fragments ends the read with an exception.
            if (type != 4)
                throw new DicomException("P-DATA-TF expected, PDU type " + type);
        }
        if (!cmd.hasData())
            return new Dimse(pcId, cmd, (DicomObject) null);
        Dimse dimse = new Dimse(pcId, cmd, new ByteArrayInputStream(data.toByteArray()));
        // The data set stays undecoded here; its syntax is the one accepted for the context, or
        // 8193.
        dimse.setDatasetTransferSyntax(transferSyntax(pcId));
        return dimse;
    }

    /** Releases the association: sends A-RELEASE-RQ, waits for A-RELEASE-RP and closes the streams. */
    public void release() throws IOException, DicomException {
        write(new Release(true));
        ULServiceMessage answer;
        do {
            answer = read();
        } while (answer.getMessageType() != 1006 && answer.getMessageType() != 1007);
        in.close();
        out.close();
    }

    /** A-RELEASE-RQ (1005) or A-RELEASE-RP (1006). */
    private static final class Release implements ULServiceMessage {
        final boolean request;

        Release(boolean request) {
            this.request = request;
        }

        public int getMessageType() {
            return request ? 1005 : 1006;
        }

        public String toString() {
            return request ? "A-RELEASE-RQ" : "A-RELEASE-RP";
        }
    }

    /** A-ABORT (1007) with its source and reason. */
    private static final class Abort implements ULServiceMessage {
        final int source;
        final int reason;

        Abort(int source, int reason) {
            this.source = source;
            this.reason = reason;
        }

        public int getMessageType() {
            return 1007;
        }

        public String toString() {
            return "A-ABORT source=" + source + " reason=" + reason;
        }
    }
}
