package com.garberex.dicom;

import com.garberex.dicom.charset.DicomCharset;

import java.math.BigDecimal;

/**
 * This class represents a data element.
 */
public class DataElement extends TagValue {
  private static final long serialVersionUID = 1L;
  
  /** Constant representing the maximum/minimum values for the different VR's. */
  private static final long MAX_UL = 4294967295l;

  /**
   * Bounds are compared as long so that the unsigned 32-bit maximum above fits. All the other
   * ranges lie within int.
   */
  private static final long MIN_UL = 0l;
  
  private static final int MAX_SL = Integer.MAX_VALUE;

  private static final int MIN_SL = Integer.MIN_VALUE;
  
  private static final int MAX_IS = Integer.MAX_VALUE;

  private static final int MIN_IS = Integer.MIN_VALUE;
  
  private static final int MAX_SS = Short.MAX_VALUE;

  private static final int MIN_SS = Short.MIN_VALUE;

  private static final int MAX_US = 65535;

  private static final int MIN_US = 0;
  
  /**
   * Character set used by getString for text VRs that are not decoded with the owning object's
   * character sets.
   */
  private static final DicomCharset[] defaultCharsets = { DicomCharset.DEFAULT };

  /** 
   * Returns the Group part of the tag of this data element.
   * 
   * @return the Group part of the tag of this data element.
   */
  public int getGroup() {
    return super.getGroup();
  }

  /**
   * Returns the Element part of the tag of this data element.
   * 
   * @return the Element part of the tag of this data element.
   */
  public int getElement() {
    return super.getElement();
  }

  /**
   * Looks up the tag of this data element in the data dictionary.
   *  
   * @return the data dictionary entry for the group and element of this data element.
   */
  public int getTag() {
    // Returns the dictionary entry for this group and element, not the packed tag value.
    return DDict.lookupDDict(getGroup(), getElement());
  }

  /**
   * Retuns the number of elements in this data element.
   * 
   * @return Returns the number of elements in this data element.
   */
  public int size() {
    return super.size();
  }

  /**
   * Returns the value with the specified index.
   * 
   * @param index index of the value to return.
   * @return the value with the specified index.
   */
  public Object getValue(int index) {
    // The index is not checked here, so an index outside 0..size()-1 fails in the value list.
    return val.elementAt(index);
  }

  /**
   * Returns the value with index 0.
   * 
   * @return The value with index 0.
   */
  public Object getValue() {
    return getValue(0);
  }

  /**
   * Sets the value with the specified index. If the index equals the number of values the
   * object is appended.
   * 
   * @param object object to store at the specified index.
   * @param index index position for object to store.
   */
  public void setValue(Object object, int index) {
    // An index equal to size() appends, so setValue(x, size()) behaves like addValue. Any other
    // index replaces an existing value and must therefore be below size().
    if (index == val.size()) {
      addValue(object);
    } else {
      val.set(index, object);
    }
  }   
  
  /**
   * Adds a value to the available values.
   * 
   * @param object the object to add.
   */
  public void addValue(Object object) {
    val.add(object); 
  }

  /**
   * Returns the VR of the value in this data element.
   * 
   * @return the VR of the value in this data element.
   */
  public int getVR() {
    return dcm_type;
  }

  /**
   * Returns the value length of this data element.
   * 
   * @return The value length of this data element as an int.
   */
  public int getValueLength() {
    // The stored length is a long, and the cast keeps only its low 32 bits. Lengths above
    // Integer.MAX_VALUE therefore come back negative: 4294967295 is returned as -1. Such lengths
    // must be read with getValueLengthAsLong.
    return (int)dataLen;
  }
  
  /**
   * Returns the value length of this data element.
   * 
   * @return the value length of this data element as a long.
   */
  public long getValueLengthAsLong() {
	return dataLen;  
  }

  /** 
   * Clears all the values within this element. 
   */
  public void clear() {
    val.clear();
  }
  
  /**
   * Removes the value object at the specified index.
   * 
   * @param index the index position from where the object needs to be removed.
   * @return the removed value object.
   */
  public Object removeValue(int index) {
    return val.remove(index);
  }
  
  /*******************************************************************
   * java.lang.String convenience methods 
   *******************************************************************/

  /**
   * Returns the data as a String object. For AT type elements the tag is returned between brackets
   * with group and element separated by a ','. Numerical elements are NOT
   * converted or formatted in any sense.
   * 
   * @param index defines the index position for which the string needs to be returned.
   * @return a String containing the data within the index position specified.
   */
  public String getString(int index) throws DicomException {
    // Padding is trimmed by default.
    return getString(index, true);
  }

