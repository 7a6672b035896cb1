/*
 * Reads lookup tables out of a DICOM image object and keeps each one as a plain int array along
 * with its descriptor values and data range. The static loaders fetch a sequence element by tag
 * from an XpDicomObject and walk its items. For each item, createLut passes the descriptor, data,
 * explanation and pixel representation to the four-argument constructor. The constructor turns
 * whichever array type arrived into int values, masking them to 16 bits when the pixel
 * representation is 0, and then scans the result once for its minimum and maximum. Every loader
 * returns null when the sequence is absent or is not an XjSequence.
 */
package com.ge.med.terra.jami;

import com.ge.med.idc.XjSeqItem;
import com.ge.med.idc.XjSequence;

/**
 * Describes a DICOM VOI LUT table
 * 
 */
public class DICOMLut
{
    /**
     * Taken from descriptor element 0, with 0 replaced by 65536, so it is never 0 after
     * construction.
     */
    private int                voiTableLength       = 0;
    private int                firstValueMapped     = 0;
    private int                numBits              = 0;
    /**
     * Stays null when the data object is null or is none of int[], Integer[], short[] or Short[];
     * minVal and maxVal then stay 0.
     */
    private int[]              lutdata              = null;
    private String             lutExplanation       = null;
    /**
     * The default of 1 is always overwritten by the constructor.
     */
    private int                pixelRepresentation  = 1;
    private int                minVal               = 0;
    private int                maxVal               = 0;


    /**
     * Delegates with an empty explanation string rather than null.
     */
    public DICOMLut(Object lut, Integer[] lutdescriptor, int pixelRep)
    {
        this(lut, lutdescriptor, pixelRep, "");
    } // DICOMLut



    /**
     * The descriptor must hold at least three elements (length, first mapped value, bit count), or
     * indexing throws.
     */
    public DICOMLut(Object lut, Integer[] lutdescriptor, int pixelRep, String explanation)
    {
        lutExplanation = explanation;
        voiTableLength = lutdescriptor[0].intValue();
        //----------------------------------------------------------------------
        // Per the DICOM spec, a table length of 0 signals 65536 entries.
        //----------------------------------------------------------------------

        if (voiTableLength == 0)
            voiTableLength = 65536;
        //----------------------------------------------------------------------

        firstValueMapped = lutdescriptor[1].intValue();
        numBits = lutdescriptor[2].intValue();
        pixelRepresentation = pixelRep;

        // The branches below differ only in element type; each produces a new int array except the
        // signed int[] case.
        if (lut instanceof int[])
        {
            if (pixelRepresentation == 0)
            {
                //------------------------------------------------------------------
                // Unsigned pixel representation: keep only the low 16 bits of
                // each entry so the values are read as unsigned shorts.
                //------------------------------------------------------------------

                int tempvals[] = (int[])lut;
                lutdata = new int[tempvals.length];

                for (int i = 0; i < tempvals.length; ++i)
                {
                    // Masking keeps the low 16 bits, so -1 becomes 65535 and 0x12345 becomes
                    // 0x2345.
                    lutdata[i] = tempvals[i] & 0xffff;
                }
            }
            else
            {
                // The caller's array is stored as is, so later changes to it by the caller show up
                // in getLutdata and no longer match minVal and maxVal.
                lutdata = (int[])lut;
            }
        }
        else if (lut instanceof Integer[])
        {
            Integer[] tempvals = (Integer[])lut;
            lutdata = new int[tempvals.length];

            if (pixelRepresentation == 0)
            {
                for (int i = 0; i < tempvals.length; ++i)
                {
                    // A null element throws a NullPointerException on intValue.
                    lutdata[i] = tempvals[i].intValue() & 0xffff;
                }
            }
            else
            {
                for (int i = 0; i < tempvals.length; ++i)
                {
                    lutdata[i] = (int)tempvals[i];
                }
            }
        }           
        else if (lut instanceof short[])
        {
            short tempvals[] = (short[])lut;
            lutdata = new int[tempvals.length];

            if (pixelRepresentation == 0)
            {
                for (int i = 0; i < tempvals.length; ++i)
                {
                    // A short is sign-extended when widened, so the mask is what turns (short) -1
                    // into 65535 instead of -1.
                    lutdata[i] = tempvals[i] & 0xffff;
                }
            }
            else
            {
                for (int i = 0; i < tempvals.length; ++i)
                {
                    // Signed case: the widening keeps the sign, so (short) -1 stays -1.
                    lutdata[i] = (int)tempvals[i];
                }
            }
        }
        else if (lut instanceof Short[])
        {
            Short[] tempvals = (Short[])lut;
            lutdata = new int[tempvals.length];

            if (pixelRepresentation == 0)
            {
                for (int i = 0; i < tempvals.length; ++i)
                {
                    lutdata[i] = tempvals[i].shortValue() & 0xffff;
                }  
            }
            else
            {
                for (int i = 0; i < tempvals.length; ++i)
                {
                    lutdata[i] = (int)tempvals[i].shortValue();
                }  

            }
        }         

        //----------------------------------------------------------------------
        // grab the range of reported pixel values --will need this all the time.
        //----------------------------------------------------------------------            
        if (lutdata != null)
        {
            // Seeding with the first entry needs a non-empty array; a zero-length one throws here.
            minVal = lutdata[0];
            maxVal = lutdata[0];
            for (int i = 1; i < lutdata.length; ++i)
            {
                if (lutdata[i] < minVal)
                    minVal = lutdata[i];
                            
                if (lutdata[i] > maxVal)
                    maxVal = lutdata[i];
            }
        }

    } // DICOMLut



