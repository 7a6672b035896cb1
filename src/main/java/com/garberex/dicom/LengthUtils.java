/*
 * Computes the encoded byte size of DICOM data elements, so a writer can fill in length fields and
 * offsets before any bytes are written. calculateHeaderLength gives the size of the tag/VR/length
 * header for a type and transfer syntax. calculateDataLength gives the size of the value, and for
 * nested sequences it recurses through sequenceLength and sequenceItemLength. Sequence and item
 * sizes depend on the sequence-length option, which chooses between defined lengths and undefined
 * lengths closed by delimiter items. sequenceLength also stores each item's size in that item's
 * length field, so those fields are current only after the enclosing sequence has been sized.
 */
package com.garberex.dicom;

import java.util.Enumeration;
import java.util.Vector;

/**
 * methods that calculate the length of an element in bytes. For calculation of
 * the length of a dataelement, add header length and data length.
 */
class LengthUtils
{

    /**
     * Rounds up to an even count, because values are padded to even length; 7 becomes 8 and 8
     * stays 8.
     */
    private static long addOneIfOdd(long n)
    {
        if ((n & 0x1) == 0x1)
        {
            return n + 1;
        }
        return n;
    }

    /**
     * A backslash sits between each pair of values, so n values need n-1 delimiter bytes and an
     * empty vector needs none.
     */
    private static int delimLength(Vector val)
    {
        if (val.size() > 0)
        {
            return val.size() - 1;
        }
        return 0;
    } // delimLength

    /**
     * Sums the raw byte[] lengths; every element must be a byte[] or the cast fails.
     */
    private static int byteLength(Vector val)
    {
        int len = 0;

        for (int i = 0; i < val.size(); i++)
        {
            len += ((byte[]) val.elementAt(i)).length;
        }
        return len;
    }

    private static long byteArrayLength(Vector val)
    {
        long len = 0;

        for (int i = 0; i < val.size(); i++)
        {
            len += ((ByteArray) val.elementAt(i)).length();
        }
        return len;
    }

    /**
     * The result is the item's own header, plus its delimiter when undefined, plus the header and
     * data length of every element it enumerates under the same options.
     */
    static long sequenceItemLength(DicomObject si, int ts, int seqLengthOpt,
            int groupLengthOpt)
    {
        long len = 0;

        // length of sequenceItems header
        if (seqLengthOpt == DicomWriter.SEQLEN_UNDEFINED)
        {
            // 8 bytes hold the item tag and length, and 8 more hold the item delimiter that
            // follows an undefined-length item.
            len = 16;
        }
        else if (seqLengthOpt == DicomWriter.SEQLEN_DEFINED)
        {
            len = 8;
        }
        else if (seqLengthOpt == DicomWriter.SEQLEN_KEEPANDDEF)
        {
            // Under KEEPANDDEF, new items and items that already had a defined length get 8; every
            // other state keeps its undefined form and gets 16.
            if (si.getSeqItemLenState() != DicomObject.SEQITEM_NEW
                    && si.getSeqItemLenState() != DicomObject.SEQITEM_DEFLEN)
            {
                len = 16;
            }
            else
            {
                len = 8;
            }
        }
        else if (seqLengthOpt == DicomWriter.SEQLEN_KEEPANDUNDEF)
        {
            // KEEPANDUNDEF is the reverse: new and undefined-length items get 16 and all others
            // get 8. An option not matched here leaves the header at 0.
            if (si.getSeqItemLenState() == DicomObject.SEQITEM_NEW
                    || si.getSeqItemLenState() == DicomObject.SEQITEM_UNDEFLEN)
            { // written undefined earlier
                len = 16;
            }
            else
            {
                len = 8;
            }
        }

        // enumerate all items in SequenceItem
        Enumeration e = si.enumerateVRs(ts, seqLengthOpt, groupLengthOpt);
        while (e.hasMoreElements())
        { // loop over all VRs in SequenceItem
            VR vr = (VR) e.nextElement();
            len += calculateHeaderLength(vr.dcm_type, ts);
            len += calculateDataLength(vr, vr.dcm_type, ts, seqLengthOpt,
                    groupLengthOpt); // length of each elem in Sequence
        }
        return len;
    }

    private static long sequenceLength(Vector val, int ts, int seqLengthOpt,
            int groupLengthOpt)
    {
        long len = 0;

        for (int i = 0; i < val.size(); i++)
        {
            // for each SequenceItem in Sequence
            DicomObject item = (DicomObject) (val.elementAt(i));
            // The size is stored on the item so Offsets can later place items by adding up the
            // lengths of earlier items.
            item.length = sequenceItemLength(item, ts, seqLengthOpt,
                    groupLengthOpt);
            //length of each Item in Sequence
            len += item.length;
        }
        return len;
    }

