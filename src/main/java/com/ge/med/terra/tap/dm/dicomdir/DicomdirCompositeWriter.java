package com.ge.med.terra.tap.dm.dicomdir;

import com.ge.med.terra.tap.Tap;
import com.ge.med.terra.tap.util.dicom.DicomCharSet;
import com.ge.med.terra.tap.util.dicom.dicomParser;
import com.ge.med.terra.tap.util.dicom.tagValue;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;

/**
 * Responsible for writing new Directory Records for the provided Composite
 */
public class DicomdirCompositeWriter {
	private static final char MULTI_DELIM_CHAR = '\\';
	private static final String[] PARENT_TYPES = { "PATIENT", "STUDY", "SERIES" };
	private static final String TOP_LEVEL_DIR = "DICOM";
	/**
	 * Offsets start at zero and are patched in place once a sibling or child is written after this
	 * record.
	 */
	private static final DicomdirTagValue NEW_OFFSET_OF_SIBLING = new DicomdirTagValue(0x0004, 0x1400, "UL", Long.valueOf(0l));
	private static final DicomdirTagValue NEW_RECORD_INUSE_FLAG = new DicomdirTagValue(0x0004, 0x1410, "US", Integer.valueOf(0xFFFF));
	private static final DicomdirTagValue NEW_OFFSET_OF_CHILD = new DicomdirTagValue(0x0004, 0x1420, "UL", Long.valueOf(0l));

	private static dicomParser parser = new dicomParser();
	private final tagValue patientNameTag = new tagValue(0x0010, 0x0010);
	private final tagValue patientIDTag = new tagValue(0x0010, 0x0020);
	private final tagValue dobTag = new tagValue(0x0010, 0x0030);
	private final tagValue studyIDTag = new tagValue(0x0020, 0x000D);
	private final tagValue seriesIDTag = new tagValue(0x0020, 0x000E);
	private final tagValue compIDTag = new tagValue(0x0008, 0x0018);
	private final Set<tagValue> patientTagsForID = new TreeSet<tagValue>() {
		{
			// tagValue is comparable - will be inserted in tag sorted order
			add(patientIDTag);
			add(patientNameTag);
			add(dobTag);
		}
	};
	private final Set<tagValue> studyTagsForID = new TreeSet<tagValue>() {
		{
			// tagValue is comparable - will be inserted in tag sorted order
			add(studyIDTag);
		}
	};
	private final Set<tagValue> seriesTagsForID = new TreeSet<tagValue>() {
		{
			// tagValue is comparable - will be inserted in tag sorted order
			add(seriesIDTag);
		}
	};
	private final Set<tagValue> imageTagsForID = new TreeSet<tagValue>() {
		{
			// tagValue is comparable - will be inserted in tag sorted order
			add(compIDTag);
		}
	};

	private final tagValue sopTag = new tagValue(0x0008, 0x0016);
	private final tagValue txUID = new tagValue(0x0002, 0x0010);
	private final String[] levelID;
	private boolean alreadyExists = false;
	private String drPath;
	private String compType;
	private String compLevel;
	private int compLevelIndex;
	private String compID;
	private String refFileIDPath;
	private int mbPos;
	private boolean newWrite = true;
	/**
	 * The first and last root patient offsets of this writer's DICOMDIR.
	 */
	private int offsetRootFirstDR = 0;
	private int offsetRootLastDR = 0;
	private Dicomdir dicomdir;
	private final boolean littleEndian;
	private final boolean explicitVR;
	private DicomCharSet[] dicomCharsets = DicomCharSet.getDefaultCharSet();
	private String dicomFileIdentifier="";

	private enum WriteMode {
		NEW, SIBLING, CHILD
	};

