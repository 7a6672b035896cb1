package com.garberex.dicom.iioplugin.transform;

import com.garberex.dicom.iioplugin.image.GrayscaleIndex;

/**
 * A step from stored pixel values to shown grey values (modality LUT, VOI LUT, presentation LUT).
 */
public interface GrayscaleTransformation {

    /** Transforms the grey values of the index; returns the index transformed. */
    GrayscaleIndex transform(GrayscaleIndex grayscaleIndex);
}
