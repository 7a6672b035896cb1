package com.garberex.codec.jpeg;

/**
 * This class is only a holder for the data found in a JPEG data stream.
 * 
 * @see Jpeg14Decoder
 */
class SComponent {

	/** DC entropy coding table destination */
	int td;

	/** AC entropy coding table destination */
	int ta;
}
