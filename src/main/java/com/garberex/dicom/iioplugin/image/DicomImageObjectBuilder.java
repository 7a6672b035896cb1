package com.garberex.dicom.iioplugin.image;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.DicomReader;
import com.garberex.dicom.iioplugin.input.ImageInputStreamWrapper;

import java.io.IOException;

/**
 * Makes DicomImageObjects from the inputs the image reader accepts.
 */
public class DicomImageObjectBuilder {

    public DicomImageObjectBuilder() {
    }

    public DicomImageObject buildDicomImageObject(DicomObject image) {
        // Without a presentation state, getRescale, getWindow and isInverse use the image's own
        // values.
        return new DicomImageObject(image, null);
    }

    public DicomImageObject buildDicomImageObject(DicomObject image, DicomObject presentationState) {
        return new DicomImageObject(image, presentationState);
    }

    /**
     * Parses the stream. Parsing needs DicomObject, which stops at the toolkit's licence check;
     * that refusal comes out as an IOException.
     */
    public DicomImageObject buildDicomImageObject(ImageInputStreamWrapper in) throws IOException, DicomException {
        DicomObject image;
        try {
            image = new DicomReader().read(in, true);
        } catch (LinkageError licence) {
            throw new IOException("DICOM toolkit unavailable: " + licence, licence);
        }
        return new DicomImageObject(image, null);
    }
}
