/*
 * Builds the text for 24 annotation segments of one image. It draws on two sources: elements read
 * through the inherited valueAccessor, and values pushed in by name through the assigners
 * registered here. Every value is a triple made of the value itself, an iV_ flag that says it
 * holds a real value, and an iC_ flag that says it is already computed. The constructor sets
 * defaults, the group tree, the assigners, the element list and the segment layout. reset clears
 * every flag. build then recomputes each derived string whose iC_ flag is false and writes it to
 * its segment with setSegStringAt. Each assigner clears the computed flag of the string built from
 * its value, so the next build refreshes just that text.
 */
package com.ge.med.cse.cvf.annotation;

import com.ge.med.StdAnno.ApAppearance;
import com.ge.med.StdAnno.ApDicomElement;
import com.ge.med.StdAnno.ApGroup;
import com.ge.med.StdAnno.ApLocation;
import com.ge.med.StdAnno.ApSeg;
import com.ge.med.StdAnno.ApStringHash;
import com.ge.med.StdAnno.ApStyle;

/**
 * Depends on inherited ApStyle members that are seen here only through use: valueAccessor,
 * assigners, dicomElements, nbGroups, groupOn, groupName, setSeg, setSegStringAt, and the string
 * helpers clean, midstr, strlen, isBlank, replace, toFloat and decimalFormat.
 */
public class OECApStyle extends ApStyle {

	/**
	 * Every triple follows one rule. iV_x is taken from the element's isValued when build reads x,
	 * or set to true when an assigner stores x. iC_x means x has been worked out since the last
	 * reset, and build skips recomputing x while it is true. x holds the value. Every string
	 * written to a segment has a name starting with A, except Comments.
	 */
	boolean iV_currentFloat;
	boolean iC_currentFloat;
	double currentFloat;
	boolean iV_totalFrameNumber;
	boolean iC_totalFrameNumber;
	int totalFrameNumber;
	boolean iV_rasSouth;
	boolean iC_rasSouth;
	String rasSouth;
	boolean iV_Acomments;
	boolean iC_Acomments;
	String Acomments;
	boolean iV_ARoiResult3;
	boolean iC_ARoiResult3;
	String ARoiResult3;
	boolean iV_rasNorth;
	boolean iC_rasNorth;
	String rasNorth;
	boolean iV_ARoiResult2;
	boolean iC_ARoiResult2;
	String ARoiResult2;
	boolean iV_ARoiResult1;
	boolean iC_ARoiResult1;
	String ARoiResult1;
	boolean iV_ASex;
	boolean iC_ASex;
	String ASex;
	boolean iV_windowLevel;
	boolean iC_windowLevel;
	int windowLevel;
	boolean iV_hospname;
	boolean iC_hospname;
	String hospname;
	boolean iV_patid;
	boolean iC_patid;
	String patid;
	boolean iV_AcurrentFL;
	boolean iC_AcurrentFL;
	String AcurrentFL;
	boolean iV_AWindowWidth;
	boolean iC_AWindowWidth;
	String AWindowWidth;
	boolean iV_Acquisition_DateTime;
	boolean iC_Acquisition_DateTime;
	String Acquisition_DateTime;
	boolean iV_kvoltFloat;
	boolean iC_kvoltFloat;
	double kvoltFloat;
	boolean iV_AccessionNumber;
	boolean iC_AccessionNumber;
	String AccessionNumber;
	boolean iV_kvolt;
	boolean iC_kvolt;
	String kvolt;
	boolean iV_AAcqDate;
	boolean iC_AAcqDate;
	String AAcqDate;
	boolean iV_frameType;
	boolean iC_frameType;
	String frameType;
	boolean iV_roiResult3;
	boolean iC_roiResult3;
	String roiResult3;
	boolean iV_roiResult2;
	boolean iC_roiResult2;
	String roiResult2;
	boolean iV_windowWidth;
	boolean iC_windowWidth;
	int windowWidth;
	boolean iV_roiResult1;
	boolean iC_roiResult1;
	String roiResult1;
	boolean iV_lang;
	boolean iC_lang;
	String lang;
	boolean iV_Acquisition_Date;
	boolean iC_Acquisition_Date;
	String Acquisition_Date;
	boolean iV_AWindowCenter;
	boolean iC_AWindowCenter;
	String AWindowCenter;
	boolean iV_ACurrent;
	boolean iC_ACurrent;
	String ACurrent;
	boolean iV_MicroUnit;
	boolean iC_MicroUnit;
	String MicroUnit;
	boolean iV_AzoomFactor;
	boolean iC_AzoomFactor;
	String AzoomFactor;
	boolean iV_currentFilterDescription;
	boolean iC_currentFilterDescription;
	String currentFilterDescription;
	boolean iV_timedateFormat;
	boolean iC_timedateFormat;
	String timedateFormat;
	boolean iV_AAccessionNumber;
	boolean iC_AAccessionNumber;
	String AAccessionNumber;
	boolean iV_AIm;
	boolean iC_AIm;
	String AIm;
	boolean iV_AKvolt;
	boolean iC_AKvolt;
	String AKvolt;
	boolean iV_patdob;
	boolean iC_patdob;
	String patdob;
	boolean iV_Procedure_Protocol;
	boolean iC_Procedure_Protocol;
	String Procedure_Protocol;
	boolean iV_ArasW;
	boolean iC_ArasW;
	String ArasW;
	boolean iV_ArasS;
	boolean iC_ArasS;
	String ArasS;
	boolean iV_patsex;
	boolean iC_patsex;
	String patsex;
	boolean iV_rasEast;
	boolean iC_rasEast;
	String rasEast;
	boolean iV_ACommentsLen;
	boolean iC_ACommentsLen;
	int ACommentsLen;
	boolean iV_ArasN;
	boolean iC_ArasN;
	String ArasN;
	boolean iV_AAcqTime;
	boolean iC_AAcqTime;
	String AAcqTime;
	boolean iV_AFrameIndex;
	boolean iC_AFrameIndex;
	String AFrameIndex;
	/**
	 * The raw comments element as read. It is distinct from Acomments, which is the shortened
	 * form, and from Comments, the segment text further down.
	 */
	boolean iV_comments;
	boolean iC_comments;
	String comments;
	boolean iV_reportPixel_V;
	boolean iC_reportPixel_V;
	String reportPixel_V;
	boolean iV_ArasE;
	boolean iC_ArasE;
	String ArasE;
	boolean iV_reportPixel_S;
	boolean iC_reportPixel_S;
	String reportPixel_S;
	boolean iV_reportPixel_R;
	boolean iC_reportPixel_R;
	String reportPixel_R;
	boolean iV_XRay_Tube_Current_Mue;
	boolean iC_XRay_Tube_Current_Mue;
	String XRay_Tube_Current_Mue;
	boolean iV_currentOrientation;
	boolean iC_currentOrientation;
	String currentOrientation;
	boolean iV_ex_no;
	boolean iC_ex_no;
	String ex_no;
	boolean iV_AFrameType;
	boolean iC_AFrameType;
	String AFrameType;
	/**
	 * Comments is the text written to the segment at ApLocation(5, 3, 0). build copies it from
	 * Acomments.
	 */
	boolean iV_Comments;
	boolean iC_Comments;
	String Comments;
	boolean iV_Acquisition_Time;
	boolean iC_Acquisition_Time;
	String Acquisition_Time;
	boolean iV_reportPixel_A;
	boolean iC_reportPixel_A;
	String reportPixel_A;
	boolean iV_AProcedure_Protocol;
	boolean iC_AProcedure_Protocol;
	String AProcedure_Protocol;
	boolean iV_AHospName;
	boolean iC_AHospName;
	String AHospName;
	boolean iV_ALongPatientName;
	boolean iC_ALongPatientName;
	String ALongPatientName;
	boolean iV_stretchDescription;
	boolean iC_stretchDescription;
	String stretchDescription;
	boolean iV_APatientID;
	boolean iC_APatientID;
	String APatientID;
	boolean iV_zoomFactor;
	boolean iC_zoomFactor;
	double zoomFactor;
	boolean iV_Physician_Name;
	boolean iC_Physician_Name;
	String Physician_Name;
	boolean iV_AcurrentROT;
	boolean iC_AcurrentROT;
	String AcurrentROT;
	boolean iV_patientName;
	boolean iC_patientName;
	String patientName;
	boolean iV_patname;
	boolean iC_patname;
	String patname;
	boolean iV_XRay_Tube_Current;
	boolean iC_XRay_Tube_Current;
	String XRay_Tube_Current;
	boolean iV_ImageInstanceNumber;
	boolean iC_ImageInstanceNumber;
	String ImageInstanceNumber;
	boolean iV_Apatdob;
	boolean iC_Apatdob;
	String Apatdob;
	boolean iV_rasWest;
	boolean iC_rasWest;
	String rasWest;
	boolean iV_frameIndex;
	boolean iC_frameIndex;
	int frameIndex;
	boolean iV_APhysicianName;
	boolean iC_APhysicianName;
	String APhysicianName;

