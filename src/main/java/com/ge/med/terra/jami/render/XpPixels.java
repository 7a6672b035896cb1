package com.ge.med.terra.jami.render;

/**
 * This class is a wrapper around image pixel data to pass around and
 * incorporates the pixel data that might need to be processed for display.
 */
public class XpPixels
{
    /**
     * Format codes returned by getDataType; UNDEFINED_TYPE marks an empty or cleared object.
     */
    public final static int LUMINANCE_BYTE = 0;
    public final static int LUMINANCE_SHORT = 1;
    public final static int LUMINANCE_USHORT = 2;
    public final static int UNDEFINED_TYPE = 3;

    private int bpp = 0;
    private int dataType;
    private int length;
    private int offset = 0;
    /**
     * After any setData, at most one of these two arrays is non-null, matching dataType.
     */
    private short[] shortData;
    private byte[] byteData;
    private XpDicomOverlays dicomOverlays = null;

    /**
     * Construct an empty pixel object
     */
    public XpPixels()
    {
        // An empty object has bpp 0, no arrays and an undefined type.
        super();
        dataType = UNDEFINED_TYPE;
    }

    /**
     * Construct a pixel object from short array
     * @param shortData short array of 8bit, 12bit, or 16bit data
     * @param pixFormat XpPixels.LUMINANCE_BYTE, XpPixels.LUMINANCE_SHORT, or XpPixels.LUMINANCE_USHORT
     * @param bpp 8, 12, or 16 bit pixel data
     * @param offs data offset into array
     * @param len data length
     */
    public XpPixels(short[] shortData, int pixFormat, int bpp, int offs, int len)
    {
        super();
        setData(shortData,pixFormat,bpp,offs,len);
    }
    /**
     * Construct a pixel object from byte array
     * @param byteData byte array of 8bit
     * @param bpp 8 bit pixel data
     * @param offs data offset into array
     * @param len data length
     */
    public XpPixels(byte[] byteData, int bpp, int offs, int len)
    {
        super();
        setData(byteData,bpp, offs, len);
    }

    /**
     * Construct a pixel object from short array
     * @param shortData short array of 8bit, 12bit, or 16bit data
     * @param dco XpDicomOverlays object that holds dicom overlays
     * @param pixFormat XpPixels.LUMINANCE_SHORT, or XpPixels.LUMINANCE_USHORT
     * @param bpp 8, 12, or 16 bit pixel data
     * @param offs data offset into array
     * @param len data length
     */
    public XpPixels(short[] shortData, XpDicomOverlays dco, int pixFormat, int bpp, int offs, int len)
    {
        super();
        setData(shortData,dco,pixFormat,bpp,offs,len);
    }
    /**
     * Construct a pixel object from byte array
     * @param byteData byte array of 8bit
     * @param dco XpDicomOverlays object that holds dicom overlays
     * @param bpp 8 bit pixel data
     * @param offs data offset into array
     * @param len data length
     */
    public XpPixels(byte[] byteData, XpDicomOverlays dco, int bpp, int offs, int len)
    {
        super();
        setData(byteData,dco,bpp, offs, len);
    }


    /**
     * Set the data in this pixels object.
     * @param shortData short array of 8bit, 12bit, or 16bit data
     * @param dco the XpDicomOverlays that should be associated with these pixels
     * @param pixFormat XpPixels.LUMINANCE_SHORT, or XpPixels.LUMINANCE_USHORT
     * @param bpp 8, 12, or 16 bit pixel data
     * @param offs data offset into array
     * @param len data length
     */
    public final void setData(short[] shortData, XpDicomOverlays dco, int pixFormat, int bpp, int offs, int len)
    {
        // pixFormat is stored unchecked. The array is held by reference, so later writes to it are
        // seen by readers of this object.
        dataType = pixFormat;
        this.shortData = shortData;
        this.bpp = bpp;
        // Dropping the byte array keeps only one storage form live.
        this.byteData = null;
        this.length = len;
        this.offset = offs;
        this.dicomOverlays  = dco;
    }

    /**
     * Set the data in this pixels object.
     * @param shortData short array of 8bit, 12bit, or 16bit data
     * @param pixFormat XpPixels.LUMINANCE_SHORT, or XpPixels.LUMINANCE_USHORT
     * @param bpp 8, 12, or 16 bit pixel data
     * @param offs data offset into array
     * @param len data length
     */
    public final void setData(short[] shortData, int pixFormat, int bpp, int offs, int len)
    {
        // This overload clears any overlays attached earlier.
        setData(shortData, null, pixFormat, bpp, offs, len);
    }

    /**
     * Set the data in this pixels object.
     * @param byteData byte array of 8bit
     * @param dco the XpDicomOverlays that should be associated with these pixels
     * @param bpp 8, 12, or 16 bit pixel data
     * @param offs data offset into array
     * @param len data length
     */
    public final void setData(byte[] byteData, XpDicomOverlays dco, int bpp, int offs, int len)
    {
        // Byte data is always tagged as LUMINANCE_BYTE, whatever bpp says.
        dataType = XpPixels.LUMINANCE_BYTE;
        this.byteData = byteData;
        this.shortData = null;
        this.bpp = bpp;
        this.length = len;
        this.offset = offs;
        this.dicomOverlays  = dco;
    }

    /**
     * Set the data in this pixels object.
     * @param byteData byte array of 8bit
     * @param bpp 8 bit pixel data
     * @param offs data offset into array
     * @param len data length
     */
    public final void setData(byte[] byteData, int bpp, int offs, int len)
    {
        // This overload clears any overlays attached earlier.
        setData(byteData, null, bpp, offs, len);
    }


    public XpDicomOverlays getDicomOverlays() { return dicomOverlays; }
    /**
     * Get bits-per-pixel sample of this Pixels object
     * @return bits-per-pixel sample
     */
    public final int getBPP() { return bpp; }
    /**
     * Get the data offset in Pixels object
     * @return the data offset in Pixel object
     */
    public final int getOffset() { return offset; }
    /**
     * Get the data length in Pixels object
     * @return the data legnth in Pixel object
     */
    public final int getLength() { return length; }
    /**
     * Get the data type in Pixels object
     * @return the data type in Pixel object
     */
    public final int getDataType() { return dataType; }
    /**
     * Get the short data in Pixels object
     * @return the short data in Pixel object
     */
    public final short[] getShortData() { return this.shortData; }
    /**
     * Get the byte data in Pixels object
     * @return the byte data in Pixel object
     */
    public final byte[] getByteData()   { return this.byteData; }
    /**
     * Clear the data in Pixels object
     */
    public final void clear()
    {
        // bpp and dicomOverlays keep their previous values.
        shortData = null;
        byteData = null;
        length = 0;
        offset = 0;
        dataType = UNDEFINED_TYPE;
    }

}
