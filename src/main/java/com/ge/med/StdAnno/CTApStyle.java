package com.ge.med.StdAnno;

/**
 * Annotation style of CT images: the default texts plus tube voltage, tube current and slice thickness.
 */
public class CTApStyle extends DefaultApStyle {

    public CTApStyle() {
        // Bottom left, on lines -4 to -2, above the image number (-1) and frame (0). Passing 0x18,
        // 0x60 records the element as "24,96".
        addHeaderText(8, 5, -4, 0x18, 0x60, "kVp: ");
        addHeaderText(9, 5, -3, 0x18, 0x1151, "mA: ");
        addHeaderText(10, 5, -2, 0x18, 0x50, "ST: ");
    }
}
