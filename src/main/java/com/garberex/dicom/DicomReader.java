package com.garberex.dicom;

import com.garberex.log.JdtLogger;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Vector;

/**
 * A <code>DicomReader</code> reads a
 * {@link com.garberex.dicom.DicomObject DicomObject} from an input stream
 * (usually a file). If the stream starts with a DICOM file meta information
 * header, it is read and its transfer syntax is used to decode the dataset
 * that follows.
 * <p>
 * Listeners can be registered with the interfaces {@link TagReadListener},
 * {@link TagRead2Listener} and {@link SequenceItemReadListener}; they receive a
 * {@link TagReadEvent TagReadEvent} or
 * {@link SequenceItemReadEvent SequenceItemReadEvent} while the stream is
 * read.
 * 
 */

public class DicomReader {

    protected JdtLogger log = Jdt.getJdtLoggerFactory()
            .getJdtLogger(DicomReader.class);

    // --------------------------------------

    /*
     * A map from Integer objects (dataelement keys) and null to Lists of
     * TagReadListener instances. Null indicates the list to listeners
     * interested in all data elements.
     */
    private HashMap tagReadListeners = new HashMap();

    /** Add a tagReadListener to read events of tag instance tag . */
    public void addTagReadListener(TagReadListener listener, int tag) {
        // The int-tag overloads split the tag with DDict and reuse the group/element overload, so
        // both forms register under the same key.
        addTagReadListener(listener, DDict.getGroup(tag), DDict.getElement(tag));
    }

    /**
     * Add a tagReadListener to read events of tag instance
     * ("group","element").
     */
    public synchronized void addTagReadListener(TagReadListener listener,
            int group, int element) {
        // Key is group * 0xFFFF + element, e.g. (0x0010,0x0010) gives 16 * 65535 + 16 = 1048576.
        // Removal and the fire methods compute the key the same way, so a change here must be made
        // in all of them or listeners stop matching.
        Integer key = new Integer(group * 0xFFFF + element);
        Vector v = (Vector) tagReadListeners.get(key);
        if (v == null) {
            v = new Vector();
            tagReadListeners.put(key, v);
        }
        // A listener added twice is stored twice and called twice per event; each remove call
        // takes out one occurrence.
        v.add(listener);
    }

    /** Add a tagReadListener to read events of all tags. */
    public synchronized void addTagReadListener(TagReadListener listener) {
        // The null key holds the wildcard listeners; HashMap accepts null as a key.
        Vector v = (Vector) tagReadListeners.get(null);
        if (v == null) {
            v = new Vector();
            tagReadListeners.put(null, v);
        }
        v.add(listener);
    }

    /** Remove a tagReadListener from tag read events of tag instance tag . */
    public synchronized void removeTagReadListener(TagReadListener listener,
            int tag) {
        removeTagReadListener(listener, DDict.getGroup(tag), DDict
                .getElement(tag));
    }

    /**
     * Remove a tagReadListener from tag read events of tag instance
     * ("group","element").
     */
    public synchronized void removeTagReadListener(TagReadListener listener,
            int group, int element) {
        Integer key = new Integer(group * 0xFFFF + element);
        Vector v = (Vector) tagReadListeners.get(key);
        // Removing from a tag that never had listeners does nothing.
        if (v == null) {
            return;
        }
        v.remove(listener);
    }

    /** Remove a tagReadListener from tag read events of all tags. */
    public synchronized void removeTagReadListener(TagReadListener listener) {
        Vector v = (Vector) tagReadListeners.get(null);
        if (v == null) {
            return;
        }
        v.remove(listener);
    }

    // ------------------------------------------------------------

    /*
     * A map from Integer objects (dataelement keys) and null to Lists of
     * SequenceItemReadListener instances. Null indicates the list to
     * listeners interested in all data elements.
     */
    private HashMap sequenceItemReadListeners = new HashMap();

