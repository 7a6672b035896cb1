package com.ge.med.terra.tap.dm.ram;

import com.ge.med.idc.XjTagValue;

import java.util.logging.Logger;

/**
 * Fixed tag lists for each entity type. Each deeper level repeats its parents' tags so that a
 * child object can answer queries on ancestor fields.
 */
public class RAMUtility {

    private static final Logger LOGGER = Logger.getLogger(RAMUtility.class.getName());

    /**
     * Each entry is {group, element}. Order matters because getTagList keeps it.
     */
    private static int[][] patientTags = new int[][]{
        {0x0010, 0x0010},// patient name
        {0x0010, 0x0020},// patient id
        {0x0010, 0x0030}, // patient DOB
        {0x0010, 0x0040}, // patient sex
        {0x0010, 0x0032}, // patient birth time
        {0x0010, 0x4000} // Patient Comment
    };

    /**
     * Patient tags, then study tags. The study instance UID is needed here to derive study
     * identity.
     */
    private static int[][] studyTags = new int[][]{
        {0x0010, 0x0010},// patient name
        {0x0010, 0x0020},// patient id
        {0x0010, 0x0030}, // patient DOB
        {0x0010, 0x0040}, // patient sex
        {0x0010, 0x0032}, // patient birth time
        {0x0010, 0x4000}, // Patient Comment
        {0x0020, 0x000D}, // Study Instance UID
        {0x0008, 0x0020}, // Study Date
        {0x0008, 0x0030}, // Study Time
        {0x0008, 0x0090}, // Referring Physician
        {0x0020, 0x0010}, // Study ID
        {0x0008, 0x0050}, // Accession Number
        {0x0008, 0x1030}, // Study Description
        {0x0010, 0x1010}, // Patient's Age
        {0x0010, 0x1020} // Patient's Size
    };

    /**
     * Study tags, then series tags. The series instance UID is needed to derive series identity.
     */
    private static int[][] seriesTags = new int[][]{
        {0x0010, 0x0010},// patient name
        {0x0010, 0x0020},// patient id
        {0x0010, 0x0030}, // patient DOB
        {0x0010, 0x0040}, // patient sex
        {0x0010, 0x0032}, // patient birth time
        {0x0010, 0x4000}, // Patient Comment
        {0x0020, 0x000D}, // Study Instance UID
        {0x0008, 0x0020}, // Study Date
        {0x0008, 0x0030}, // Study Time
        {0x0008, 0x0090}, // Referring Physician
        {0x0020, 0x0010}, // Study ID
        {0x0008, 0x0050}, // Accession Number
        {0x0008, 0x1030}, // Study Description
        {0x0010, 0x1010}, // Patient's Age
        {0x0010, 0x1020}, // Patient's Size
        {0x0008, 0x0060}, // Modality
        {0x0020, 0x000E}, // Series Instance UID
        {0x0020, 0x0011}, // Series Number
        {0x0020, 0x0060}, // Laterality
        {0x0008, 0x0021}, // Series Date
        {0x0008, 0x0031}, // Series Time
        {0x0008, 0x1050}, // Performing Physician
        {0x0018, 0x1030}, // Protocol Name
        {0x0008, 0x103E}, // Series Description
        {0x0018, 0x0015}, // Body Part Examined
        {0x0018, 0x5100}, // Patient Position
        {0x0008, 0x0068} // Presentation Intent Type
    };

