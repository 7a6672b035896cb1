package com.ge.med.terra.jami;

/**
 * An image with a DICOM header.
 */
public interface XpMedicalImage extends XpImage, XpDicomObject {
}