	/**
	 * Assigner for rasSouth. setValue stores the string, marks it both valued and computed, and
	 * clears iC_ArasS. getStringValue returns the current field, which is the single-space
	 * constructor default until something is assigned. build reads neither rasSouth nor ArasS.
	 */
	class varrasSouth extends ApStyle.StringAssigner {

		public void setValue(String v) {
			rasSouth = v;
			iC_rasSouth = true;
			iV_rasSouth = true;
			iC_ArasS = false;
		}

		public String getStringValue() {
			return rasSouth;
		}
	}

	class varrasNorth extends ApStyle.StringAssigner {

		public void setValue(String v) {
			rasNorth = v;
			iC_rasNorth = true;
			iV_rasNorth = true;
			iC_ArasN = false;
		}

		public String getStringValue() {
			return rasNorth;
		}
	}

	/**
	 * Clearing iC_AWindowCenter makes the next build rebuild the L: text from the new level. A
	 * changed level therefore reaches the segment at ApLocation(0, 7, 1) without a full reset.
	 */
	class varwindowLevel extends ApStyle.intAssigner {

		public void setValue(int v) {
			windowLevel = v;
			iC_windowLevel = true;
			iV_windowLevel = true;
			iC_AWindowCenter = false;
		}

		public int getIntValue() {
			return windowLevel;
		}
	}

	/**
	 * Clearing iC_AFrameType makes build rewrap the new type in parentheses. The type only shows
	 * while the frame count element is valued and above 0.
	 */
	class varframeType extends ApStyle.StringAssigner {

		public void setValue(String v) {
			frameType = v;
			iC_frameType = true;
			iV_frameType = true;
			iC_AFrameType = false;
		}

		public String getStringValue() {
			return frameType;
		}
	}

	/**
	 * The three ROI assigners each clear the flag of their A-prefixed copy. build then copies the
	 * new text verbatim into the segment at ApLocation(-4, 7, 0), (-5, 7, 0) or (-6, 7, 0)
	 * respectively.
	 */
	class varroiResult3 extends ApStyle.StringAssigner {

		public void setValue(String v) {
			roiResult3 = v;
			iC_roiResult3 = true;
			iV_roiResult3 = true;
			iC_ARoiResult3 = false;
		}

		public String getStringValue() {
			return roiResult3;
		}
	}

	class varroiResult2 extends ApStyle.StringAssigner {

		public void setValue(String v) {
			roiResult2 = v;
			iC_roiResult2 = true;
			iV_roiResult2 = true;
			iC_ARoiResult2 = false;
		}

		public String getStringValue() {
			return roiResult2;
		}
	}

	/**
	 * Clearing iC_AWindowWidth makes build redo the W: text in slot 0 of ApLocation(0, 7), next to
	 * the level text in slot 1.
	 */
	class varwindowWidth extends ApStyle.intAssigner {

		public void setValue(int v) {
			windowWidth = v;
			iC_windowWidth = true;
			iV_windowWidth = true;
			iC_AWindowWidth = false;
		}

		public int getIntValue() {
			return windowWidth;
		}
	}

	class varroiResult1 extends ApStyle.StringAssigner {

		public void setValue(String v) {
			roiResult1 = v;
			iC_roiResult1 = true;
			iV_roiResult1 = true;
			iC_ARoiResult1 = false;
		}

		public String getStringValue() {
			return roiResult1;
		}
	}

	/**
	 * The lang, currentFilterDescription, timedateFormat, reportPixel_ and stretchDescription
	 * assigners clear no other flag. build reads none of these fields, so assigning them changes
	 * no segment text in this class.
	 */
	class varlang extends ApStyle.StringAssigner {

		public void setValue(String v) {
			lang = v;
			iC_lang = true;
			iV_lang = true;
		}

		public String getStringValue() {
			return lang;
		}
	}

	class varcurrentFilterDescription extends ApStyle.StringAssigner {

		public void setValue(String v) {
			currentFilterDescription = v;
			iC_currentFilterDescription = true;
			iV_currentFilterDescription = true;
		}

		public String getStringValue() {
			return currentFilterDescription;
		}
	}

	class vartimedateFormat extends ApStyle.StringAssigner {

		public void setValue(String v) {
			timedateFormat = v;
			iC_timedateFormat = true;
			iV_timedateFormat = true;
		}

		public String getStringValue() {
			return timedateFormat;
		}
	}

	/**
	 * Same pattern as the other compass-named assigners: it clears iC_ArasE. build does not
	 * compute ArasE or read rasEast.
	 */
	class varrasEast extends ApStyle.StringAssigner {

		public void setValue(String v) {
			rasEast = v;
			iC_rasEast = true;
			iV_rasEast = true;
			iC_ArasE = false;
		}

		public String getStringValue() {
			return rasEast;
		}
	}

	class varreportPixel_V extends ApStyle.StringAssigner {

		public void setValue(String v) {
			reportPixel_V = v;
			iC_reportPixel_V = true;
			iV_reportPixel_V = true;
		}

		public String getStringValue() {
			return reportPixel_V;
		}
	}

	class varreportPixel_S extends ApStyle.StringAssigner {

		public void setValue(String v) {
			reportPixel_S = v;
			iC_reportPixel_S = true;
			iV_reportPixel_S = true;
		}

		public String getStringValue() {
			return reportPixel_S;
		}
	}

	class varreportPixel_R extends ApStyle.StringAssigner {

		public void setValue(String v) {
			reportPixel_R = v;
			iC_reportPixel_R = true;
			iV_reportPixel_R = true;
		}

		public String getStringValue() {
			return reportPixel_R;
		}
	}

	/**
	 * Both display flags are cleared because build derives AcurrentFL and AcurrentROT from this
	 * one key. For example, setting 90F makes the next build look up LR in the flip table and 90
	 * in the rotate table.
	 */
	class varcurrentOrientation extends ApStyle.StringAssigner {

		public void setValue(String v) {
			currentOrientation = v;
			iC_currentOrientation = true;
			iV_currentOrientation = true;
			iC_AcurrentROT = false;
			iC_AcurrentFL = false;
		}

		public String getStringValue() {
			return currentOrientation;
		}
	}

	class varreportPixel_A extends ApStyle.StringAssigner {

		public void setValue(String v) {
			reportPixel_A = v;
			iC_reportPixel_A = true;
			iV_reportPixel_A = true;
		}