    public int getVoiLength()
    {
        return voiTableLength;
    } // getVoiLength



    public int getFirstValueMapped()
    {
        return firstValueMapped;
    } // getFirstValueMapped



    public int getLastValueMapped()
    {
        // Inclusive end of the mapped range, for example first 0 and length 4096 gives 4095; a
        // descriptor length of 0 gives first plus 65535.
        return (firstValueMapped + voiTableLength - 1);
    } // getLastValueMapped



    public int getNumBits()
    {
        return numBits;
    } // getNumBits



    public int[] getLutdata()
    {
        // Returns the internal array itself, not a copy.
        return lutdata;
    } // getLutdata



    public String getLutExplanation()
    {
        return lutExplanation;
    } // getLutExplanation



    public int getPixelRepresentation()
    {
        return pixelRepresentation;
    } // getPixelRepresentation



    public int getMinVal()
    {
        return minVal;
    }  // getMinVal



    public int getMaxVal()
    {
        return maxVal;
    }  // getMaxVal



    /**
     * Builds the table from item idx of the sequence, or returns null when getItem yields no item.
     */
    private static DICOMLut createLut(XjSequence seq, int idx)
    {
        // Defaults to 0, which means unsigned masking, when the item carries no pixel
        // representation value; this differs from the field default of 1.
        int pixelRep = 0;

        XjSeqItem item = seq.getItem(idx);
        if (item != null)
        {
            Integer[] lutdescriptor = (Integer[])item.getValue(0x0028, 0x3002);
            //-----------------------------------------------------------------           
            // The LUT data may arrive as int[], Integer[], short[] or Short[].
            //-----------------------------------------------------------------
            Object lut = item.getValue(0x0028, 0x3006);
            String explanation = (String)item.getValue(0x0028, 0x3003);
            Object pixRepObj = item.getValue(0x0028, 0x0103);
            // The value must be an Integer when present, or the cast throws.
            if (null != pixRepObj)
                pixelRep = ((Integer)pixRepObj).intValue();

            return new DICOMLut(lut, lutdescriptor, pixelRep, explanation);
        }
        else
            return null;
    } // createLut