  /**
   * Returns the data as a String object. For AT type elements the tag is returned between brackets
   * with group and element separated by a ','. Numerical elements are NOT
   * converted or formatted in any sense. Binary data is shown as a shortened hex dump.
   * 
   * @param index defines the index position for which the string needs to be returned.
   * @param trim flag denoting whether or not to trim pad chars from the data
   * @return a String containing the data within the index position specified, or null if the
   *         VR can't be represented as a String.
   */  
  public String getString(int index, boolean trim) { 
    // Builds a display string whose form depends on the VR. Binary VRs give a short hex dump, text
    // VRs are decoded, and numeric values use toString.
    String s;
    int len;
    
    switch (dcm_type) {
      case DDict.tUN :
      case DDict.tOB :
      case DDict.tOB_OW :
      case DDict.tOW : {
         // Binary values are held as ByteArray, and only the array at position 0 is inspected.
         byte[] ar = ((ByteArray)getValue(index)).getArray(0);
         s = "";
         len = ar.length;
         
         if (len > 12)
           len = 12;
           
         // Only the first array of the ByteArray is dumped, and at most 12 bytes of it. Each byte
         // is written in hex, with a backslash between bytes. A 20-byte value shows its first 12
         // bytes followed by "...".
         for (int i = 0; i < len; i++)
           if (i != len - 1)
             s += DumpUtils.toHexString(ar[i]) + "\\";
           else
           s += DumpUtils.toHexString(ar[i]);

         // The marker is decided from the full array length, not from the capped count, so exactly
         // 12 bytes show no "...".
         if (ar.length > 12)  
           s += "...";

         return s;
      }
      case DDict.tUL :
      case DDict.tUS :
      case DDict.tSL :
      case DDict.tFD :
      case DDict.tUS_SS :
      case DDict.tSS :
      // Numeric values are returned through toString with no padding or formatting, and a null
      // value yields null.
      case DDict.tFL : return getValue(index) == null ? null : getValue(index).toString();
      case DDict.tUI : {
        byte[] b = (byte[])getValue(index);
        // This VR is always trimmed and always decoded with the default character set. The trim
        // flag has no effect here.
        int[] pair = ConvertUtils.trim(b, dcm_type);
        return Jdt.getCharsetCoder().decode(b, pair[0], pair[1], defaultCharsets);
      }
      case DDict.tAE :
      case DDict.tCS :
      case DDict.tDA :
      case DDict.tDT :
      case DDict.tIS :
      case DDict.tDS :
      case DDict.tAS :
      case DDict.tTM : {
         // These VRs are decoded with the default character set only, whatever character sets the
         // owning object declares.
         if (getValue(index) instanceof Float) return getValue(index).toString();
         byte[] b = (byte[])getValue(index);
         
         if (trim) {
           int[] pair = ConvertUtils.trim(b, dcm_type);
           return Jdt.getCharsetCoder().decode(b, pair[0], pair[1], defaultCharsets);  
         } else return Jdt.getCharsetCoder().decode(b, 0, b.length, defaultCharsets);        
      }
      case DDict.tAT : {
        ATValue atvalue = (ATValue)getValue(index);
        int group = atvalue.getGroup();
        int element = atvalue.getElement();
        
        // Group and element are each written as four hex digits inside parentheses, separated by a
        // comma.
        s = "(" + DumpUtils.toHexString(group,4) + "," + DumpUtils.toHexString(element,4) + ")";
        
        return s;  
      }
      case DDict.tLO :
      case DDict.tSH :
      case DDict.tLT :
      case DDict.tPN :
      case DDict.tST :
      case DDict.tUT : {
        // These VRs are decoded with the owning object's character sets. The same stored bytes can
        // therefore read differently if that object's character sets change.
        byte[] b = (byte[])getValue(index);
        
        if (trim) {
          int[] pair = ConvertUtils.trim(b, dcm_type);
          return Jdt.getCharsetCoder().decode(b, pair[0], pair[1], dcm.dicomCharsets());
        } else return Jdt.getCharsetCoder().decode(b, 0, b.length, dcm.dicomCharsets());
      }
      case DDict.tOF : {
         float[] floats=(float[])getValue(index);
         
         s= "";
         len=floats.length;
         
         if (len > 2)
           len = 2;
           
         // Only the first two floats are shown, joined by ';', and ";..." is appended when there
         // are more. {1.0f, 2.0f, 3.0f} gives "1.0;2.0;...", and {1.0f} gives "1.0".
         for (int i = 0; i < len; i++)
           if (i != len -1)
             s += floats[i] + ";";
           else  
             s += floats[i];

         if (floats.length > 2)
           s += ";...";
          
         return s;      
      }
    }
    
    // VRs not listed above, such as sequence elements, have no string form. They yield null rather
    // than an exception.
    return null;
  }  
  
  /**
   * Sets the string object at the specified index position. This method will convert the specified 
   * java.lang.String object to the right object depending on the VR on the data element. Throws a 
   * DicomException if the type of this data element can't be handled or is invalid.
   *  
   * @param s java.lang.String containing the information which is going to be used as the new value.
   * @param index the index position of where to store the value. 
   * @see #getString(int)
   */
  public void setString(String s, int index) throws DicomException {
    // Null is rejected. An empty string is the way to store an empty value.
    if (s == null)
      throw new DicomException("String argument in setString cannot be null. Use \"\""
                               + " to insert an empty String");
  
    // The string is converted before anything is stored, so a failed conversion leaves the element
    // unchanged.
    setValue(fromString(s), index);
  }
  
  /**
   * Adds a string object to this data element. This method will convert the specified 
   * java.lang.String object to the right object depending on the VR on the data element. Throws a 
   * DicomException if the type of this data element can't be handled or is invalid.
   *  
   * @param s the String containing the value which is going to be stored at the end of the list.
   * @see #getString(int)
   */
  public void addString(String s) throws DicomException {
    if (s == null)
      throw new DicomException("String argument in addString cannot be null. Use \"\""
                               + " to insert an empty String");
  
    addValue(fromString(s));
  }
  
  /**
   * Sets the string object at the specified index position using the specified dicom charset. This 
   * method will convert the specified java.lang.String object to the right object depending on the 
   * VR on the data element. This method WANTS! the java string to be represented using the UNICODE 
   * character set and this string will be internally encoded using the specified dicom charsets. 
   * Throws a DicomException if the type of this data element can't be handled or is invalid.
   * 
   * @param s the String containing the value which is going to be used as the new value.
   * @param index the index position of where to store the value.
   * @param dicomCharset the character set to encode this string value.
   * @see #getString(int)
   * @see #getString(int, boolean)
   */  
  public void setString(String s, int index, DicomCharset dicomCharset) throws DicomException {
    if (s == null)
      throw new DicomException("String argument in setString cannot be null. Use \"\""
                               + " to insert an empty String");
  
    // The single given character set is used for this value only, in place of the owning object's
    // character sets.
    setValue(fromString(s, new DicomCharset[] { dicomCharset }), index);
  }  
  
  /**
   * Adds the specified java string object to this data set using the specified dicom character 
   * set. This method will convert the specified java.lang.String object to the right object 
   * depending on the VR on the data element. This method WANTS! the java string to be represented 
   * using the UNICODE character set and this string will be internally encoded using the specified 
   * dicom charsets. Throws a DicomException if the type of this data element can't be handled or 
   * is invalid.
   * 
   * @param s the String containing the value which is going to be stored at the end of the list.
   * @param dicomCharset the character set to encode this string value.
   * @see #getString(int)
   * @see #getString(int, boolean)
   */ 
  public void addString(String s, DicomCharset dicomCharset) throws DicomException {
    if (s == null)
      throw new DicomException("String argument in setString cannot be null. Use \"\""
                               + " to insert an empty String");
  
    addValue(fromString(s, new DicomCharset[] { dicomCharset }));
  }
  
