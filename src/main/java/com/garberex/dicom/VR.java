package com.garberex.dicom;

import com.garberex.log.JdtLogger;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectStreamException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Stores a data element.
 * It holds a Vector (val) with the values in it.
 * In principle each entry in the vector represents one value.
 */
class VR extends DataElement {
	/**
	 * The same undefined length in both widths: -1 as passed to writeInt32, and 4294967295 as
	 * returned by the unsigned 32-bit reads.
	 */
	private static final int UNDEFINED_LENGTH_INT = 0xffffffff;
	private static final long UNDEFINED_LENGTH_LONG = 0xffffffffl;
	private static final long serialVersionUID = 1L;
    /** Indicates a new sequence */
    final static int SEQ_NEW = 1;
    /** Indicates a sequence with an undefined length */
    final static int SEQ_UNDEFLEN = 2;
    /** Indicates a sequence with a defined length */
    final static int SEQ_DEFLEN = 3;
    /**
     * Result codes of readVR: whether the element is pushed into its DicomObject and whether
     * reading continues.
     */
    static final int PUSH_AND_CONTINUE = 1;
    static final int SKIP_AND_CONTINUE = 2;
    static final int PUSH_AND_STOP = 3;
    static final int SKIP_AND_STOP = 4;
    protected int headerLen = 0;// header is either 8 or 12 bytes long
    /** Indicate the state in which the length of the sequence is
     * in. The value is equal to SEQ_NEW (when created) */
    protected int seqLenState = SEQ_NEW;
    protected boolean readEncapsulated = false;
    protected transient JdtLogger log;
    
    

    /** Constructor of a VR object with no data elements.
     * @param dcm The DicomObject where this VR object belongs to */
    protected VR(final DicomObject dcm) {
        this.log = Jdt.getJdtLoggerFactory().getJdtLogger(VR.class);
        this.dcm = dcm;
        group = 0;
        element = 0;
        val = new Vector<>();
        dcm_type = DDict.tUN;// UNKOWN
        dataLen = 0;
        headerLen = 0;
    }

    /** Constructor of a VR. 
     * @param dcm The DicomObject where this VR object belongs to
     * @param g The group of the data element (for example 0008)
     * @param e The element of the data element (for example 0010)
     * @param dcm_t The type of the data element (for example the UI type) */
    protected VR(final DicomObject dcm, final int g, final int e, final int dcm_t) {
        this.log = Jdt.getJdtLoggerFactory().getJdtLogger(VR.class);
        this.dcm = dcm;
        group = g;
        element = e;
        dcm_type = dcm_t;
    }

    /** Constructor of a VR, which adds the first data element to the Vector.
     * @param dcm The DicomObject where this VR object belongs to
     * @param g The group of the data element (for example 0008)
     * @param e The element of the data element (for example 0010)
     * @param dcm_t The type of the data element (for example the UI type)
     * @param data The first data element to add to the Vector
     * @param data_l The length of this DataElement */
    protected VR(final DicomObject dcm, final int g, final int e, final int dcm_t, final Object data,
            final int data_l) {
        this.log = Jdt.getJdtLoggerFactory().getJdtLogger(VR.class);
        this.dcm = dcm;
        group = g;
        element = e;
        val = new Vector<>();
        dcm_type = dcm_t;
        val.addElement(data);
        dataLen = data_l;
        // Assumes the 8-byte header form.
        headerLen = 8;
    }
    
    
	/**
	 * The logger is transient, so it is recreated after deserialization.
	 */
	private Object readResolve() throws ObjectStreamException {
		log = Jdt.getJdtLoggerFactory().getJdtLogger(DicomObject.class);
		return this;
	} 

    /** Returns the DD type of the data element as looked up in the data
     * dictionary.
     * @return The DD type of the element */
    protected int getDDType() {
        return DDict.lookupDDict(group, element);
    }

    /** Writes the header (group, element, VR if explicit and length) of the data
     * element to the specified PrimitiveOutputStream. Group 0002 is always
     * written with explicit VR little endian.
     * @param os The output stream to write the VR to.
     * @param seqLengthOpt Indicates whether sequences must be written with
     *            undefined length, see mustWriteUndefLenSeq
     * @exception IOException If an I/O error has occurred in the stream
     * @exception DicomException If the transferSyntax is not implemented */
    protected void writeVRHeader(final PrimitiveOutputStream os, final int seqLengthOpt) throws IOException,
            DicomException {                
        printDebugMessage("VR.writeVRHeader", group, element);
        int transSyn = os.getTransferSyntax();
        int dlen = 0;
        final byte[] reserved = { 0, 0 };

        os.writeInt16(group);
        os.writeInt16(element);

        // file meta information is explicit VR little endian
        if (group == 2)
            transSyn = 8194;

        // Lengths above 2^31-1 become negative ints here and are written as their low 32 bits.
        dlen = (int) dataLen;

        // the dlen written initially depends on the vr type
        // if a vr has multiple values then some of the vr types
        // must have a dlen of -1
        if (dcm_type == DDict.tSQ && mustWriteUndefLenSeq(seqLengthOpt))
            dlen = UNDEFINED_LENGTH_INT;
        else if ((dcm_type == DDict.tOB || dcm_type == DDict.tOW || dcm_type == DDict.tOB_OW) && val.size() > 1)
            // OB elements are written with -1 to write out an OB element
            // with multiple values
            dlen = UNDEFINED_LENGTH_INT;
        else if (size() == 0)
            // no value
            dlen = 0;

        // implicit VR: 4 bytes length
        if (transSyn == 8193 || transSyn == 8227)
            os.writeInt32(dlen);
        else {
            // This overwrites dcm_type, so later calls and writes see the resolved OB or OW
            // instead of OB_OW.
            if (dcm_type == DDict.tOB_OW)
                dcm_type = selectOBOW(dcm, group, element, transSyn);
            
            checkOBOW(dcm, group, element, transSyn);
            final String typeDesc = DDict.getTypeName(dcm_type);
            
            // Only the first two characters of the type name go on the wire as the VR code.
            os.writeString(typeDesc.substring(0, 2));
            switch (dcm_type) {
                case DDict.tUN: // unkwown
                case DDict.tOB: // OB
                case DDict.tSQ: // SQ
                case DDict.tOB_OW: // OB or OW
                case DDict.tOW: // OW
                // Long-form VRs get two reserved zero bytes and a 4-byte length; all others take a
                // 2-byte length.
                case DDict.tUT: // UN
                case DDict.tOF: // UT
                    os.write(reserved);
                    os.writeInt32(dlen);
                    break;
                default:
                    os.writeInt16(dlen);
            }
        }
    }