    /**
     * Add a sequenceItemReadListener to read events of tag instance tag seq .
     */
    public void addSequenceItemReadListener(SequenceItemReadListener listener,
            int tag) {
        addSequenceItemReadListener(listener, DDict.getGroup(tag), DDict
                .getElement(tag));
    }

    /**
     * Add a sequenceItemReadListener to read events of tag instance
     * ("group","element").
     */
    public synchronized void addSequenceItemReadListener(
            SequenceItemReadListener listener, int group, int element) {
        // Same key formula as for tag read listeners, kept in a separate map.
        Integer key = new Integer(group * 0xFFFF + element);
        Vector v = (Vector) sequenceItemReadListeners.get(key);
        if (v == null) {
            v = new Vector();
            sequenceItemReadListeners.put(key, v);
        }
        v.add(listener);
    }

    /** Add a sequenceItemReadListener to read events of all tags. */
    public synchronized void addSequenceItemReadListener(
            SequenceItemReadListener listener) {
        Vector v = (Vector) sequenceItemReadListeners.get(null);
        if (v == null) {
            v = new Vector();
            sequenceItemReadListeners.put(null, v);
        }
        v.add(listener);
    }

    /**
     * Remove a sequenceItemReadListener from tag read events of tag instance
     * tag seq
     */
    public synchronized void removeSequenceItemReadListener(
            SequenceItemReadListener listener, int tag) {
        removeSequenceItemReadListener(listener, DDict.getGroup(tag), DDict
                .getElement(tag));
    }

    /**
     * Remove a sequenceItemReadListener from tag read events of tag instance
     * ("group","element").
     */
    public synchronized void removeSequenceItemReadListener(
            SequenceItemReadListener listener, int group, int element) {
        Integer key = new Integer(group * 0xFFFF + element);
        Vector v = (Vector) sequenceItemReadListeners.get(key);
        if (v == null) {
            return;
        }
        v.remove(listener);
    }

    /** Remove a sequenceItemReadListener from tag read events of all tags. */
    public synchronized void removeSequenceItemReadListener(
            SequenceItemReadListener listener) {
        Vector v = (Vector) sequenceItemReadListeners.get(null);
        if (v == null) {
            return;
        }
        v.remove(listener);
    }

    // ------------------------------------------------------------

    /**
     * Create a <code>DicomReader</code> object.
     */
    public DicomReader() {
    }

    // ------------------------------------------------------------

    /**
     * Reads a <code>DicomObject</code>. The contents of the
     * <code>DicomObject</code> are read from the stream <code>in</code>.
     * 
     * @param in
     *            The underlying stream for the Dicom Object
     * @return The <code>DicomObject</code>.
     */

    public DicomObject read(InputStream in) throws IOException, DicomException {
        // Pixel data is read by default.
        return read(in, true);
    }

    /**
     * Reads a <code>DicomObject</code>. The contents of the
     * <code>DicomObject</code> are read from the stream <code>in</code>.
     * 
     * 
     * @param in
     *            The underlying stream for the Dicom Object
     * @param transfersyntax
     *            transfer syntax of the dataset in in
     * @param readpixels
     *            set to true for processing all the tags, set to false for not
     *            processing the tag VR/LEN fields of the pixel data.
     * @return The <code>DicomObject</code>.
     */
    public DicomObject read(InputStream in, int transfersyntax,
            boolean readpixels) throws IOException, DicomException {

        DicomObject dcm = new DicomObject();

        // No preamble check and no meta header here; the stream must start directly with a dataset
        // encoded in transfersyntax.
        MultiVRInputStream multiVRIn = new MultiVRInputStream(in);
        readDICOMStream(dcm, multiVRIn, transfersyntax, readpixels);

        return dcm;
    }

    /**
     * Reads a <code>DicomObject</code>. The contents of the
     * <code>DicomObject</code> are read from the stream <code>in</code>.
     * 
     * @param in
     *            The underlying stream for the Dicom Object
     * @param readpixels
     *            <code>true</code> to read the pixel data, <code>false</code>
     *            otherwise
     * @return The read <code>DicomObject</code>
     */
    public DicomObject read(InputStream in, boolean readpixels)
            throws IOException, DicomException {
        DicomObject dcm = new DicomObject();

        read(dcm, in, readpixels);

        return dcm;
    }