  /**
   * Converts a String object to the value object matching the VR of this data element.
   * The resulting object is an encoded byte array or a numeric representation
   * of the String.
   * 
   * @param s The String object to be converted
   * @param dicChar The character sets used for VR's that are encoded with the object's charsets
   * @exception If no conversion can be made.
   */
  private Object fromString(String s, DicomCharset[] dicChar) throws DicomException {
    // Picks the stored representation for the VR of this element. Numeric VRs get a boxed number,
    // text VRs get encoded bytes, and binary VRs get a ByteArray.
    switch(dcm_type) {
      case DDict.tUN : 
      case DDict.tOB :
      case DDict.tOB_OW :
      // Binary VRs are wrapped as a single-array ByteArray. The bytes come from String.getBytes
      // with the platform default encoding, not from a DICOM character set.
      case DDict.tOW : return new ByteArray(new byte[][] { s.getBytes() });
      case DDict.tUL :
      // Text that is not a valid number makes the parse throw NumberFormatException. That
      // exception is unchecked and reaches the caller as is, not as a DicomException.
      case DDict.tSL : return new Long(s);
      case DDict.tUI :
      case DDict.tAE :
      case DDict.tCS :
      case DDict.tDT :
      case DDict.tTM : return Jdt.getCharsetCoder().encode(s);
      case DDict.tUS :
      case DDict.tUS_SS : return new Integer(s);
      case DDict.tLO :
      case DDict.tSH :
      case DDict.tLT :
      case DDict.tST :
      // Only these VRs use the passed character sets. The other text VRs in this switch ignore
      // dicChar, so a charset given to setString or addString has no effect on them.
      case DDict.tUT : return Jdt.getCharsetCoder().encode(s, dicChar);
      case DDict.tDA : return Jdt.getCharsetCoder().encode(s);
      case DDict.tPN : return Jdt.getCharsetCoder().encode(s, dicChar);
      case DDict.tIS : return Jdt.getCharsetCoder().encode(s);
      case DDict.tDS : {
        // Depending on Jdt.isDSAsString(), this VR is stored either as a Float or as encoded text.
        if ( !Jdt.isDSAsString() ) return new Float(s);
        else return Jdt.getCharsetCoder().encode(s);     
      }
      case DDict.tAS : {
        // An empty string is allowed. Any other value must be exactly four characters, so a three-
        // or five-character string is rejected.
        if (s.length() != 0 && s.length() != 4)
          throw new DicomException("Type AS has to have 4 bytes fixed.");
        return Jdt.getCharsetCoder().encode(s);
      }
      case DDict.tFD : return new Double(s);
      case DDict.tSS : return new Short(s);
      case DDict.tFL : return new Float(s);
      default : throw new DicomException("unable to represent " + DDict.getTypeName(getVR()) + " data element from java.lang.String");
    }
  } 
  
  private Object fromString(String s) throws DicomException {
    // The one-argument form encodes with the owning object's character sets. The element must
    // therefore belong to an object before string values are stored.
    return fromString(s, dcm.dicomCharsets());
  }
  
  /*******************************************************************
   * java.lang.Short convenience methods 
   *******************************************************************/
  
  /**
   * Returns the data as a java.lang.Short object at the specified index position. The following VR's 
   * can be returned as a Short object:<br><br> SS.<br><br> Throws a DicomException if the type of 
   * this data element can't be handled or is invalid.
   * 
   * @param index defines the index position for which the Short object needs to be returned.
   * @return the java.lang.Short object at the specified index position. 
   * @see #setShort(Short, int)
   * @see #addShort(Short)
   */
  public Short getShort(int index) throws DicomException {
    switch(getVR()) {
      case DDict.tSS : return (Short)getValue(index);
      default : throw new DicomException("unable to represent " + DDict.getTypeName(getVR()) + " data element as java.lang.Short");
    }    
  }
  
  /**
   * Sets the data as a java.lang.Short object to the specified index position. Depending on the
   * right VR the data will be converted to the right object representation if possible. The 
   * following VR's can be stored: <br><br> UL | US | IS | SL | SS. <br><br> Throws a DicomException
   * if this the type of this data element can't be handled.
   * 
   * @param sh The data element integer value as a java.lang.Short.
   * @param index the index position where the Short object needs to be stored.
   * @see #getShort(int)
   * @see #addShort(Short)
   */
  public void setShort(Short sh, int index) throws DicomException {
    // Null is passed on only for VR tIS, where fromShort turns it into an empty value. For
    // every other VR it is rejected here, before fromShort would dereference it.
    if (sh == null && getVR() != DDict.tIS) throw new DicomException("Short argument can only be null for data elements of VR IS");
    setValue(fromShort(sh), index);
  }
  
  /**
   * Adds a Short object at the end of the values within this data element. Depending on the right 
   * VR the data will be converted to the right object representation if possible. The following
   * VR's can be stored: <br><br> UL | US | IS | SL | SS. <br><br> Throws a DicomException if this
   * the type of this data element can't be handled. 
   * 
   * @param sh the integer value as a java.lang.Short to be put at the end of the values within
   *        this data element.
   * @see #getShort(int)
   * @see #setShort(Short, int)
   */
  public void addShort(Short sh) throws DicomException {
    if (sh == null && getVR() != DDict.tIS) throw new DicomException("Short argument can only be null for data elements of VR IS");
    addValue(fromShort(sh));
  }

  private Object fromShort(Short sh) throws DicomException {
    switch(getVR()) {
      case DDict.tUL : {
                        // UL is held as a Long. A negative short fails the lower bound of 0.
                        checkBounds(sh.longValue(), MIN_UL, MAX_UL, 1);
                        return new Long(sh.longValue());
      }
      case DDict.tUS : {
                        // US starts at 0, so negative shorts fail here. No short can exceed the
                        // upper bound of 65535.
                        checkBounds(sh.longValue(), MIN_US, MAX_US, 3);
                        return new Integer(sh.intValue());
      }
      // A null IS becomes a zero-length byte array, meaning an empty value in the element.
      case DDict.tIS : if (sh==null) return new byte[0];
                      else {
                        // Every short lies within the IS bounds. The value is stored as its
                        // decimal text, so -12 becomes the characters "-12".
                        checkBounds(sh.longValue(), MIN_IS, MAX_IS, 15);
                        return Jdt.getCharsetCoder().encode(sh.toString());
                      }
      // SL is held as a Long, and any short fits, so no check is needed.
      case DDict.tSL : return new Long(sh.longValue());
      case DDict.tSS : return sh;
      default: throw new DicomException("unable to represent " + DDict.getTypeName(getVR()) + " data element as java.lang.Short");
    }
  }
  
  /*******************************************************************
   * java.lang.Integer convenience methods 
   *******************************************************************/
  
