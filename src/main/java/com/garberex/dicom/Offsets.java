/*
 * Computes byte offsets of elements and sequence items within the encoded form of a DicomObject,
 * walking its elements in order and summing each one's header and data lengths. When file is true,
 * counting starts after the 128-byte preamble, the DICM prefix and the file meta information,
 * which is sized with group lengths under transfer syntax 8194. Item positions rely on each item's
 * length field, which LengthUtils fills when it sizes the sequence, and on the headerLen and
 * dataLen of the enumerated elements.
 */
package com.garberex.dicom;

import com.garberex.log.JdtLogger;

import java.util.Enumeration;

public class Offsets {

    DicomObject dcm;

    /**
     * Logger
     */
    protected JdtLogger log = Jdt.getJdtLoggerFactory().getJdtLogger(Offsets.class);

    public Offsets(DicomObject dcm) {
        this.dcm = dcm;
    }

    public void updateSequenceItemOffsets(int ts, boolean seq_undef, boolean grouplens, boolean file) {
        long total = 0;

        if (file) {
            try {
                // A failure here is only logged, and sizing goes on with whatever meta information
                // is present.
                dcm.changeDICOMFileMetaInformation(ts);
            } catch (DicomException ex) {

				log.error("DicomException when changing file meta information", ex);
            }
            DicomObject fmi = dcm.getFileMetaInformation();

            // 128-byte preamble plus the "DICM" prefix
            if (fmi != null) {
                total = 132 + getSize(fmi, true, 8194, seq_undef);
            }
        }

        Enumeration en = dcm.enumerateVRs(grouplens, ts, seq_undef);

        while (en.hasMoreElements()) {
            VR vr = (VR) en.nextElement();

            total += vr.headerLen;

            if (vr.dcm_type == DDict.tSQ) {
                long itemslen = 0;

                for (int i = 0; i < vr.val.size(); i++) {
                    DicomObject item = (DicomObject) vr.val.elementAt(i);
                    // Each item starts after the sequence header and all earlier items: with a
                    // 12-byte header at 100 and items of 40 and 24 bytes, the items start at 112
                    // and 152.
                    item.offset = total + itemslen;
                    itemslen += item.length;
                }
            }
            total += vr.dataLen;
        }
    }

    public long calculateSize(boolean groupLengths, int transferSyntax, boolean seqUndefined) {
        return getSize(dcm, groupLengths, transferSyntax, seqUndefined);
    }

    private int getSize(DicomObject dcm, boolean grouplens, int ts, boolean seq_undef) {
        int size = 0;
        Enumeration e = dcm.enumerateVRs(grouplens, ts, seq_undef);

        while (e.hasMoreElements()) {
            VR vr = (VR) e.nextElement();
            size += vr.headerLen + vr.dataLen;
        }
        return size;
    }

    /**
     * Returns 0 when the element is absent, which is also the result for the first element when
     * file is false.
     */
    public long calculateOffset_ge(DicomObject d, int g, int e, int ts, boolean seq_undef, boolean grouplens, boolean file) {
        VR vr = d.getVR(g, e);
        long total = 0;

        if (vr == null) {
            return 0;
        }

        if (file) {
            try {
                d.changeDICOMFileMetaInformation(ts);
            } catch (DicomException ex) {
				log.error("DicomException while changing file meta information", ex);
            }

            DicomObject fmi = d.getFileMetaInformation();

            // 128-byte preamble plus the "DICM" prefix
            if (fmi != null) {
                total = 132 + getSize(fmi, true, 8194, seq_undef);
            }
        }

        Enumeration en = d.enumerateVRs(grouplens, ts, seq_undef);

        while (en.hasMoreElements()) {
            vr = (VR) en.nextElement();

            // Stops before adding the target's own size, so the result is where its header begins:
            // after elements of 8+10 and 12+4 bytes, the third starts at 34.
            if ((vr.group == g) && (vr.element == e)) {
                break;
            }
            total += vr.dataLen + vr.headerLen;
        }

        return total;
    }

    public long calculateOffset_ge(int g, int e, int ts, boolean seq_undef, boolean grouplens, boolean file) {
        return calculateOffset_ge(dcm, g, e, ts, seq_undef, grouplens, file);
    }

    // calculate offset of a data element in this DicomObject
    public long calculateOffset(int dct, int ts, boolean seq_undef, boolean grouplens, boolean file) {
        int g = DDict.getGroup(dct);
        int e = DDict.getElement(dct);

        return calculateOffset_ge(g, e, ts, seq_undef, grouplens, file);
    }

    // calculate offset of the i-th SequenceItem within a sequence.
    public long calculateOffset(int seq, int i, int ts, boolean seq_undef, boolean grouplens, boolean file) {
        long off = calculateOffset(seq, ts, seq_undef, grouplens, file);
        VR vr = dcm.getVR(DDict.getGroup(seq), DDict.getElement(seq));

        // An index past the last item, or an element that is not a sequence, gives 0.
        if (i >= vr.val.size()) {
            return 0;
        }

        if (vr.dcm_type != DDict.tSQ) {
            return 0;
        }
        // Skips the sequence header, then adds the lengths of the items before item i.
        off += vr.headerLen;

        for (int j = 0; j < i; j++) {
            off += ((DicomObject) vr.val.elementAt(j)).length;
        }

        return off;
    }

    public long calculateOffset(int seq, int i, int dct, int ts, boolean seq_undef, boolean grouplens, boolean file) {
        long off = calculateOffset(seq, i, ts, seq_undef, grouplens, file);

        VR vr = dcm.getVR(DDict.getGroup(seq), DDict.getElement(seq));
        DicomObject sequence = (DicomObject) vr.val.elementAt(i);
        // 8 bytes for the item tag and length, then the position within the item, counted without
        // group lengths or the file prefix.
        off += 8 +
                calculateOffset_ge(sequence, DDict.getGroup(dct), DDict.getElement(dct), ts, seq_undef,
                false, false);
        return off;
    }
}
