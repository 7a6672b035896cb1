package com.garberex.dicom;

import com.garberex.dicom.charset.DicomCharset;

/**
 * Helper class: utilities used to conversion of objects.
 * 
 */
class ConvertUtils
{
	
    /**
     * Converts the value specified as object to an instance of a class that
     * matches the specified value type. This method is used internally.
	 *
     * @param o
     *            the value in the internal format of dcm_type
     * @param dcm_type
     *            the value type
     * @param dicomCharsets
     *            the character sets used for decoding
     * @param trim
     *            when true padding is removed
     *            
     * @return an object, the specific class is depending the format
     */
    static Object objectToExternalObject(
    		final Object o, 
            final int dcm_type, 
            final DicomCharset[] dicomCharsets, 
            final boolean trim)
    {
    	// Type codes not listed here fall to the default and come back unchanged.
    	switch (dcm_type)
    	{
        	case DDict.tUN:
        	case DDict.tOB:
        	case DDict.tOB_OW:
        	case DDict.tOW:
        		{
        			final ByteArray b = (ByteArray) o;
        			// A single-chunk value is unwrapped to its byte[]; a multi-chunk value stays a
        			// ByteArray, so callers must handle both classes.
        			if (b.arrays() == 1)
        				return b.getArray(0);
        			else 
        			{
        				return o;
        			}
        		}
        	case DDict.tUI:
        	case DDict.tAE:
        	case DDict.tCS:
        	case DDict.tDT:
        	case DDict.tAS:
        	case DDict.tTM:
        		{
        			final byte[] ar = (byte[])o;
                    if (trim)
                    	{
        		        final int pos[] = trim(ar, dcm_type);
        	        	// These types are decoded without the DICOM character sets, unlike the
        	        	// group below.
        	        	return Jdt.getCharsetCoder().decode(ar, pos[0], pos[1]);
                    }
        	        return Jdt.getCharsetCoder().decode(ar, 0, ar.length);
        		}
        	case DDict.tAT:
        		{
                    final ATValue at = (ATValue) o;
            		// Group goes in the high 16 bits and element in the low 16: group 0x0010 with
            		// element 0x0020 gives 0x00100020. A group of 0x8000 or more gives a negative
            		// int.
            		return new Integer((at.getGroup() << 16) + at.getElement());
        		}
        	case DDict.tLO:
        	case DDict.tSH:
        	case DDict.tLT:
        	case DDict.tST:
        	case DDict.tUT:
        		{
        			final byte[] ar = (byte[])o;
                    if (trim)
                    	{
        		        final int pos[] = trim(ar, dcm_type);
        	        	return Jdt.getCharsetCoder().decode(ar, pos[0], pos[1], dicomCharsets);
                    }
        	        return Jdt.getCharsetCoder().decode(ar, 0, ar.length, dicomCharsets);
        		}
        	case DDict.tDA:
        		{
                    final byte[] ar = (byte[])o;
                    // The trim flag is not applied here; the whole value is decoded, padding
                    // included.
                    final String s = Jdt.getCharsetCoder().decode(ar);
                    assert s != null; // the input must _always_ be non-null 
                    // a '-' marks a date range
                    if (s.indexOf('-') != -1)
                    	return new DDateRange(s);
                	return new DDate(s);
        		}
	        case DDict.tPN:
	    		{
                    final byte[] ar = (byte[])o; 
	                if (trim)
	                	{
		                final int pos[] = trim(ar, dcm_type);
		                // With this option set, the caller gets the trimmed raw bytes instead of a
		                // Person.
		                if (Jdt.isPNAsByteArray())
		                	{
		                    final byte[] ar2 = new byte[pos[1]];
		                    // pos[1] is a length, not an end index, so exactly pos[1] bytes are
		                    // copied starting at pos[0].
		                    System.arraycopy(ar, pos[0], ar2, 0, pos[1]);
		                    return ar2;
		                	}
		                return new Person(Jdt.getCharsetCoder().decode(ar, pos[0], pos[1], dicomCharsets));
	                	}
		        	if (Jdt.isPNAsByteArray())
		        		return ar;
	        		return new Person(Jdt.getCharsetCoder().decode(ar, 0, ar.length, dicomCharsets));
	    		}
        	case DDict.tIS:
        		{
                    final byte[] ar = (byte[])o;
                    // Trimmed whatever the trim flag says, because Integer.valueOf rejects
                    // padding. A value that is all padding leaves an empty string, which gives
                    // null like DS.
                    final int pos[] = trim(ar, dcm_type);
                    final String s =  Jdt.getCharsetCoder().decode(ar, pos[0], pos[1]);
                    if (s == null || s.equals(""))
                    	return null;
                	return Integer.valueOf(s, 10);
        		}
        	case DDict.tDS:
        		{
                    if (o instanceof Float)
                    	return Jdt.isDSAsString() ? o.toString() : o;
                    final byte[] ar = (byte[])o;
                    String s;
                    final boolean dsAsString = Jdt.isDSAsString();
                    if (dsAsString)
                    	{
	                    if (trim)
	                    	{
		                    final int pos[] = trim(ar, dcm_type);
		                    return Jdt.getCharsetCoder().decode(ar, pos[0], pos[1]);
	                    	}
		        		return Jdt.getCharsetCoder().decode(ar, 0, ar.length);
                    	}
                    // The numeric path always trims. An empty result gives null rather than an
                    // exception.
                    final int pos[] = trim(ar, dcm_type);
                    s =  Jdt.getCharsetCoder().decode(ar, pos[0], pos[1]);
                    if (s != null && !s.equals(""))
                    	{
                    	return Float.valueOf(s);
                    	}
                    return null;
        		}
            default:
            	return o;
        	}
    }