  /**
   * Returns the data as a java.lang.Integer object at the specified index position. The following 
   * VR's can be returned as an Integer object:<br><br> US | IS | SS | SL.<br><br> Throws a DicomException 
   * if the type of this data element can't be handled or is invalid.
   * 
   * @param index defines the index position for which the Integer object needs to be returned.
   * @return the java.lang.Integer object at the specified index position. 
   * @see #setInteger(Integer, int)
   * @see #addInteger(Integer)
   */
  public Integer getInteger(int index) throws DicomException {
    switch(getVR()) {
      case DDict.tUS : return (Integer)getValue(index);
      case DDict.tIS : { 
        byte[] b = (byte[])getValue(index);
        int[] pair = ConvertUtils.trim(b, getVR());
        String s = Jdt.getCharsetCoder().decode(b, pair[0], pair[1]);
        // An empty value reads back as null, like DS.
        if (s.length() == 0) return null;
        // A leading '+' is removed before parsing, so "+42" yields 42. Padding was already cut off
        // by ConvertUtils.trim.
        if (s.startsWith("+"))
          s = s.substring(1);
        // Text outside the int range or not in plain decimal form makes valueOf throw
        // NumberFormatException.
        return Integer.valueOf(s, 10);
      }
      // SL values are held as Long, and intValue narrows them to 32 bits.
      case DDict.tSL : return new Integer(((Long)getValue(index)).intValue());
      case DDict.tSS : return new Integer(((Short)getValue(index)).intValue());
      default : throw new DicomException("unable to represent " + DDict.getTypeName(getVR()) + " data element as java.lang.Integer");
    }    
  }
/**
 * Sets the data as a java.lang.Integer object to the specified index position. Depending on the
 * right VR the data will be converted to the right object representation if possible. The 
 * following VR's can be stored: <br><br> UL | US | IS | SL | SS. <br><br> Throws a DicomException if 
 * this the type of this data element can't be handled.
 * 
 * @param i The data element integer value as a java.lang.Integer.
 * @param index the index position where the Interger object needs to be stored.
 * @see #getInteger(int)
 * @see #addInteger(Integer)
 */
public void setInteger(Integer i, int index) throws DicomException {
  // As with setShort, null is allowed only for VR tIS, where it is stored as an empty value.
  if (i == null && getVR() != DDict.tIS) throw new DicomException("Integer argument can only be null for data elements of VR IS");
  setValue(fromInteger(i), index);
}
  
/**
 * Adds an Integer object at the end of the values within this data element. Depending on the right 
 * VR the data will be converted to the right object representation if possible. The following
 * VR's can be stored: <br><br> UL | US | IS | SL | SS. <br><br> Throws a DicomException if this the
 * type of this data element can't be handled. 
 * 
 * @param i the integer value as a java.lang.Integer to be put at the end of the values within
 *        this data element.
 * @see #getInteger(int)
 * @see #setInteger(Integer, int)
 */
public void addInteger(Integer i) throws DicomException {
if (i == null && getVR() != DDict.tIS) throw new DicomException("Integer argument can only be null for data elements of VR IS");
  addValue(fromInteger(i));
}

private Object fromInteger(Integer i) throws DicomException {
  switch(getVR()) {
    case DDict.tUL : {
                    // UL is held as a Long. Negative integers are rejected by the lower bound of
                    // 0.
                    checkBounds(i.longValue(), MIN_UL, MAX_UL, 1);
                    return new Long(i.longValue());
    }
    case DDict.tUS : {
                    checkBounds(i.longValue(), MIN_US, MAX_US, 3);
                    // US values are held as Integer, so after the 0..65535 check the argument
                    // itself is stored.
                    return i;
    }
    case DDict.tIS : if (i==null) return new byte[0];
    else {
      // Every Integer lies within the IS bounds. The stored form is the decimal text of the
      // number.
      checkBounds(i.longValue(), MIN_IS, MAX_IS, 15);
      return Jdt.getCharsetCoder().encode(i.toString());
    }
    // SL is held as a Long, and every Integer fits, so no check is needed.
    case DDict.tSL : return new Long(i.longValue());
    case DDict.tSS : { 
                    checkBounds(i.longValue(), MIN_SS, MAX_SS, 23);
                    // The range check has to come before shortValue, because shortValue silently
                    // keeps only the low 16 bits. Without the check, 40000 would be stored as
                    // -25536 instead of being rejected.
                    return new Short(i.shortValue()); 
    }
    default : throw new DicomException("unable to represent " + DDict.getTypeName(getVR()) + " data element as java.lang.Integer");
  }
}
  
  /*******************************************************************
   * java.lang.Long convenience methods 
   *******************************************************************/
  
  /**
   * Returns the data as a java.lang.Long object at the specified index position. The following VR's 
   * can be returned as a Long object:<br><br> UL | US | IS | SL | SS.<br><br> Throws a DicomException
   * if the type of this data element can't be handled or is invalid.
   * 
   * @param index defines the index position for which the Long object needs to be returned.
   * @return the java.lang.Long object at the specified index position. 
   * @see #setLong(Long, int)
   * @see #addLong(Long)
   */
  public Long getLong(int index) throws DicomException {
    switch(getVR()) {
      case DDict.tUL :
      case DDict.tSL : return (Long)getValue(index);
      case DDict.tUS : return new Long(((Integer)getValue(index)).intValue());
      case DDict.tIS : {
        byte[] b = (byte[])getValue(index);
        int[] pair = ConvertUtils.trim(b, getVR());
        String s = Jdt.getCharsetCoder().decode(b, pair[0], pair[1]);
        // An empty value reads back as null, like DS.
        if (s.length() == 0) return null;
        // Parses the trimmed decimal text. Text that Long.valueOf cannot read throws
        // NumberFormatException.
        return Long.valueOf(s, 10);
      }
      case DDict.tSS : return new Long(((Short)getValue(index)).intValue());
      default : throw new DicomException("unable to represent " + DDict.getTypeName(getVR()) + " data element as java.lang.Integer");
    }    
  }
  
  /**
   * Sets the data as a java.lang.Long object to the specified index position. Depending on the
   * right VR the data will be converted to the right object representation if possible. The 
   * following VR's can be stored: <br><br> UL | US | IS | SL | SS. <br><br> Throws a DicomException if 
   * this the type of this data element can't be handled.
   * 
   * @param l The data element long value as a java.lang.Long.
   * @param index the index position where the Long object needs to be stored.
   * @see #getLong(int)
   * @see #addLong(Long)
   */
  public void setLong(Long l, int index) throws DicomException {
    // As with setShort, null is allowed only for VR tIS, where it is stored as an empty value.
    if (l == null && getVR() != DDict.tIS) throw new DicomException("Long argument can only be null for data elements of VR IS");
    setValue(fromLong(l), index);    
  }
  
  /**
   * Adds a Long object at the end of the values within this data element. Depending on the right 
   * VR the data will be converted to the right object representation if possible. The following
   * VR's can be stored: <br><br> UL | US | IS | SL | SS. <br><br> Throws a DicomException if this the type 
   * of this data element can't be handled. 
   * 
   * @param l the integer value as a java.lang.Long to be put at the end of the values 
   *        within this data element.
   * @see #getLong(int)
   * @see #setLong(Long, int)
   */
  public void addLong(Long l) throws DicomException {
    if (l == null && getVR() != DDict.tIS) throw new DicomException("Long argument can only be null for data elements of VR IS");
    addValue(fromLong(l));
  }
  
  private Object fromLong(Long l) throws DicomException {
    switch(getVR()) {
      case DDict.tUL : {
                      // The upper bound 4294967295 admits the full unsigned 32-bit range. Negative
                      // values are rejected.
                      checkBounds(l.longValue(), MIN_UL, MAX_UL, 1);
                      return l;                        
      }
      case DDict.tUS : {
                      checkBounds(l.longValue(), MIN_US, MAX_US, 3);
                      // The US check above limits the value to 0..65535, so the cast to int cannot
                      // lose bits. US values are held as Integer.
                      return new Integer((int)l.longValue());                    
      }
      case DDict.tIS : if (l==null) return new byte[0];
                      else {
                        // A Long beyond the int range is rejected here, although its decimal text
                        // could otherwise be stored.
                        checkBounds(l.longValue(), MIN_IS, MAX_IS, 15);
                        return Jdt.getCharsetCoder().encode(l.toString());
                      }
      case DDict.tSL : {
                      // SL must fit a signed 32-bit int even though it is kept as a Long. For
                      // example, 2147483648 is rejected.
                      checkBounds(l.longValue(), MIN_SL, MAX_SL, 19);
                      return l;
      }
      case DDict.tSS : {
                      checkBounds(l.longValue(), MIN_SS, MAX_SS, 23);   
                      // Narrowing to short is lossless only because the SS check above has already
                      // limited the value to -32768..32767.
                      return new Short((short)l.longValue());                  
      }
      default : throw new DicomException("unable to represent " + DDict.getTypeName(getVR()) + " data element as java.lang.Integer");
    }
  }  