    /** Writes the data elements of one sequence item to an output stream.
     * @param os The outputstream to write the item to
     * @param seq_item The sequence item to write
     * @param seqLengthOpt Indicates whether length of undefined length
     *            sequences must be encoded.
     * @param groupLengthOpt Indicates whether group lengths must be encoded.
     * @exception IOException If an I/O error has occurred in the stream
     * @exception DicomException If the transferSyntax is not implemented */
    private void writeSequenceItem(final MultiVROutputStream os, final DicomObject seq_item, final int seqLengthOpt,
            final int groupLengthOpt) throws IOException, DicomException {
        // Elements are written in the order enumerateVRs gives for this transfer syntax, with each
        // header written before its value.
        final Enumeration e = seq_item.enumerateVRs(os.getTransferSyntax(), seqLengthOpt, groupLengthOpt);
        VR vr;

        while (e.hasMoreElements()) {
            vr = (VR) e.nextElement();
            vr.writeVRHeader(os, seqLengthOpt);
            vr.writeVRData(os, seqLengthOpt, groupLengthOpt);
        }
    }

    // SEQLEN_UNDEFINED: always undefined length, SEQLEN_DEFINED: always defined length,
    // SEQLEN_KEEPANDUNDEF: undefined unless read with defined length,
    // SEQLEN_KEEPANDDEF: undefined only if read with undefined length
    private boolean mustWriteUndefLenSeq(int seqLengthOpt) {
        // A VR that was created rather than read keeps SEQ_NEW. KEEPANDUNDEF then writes it with
        // undefined length and KEEPANDDEF with defined length.
        if (seqLengthOpt == DicomWriter.SEQLEN_UNDEFINED)
            return true;
        else if (seqLengthOpt == DicomWriter.SEQLEN_DEFINED)
            return false;
        else if (seqLengthOpt == DicomWriter.SEQLEN_KEEPANDUNDEF)
            return (seqLenState != VR.SEQ_DEFLEN);
        else if (seqLengthOpt == DicomWriter.SEQLEN_KEEPANDDEF)
            return (seqLenState == VR.SEQ_UNDEFLEN);
        else
            throw new IllegalArgumentException("unknown seqLengthOpt");

    }
    
    protected boolean isEncapsulatedPixelData() {
    	if (group == 0x7FE0 && element == 0x0010 )
    	{
    		// Single-valued pixel data never counts as encapsulated, whatever the transfer syntax.
    		if (val.size() > 1)
    			return true;
    		else 
    			return false;
    	}	
    	else
    		return false;
    }

    /** Writes a sequence to an output stream as defined in PS 3.5 7.5.
     * @param os The outputstream to write the sequence to
     * @param seqLengthOpt value of the option on how to write sequence
     *            lengths
     * @param grouplengthOpt Indicates whether group lengths must be encoded.
     * @exception IOException If an I/O error has occurred in the stream
     * @exception DicomException If the transferSyntax is not implemented */
    private void writeSequence(final MultiVROutputStream os, final int seqLengthOpt, int grouplengthOpt)
            throws DicomException, IOException {
        // Uses the same option as writeVRHeader, so the length in the header and the layout
        // written here agree.
        if (mustWriteUndefLenSeq(seqLengthOpt)) {
            for (int i = 0; i < val.size(); i++) {
                DicomObject si = (DicomObject) val.elementAt(i);
                os.writeInt16(0xFFFE);
                os.writeInt16(0xE000);
                // Undefined-length layout: each item opens with (FFFE,E000) and length FFFFFFFF
                // and closes with (FFFE,E00D) and length 0. The sequence then ends with
                // (FFFE,E0DD) and length 0.
                os.writeInt32(UNDEFINED_LENGTH_INT);
                writeSequenceItem(os, si, seqLengthOpt, grouplengthOpt);
                os.writeInt16(0xFFFE);
                os.writeInt16(0xE00D);
                os.writeInt32(0);
            }
            os.writeInt16(0xFFFE);
            os.writeInt16(0xE0DD);
            os.writeInt32(0);
        } else {
            for (int i = 0; i < val.size(); i++) {
                DicomObject si = (DicomObject) val.elementAt(i);
                // Defined-length items carry no delimiters, and the sequence has no closing
                // delimiter. sequenceItemLength includes the 8-byte item tag and length, which the
                // item's length field excludes, hence the minus 8.
                os.writeInt16(0xFFFE);
                os.writeInt16(0xE000);
                // accept lengths greater than 2^31-1, users accept responsibility
                os.writeInt32((int) (LengthUtils.sequenceItemLength(si, os.getTransferSyntax(), seqLengthOpt,
                        grouplengthOpt) - 8));
                writeSequenceItem(os, si, seqLengthOpt, grouplengthOpt);
            }
        }
    }

