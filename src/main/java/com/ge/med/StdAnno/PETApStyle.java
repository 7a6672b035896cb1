package com.ge.med.StdAnno;

/**
 * Annotation style of PET images: the default texts plus the pixel value units and the radiopharmaceutical's decay correction.
 */
public class PETApStyle extends DefaultApStyle {

    public PETApStyle() {
        // Tags (0054,1001) and (0054,1102) are the DICOM units and decay correction attributes.
        addHeaderText(8, 5, -3, 0x54, 0x1001, "Units: ");
        addHeaderText(9, 5, -2, 0x54, 0x1102, "Decay: ");
    }
}