    /**
     * The fullest list, with series tags plus per-image attributes, including pixel data.
     */
    private static int[][] imageTags = new int[][]{
        {0x0010, 0x0010}, // Patient Name
        {0x0010, 0x0020}, // Patient Id
        {0x0010, 0x0030}, // Patient DOB
        {0x0010, 0x0040}, // Patient Sex
        {0x0010, 0x0032}, // Patient Birth Time
        {0x0010, 0x4000}, // Patient Comment
        {0x0020, 0x000D}, // Study Instance UID
        {0x0008, 0x0018}, // SOP Instance UID
        {0x0008, 0x0020}, // Study Date
        {0x0008, 0x0030}, // Study Time
        {0x0008, 0x0090}, // Referring Physician
        {0x0020, 0x0010}, // Study ID
        {0x0008, 0x0050}, // Accession NUmber
        {0x0008, 0x1030}, // Study Description
        {0x0010, 0x1010}, // Patient Age
        {0x0010, 0x1020}, // Patient Size
        {0x0008, 0x0060}, // Modality
        {0x0020, 0x000E}, // Series Instance UID
        {0x0020, 0x0011}, // Series Number
        {0x0020, 0x0060}, // Laterality
        {0x0008, 0x0021}, // Series Date
        {0x0008, 0x0031}, // Series Time
        {0x0008, 0x1050}, // Performing Physician
        {0x0018, 0x1030}, // Protocol Name
        {0x0008, 0x103E}, // Series Description
        {0x0018, 0x0015}, // Body Part Examined
        {0x0018, 0x5100}, // Patient Position
        {0x0008, 0x0068}, // Presentation Intent Type
        {0x0008, 0x0070}, // Manufacturer
        {0x0008, 0x0080}, // Institution Name
        {0x0008, 0x1010}, // Station Name
        {0x0020, 0x0013}, // Image No
        {0x0020, 0x0020}, // Patient Orientation
        {0x0008, 0x0023}, // Content Date
        {0x0008, 0x0033}, // Content Time
        {0x0008, 0x0008}, // Image Type
        {0x0020, 0x0012}, // Acquisition Number
        {0x0008, 0x0022}, // Acquisition Date
        {0x0008, 0x0032}, // Acquisition Time
        {0x0008, 0x002A}, // Acquisition Date Time
        {0x0020, 0x4000}, // Image Comments
        {0x0028, 0x0301}, // Burned Flag
        {0x0028, 0x0010}, // Rows
        {0x0028, 0x0011}, // Columns
        {0x0028, 0x0103}, // Pixel Representation
        {0x7FE0, 0x0010}, // XJPixel Data
        {0x2050, 0x0020}, // Presentation LUT Shape
        {0x0018, 0x0060}, // Kvp
        {0x0040, 0x0302}, // Entrance Dose
        {0x0040, 0x8302}, // Entrance Dose in mGy
        {0x0018, 0x1151}, // XRay Tube Current
        {0x0018, 0x8151}, // XRay Tube Current in uA
        {0x0028, 0x1050}, // Window Center
        {0x0028, 0x1051} // Window Width
    };

    public RAMUtility() {
    	 System.out.println("RAMUtility.RAMUtility()");
    }

    /**
     * Builds new XjTagValue objects on every call, so callers can fill them without affecting one
     * another.
     */
    private static XjTagValue[] getPatientTagList() {
        int numPat = patientTags.length;
        XjTagValue[] tagValues = new XjTagValue[numPat];
        for (int i = 0; i < numPat; i++) {
            tagValues[i] = new XjTagValue(patientTags[i][0], patientTags[i][1]);
        }
        return tagValues;
    }

    private static XjTagValue[] getStudyTagList() {
        int numStudy = studyTags.length;
        XjTagValue[] tagValues = new XjTagValue[numStudy];
        for (int i = 0; i < numStudy; i++) {
            tagValues[i] = new XjTagValue(studyTags[i][0], studyTags[i][1]);
        }
        return tagValues;
    }

    private static XjTagValue[] getSeriesTagList() {
        int numSeries = seriesTags.length;
        XjTagValue[] tagValues = new XjTagValue[numSeries];
        for (int i = 0; i < numSeries; i++) {
            tagValues[i] = new XjTagValue(seriesTags[i][0], seriesTags[i][1]);
        }
        return tagValues;
    }

    private static XjTagValue[] getImageTagList() {
        int numImageTags = imageTags.length;
        XjTagValue[] tagValues = new XjTagValue[numImageTags];
        for (int i = 0; i < numImageTags; i++) {
            tagValues[i] = new XjTagValue(imageTags[i][0], imageTags[i][1]);
        }
        return tagValues;
    }

    /**
     * Matching ignores case, but RAMSession's level map does not. An unknown type returns null,
     * and callers that pass the array on without checking will fail.
     */
    public static XjTagValue[] getTagList(String type) {
        if (type.equalsIgnoreCase("patient")) 
            return getPatientTagList();
        else if (type.equalsIgnoreCase("study")) 
            return getStudyTagList();
        else if (type.equalsIgnoreCase("series")) 
            return getSeriesTagList();
        else if (type.equalsIgnoreCase("image")) 
            return getImageTagList();
        
        LOGGER.warning("Unsupported type, returning NULL");
        return null;
    }

    /**
     * Manual check that prints the number of patient tags, which is 6.
     */
    public static void main(String[] args) {
        System.out.println("RAMUtility.main()");
        new RAMUtility();
        XjTagValue[] tagValues = getTagList("patient");
        System.out.println("tag value = " + tagValues.length);
    }
}