	public DicomdirCompositeWriter(Dicomdir dicomdir) {
		levelID = new String[Dicomdir.LEVEL_NAMES.length];
		this.dicomdir = dicomdir;
		this.littleEndian = dicomdir.isLittleEndian();
		this.explicitVR = dicomdir.isExplicitVR();
		this.mbPos = dicomdir.getBufferPosition();
		this.offsetRootLastDR = dicomdir.getLastPatientOffsetValue();
	}
	
	
	public String updateDicomdir(File file) throws IOException{
		this.newWrite = true;
		this.alreadyExists = false;
		drPath = file.getAbsolutePath();
		// Fills the key tags first; every level ID and the record type below depend on these
		// values.
		dicomFileIdentifier = fillKeyTags(drPath);
		compType = DirectoryRecordType.getDirectoryRecordTypeName((String) sopTag.value);
		compLevel = DirectoryRecordType.getLevel(compType);
		compLevelIndex = DirectoryRecordType.getLevelIndex(compType);
		// Level IDs index 0 to 3 are patient, study, series and the composite's own record,
		// matching levelID by level.
		levelID[0]=DirectoryRecord.makeDirectoryRecordID(PARENT_TYPES[0], patientTagsForID);
		levelID[1]=DirectoryRecord.makeDirectoryRecordID(PARENT_TYPES[1], studyTagsForID);
		levelID[2]=DirectoryRecord.makeDirectoryRecordID(PARENT_TYPES[2], seriesTagsForID);
		levelID[3]=DirectoryRecord.makeDirectoryRecordID(compType, imageTagsForID);
	    compID=levelID[3];

		// An empty DICOMDIR gets the whole chain from the patient down; otherwise only the missing
		// levels are added.
		if (this.dicomdir.getNumberOfPatients()==0){
			writeNewDirectoryRecord(0, null, WriteMode.NEW);
			Tap.log.log(Level.INFO, "Succesfully wrote Directory Record in DICOMDIR for ["+drPath+"]");
		} else {
				boolean exists=checkDirectoryRecordAlreadyExists();
				if (exists){
					Tap.log.log(Level.INFO, "Directory Record already exists in DICOMDIR for ["+drPath+"]");
				} else {
					addDirectoryRecord();
					Tap.log.log(Level.INFO, "Succesfully wrote Directory Record in DICOMDIR for ["+drPath+"]");
				}
			}
			// Since we may have written directory records, set the file length
			this.dicomdir.setActualFileLength(this.dicomdir.getBufferPosition());
			return dicomFileIdentifier;
	}
	
	

	/**
	 * Fill Key Tags of DM file. 
	 * @param drPath Absolute path of DM file for which directory record is to be written
	 * @return built dicom file identifier aka Unique ID for DM file
	 * @throws IOException
	 */
	private String fillKeyTags(String drPath) throws IOException {
		
		tagValue[] tags = {patientIDTag, patientNameTag, dobTag, studyIDTag, seriesIDTag, compIDTag, sopTag, txUID};
		Arrays.sort(tags);
		parser.setFile(drPath);
		parser.fill(tags);
		dicomCharsets=parser.getDicomCharsets();
		parser.clearFile();

		// If Transfer Syntax is missing default it to explicit VR Little Endian
		if (null == txUID.value) {
			// This is the DICOM Explicit VR Little Endian transfer syntax UID.
			txUID.value = "1.2.840.10008.1.2.1";
			Tap.log.log(Level.SEVERE, "[" + drPath + "] Missing Transfer Syntax UID "
					+ tagValue.atToString(txUID.group, txUID.element) + ". Defaulting to " + txUID.value);
		}
		
		// Parts are joined with a backslash, e.g. "P1\1.2\1.3\1.4"; a missing value appears as
		// "null".
		String fileIdentifer = patientIDTag.value + String.valueOf(MULTI_DELIM_CHAR) + studyIDTag.value + MULTI_DELIM_CHAR
				+ seriesIDTag.value + MULTI_DELIM_CHAR + compIDTag.value;
	
		return fileIdentifer;

	}
	
	/** Check Directory Record Already Exists for DM file.
	* @return true if Directory Record already exists  else false
	*/
	private boolean checkDirectoryRecordAlreadyExists() {
		DirectoryRecord dr=dicomdir.getDirectoryRecord(compLevelIndex, compID);
		if (null!=dr){
			this.alreadyExists=true;
			this.refFileIDPath=dr.getRepCompositePath();
			return true;
		}
		return false;
	}

	/**
	 * Directory Record already exists for DM file.
	* @return isAlreadyExists true if Directory Record already exists else false
	*/
	public boolean isAlreadyExists() {
		return alreadyExists;
	}
	