    private void writeMultiValuedOBOW(final MultiVROutputStream os) throws IOException, DicomException {
        for (int i = 0; i < val.size(); i++) {
            // Every value must be a ByteArray. Each value becomes one item, and the run ends with
            // a sequence delimiter.
            final ByteArray frame = (ByteArray) val.elementAt(i);
            os.writeInt16(0xFFFE);
            os.writeInt16(0xE000);
            // Odd lengths are padded to even: a 5-byte frame is written with length 6 and one
            // trailing zero byte.
            final long length = frame.length() % 2 > 0 ? frame.length() + 1 : frame.length();
            // accept lengths greater than 2^31-1, users accept responsibility
            os.writeInt32((int) length);
            // An empty frame is written as an item with length 0 and no bytes.
            if (frame.length() != 0) {
                os.write(frame);
                if (frame.length() % 2 > 0)
                    os.write(0);
            }
        }
        os.writeInt16(0xFFFE);
        os.writeInt16(0xE0DD);
        os.writeInt32(0);
    }

    /** Writes the data value(s) of one data element. If there aren't any data
     * elements then nothing is written.
     * @param os The outputstream to write the data to
     * @param seqLengthOpt value of the option on how to write sequence
     *            lengths
     * @param groupLengthOpt Indicates whether group lengths must be encoded.
     * @exception IOException If an I/O error has occurred in the stream
     * @exception DicomException If the transferSyntax is not implemented */
    protected void writeVRData(final MultiVROutputStream os, final int seqLengthOpt, int groupLengthOpt)
            throws IOException, DicomException {
        switch (dcm_type) {
            case DDict.tOB: // OB
            case DDict.tOB_OW: // OB or OW
            case DDict.tOW: // OW
                // More than one value means the encapsulated form, matching the undefined length
                // that writeVRHeader writes in that case.
                if (val.size() > 1) {
                    printDebugMessage("VR.writeVRData <multi valued OW or OB>", group, element);
                    writeMultiValuedOBOW(os);
                } else if (val.size() == 1) {
                    printDebugMessage("VR.writeVRData <single valued OW or OB>", group, element);
                    // with GEPrivate syntax the pixeldata is written as big endian OW:
                    // we temporarely switch to ExplicitVRBigEndian to write the OWs correctly
                    int ts = os.getTransferSyntax();
                    if (( group == 0x7FE0 && element == 0x0010 ) &&  (ts == 8227) ) {
                        printDebugMessage("GEPrivate syntax: setting pixeldata to OW and temporarely switching to ExplicitVRBigEndian to read big endian OW pixel data", group, element);
                    	// dcm_type stays OW after this write.
                    	dcm_type = DDict.tOW;
                        // The switch covers only the value bytes; the header was already written
                        // with the stream's own syntax.
                        os.setTransferSyntax(8195);
                    }
                    
                    os.writeVRValues(val, dcm_type);
                    
                    if (( group == 0x7FE0 && element == 0x0010 ) &&  (ts == 8227) ) {
                        printDebugMessage("switching back to GEPrivate", group, element);
                        os.setTransferSyntax(8227);
                    }
                    
                }
                break;
            case DDict.tSQ: // SQ
                printDebugMessage("VR.writeVRData <sequence>", group, element);
                writeSequence(os, seqLengthOpt, groupLengthOpt);
                break;
            default:
                if (dataLen == 0 || size() == 0) {
                    printDebugMessage("VR.writeVRData <empty>", group, element);
                    // nothing to do here, there are no values or their length=0
                } else {
                    printDebugMessage("VR.writeVRData <normal>", group, element);
                    os.writeVRValues(val, dcm_type);
                }
                break;
        }
    }

