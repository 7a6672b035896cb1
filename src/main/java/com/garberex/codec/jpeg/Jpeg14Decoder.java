package com.garberex.codec.jpeg;

import com.garberex.dicom.DicomReader;
import com.garberex.dicom.Jdt;
import com.garberex.log.JdtLogger;

import java.io.IOException;

/**
 * Decoder for lossless JPEG encoded data. This class implements only the pure lossless
 * JPEG decoding according to the specification. No subsampling or quantization is applied. No color
 * space transformation is performed. Furthermore this decoder assumes, that only one 
 * scan occurs in a JPEG file. 
 * 
 */
public class Jpeg14Decoder {

	/** Access to jdt logger. */
	protected JdtLogger log = Jdt.getJdtLoggerFactory().getJdtLogger(DicomReader.class);
	
	
	/**
	 * Stream with the JPEG lossless data.
	 */
	private byte[] inbuffer;

	/**
	 * Byte array with decoded data.
	 */
	private byte[] outbuffer;
	
	/**
	 * Current position in the input byte stream. 0 is the 
	 * first position.
	 */
	private int bytecounter = 0;
	
	/**
	 * Current position in the resulting stream. 0 is the 
	 * first position.
	 */
	private int pixelcounter = 0;
	
	/**
	 * Structure to hold the parameters read from the JPEG header.
	 */
	private DecompressInfo dcmprI = new DecompressInfo();

	/**
	 * Holds bits from the huffman stream which may be passed to
	 * the decoder.
	 */
	private long bitbuffer;
	
	/**
	 * Actual count of bits in <code>bitbuffer</code>. The
	 * data stream is read in one byte portions. Before the byte is passed to the decoder,
	 * it is put into <code>bitbuffer</code>.
	 */
	private int bitsleft = 0;
	/**
	 * The Huffman code currently being decoded.
	 */
	int code;
	
	/**
	 * Number of components in the scan.
	 */
	private int ns;
	/**
	 * Image height in rows.
	 */
	private int height;
	/**
	 * Image width in columns.
	 */
	private int width;
	/**
	 * Sample precision in bits.
	 */
	private int precision;
	
	/**
	 * These fields pass state between huffDecode and its helpers, so one instance must not decode
	 * two streams at the same time.
	 */
	int i;
	int value;
	int temp;
	private byte c;
	private byte c2;
	int j;

	/** Byte mask for bits in a byte. */
	private static final int[] bmask = {
		0x00000000, 
		0x00000001, 
		0x00000003, 
		0x00000007, 
		0x0000000F,
		0x0000001F, 
		0x0000003F, 
		0x0000007F, 
		0x000000FF, 
		0x000001FF, 
		0x000003FF, 
		0x000007FF,
		0x00000FFF, 
		0x00001FFF, 
		0x00003FFF, 
		0x00007FFF,
		0x0000FFFF };
	
	/** Values used for bitextending. */
	private static final int[] extendTest = {
		0x0000, /* 0x0000 */
		0x0001, /* 0x0001 */
		0x0002, /* 0x0002 */
		0x0004, /* 0x0004 */
		0x0008, /* 0x0008 */
		0x0010, /* 0x0010 */
		0x0020, /* 0x0020 */
		0x0040, /* 0x0040 */
		0x0080, /* 0x0080 */
		0x0100, /* 0x0100 */
		0x0200, /* 0x0200 */
		0x0400, /* 0x0400 */
		0x0800, /* 0x0800 */
		0x1000, /* 0x1000 */
		0x2000, /* 0x2000 */
		0x4000 /* 0x4000 */
	};
	