	/** Add Directory Record for  DM file.
	 * @throws IOException 
	*/
	private void addDirectoryRecord() throws IOException{
		int numParentLevels = DirectoryEntityLevel.getParentLevels(compLevel).size();
		// Searches from the deepest parent level up; the first existing parent gets the new record
		// appended as its last child, and the levels below are then created as children.
		for (int i = numParentLevels-1; i > -1; i--) {
			DirectoryRecord dr=dicomdir.getDirectoryRecord(i, this.levelID[i]);
			if (dr!=null){
					DirectoryRecord lastChildDR =getLastChildDirectoryRecord(dr);
					writeNewDirectoryRecord(i+1, lastChildDR, WriteMode.SIBLING);
					return;
			} 
		}
		// With no matching patient, a new patient is chained after the current last patient.
		DirectoryRecord lastPatientDR =getLastPatientDR();
		writeNewDirectoryRecord(0, lastPatientDR, WriteMode.SIBLING);
		
	}

	/**
	 * Write new directory record for composite starting at given level.
	 *   
	 * @param level
	 * @param dr existing sibling or parent Directory Record of the new one
 	 * @throws IOException
	 */
	private void writeNewDirectoryRecord(int level, DirectoryRecord dr, WriteMode mode) throws IOException {
	
		int currentLevel = level;
		ByteBuffer mbStream = dicomdir.getBuffer();
		long offset=setStreamPosition(mbStream);
		DirectoryRecord newDR=new DirectoryRecord(offset, mbStream, dicomdir.getMountFilePath());
		if (mode == WriteMode.SIBLING){
			newDR.setIndex(dr.getIndex() + 1);
			newDR.setParentDR(dr.getParentDR());
		} else if (mode == WriteMode.CHILD){
			newDR.setIndex(1);
			newDR.setParentDR(dr);
		} else if (mode==WriteMode.NEW){
			newDR.setIndex(1);
			// A NEW write becomes the root's first record, and its offset is patched into the
			// DICOMDIR header.
			offsetRootFirstDR=(int) newDR.getOffset();
			dicomdir.reWriteFirstPatientDROffset(offsetRootFirstDR);
		}
		String drType;
		// Levels above the composite take the generic parent type; only the composite level uses
		// the SOP-derived type.
		if (currentLevel != compLevelIndex) {
            drType = PARENT_TYPES[currentLevel];
        } else {
            drType = compType;
        }
		newDR.setType(drType);
		newDR.setLevel(DirectoryRecordType.getLevel(drType));

		Set<tagValue> tagsToWrite = this.dicomdir.getDirectoryEntityLevels()[currentLevel].getDirectoryRecordType(
				newDR.getType()).getValues(drPath);

		DicomdirTagValue.writeItemBegin(mbStream);

		// start and end bracket the item body so its tags can be read back with their file
		// offsets.
		int start = mbStream.position();

		NEW_OFFSET_OF_SIBLING.write(mbStream, this.explicitVR, this.littleEndian, dicomCharsets);
		NEW_RECORD_INUSE_FLAG.write(mbStream, this.explicitVR, this.littleEndian, dicomCharsets);
		NEW_OFFSET_OF_CHILD.write(mbStream, this.explicitVR, this.littleEndian, dicomCharsets);
		(new DicomdirTagValue(0x0004, 0x1430, "CS", drType, dicomCharsets)).write(mbStream, this.explicitVR,
				this.littleEndian, dicomCharsets);

		// Only the leaf record carries the referenced file and SOP identifiers.
		if (currentLevel == compLevelIndex) {
			String refFileID = createReferencedFileID(newDR);
			Tap.log.log(Level.INFO, "Directory Record Referenced File ID ["+refFileID+"]");
			
			(new DicomdirTagValue(0x0004, 0x1500, "CS", refFileID, dicomCharsets)).write(mbStream, explicitVR, littleEndian, dicomCharsets);
			(new DicomdirTagValue(0x0004, 0x1510, "UI", (String) sopTag.value, dicomCharsets)).write(mbStream, explicitVR,
					littleEndian, dicomCharsets);
			(new DicomdirTagValue(0x0004, 0x1511, "UI", this.compID, dicomCharsets)).write(mbStream, explicitVR, littleEndian, dicomCharsets);
			(new DicomdirTagValue(0x0004, 0x1512, "UI", (String) txUID.value, dicomCharsets)).write(mbStream, explicitVR,
					littleEndian, dicomCharsets);
		}

		// Write Directory entry tags
		DicomdirTagValue[] tags = tagsToWrite.toArray(new DicomdirTagValue[0]);
		for (DicomdirTagValue tag : tags) {
			tag.write(mbStream, explicitVR, littleEndian, dicomCharsets);
		}
		int end = mbStream.position();
		DicomdirTagValue.writeItemEnd(mbStream);
		if (currentLevel == compLevelIndex) {
			// The leaf record is the last item written, so the sequence end follows it.
			DicomdirTagValue.writeSeqEnd(mbStream);
		}
		
		Set<tagValue> tvs= readDirectoryRecordTags(start, end, mbStream, dicomCharsets);
		newDR.setTags(tvs);
		newDR.setId(this.levelID[currentLevel]);
		
		if (currentLevel==0){
			offsetRootLastDR=(int) newDR.getOffset();
		}

		updateDirectoryEntity(currentLevel, dr, newDR, mode, mbStream);
		
	this.refFileIDPath=newDR.getRepCompositePath();
	
	// Recurses one level down with the new record as parent until the composite level has been
	// written.
	currentLevel++;
	if (currentLevel<=compLevelIndex){
		this.mbPos=mbStream.position();
		writeNewDirectoryRecord(currentLevel, newDR, WriteMode.CHILD);
	} else {
		this.mbPos=mbStream.position();
		// Every pass that reaches the leaf rewrites the last root record offset, even when no
		// patient was added.
		dicomdir.reWriteLastPatientDROffset(offsetRootLastDR);
	}
	
   }
	
	
	private static String createReferencedFileID(final DirectoryRecord dr) {
		final StringBuilder fileID = new StringBuilder(TOP_LEVEL_DIR);
		fileID.append(MULTI_DELIM_CHAR);
		int offset = fileID.length();
		// Leaf components use the first three letters of the type without spaces plus the index,
		// e.g. "IMAGE" at index 4 gives "IMA4".
		fileID.append(createFileIDComponent(dr.getType().replace(" ", "").substring(0, 3), dr.getIndex()));
		DirectoryRecord parentDR=dr.getParentDR();
		while (null != parentDR) {
			// Parents are inserted just after "DICOM\", so the path reads root first, e.g.
			// DICOM\PA1\ST2\SE1\IMA4.
			fileID.insert(offset, createFileIDComponent(parentDR.getLevel().substring(0,2), parentDR.getIndex()).append(
					MULTI_DELIM_CHAR));
			parentDR = parentDR.getParentDR();
		}
		return fileID.toString();
	}

