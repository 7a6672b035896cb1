package com.ge.med.terra.jami;

/**
 * Read access to the header elements of a DICOM object.
 */
public interface XpDicomObject {

    /**
     * Fills value.value with the element's value.
     * @return 0 when found, non zero otherwise
     */
    int getValue(XpDicomElement value);

    /**
     * Fills each element's value.
     * @return 0 when all were found
     */
    int getValues(XpDicomElement[] values);

    /**
     * The raw value of an element, null when absent.
     */
    default Object getValue(int group, int element) {
        XpDicomElement de = new XpDicomElement(group, element);
        // The status is not checked. The result is whatever getValue left in value, and null if it
        // set nothing.
        getValue(de);
        return de.value;
    }
}
