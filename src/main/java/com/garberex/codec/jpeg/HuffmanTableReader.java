package com.garberex.codec.jpeg;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the Huffman tables of one DHT marker segment (ITU T.81 B.2.4.2). A segment may define
 * several tables one after the other; its length field Lh counts itself and all the tables.
 * 
 * @see Jpeg14Decoder
 */
class HuffmanTableReader {

	private final List<HuffmanTable> tables = new ArrayList<HuffmanTable>();

	/**
	 * Reads all tables of the segment.
	 * 
	 * @param inbuffer
	 *          the JPEG data
	 * @param offset
	 *          offset of the segment's length field, right after the DHT marker
	 * @return the offset right after the segment
	 * @throws IOException
	 *           if the segment runs past the end of the data or its tables do not fill it
	 */
	int read(byte[] inbuffer, int offset) throws IOException {
		if (offset + 2 > inbuffer.length) {
			throw new IOException("DHT segment past end of data");
		}
		// Lh is big endian and counts its own two bytes, so a value below 2 cannot be valid; end
		// is the first byte after the segment.
		int lh = ((inbuffer[offset] & 0xff) << 8) | (inbuffer[offset + 1] & 0xff);
		int end = offset + lh;
		if (lh < 2 || end > inbuffer.length) {
			throw new IOException("Bogus DHT length " + lh);
		}
		int pos = offset + 2;
		int remaining = lh - 2;
		while (remaining > 0) {
			HuffmanTable table = new HuffmanTable();
			// the table takes its own size (1 + 16 + number of values) off length
			table.length = remaining;
			int n = table.read(inbuffer, pos);
			pos += n;
			// A table that reads past the segment leaves remaining negative, which ends the loop
			// and makes pos differ from end below.
			remaining = table.length;
			tables.add(table);
		}
		if (pos != end) {
			throw new IOException("DHT tables do not match segment length " + lh);
		}
		return end;
	}

	/** Returns the tables read, in the order of the segment. */
	HuffmanTable[] getTables() {
		return tables.toArray(new HuffmanTable[tables.size()]);
	}
}