	private static StringBuilder createFileIDComponent(final String prefix, final int index) {
		final int maxlength = 8;
		final StringBuilder fileIDComponent = new StringBuilder(prefix);
		fileIDComponent.append(index);
		// Components over eight characters are only logged, never shortened.
		if (fileIDComponent.length() > maxlength) {
			Tap.log.log(Level.WARNING, "Only " + maxlength
					+ " characters are allowed for each File ID Component: \"" + fileIDComponent.toString() + "\"");
		}
		return fileIDComponent;
	}

	  /**
	   * @return refFileIDPath 
	   */
	public String getRefFileIDPath() {
		return this.refFileIDPath;
	}


	/** Read tags for new Directory Record
	 * @param start tag position to start
	 * @param end tag position to stop
	 * @param mbStream  File I/O
	 * @param dicomCharsets info on character set
	 * @return Set<tagValue> new DR tags
	 */
	private static Set<tagValue> readDirectoryRecordTags(int start, int end, ByteBuffer mbStream, DicomCharSet[] dicomCharsets) {
		Set<tagValue> tags = new TreeSet<tagValue>();
		int currPos=mbStream.position();
		mbStream.position(start);
		// Group and element are read as unsigned 16-bit values; the loop stops once the position
		// reaches end.
		int group = ((int) mbStream.getShort()) & 65535;
		int element = ((int) mbStream.getShort()) & 65535;
		while (mbStream.position() < end) {
			tags.add(new DicomdirTagValue(group, element,mbStream, dicomCharsets));
			group = ((int) mbStream.getShort()) & 65535;
			element = ((int) mbStream.getShort()) & 65535;
		}
		// skip past the item termination tag
		mbStream.getInt();
		mbStream.position(currPos);
		return tags;
	}
	
