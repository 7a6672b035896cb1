package com.garberex.dicom.iioplugin.image;

import com.garberex.dicom.iioplugin.DicomImageReadParam;
import com.garberex.dicom.iioplugin.transform.GrayscaleTransformation;

import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.SampleModel;

/**
 * The pixels of one frame as read, with what is needed to show them: the colour model of colour
 * images, or the grayscale index and the transformations of grey images.
 */
public class RenderableImage {

    private final DataBuffer dataBuffer;

    private final SampleModel sampleModel;

    private final ColorModel colorModel;

    private GrayscaleIndex grayscaleIndex;

    /**
     * The three transformations and the read param start null and are only set through their
     * setters.
     */
    private GrayscaleTransformation modalityLutTransformation;

    private GrayscaleTransformation voiLutTransformation;

    private GrayscaleTransformation presentationLutTransformation;

    private DicomImageReadParam imageReadParam;

    /** A grey image. */
    public RenderableImage(DataBuffer dataBuffer, SampleModel sampleModel, GrayscaleIndex grayscaleIndex) {
        this.dataBuffer = dataBuffer;
        this.sampleModel = sampleModel;
        // A null colour model is what marks a grey image.
        this.colorModel = null;
        this.grayscaleIndex = grayscaleIndex;
    }

    /** A colour image. */
    public RenderableImage(DataBuffer dataBuffer, SampleModel sampleModel, ColorModel colorModel) {
        this.dataBuffer = dataBuffer;
        this.sampleModel = sampleModel;
        // grayscaleIndex stays null here, so a colour image has no index unless setGrayscaleIndex
        // is called.
        this.colorModel = colorModel;
    }

    /**
     * Returns the buffer itself; changing it changes the pixels of this image.
     */
    public DataBuffer getDataBuffer() {
        return dataBuffer;
    }

    public SampleModel getSampleModel() {
        return sampleModel;
    }

    /** the colour model of a colour image, null for a grey image */
    public ColorModel getColorModel() {
        return colorModel;
    }

    /** the grayscale index of a grey image, null for a colour image */
    public GrayscaleIndex getGrayscaleIndex() {
        return grayscaleIndex;
    }

    public void setGrayscaleIndex(GrayscaleIndex grayscaleIndex) {
        this.grayscaleIndex = grayscaleIndex;
    }

    public GrayscaleTransformation getModalityLutTransformation() {
        return modalityLutTransformation;
    }

    public void setModalityLutTransformation(GrayscaleTransformation modalityLutTransformation) {
        this.modalityLutTransformation = modalityLutTransformation;
    }

    public GrayscaleTransformation getVoiLutTransformation() {
        return voiLutTransformation;
    }

    public void setVoiLutTransformation(GrayscaleTransformation voiLutTransformation) {
        this.voiLutTransformation = voiLutTransformation;
    }

    public GrayscaleTransformation getPresentationLutTransformation() {
        return presentationLutTransformation;
    }

    public void setPresentationLutTransformation(GrayscaleTransformation presentationLutTransformation) {
        this.presentationLutTransformation = presentationLutTransformation;
    }

    public DicomImageReadParam getImageReadParam() {
        return imageReadParam;
    }

    public void setImageReadParam(DicomImageReadParam imageReadParam) {
        this.imageReadParam = imageReadParam;
    }
}