    /** Reads the header and the value(s) of this element. VR.val will be a
     * Vector with the values in it. Elements of undefined length are read as
     * sequences, undefined length UN elements or encapsulated pixel data.
     * <p>
     * Result code is one of
     * 
    * <p> VR.PUSH_AND_CONTINUE: the newly read vr should be added to the object and we can continue <br/>
    * <p> VR.PUSH_AND_STOP: the newly read vr should be added to the object and we can stop <br/>
    * <p> VR.SKIP_AND_CONTINUE: the newly read vr *should not* be added to the object and we can continue<br/>
    * <p> VR.SKIP_AND_STOP: the newly read vr *should not* be added to the object and we can stop<br/>   
     * 
     * @param dcm The DicomObject the new VR will belong to
     * @param dicomReader The reader that is notified of the read events
     * @param is The inputStream to read the element from.
     * @param processPixelData If false, the pixel data element is skipped
     * @return The result code: stop/continue, skip or push
     * @exception IOException If an I/O error has occurred in the stream
     * @exception DicomException If the transferSyntax is not implemented */
    protected int readVR(final DicomObject dcm, final DicomReader dicomReader, final MultiVRInputStream is,
            final boolean processPixelData) throws IOException, DicomException {
        // Taken before the header, so the read event gets the element's starting offset.
        final long offset = is.getOffset();
        readVRHeader(is);
        if ((dataLen < 0) && (dataLen != UNDEFINED_LENGTH_LONG)) {
            final String s = "value length for tag " + DumpUtils.tagDescriptionString(group, element)
                    + " exceeds internal limit of 2^31-1, file probably corrupt";
            log.fatal(s);
            throw new DicomException(s);
        }
        // Pixel data is skipped without a read event. Undefined-length pixel data is walked
        // fragment by fragment, because its end is known only from the delimiter.
        if (!processPixelData && group == 0x7FE0 && element == 0x0010) {
            if (dataLen != UNDEFINED_LENGTH_LONG) {
            	// uncompressed pixeldata
            	is.skipBytes(dataLen);
            } else {
            	// compressed pixeldata
            	readCompressedPixelData(is);
            }
            return SKIP_AND_CONTINUE;
        }
        // skip sequence item delimiter, real size of item was set by read function
        if (group == 0xfffe && element == 0xe00d) {
            return SKIP_AND_CONTINUE;
        }

        TagReadEvent tre = dicomReader.fireAfterReadHeader(this, is, offset);
        if (tre == null || tre.getDataReadStatus() == 0) {
            ReadState readState = new ReadState();
            readVRData(dcm, dicomReader, is, readState);
            if (tre != null)
                tre = dicomReader.fireAfterReadData(tre);

            if (readState.isStopped())
                return PUSH_AND_STOP;
            else
                return (element != 0) ? ((tre != null && (tre.isStopReading()) ? PUSH_AND_STOP : PUSH_AND_CONTINUE))
                        : (tre != null && (tre.isStopReading()) ? SKIP_AND_STOP : SKIP_AND_CONTINUE);
        } else if (tre.getDataReadStatus() == 1) {
            // An undefined length can only be skipped by parsing the value's structure, since its
            // end is found only from a delimiter.
            if (dataLen == UNDEFINED_LENGTH_LONG)
                skipUndefinedLengthTag(dcm, dicomReader, is);
            else
                is.skipBytes(dataLen);
            // With status 1 the value bytes are skipped but the element is still pushed, holding a
            // zero length.
            dataLen = 0L;
            if (element != 0)
                return (tre.isStopReading()) ? PUSH_AND_STOP : PUSH_AND_CONTINUE;
            else
                return (tre.isStopReading()) ? SKIP_AND_STOP : SKIP_AND_CONTINUE;
        } else if (tre.getDataReadStatus() == 2) {
            if (tre.isStopReading())
                return SKIP_AND_STOP;
            else {
                if (dataLen == UNDEFINED_LENGTH_LONG)
                    skipUndefinedLengthTag(dcm, dicomReader, is);
                else
                    is.skipBytes(dataLen);
                return (SKIP_AND_CONTINUE);
            }
        } else if (tre.getDataReadStatus() == 3) {
            // Status 3, like any other status, returns without consuming the value bytes.
            return (tre.isStopReading()) ? SKIP_AND_STOP : SKIP_AND_CONTINUE;
        }
        return (tre.isStopReading()) ? SKIP_AND_STOP : SKIP_AND_CONTINUE;
    }

    /**
     * Consumes an undefined-length value whose read was declined. The types handled mirror those
     * readVRData accepts with undefined length.
     */
    private void skipUndefinedLengthTag(DicomObject dcm, DicomReader dicomReader, MultiVRInputStream is)
            throws DicomException, IOException {
        switch (dcm_type) {
            case DDict.tUN: // unkwown
                readUNVRUndefinedLength(dcm, dicomReader, is);
                break;
            case DDict.tOB: // OB
            case DDict.tOB_OW: // OB or OW
            case DDict.tOW: // OW
                readCompressedPixelData(is);
                break;
            case DDict.tSQ: // SQ
                readSequence(dcm, dicomReader, is, new ReadState());
                break;
            default:
                throw new DicomException("encountered illegal undefined length for VR: "
                        + DDict.getTypeCodeName(dcm_type));
        }
    }