	/** Values used for bitextending. */
	private static final int[] extendOffset = {
		0, /* 0x0000 */
		-1, /* 0x0001 */
		-3, /* 0x0002 */
		-7, /* 0x0004 */
		-15, /* 0x0008 */
		-31, /* 0x0010 */
		-63, /* 0x0020 */
		-127, /* 0x0040 */
		-255, /* 0x0080 */
		-511, /* 0x0100 */
		-1023, /* 0x0200 */
		-2047, /* 0x0400 */
		-4095, /* 0x0800 */
		-8191, /* 0x1000 */
		-16383, /* 0x2000 */
		-32767 /* 0x4000 */
	};

	/////////////////////////////////////////////////////////////////////////////////
	// Defines
	////////////////////////////////////////////////////////////////////////////////

	private static final int OXFF2 = 0xFF;
	private static final byte OXFF2Byte = (byte) 0xFF;
	private static final int OXFF = 0xff;
	private static final int OXFFFF = 0xffff;
	/**
	 * Refilling stops at 57 bits, so adding one more byte still fits in the 64-bit bitbuffer.
	 */
	private static final int FIVE_SEVEN = 57;
	private static final int ONE = 1;
	private static final int ZERO = 0;
	private static final int EIGHT = 8;
	private static final int APP0 = 0xE0;
	private static final int DHT = 0xC4;
	private static final int DRI = 0xDD;
	private static final int EOI = 0xD9;
	private static final int SOI = 0xD8;
	private static final int SOF3 = 0xC3;
	private static final int SOS = 0xDA;
	private static final int RST0 = 0xD0;
	


	/////////////////////////////////////////////////////////////////////////////////
	// Strings
	////////////////////////////////////////////////////////////////////////////////
	private static final String ERROR_MESSAGE_BAD_HUFFMAN_CODE = "bad Huffman code";


	/**
	 * Decoder method for whole jpeg data stream passed via
	 * byte array <code>inbuffer<code>. The stream must start
	 * with a SOI marker (0xFFD8).
	 * 
	 * @param inbuffer the lossless JPEG data
	 * @return the decoded samples, two bytes per sample (low byte first) if the precision exceeds 8 bits
	 * @throws IOException if the data stream is not a valid lossless JPEG stream
	 */
	public byte[] decode(byte[] inbuffer) throws IOException {
		// Reset all values with initial values
		bitsleft = 0;
		bitbuffer = 0;
		bytecounter = 0;
		
		this.inbuffer = inbuffer;
		// Leaves bytecounter at the first byte of entropy-coded data after SOS.
		processMarkers();
		if (width <= 0 || height <= 0 || ns <= 0) {
			throw new IOException("Not a valid lossless JPEG file");
		}
		long size;
		if (precision > 8) {
			// Computed as a long so that large dimensions are rejected rather than wrapping.
			// Example: 40000 x 40000 x 1 x 2 = 3.2e9 exceeds Integer.MAX_VALUE.
			size = (long) width * height * ns * 2;
		} else {
			size = (long) width * height * ns;
		}
		if (size > Integer.MAX_VALUE) {
			throw new IOException("Not a valid lossless JPEG file");
		}
		outbuffer = new byte[(int) size];
		processBytes();
		return outbuffer;
	}

	/**
	 * Decode the first row of image samples.
	 * 
	 */
	private void decodeFirstRow() throws IOException {

		// initialize diff array and local pointer 
		int destination = 0;
		int diff = 0;
		int value = 0;
		
		// Get the Huffman codes for the first item in the first row (all components)
		for (int comp = 0; comp < ns; comp++) {
			destination = dcmprI.scomps[comp].td;
			value = huffDecode(destination);
			// A category of 16 means a difference of 32768 and is followed by no extra bits.
			if (value == 16) {
				diff = 32768;
			} else if (value != 0) {
				diff = get_bits( value);
				diff = extend( diff, value);
			} else {
				diff = 0;
			}
			// First item in each scanline
			if (precision > 8) {
				// The first sample of each component is predicted by 2^(precision-1), which is
				// 2048 for 12-bit data.
				performanceTestLargePrecision(diff);
				
			} else {
				performanceTestSmallPrecision(diff);
				
			}
		}

		// Update all of the columns in the first row
		for (int col = 1; col < width; col++) { 
			// for all columns
			// get the diff values for each component then add them

			for (int comp = 0; comp < ns; comp++) {
				destination = dcmprI.scomps[comp].td;
				value = huffDecode(destination);				
				if (value == 16) {
					diff = 32768;
				} else if (value != 0) {
					diff = get_bits( value);
					diff = extend( diff, value);
				} else {
					diff = 0;
				}
				// Prediction constant
				if (precision > 8) {
					performanceTestLargePrecisionTwo(diff);
				} else {					
					performanceTestSmallPrecisionTwo(diff);
				}
			}
		}
	
		// The first row counts toward the rows before the next restart marker.
		if (dcmprI.restartInRows != 0) {
			dcmprI.restartRowsToGo--;
		}

	}

