/*
 * Writes the values of one DICOM element to the underlying stream in encoded form and returns the
 * number of bytes written, padded to even length. writeVRValues picks a writer by type:
 * backslash-joined strings, fixed-size numbers, raw ByteArray data, float arrays or single byte
 * arrays. The count matches what LengthUtils.calculateDataLength predicts, because both add
 * delimiters and the pad byte the same way.
 */
package com.garberex.dicom;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

class MultiVROutputStream extends SingleVROutputStream {

	Vector v;

	/**
	 * Creates a MultiVROutputStream
	 */
	MultiVROutputStream(OutputStream out) {
		super(out);
	}

	MultiVROutputStream(OutputStream out, long beginoff) {
		super(out, beginoff);
	}

	/**
	 * Constant used for multiple strings ,e.g. patient names
	 */
	private static final int DELIMITER = (int) '\\'; // 0x5c
	
	/** Returns the padding character for the type **/
	private int padChar(int dcm_type) {
		
		// UI and the binary OB/OW types pad with a zero byte; every other padded type, including
		// UN and OF, pads with a space.
		switch (dcm_type) {
			case DDict.tUI:
			case DDict.tOB:
			case DDict.tOB_OW:
			case DDict.tOW:
				return 0x0;
			default:
				return 0x20; 
		}
	}

	private int writeFixed(Vector val, int dcm_type) throws IOException {
		int len = 0;

		for (int i = 0; i < val.size(); i++) {
			len += writeFixed(val.elementAt(i), dcm_type);
		}
		return len;
	}

    private int writeSingleByteArray(Vector val, int dcm_type) throws IOException {
        byte ar[] = (byte[])val.firstElement();
        write(ar);
        return ar.length;
    }

    /**
     * Three 2-byte values write 2+1+2+1+2 = 8 bytes.
     */
    private int writeMultiByteArray(Vector val, int dcm_type) throws IOException {
        int len = 0;

        for (int i = 0; i < val.size(); i++) {
            // add delimiter every time, except for the first pass
            if (i > 0) {
                // write a delimeter
                write(DELIMITER);
                len++;
            }

            byte ar[] = (byte[])val.elementAt(i);
            write(ar);
            len += ar.length;
        }
        return len;
    }

	private long writeSingleValue(Vector val, int dcm_type)
		throws IOException {

		ByteArray byteArray = (ByteArray) val.elementAt(0);

		//special case: write a byte-swapped copy

		if (dcm_type == DDict.tOW &&
		getTransferSyntax() == 8195) {
			// Under transfer syntax 8195, OW data is written byte-swapped, mirroring the swap
			// MultiVRInputStream does on read. The swap acts on the object returned by copy(), not
			// on the stored value.
			ByteArray temp = byteArray.copy();
			DicomUtils.swapBytes(temp);
			write(temp);
			return temp.length();

		} else {
			write(byteArray);
			return byteArray.length();
		}
	}

	int writeSingleOFValue(Vector val)
		throws IOException {

		float temp[] = (float[]) val.elementAt(0);

		for (int i = 0; i < temp.length; i++) {
			// Each float takes 4 bytes, which gives the count returned below.
			writeInt32(Float.floatToIntBits(temp[i]));
		}

			return temp.length * 4;

	}

	int writeVRValues(Vector val, int dcm_type) throws IOException {
		
		int len = 0;

		switch (dcm_type) {

			case DDict.tUI :
			case DDict.tAE :
			case DDict.tLO :
			case DDict.tSH :
			case DDict.tCS :
			case DDict.tDA :
			case DDict.tDT :
			case DDict.tPN :
			case DDict.tIS :
			case DDict.tDS :
			case DDict.tAS :
			case DDict.tTM :
				len += writeMultiByteArray(val, dcm_type);
				break;

			// Fixed-size values return at once and skip the pad step below.
			case DDict.tUL :
			case DDict.tUS :
			case DDict.tAT :
			case DDict.tSL :
			case DDict.tFD :
			case DDict.tUS_SS :
			case DDict.tSS :
			case DDict.tFL :
				// fixed size values are not padded
				return writeFixed(val, dcm_type);

			case DDict.tUN :
			case DDict.tOB :
			case DDict.tOB_OW :
			case DDict.tOW :
				len += (int) writeSingleValue(val, dcm_type);
				break;

			case DDict.tOF:
				len += writeSingleOFValue(val);
				break;

			case DDict.tLT :
			case DDict.tST :
			case DDict.tUT :
				len += writeSingleByteArray(val, dcm_type);
				break;

			default:
				assert false;
				throw new Error("unknown DICOM VR type constant: " + dcm_type);

		} //end switch
		
        // pad one character, if neccessary
        if (len % 2 == 1) {
            // An odd count gets one pad byte, so five string bytes become six.
            write(padChar(dcm_type));
            len++;
        }

		return len;
	}
}
