package com.garberex.dicom;

import com.garberex.log.JdtLogger;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * A <code>DicomWriter</code> writes a {@link DicomObject dcmobj}, usually to a
 * file or to memory. There are two major ways of writing a
 * <code>DicomObject</code>: writing data only, or writing a DICOM file meta
 * information header followed by the DICOM data.<BR>
 * <BR>
 * <b>dicomfile parameter:</b> Specify a value of <code>true</code> for the
 * parameter <code>dicomfile</code> if you want to write the dataset as a DICOM
 * file (meta header will be present); specify <code>false</code> if you only
 * want to write the dataset itself.<BR>
 * <br>
 * <b>grouplenOpt:</b> This parameter controls how group lengths are computed.<br>
 * <ul>
 * <li>{@link #GRPLEN_NONE #GRPLEN_NONE}- do not write group lengths<br>
 * <li>{@link #GRPLEN_ALL #GRPLEN_ALL}- compute group lengths for all groups<br>
 * <li>{@link #GRPLEN_KEEP GRPLEN_KEEP} - keep group lengths that have been read
 * from the DICOM stream. Be aware it is by no means guaranteed that the group
 * length tags are ok.
 * </ul>
 * <br>
 * <b>seq_undef:</b> will embed a sequence with undefined length<br>
 */
public class DicomWriter {

    /** Do not modify or write group lengths. */
    public static final int GRPLEN_NONE = 1;

    /** Compute group length from actual tag encountered. */
    public static final int GRPLEN_ALL = 2;

    /** Keep group lengths from DicomObject as is. */
    public static final int GRPLEN_KEEP = 3;

    /** Write data only to dataSet. */
    public static final int DCMFILE_NO = 0x1005;

    /** Write DICOM file meta information and data set. */
    public static final int DCMFILE_YES = 0x1006;

    /** Generate DICOM file meta information from transfer syntax. */
    public static final int DCMFILE_GENERATE = 0x1007;

    /** Emit sequences with undefined length. */
    public static final int SEQLEN_UNDEFINED = 0x2008;

    /** Emit sequences with defined length. */
    public static final int SEQLEN_DEFINED = 0x2009;

    /** Keep sequence length from dcmobj. */
    public static final int SEQLEN_KEEPANDUNDEF = 0x2010;

    /** Keep sequence length from dcmobj. */
    public static final int SEQLEN_KEEPANDDEF = 0x2011;

    // --------------------------------------

    protected JdtLogger log = Jdt.getJdtLoggerFactory()
            .getJdtLogger(DicomWriter.class);

    /**
     * Keys use the same group * 0xFFFF + element formula as DicomReader. The null key holds
     * listeners for all tags.
     */
    private Map tagWriteListeners = new HashMap();

    /** Add a TagWriteListener to write events of tag instance tag . */
    public void addTagWriteListener(TagWriteListener listener, int tag) {
        addTagWriteListener(listener, DDict.getGroup(tag), DDict.getElement(tag));
    }

    /**
     * Add a TagWriteListener to write events of tag instance
     * ("group","element").
     */
    public synchronized void addTagWriteListener(TagWriteListener listener,
            int group, int element) {
        Integer key = computeListenerKey(group, element);
        Vector v = (Vector) tagWriteListeners.get(key);
        if (v == null) {
            v = new Vector();
            tagWriteListeners.put(key, v);
        }
        // A listener added twice is called twice per event.
        v.add(listener);
    }

    /** Add a TagWriteListener to write events of all tags. */
    public synchronized void addTagWriteListener(TagWriteListener listener) {
        Vector v = (Vector) tagWriteListeners.get(null);
        if (v == null) {
            v = new Vector();
            tagWriteListeners.put(null, v);
        }
        v.add(listener);
    }

    /** Remove a tagWriteListener from tag write events of tag instance tag . */
    public synchronized void removeTagWriteListener(TagWriteListener listener,
            int tag) {
        removeTagWriteListener(listener, DDict.getGroup(tag), DDict
                .getElement(tag));
    }

    /**
     * Remove a tagWriteListener from tag write events of tag instance
     * ("group","element").
     */
    public synchronized void removeTagWriteListener(TagWriteListener listener,
            int group, int element) {
        Vector v = (Vector) tagWriteListeners.get(computeListenerKey(group,
                element));
        if (v == null) {
            return;
        }
        v.remove(listener);
    }

    /** Remove a tagWriteListener from tag write events of all tags. */
    public synchronized void removeTagWriteListener(TagWriteListener listener) {
        Vector v = (Vector) tagWriteListeners.get(null);
        if (v == null) {
            return;
        }
        v.remove(listener);
    }

    /**
     * Fire the event before the tag data is to be written. Return the event if
     * any listener was notified, or null if there were no listeners.
     */
    TagWriteEvent fireBeforeData(DataElement dataElement, OutputStream os,
            long offset) {

        boolean hasListeners = false;

        TagWriteEvent e = new TagWriteEvent(dataElement, os, offset);
        Vector v;

        // fire wildcard listeners

        v = (Vector) tagWriteListeners.get(null);
        // Wildcard listeners run before tag-specific ones. Both get the same event object, so a
        // status set by one is seen by the next.
        if (v != null && v.size() > 0) {
            hasListeners = true;
            for (int i = 0; i < v.size(); i++) {
                ((TagWriteListener) v.get(i)).beforeHeader(e);
            }
        }

        // fire tag instance listeners

        v = (Vector) tagWriteListeners.get(computeListenerKey(dataElement));
        if (v != null && v.size() > 0) {
            hasListeners = true;
            for (int i = 0; i < v.size(); i++) {
                ((TagWriteListener) v.get(i)).beforeHeader(e);
            }
        }

        return hasListeners ? e : null; // Was fired at least once
    }

    /**
     * Compute the map entry key for the given DataElement.
     */
    private Integer computeListenerKey(DataElement dataElement) {
        return computeListenerKey(dataElement.getGroup(), dataElement
                .getElement());
    }

    /**
     * Compute the map entry key for the given group/element pair.
     */
    private Integer computeListenerKey(int g, int e) {
        // For (0x0008,0x0016) this gives 8 * 65535 + 22 = 524302.
        return new Integer(g * 0xFFFF + e);
    }

    // --------------------------------------

    /**
     * Creates a <code>DicomWriter</code>.
     */
    public DicomWriter() {
        super();
    }

    /**
     * Writes this <code>DicomObject</code> onto an <code>OutputStream</code>.
     * 
     * @param dcm
     *            The <code>DicomObject</code>
     * @param out
     *            The <code>OutputStream</code>
     * @param dicomfile
     *            Whether the <code>DicomObject</code> is written as a DICOM
     *            file or as a data set.
     */

    public void write(DicomObject dcm, OutputStream out, boolean dicomfile)
            throws DicomException, IOException {

        // This value is read before the call below. When it was null it stays null, the lookup
        // throws, and ts falls back to 8193.
        DicomObject filemetainfo = dcm.getFileMetaInformation();

        if (dicomfile && filemetainfo == null) {
            dcm.changeDICOMFileMetaInformation(8193);
        }

        int ts;

        try {
            // Any failure, including a missing or unknown UID, yields 8193.
            ts = UID.getUIDEntry(filemetainfo.getS(31))
                    .getConstant();
        } catch (Exception e) {
            ts = 8193;
        }

        // Defaults for sequence lengths and group lengths come from Jdt.
        write(dcm, out, dicomfile, ts,
              Jdt.isWriteDefaultUndefLenSequences(),
              Jdt.isWriteDefaultGroupLengths());
    }


    /**
     * Writes this <code>DicomObject</code> onto an <code>OutputStream</code>.
     * 
     * @param dcm
     *            The <code>DicomObject</code>
     * @param out
     *            The <code>OutputStream</code>
     * @param dicomfile
     *            Whether the <code>DicomObject</code> is written as a DICOM
     *            file or not
     * @param transfersyntax
     *            Flags the transfer encoding to be either implicit or explicit,
     *            little endian or big endian
     * @param seq_undef
     *            Whether sequences will be written with undefined length
     */
    public void write(DicomObject dcm, OutputStream out, boolean dicomfile,
            int transfersyntax, boolean seq_undef) throws DicomException,
            IOException {
        // Group lengths are always computed in this overload.
        write(dcm, out, dicomfile, transfersyntax, seq_undef, true);
    }

    /**
     * Writes this <code>DicomObject</code> onto an <code>OutputStream</code>.
     * 
     * @param dcm
     *            The <code>DicomObject</code>
     * @param out
     *            The <code>OutputStream</code>
     * @param dicomfile
     *            Whether the <code>DicomObject</code> is written as a DICOM
     *            file or not
     * @param transfersyntax
     *            Flags the transfer encoding to be either implicit or explicit,
     *            little endian or big endian
     * @param seq_undef
     *            Whether sequences will be written with undefined length
     * @param grouplens
     *            Whether group lengths will be computed and written
     */
    public void write(DicomObject dcm, OutputStream out, boolean dicomfile,
            int transfersyntax, boolean seq_undef, boolean grouplens)
            throws DicomException, IOException {

        int seqLengthOpt = seq_undef ? SEQLEN_UNDEFINED : SEQLEN_DEFINED;
        int groupLengthOpt = grouplens ? GRPLEN_ALL : GRPLEN_NONE;

        if (dicomfile) {

            // Existing file meta information is kept. transfersyntax only builds new meta
            // information when none exists, and writeFile then writes in the syntax named by the
            // meta object.
            if (dcm.getFileMetaInformation() == null) {
                dcm.changeDICOMFileMetaInformation(transfersyntax);
            }

            writeFile(dcm, out, seqLengthOpt, groupLengthOpt);

        } else {
            writeDataSet(dcm, out, transfersyntax, seqLengthOpt, groupLengthOpt);
        }
    }

    /**
     * Writes a <code>DicomObject</code> as a DICOM file. The transfer syntax
     * is obtained from the file meta information of the <code>DicomObject</code>.
     */
    public void writeFile(DicomObject dcm, OutputStream out, int seqLengthOpt,
            int groupLengthOpt) throws DicomException, IOException {

        checkOptions(seqLengthOpt, groupLengthOpt);

        DicomObject meta = dcm.getFileMetaInformation();
        if (meta == null) {
            throw new DicomException(
                    "Cannot write DICOM file: no meta information object specified in DicomObject");
        }
        // Checked before the lookup, so a missing UID gives its own error message.
        if (meta.getSize(31) <= 0) {
            throw new DicomException(
                    "Cannot write DICOM file: transfer syntax missing in file meta information");
        }
        String s = null;
        int ts;
        try {
            s = (String) meta.get(31);
            ts = UID.getUIDEntry(s).getConstant();
        } catch (UnknownUIDException e) {
            throw new DicomException(
                    "Cannot write DICOM file: unknown transfer syntax '" + s
                            + "'");
        }

        // If a listener stops writing during the meta group, -1 is returned and the dataset is not
        // written.
        long offset = writeHeader(dcm, out);
        if (offset >= 0) {
            // Dataset offsets continue from the offset where the meta group ended.
            writeTags(dcm, out, ts, seqLengthOpt, groupLengthOpt, offset);
        }
    }

    /**
     * Writes a <code>DicomObject</code> as a DICOM dataset (without file meta
     * information)
     * 
     * @param dcm
     *            The <code>DicomObject</code> to write
     * @param out
     *            The <code>OutputStream</code> to write the object to
     * @param transferSyntax
     *            The UID constant indicating the transfersyntax to use in
     *            writing this <code>DicomObject</code>.
     * @param seqLengthOpt
     *            Flag indicating whether sequences will be written with defined
     *            length or with undefined length.
     * @param groupLengthOpt
     *            Flag indicating how group lengths are handled.
     */
    public void writeDataSet(DicomObject dcm, OutputStream out,
            int transferSyntax, int seqLengthOpt, int groupLengthOpt)
            throws DicomException, IOException {

        checkOptions(seqLengthOpt, groupLengthOpt);

        // For a bare dataset, offsets seen by listeners start at 0.
        writeTags(dcm, out, transferSyntax, seqLengthOpt, groupLengthOpt, 0);
    }

    // Check if options are within legal range.
    private void checkOptions(int seqLengthOpt, int groupLengthOpt) {
        // These range checks rely on the numeric order of the constants; a new option must fall
        // inside the bounds.
        if (groupLengthOpt < GRPLEN_NONE || groupLengthOpt > GRPLEN_KEEP) {
            throw new IllegalArgumentException(
                    "Illegal value for groupOpt");
        }
        if (seqLengthOpt < SEQLEN_UNDEFINED || seqLengthOpt > SEQLEN_KEEPANDDEF) {
            throw new IllegalArgumentException(
                    "Illegal value for seqLengthOpt");
        }
    }

    // ------------------------------------------------------------

    /*
     * Writes the DICOM file header: preamble, "DICM" and the file meta
     * information group.
     */

    long writeHeader(DicomObject dcm, OutputStream f) throws IOException,
            DicomException {

        log.debug("DicomObject.writeHeader.");

        byte[] buffer;

        // Write 128 byte preamble. If none given, write zeros.

        if ((buffer = dcm.getPreamble()) == null) {
            // With no preamble in dcm, 128 zero bytes are written.
            buffer = new byte[128];
        }
        // Only checked with assertions enabled; otherwise a preamble of any length is written as
        // is.
        assert buffer != null && buffer.length == 128;

        f.write(buffer);

        // Write "DICM".

        f.write('D');
        f.write('I');
        f.write('C');
        f.write('M');

        // Write meta-information group always in Explicit VR Little Endian.

        long offset = writeTags(
        /* filemetainfo = */dcm.getFileMetaInformation(), f,
                8194,
                SEQLEN_DEFINED, GRPLEN_ALL, 132);

        // The meta group always uses defined sequence lengths and computed group lengths, whatever
        // options the caller gave for the dataset. Its offsets start after the preamble and "DICM".
        return offset;
    }

    /**
     * @param dcm
     * @param out
     * @param transferSyntax
     *            transfer syntax in which this DICOM dataset is to be written.
     * @param seqLengthOpt
     * @param groupLengthOpt
     * @param startOffset
     *            stream offset at which writing starts
     * @return file position after the dataset has been written to, or -1 if
     *         a listener stopped writing.
     * @throws IOException
     * @throws DicomException
     */
    long writeTags(DicomObject dcm, OutputStream out, int transferSyntax,
            int seqLengthOpt, int groupLengthOpt, long startOffset)
            throws IOException, DicomException {
        log.debug("DicomObject.writeTags.");

        // Offsets reported to listeners start at startOffset.
        MultiVROutputStream os = new MultiVROutputStream(out, startOffset);

        os.setTransferSyntax(transferSyntax);

        Enumeration e = dcm.enumerateVRs(transferSyntax, seqLengthOpt,
                groupLengthOpt);

        while (e.hasMoreElements()) {

            VR vr = (VR) e.nextElement();

            // Fire a write event. The listeners of this event can use
            // it to prematurely stop writing, or advance the stream
            // or write their own data. Also, they can indicate by
            // the returned event status how to handle default behaviour
            // of this iteration.

            TagWriteEvent event = fireBeforeData(vr, os, os.getOffset());

            // Shall we write default behaviour?

            if (event == null || event.getDataWriteStatus() == 0) {
                // Status 0, or no listener at all, writes the element normally. Any other status
                // leaves writing the element to the listener.
                vr.writeVRHeader(os, seqLengthOpt);
                vr.writeVRData(os, seqLengthOpt, groupLengthOpt);
            }  
            else if ((event != null)
                   && (event.getDataWriteStatus() == 3)) {
               // Skipping with status 3 is refused under GRPLEN_ALL, because the group lengths
               // written would no longer match the elements in the output.
               if (groupLengthOpt == GRPLEN_ALL) {
                  throw new DicomException(
                        "cannot skip tag when writing grouplengths");
               }
            }
              
            // Checked after the element is handled, so with default behaviour the current element
            // has already been written before -1 is returned.
            if (event != null && event.isStopWriting()) {
                return -1;
            }
        }

        // Everything ready

        return os.getOffset();
    }
}