	/**
	 * Extends the sign of a <code>t</code> bit difference value.
	 * 
	 * @param v the raw difference bits
	 * @param t the number of bits
	 * @return the signed difference
	 */
	private final int extend(int v, int t) {
		// Codes with a leading 0 bit are negative. Example: t=3 and v=2 (010) is below 4, so the
		// result is 2 - 7 = -5; v=5 stays 5.
		return (v < extendTest[t]) ? v + extendOffset[t] : v;
	}

	/**
	 * Fill the bit buffer so that data may be extracted.
	 * 
	 * If the end of the data stream is reached, filling stops. If a marker is encountered 
	 * and there are not yet enough bits, 0 is put into the buffer. Normally these conditions
	 * will only occur if there is something wrong with the data.
	 * The data decoding loop, however, may try to read past the end of bitstream data, so 
	 * we can't just throw an exception on these conditions. 
	 * 
	 * @param nbits number of bits requested. 
	 */
	private final void fillBitBuffer(int nbits) {
		// Stale bits above bitsleft stay in the buffer. Callers mask or shift them away.
		while (bitsleft < FIVE_SEVEN) {
			if (bytecounter == inbuffer.length) {
				// At the end of input the loop stops without adding any bits.
				c=ZERO;
				break;
			} else {
				c=inbuffer[bytecounter++];
				// Byte -1 is 0xFF. If 0x00 follows, the 0x00 is stuffing and is dropped, and 0xFF
				// is kept as data.
				if (c == -1) {
					c2=inbuffer[bytecounter++];
					if(c2 != 0) {
						// Any other byte after 0xFF is a marker. Stepping back two bytes leaves it
						// for processRestart. If too few bits remain, zero bytes are supplied
						// instead, and the input does not advance.
						bytecounter -= 2;
						if (bitsleft >= nbits) {
							break;
						}
						c=ZERO;
					}
				} 
			}
			bitbuffer = ((bitbuffer << EIGHT) | (c & OXFF));
			bitsleft += EIGHT;
		}
	}

	/**
	 * Removes the number of bits from the bit buffer.
	 * 
	 * @param nbits number of bits to remove
	 */
	private final void flush_bits(int nbits) {
		bitsleft -= nbits;
	}

	/**
	 * Extracts the next bit from the input stream.
	 * 
	 * @return 0 or 1
	 */
	private final int get_bit() {
		if (bitsleft == 0) {
			fillBitBuffer(1);
		}
		// Reads the highest unread bit.
		return ((int)(bitbuffer >> --bitsleft)) & 0x0001;
	}

	/**
	 * Extracts the next <code>nbits</code> bits from the stream.
	 * 
	 * @param nbits number of bits to extract
	 * @return the extracted bits
	 */
	private final int get_bits(int nbits) {
		if (bitsleft < nbits) {
			fillBitBuffer(nbits);
		}
		// bmask covers up to 16 bits, so nbits must be 0 to 16.
		return ((int)(bitbuffer >> (bitsleft -= nbits))) & bmask[nbits];
	}