    /**
     * Read a valid DICOM item from the stream <code>in</code>
     * 
     * @param in
     *            an {@link InputStream} that starts with an encoded DICOM item,
     *            beginning with the item tag (FFFE,E000).
     * @param transferSyntax
     *            an UID constant denoting the transfer syntax of the sequence
     *            item
     * @return the read DICOM item
     */
    public DicomObject readSequenceItem(InputStream in, int transferSyntax)
            throws IOException, DicomException {
        MultiVRInputStream multiVRin = new MultiVRInputStream(in);

        multiVRin.setTransferSyntax(transferSyntax);

        // The item tag is consumed here, so readOrphanedSequenceItem continues from the bytes
        // after it.
        int group = multiVRin.readUInt16();
        int element = multiVRin.readUInt16();

        // Anything other than an item tag is rejected before any further byte is read.
        if (group != 0xFFFE || element != 0xE000) {
            throw new DicomException(
                    "illegal value for group,element tag, expecting (FFFE,E000)");
        }

        // Create a dummy dicom object for the VR construction

        DicomObject parent = new DicomObject();
        VR vr = new VR(parent);

        // The dummy parent is discarded; only the item is returned.
        return vr.readOrphanedSequenceItem(parent, this, multiVRin);
    }

    /**
     * Fire the event after the tag header has been read. Return the event if
     * any listener was notified, or null if there were no listeners.
     */
    TagReadEvent fireAfterReadHeader(DataElement dataElement, InputStream in,
            long offset) {

        boolean hasListeners = false;

        TagReadEvent e = new TagReadEvent(dataElement, in, offset);
        Vector v;

        // fire wildcard listeners

        v = (Vector) tagReadListeners.get(null);
        // Wildcard listeners run before tag-specific ones, so a listener registered both ways gets
        // the event twice.
        if (v != null && v.size() > 0) {
            hasListeners = true;
            // size() is read on every pass, so a listener appended to this list during dispatch is
            // called in the same pass.
            for (int i = 0; i < v.size(); i++) {
                ((TagReadListener) v.get(i)).afterHeader(e);
            }
        }

        // fire tag instance listeners

        Integer key = new Integer(dataElement.getGroup() * 0xFFFF
                + dataElement.getElement());

        v = (Vector) tagReadListeners.get(key);
        if (v != null && v.size() > 0) {
            hasListeners = true;
            for (int i = 0; i < v.size(); i++) {
                ((TagReadListener) v.get(i)).afterHeader(e);
            }
        }

        return hasListeners ? e : null; // Was fired at least once
    }

    /**
     * Fire the event after the tag data has been read (and possibly has been
     * assigned) to all TagRead2Listener instances. Return the event if any
     * such listener was notified, or null otherwise.
     */
    TagReadEvent fireAfterReadData(TagReadEvent e) {

        boolean hasListeners = false;
        Vector v;

        // fire wildcard listeners

        v = (Vector) tagReadListeners.get(null);

        if (v != null && v.size() > 0) {

            for (int i = 0; i < v.size(); i++) {

                // Only listeners that also implement TagRead2Listener get afterData. Plain
                // TagReadListeners in the same list are passed over and do not count toward the
                // return value.
                if (TagRead2Listener.class.isAssignableFrom(v.get(i).getClass())) {
                    hasListeners = true;
                    ((TagRead2Listener) v.get(i)).afterData(e);
                }
            }
        }

        // fire tag instance listeners

        Integer key = new Integer(e.getGroup() * 0xFFFF + e.getElement());

        v = (Vector) tagReadListeners.get(key);
        if (v != null && v.size() > 0) {

            for (int i = 0; i < v.size(); i++) {

                if (TagRead2Listener.class.isAssignableFrom(v.get(i).getClass())) {
                    hasListeners = true;
                    ((TagRead2Listener) v.get(i)).afterData(e);
                }
            }
        }

        return hasListeners ? e : null; // Was fired at least once
    }

