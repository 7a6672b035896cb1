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
		
		switch (dcm_type) {
			case 2:
			case 8:
			case 22:
			case 24:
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

		if (dcm_type == 24 &&
		getTransferSyntax() == 8195) {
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
			writeInt32(Float.floatToIntBits(temp[i]));
		}

			return temp.length * 4;

	}

	int writeVRValues(Vector val, int dcm_type) throws IOException {
		
		int len = 0;

		switch (dcm_type) {

			case 2 :
			case 4 :
			case 6 :
			case 7 :
			case 9 :
			case 11 :
			case 12 :
			case 14 :
			case 15 :
			case 16 :
			case 17 :
			case 28 :
				len += writeMultiByteArray(val, dcm_type);
				break;

			case 1 :
			case 3 :
			case 5 :
			case 19 :
			case 20 :
			case 21 :
			case 23 :
			case 26 :
				// fixed size values are not padded
				return writeFixed(val, dcm_type);

			case 0 :
			case 8 :
			case 22 :
			case 24 :
				len += (int) writeSingleValue(val, dcm_type);
				break;

			case 29:
				len += writeSingleOFValue(val);
				break;

			case 13 :
			case 18 :
			case 27 :
				len += writeSingleByteArray(val, dcm_type);
				break;

			default:
				assert false;
				throw new Error("unknown DICOM VR type constant: " + dcm_type);

		} //end switch
		
        // pad one character, if neccessary
        if (len % 2 == 1) {
            write(padChar(dcm_type));
            len++;
        }

		return len;
	}
}