		public String getStringValue() {
			return reportPixel_A;
		}
	}

	class varstretchDescription extends ApStyle.StringAssigner {

		public void setValue(String v) {
			stretchDescription = v;
			iC_stretchDescription = true;
			iV_stretchDescription = true;
		}

		public String getStringValue() {
			return stretchDescription;
		}
	}

	/**
	 * zoomFactor has no element source. It comes only from this assigner or from the constructor's
	 * 1.0, and clearing iC_AzoomFactor makes build redo the MF: text.
	 */
	class varzoomFactor extends ApStyle.doubleAssigner {

		public void setValue(double v) {
			zoomFactor = v;
			iC_zoomFactor = true;
			iV_zoomFactor = true;
			iC_AzoomFactor = false;
		}

		public double getDoubleValue() {
			return zoomFactor;
		}
	}

	class varrasWest extends ApStyle.StringAssigner {

		public void setValue(String v) {
			rasWest = v;
			iC_rasWest = true;
			iV_rasWest = true;
			iC_ArasW = false;
		}

		public String getStringValue() {
			return rasWest;
		}
	}

	/**
	 * Only iC_AFrameIndex is cleared, because the C: counter uses the index. The frame type text
	 * in the next slot does not use it and keeps its flag.
	 */
	class varframeIndex extends ApStyle.intAssigner {

		public void setValue(int v) {
			frameIndex = v;
			iC_frameIndex = true;
			iV_frameIndex = true;
			iC_AFrameIndex = false;
		}

		public int getIntValue() {
			return frameIndex;
		}
	}

	/**
	 * Maps an orientation key to the rotation shown after Ro:. Both flipped keys 90F and 270F map
	 * to 90. The keys 0F and 180F are not entered, so those orientations rely on what getValue
	 * gives for a missing key.
	 */
	ApStringHash RotatePossibilities = new ApStringHash();

	/**
	 * Holds the micro sign that build places before A in the tube current text.
	 */
	ApStringHash symbol = new ApStringHash();

	/**
	 * Only keys ending in F are entered. 0F and 90F give LR, and 180F and 270F give TB.
	 */
	ApStringHash FlipPossibilities = new ApStringHash();

