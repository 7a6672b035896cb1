package com.garberex.codec.jpeg;

/**
 * This class is only a holder for the data found in a JPEG data stream.
 * 
 * @see Jpeg14Decoder
 */
class DecompressInfo {

	/** Full components */
	public FComponent[] fcomps;
	
	/** Scan components */
	public SComponent[] scomps;
	
	/** Array of pointers to reusable Huffman coding tables */
	public HuffmanTable[] hts = new HuffmanTable[4];  // possible destination values 0,1,2,3
	
	/** Predictor */
	int predictor;
	
	/**
	 * restartInRows is restartInterval divided by width, so restarts are counted in whole rows;
	 * restartRowsToGo counts down to the next restart, and nextRestartNum cycles 0 to 7.
	 */
	int restartInterval;
	int nextRestartNum;
	int restartInRows;
	int restartRowsToGo;
}