  /*******************************************************************
   * com.garberex.dicom.Person convenience methods 
   *******************************************************************/
  
  /**
   * Returns the data as a Person name object. Throws a DicomException if the type of 
   * this data element can't be handled or is invalid.
   * 
   * @param index defines the index position for which the person name object needs to be returned.
   * @return the person name object at the specified index position. 
   * @see #setPersonName(Person, int)
   * @see #addPersonName(Person)
   * @see Person
   */  
  public Person getPersonName(int index) throws DicomException {
    switch(getVR()) {
      // The value is decoded through getString(index), which trims padding and uses the object's
      // character sets, and is then parsed into a Person.
      case DDict.tPN : return new Person(getString(index));
      default : throw new DicomException("unable to represent " + DDict.getTypeName(getVR()) + " data element as a Person Object");
    }    
  }
  

  /**
   * Sets the person name object at the specified index position. The person name is encoded
   * using the first character set of the dicom object.
   * Throws a DicomException if the type of this data element can't be handled or is invalid.
   * 
   * @param p the person name object to be used as the new value.
   * @param index the index position of where to store the value.
   * @see #getPersonName(int)
   * @see #addPersonName(Person)
   * @see Person
   */
  public void setPersonName(Person p, int index) throws DicomException {
    setValue(fromPersonName(p), index);
  }
  
  /**
   * Set the person name object at the specified index, encoded using the specified single-byte,
   * ideographic and phonetic character sets.
   * 
   * @param p the person name object to be used as the new value.
   * @param index the index position of where to store the value.
   * @param cs0 the dicom character set to be used for encoding single-byte characters
   * @param cs1 the dicom character set to be used for encoding iodeographic characters
   * @param cs2 the dicom character set to be used for encoding phonetic characters
   * @exception If this data element type can't be handled or is invalid.
   * @see #setPersonName(Person, int)
   * @see #addPersonName(Person, DicomCharset, DicomCharset, DicomCharset)
   * @see #getPersonName(int)
   * @see Person
   */
  public void setPersonName(Person p, int index, 
      DicomCharset cs0, DicomCharset cs1, DicomCharset cs2) throws DicomException {
    setValue(fromPersonName(p, cs0, cs1, cs2), index);
  }  
  
  /**
   * Adds a person name object at the end of the values within this data element. The 
   * following VR's can be stored: <br><br> PN. <br><br> Throws a DicomException if this data
   * element type can't be handled or is invalid.
   * 
   * @param p the person name object to be put at the end of the values within this data element.
   * @see #getPersonName(int)
   * @see #setPersonName(Person, int)
   * @see Person
   */  
  public void addPersonName(Person p) throws DicomException {
    addValue(fromPersonName(p));
  }
  
  /**
   * Adds the specified person name object to be stored using the specified 
   * dicom character sets. The stored person name is encoded depending on the specified character
   * sets.
   * 
   * @param p the person name object to be stored
   * @param cs0 the dicom character set to be used for encoding single-byte characters
   * @param cs1 the dicom character set to be used for encoding iodeographic characters
   * @param cs2 the dicom character set to be used for encoding phonetic characters
   * @exception If this data element type can't be handled or is invalid.
   * @see #addPersonName(Person)
   * @see #setPersonName(Person, int)
   * @see #getPersonName(int)
   * @see Person
   */  
  public void addPersonName(Person p, 
      DicomCharset cs0, DicomCharset cs1, DicomCharset cs2) throws DicomException {
    addValue(fromPersonName(p, cs0, cs1, cs2));
  }
  
  private Object fromPersonName(Person p) throws DicomException {
    // The first of the object's character sets is used for all three component groups.
    // dicomCharsets() must therefore return at least one entry.
    DicomCharset dicomCharset = dcm.dicomCharsets()[0];
    return fromPersonName(p, dicomCharset, dicomCharset, dicomCharset);
  }
  
  private Object fromPersonName(Person p, 
      DicomCharset cs0, DicomCharset cs1, DicomCharset cs2) throws DicomException {
    switch(getVR()) {
      // A null person name fails here with a NullPointerException, not a DicomException.
      case DDict.tPN : return p.encode(cs0, cs1, cs2);
      default : throw new DicomException("unable to represent " + DDict.getTypeName(getVR()) + " data element as a Person Object");
    }
  }

  /*******************************************************************
   * byte array convenience methods
   *******************************************************************/

  /**
   * Returns the ByteArray related to the specified index within this data element.
   * A ByteArray is only returned for data elements whose VR stores its values as ByteArray.
   *
   * @param index the index position for which the byte array needs to be returned.
   * @return the byte array.
   * @exception If the data format is not compatible to the description above.
   * @see #setByteArray(ByteArray, int)
   * @see #addByteArray(ByteArray)
   * @see ByteArray
   */
  public ByteArray getByteArray(int index) throws DicomException {
    switch(getVR()) {
      case DDict.tUN :
      case DDict.tOB :
      case DDict.tOB_OW :
      case DDict.tOW :  return (ByteArray)getValue(index);
      default: throw new DicomException("unable to represent " + DDict.getTypeName(getVR()) + " data element as byte array");
    }      
  }
  
  /**
   * Sets the data in the byte array object to the specified index position.
   * A ByteArray can only be stored for data elements whose VR stores its values as ByteArray.
   *
   * @param byteArray the byte array to be used as the new value.
   * @param index the index position of where to store the value.
   * @exception If the VR of this data element doesn't match the information to be stored.
   * @see #getByteArray(int)
   * @see #addByteArray(ByteArray)
   * @see ByteArray
   */
  public void setByteArray(ByteArray byteArray, int index) throws DicomException {
    if (byteArray == null) throw new DicomException("byteArray argument cannot be null.");
    setValue(fromByteArray(byteArray), index);
  }
  
  /**
   * Adds the data in the byte array object at the end of the stored data.
   * A ByteArray can only be stored for data elements whose VR stores its values as ByteArray.
   *
   * @param byteArray the byte array to be used at the end of the stored data.
   * @exception If the VR of this data element doesn't match the information to be stored.
   * @see #setByteArray(ByteArray, int)
   * @see #getByteArray(int)
   * @see ByteArray
   */  
  public void addByteArray(ByteArray byteArray) throws DicomException {
    if (byteArray == null) throw new DicomException("byte array argument cannot be null.");
    addValue(fromByteArray(byteArray));
  }
  
