package com.garberex.dicom.image;

import com.garberex.dicom.DicomObject;

/**
 * A DicomObject holding an image (the Image Pixel Module, PS 3.3 C.7.6.3); ImageIO turns its
 * frames into AWT images.
 */
public class DicomImage extends DicomObject {

    /**
     * A fixed serial version keeps serialized forms matching while the class is unchanged.
     */
    private static final long serialVersionUID = 1L;

    public DicomImage() {
        super();
    }
}