	/**
	 * Every field that has an assigner gets a non-null starting value here, so build can format it
	 * before any assigner runs. Examples are windowLevel and windowWidth at 50, zoomFactor at 1.0
	 * and frameIndex at 1. The element-backed fields start null and are filled on each build.
	 */
	public OECApStyle() {
		rasSouth = " ";
		Acomments = null;
		rasNorth = " ";
		windowLevel = 50;
		hospname = null;
		patid = null;
		Acquisition_DateTime = null;
		AccessionNumber = null;
		AAcqDate = null;
		frameType = "";
		roiResult3 = "";
		roiResult2 = "";
		windowWidth = 50;
		roiResult1 = "";
		lang = "en_US";
		Acquisition_Date = null;
		AWindowCenter = null;
		currentFilterDescription = "   ";
		timedateFormat = "1";
		AAccessionNumber = null;
		AIm = null;
		patdob = null;
		Procedure_Protocol = null;
		rasEast = " ";
		AAcqTime = null;
		AFrameIndex = null;
		comments = null;
		reportPixel_V = " ";
		reportPixel_S = " ";
		reportPixel_R = " ";
		currentOrientation = "   ";
		ex_no = null;
		AFrameType = null;
		Acquisition_Time = null;
		reportPixel_A = " ";
		AProcedure_Protocol = null;
		stretchDescription = "   ";
		zoomFactor = 1.0;
		Physician_Name = null;
		patientName = null;
		patname = null;
		ImageInstanceNumber = null;
		rasWest = " ";
		frameIndex = 1;
		APhysicianName = null;
		RotatePossibilities.putValue("90", new String("90"));
		RotatePossibilities.putValue("180", new String("180"));
		RotatePossibilities.putValue("270", new String("270"));
		RotatePossibilities.putValue("90F", new String("90"));
		RotatePossibilities.putValue("270F", new String("90"));
		// The micro sign is written directly as a character, so the source file's encoding must
		// keep it intact.
		symbol.putValue("micro", new String("µ"));
		FlipPossibilities.putValue("0F", new String("LR"));
		FlipPossibilities.putValue("90F", new String("LR"));
		FlipPossibilities.putValue("180F", new String("TB"));
		FlipPossibilities.putValue("270F", new String("TB"));

		// Every one of the 66 names starts out as an empty string, so only the 14 indices assigned
		// below carry a name. Each index is the same number passed to the matching ApGroup and
		// used as a segment's groupNumber.
		nbGroups=66;
		groupOn = new boolean[nbGroups];
		groupName = new String[nbGroups];
		for (int i=0; i<nbGroups; i++) {
			groupName[i] = "";
		}
		groupName[55] = "Scan_Parameters";
		groupName[57] = "Accession_Number";
		groupName[18] = "View_Parameters";
		groupName[4] = "ESI_Information";
		groupName[21] = "Graphic_Results";
		groupName[50] = "Windowing";
		groupName[1] = "Hospital_Name";
		groupName[22] = "partial";
		groupName[65] = "none";
		groupName[2] = "Patient_Name";
		groupName[0] = "all";
		groupName[3] = "Patient_Id";
		groupName[15] = "Scan_Time";
		groupName[6] = "Scan_Date";
		// partial and all are top groups with the same eleven children, and none is a top group
		// with no children. Each child is named on partial before its own ApGroup is created and
		// registered with addGroup.
		ApGroup group = null;
		ApGroup partialGroup = new ApGroup(this, "partial", 22);
		addTopGroup(partialGroup);
		addGroup(partialGroup);
		partialGroup.addChild("Scan_Parameters");
		group = new ApGroup(this, "Scan_Parameters", 55);
		group.setI18n(0, "");
		addGroup(group);
		partialGroup.addChild("Accession_Number");
		group = new ApGroup(this, "Accession_Number", 57);
		addGroup(group);
		partialGroup.addChild("View_Parameters");
		group = new ApGroup(this, "View_Parameters", 18);
		group.setI18n(0, "");
		addGroup(group);
		partialGroup.addChild("ESI_Information");
		group = new ApGroup(this, "ESI_Information", 4);
		group.setI18n(0, "");
		addGroup(group);
		partialGroup.addChild("Graphic_Results");
		group = new ApGroup(this, "Graphic_Results", 21);
		group.setI18n(0, "");
		addGroup(group);
		partialGroup.addChild("Windowing");
		group = new ApGroup(this, "Windowing", 50);
		addGroup(group);
		partialGroup.addChild("Hospital_Name");
		group = new ApGroup(this, "Hospital_Name", 1);
		group.setI18n(0, "");
		addGroup(group);
		partialGroup.addChild("Patient_Name");
		group = new ApGroup(this, "Patient_Name", 2);
		group.setI18n(0, "");
		addGroup(group);
		partialGroup.addChild("Patient_Id");
		group = new ApGroup(this, "Patient_Id", 3);
		group.setI18n(0, "");
		addGroup(group);
		partialGroup.addChild("Scan_Time");
		group = new ApGroup(this, "Scan_Time", 15);
		group.setI18n(0, "");
		addGroup(group);
		partialGroup.addChild("Scan_Date");
		group = new ApGroup(this, "Scan_Date", 6);
		group.setI18n(0, "");
		addGroup(group);
		group = new ApGroup(this, "none", 65);
		this.addTopGroup(group);
		addGroup(group);
		// all is added last and then gets the same eleven child names, in the same order as
		// partial.
		group = new ApGroup(this, "all", 0);
		this.addTopGroup(group);
		addGroup(group);
		group.addChild("Scan_Parameters");
		group.addChild("Accession_Number");
		group.addChild("View_Parameters");
		group.addChild("ESI_Information");
		group.addChild("Graphic_Results");
		group.addChild("Windowing");
		group.addChild("Hospital_Name");
		group.addChild("Patient_Name");
		group.addChild("Patient_Id");
		group.addChild("Scan_Time");
		group.addChild("Scan_Date");

		// Each assigner is stored in the inherited assigners map under the exact name of the field
		// it writes, 21 entries in all. A new assignable field needs an inner class like those
		// above and an entry here.
		varrasSouth var_rasSouth = new varrasSouth();
		assigners.put("rasSouth", var_rasSouth);
		varrasNorth var_rasNorth = new varrasNorth();
		assigners.put("rasNorth", var_rasNorth);
		varwindowLevel var_windowLevel = new varwindowLevel();
		assigners.put("windowLevel", var_windowLevel);
		varframeType var_frameType = new varframeType();
		assigners.put("frameType", var_frameType);
		varroiResult3 var_roiResult3 = new varroiResult3();
		assigners.put("roiResult3", var_roiResult3);
		varroiResult2 var_roiResult2 = new varroiResult2();
		assigners.put("roiResult2", var_roiResult2);
		varwindowWidth var_windowWidth = new varwindowWidth();
		assigners.put("windowWidth", var_windowWidth);
		varroiResult1 var_roiResult1 = new varroiResult1();
		assigners.put("roiResult1", var_roiResult1);
		varlang var_lang = new varlang();
		assigners.put("lang", var_lang);
		varcurrentFilterDescription var_currentFilterDescription = new varcurrentFilterDescription();
		assigners.put("currentFilterDescription", var_currentFilterDescription);
		vartimedateFormat var_timedateFormat = new vartimedateFormat();
		assigners.put("timedateFormat", var_timedateFormat);
		varrasEast var_rasEast = new varrasEast();
		assigners.put("rasEast", var_rasEast);
		varreportPixel_V var_reportPixel_V = new varreportPixel_V();
		assigners.put("reportPixel_V", var_reportPixel_V);
		varreportPixel_S var_reportPixel_S = new varreportPixel_S();
		assigners.put("reportPixel_S", var_reportPixel_S);
		varreportPixel_R var_reportPixel_R = new varreportPixel_R();
		assigners.put("reportPixel_R", var_reportPixel_R);
		varcurrentOrientation var_currentOrientation = new varcurrentOrientation();
		assigners.put("currentOrientation", var_currentOrientation);
		varreportPixel_A var_reportPixel_A = new varreportPixel_A();
		assigners.put("reportPixel_A", var_reportPixel_A);
		varstretchDescription var_stretchDescription = new varstretchDescription();
		assigners.put("stretchDescription", var_stretchDescription);
		varzoomFactor var_zoomFactor = new varzoomFactor();
		assigners.put("zoomFactor", var_zoomFactor);
		varrasWest var_rasWest = new varrasWest();
		assigners.put("rasWest", var_rasWest);
		varframeIndex var_frameIndex = new varframeIndex();
		assigners.put("frameIndex", var_frameIndex);
		// Eighteen group,element pairs in decimal. Each pair that build reads through
		// valueAccessor.getValue appears here exactly once, and no other pair appears. The list
		// and the reads in build must change together.
		dicomElements = new String[18];
		dicomElements[0]="40,8";
		dicomElements[1]="8,128";
		dicomElements[2]="16,32";
		dicomElements[3]="8,42";
		dicomElements[4]="8,80";
		dicomElements[5]="24,96";
		dicomElements[6]="8,34";
		dicomElements[7]="16,48";
		dicomElements[8]="8,4144";
		dicomElements[9]="16,64";
		dicomElements[10]="16,16384";
		dicomElements[11]="24,33105";
		dicomElements[12]="32,16";
		dicomElements[13]="8,50";
		dicomElements[14]="8,4176";
		dicomElements[15]="16,16";
		dicomElements[16]="24,4433";
		dicomElements[17]="32,19";

		initLayout();
	}
	/**
	 * Registers one ApSeg per display string, with annotationKey running from 0 to 23 in order.
	 * That matches nbLocations and the key index that getTooltip checks. All 24 share one
	 * appearance. build writes each segment with setSegStringAt, giving the first two location
	 * numbers swapped: AKvolt sits at ApLocation(-6, 5, 0) and is written with setSegStringAt(5,
	 * -6, 0, ...).
	 */
	void initLayout()
	{
		ApSeg seg = null;
		seg = new ApSeg();
		seg.location = new ApLocation(1, 1, 0);
		seg.appearance = new ApAppearance(1, 0, 0, "#ffffff");
		// groupNumber ties the segment to the ApGroup with that index, here Hospital_Name at 1.
		// AAcqDate, AAcqTime and APhysicianName also use 1.
		seg.annotationKey = 0;
		seg.priority = 7;
		seg.name = "AHospName";
		seg.groupNumber = 1;
		setSeg(seg);
		seg = new ApSeg();
		seg.location = new ApLocation(2, 1, 0);
		seg.appearance = new ApAppearance(1, 0, 0, "#ffffff");
		seg.annotationKey = 1;
		seg.priority = 7;
		seg.name = "AAcqDate";
		seg.groupNumber = 1;
		setSeg(seg);
		seg = new ApSeg();
		seg.location = new ApLocation(3, 1, 0);
		seg.appearance = new ApAppearance(1, 0, 0, "#ffffff");
		seg.annotationKey = 2;
		seg.priority = 7;
		seg.name = "AAcqTime";
		seg.groupNumber = 1;
		setSeg(seg);
		seg = new ApSeg();
		seg.location = new ApLocation(8, 1, 0);
		seg.appearance = new ApAppearance(1, 0, 0, "#ffffff");
		seg.annotationKey = 3;
		seg.priority = 9;
		seg.name = "AzoomFactor";
		seg.groupNumber = 18;
		setSeg(seg);
		seg = new ApSeg();
		seg.location = new ApLocation(9, 1, 0);
		seg.appearance = new ApAppearance(1, 0, 0, "#ffffff");
		seg.annotationKey = 4;
		seg.priority = 9;
		seg.name = "AcurrentFL";
		seg.groupNumber = 18;
		setSeg(seg);
		seg = new ApSeg();
		seg.location = new ApLocation(10, 1, 0);
		seg.appearance = new ApAppearance(1, 0, 0, "#ffffff");
		seg.annotationKey = 5;
		seg.priority = 9;
		seg.name = "AcurrentROT";
		seg.groupNumber = 18;
		setSeg(seg);
		seg = new ApSeg();
		seg.location = new ApLocation(0, 3, 0);
		seg.appearance = new ApAppearance(1, 0, 0, "#ffffff");
		seg.annotationKey = 6;
		seg.priority = 9;
		seg.name = "ALongPatientName";
		seg.groupNumber = 2;
		setSeg(seg);
		seg = new ApSeg();
		seg.location = new ApLocation(2, 3, 0);
		seg.appearance = new ApAppearance(1, 0, 0, "#ffffff");
		seg.annotationKey = 7;
		seg.priority = 7;
		seg.name = "APhysicianName";
		seg.groupNumber = 1;
		setSeg(seg);
		seg = new ApSeg();
		seg.location = new ApLocation(3, 3, 0);
		seg.appearance = new ApAppearance(1, 0, 0, "#ffffff");
		seg.annotationKey = 8;
		seg.priority = 5;
		seg.name = "APatientID";
		seg.groupNumber = 3;
		setSeg(seg);
		seg = new ApSeg();
		seg.location = new ApLocation(4, 3, 0);
		seg.appearance = new ApAppearance(1, 0, 0, "#ffffff");
		seg.annotationKey = 9;
		seg.priority = 5;
		seg.name = "AProcedure_Protocol";
		seg.groupNumber = 3;
		setSeg(seg);
		seg = new ApSeg();
		seg.location = new ApLocation(5, 3, 0);
		seg.appearance = new ApAppearance(1, 0, 0, "#ffffff");
		seg.annotationKey = 10;
		seg.priority = 5;
		seg.name = "Comments";
		seg.groupNumber = 3;
		setSeg(seg);
		seg = new ApSeg();
		seg.location = new ApLocation(6, 3, 0);
		seg.appearance = new ApAppearance(1, 0, 0, "#ffffff");
		seg.annotationKey = 11;
		seg.priority = 9;
		seg.name = "Apatdob";
		seg.groupNumber = 2;
		setSeg(seg);
		seg = new ApSeg();
		seg.location = new ApLocation(7, 3, 0);
		seg.appearance = new ApAppearance(1, 0, 0, "#ffffff");
		seg.annotationKey = 12;
		seg.priority = 7;
		seg.name = "AAccessionNumber";
		seg.groupNumber = 57;
		setSeg(seg);
		seg = new ApSeg();
		seg.location = new ApLocation(8, 3, 0);
		seg.appearance = new ApAppearance(1, 0, 0, "#ffffff");
		seg.annotationKey = 13;
		seg.priority = 5;
		seg.name = "ASex";
		seg.groupNumber = 3;
		setSeg(seg);
		seg = new ApSeg();
		seg.location = new ApLocation(-6, 5, 0);
		seg.appearance = new ApAppearance(1, 0, 0, "#ffffff");
		seg.annotationKey = 14;
		seg.priority = 7;
		seg.name = "AKvolt";
		seg.groupNumber = 55;
		setSeg(seg);
		seg = new ApSeg();
		seg.location = new ApLocation(-5, 5, 0);
		seg.appearance = new ApAppearance(1, 0, 0, "#ffffff");
		seg.annotationKey = 15;
		seg.priority = 7;
		seg.name = "ACurrent";
		seg.groupNumber = 55;
		setSeg(seg);
		seg = new ApSeg();
		seg.location = new ApLocation(-2, 5, 0);
		seg.appearance = new ApAppearance(1, 0, 0, "#ffffff");
		seg.annotationKey = 16;
		seg.priority = 9;
		seg.name = "AIm";
		seg.groupNumber = 4;
		setSeg(seg);
		seg = new ApSeg();
		seg.location = new ApLocation(0, 5, 0);
		seg.appearance = new ApAppearance(1, 0, 0, "#ffffff");
		seg.annotationKey = 17;
		seg.priority = 9;
		seg.name = "AFrameIndex";
		seg.groupNumber = 4;
		setSeg(seg);
		seg = new ApSeg();
		// AFrameType shares the first two location numbers with AFrameIndex and differs only in
		// the third, so the two strings occupy slots 0 and 1 of one location. AWindowWidth and
		// AWindowCenter are paired the same way.
		seg.location = new ApLocation(0, 5, 1);
		seg.appearance = new ApAppearance(1, 0, 0, "#ffffff");
		seg.annotationKey = 18;
		seg.priority = 9;
		seg.name = "AFrameType";
		seg.groupNumber = 4;
		setSeg(seg);
		seg = new ApSeg();
		seg.location = new ApLocation(-6, 7, 0);
		seg.appearance = new ApAppearance(1, 0, 0, "#ffffff");
		seg.annotationKey = 19;
		seg.priority = 9;
		seg.name = "ARoiResult1";
		seg.groupNumber = 21;
		setSeg(seg);
		seg = new ApSeg();
		seg.location = new ApLocation(-5, 7, 0);
		seg.appearance = new ApAppearance(1, 0, 0, "#ffffff");
		seg.annotationKey = 20;
		seg.priority = 9;
		seg.name = "ARoiResult2";
		seg.groupNumber = 21;
		setSeg(seg);
		seg = new ApSeg();
		seg.location = new ApLocation(-4, 7, 0);
		seg.appearance = new ApAppearance(1, 0, 0, "#ffffff");
		seg.annotationKey = 21;
		seg.priority = 9;
		seg.name = "ARoiResult3";
		seg.groupNumber = 21;
		setSeg(seg);
		seg = new ApSeg();
		seg.location = new ApLocation(0, 7, 0);
		seg.appearance = new ApAppearance(1, 0, 0, "#ffffff");
		seg.annotationKey = 22;
		seg.priority = 10;
		seg.name = "AWindowWidth";
		seg.groupNumber = 50;
		setSeg(seg);
		seg = new ApSeg();
		seg.location = new ApLocation(0, 7, 1);
		seg.appearance = new ApAppearance(1, 0, 0, "#ffffff");
		seg.annotationKey = 23;
		seg.priority = 10;
		seg.name = "AWindowCenter";
		seg.groupNumber = 50;
		setSeg(seg);
	}
	/**
	 * Clears both flags of every triple, so the next build recomputes every derived string and
	 * rewrites all 24 segments. Stored values keep their contents, but assigned values lose their
	 * iV_ flag. Without a reset, build re-reads the elements yet leaves every segment text
	 * unchanged unless an assigner cleared its flag.
	 */
	public void reset()
	{
		iC_currentFloat = false;
		iV_currentFloat = false;
		iC_totalFrameNumber = false;
		iV_totalFrameNumber = false;
		iC_rasSouth = false;
		iV_rasSouth = false;
		iC_Acomments = false;
		iV_Acomments = false;
		iC_ARoiResult3 = false;
		iV_ARoiResult3 = false;
		iC_rasNorth = false;
		iV_rasNorth = false;
		iC_ARoiResult2 = false;
		iV_ARoiResult2 = false;
		iC_ARoiResult1 = false;
		iV_ARoiResult1 = false;
		iC_ASex = false;
		iV_ASex = false;
		iC_windowLevel = false;
		iV_windowLevel = false;
		iC_hospname = false;
		iV_hospname = false;
		iC_patid = false;
		iV_patid = false;
		iC_AcurrentFL = false;
		iV_AcurrentFL = false;
		iC_AWindowWidth = false;
		iV_AWindowWidth = false;
		iC_Acquisition_DateTime = false;
		iV_Acquisition_DateTime = false;
		iC_kvoltFloat = false;
		iV_kvoltFloat = false;
		iC_AccessionNumber = false;
		iV_AccessionNumber = false;
		iC_kvolt = false;
		iV_kvolt = false;
		iC_AAcqDate = false;
		iV_AAcqDate = false;
		iC_frameType = false;
		iV_frameType = false;
		iC_roiResult3 = false;
		iV_roiResult3 = false;
		iC_roiResult2 = false;
		iV_roiResult2 = false;
		iC_windowWidth = false;
		iV_windowWidth = false;
		iC_roiResult1 = false;
		iV_roiResult1 = false;
		iC_lang = false;
		iV_lang = false;
		iC_Acquisition_Date = false;
		iV_Acquisition_Date = false;
		iC_AWindowCenter = false;
		iV_AWindowCenter = false;
		iC_ACurrent = false;
		iV_ACurrent = false;
		iC_MicroUnit = false;
		iV_MicroUnit = false;
		iC_AzoomFactor = false;
		iV_AzoomFactor = false;
		iC_currentFilterDescription = false;
		iV_currentFilterDescription = false;
		iC_timedateFormat = false;
		iV_timedateFormat = false;
		iC_AAccessionNumber = false;
		iV_AAccessionNumber = false;
		iC_AIm = false;
		iV_AIm = false;
		iC_AKvolt = false;
		iV_AKvolt = false;
		iC_patdob = false;
		iV_patdob = false;
		iC_Procedure_Protocol = false;
		iV_Procedure_Protocol = false;
		iC_ArasW = false;
		iV_ArasW = false;
		iC_ArasS = false;
		iV_ArasS = false;
		iC_patsex = false;
		iV_patsex = false;
		iC_rasEast = false;
		iV_rasEast = false;
		iC_ACommentsLen = false;
		iV_ACommentsLen = false;
		iC_ArasN = false;
		iV_ArasN = false;
		iC_AAcqTime = false;
		iV_AAcqTime = false;
		iC_AFrameIndex = false;
		iV_AFrameIndex = false;
		iC_comments = false;
		iV_comments = false;
		iC_reportPixel_V = false;
		iV_reportPixel_V = false;
		iC_ArasE = false;
		iV_ArasE = false;
		iC_reportPixel_S = false;
		iV_reportPixel_S = false;
		iC_reportPixel_R = false;
		iV_reportPixel_R = false;
		iC_XRay_Tube_Current_Mue = false;
		iV_XRay_Tube_Current_Mue = false;
		iC_currentOrientation = false;
		iV_currentOrientation = false;
		iC_ex_no = false;
		iV_ex_no = false;
		iC_AFrameType = false;
		iV_AFrameType = false;
		iC_Comments = false;
		iV_Comments = false;
		iC_Acquisition_Time = false;
		iV_Acquisition_Time = false;
		iC_reportPixel_A = false;
		iV_reportPixel_A = false;
		iC_AProcedure_Protocol = false;
		iV_AProcedure_Protocol = false;
		iC_AHospName = false;
		iV_AHospName = false;
		iC_ALongPatientName = false;
		iV_ALongPatientName = false;
		iC_stretchDescription = false;
		iV_stretchDescription = false;
		iC_APatientID = false;
		iV_APatientID = false;
		iC_zoomFactor = false;
		iV_zoomFactor = false;
		iC_Physician_Name = false;
		iV_Physician_Name = false;
		iC_AcurrentROT = false;
		iV_AcurrentROT = false;
		iC_patientName = false;
		iV_patientName = false;
		iC_patname = false;
		iV_patname = false;
		iC_XRay_Tube_Current = false;
		iV_XRay_Tube_Current = false;
		iC_ImageInstanceNumber = false;
		iV_ImageInstanceNumber = false;
		iC_Apatdob = false;
		iV_Apatdob = false;
		iC_rasWest = false;
		iV_rasWest = false;
		iC_frameIndex = false;
		iV_frameIndex = false;
		iC_APhysicianName = false;
		iV_APhysicianName = false;
	}
	/**
	 * The three overloads pass String, int and double values straight to ApStyle and add no local
	 * handling.
	 */
	public void setRTVar(String name, String value)
	{
		super.setRTVar(name, value);
	}
	public void setRTVar(String name, int value)
	{
		super.setRTVar(name, value);
	}
	public void setRTVar(String name, double value)
	{
		super.setRTVar(name, value);
	}
	/**
	 * Returns the static count of 24 set in the static block. It is the same for every instance
	 * and equals the number of segments registered in initLayout.
	 */
	public int getNumberOfLocations() {
		return nbLocations;
	}
	/**
	 * Returns null instead of throwing when either index is out of range: language must be 0 to 10
	 * and key 0 to 23. Inside the range, entries the static block never assigned are still null.
	 * Examples are language 7 with any key, or language 1 with key 9.
	 */
	public String getTooltip(int language, int key)
	{
		if ((language < 0) || (language >= OECApStyle.descriptions.length)) return null;
		if ((key < 0) || (key >= OECApStyle.descriptions[language].length)) return null;
		return OECApStyle.descriptions[language][key];
	}
	private static int nbLocations = 0;
	private static String[][] descriptions = null;
	static {
		String i18n = null;
		nbLocations = 24;
		descriptions = new String[11][nbLocations];
		i18n =  "";
		descriptions[0][0] = i18n;
		descriptions[2][0] = i18n;
		descriptions[1][0] = i18n;
		descriptions[4][0] = i18n;
		descriptions[3][0] = i18n;
		descriptions[5][0] = i18n;
		i18n =  "";
		descriptions[0][1] = i18n;
		descriptions[2][1] = i18n;
		descriptions[1][1] = i18n;
		descriptions[4][1] = i18n;
		descriptions[3][1] = i18n;
		descriptions[5][1] = i18n;
		i18n =  "";
		descriptions[0][2] = i18n;
		descriptions[2][2] = i18n;
		descriptions[1][2] = i18n;
		descriptions[4][2] = i18n;
		descriptions[3][2] = i18n;
		descriptions[5][2] = i18n;
		i18n =  "";
		descriptions[0][3] = i18n;
		descriptions[2][3] = i18n;
		descriptions[1][3] = i18n;
		descriptions[4][3] = i18n;
		descriptions[3][3] = i18n;
		descriptions[5][3] = i18n;
		i18n =  "";
		descriptions[0][4] = i18n;
		descriptions[2][4] = i18n;
		descriptions[1][4] = i18n;
		descriptions[4][4] = i18n;
		descriptions[3][4] = i18n;
		descriptions[5][4] = i18n;
		i18n =  "";
		descriptions[0][5] = i18n;
		descriptions[2][5] = i18n;
		descriptions[1][5] = i18n;
		descriptions[4][5] = i18n;
		descriptions[3][5] = i18n;
		descriptions[5][5] = i18n;
		i18n =  "";
		descriptions[0][6] = i18n;
		descriptions[2][6] = i18n;
		descriptions[1][6] = i18n;
		descriptions[4][6] = i18n;
		descriptions[3][6] = i18n;
		descriptions[5][6] = i18n;
		i18n =  "";
		descriptions[0][7] = i18n;
		descriptions[2][7] = i18n;
		descriptions[1][7] = i18n;
		descriptions[4][7] = i18n;
		descriptions[3][7] = i18n;
		descriptions[5][7] = i18n;
		i18n =  "";
		descriptions[0][8] = i18n;
		descriptions[2][8] = i18n;
		descriptions[1][8] = i18n;
		descriptions[4][8] = i18n;
		descriptions[3][8] = i18n;
		descriptions[5][8] = i18n;
		i18n =  "";
		descriptions[0][9] = i18n;
		i18n =  "";
		descriptions[0][10] = i18n;
		i18n =  "";
		descriptions[0][11] = i18n;
		descriptions[2][11] = i18n;
		descriptions[1][11] = i18n;
		descriptions[4][11] = i18n;
		descriptions[3][11] = i18n;
		descriptions[5][11] = i18n;
		i18n =  "";
		descriptions[0][12] = i18n;
		descriptions[2][12] = i18n;
		descriptions[4][12] = i18n;
		descriptions[3][12] = i18n;
		descriptions[6][12] = i18n;
		i18n =  "";
		descriptions[0][13] = i18n;
		descriptions[2][13] = i18n;
		descriptions[1][13] = i18n;
		descriptions[4][13] = i18n;
		descriptions[3][13] = i18n;
		descriptions[5][13] = i18n;
		i18n =  "";
		descriptions[0][14] = i18n;
		descriptions[2][14] = i18n;
		descriptions[1][14] = i18n;
		descriptions[4][14] = i18n;
		descriptions[3][14] = i18n;
		descriptions[5][14] = i18n;
		i18n =  "";
		descriptions[0][15] = i18n;
		descriptions[2][15] = i18n;
		descriptions[1][15] = i18n;
		descriptions[4][15] = i18n;
		descriptions[3][15] = i18n;
		descriptions[5][15] = i18n;
		i18n =  "";
		descriptions[0][16] = i18n;
		descriptions[2][16] = i18n;
		descriptions[1][16] = i18n;
		descriptions[4][16] = i18n;
		descriptions[3][16] = i18n;
		descriptions[5][16] = i18n;
		i18n =  "";
		descriptions[0][17] = i18n;
		i18n =  "";
		descriptions[0][18] = i18n;
		i18n =  "";
		descriptions[0][19] = i18n;
		descriptions[2][19] = i18n;
		descriptions[1][19] = i18n;
		descriptions[4][19] = i18n;
		descriptions[3][19] = i18n;
		descriptions[5][19] = i18n;
		i18n =  "";
		descriptions[0][20] = i18n;
		descriptions[2][20] = i18n;
		descriptions[1][20] = i18n;
		descriptions[4][20] = i18n;
		descriptions[3][20] = i18n;
		descriptions[5][20] = i18n;
		i18n =  "";
		descriptions[0][21] = i18n;
		descriptions[2][21] = i18n;
		descriptions[1][21] = i18n;
		descriptions[4][21] = i18n;
		descriptions[3][21] = i18n;
		descriptions[5][21] = i18n;
		i18n =  "";
		descriptions[0][22] = i18n;
		i18n =  "";
		descriptions[0][23] = i18n;
	}
	/**
	 * Runs top to bottom in dependency order. Each block reads its raw elements on every call,
	 * refreshing the value and its iV_ flag. It recomputes a derived string only while that
	 * string's iC_ flag is false, then sets the flag and writes the segment. Intermediate values
	 * are not written to segments; these are patientName, ACommentsLen, Acomments, kvoltFloat,
	 * currentFloat and MicroUnit. When one is recomputed it clears the flag of the string that
	 * uses it, and that string must come later in this method.
	 */
	public void build(ApStyle overrider) {
		ApDicomElement vElt = null;
		// The last argument is 2 for every string read here. It is 0 only for the frame count,
		// which is then taken from apdInteger instead of apdString.
		vElt = valueAccessor.getValue(8, 128, 0, 2);
		hospname = vElt.apdString;
		iV_hospname = vElt.isValued;
		if(!iC_AHospName) {
			AHospName = clean(hospname);
			iC_AHospName = true;
			setSegStringAt(1,1, 0, AHospName);
		}
		vElt = valueAccessor.getValue(8, 42, 0, 2);
		Acquisition_DateTime = vElt.apdString;
		iV_Acquisition_DateTime = vElt.isValued;
		vElt = valueAccessor.getValue(8, 34, 0, 2);
		Acquisition_Date = vElt.apdString;
		iV_Acquisition_Date = vElt.isValued;
		if(!iC_AAcqDate) {
			// The combined date-time element is preferred, and its first 8 characters become the
			// date. Without it the separate date element is used as read, and with neither the
			// text is empty.
			AAcqDate = (iV_Acquisition_DateTime ? midstr(Acquisition_DateTime, 0, 8) : (iV_Acquisition_Date ? Acquisition_Date : ""));
			iC_AAcqDate = true;
			setSegStringAt(1,2, 0, AAcqDate);
		}
		vElt = valueAccessor.getValue(8, 50, 0, 2);
		Acquisition_Time = vElt.apdString;
		iV_Acquisition_Time = vElt.isValued;
		if(!iC_AAcqTime) {
			// Takes the same date-time value from index 8 onward. A 14-character value thus gives
			// its first 8 characters to the date above and its last 6 here. The date-time element
			// must be read before both blocks.
			AAcqTime = (iV_Acquisition_DateTime ? midstr(Acquisition_DateTime, 8, strlen(Acquisition_DateTime)) : (iV_Acquisition_Time ? Acquisition_Time : ""));
			iC_AAcqTime = true;
			setSegStringAt(1,3, 0, AAcqTime);
		}
		if(!iC_AzoomFactor) {
			// The pattern keeps one decimal place. The factor comes from its assigner or the
			// default, not from an element.
			AzoomFactor = "MF:" + decimalFormat("###0.0", zoomFactor);
			iC_AzoomFactor = true;
			setSegStringAt(1,8, 0, AzoomFactor);
		}
		if(!iC_AcurrentFL) {
			// Both the flip and rotate texts look up the same currentOrientation key. For 90F they
			// become Fl:LR and Ro:90. For 180F the flip text becomes Fl:TB, and the rotate text
			// depends on isBlank of the rotate table's result for a key it lacks. Any blank lookup
			// yields an empty string instead of a bare prefix.
			AcurrentFL = (isBlank(FlipPossibilities.getValue(currentOrientation)) ? "" : "Fl:" + FlipPossibilities.getValue(currentOrientation));
			iC_AcurrentFL = true;
			setSegStringAt(1,9, 0, AcurrentFL);
		}
		if(!iC_AcurrentROT) {
			AcurrentROT = (isBlank(RotatePossibilities.getValue(currentOrientation)) ? "" : "Ro:" + RotatePossibilities.getValue(currentOrientation));
			iC_AcurrentROT = true;
			setSegStringAt(1,10, 0, AcurrentROT);
		}
		vElt = valueAccessor.getValue(16, 16, 0, 2);
		patname = vElt.apdString;
		iV_patname = vElt.isValued;
		// patientName only chooses between the fallback and the real name in the next block.
		// Clearing iC_ALongPatientName makes the displayed name follow a recomputed patientName.
		if(!iC_patientName) {
			patientName = (iV_patname ? clean(patname) : "");
			iC_patientName = true;
			iC_ALongPatientName = false;
		}
		vElt = valueAccessor.getValue(32, 16, 0, 2);
		ex_no = vElt.apdString;
		iV_ex_no = vElt.isValued;
		if(!iC_ALongPatientName) {
			// When patientName is blank, the text is no_name_ followed by ex_no if that element is
			// valued, or no_name_ alone otherwise. Otherwise it is built from the raw patname with
			// every ^ replaced by a space before clean runs, so a value A^B reaches clean as A B.
			ALongPatientName = (isBlank(patientName) ? "no_name_" + (iV_ex_no ? ex_no : "") : clean(replace(patname, "^", " ")));
			iC_ALongPatientName = true;
			setSegStringAt(3,0, 0, ALongPatientName);
		}
		vElt = valueAccessor.getValue(8, 4176, 0, 2);
		Physician_Name = vElt.apdString;
		iV_Physician_Name = vElt.isValued;
		if(!iC_APhysicianName) {
			// The same ^-to-space replacement as the patient name is applied. A missing element
			// gives an empty string.
			APhysicianName = (iV_Physician_Name ? clean(replace(Physician_Name, "^", " ")) : "");
			iC_APhysicianName = true;
			setSegStringAt(3,2, 0, APhysicianName);
		}
		vElt = valueAccessor.getValue(16, 32, 0, 2);
		patid = vElt.apdString;
		iV_patid = vElt.isValued;
		if(!iC_APatientID) {
			APatientID = (iV_patid ? clean(patid) : "");
			iC_APatientID = true;
			setSegStringAt(3,3, 0, APatientID);
		}
		vElt = valueAccessor.getValue(8, 4144, 0, 2);
		Procedure_Protocol = vElt.apdString;
		iV_Procedure_Protocol = vElt.isValued;
		if(!iC_AProcedure_Protocol) {
			// The protocol is shown exactly as read, without clean, unlike the patient ID above.
			AProcedure_Protocol = (iV_Procedure_Protocol ? Procedure_Protocol : "");
			iC_AProcedure_Protocol = true;
			setSegStringAt(3,4, 0, AProcedure_Protocol);
		}
		vElt = valueAccessor.getValue(16, 16384, 0, 2);
		comments = vElt.apdString;
		iV_comments = vElt.isValued;
		// The length is measured once per computation and drives the 25-character cut below.
		// Recomputing it clears iC_Acomments so the cut runs again on the new length.
		if(!iC_ACommentsLen) {
			ACommentsLen = strlen(comments);
			iC_ACommentsLen = true;
			iC_Acomments = false;
		}
		if(!iC_Acomments) {
			// There are three outcomes. When comments is valued and longer than 25 characters, the
			// text is the first 25 characters plus "...". For example, 30 characters become 25
			// characters followed by "...". When comments is valued with 25 characters or fewer,
			// the text is the comments as they are. When comments has no value, the text is two spaces.
			Acomments = (iV_comments ? (ACommentsLen > 25 ? midstr(comments, 0, 25) + "..." : comments) : "  ");
			iC_Acomments = true;
			iC_Comments = false;
		}
		// Rewritten only when Acomments was recomputed in this call, because that block clears
		// iC_Comments, or after a reset.
		if(!iC_Comments) {
			Comments = Acomments;
			iC_Comments = true;
			setSegStringAt(3,5, 0, Comments);
		}
		vElt = valueAccessor.getValue(16, 48, 0, 2);
		patdob = vElt.apdString;
		iV_patdob = vElt.isValued;
		if(!iC_Apatdob) {
			// The birth date is shown as read, or as an empty string when the element has no
			// value.
			Apatdob = (iV_patdob ? patdob : "");
			iC_Apatdob = true;
			setSegStringAt(3,6, 0, Apatdob);
		}
		vElt = valueAccessor.getValue(8, 80, 0, 2);
		AccessionNumber = vElt.apdString;
		iV_AccessionNumber = vElt.isValued;
		if(!iC_AAccessionNumber) {
			// clean is applied twice, once to test for emptiness and once for the text. A value
			// that cleans to nothing therefore shows no Acc Num: label at all.
			AAccessionNumber = (iV_AccessionNumber ? (clean(AccessionNumber).equals("") ? "" : "Acc Num:" + clean(AccessionNumber)) : "");
			iC_AAccessionNumber = true;
			setSegStringAt(3,7, 0, AAccessionNumber);
		}
		vElt = valueAccessor.getValue(16, 64, 0, 2);
		patsex = vElt.apdString;
		iV_patsex = vElt.isValued;
		if(!iC_ASex) {
			// A single space is appended after the cleaned sex value when it is present.
			ASex = (iV_patsex ? clean(patsex) + " " : "");
			iC_ASex = true;
			setSegStringAt(3,8, 0, ASex);
		}
		vElt = valueAccessor.getValue(24, 96, 0, 2);
		kvolt = vElt.apdString;
		iV_kvolt = vElt.isValued;
		if(!iC_kvoltFloat) {
			// A missing element gives 0. AKvolt treats any value not above 0 as absent, so a
			// reading of 0 or below shows nothing.
			kvoltFloat = (iV_kvolt ? toFloat(kvolt) : 0);
			iC_kvoltFloat = true;
			iC_AKvolt = false;
		}
		if(!iC_AKvolt) {
			AKvolt = (kvoltFloat > 0 ? "kVp " + decimalFormat("###0", kvoltFloat) : "");
			iC_AKvolt = true;
			setSegStringAt(5,-6, 0, AKvolt);
		}
		vElt = valueAccessor.getValue(24, 33105, 0, 2);
		XRay_Tube_Current_Mue = vElt.apdString;
		iV_XRay_Tube_Current_Mue = vElt.isValued;
		vElt = valueAccessor.getValue(24, 4433, 0, 2);
		XRay_Tube_Current = vElt.apdString;
		iV_XRay_Tube_Current = vElt.isValued;
		if(!iC_currentFloat) {
			// The micro-unit element takes precedence over the plain current element. With neither
			// one valued, currentFloat is 0.
			currentFloat = (iV_XRay_Tube_Current_Mue ? toFloat(XRay_Tube_Current_Mue) : (iV_XRay_Tube_Current ? toFloat(XRay_Tube_Current) : 0));
			iC_currentFloat = true;
			iC_ACurrent = false;
		}
		// The micro sign is fetched from symbol once per reset, and fetching it also clears
		// iC_ACurrent so the current text is rebuilt with it.
		if(!iC_MicroUnit) {
			MicroUnit = symbol.getValue("micro");
			iC_MicroUnit = true;
			iC_ACurrent = false;
		}
		if(!iC_ACurrent) {
			// The unit follows whichever element supplied the value. A valued, positive micro-unit
			// element gives the micro sign, A, a space and the number, while a valued plain
			// element gives mA. If the micro-unit element is valued but reads 0, the second branch
			// fails too, because currentFloat is that same 0, and the text is empty.
			ACurrent = (iV_XRay_Tube_Current_Mue && currentFloat > 0 ? MicroUnit + "A " + decimalFormat("###0", currentFloat) : (iV_XRay_Tube_Current && currentFloat > 0 ? "mA " + decimalFormat("###0", currentFloat) : ""));
			iC_ACurrent = true;
			setSegStringAt(5,-5, 0, ACurrent);
		}
		vElt = valueAccessor.getValue(32, 19, 0, 2);
		ImageInstanceNumber = vElt.apdString;
		iV_ImageInstanceNumber = vElt.isValued;
		if(!iC_AIm) {
			AIm = ("Im: " + ImageInstanceNumber);
			iC_AIm = true;
			setSegStringAt(5,-2, 0, AIm);
		}
		// The frame count is the only integer read. Both frame texts below require it to be valued
		// and above 0.
		vElt = valueAccessor.getValue(40, 8, 0, 0);
		totalFrameNumber = vElt.apdInteger;
		iV_totalFrameNumber = vElt.isValued;
		if(!iC_AFrameIndex) {
			// For example, frameIndex 3 with 40 frames gives C: 3/40. frameIndex comes from its
			// assigner or the default 1, not from an element.
			AFrameIndex = (iV_totalFrameNumber && totalFrameNumber > 0 ? "C: " + frameIndex + "/" + totalFrameNumber : "");
			iC_AFrameIndex = true;
			setSegStringAt(5,0, 0, AFrameIndex);
		}
		if(!iC_AFrameType) {
			// frameType is wrapped in parentheses with a leading space and written to slot 1 of
			// the location whose slot 0 holds the counter.
			AFrameType = (iV_totalFrameNumber && totalFrameNumber > 0 ? " (" + frameType + ")" : "");
			iC_AFrameType = true;
			setSegStringAt(5,0, 1, AFrameType);
		}
		// The three ROI texts are copied unchanged from their assigned values, with no valued
		// check, since they come only from assigners.
		if(!iC_ARoiResult1) {
			ARoiResult1 = roiResult1;
			iC_ARoiResult1 = true;
			setSegStringAt(7,-6, 0, ARoiResult1);
		}
		if(!iC_ARoiResult2) {
			ARoiResult2 = roiResult2;
			iC_ARoiResult2 = true;
			setSegStringAt(7,-5, 0, ARoiResult2);
		}
		if(!iC_ARoiResult3) {
			ARoiResult3 = roiResult3;
			iC_ARoiResult3 = true;
			setSegStringAt(7,-4, 0, ARoiResult3);
		}
		if(!iC_AWindowWidth) {
			// The width text ends with a space and goes to slot 0 of location (7, 0). The level
			// text goes to slot 1 of the same location.
			AWindowWidth = "W:" + decimalFormat("###0", windowWidth) + " ";
			iC_AWindowWidth = true;
			setSegStringAt(7,0, 0, AWindowWidth);
		}
		if(!iC_AWindowCenter) {
			AWindowCenter = "L:" + decimalFormat("###0", windowLevel);
			iC_AWindowCenter = true;
			setSegStringAt(7,0, 1, AWindowCenter);
		}
	}
}