    private boolean readVRHeader(final PrimitiveInputStream is) throws IOException, DicomException {
        long offset = is.getOffset(); // offset of this VR, used in the debug message
        int ts = is.getTransferSyntax();
        group = is.readUInt16();
        element = is.readUInt16();

        String tc = null;
        // file meta information is explicit VR little endian
        if (group == 2)
            ts = 8194;

        if (element == 0x0000)
            dcm_type = DDict.tUL;// special for group length
        else if (DDictBase.isPrivateTag(group, element)) {
            String creator = null;
            try {
                // The private creator sits in the same group at element (element >> 8); for
                // element 0x1010 that is 0x0010.
                creator = dcm.getString_ge(group, (element >> 8), 0);
                dcm_type = DDict.getTypeCode(group, element, creator);
            }
            catch (Throwable ex) {
                log.warn("Exception while getting private creator for private data element: " + ex);
                creator = null;
                dcm_type = DDict.getTypeCode(group, element);
            }
        } else if (DDictBase.isPrivateCreatorTag(group, element))
            dcm_type = DDict.tLO;// special for private creator
        else
            dcm_type = DDict.getTypeCode(group, element);

        // explicit VR unless the transfer syntax is one of the implicit ones
        readLength:
        if (ts != 8193 && ts != 8227) {
            tc = is.readString(2);
            // Item delimiters carry no VR, so these two bytes are not looked up as a VR code.
            if (group != 0xfffe || element != 0xe00d) {
                try {
                    dcm_type = DDict.getTypeCode(tc);
                } catch (DicomException ex) {
                    if (group == 2 && Jdt.isReadFileMetaImplicit()) {
                        // file meta information written with implicit VR:
                        // the two bytes read as VR are part of the length
                        is.unread(tc.getBytes());
                        dataLen = is.readUInt32AsLong();
                        headerLen = 8;
                        break readLength;
                    } else
                        throw ex;
                }
            }
            switch (dcm_type) {
                case DDict.tUN: // unkwown
                case DDict.tOB: // OB
                case DDict.tSQ: // SQ
                case DDict.tOW: // OW
                case DDict.tUT: // UN
                case DDict.tOF: // UT
                    // Long-form VRs have 2 reserved bytes after the VR code, then a 4-byte length:
                    // 4 + 2 + 2 + 4 = 12 header bytes.
                    is.skipBytes(2);
                    dataLen = is.readUInt32AsLong(); // accept lengths greater than
                    // 2^31-1, users accept
                    // responsibility
                    headerLen = 12;
                    break;
                default:
                    // Short form is tag, VR code and a 2-byte length: 4 + 2 + 2 = 8 header bytes.
                    dataLen = is.readUInt16();
                    headerLen = 8;
            }
            // With dictionary lookup enabled, an explicit UN is replaced by the dictionary type
            // for the tag.
            if (Jdt.isLookupDDict() && dcm_type == DDict.tUN) {
                dcm_type = DDict.getTypeCode(group, element);
            }
        } else {
            dataLen = is.readUInt32AsLong();// accept lengths greater than 2^31-1,
            // users accept responsibility
            headerLen = 8;
        }

        // Converting is.getTransferSyntax() to UID object might raise an exception for private transfer syntaxes
        try  { 
            StringBuffer sb = new StringBuffer(); 
            sb.append("VR.readVRHeader (ts: ");
            sb.append((UID.getUIDEntry(is.getTransferSyntax())).getValue());
            sb.append(") offset: ");
            sb.append(offset);
            sb.append(" length: ");
            sb.append(dataLen);
            if (tc != null) {
            	sb.append( " VR: ");
            	sb.append(tc);
            }
            printDebugMessage(sb.toString(), group, element);
        } catch (IllegalValueException e) {
            // ignore exception 
        }
        // Encapsulated pixel data is recognized here only by its undefined length.
        if ((group == 0x7FE0) && (element == 0x0010) && (dataLen == UNDEFINED_LENGTH_LONG)) {
            readEncapsulated = true;
        }

        return true;
    }

    /** Reads a sequence item that is not part of a sequence being read by
     * this VR.
     * @param dcm The DicomObject the item belongs to.
     * @param dicomReader The reader that is notified of the read events
     * @param multiVRin The inputStream to read from
     * @return The sequence item read
     * @exception IOException If an I/O error has occurred in the stream
     * @exception DicomException If a DICOM conformity error has occurred
     *                or the TS is not implemented */
    DicomObject readOrphanedSequenceItem(final DicomObject dcm, DicomReader dicomReader,
            final MultiVRInputStream multiVRin) throws IOException, DicomException {

        // The caller must already have read the item tag, because reading starts at the item
        // length.
        ReadState readState = new ReadState();
        return (readSequenceItem(dcm, dicomReader, multiVRin, readState));
    }

