/*
 * Writes and reads one proposed presentation context. write emits the 0x20 header, the ID and
 * three reserved bytes, then has the abstract syntax sub-item and each transfer syntax sub-item
 * write themselves. read fills a freshly constructed item from a stream and turns each sub-item's
 * UID text into a UID entry. getLength sums the same parts, so the length field that write emits
 * agrees with the bytes it writes.
 */
package com.garberex.dicom.network;

import com.garberex.dicom.UID;
import com.garberex.dicom.UnknownUIDException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Presentation context item of an A-ASSOCIATE-RQ (0x20, PS 3.8 9.3.2.2): an ID, one abstract
 * syntax and the transfer syntaxes proposed for it.
 */
class PresentationContextItem {

    private int id;

    private AbstractSyntaxItem abstractSyntaxItem;

    private Vector transferSyntaxes;

    PresentationContextItem() {
        transferSyntaxes = new Vector();
    }

    PresentationContextItem(int id, AbstractSyntaxItem abstractSyntaxItem, Vector transferSyntaxes) {
        this.id = id;
        this.abstractSyntaxItem = abstractSyntaxItem;
        this.transferSyntaxes = transferSyntaxes;
    }

    int getID() {
        return id;
    }

    AbstractSyntaxItem getAbstractSyntaxItem() {
        return abstractSyntaxItem;
    }

    /** the TransferSyntaxItems */
    Vector getTransferSyntaxes() {
        return transferSyntaxes;
    }

    int getLength() {
        // Four header bytes plus four for the ID and reserved bytes, then each sub-item's full
        // length; for example, a 20 byte abstract syntax sub-item and two 23 byte transfer syntax
        // sub-items give 8 + 20 + 46 = 74.
        int length = 4 + 4 + abstractSyntaxItem.getLength();
        for (int i = 0; i < transferSyntaxes.size(); i++)
            length += ((TransferSyntaxItem) transferSyntaxes.elementAt(i)).getLength();
        return length;
    }

    void write(DataOutputStream out) throws IOException {
        out.write(0x20);
        out.write(0);
        // The length field leaves out the four header bytes, so a 74 byte item is written with
        // length 70.
        out.writeShort(getLength() - 4);
        out.write(id);
        out.write(new byte[3]);
        abstractSyntaxItem.write(out);
        for (int i = 0; i < transferSyntaxes.size(); i++)
            ((TransferSyntaxItem) transferSyntaxes.elementAt(i)).write(out);
    }

    /** Reads the item, type byte included; returns the number of bytes read. */
    int read(DataInputStream in) throws IOException, UnknownUIDException {
        int type = in.read();
        if (type != 0x20)
            throw new IOException("presentation context item expected, item type " + type);
        in.read();
        int length = in.readUnsignedShort();
        id = in.read();
        in.readFully(new byte[3]);
        // The length already counts the ID and the three reserved bytes just read, so they are
        // taken off before the sub-item loop.
        int remaining = length - 4;
        while (remaining > 0) {
            int subtype = in.read();
            byte[] value = SubItem.readValue(in);
            remaining -= 4 + value.length;
            if (subtype == 0x30)
                abstractSyntaxItem = new AbstractSyntaxItem(UID.getUIDEntry(SubItem.text(value)));
            else if (subtype == 0x40)
                transferSyntaxes.addElement(new TransferSyntaxItem(UID.getUIDEntry(SubItem.text(value))));
        }
        // Only the abstract syntax is required; a context with no transfer syntax sub-item is
        // accepted here.
        if (abstractSyntaxItem == null)
            throw new IOException("presentation context " + id + " without abstract syntax");
        return 4 + length;
    }
}