  /**
   * Returns the value object for the specified byte array.
   * This method is used in setByteArray and addByteArray.
   * the VR of the data element have to match with the data type (bytearray).
   */
  public Object fromByteArray(ByteArray byteArray) throws DicomException {
    switch(getVR()) {
      case DDict.tUN : 
      case DDict.tOB : 
      case DDict.tOB_OW :     
      // The ByteArray is stored as given, without copying.
      case DDict.tOW : return byteArray;
      default : throw new DicomException("unable to represent " + DDict.getTypeName(getVR()) + " data element as byte array");
    }
  }
  
  /**
   * Returns the byte array related to the specified index within this data element.
   * For VR's stored as ByteArray the value must consist of a single array. For string VR's
   * the raw encoded bytes are returned, regardless of the DicomObject's character sets.
   *
   * @param index the index position for which the byte array needs to be returned.
   * @return the byte array.
   * @exception If the data format is not compatible to the description above.
   * @see #setBytes(byte[], int)
   * @see #addBytes(byte[])
   */
  public byte[] getBytes(int index) throws DicomException {
    switch(getVR()) {
     case DDict.tUN :
     case DDict.tOB :
     case DDict.tOB_OW :
     case DDict.tOW : {
       ByteArray ba = ((ByteArray)getValue(index));
       // A value spread over several arrays cannot be returned as one byte[], so it is rejected.
       if (ba.arrays() == 1)
         return ba.getArray(0);
       else throw new DicomException("element to large to be represented as a single byte[] array."); 
     }          
      case DDict.tUI :
      case DDict.tAE :
      case DDict.tLO :
      case DDict.tSH :
      case DDict.tCS :
      case DDict.tDA :
      case DDict.tDT :
      case DDict.tLT :
      case DDict.tPN :
      case DDict.tIS :
      case DDict.tDS :
      case DDict.tAS :
      case DDict.tST :
      case DDict.tUT :
      // Text VRs return the stored encoded bytes as they are, without decoding or trimming.
      case DDict.tTM : if (getValue(index) instanceof Float) return Jdt.getCharsetCoder().encode(getValue(index).toString());
                return (byte[])getValue(index);
      
      default: throw new DicomException("unable to represent " + DDict.getTypeName(getVR()) + " data element as byte array");
    }
  }
  
  /**
   * Sets the data in the byte array object to the specified index position.
   * For string VR's the bytes are stored as they are, regardless of the DicomObject's character sets. 
   *
   * @param bytes the byte array to be used as the new value.
   * @param index the index position of where to store the value.
   * @exception If the VR of this data element doesn't match the information to be stored.
   * @see #getBytes(int)
   * @see #addBytes(byte[])
   */ 
  public void setBytes(byte[] bytes, int index) throws DicomException {
    if (bytes == null) throw new DicomException("byte array argument cannot be null.");
    setValue(fromBytes(bytes), index); 
  }
  
  /**
   * Adds the data in the byte array object at the end of the stored data.
   * For string VR's the bytes are stored as they are, regardless of the DicomObject's character sets. 
   *
   * @param bytes the byte array to be used at the end of the stored data.
   * @exception If the VR of this data element doesn't match the information to be stored.
   * @see #setBytes(byte[], int)
   * @see #getBytes(int)
   */
  public void addBytes(byte[] bytes) throws DicomException {
    if (bytes == null) throw new DicomException("byte array argument cannot be null.");
    addValue(fromBytes(bytes));
  }
  
  /**
   * Returns the value object for the specified byte array.
   * This method is used in setBytes and addBytes.
   * the VR of the data element have to match with the data type (bytearray).
   */
  public Object fromBytes(byte[] bytes) throws DicomException {
    switch(getVR()) {
      case DDict.tUN : 
      case DDict.tOB :
      case DDict.tOB_OW :
      // Binary VRs wrap the array as the only array of a new ByteArray, which lets getBytes return
      // it again.
      case DDict.tOW : return new ByteArray(new byte[][] { bytes });      
      case DDict.tUI :
      case DDict.tAE :
      case DDict.tLO :
      case DDict.tSH :
      case DDict.tCS :
      case DDict.tDA :
      case DDict.tDT :
      case DDict.tLT :
      case DDict.tPN :
      case DDict.tIS :
      case DDict.tDS :
      case DDict.tAS :
      case DDict.tST :
      case DDict.tUT :
      // The caller's array is stored without copying, so changing it afterwards changes this
      // element's value. It is stored without decoding against any character set.
      case DDict.tTM : return bytes; 
      default : throw new DicomException("unable to represent " + DDict.getTypeName(getVR()) + " data element as byte array");
    }
  }    

  /*******************************************************************
   * java.lang.Float convenience methods
   *******************************************************************/  
 
  /**
   * Returns the data of this data element as a Float object. The following VR's will be 
   * returned:<br><br> FL. <br><br> Throws a DicomException if the type of this data element 
   * doesn't equal one of the specified VR's.
   * 
   * @param index the index position where the Float value needs to be returned.
   * @return the data of this data element as a Float object.
   * @see #setFloat(Float, int)
   * @see #addFloat(Float)
   * @see Float
   */
  public Float getFloat(int index) throws DicomException {
    switch (getVR()) {
      case DDict.tFL : return (Float)getValue(index);
      default: throw new DicomException("unable to represent " + DDict.getTypeName(getVR()) + " data element as java.lang.Float");
    }
  }

  /**
   * Sets the data of this data element to the specified Float object. The following VR's can 
   * be used:<br><br> FL. <br><br> Throws a DicomException
   * if the type of this data element doesn't equal one of the specified VR's.
   * 
   * @param f the Float object to be stored.
   * @param index the index position where the Float value needs to be stored.
   * @see #getFloat(int)
   * @see #addFloat(Float)
   * @see Float
   */
  public void setFloat(Float f, int index) throws DicomException {
    if (f==null) throw new DicomException("Float argument cannot be null");
    setValue(fromFloat(f), index);
  }
  
  /**
   * Adds a Float object to this data element. 
   * The following VR's can be used:<br><br> 
   * FL. <br><br> Throws a DicomException if the type of this data element doesn't equal one 
   * of the specified VR's.
   * 
   * @param f the Float object to be added to this data element
   * @see #getFloat(int)
   * @see #setFloat(Float, int)
   * @see Float
   */
  public void addFloat(Float f) throws DicomException {
    if (f==null) throw new DicomException("Float argument cannot be null");
    addValue(fromFloat(f));
  }  
  
  /**
   * Creates a Float object depending on the right VR on this data element. Throws a DicomException
   * if the type of this data element can't be handled. Doesn't put the returned object to this 
   * data element.
   * 
   * @param f the Float object to be used to return the object from. 
   * @exception If this operation could not be completed with success.
   */  
  public Object fromFloat(Float f) throws DicomException {
    switch(getVR()) {
      case DDict.tFL : return f;
      default: throw new DicomException("unable to represent " + DDict.getTypeName(getVR()) + " data element as java.lang.Float");
    }
  }

