package com.garberex.codec.jpeg;

/**
 * This class is only a holder for the data found in a JPEG data stream.
 * 
 * @see Jpeg14Decoder
 */
class FComponent {

	/**
	 * Set from the high and low nibble of the component's second SOF3 byte.
	 */
	int h;
	int v;

	/** QuantTable destination number */
	int tq;
}