	/**
	 * Little-endian, matching the order in which samples are written to outbuffer.
	 */
	private int get2Bytes(byte[] buffer, int position) {
		int int1 = buffer[position]&0xFF;
		int int2 = buffer[position+1]&0xFF;
		return int1+(256*int2);
	}

	/**
	 * Big-endian 16 bits. This is also used for segment lengths and image dimensions.
	 */
	private final int getMarker() {
		int i = (inbuffer[bytecounter++] & OXFF) << 8;
		i += inbuffer[bytecounter++] & OXFF;
		return i;
	}

	private final void findFirstMarker() {
		// find the first marker (FF). Like this (FF D8)
		// just in case there is something before the marker and the marker 
		// should be SOI, otherwise we have an invalid file
		// Only here, we look for the first FF. In any other place in this lossless decoder
		// if we find FF and the next byte is 0 then this means we have a FF as data
		while (inbuffer[bytecounter] != -1) { 
			bytecounter++;
		}
	}

	/**
	 * Reads and analyses all markers in the JPEG header. More precisely, all tables, informational
	 * fields up to SOS (start of scan) will be read. 
	 * 
	 * @exception IOException if this file is not a lossless coded JPEG file. 
	 */
	private final void processMarkers() throws IOException {
		
		findFirstMarker();
		
		int len = 0;
		int nf = 0;
		int t = 0;
		int c = 0;
		int marker = getMarker();
		
		// first marker must be SOI
		if ((marker & OXFF) != SOI) { 
			// Only the low byte is compared, so the byte before D8 is not checked.
			throw new IOException( "Not a valid lossless JPEG file");
		}
		
		do {
			marker = getMarker();
			switch (marker & OXFF) {
			
			// Huffman tables
			case DHT: 
				HuffmanTableReader htr = new HuffmanTableReader();
				
				// read one or more huffman tables
				bytecounter = htr.read(inbuffer, bytecounter); //sets bytecounter to the end of tables
				HuffmanTable[] tables = htr.getTables();
				
				for (int ii=0; ii < tables.length; ii++) {
					// A later table with the same destination replaces an earlier one.
					dcmprI.hts[tables[ii].destination] = tables[ii];
				}
				
				break;
			
			// Start Of Frame
			case SOF3:
				len = getMarker();
				precision = inbuffer[bytecounter++];
				height = getMarker();
				width = getMarker();
				nf = inbuffer[bytecounter++];
				// Indexed by component identifier, not by position. The extra slot lets
				// identifiers 1 to nf fit.
				dcmprI.fcomps = new FComponent[nf + 1];
				for (int i = 0; i < nf; i++) {
					c = inbuffer[bytecounter++];
					dcmprI.fcomps[c] = new FComponent();
					t = inbuffer[bytecounter++];
					dcmprI.fcomps[c].h = (t & 0xF0) >> 4;
					dcmprI.fcomps[c].v = t & 0x0F;
					dcmprI.fcomps[c].tq = inbuffer[bytecounter++];
				}
				break;
	
			// Start Of Scan
			case SOS:
				len = getMarker();
				ns = inbuffer[bytecounter++];
				dcmprI.scomps = new SComponent[ns];
				for (int i = 0; i < ns; i++) {
					c = inbuffer[bytecounter++] ;
					dcmprI.scomps[i] = new SComponent();
					t = inbuffer[bytecounter++] ;
					// The high nibble selects the Huffman table destination used for this
					// component's differences.
					dcmprI.scomps[i].td = (t & 0xF0) >> 4;
					dcmprI.scomps[i].ta = t & 0x0F;
				}
				// In lossless mode this byte, Ss, selects the predictor 1–7 used by predict.
				dcmprI.predictor = inbuffer[bytecounter++];
				
				bytecounter += 2; // Ss and Se
				break;
	
			case DRI:
				len = getMarker();
				dcmprI.restartInterval= getMarker();
				break;
	
			default: 
				log.debug("Received unknown marker " + Integer.toHexString(marker) + ", trying to jump over");
				len = getMarker();
				// The segment length includes its own two bytes.
				bytecounter += len - 2; //jump over unknown marker
				break;
			}
			
		} while ((marker & OXFF) != SOS);
		
		// use same huffman table if there are more components
		// than tables
		HuffmanTable backupHuffmanTable = null;
		// Empty destinations get the first defined table, so a component that names an undefined
		// destination still decodes. If no table was defined, all slots stay null.
		for (int i=0; i<dcmprI.hts.length; i++){
			if (dcmprI.hts[i]!=null){
				backupHuffmanTable=dcmprI.hts[i];
				break;
			}
		}
		for (int i=0; i<dcmprI.hts.length; i++){
			if (dcmprI.hts[i]==null){
				dcmprI.hts[i]=backupHuffmanTable;

			}
		}
	}
	