    private DicomObject readSequenceItem(final DicomObject dcm, DicomReader dicomReader,
            final MultiVRInputStream is, ReadState readState) throws IOException, DicomException {
        DicomObject item = new DicomObject(dcm);
        // The caller has already consumed the four-byte item tag, so subtracting 4 makes the
        // offset point at the tag itself.
        item.offset = is.getOffset() - 4;
        
        long len = is.readUInt32AsLong(); // accept lengths greater than 2^31-1, users accept responsibility

        if (len == UNDEFINED_LENGTH_LONG) {
            // item of undefined length, ended by an item delimiter
            item.setSeqItemLenState(DicomObject.SEQITEM_UNDEFLEN);
            boolean item_end = false;

            item.length = 0;

            while (!item_end) {
                VR vr = new VR(item);
                int rs = vr.readVR(item, dicomReader, is, true);
                if ((vr.group == 0xFFFE) && (vr.element == 0xE00D))
                    item_end = true;
                else {
                    // The ending delimiter is neither counted here nor pushed; the fixed 16 added
                    // after the loop stands for it.
                    item.length += vr.headerLen;
                    item.length += vr.dataLen;
                    if (rs == PUSH_AND_CONTINUE)
                        item.push(vr);
                    else if (rs == PUSH_AND_STOP) {
                        item.push(vr);
                        readState.setStopped(true);
                        // Stopping returns before the fixed 16 is added and before
                        // fireAfterReadSequenceItem, so a stopped item has a shorter length and
                        // fires no item event.
                        return (item);
                    }
                    else if (rs == SKIP_AND_STOP) {
                        readState.setStopped(true);
                        return item;
                    }

                }
            }
        }
        // item with defined length
        else {
            item.setSeqItemLenState(DicomObject.SEQITEM_DEFLEN);
            item.length = 0;
            long end = is.getOffset() + len;
            // The loop ends only when the offset lands exactly on end, so the elements must fill
            // the declared item length.
            while (is.getOffset() != end) {
                VR vr = new VR(item);
                int rs = vr.readVR(item, dicomReader, is, true);
                item.length += vr.headerLen;
                item.length += vr.dataLen;
                if (rs == PUSH_AND_CONTINUE)
                    item.push(vr);
                else if (rs == PUSH_AND_STOP) {
                    item.push(vr);
                    readState.setStopped(true);
                    return item;
                }
                else if (rs == SKIP_AND_STOP) {
                    readState.setStopped(true);
                    return item;
                }
            }
        }

        // 16 bytes for the item tag and length and the item delimiter tag and length
        item.length += 16;
        dicomReader.fireAfterReadSequenceItem(this, item, is);
        return item;
    }

    private Vector readSequence(final DicomObject dcm, DicomReader dicomReader, final MultiVRInputStream is, ReadState readState)
            throws DicomException, IOException {
        Vector seq = new Vector();
        DicomObject seq_item = null;

        if (dataLen != UNDEFINED_LENGTH_LONG) {
            // seq defined length (should be)
            seqLenState = VR.SEQ_DEFLEN;
            long end = is.getOffset() + dataLen;
            dataLen = 0;
            int tagg;
            int tage;
            while (is.getOffset() != end) {
                tagg = is.readUInt16();
                tage = is.readUInt16();
                if (tagg == 0xFFFE && tage == 0xE000) {
                    seq_item = readSequenceItem(dcm, dicomReader, is, readState);
                    if (seq_item != null) {
                        dataLen += seq_item.length;
                        seq.addElement(seq_item);
                        if (readState.isStopped())
                            break;
                    }
                }
            }
        }
        // sequence with undefined length
        else {
            seqLenState = VR.SEQ_UNDEFLEN;
            boolean seq_end = false;
            dataLen = 0;
            int tagg;
            int tage;
            while (!seq_end) {
                tagg = is.readUInt16();
                tage = is.readUInt16();
                if (tagg != 0xFFFE || tage != 0xE000) {
                    if ((tagg == 0xFFFE) && (tage == 0xE0DD)) {
                        // not a sequence item tag but sequence delimiter tag,
                        // move to next vr then.
                        is.skipBytes(4);
                        seq_end = true;
                    } else if (Jdt.isNoSeqDelim()) {
                        log.warn("unexpected tag read in private sequence of undefined length and seqdelim=true: unreading 4bytes and treating this as end of sequence");
                        // Unreading the element before the group puts the group back in front, so
                        // the next readVR starts at this tag.
                        is.unreadUInt16(tage);
                        is.unreadUInt16(tagg);
                        seq_end = true;
                    } else {
                        log.error("unexpected tag read in private sequence of undefined length and seqdelim=false: throwing exception");
                        throw new DicomException("Unexpected tag read: (" + tagg + "," + tage + ") at offset "
                                + is.getOffset());
                    }
                } else {
                	seq_item = readSequenceItem(dcm, dicomReader, is, readState);
                    if (seq_item != null) {
                        dataLen += seq_item.length;
                        seq.addElement(seq_item);
                        if (readState.isStopped())
                            break;
                    }
                }
            }
        }

        // dataLen no longer holds the length read from the stream. It becomes the sum of the item
        // lengths plus 8 for the header of the sequence, so two items of 30 and 50 bytes give 88.
        dataLen += 8;
        return seq;
    }
    
    private Vector readUNVRUndefinedLength(final DicomObject dcm, DicomReader dicomReader, final MultiVRInputStream is)
    		throws DicomException, IOException {
    	
    	Vector seq = new Vector();
        DicomObject seq_item = null;
        
        // first we read as Implicit VR 
        int orgts = is.getTransferSyntax(); 
        // Items of an undefined-length UN are read as implicit VR. The original syntax is restored
        // after the loop.
        is.setTransferSyntax(8193);
        
        // the first item tag makes this element a sequence
        boolean firstTime = true;
        boolean seq_end = false;
        dataLen = 0;
        int tagg;
        int tage;
        while (!seq_end) {
            tagg = is.readUInt16();
            tage = is.readUInt16();
            if (tagg == 0xFFFE && tage == 0xE000) {
            	// The first item tag turns this element into a sequence. If the delimiter comes
            	// first, the element stays UN with an empty vector.
            	if (firstTime) {
            		dcm_type = DDict.tSQ;
            		firstTime = false;
            	}
            	// Each item gets its own ReadState, so a stop requested inside an item does not
            	// end this loop.
            	seq_item = readSequenceItem(dcm, dicomReader, is, new ReadState());
                if (seq_item != null) {
                    dataLen += seq_item.length;
                    seq.addElement(seq_item);
                }
            } else if ((tagg == 0xFFFE) && (tage == 0xE0DD)) {
                // not a sequence item tag but sequence delimiter tag,
                // move to next vr then.
                is.skipBytes(4);
                seq_end = true;
            } else if (!Jdt.isNoSeqDelim()) {
                log.error("unexpected tag read in private sequence of undefined length and seqdelim=false: throwing exception");
                throw new DicomException("Unexpected tag read: (" + tagg + "," + tage + ") at offset "
                        + is.getOffset());
            } 
            else {
	        	log.warn("unexpected tag read in private sequence of undefined length and seqdelim=true: unreading 4bytes and treating this as end of sequence");
	            is.unreadUInt16(tage);
	            is.unreadUInt16(tagg);   
            	seq_end = true;
	         }                    
        } 
        dataLen += 8; // add 8 bytes for the header of the sequence 
        is.setTransferSyntax(orgts);
    	return seq;
    }
    