    /**
     * Fire the event that a sequence item has been read.
     */
    void fireAfterReadSequenceItem(DataElement dataElement,
            DicomObject sequenceItem, MultiVRInputStream in) {

	boolean hasListeners = false;

	SequenceItemReadEvent e = new SequenceItemReadEvent(dataElement,
		sequenceItem, in);
	Vector v;

	// fire wildcard listeners

	v = (Vector) sequenceItemReadListeners.get(null);
	if (v != null && v.size() > 0) {
	    for (int i = 0; i < v.size(); i++) {
		hasListeners = true;
		((SequenceItemReadListener) v.get(i)).afterSequenceItem(e);
	    }
	}

	// fire tag instance listeners

	Integer key = new Integer(dataElement.getGroup() * 0xFFFF
		+ dataElement.getElement());

	v = (Vector) sequenceItemReadListeners.get(key);
	if (v != null && v.size() > 0) {
	    for (int i = 0; i < v.size(); i++) {
		hasListeners = true;
		((SequenceItemReadListener) v.get(i)).afterSequenceItem(e);
	    }
	}
    }

    /**
     * Reads an optional preamble and file meta header, then the dataset, into dcm. process is
     * handed to readVR for every dataset element.
     */
    void read(DicomObject dcm, InputStream in, boolean process)
            throws IOException, DicomException {

        InputStream bis;
        // We need a stream that supports marking to check
        // if this might be a dicom file or not.
        // If the stream already supports marking it is used as is.
        if (in.markSupported())
            bis = in;
        else
            bis = new BufferedInputStream(in);

        // Mark the stream so it can then be reset
        bis.mark(256);
        // See if this is a valid dicom file
        // If the check fails for any reason
        // we assume it isn't a valid dicom file.
        boolean df;
        // The mark limit of 256 must stay at least 132, the number of bytes checkIfDicomFile
        // consumes, or the reset below may fail.
        try {
            df = checkIfDicomFile(bis);
        } catch (Exception e) {
            // Any exception, not only a short stream, makes the input count as a bare dataset.
            df = false;
        }

        // Reset the stream to the previously set mark
        bis.reset();

        // Wraps the reset stream, so readHeader reads the preamble again from the first byte.
        MultiVRInputStream multiVRInputStream = new MultiVRInputStream(bis);

        // read the file, with or without header
        if (df) {
            // -1 means an element in the meta group asked to stop. dcm then holds only the meta
            // information read so far, and no dataset is read.
            long offset = readHeader(dcm, multiVRInputStream);
            if (offset == -1)
                return;
            // 8193 is only a fallback here. readDICOMStream replaces it with the syntax named in
            // dcm's file meta information whenever that is present.
            readDICOMStream(dcm, multiVRInputStream, 8193,
                    process);
        } else {
            // Without the DICM marker the dataset is decoded as 8193, unless dcm already carries
            // file meta information.
            readDICOMStream(dcm, multiVRInputStream, 8193,
                    process);
        }
    }

    /**
     * Check if the given stream starts with a DICOM file header: a 128 byte
     * preamble, followed by the 4 bytes "DICM".
     * 
     * @param f
     *            The stream to be checked as a DICOM file
     * @return "true" if there is DICM at 128th position
     */
    public boolean checkIfDicomFile(InputStream f) throws IOException,
            DicomException {

        byte[] preamble = new byte[128];
        byte[] hdr = new byte[4];

        DataInputStream is = new DataInputStream(f);
        // Consumes 132 bytes from f and does not reset it; callers that need those bytes must mark
        // before and reset after. A stream shorter than 132 bytes returns false, while other
        // IOExceptions propagate.
        try {
            is.readFully(preamble);
            is.readFully(hdr);
        } catch (EOFException ex) {
            log.warn("EOFException before reading 132 bytes: not a DICOM file");
            return false;
        }
        if ((new String(hdr)).equals("DICM"))
            return true;
        else
            return false;
    }