	/**
	 * Processes restart marker in the bitstream. 
	 */
	private void processRestart() throws IOException {
		int c = 0;
		int nbytes = bitsleft / 8;
		// Bits left over from the previous interval are padding and are discarded.
		bitsleft = 0;

		do {
			while ((c = (inbuffer[bytecounter++]&OXFF)) != OXFF2)
				// skip to marker
				;
			// Repeated 0xFF bytes are fill bytes before the marker.
			do; while ((c = inbuffer[bytecounter++]&OXFF) == OXFF2); // skip
																   // repeated
			if (c != 0)
				break; // ok
			// 0 after FF is byte stuffing, keep searching
		} while (true);

		// Restart markers must appear in order RST0 to RST7, then wrap to RST0.
		if (c != RST0 + dcmprI.nextRestartNum) {
			throw new IOException("messed up restart markers");
		}

		dcmprI.restartRowsToGo = dcmprI.restartInRows;
		dcmprI.nextRestartNum = (dcmprI.nextRestartNum + 1) & 7;
	}

	private final int show_bits8() {
		if (bitsleft < EIGHT) {
			fillBitBuffer(EIGHT);
		}
		// Peeks at 8 bits without consuming them.
		return  (int)((bitbuffer >> (bitsleft - EIGHT)) & 0x00ff);
	}


	private int huffDecode(int destination) throws IOException{
		// This routine gets a Huffman coded value from the input stream. It is
		// not the most efficient way to implement this but it
		// allows the code to follow the JPEG spec for Huffman decoding more
		// strictly.

		// The function returns the Huffman code (SSSS) which is used to define
		// the origin, and
		// possible sign, of the difference value
		code = show_bits8();
		
		// A nonzero entry means a code of 8 bits or fewer was found in the lookup table, and only
		// its length is consumed.
		if (dcmprI.hts[destination].numbits[code]!=0){
			performanceTestFlush(destination);
		}
		else {
			// Slow path: the 8 peeked bits are consumed and code is extended one bit at a time
			// from length 8.
			bitsleft-=EIGHT;
			i = EIGHT;
			performanceTestWhile(destination);
			// A code longer than 16 bits cannot occur in a valid table.
			if (i > 16) {
				throw new IOException(ERROR_MESSAGE_BAD_HUFFMAN_CODE);
			}
			performaceTestHts(destination);
		}

		return value;

	}
	/////////////////////////////////////////////////////////////////////////////////
	// PerformanceTest huffDecode
	////////////////////////////////////////////////////////////////////////////////

	/**
	 * @param destination Huffman table destination
	 */
	private void performaceTestHts(int destination) {
		// Symbols of one code length are stored in huffval in code order, starting at valptr[i].
		j = dcmprI.hts[destination].valptr[i];
		j += code - dcmprI.hts[destination].mincode[i];
		value = dcmprI.hts[destination].huffval[j];
	}

	/**
	 * @param destination Huffman table destination
	 */
	private void performanceTestFlush(int destination) {
		flush_bits(dcmprI.hts[destination].numbits[code]);
		value = dcmprI.hts[destination].value[code];
	}

