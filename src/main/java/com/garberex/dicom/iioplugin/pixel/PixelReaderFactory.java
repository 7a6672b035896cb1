package com.garberex.dicom.iioplugin.pixel;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.iioplugin.image.DicomImageObject;

/**
 * Chooses the pixel reader for an image from its photometric interpretation and bits.
 */
public class PixelReaderFactory {

    public PixelReaderFactory() {
    }

    /** MONOCHROME1 and MONOCHROME2 of up to 16 bits, and 8 bit RGB, are supported. */
    public PixelReader createPixelReader(DicomImageObject dicomImageObject) throws DicomException {
        String pi = dicomImageObject.getPhotometricInterpretation();
        int bitsAllocated = dicomImageObject.getBitsAllocated();
        int samples = dicomImageObject.getSamplesPerPixel();
        // Grey needs one sample of 8 or 16 bits. MONOCHROME1 and MONOCHROME2 get the same reader.
        if ((pi.equals("MONOCHROME1") || pi.equals("MONOCHROME2")) && samples == 1
                && (bitsAllocated == 8 || bitsAllocated == 16))
            return new PixelReader(dicomImageObject, false);
        if (pi.equals("RGB") && samples == 3 && bitsAllocated == 8)
            return new PixelReader(dicomImageObject, true);
        // Anything else, such as 12 bits allocated or 16 bit RGB, is refused.
        throw new DicomException("unsupported image: " + pi + ", " + samples + " samples of " + bitsAllocated + " bits");
    }
}