    void readDICOMStream(DicomObject dcm, MultiVRInputStream multiVRIn,
            int ts, boolean process) throws IOException, DicomException {
        log.debug("DicomObject.readDICOMStream.");

        // File meta information, as set by readHeader, takes precedence over the ts argument. An
        // unrecognised UID falls back to 8192.
        DicomObject filemetainfo = dcm.getFileMetaInformation();
        if (filemetainfo != null) {
            try {
                ts = UID.getUIDEntry(filemetainfo.getS(31)
                        .trim()).getConstant();
            } catch (UnknownUIDException e) {
                ts = 8192;
            }
        }

        multiVRIn.setTransferSyntax(ts);

        // Types are adjusted only after all tags are read, only on the top-level dataset and only
        // for syntaxes 8193 and 8227. Sequence items are not touched here.
        readTags(dcm, multiVRIn, process);

        // see whether we need to adjust some data element types of
        // the top level data set

        if (ts == 8193
                || ts == 8227)
            adjustTypes(dcm);
    }

    /**
     * Reads the preamble, the DICM marker and all leading group 2 elements into a new file meta
     * object on dcm. Returns the stream offset where the dataset starts, or -1 when an element
     * read asked to stop.
     */
    long readHeader(DicomObject dcm, MultiVRInputStream multiVRIn)
            throws IOException, DicomException {

        log.debug("DicomObject.readHeader.");

        // read the 128 byte preamble and store
        byte[] preamble = new byte[128];
        byte[] hdr = new byte[4];

        // Always read header using Explicit Little Endian
        multiVRIn.setTransferSyntax(8194);

        // The preamble is kept in dcm so that DicomWriter.writeHeader can write it out again.
        multiVRIn.readFully(preamble);
        dcm.setPreamble(preamble);

        // check DICOM header
        multiVRIn.readFully(hdr);
        // readHeader checks the marker itself because it can be called without checkIfDicomFile.
        // Here a mismatch throws instead of returning false.
        if (hdr[0] != 'D' || hdr[1] != 'I' || hdr[2] != 'C' || hdr[3] != 'M') {
            throw new DicomException(
                    "Not a valid DICOM file: missing DICM characters at offset 128");
        }

        // Read & add meta information group
        DicomObject filemetainfo = new DicomObject();
        dcm.setFileMetaInformation(filemetainfo);

        // Stays 8192 unless a recognised transfer syntax UID is found in the meta group.
        int futureTS = 8192; // set later on from the transfer syntax UID

        while (true) {
            VR vr = new VR(filemetainfo);

            // Read tag, but do not (yet) read value
            int group = multiVRIn.readUInt16();
            // The group is pushed back so readVR reads the complete tag. On break the first
            // dataset tag is left unread for readTags.
            multiVRIn.unreadUInt16(group); // push back that parcel
            if (group != 0x0002) {
                break; // start reading real data set
            }

            // Meta elements are always read with process set to true.
            int readState = vr.readVR(filemetainfo, this, multiVRIn, true);

            // there are some special elements in group 2 wrt to
            // transfer syntax, take care
            if (vr.getGroup() == 2) {
                // A stop state inside the meta group aborts the whole read; see the -1 check in
                // read.
                if (!handleVR(filemetainfo, vr, readState)) {
                    return -1;
                }
                // After element 16 of group 2, the transfer syntax UID stored under key 31 decides
                // how the dataset is decoded. It is applied only after the loop, so the rest of
                // group 2 is still read in the header syntax.
                if (vr.getGroup() == 2 && vr.getElement() == 16) {
                    try {
                        String s = filemetainfo.getS(31);
                        if (s == null)
                            throw new DicomException(
                                    "missing Transfer Syntax UID data element in file meta information");
                        futureTS = UID.getUIDEntry(s.trim()).getConstant();
                    } catch (UnknownUIDException e) {
                        futureTS = 8192;
                    }
                }
            } else {
                // An element read outside group 2 belongs to the dataset: it goes into dcm and
                // ends the meta loop.
                if (!handleVR(dcm, vr, readState)) {
                    return -1;
                }
                break;
            }
        }

        // set transfer syntax and start reading real data set
        multiVRIn.setTransferSyntax(futureTS);

        return multiVRIn.getOffset();
    }

