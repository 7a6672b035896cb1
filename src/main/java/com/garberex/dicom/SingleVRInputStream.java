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
            case 1: // UL
                return Long.valueOf(readUInt32AsLong());
            case 19: // SL
                return Long.valueOf(readUInt32());
            case 3: // US
            case 21: // US or SS
                return Integer.valueOf(readUInt16());
            case 23: // SS
                return Short.valueOf((short) readUInt16());
            case 5: { // AT
                int g = readUInt16();
                int e = readUInt16();
                return new ATValue(g, e);
            }
            case 26: // FL
                return Float.valueOf(Float.intBitsToFloat(readUInt32()));
            case 20: { // FD
                long first = readUInt32AsLong();
                long second = readUInt32AsLong();
                long bits = getTransferSyntax() == 8195 ? (first << 32) | second : (second << 32) | first;
                return Double.valueOf(Double.longBitsToDouble(bits));
            }
            default:
                throw new IOException("not a fixed length type: " + DDict.getTypeName(dcm_type));
        }
    }
}