	/**
	 * Update Directory Entity (Patient/ Study/ Series and Image Directory records)
	 * @param level patient 0 study 1 series 2 image 3
	 * @param dr existing DR
	 * @param newDR new DR
	 * @param mode new, sibling or child
	 * @param mbStream file I/O stream
	 */
	private void updateDirectoryEntity(final int level, DirectoryRecord dr, DirectoryRecord newDR,  WriteMode mode, ByteBuffer mbStream){
	long offPos =0;
	newDR.setNextSiblingOffset(0);
	if (mode==WriteMode.NEW){
		this.dicomdir.insertDirectoryRecord(level, newDR);
		return;
	} else if (mode==WriteMode.SIBLING){
		// Update nextSiblingOffset of dr to offset for new Item Begin 
		dr.setNextSiblingOffset(newDR.getOffset());
		for (final tagValue t : dr.getTags()) {
		if (t.group == 0x0004 && t.element == 0x1400) {
			offPos=t.fileOffset;
			break;
		}
	}
	} else if (mode==WriteMode.CHILD){
		// Update offset of first child Item Begin 
		dr.setFirstChildOffset(newDR.getOffset());
		for (final tagValue t : dr.getTags()) {
		if (t.group == 0x0004 && t.element == 0x1420) {
			offPos=t.fileOffset;
			break;
		  }
		}
	}
			
	int currPos=mbStream.position();
	// A tag's fileOffset points at its header; the value follows eight bytes later in explicit VR
	// (tag, VR, length).
	mbStream.position((int)offPos+8);
	mbStream.putInt((int)newDR.getOffset());
	mbStream.position(currPos);
		this.dicomdir.insertDirectoryRecord(level, newDR);
	}
	
	
	private int setStreamPosition(ByteBuffer mbStream) {
		if (this.newWrite) {
			// The first write steps back over the final eight bytes; if they are a sequence
			// delimiter (FFFE,E0DD) writing overwrites it, otherwise it resumes after them.
			mbStream.position(this.mbPos - 8);
			int g = ((int) mbStream.getShort()) & 65535;
			int e = ((int) mbStream.getShort()) & 65535;
			if (g == Dicomdir.SEQ_END_GROUP && e == Dicomdir.SEQ_END_ELEMENT) {
				mbStream.position(mbStream.position() - 4);
			} else {
				mbStream.position(mbStream.position() + 4);
				// no delimiter: a sequence of explicit length, which the records now outgrow
				dicomdir.setUndefinedSequenceLength();
			}
			this.newWrite = false;
		}
		return mbStream.position();
	}

	private DirectoryRecord getLastChildDirectoryRecord(DirectoryRecord parent) {
		int parentLevel = DirectoryEntityLevel.getIndex(parent.getLevel());
		int childLevel = parentLevel + 1;
		Map<String, DirectoryRecord> map = this.dicomdir.getDirectoryEntities().get(childLevel);
		Set<String> keys = map.keySet();
		List<DirectoryRecord> listChild = new ArrayList<DirectoryRecord>();

		for (String key : keys) {
			// Children are matched to the parent by ID without regard to case.
			if (map.get(key).getParentDR().getId().equalsIgnoreCase(parent.getId())) {
				listChild.add(map.get(key));
			}
		}

		for (DirectoryRecord drChild : listChild) {
			// The last child is the one with no next sibling; null when none matches.
			if (drChild.getNextSiblingOffset() == 0) {
				return drChild;
			}
		}
		return null;
	}

	
	private DirectoryRecord getLastPatientDR() {
		int patientLevel = 0;
		Map<String, DirectoryRecord> map = this.dicomdir.getDirectoryEntities().get(patientLevel);
		Set<String> keys = map.keySet();

		for (String key : keys) {
			DirectoryRecord dr = map.get(key);
			if (dr.getNextSiblingOffset() == 0) {
				return dr;
			}
		}
		return null;
	}

	}