    /**
     * Reads elements until end of stream or a stop state.
     */
    void readTags(DicomObject dcm, MultiVRInputStream is, boolean process)
            throws IOException, DicomException {

        while (true) {
            VR vr = new VR(dcm);
            int readState;
            try {
                // An EOFException from readVR, even in the middle of an element, ends the dataset
                // without error. Elements pushed before it remain in dcm.
                readState = vr.readVR(dcm, this, is, process);
            } catch (EOFException e) {
                return;
            }

            if (!handleVR(dcm, vr, readState)) {
                return;
            }
        }
    }

    // Push the VR if needed; returns whether reading should continue.
    private boolean handleVR(DicomObject dcm, VR vr, int readState) {
        // States: PUSH_AND_CONTINUE keeps the element and continues, SKIP_AND_CONTINUE drops it and
        // continues, PUSH_AND_STOP keeps it and stops, SKIP_AND_STOP and any other value drop it
        // and stop.
        switch (readState) {
        case VR.PUSH_AND_CONTINUE:
            dcm.push(vr);
            return true;
        case VR.SKIP_AND_CONTINUE:
            return true;
        case VR.PUSH_AND_STOP:
            dcm.push(vr);
            return false;
        case VR.SKIP_AND_STOP:
            return false;
        default:
            return false;
        }
    }

    private boolean adjustTypes(DicomObject dcm) {

        boolean b = false;

        b = adjustToOW(dcm, 1184);

        b = adjustToOW(dcm, 1505);

        b = adjustToOW(dcm, 498);
        b = adjustToOW(dcm, 499);
        b = adjustToOW(dcm, 500);
        b = adjustToOW(dcm, 501);
        b = adjustToOW(dcm, 502);
        b = adjustToOW(dcm, 503);

        // Covers the 64 repeating groups 0x6000-0x603F and 0x5000-0x503F. Element 0x3000 of each
        // is retyped.
        for (int g = 0; g < 0x40; g++) {
            b = adjustType(dcm, 0x6000 + g, 0x3000,
                    24);
            b = adjustType(dcm, 0x5000 + g, 0x3000,
                    8);

            // Element 0x200C follows element 0x2002 of the same group. It gets 24, the type
            // adjustToOW uses, when 0x2002 holds the Integer 0. Otherwise it gets 8, also when
            // 0x2002 is absent or has no value.
            VR vr = dcm.getVR(0x5000 + g, 0x2002);

            if (vr != null && vr.getValue() != null
                    && ((Integer) vr.getValue()).intValue() == 0) {
                b = adjustType(dcm, 0x5000 + g, 0x200C,
                        24);
            } else {
                b = adjustType(dcm, 0x5000 + g, 0x200C,
                        8);
            }
        }

        return b;
    }

    // Adjust the given tag to VR type OW
    private boolean adjustToOW(DicomObject dcm, int dct) {
        int group = DDict.getGroup(dct);
        int element = DDict.getElement(dct);
        return adjustType(dcm, group, element, 24);
    }

    private boolean adjustType(DicomObject dcm, int group, int element,
            int vrtype) {

        VR vr = dcm.getVR(group, element);

        // Only elements still typed 22 are changed. Absent elements and elements with another type
        // are left as they are and yield false.
        if (vr != null && vr.dcm_type == DDict.tOB_OW) {
            vr.dcm_type = vrtype;
            return true;
        } else {
            return false;
        }
    }

}