    /**
     * Returns one entry per sequence item, in item order.
     */
    public static DICOMLut[] loadVoiLuts(XpDicomObject mimg)
    {
        // Get sequence of VOI LUTs

        XpDicomElement voiLutSeq = new XpDicomElement(0x0028, 0x3010);
        // Clearing value first lets the check below tell whether getValue filled it in.
        voiLutSeq.value = null;
        mimg.getValue(voiLutSeq);
        if (voiLutSeq.value != null && voiLutSeq.value instanceof XjSequence)
        {
            XjSequence voilut = (XjSequence)voiLutSeq.value;
            int nItems =  voilut.getNumberOfItems();
            DICOMLut[] retvals = new DICOMLut[nItems];

            for (int i = 0; i < nItems; ++i) 
            {
                retvals[i] = DICOMLut.createLut(voilut, i);
                XpLog.info("###### DICOMLut: Loading DICOMLut: "+
                           "Explanation="+retvals[i].getLutExplanation()+" "+
                           "FirstValueMapped="+retvals[i].getFirstValueMapped()+" "+
                           "LastValueMapped="+retvals[i].getLastValueMapped()+" "+
                           "MinVal="+retvals[i].getMinVal()+" "+
                           "MaxVal="+retvals[i].getMaxVal()+" "+
                           "TableLength="+retvals[i].getVoiLength()+" "+
                           "NumBits="+retvals[i].getNumBits());
            }

            return retvals;
        }
        else
        {
            //-----------------------------------------------------------
            // -return null if tag not found, NOT an apparently empty
            // voi lut. Don't just return a empty array of DICOMLUTs!
            //-----------------------------------------------------------

            return (DICOMLut[])null;
        }
    } // loadVoiLuts



    /**
     * Copies each item's descriptor as stored, without turning a length of 0 into 65536 the way
     * the constructor does.
     */
    public static int[][] getVoiLUTDescriptors(XpDicomObject mimg)
    {
        // Get sequence of VOI LUTs

        XpDicomElement voiLutSeq = new XpDicomElement(0x0028, 0x3010);
        voiLutSeq.value = null;
        mimg.getValue(voiLutSeq);
        if (voiLutSeq.value != null && voiLutSeq.value instanceof XjSequence)
        {
            XjSequence voilut = (XjSequence)voiLutSeq.value;
            int nItems = voilut.getNumberOfItems();
            int[][] retvals = new int[nItems][];

            for (int i = 0; i < nItems; ++i)
            {
                XjSeqItem item = voilut.getItem(i);
                Integer[] descriptor = (Integer[])item.getValue(0x0028, 0x3002);
                // A fresh array per item, so callers may change the result without touching the
                // sequence.
                retvals[i] = new int[descriptor.length];
                for (int j = 0; j < descriptor.length; ++j)
                {
                    retvals[i][j] = descriptor[j].intValue();
                }
            }

            return retvals;
        }
        else
            return (int[][])null;
    } // getVoiLUTDescriptors



    /**
     * An entry is null when its item has no explanation value.
     */
    public static String[] getVoiLUTExplanations(XpDicomObject mimg)
    {
        // Get sequence of VOI LUTs

        XpDicomElement voiLutSeq = new XpDicomElement(0x0028, 0x3010);
        voiLutSeq.value = null;
        mimg.getValue(voiLutSeq);

        if (voiLutSeq.value != null && voiLutSeq.value instanceof XjSequence)
        {
            XjSequence voilut = (XjSequence)voiLutSeq.value;
            int nItems = voilut.getNumberOfItems();
            String[] retvals = new String[nItems];

            for (int i = 0; i < nItems; ++i)
            {
                XjSeqItem item = voilut.getItem(i);
                retvals[i] = (String)item.getValue(0x0028, 0x3003);
            }

            return retvals;
        }
        else
        {
            return null;
        }
    } // getVoiLUTExplanations



    //-----------------------------------------------------------------------
    // Only the table form of the modality LUT is handled here; the rescale
    // slope/intercept form is not considered.
    //-----------------------------------------------------------------------

    public static DICOMLut loadModalityLut(XpDicomObject mimg)
    {
        // Get sequence of modality LUTs
        XpDicomElement modLutSeq =
            new XpDicomElement(0x0028, 0x3000);
        modLutSeq.value = null;
        mimg.getValue(modLutSeq);

        // Only the first item of the sequence is used, even when there are more.
        if (modLutSeq.value != null && modLutSeq.value instanceof XjSequence)
        {
            XjSequence modlut = (XjSequence)modLutSeq.value;
            XpLog.info("###### DICOMLut: Found a Modality LUT table ");
            return DICOMLut.createLut(modlut, 0);
        }
        else
            return null;
    } // loadModalityLut


    
} // DICOMLut
