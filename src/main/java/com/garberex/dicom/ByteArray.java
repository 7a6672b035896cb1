package com.garberex.dicom;

/**
 * An array of bytes. This class is used as an internal representation
 * of byte values. Byte arrays can be of nearly arbitrary length; the value
 * is stored in one or more ordered java byte arrays.
 * <p/>
 * Each backing java byte array holds at most MAXLENGTH_BYTEARRAY bytes.
 * 
 */
public class ByteArray
{

	/** The maximum length of a backing java byte array in number of bytes */
	public static final int	MAXLENGTH_BYTEARRAY	= 0x7ffffff6;

	/**
	 * A ByteArray consists of multiple java byte arrays. The set of
	 * java byte arrays must be ordered.
	 */
	private byte[][]		arrays;

	/**
	 * Construct a new ByteArray object from the specified arrays. The specified
	 * java byte arrays must be ordered.
	 * 
	 * @param arrays the java byte arrays to be wrapped
	 */
	public ByteArray(byte[] ... arrays) 
	{
		// Only null entries are rejected; an empty argument list is accepted and gives a ByteArray
		// of zero chunks and length 0.
		for (int i = 0; i < arrays.length; i++) 
		{
			if (arrays[i] == null)
				throw new IllegalArgumentException("specified byte arrays must be non-null");
		}
		
		// The argument array is stored as given, not copied, so later changes to it or its chunks
		// show through this object.
		this.arrays = arrays;
	}
	
	/** 
	 * Constuct a new ByteArray object with count bytes available.
     * 
     * @param count the length for this ByteArray in number of bytes
	 */
	public ByteArray( long count)
	{
		// full backing arrays followed by one array holding the remainder
		int numBackingArrays = (int)(count / MAXLENGTH_BYTEARRAY + 1L);
		// With M = MAXLENGTH_BYTEARRAY, count = M + 5 gives two arrays of M and 5 bytes. count = 0
		// gives a single empty array.
		int lastArrayLength = (int)(count % MAXLENGTH_BYTEARRAY);

		arrays = new byte[numBackingArrays][];

		for (int i = 0; i < numBackingArrays - 1; ++i)
			arrays[i] = new byte[MAXLENGTH_BYTEARRAY];

		// The last array is always created, even with length 0, so an exact multiple of M ends in
		// an empty chunk.
		arrays[numBackingArrays - 1] = new byte[lastArrayLength];
	}
	
	/**
	 * Get length of the byte array in number of bytes.
	 * 
	 * @return Length in bytes
	 */
	public long length() 
	{
		long length = 0L;
		for (int i = 0; i < arrays.length; i++) 
		{
			// Summed as a long because the total may exceed the int range.
			length += arrays[i].length;
		}
		return length;
	}
	
	/**
	 * Get number of chunks.
	 * 
	 * @return Number of chunks
	 */
	public int arrays() 
	{
		return arrays.length;
	}
	
	/**
	 * Returns the java byte array specified by the given index.
	 * 
	 * @param index The index used to retrieve the array
	 * @return Selected java byte array
	 */
	public byte[] getArray(int index) 
	{
		return arrays[index];
	}
	
	/**
	 * Creates a deep copy of this ByteArray.
	 * 
	 * @return the copy
	 */
	ByteArray copy() 
	{
		byte[][] copy = new byte[arrays()][];
		for (int i = 0; i < arrays(); i++) 
		{
			// Each chunk is copied into a new array, so the copy shares no byte storage with this
			// object.
			copy[i] = new byte[getArray(i).length];
			System.arraycopy(getArray(i), 0, copy[i], 0, getArray(i).length); 
		}
		return new ByteArray(copy);
	}
}