    /**
     * Converts the value specified as object to a String representation.
     * Binary values are shown as at most 12 hexadecimal bytes.
     * 
     * @return the value as a String, or null if o is null or the type is not supported
     */
    static String objectToString(
    		final Object o, 
            final int dcm_type, 
            final DicomCharset[] dicomCharsets, 
            final boolean trim)
    {
    	String s = "";
    	// A null value gives null, not an empty string.
    	if (o == null)
    		{
            return null;
    		}
    	byte[] ar;
        int len;
        switch (dcm_type)
            {
            case DDict.tUN:
            case DDict.tOB:
            case DDict.tOB_OW:
            case DDict.tOW:
            	{
					s = "";
	                // Binary values are held as ByteArray; the first backing array holds the first bytes.
	                ar = ((ByteArray)o).getArray(0);
	                len = ar.length;
	                // At most 12 bytes are shown, each as two hex digits separated by backslashes.
	                // Three bytes give three values with two separators.
	                if (len > 12)
	                	{
	                	len = 12;
	                	}
	                for (int i = 0; i < len; i++)
	                	{
        	    		if (i != len - 1)
        	    			{
						    s += DumpUtils.toHexString(ar[i], 2) + "\\";
						    }
            			else
            				{
            				s += DumpUtils.toHexString(ar[i], 2);
            				}
	                	}
	                // The marker is added whenever len reached 12, which includes a value of
	                // exactly 12 bytes.
	                if (len == 12)
	                	{
	                	s += "...";
	                	}
	                return s;
            	}
            case DDict.tUL:
            case DDict.tUS:
            case DDict.tSL:
            case DDict.tFD:
            case DDict.tUS_SS:
            case DDict.tSS:
            case DDict.tFL:
            	{
            		return o.toString();
            	}
            case DDict.tUI:
            case DDict.tAE:
            case DDict.tLO:
            case DDict.tSH:
            case DDict.tCS:
            case DDict.tDT:
            case DDict.tLT:
            case DDict.tAS:
            case DDict.tST:
            case DDict.tUT:
            case DDict.tTM:
            	{
            		// For these types objectToExternalObject always returns a decoded String.
            		return (String)objectToExternalObject(o, dcm_type, dicomCharsets, trim);
            	}
            case DDict.tAT:
            	{
            		final ATValue at = (ATValue) o;
            		int g = at.getGroup();
            		int e = at.getElement();
            		// The tag is shown as two four-digit hex fields: group 0x0010 with element
            		// 0x0020 gives (0010,0020).
            		s = "(" + DumpUtils.toHexString(g, 4) + "," + DumpUtils.toHexString(e, 4) + ")";
            		return s;
            	}
            case DDict.tDA: 
            	{
            		// Gives the decoded text, not a DDate or DDateRange, and ignores trim.
            		return Jdt.getCharsetCoder().decode((byte[])o);
            	}
            case DDict.tPN:
                {
                	ar = (byte[])o;
                    if (trim)
                    	{
                        final int pos[] = trim(ar, dcm_type);
                        return Jdt.getCharsetCoder().decode(ar, pos[0], pos[1], dicomCharsets);
                    	}
            	    return Jdt.getCharsetCoder().decode(ar, 0, ar.length, dicomCharsets);
                }
            case DDict.tIS: 
            	{
                    ar = (byte[])o;
                    if (trim)
                    	{
                        final int pos[] = trim(ar, dcm_type);
                        return Jdt.getCharsetCoder().decode(ar, pos[0], pos[1]);
                        }
            	    return Jdt.getCharsetCoder().decode(ar, 0, ar.length);
                }
            case DDict.tDS:
            	{
            		if (Jdt.isDSAsString())
            			{
            			return (String)objectToExternalObject(o, dcm_type, dicomCharsets, trim);
            			}
            		final Float f = (Float)objectToExternalObject(o, dcm_type, dicomCharsets, trim);
            		return (f == null) ? "" : f.toString();
            	}
            case DDict.tOF:
            	{
            		// at most the first two values are shown
            		s = "";
            		// Only the first two floats are shown, joined by ';'. {1.0, 2.0, 3.0} gives
            		// "1.0;2.0;...", and an empty array gives "".
            		len = ((float[])o).length;
            		if (len > 2)
            			{
            			len = 2;
            			}
            		for (int i = 0; i < len; i++)
            			{
            			if (i != len - 1)
            				{
            				s += ((float[])o)[i] + ";";
            				}
            			else
            				{
            				s += ((float[])o)[i];
            				}
            			}
            		if (((float[])o).length > 2)
            			{
            			s += ";...";
            			}
            		return s;
            	}
            default:
                {
                    break;
                }
            }
        // Reached only for types without a string form.
        return null;
    }
    
