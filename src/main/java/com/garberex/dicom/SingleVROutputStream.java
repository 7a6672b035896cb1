package com.garberex.dicom;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes single values of the fixed length VRs.
 */
class SingleVROutputStream extends PrimitiveOutputStream {

    SingleVROutputStream(OutputStream out) {
        super(out);
    }

    SingleVROutputStream(OutputStream out, long beginoff) {
        super(out, beginoff);
    }

    /** Writes one value of a fixed length type and returns the number of bytes written. */
    int writeFixed(Object o, int dcm_type) throws IOException {
        switch (dcm_type) {
            case DDict.tUL: // UL
            case DDict.tSL: // SL
                // intValue keeps the low 32 bits, so a UL Long above 0x7FFFFFFF writes the same
                // four bytes it was read from.
                writeInt32(((Number) o).intValue());
                return 4;
            case DDict.tUS: // US
            case DDict.tUS_SS: // US or SS
            case DDict.tSS: // SS
                // SS and US share the 16-bit write. Negative shorts and unsigned values above
                // 0x7FFF both keep their low 16 bits.
                writeInt16(((Number) o).intValue());
                return 2;
            case DDict.tAT: { // AT
                ATValue at = (ATValue) o;
                writeInt16(at.getGroup());
                writeInt16(at.getElement());
                return 4;
            }
            case DDict.tFL: // FL
                writeInt32(Float.floatToIntBits(((Number) o).floatValue()));
                return 4;
            case DDict.tFD: { // FD
                long bits = Double.doubleToLongBits(((Number) o).doubleValue());
                // The order of the halves mirrors readFixed for FD, so a value written and read
                // back with the same transfer syntax comes back unchanged.
                if (getTransferSyntax() == 8195) {
                    writeInt32((int) (bits >>> 32));
                    writeInt32((int) bits);
                } else {
                    writeInt32((int) bits);
                    writeInt32((int) (bits >>> 32));
                }
                return 8;
            }
            default:
                throw new IOException("not a fixed length type: " + DDict.getTypeName(dcm_type));
        }
    }
}
