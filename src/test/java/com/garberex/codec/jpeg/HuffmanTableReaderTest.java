package com.garberex.codec.jpeg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

/**
 * Reading of DHT segments (ITU T.81 B.2.4.2): one segment may hold several tables.
 */
public class HuffmanTableReaderTest {

    @Test
    public void readsAllTablesOfOneSegment() throws IOException {
        // table 0: one code of length 1 (symbol 0), one of length 2 (symbol 5);
        // table 1: two codes of length 2 (symbols 1, 2)
        byte[] seg = new byte[2 + 19 + 19];
        // Lh counts its own two bytes, so here it is 40.
        int lh = seg.length;
        seg[0] = (byte) (lh >> 8);
        seg[1] = (byte) lh;
        seg[2] = 0x00;
        seg[3] = 1;
        seg[4] = 1;
        // Symbols follow the 16 counts, which puts table 0's first symbol at 2 + 1 + 16 = 19.
        seg[19] = 0;
        seg[20] = 5;
        seg[21] = 0x01;
        seg[23] = 2;
        seg[38] = 1;
        seg[39] = 2;
        // One byte before and two after, so the reader has to honour the offset and Lh, not the
        // array end.
        byte[] data = new byte[seg.length + 3];
        System.arraycopy(seg, 0, data, 1, seg.length);

        HuffmanTableReader reader = new HuffmanTableReader();
        // read returns the position just past the segment: offset 1 plus Lh 40.
        assertEquals(1 + lh, reader.read(data, 1));
        HuffmanTable[] tables = reader.getTables();
        assertEquals(2, tables.length);
        assertEquals(0, tables[0].destination);
        assertEquals(1, tables[1].destination);
        // canonical codes (C.2): table 0 gives "0" for symbol 0 and "10" for symbol 5
        assertEquals(0, tables[0].huffcode[0]);
        assertEquals(2, tables[0].huffcode[1]);
        assertEquals(5, tables[0].value[0x80 | 0x3f]);
        assertEquals(2, tables[0].numbits[0x80]);
        // table 1: "00" for symbol 1, "01" for symbol 2
        assertEquals(2, tables[1].value[0x40]);
    }

    @Test
    public void refusesSegmentLongerThanData() {
        // Lh claims 40 bytes, but only 4 exist.
        byte[] data = { 0, 40, 0, 1 };
        try {
            new HuffmanTableReader().read(data, 0);
            fail();
        } catch (IOException expected) {
        }
    }
}