	/**
	 * @param destination Huffman table destination
	 */
	private void performanceTestWhile(int destination) {
		while (code > dcmprI.hts[destination].maxcode[i]) {
			temp = get_bit();
			code = (code << 1) | temp;
			i++;
			// All ones is not a valid code, so the loop stops here.
			if (code==OXFFFF) {
				break;
			}
			if (i==dcmprI.hts[destination].maxcode.length) {
				System.out.println("big problem");
			}
		}
	}
	/////////////////////////////////////////////////////////////////////////////////
	// PerformanceTest processBytes
	////////////////////////////////////////////////////////////////////////////////
	
	private void performanceTestLargePrecisionFor(int diff) {
		byte pixvalue;
		int pixvalueInt;
		// Samples are interleaved by component. Stepping back 2*ns bytes reaches the same
		// component in the previous column, and width*2*ns bytes reaches it in the row above.
		pixvalueInt = predict(
				get2Bytes(outbuffer, pixelcounter - 2 * ns),
				get2Bytes(outbuffer, pixelcounter - width*2 * ns),
				get2Bytes(outbuffer, pixelcounter - width*2	* ns - 2 * ns)
				) + diff;
		// Only the low 16 bits are stored, so the sum wraps modulo 65536.
		pixvalue=(byte)pixvalueInt;
		outbuffer[pixelcounter] = pixvalue; // LBYTE
		
		pixvalue=(byte)(pixvalueInt>>8);
		outbuffer[pixelcounter + 1] = pixvalue; // HBYTE
		pixelcounter += 2;
	}

	/**
	 * @param diff difference value
	 */
	private void performanceTestSmallPrecisionFor(int diff) {
		outbuffer[pixelcounter] 
        = (byte)(
        		predict(
        				(outbuffer[pixelcounter - ns]&OXFF), 
        				(outbuffer[pixelcounter - width*ns]&OXFF),
        				(outbuffer[pixelcounter - width*ns	- ns]&OXFF)
        		) + diff);
		pixelcounter++;
	}

	/**
	 * @param diff difference value
	 */
	private void performanceTestLargePrecisionTwo(int diff) {
		byte pixvalue;
		// Along the first row, each sample is predicted by the sample to its left.
		pixvalue=(byte)(get2Bytes(outbuffer, pixelcounter - 2 * ns) + diff); 
		outbuffer[pixelcounter] = pixvalue; // LBYTE
		pixvalue=(byte)((get2Bytes(outbuffer, pixelcounter - 2 * ns) + diff)>>8); 
		outbuffer[pixelcounter + 1] = pixvalue; // HBYTE
		pixelcounter += 2;
	}

	/**
	 * @param diff difference value
	 */
	private void performanceTestSmallPrecisionTwo(int diff) {
		byte pixvalue;
		pixvalue=(byte)((outbuffer[pixelcounter - ns]&OXFF) + diff); 
		outbuffer[pixelcounter] = pixvalue; // LBYTE
		pixelcounter++;
	}

	/**
	 * @param diff difference value
	 */
	private void performanceTestLargePrecision(int diff) {
		byte pixvalue;
		pixvalue=(byte)((1 << (precision - 1)) + diff); 
		outbuffer[pixelcounter] = pixvalue; // LBYTE
		pixvalue=(byte)(((1 << (precision - 1)) + diff)>>8); 
		outbuffer[pixelcounter + 1] = pixvalue; // HBYTE
		pixelcounter += 2;
	}

	/**
	 * @param diff difference value
	 */
	private void performanceTestSmallPrecision(int diff) {
		byte pixvalue;
		pixvalue=(byte)((1 << (precision - 1)) + diff); 
		outbuffer[pixelcounter] = pixvalue;
		pixelcounter++;
	}