    /**
     * Convert the specified object to an int.
     * <p>
     * Only for internal use.
     * 
     * @param o internal representation of an object that should be converted to an int
     * @param dcm_type the type of the object
     * @return the object as an int, or Integer.MAX_VALUE if o is null
     * @throws DicomException if the type cannot be converted to an int
     */
    static int objectToInt(Object o, int dcm_type) 
		throws DicomException
	{
    	int val;
    	if (o == null)
    		return Integer.MAX_VALUE;
    	switch (dcm_type)
    	{
    	case DDict.tUL: 
    	case DDict.tSL: 
    		{
                // intValue keeps only the low 32 bits of the Long.
                val = ((Long)o).intValue();
                break;
            }
    	case DDict.tUS:
    	case DDict.tIS: 
    	case DDict.tUS_SS: 
        	{
                val = ((Integer)o).intValue();
                break;
            }
    	case DDict.tAT:
        	{
        		final ATValue at = (ATValue) o;
        		// Same packing as the AT case in objectToExternalObject: group high, element low.
        		val = new Integer((at.getGroup() << 16) + at.getElement());
        		break;
        	}
    	case DDict.tSS:
            {
          		val = ((Short)o).intValue();
         		break;
            }
    	default:
	        throw new DicomException("unable to convert " + DDict.getTypeName(dcm_type) + " to int");
		}
    	return val;
	}

		
    /**
     * Calculate the start position and length of the input byte array stripped
     * from padding spaces and null-characters, depending on the type.
     * 
     * @param ar the byte array to trim
     * @param dcm_type the type of the bytes
     * @return an int array where the 1st element specifies the start position 
     * 		   and the second element the length of the trimmed byte array
     */
    static int[] trim(byte[] ar, int dcm_type)
    	{
        int startpos = 0;
        int length = ar.length;
        // Empty input returns early, before any index into ar is used.
        if (ar.length == 0)
            return new int[] {0, 0};
        switch (dcm_type)
        	{
            case DDict.tUI:
                {
                    // strip a single trailing null-character or space
                    if (ar[ar.length-1] != 0 && ar[ar.length-1] != 0x20)
                        return new int[] { 0, ar.length };
                    // Only one trailing byte is stripped, even if several padding bytes follow.
                    return new int[] { 0, ar.length-1 };
                }
        	case DDict.tAE:
        	case DDict.tLO:
        	case DDict.tSH:
        	case DDict.tCS:
        	case DDict.tDA:
        	case DDict.tDT:
        	case DDict.tIS:
        	case DDict.tDS:
        	case DDict.tTM:
            	{
                    // strip leading and trailing spaces and null-characters
                    while (startpos < ar.length && (ar[startpos] == 0x20 || ar[startpos] == 0x0))
                    	startpos++;
                    while (length > 0 && (ar[length-1] == 0x20 || ar[length-1] == 0x0))
                    	length--;
                    // The result is a start and a length. "  AB " gives {2, 2}. Input that is all
                    // padding ends with startpos == ar.length and gives {0, 0}.
                    return new int[] { ((startpos < ar.length) ? startpos : 0), 
                    		Math.max(length - startpos, 0) };
                }
            case DDict.tLT:
            case DDict.tPN:
            case DDict.tST:
            case DDict.tUT:
		        {
                    // strip only the trailing spaces + null-characters
                    while (length > 0 && (ar[length-1] == 0x20 || ar[length-1] == 0x0))
                    	length--;
                    // startpos stays 0 here, so leading spaces are kept.
                    return new int[] { ((startpos < ar.length) ? startpos : 0), 
                    		Math.max(length - startpos, 0) };
                }    
            case DDict.tAS:
	        {
	            // don't remove anything
	            return new int[] { 0, ar.length };
	        }
        	default:
                // With assertions disabled, an unlisted type returns null, and callers that index
                // the result fail.
                assert false;
                return null;
    		}
    	}
    }
