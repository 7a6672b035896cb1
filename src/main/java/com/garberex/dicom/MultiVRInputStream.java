package com.garberex.dicom;

import com.garberex.log.JdtLogger;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Reads element values into Vectors: byte[] for strings, a ByteArray for OB/OW/UN and one float[]
 * for OF. This is the layout LengthUtils and MultiVROutputStream expect.
 */
class MultiVRInputStream extends SingleVRInputStream {

	/**
	* Logger
	*/
	protected JdtLogger log = Jdt.getJdtLoggerFactory().getJdtLogger(MultiVRInputStream.class);

    /**
     * Creates a MultiVRInputStream
     */
    MultiVRInputStream(InputStream in) {
        super(in);
    }

    MultiVRInputStream(InputStream in, int beginoff) {
        super(in, beginoff);
    }

    /**
     * Constant used for multiple strings ,e.g. patient names
     */
    private final static byte DELIMITER = (byte) '\\';

    /**
     * Size of the blocks in which variable length values are read
     */
    private final static int READ_BLOCK_SIZE = 8192;

    /**
     * Checks that a value length read from the stream can be held in an array
     */
    private static void checkLength(long len) throws IOException {
        // Rejects negative lengths and lengths beyond int range before any array is sized from
        // them.
        if (len < 0 || len > Integer.MAX_VALUE) {
            throw new IOException("illegal value length: " + len);
        }
    }

    /**
     * Reads len bytes in blocks, so that memory grows with the data actually read
     */
    private byte[] readBytes(long len) throws IOException {
        checkLength(len);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Memory is allocated in blocks of at most 8192 bytes instead of trusting len up front.
        // Example: len 20000 reads 8192, 8192, then a fresh 3616-byte array; len 0 returns an
        // empty array.
        byte[] block = new byte[(int) Math.min(len, READ_BLOCK_SIZE)];
        long remaining = len;

        while (remaining > 0) {
            int n = (int) Math.min(remaining, block.length);
            byte[] part = (n == block.length) ? block : new byte[n];
            readFully(part);
            out.write(part, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Read multiple fixed size types values
     */
    private Vector readFixed(int dcm_type, long num)
            throws IOException {
        Vector v = new Vector();

        // Lets getCounter report the bytes consumed by this value.
        resetCounter(); // starts counting bytes read

        for (long i = 0; i < num; i++) {
            v.addElement(readFixed(dcm_type));
        }
        return v;
    }

    /**
     * Reads the whole value as a single array of bytes
     */
    private Vector readSingleByteArray(long len)
            throws IOException {
        Vector v = new Vector();
        byte[] buf = readBytes(len);

        v.addElement(buf);

        return v;
    }

    /**
     * Read one or multiple Strings in an array of bytes
     * separated by one byte, '\'
     */
    private Vector readMultiByteArray(long len)
            throws IOException {
        Vector v = new Vector();
        byte[] buf = readBytes(len);
        int offset = 0;

        // Splits at each backslash: "A\B" gives "A" and "B"; "A\" gives "A" and an empty value. A
        // buffer with no backslash, including an empty one, stays one value.
        for (int i = 0; i < buf.length; i++) {
            if (buf[i] == DELIMITER) {
                byte[] buf2 = new byte[i - offset];

                System.arraycopy(buf,
                        offset,
                        buf2,
                        0,
                        buf2.length);

                v.addElement(buf2);
                offset = i + 1;
            }
        }
        // offset is 0 only when no delimiter occurred; the whole buffer then becomes the single
        // value without a copy.
        if (offset == 0) {
            v.addElement(buf);
        }
        else {
            byte[] buf2 = new byte[buf.length - offset];
            System.arraycopy(buf,
                    offset,
                    buf2,
                    0,
                    buf2.length);
            v.addElement(buf2);
        }

        return v;
    }

    private Vector readSingleValue(int dcm_type, long len) throws IOException {
        // used for: OB, OW, UN

        ByteArray byteArray = new ByteArray(len);

        try {
            readFully(byteArray);
        } catch (EOFException ex) {
            // With Jdt.isReadIncompleteTag() set, a truncated OB, OW or UN value is kept instead
            // of failing the read.
            if (Jdt.isReadIncompleteTag()) {
                log.warn("encountered EOFException while reading OB,OW or UN. Proceeding with partially read data");
            } else {
                throw ex;
            }
        }
        // For transfer syntax 8195, OW bytes are swapped after reading; MultiVROutputStream swaps
        // a copy before writing.
        if (dcm_type == DDict.tOW &&
                getTransferSyntax() ==
                8195) {
            DicomUtils.swapBytes(byteArray);
        }
        Vector v = new Vector();
        v.addElement(byteArray);

        return v;
    }

    private Vector readSingleOFValue(long len) throws IOException {
        // used for: OF

        // length is 32-bit IEEE floating point word
        checkLength(len);
        int l = (int) (len / 4);
        // Starts with at most 8192 floats and doubles as needed, capped at l, so the final array
        // is exactly l long. LengthUtils counts its length times 4.
        float[] floatArray = new float[Math.min(l, READ_BLOCK_SIZE)];

        for (int i = 0; i < l; i++) {
            if (i == floatArray.length) {
                float[] grown = new float[(int) Math.min((long) l, 2L * floatArray.length)];
                System.arraycopy(floatArray, 0, grown, 0, floatArray.length);
                floatArray = grown;
            }
            floatArray[i] = Float.intBitsToFloat(readUInt32());
        }

        // Bytes beyond the last whole float are read and dropped, e.g. len 10 gives 2 floats and
        // skips 2 bytes.
        int remainder = (int) (len % 4);

        if (remainder > 0) {
            readFully(new byte[remainder]);
        }
        Vector v = new Vector();
        v.addElement(floatArray);

        return v;
    }

    /**
     * Reads VR values, depending on the type and length.
     *
     * @param dcm_type the DICOM VR type constant
     * @param len      the length of the value
     * @return the value
     */
    Vector readVRValues(int dcm_type, long len) throws IOException {
        Vector elements = null;

        switch (dcm_type) {
            case DDict.tUI:
            case DDict.tAE:
            case DDict.tLO:
            case DDict.tSH:
            case DDict.tCS:
            case DDict.tDA:
            case DDict.tDT:
            case DDict.tPN:
            case DDict.tIS:
            case DDict.tDS:
            case DDict.tAS:
            case DDict.tTM:
                elements = readMultiByteArray(len);
                break;
            case DDict.tUS:
            case DDict.tUS_SS:
            case DDict.tSS:
                elements = readFixed(dcm_type, len / 2);
                break;
            case DDict.tUL:
            case DDict.tAT:
            case DDict.tSL:
            case DDict.tFL:
                elements = readFixed(dcm_type, len / 4);
                break;
            case DDict.tFD:
                elements = readFixed(dcm_type, len / 8);
                break;
            case DDict.tOF:
                elements = readSingleOFValue(len);
                break;
            case DDict.tUN:
            case DDict.tOB:
            case DDict.tOB_OW:
            case DDict.tOW:
                elements = readSingleValue(dcm_type, len);
                break;
            case DDict.tLT:
            case DDict.tST:
            case DDict.tUT:
                elements = readSingleByteArray(len);
                break;
            default:

                // Unknown types throw even when assertions are disabled.
                assert false;

                throw new Error("unknown DICOM VR type constant: " + dcm_type);
        }

        return elements;
    }
}
