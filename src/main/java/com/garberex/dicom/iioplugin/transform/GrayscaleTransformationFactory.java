package com.garberex.dicom.iioplugin.transform;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.iioplugin.DicomImageReadParam;
import com.garberex.dicom.iioplugin.image.DicomImageObject;
import com.garberex.dicom.iioplugin.image.GrayscaleIndex;
import com.garberex.dicom.iioplugin.image.RenderableImage;
import com.garberex.dicom.iioplugin.transform.impl.AutoWindowTransformation;
import com.garberex.dicom.iioplugin.transform.impl.VoiLutWindowTransformation;

/**
 * Sets up and applies the grey transformations of PS 3.4 N.2: modality LUT (rescale slope and
 * intercept), VOI LUT (window) and presentation LUT (inversion for MONOCHROME1).
 */
public class GrayscaleTransformationFactory {

    public GrayscaleTransformationFactory() {
    }

    /**
     * Sets the transformations of a grey image from its attributes, or from the presentation
     * state when the read param says to apply presentation states. Colour images are left alone.
     */
    public static void addTransformations(RenderableImage renderableImage, DicomImageObject dicomImageObject)
            throws DicomException {
        // Only grey images have a grayscale index; colour images get no transformations.
        if (renderableImage.getGrayscaleIndex() == null)
            return;
        DicomImageReadParam param = renderableImage.getImageReadParam();
        // With no read param, presentation states are applied.
        boolean usePS = param == null || param.isApplyPresentationStates();
        double[] rescale = dicomImageObject.getRescale(usePS);
        // Slope 1 and intercept 0 change nothing, so no modality LUT is set then.
        if (rescale != null && (rescale[0] != 1 || rescale[1] != 0))
            renderableImage.setModalityLutTransformation(new Rescale(rescale[0], rescale[1]));
        double[] window = dicomImageObject.getWindow(usePS);
        if (window != null)
            renderableImage.setVoiLutTransformation(new VoiLutWindowTransformation(window[0], window[1]));
        if (dicomImageObject.isInverse(usePS))
            renderableImage.setPresentationLutTransformation(new Inverse());
    }

    /**
     * Applies the transformations to the grayscale index of the image: modality LUT, then the VOI
     * LUT (a window over the real pixel values if autoWindowLevel is set or the image has no
     * window), then the presentation LUT.
     */
    public static void applyTransformations(RenderableImage renderableImage, boolean autoWindowLevel) {
        GrayscaleIndex gi = renderableImage.getGrayscaleIndex();
        if (gi == null)
            return;
        // Order matters: the window is given in rescaled units, and the inverse flips the window's
        // 0..255 output.
        if (renderableImage.getModalityLutTransformation() != null)
            gi = renderableImage.getModalityLutTransformation().transform(gi);
        GrayscaleTransformation voi = renderableImage.getVoiLutTransformation();
        // The auto window always stands in for a missing VOI, so the index always reaches the
        // presentation LUT in 0..255.
        if (autoWindowLevel || voi == null)
            voi = new AutoWindowTransformation(renderableImage.getDataBuffer());
        gi = voi.transform(gi);
        if (renderableImage.getPresentationLutTransformation() != null)
            gi = renderableImage.getPresentationLutTransformation().transform(gi);
        renderableImage.setGrayscaleIndex(gi);
    }

    /** Modality LUT: value * slope + intercept. */
    private static final class Rescale implements GrayscaleTransformation {
        private final double slope;
        private final double intercept;

        Rescale(double slope, double intercept) {
            this.slope = slope;
            this.intercept = intercept;
        }

        public GrayscaleIndex transform(GrayscaleIndex gi) {
            int[] values = gi.getGrayscaleValues();
            int[] out = new int[values.length];
            for (int i = 0; i < values.length; i++)
                out[i] = (int) Math.round(values[i] * slope + intercept);
            GrayscaleIndex.PixelRange r = gi.getPixelRange();
            gi.setGrayscaleValues(out);
            // The pixel range moves with the values so later steps see the rescaled bounds.
            gi.setPixelRange(new GrayscaleIndex.PixelRange((int) Math.round(r.getMinimum() * slope + intercept),
                    (int) Math.round(r.getMaximum() * slope + intercept)));
            // The same index is returned, changed in place.
            return gi;
        }
    }

    /** Presentation LUT INVERSE: the lowest value becomes the highest. */
    private static final class Inverse implements GrayscaleTransformation {
        public GrayscaleIndex transform(GrayscaleIndex gi) {
            int[] values = gi.getGrayscaleValues();
            GrayscaleIndex.PixelRange r = gi.getPixelRange();
            int[] out = new int[values.length];
            for (int i = 0; i < values.length; i++)
                out[i] = r.getMaximum() - (values[i] - r.getMinimum());
            gi.setGrayscaleValues(out);
            return gi;
        }
    }
}
