package com.garberex.dicom.network;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A sub-item of the user information item (PS 3.8 9.3.2.3, PS 3.7 D.3.3): item type, a reserved
 * byte, a two byte length and the value.
 */
abstract class SubItem {

    private final int itemType;

    SubItem(int itemType) {
        this.itemType = itemType;
    }

    /** the value bytes */
    abstract byte[] getValue();

    /** the length of the whole sub-item, header included */
    int getLength() {
        // Encodes the value just to measure it. The 4 covers the type byte, the reserved byte and
        // the two length bytes.
        return 4 + getValue().length;
    }

    void write(DataOutputStream out) throws IOException {
        byte[] value = getValue();
        out.write(itemType);
        out.write(0);
        // The value must fit in 65535 bytes; writeShort keeps only the low 16 bits.
        out.writeShort(value.length);
        out.write(value);
    }

    /** Reads the value of a sub-item whose type byte was read; returns the value. */
    static byte[] readValue(DataInputStream in) throws IOException {
        in.read(); // reserved
        byte[] value = new byte[in.readUnsignedShort()];
        in.readFully(value);
        return value;
    }

    static String text(byte[] b) {
        int end = b.length;
        // Strips trailing NUL and space padding, as DICOM pads UIDs and text to even length. An
        // all-padding value gives an empty string.
        while (end > 0 && (b[end - 1] == 0 || b[end - 1] == ' '))
            end--;
        return new String(b, 0, end, java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    static byte[] bytes(String s) {
        return s.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
    }
}
