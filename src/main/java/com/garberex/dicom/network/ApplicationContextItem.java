package com.garberex.dicom.network;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Application context item (0x10, PS 3.8 9.3.2.1) holding the DICOM application context name.
 */
class ApplicationContextItem {

    static final String DICOM_APPLICATION_CONTEXT = "1.2.840.10008.3.1.1.1";

    private String name = DICOM_APPLICATION_CONTEXT;

    ApplicationContextItem() {
    }

    int getLength() {
        // 4 header bytes (type, reserved, 2 byte length) plus the name.
        return 4 + SubItem.bytes(name).length;
    }

    void write(DataOutputStream out) throws IOException {
        byte[] b = SubItem.bytes(name);
        out.write(0x10);
        out.write(0);
        out.writeShort(b.length);
        out.write(b);
    }

    /** Reads the item, type byte included; returns the number of bytes read. */
    int read(DataInputStream in) throws IOException {
        int type = in.read();
        if (type != 0x10)
            throw new IOException("application context item expected, item type " + type);
        byte[] value = SubItem.readValue(in);
        name = SubItem.text(value);
        // Counts the header too, so a caller can subtract it from the remaining PDU length.
        return 4 + value.length;
    }
}