    /**
     * Adds only the bytes the sequence's own length field does not cover: 8 for the sequence
     * delimiter when undefined, nothing when defined. SEQ_NEW follows the option's default, and an
     * unknown state or option throws.
     */
    private static int sequenceHeaderLength(int seqLenState, int seqLengthOpt)
    {
        final int DEFINEDLENGTH = 0;
        final int UNDEFINEDLENGTH = 8;

        if (seqLengthOpt == DicomWriter.SEQLEN_DEFINED)
        {
            return DEFINEDLENGTH;
        }
        else if (seqLengthOpt == DicomWriter.SEQLEN_UNDEFINED)
        {
            return UNDEFINEDLENGTH;
        }
        else if (seqLengthOpt == DicomWriter.SEQLEN_KEEPANDDEF)
        {
            if (seqLenState == VR.SEQ_NEW || seqLenState == VR.SEQ_DEFLEN)
            {
                return DEFINEDLENGTH;
            }
            else if (seqLenState == VR.SEQ_UNDEFLEN)
            {
                return UNDEFINEDLENGTH;
            }
            throw new IllegalArgumentException(
                    "illegal constant for seqLenState");
        }
        else if (seqLengthOpt == DicomWriter.SEQLEN_KEEPANDUNDEF)
        {
            if (seqLenState == VR.SEQ_DEFLEN)
            {
                return DEFINEDLENGTH;
            }
            else if (seqLenState == VR.SEQ_NEW
                    || seqLenState == VR.SEQ_UNDEFLEN)
            {
                return UNDEFINEDLENGTH;
            }
            throw new IllegalArgumentException(
                    "illegal constant for seqLenState");
        }
        throw new IllegalArgumentException("illegal constant for seqLenState");
    }

    private static int encapsulatedPixelHeaderLength(Vector val)
    {
        // One 8-byte header per fragment plus 8 for the closing delimiter, so three fragments give
        // 8 + 24 = 32.
        return 8 + val.size() * 8;
    }

    private static int floatArrayForOFLength(Vector val)
    {
        int len = 0;

        for (int i = 0; i < val.size(); i++)
        {
            // OF values are 32-bit floats, 4 bytes each.
            len += ((float[]) val.elementAt(i)).length * 4;
        }
        return len;
    }

    static long calculateDataLength(VR vr, int dcm_type, int ts,
            int seqLengthOpt, int groupLengthOpt)
    {
        // any type; fixed length; governed by dcm_type:
        int fix = DDict.getTypeFixed(dcm_type);

        // Fixed-size types are neither delimited nor padded: with a fixed size of 2, three values
        // give 6.
        if (fix != 0)
        { // VR holds fixed length type
            return (fix * vr.val.size());
        }

        int len = 0;

        switch (dcm_type)
        {

            case DDict.tOF:
                len = floatArrayForOFLength(vr.val);
                break;
            case DDict.tUN:
            case DDict.tOB:
            case DDict.tOB_OW:
            case DDict.tOW:
                if (vr.isEncapsulatedPixelData())
                {
                    // Encapsulated data adds all fragment bytes to their headers, then pads the
                    // total to even.
                    return addOneIfOdd(byteArrayLength(vr.val)
                            + encapsulatedPixelHeaderLength(vr.val));
                }
                // Plain OB/OW/UN values hold a single ByteArray, so only the first element counts;
                // an empty vector gives 0.
                return (vr.val.size() > 0) ? addOneIfOdd(((ByteArray) vr.val
                        .elementAt(0)).length()) : 0;
            case DDict.tSQ:
                // The items plus any sequence delimiter, padded to even.
                return addOneIfOdd(sequenceLength(vr.val, ts, seqLengthOpt,
                        groupLengthOpt)
                        + sequenceHeaderLength(vr.seqLenState, seqLengthOpt));
            case DDict.tUI:
            case DDict.tAE:
            case DDict.tLO:
            case DDict.tSH:
            case DDict.tCS:
            case DDict.tDA:
            case DDict.tDT:
            case DDict.tLT:
            case DDict.tPN:
            case DDict.tIS:
            case DDict.tDS:
            case DDict.tAS:
            case DDict.tST:
            case DDict.tUT:
            case DDict.tTM:
                len = byteLength(vr.val);
                break;

            default:
                len = byteLength(vr.val);
        } // switch

        // delimiters
        len += delimLength(vr.val);
        // For strings, "AB" and "CD" give 4 bytes plus 1 delimiter = 5, padded to 6, which is what
        // MultiVROutputStream writes for the same value.
        return addOneIfOdd(len);
    } // calculateDataLength

    static int calculateHeaderLength(int dcm_type, int ts)
    {
        // For transfer syntax codes 8193 and 8227 every header is 8 bytes; for any other code the
        // listed types take a 12-byte header and all others 8.
        if (ts != 8193 && ts != 8227)
        {
            switch (dcm_type)
            {
                case DDict.tUN:
                case DDict.tOB:
                case DDict.tSQ:
                case DDict.tOB_OW:
                case DDict.tOW:
                case DDict.tUT:
                case DDict.tOF:
                    return 12;
                default:
                    return 8;
            }
        }
        return 8;
    }
}