  /*******************************************************************
   * java.lang.Double convenience methods
   *******************************************************************/  
 
  /**
   * Returns the data of this data element as a Double object. The following VR's will be 
   * returned:<br><br> FD. <br><br> Throws a DicomException if the type of this data element 
   * doesn't equal one of the specified VR's.
   * 
   * @param index the index position where the Double value needs to be returned.
   * @return the data of this data element as a Double object.
   * @see #addDouble(Double)
   * @see #setDouble(Double, int)
   * @see Double
   */  
  public Double getDouble(int index) throws DicomException {
    switch (getVR()) {
      case DDict.tFD : return (Double)getValue(index);
      default: throw new DicomException("unable to represent " + DDict.getTypeName(getVR()) + " data element as java.lang.Double");
    }
  }
  
  /**
   * Sets the data of this data element to the specified Double object. The following VR's can 
   * be used:<br><br> FD. <br><br> Throws a DicomException
   * if the type of this data element doesn't equal one of the specified VR's.
   * 
   * @param dl the Double object to be stored.
   * @param index the index position where the Double value needs to be stored.
   * @see #getDouble(int)
   * @see #addDouble(Double)
   * @see Double
   */  
  public void setDouble(Double dl, int index) throws DicomException {
    if (dl == null) throw new DicomException("Double argument cannot be null");
    setValue(fromDouble(dl),index);
  }
    
  /**
   * Adds a Double object to this data element. 
   * The following VR's can be used:<br><br> 
   * FD. <br><br> Throws a DicomException if the type of this data element doesn't equal one 
   * of the specified VR's.
   * 
   * @param dl the Double object to be added to this data element
   * @see #getDouble(int)
   * @see #setDouble(Double, int)
   * @see Double
   */
  public void addDouble(Double dl) throws DicomException {
    if (dl == null) throw new DicomException("Double argument cannot be null");
    addValue(fromDouble(dl));
  }
  
  /**
   * Creates a Double object depending on the right VR on this data element. Throws a DicomException
   * if the type of this data element can't be handled. Doesn't put the returned object to this 
   * data element.
   * 
   * @param dl the Double object to be used to return the object from. 
   * @exception If this operation could not be completed with success.
   */
  public Object fromDouble(Double dl) throws DicomException {
    switch (getVR()) {
      case DDict.tFD : return dl;
      default: throw new DicomException("unable to represent " + DDict.getTypeName(getVR()) + " data element as java.lang.Double");      
    }
  }
 
  /*******************************************************************
   * float array convenience methods
   *******************************************************************/

  /**
   * Returns the data of type float[] at the specified index position within this data element. The following 
   * VR's will be returned:<br><br>
   * OF <br><br> Throws a DicomException if this data element's type doesn't match the type of
   * this method.
   * 
   * @param index defines the index for which the float[] needs to be returned. If this data element is not 
   *        a multi-valued attribute the parameter needs to be 0.
   * @return the data object at the specified index position.
   * @exception If this operation could not be completed with success.
   * @see #setFloats(float[], int)
   * @see #addFloats(float[])
   */
  public float[] getFloats(int index) throws DicomException {
    switch(getVR()) {
      case DDict.tOF : 
       return (float[])getValue(index);
      default: throw new DicomException("unable to represent " + DDict.getTypeName(getVR()) + " data element as float array");
    }
  }
  
  /**
   * Sets the data of type float[] at the specified index position within this data element. The following 
   * VR's can be used:<br><br>
   * OF <br><br> Throws a DicomException if this data element's type doesn't match the type 
   * of this method.
   * 
   * @param floats the data as a float[] to be put at the specified position within this data element.
   * @param index defines the index for where the object needs to be stored. If this data element is not 
   *        a multi-valued attribute the parameter needs to be 0.
   * @exception If this operation could not be completed with success.
   * @see #getFloats(int)
   * @see #addFloats(float[])
   */
  public void setFloats(float[] floats, int index) throws DicomException {
    if (floats==null) throw new DicomException("float array argument cannot be null");
    setValue(fromFloats(floats), index);
  }
  
  /**
   * Adds the data of type float[] to this data element. The following VR's can be used:<br><br>
   * OF <br><br> Throws a DicomException if this data element's type doesn't match the type 
   * of this method.
   * 
   * @param floats the float[] to be added to this data element
   * @exception If this operation could not be completed with success.
   * @see #getFloats(int)
   * @see #setFloats(float[], int)
   */  
  public void addFloats(float[] floats) throws DicomException {
    if (floats==null) throw new DicomException("float array argument cannot be null");
    addValue(fromFloats(floats));
  }
  
  /**
   * Creates a float[] object depending on the right VR on this data element. Throws a DicomException
   * if the type of this data element can't be handled. Doesn't put the returned object to this 
   * data element.
   * 
   * @param floats the float[] to be used to return the object from.
   * @exception If this operation could not be completed with success.
   */
  public Object fromFloats(float[] floats) throws DicomException {
    switch(getVR()) {
      case DDict.tOF : return floats;
      default : throw new DicomException("unable to represent " + DDict.getTypeName(getVR()) + " data element as float array");
    }
  }
  
  /*******************************************************************
   * Sequence data convenience methods
   *******************************************************************/
  /**
   * Returns the sequence item at the specified index position.
   * 
   * @param index the index position of the item.
   * @return the sequence item.
   * @throws DicomException if this data element is not a sequence.
   */
  public DicomObject getSequenceItem(int index) throws DicomException {
    switch(getVR()) {
      // Sequence items are held as DicomObject and returned as they are.
      case DDict.tSQ : return (DicomObject)getValue(index);
      default : throw new DicomException("unable to represent " + DDict.getTypeName(getVR()) + " data element as a DicomObject");    
    }
  }
  
  /**
   * Sets the sequence item at the specified index position.
   * 
   * @param item the item to be stored.
   * @param index the index position of where to store the item.
   * @throws DicomException if this data element is not a sequence.
   */
  public void setSequenceItem(DicomObject item, int index) throws DicomException {
    setValue(fromDicomObject(item), index);
  }
  
  /**
   * Adds a sequence item at the end of the items of this data element.
   * 
   * @param item the item to be added.
   * @throws DicomException if this data element is not a sequence.
   */
  public void addSequenceItem(DicomObject item) throws DicomException {
    addValue(fromDicomObject(item));
  }
  
