package com.garberex.dicom;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads single values of the fixed length VRs.
 */
class SingleVRInputStream extends PrimitiveInputStream {

    SingleVRInputStream(InputStream in) {
        super(in);
    }

    SingleVRInputStream(InputStream in, int beginoff) {
        super(in, beginoff);
    }

    /**
     * Reads one value of a fixed length type: UL and SL as Long, US and US/SS as Integer, SS as
     * Short, AT as ATValue, FL as Float and FD as Double.
     */
    Object readFixed(int dcm_type) throws IOException {
        switch (dcm_type) {
            case DDict.tUL: // UL
                // UL is masked to its unsigned value. SL keeps the sign of the 32-bit int.
                return Long.valueOf(readUInt32AsLong());
            case DDict.tSL: // SL
                return Long.valueOf(readUInt32());
            case DDict.tUS: // US
            case DDict.tUS_SS: // US or SS
                // US/SS is read unsigned. Only tSS sign-extends through the short cast, e.g.
                // 0xFFFF gives -1.
                return Integer.valueOf(readUInt16());
            case DDict.tSS: // SS
                return Short.valueOf((short) readUInt16());
            case DDict.tAT: { // AT
                int g = readUInt16();
                int e = readUInt16();
                return new ATValue(g, e);
            }
            case DDict.tFL: // FL
                return Float.valueOf(Float.intBitsToFloat(readUInt32()));
            case DDict.tFD: { // FD
                long first = readUInt32AsLong();
                long second = readUInt32AsLong();
                // Each 32-bit half is read in stream order. Big endian sends the high half first,
                // little endian the low half.
                long bits = getTransferSyntax() == 8195 ? (first << 32) | second : (second << 32) | first;
                return Double.valueOf(Double.longBitsToDouble(bits));
            }
            default:
                throw new IOException("not a fixed length type: " + DDict.getTypeName(dcm_type));
        }
    }
}
