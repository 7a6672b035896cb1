package com.garberex.codec.jpeg;

import java.io.IOException;

/**
 * This class is only a holder for the data found in a JPEG data stream.
 * 
 * @see Jpeg14Decoder
 */
class HuffmanTable {

	/**
	 * Reads one Huffman table and builds the decoding tables from it.
	 * 
	 * @param inbuffer
	 *          Byte array containing Huffman table immediately following DHT marker
	 * @param offset
	 *          input buffer offset
	 * @return the number of bytes read
	 * 
	 * @throws RuntimeException
	 *           if the table appears to be corrupt or is not usable for lossless JPEG
	 */
	public int read(byte[] inbuffer, int offset) throws IOException {

		// Read Huffman table destination value
		int index = 0;
		int count = 0;
		int beginOffset = offset;
		// In the first byte, the high nibble is the table class and the low nibble is the
		// destination 0–3.
		index = inbuffer[offset++];

		// Read bits
		bits[0] = 0;
		count = 0;
		for (int i = 1; i <= 16; i++) {
			bits[i] = inbuffer[offset++];
			count += bits[i];
		}

		// Read the Huffman Values
		if (count > 256) {
			// More than 256 symbols would overrun huffval, which holds exactly 256 entries.
			throw new RuntimeException("Bogus DHT counts");
		}
		for (int i = 0; i < count; i++) {
			huffval[i] = inbuffer[offset++];
		}

		length -= 1 + 16 + count;
		// A class bit of 1 marks an AC table, which lossless JPEG never uses. The check runs after
		// the values are read, so offset has already moved past this table.
		if ((index & 0x10) == 0x10) {
			throw new RuntimeException("Huffman table for lossless JPEG is not defined");
		}

		destination = index;

		// Check index on bogus table destination
		if ((index < 0) || ((index + 1) > 4)) {
			// hts in DecompressInfo has four slots, so only destinations 0 to 3 can be stored.
			throw new RuntimeException("Bogus DHT index " + index);
		}

		// Figure C.1: make table of Huffman code length for each symbol
		// Note that this is in code-length order.
		int k = 0;
		int lastk;
		int i = 1;
		int j = 1;
		for (i = 1; i <= 16; i++) {
			for (j = 1; j <= bits[i]; j++) {
				huffsize[k++] = (byte) i;
			}
		}
		// The zero terminator stops the code generation loop below, since no real code has length
		// 0.
		huffsize[k] = 0;
		lastk = k;

		// Figure C.2: generate the codes themselves
		// Note that this is in code-length order.
		int code = 0;
		int si = huffsize[0];
		k = 0;
		while (huffsize[k] != 0) {
			while (huffsize[k] == si) {
				huffcode[k++] = code;
				code++;
			}
			// Codes of one length are consecutive; moving to the next length appends a 0 bit.
			// Example: bits[2]=1 and bits[3]=2 give the codes 00, 010 and 011.
			code <<= 1;
			si++;
		}

		// Figure F.15: generate decoding tables for bit-sequential
		// decoding
		j = 0;
		for (i = 1; i <= 16; i++) {
			if (bits[i] != 0) {
				valptr[i] = j; // huffval[] index of 1st symbol of code
				// length i
				mincode[i] = huffcode[j]; // minimum code of length i
				j += bits[i];
				maxcode[i] = huffcode[j - 1];
			}
			else {
				// -1 makes "code > maxcode[i]" true for every code, so the decoder goes on to the
				// next length when no code has this length.
				maxcode[i] = -1; // sentinel.
			}
		}

		// Figure F.16: generate tables to get bits and value for each code
		int ll;
		int ul;
		for (k = 0; k < lastk; k++) {
			int size = huffsize[k];
			if (size <= 8) {
				byte b = huffval[k];
				code = huffcode[k];
				// All 8-bit prefixes that start with a code of length size decode to the same
				// symbol. bitMask[24 + size] keeps the low 8 - size bits. Example: size 3, code
				// 101 gives ll = 160 and ul = 191, so 32 entries are filled.
				ll = code << (8 - size);
				if (size < 8) {
					ul = ll | bitMask[24 + size];
				}
				else {
					ul = ll;
				}
				for (i = ll; i <= ul; i++) {
					numbits[i] = size;
					value[i] = b;
				}
			}
		}

		return offset - beginOffset;
	}

	// Huffman table for jpeg lossless encoding
	/** Huffman values */
	byte[] huffval = new byte[256];
	/** Huffman bits */
	byte[] bits = new byte[17];
	/** Huffsize table of the huffman table set in the object */
	byte[] huffsize = new byte[257];

	/** Huffcode table of the huffman table set in the object */
	int[] huffcode = new int[257];
	/** Table of the decoded value for each 8 bit code prefix */
	int[] value = new int[256];
	/** Table of the number of bits for each 8 bit code prefix */
	int[] numbits = new int[256];
	/** The minimum code of table */
	int[] mincode = new int[17];
	/** The maxcode of table */
	int[] maxcode = new int[18];
	/** Table with pointer to values */
	int[] valptr = new int[17];

	/**
	 * Masks for the low bits of an int; entry n keeps the lowest 32 - n bits.
	 */
	static int[] bitMask = new int[] { -1 << 0, Integer.MAX_VALUE, 1073741823,  536870911,  268435455, 
		134217727,   67108863, 33554431, 16777215, 8388607, 4194303, 2097151, 1048575, 524287, 262143, 131071, 65535, 
		32767, 16383, 8191, 4095, 2047, 1023, 511, 255, 127, 63, 31, 15, 7, 3, 1, };

	// Other data members
	/** Length of table */
	int length;
	/** Destination of the huffman table (0-3) */
	int destination;

}