    private Vector readVRUndefinedLengthHelper(final MultiVRInputStream is)
    		throws DicomException, IOException {
    	Vector obar = new Vector();
    	dataLen = 0;
    	ByteArrayOutputStream bout = new ByteArrayOutputStream();
    	PrimitiveOutputStream primout = new PrimitiveOutputStream(bout);
    	primout.setTransferSyntax(is.getTransferSyntax());    	
    	int tagg;
        int tage;
        tagg = is.readUInt16();
        dataLen += 2;
        while (true) {
        	tage = is.readUInt16();        	
        	if (tagg == 0xFFFE && tage == 0xE0DD) {
        		// end of undefined length object
            	is.skipBytes(4);
            	dataLen-=2;
            	obar.addElement(bout.toByteArray());
            	break;           	
            } 
        	primout.writeInt16(tagg); 
        	dataLen += 2;
        	tagg = tage;  
        }        
        return obar;
    }

    private Vector readCompressedPixelData(final MultiVRInputStream is) throws DicomException, IOException {
    	Vector obar = new Vector();
        int tagg;
        int tage;
        long len;
        while (true) {
            tagg = is.readUInt16();
            tage = is.readUInt16();

            // Adds to dataLen 4 for each tag, 4 for each length and the fragment bytes. Two
            // fragments of 10 and 20 bytes plus the delimiter add 8 + 10 + 8 + 20 + 8 = 54.
            dataLen += 4;

            if (tagg == 0xFFFE && tage == 0xE0DD) {
                // end of undefined length object
                is.skipBytes(4);
                dataLen += 4;
                break;
            } else if (tagg != 0xFFFE || tage != 0xE000) {
                throw new DicomException("Unexpected tag encountered: (" + tagg + "," + tage + ").");
            }
            len = is.readUInt32();
            dataLen += 4;

            ByteArray byteArray = new ByteArray(len);
            is.readFully(byteArray);
            dataLen += len;		
            obar.addElement(byteArray);
        		            
        }
        return obar;
    }

    /** sometimes the padding of 0s is omitted in DA types --> this will 
     * fool the system since there depends on a dataLen of 8 for reading the type
     * this will result in dataLen problems
     * @param is The stream to check the next bytes of
     * @throws IOException If an I/O error has occurred in the stream
     */
    private void checkCorruptDAs(final MultiVRInputStream is) throws IOException {
        // Only a DA that declares exactly 8 bytes is checked.
        if (dcm_type == DDict.tDA && dataLen == 8) {
            printDebugMessage("Checking DA corruption for:", getGroup(), getElement());
            // At end of stream the value cannot be present, so the DA is treated as empty.
            if (is.available() == 0) {
                log.debug("0 bytes available in stream: -> resetting tag length to 0");
                dataLen = 0;
                return;
            }
            // check if next 8 bytes can be interpreted either as a tag or a 8 digit number 
            int nextGroup;
            int nextElem;
            // The mark covers the 8 bytes read below, so each reset returns to the start of the
            // value.
            is.mark(8);
            boolean knownTag = false;
            nextGroup = is.readUInt16();
            nextElem = is.readUInt16();
            // Integer.MAX_VALUE from the lookup means the tag is not in the dictionary, as the
            // debug messages show.
            if (DDict.lookupDDict(nextGroup, nextElem) != Integer.MAX_VALUE) {
                printDebugMessage("\t8 next bytes can be interpreted as a known tag", nextGroup, nextElem);
                knownTag = true;
            }
            else {
                printDebugMessage("\t8 next bytes can NOT be interpreted as a known tag", nextGroup, nextElem);
            } 
            is.reset();
            
            boolean illegalChar = false;
            byte[] buf = new byte[8];
            is.read(buf);
            for (int i = 0; i < buf.length; i++) {
                if (buf[i] < '0' || buf[i] > '9') {
                    printDebugMessage("\tfound non-numerical char for", getGroup(), getElement());
                    illegalChar = true;
                    break;
                }
            }
            if (!illegalChar) {
                printDebugMessage("\tall chars numerical for", getGroup(), getElement());
            }
            is.reset();
            
            // The length is zeroed only when the next bytes both look like a known tag and are not
            // all digits. The bytes stay in the stream to be read as the next element.
            if (knownTag && illegalChar) {
                log.debug("\t-> RESETTING length to 0");
                dataLen = 0;
            }
            else {
                log.debug("\t-> keeping tag as is");
            }
            
        }
        
    }
    
