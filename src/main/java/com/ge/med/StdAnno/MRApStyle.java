package com.ge.med.StdAnno;

/**
 * Annotation style of MR images: the default texts plus repetition time, echo time and slice thickness.
 */
public class MRApStyle extends DefaultApStyle {

    public MRApStyle() {
        // Group 0x18 with elements 0x80, 0x81 and 0x50 are the DICOM tags of repetition time, echo
        // time and slice thickness, as the labels say.
        addHeaderText(8, 5, -4, 0x18, 0x80, "TR: ");
        addHeaderText(9, 5, -3, 0x18, 0x81, "TE: ");
        addHeaderText(10, 5, -2, 0x18, 0x50, "ST: ");
    }
}