	/**
	 * @param comp scan component index
	 * @throws IOException if a bad Huffman code is found
	 */
	private void performanceTestFirstForProcessBytes(int comp) throws IOException {
		int destination;
		int value;
		int diff;
		byte pixvalue;
		destination=dcmprI.scomps[comp].td;
		value=huffDecode( destination);
		
		diff=0;
		if (value == 16) { 
			diff = 32768;
		} else if (value != 0) {
			diff = get_bits( value);
			diff = extend( diff, value);
		}
		
		if (precision > 8) {
			// The first column of later rows is predicted by the sample above it.
			pixvalue=(byte)(get2Bytes(outbuffer, pixelcounter - 2 * ns * width)+ diff);
			outbuffer[pixelcounter] = pixvalue; // LBYTE
			pixvalue=(byte)((get2Bytes(outbuffer, pixelcounter - 2 * ns * width) + diff)>>8); 
			outbuffer[pixelcounter + 1] = pixvalue; // HBYTE
			pixelcounter += 2;
		}
		else {
			pixvalue=(byte)((outbuffer[pixelcounter - ns * width]&OXFF) + diff); 
			outbuffer[pixelcounter] = pixvalue;
			pixelcounter++;
		}
	}

	/**
	 * @param comp scan component index
	 * @throws IOException if a bad Huffman code is found
	 */
	private void performanceTestSecondForProcessBytes(int comp) throws IOException {
		int value;
		int diff;
		value=huffDecode(dcmprI.scomps[comp].td);
		
		diff=0;
		if (value == 16) { 
			diff = 32768;
		} else if (value != 0) {
			diff = get_bits( value);
			diff = extend( diff, value);
		}
				
		// Prediction constant
		if (precision > 8) {
			performanceTestLargePrecisionFor(diff);
		} else {					
			performanceTestSmallPrecisionFor(diff);
		}
	}


	private int predict(int left, int above, int upperLeft) {
	
		// Predictor 0 or any value outside 1–7 predicts 0, so the sample equals the difference.
		switch (dcmprI.predictor) {
		case 1:
			return left;
		case 2:
			return above;
		case 3:
			return upperLeft;
		case 4:
			return left + above - upperLeft;
		case 5:
			return left + ((above - upperLeft) >> 1);
		case 6:
			return above + ((left - upperLeft) >> 1);
		case 7:
			return (left + above) >> 1;
		default:
			return 0;
		}
	}

	/**
	 * Decode lossless coded image data, which begins immediately after the
	 * SOS(Start Of Scan) marker.
	 */
	private void processBytes() throws IOException {
		pixelcounter = 0;

		// Initialize Restart stuff
		dcmprI.restartInRows = dcmprI.restartInterval / width;
		dcmprI.restartRowsToGo = dcmprI.restartInRows;
		dcmprI.nextRestartNum = 0;
		
		// The first row has no row above it to predict from
		decodeFirstRow();

		// Decode all the rows; row=0 is the first row
		for (int row = 1; row < height; row++) {
			// Process restart marker if needed
			if ((row != 0) && (dcmprI.restartInRows != 0)) {
				if (dcmprI.restartRowsToGo == 0) {
					// After a restart, prediction starts over, so the row is decoded like the
					// first row.
					processRestart();

					// After a restart the row is decoded like the first row
					decodeFirstRow();
					continue; 
				}
				// Update rows to go
				else { 
					dcmprI.restartRowsToGo--;
				}
			}

			// Do the predictor differently as it is for the first pixel in a scan line
			for (int comp = 0; comp < ns; comp++) {
				// Each row starts with the first sample of every component, then continues column
				// by column.
				performanceTestFirstForProcessBytes( comp);
			}
			
			// Update all of the columns; col is the location in the current row
			for (int col = 1; col < width; col++) { 
				// for all columns
				// get the diff values for each component then add them
				for (int comp = 0; comp < ns; comp++) {
					performanceTestSecondForProcessBytes(comp);
				}
			}
		}
	}

}