    private void readVRData(final DicomObject dcm, DicomReader dicomReader, final MultiVRInputStream is,
            ReadState readState) throws IOException, DicomException {
        
        /* there are some DICOMs which do not pad DA values. 
         * This among other things will make the parser stop reading the dicom 
         * into the pixels since he thinks that the length is 8 
         * containing just the first 8 bytes  
         */
        // adjust length if 0 bytes... we do that also if not interested in this element
        // checkCorruptDAs has to be switched on 
        if (Jdt.isFixDA()) {
            checkCorruptDAs(is);
        }

        // The zero-length test comes before the sequence test, so an empty sequence gets an empty
        // vector and keeps seqLenState at SEQ_NEW.
        if (dataLen == 0) {
            printDebugMessage("VR.readVRData <empty>", group, element);
            val = new Vector();
            return;
        } else if (dcm_type == DDict.tSQ) // sequence
        {
            printDebugMessage("VR.readVRData <sequence>", group, element);
            val = readSequence(dcm, dicomReader, is, readState);
            return;
        } else if (dataLen == UNDEFINED_LENGTH_LONG) {
            if (dcm_type == DDict.tUN) {
                printDebugMessage("VR.readVRData <type unknown and undefined length>", group, element);
                // undefined length type UN element: read as a sequence
                val = readUNVRUndefinedLength(dcm, dicomReader, is);
            } else if ((dcm_type == DDict.tOB) || (dcm_type == DDict.tOW) || (dcm_type == DDict.tOB_OW)) {
                // form pixeldataMulti or compressed scan data
                printDebugMessage("VR.readVRData <type OB or OW and undefined length>", group, element);
                val = readCompressedPixelData(is);
            } else
                // shouldn't be possible
                throw new DicomException("illegal type with undefined length: " + DDict.getTypeCode(dcm_type));
            
            return;
        }
        printDebugMessage("VR.readVRData <normal>", group, element);
        int ts = is.getTransferSyntax();        
        // if we have GEPrivate syntax and pixeldata
        // then we want to read this as OW and we temporarely switch to ExplicitVRBigEndian to read correctly
        if (( group == 0x7FE0 && element == 0x0010 ) &&  (ts == 8227) ) {
            printDebugMessage("GEPrivate syntax: setting pixeldata to OW and temporarely switching to ExplicitVRBigEndian to read big endian OW pixel data", group, element);
        	dcm_type = DDict.tOW;
            is.setTransferSyntax(8195);
        }
        
        try {
            val = is.readVRValues(dcm_type, dataLen);
        } catch (EOFException ex) {
            String s= "Encountered EOFException while reading data part of data element ";
            s = s + DumpUtils.tagString(group, element) + " with specified length: " + dataLen;
            s= s + ". Data Element will be added or not depending on value of Jdt property 'readincompletetag'"; 
            log.error(s);
            throw ex;
        }
        
        // and back... 
        if (( group == 0x7FE0 && element == 0x0010 ) &&  (ts == 8227) ) {
            printDebugMessage("switching back to GEPrivate", group, element);
            is.setTransferSyntax(8227);
        }        
    }

    private int selectOBOW(final DicomObject dcm, int group, int element, int ts) {

        int tag = DDict.lookupDDict(group, element);
        // calculate top level here
        boolean topLevel = (dcm.getParent() == null);
        // the transfer syntax is encapsulated if it is none of the native ones
        boolean encapTS = (ts != 8194 && ts != 8193 && ts != 8195);

        switch (tag) {
            case 1184: // pixeldata
                // top level pixeldata with an encapsulated transfer syntax is OB
                if (topLevel && encapTS) {
                    return 8;                    
                }                
                // if there is more than one value then it is OB
                // else if there is only 1 value it is written as OW
                if (val.size() > 1) {
                    // encapsulated data stream is always OB
                    return 8;
                }
                else {
                    return 24;
                }
            case Integer.MAX_VALUE :
                return 24;
            default:
                return 24;
        }

    }

    /**
     * Only logs a warning; dcm_type is left unchanged.
     */
    private void checkOBOW(final DicomObject dcm, int group, int element, int ts) {

        int tag = DDict.lookupDDict(group, element);
        // calculate top level here
        boolean topLevel = (dcm.getParent() == null);
        boolean encapTS = (ts != 8194 && ts != 8193 && ts != 8195);

        if (tag == 1184)
             if (topLevel && encapTS && dcm_type == DDict.tOW) {
                log.warn("Pixeldata in top-level Data Set must have VR OB when transfer syntax is encapsulated");
            }
    }
    
    /**
     * One ReadState is passed down through nested sequences and items, so a stop deep inside
     * unwinds every enclosing loop.
     */
    class ReadState {
        boolean stopped = false;

        public void setStopped(boolean b) {
            stopped = b;
        }

        public boolean isStopped() {
            return stopped;
        }
    }
    
    private void printDebugMessage(String msg, int g, int e) {
        log.debug(msg + " " + DumpUtils.tagDescriptionString(g, e));
    }
    
}
