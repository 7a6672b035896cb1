package com.ge.med.StdAnno;

/**
 * Annotation style of CT scout (localizer) images: the default texts plus tube voltage and current.
 */
public class SCApStyle extends DefaultApStyle {

    public SCApStyle() {
        // Tags (0018,0060) and (0018,1151) are the DICOM tube voltage and tube current attributes.
        addHeaderText(8, 5, -3, 0x18, 0x60, "kVp: ");
        addHeaderText(9, 5, -2, 0x18, 0x1151, "mA: ");
    }
}