  /**
   * Prepares the specified item to be stored in this sequence by setting its parent
   * to the dicom object of this data element.
   * 
   * @param dicomObject the item to be stored.
   * @return the item.
   * @throws DicomException if this data element is not a sequence.
   */
  public Object fromDicomObject(DicomObject dicomObject) throws DicomException {
    switch(getVR()) {
      case DDict.tSQ : 
        // The item's parent is set to this element's object before it is stored. A null item
        // throws NullPointerException here.
        dicomObject.setParent(dcm);
        return dicomObject;
      default : throw new DicomException("unable to represent " + DDict.getTypeName(getVR()) + " data element as DicomObject");
    }
  }
  /*******************************************************************
   * AttributeTag data convenience methods
   *******************************************************************/
  /**
   * Returns the attribute tag value at the specified index position.
   * 
   * @param index the index position of the value.
   * @return the attribute tag value.
   * @throws DicomException if the type of this data element isn't supported.
   */
  public ATValue getATValue(int index) throws DicomException {
    switch (getVR()) {
      case DDict.tAT : return (ATValue)getValue(index);
      default: throw new DicomException("unable to represent " + DDict.getTypeName(getVR()) + " data element as a AttributeTag object");
    }
  }
  
  /**
   * Sets the data of type ATValue to the specified index position in this data element.
   * The following VR's can be used:<br><br> AT. <br><br> A DicomException will be 
   * thrown if the type of this data element isn't supported. 
   * 
   * @param atValue the data of type ATValue to be stored
   * @param index defines where to store the data object. If this data element isn't 
   *        multi-valued the parameter should always be 0.
   * @exception If the type of this data element isn't supported.
   * @see #addATValue(ATValue)
   * @see #getATValue(int)
   */  
  public void setATValue(ATValue atValue, int index) throws DicomException {
    if (atValue==null) throw new DicomException("ATValue argument cannot be null");
    setValue(fromATValue(atValue), index);
  }
  
  /**
   * Adds the data of type ATValue to this data element.
   * The following VR's can be used:<br><br> AT. <br><br> A DicomException will be
   * thrown if the type of this data element isn't supported.
   * 
   * @param atValue the data of type ATValue be stored
   * @exception If the type of this data element isn't supported.
   * @see #setATValue(ATValue, int)
   * @see #getATValue(int)
   */
  public void addATValue(ATValue atValue) throws DicomException {
    if (atValue==null) throw new DicomException("ATValue argument cannot be null");
    addValue(fromATValue(atValue));
  }
  
  /**
   * Creates a ATValue object depending on the right VR on this data element. Throws a DicomException
   * if the type of this data element can't be handled. Doesn't put the returned object to this 
   * data element.
   * 
   * @param atValue the Object has to be of type AtValue.
   * @exception If this operation could not be completed with success.
   */
  public Object fromATValue(ATValue atValue) throws DicomException {
    switch(getVR()) {
      case DDict.tAT : return atValue;
      default : throw new DicomException("unable to represent " + DDict.getTypeName(getVR()) + " data element as ATValue");      
    }
  }
  
  /*******************************************************************
   * BigDecimal convenience methods
   *******************************************************************/
  /**
   * Returns the data as a BigDecimal object for teh specified index position within this data element.
   * The following VR's can be converted to a BigDecimal object:<br><br> DS.<br><br> Throws a DicomException
   * if the type of this data element doesn't match one of the specified VR's.
   * 
   * @param index defines the index position for which the BigDecimal needs to be returned. If this data
   *        element isn't multi-valued the parameter should be 0.
   * @return the BigDecimal data object at the specified index position, or null if the value is empty
   * @see #setBigDecimal(BigDecimal, int)
   * @see #addBigDecimal(BigDecimal)
   * @see BigDecimal
   */
  public BigDecimal getBigDecimal(int index) throws DicomException {
    switch(getVR()) {
      case DDict.tDS : {
                       if (getValue(index) instanceof Float) return new BigDecimal(getValue(index).toString());
                       byte[] b = (byte[])getValue(index);
                       // A null or zero-length value reads back as null instead of failing to
                       // parse. fromBigDecimal stores such a value for null.
                       if (b==null || b.length == 0) return null;
                       else {
                         // Padding is trimmed before parsing, because the BigDecimal constructor
                         // does not accept leading or trailing blanks.
                         int[] pair = ConvertUtils.trim(b, DDict.tDS);                       
                         return new BigDecimal(Jdt.getCharsetCoder().decode(b, pair[0], pair[1]));
                       }
      }      
      default : throw new DicomException("unable to represent " + DDict.getTypeName(getVR()) + " data element as a java.math.BigDecimal object");
    }
  }
  
  /**
   * Sets the data as a BigDecimal object at the specified index position. The following VR's can be used
   * to set a BigDecimal:<br><br> DS.<br><br> Throws a DicomException if this data element doesn't 
   * match the type of this method, or if this data element can't be handled or is invalid.
   * 
   * @param bd the BigDecimal data object to be stored at the specified index position.
   * @param index defines the index position where to store the specified object. If this data element 
   *        isn't multi-valued the parameter should be 0.
   * @see #getBigDecimal(int)
   * @see #addBigDecimal(BigDecimal)
   * @see BigDecimal
   */
  public void setBigDecimal(BigDecimal bd, int index) throws DicomException {
    // Null is accepted and stored as an empty value.
    setValue(fromBigDecimal(bd), index);
  }
    
  /**
   * Adds the data as a BigDecimal object. The following VR's can be used to set a BigDecimal:<br><br>
   * DS.<br><br> Throws a DicomException if this data element doesn't match the type of this method,
   * or if this data element can't be handled or is invalid.
   * 
   * @param bd the BigDecimal data object to be added.
   * @see #setBigDecimal(BigDecimal, int)
   * @see #getBigDecimal(int)
   * @see BigDecimal 
   */
  public void addBigDecimal(BigDecimal bd) throws DicomException {
    addValue(fromBigDecimal(bd));
  }
  
  private Object fromBigDecimal(BigDecimal bd) throws DicomException {
    switch(getVR()) {
      case DDict.tDS : {
                       // Null is stored as an empty value, which getBigDecimal returns as null
                       // again. Other values are stored as BigDecimal.toString, which can use
                       // exponent form: new BigDecimal("1E+3") is stored as "1E+3".
                       if (bd==null) return new byte[0];
                       else return Jdt.getCharsetCoder().encode(bd.toString());
      }
      default : throw new DicomException("unable to represent " + DDict.getTypeName(getVR()) + 
                                         " data element as java.math.BigDecimal object");
    }
  }
  
  /**
   * Checks the bounds of a numeric value regarding to the VR specified. If the value
   * is out of range a DicomException is thrown.
   * 
   * @param val the value to be checked
   * @param min the minimum value to be accepted
   * @param max the maximum value to be accepted
   * @param vr the vr to be used in initializing an exception message
   * @exception when the value is out of bounds
   */  
  private void checkBounds(long val, long min, long max, int vr) throws DicomException {
    // Both bounds are inclusive. For US, 0 and 65535 pass, while -1 and 65536 throw an exception
    // whose message gives the range.
    if ((val >= min) && (val <= max)) return;
    throw new DicomException("unable to store " + val + " as " + DDict.getTypeName(vr) + ": value out of bound (" + min + "," + max + ")");
  }  
}
