/*
 * Stacks an annotation layer over an image component in one container and forwards frame,
 * render-attribute and annotation settings to the matching child. setFrame records the header
 * source and hands the image and attributes to the image component. getAnnotationModel then builds
 * the text model for whatever frame the image component holds, asking the generator first and
 * otherwise keeping a plain header model per image.
 */
package com.ge.med.terra.jami;

import com.ge.med.terra.jami.annotation.XpAnnotationGenerator;
import com.ge.med.terra.jami.annotation.XpAnnotationModel;
import com.ge.med.terra.jami.annotation.XpSimpleAnnotation;
import com.ge.med.terra.jami.capable.FrameOwner;
import com.ge.med.terra.jami.render.XpImageRenderAttributesOwner;
import com.ge.med.terra.jami.render.XpImageRenderAttributes;

import java.awt.Color;

/**
 * A medical image view: the image component (holding the graphics drawn on the image) under an
 * annotation layer that shows the header text of the image.
 */
public class XpMedicalImage2DVc extends XpVisualComponent implements FrameOwner, XpImageRenderAttributesOwner {

    /**
     * Holds the shown frame; getFrame and getAnnotationModel both read it from here.
     */
    private final JImage2DVc imageVc;
    private final XpAnnotationVc annotationVc;
    /**
     * Header source name from the last setFrame; may be null.
     */
    private String dicomSource = null;
    private XpAnnotationGenerator annotationGenerator = null;
    /**
     * Fallback model and the image it was built for. They are compared by identity, so the model
     * is rebuilt whenever a different image object is shown.
     */
    private XpAnnotationModel simpleModel = null;
    private Object simpleModelKey = null;

    public XpMedicalImage2DVc(String renderType) {
        setLayout(null);
        imageVc = new JImage2DVc(renderType);
        // Added first, the annotation layer gets child index 0, which Swing paints last, so it
        // lies above the image.
        annotationVc = new XpAnnotationVc(this);
        add(annotationVc);
        add(imageVc);
    }

    public XpMedicalImage2DVc() {
        this(null);
    }

    /** The annotation layer lies over the image: a repaint of either paints both. */
    public boolean isOptimizedDrawingEnabled() {
        return false;
    }

    public XpImage2DVc getImageVc() {
        return imageVc;
    }

    public XpAnnotationVc getAnnotationVc() {
        return annotationVc;
    }

    public XpImage getFrame() {
        return imageVc.getFrame();
    }

    /** Shows img with the given render attributes; src names where the header comes from. */
    public void setFrame(XpImage img, XpImageRenderAttributes ira, String src) {
        dicomSource = src;
        imageVc.setFrame(img, ira);
        repaint();
    }

    public String getDicomSource() {
        return dicomSource;
    }

    public void setAnnotationGenerator(XpAnnotationGenerator ag) {
        annotationGenerator = ag;
        repaint();
    }

    public XpAnnotationGenerator getAnnotationGenerator() {
        return annotationGenerator;
    }

    /** The annotation of the shown image (from the generator, else a plain header annotation). */
    public XpAnnotationModel getAnnotationModel() {
        XpImage img = getFrame();
        // No frame means no model; the port's annotation methods then fall back to empty results.
        if (img == null) {
            return null;
        }
        // Images without a DICOM header pass null as the header.
        XpDicomObject dobj = (img instanceof XpDicomObject) ? (XpDicomObject) img : null;
        if (annotationGenerator != null) {
            XpAnnotationModel am = annotationGenerator.getAnnotation(img, dobj);
            // A null from the generator falls through to the plain model.
            if (am != null) {
                return am;
            }
        }
        if (simpleModel == null || simpleModelKey != img) {
            simpleModel = new XpSimpleAnnotation(dobj);
            simpleModelKey = img;
        }
        return simpleModel;
    }

    public XpImageOrientation getDisplayOrientation() {
        return imageVc.getDisplayOrientation();
    }

    public XpImageRenderAttributes getImageRenderAttributes() {
        return imageVc.getImageRenderAttributes();
    }

    public void setImageRenderAttributes(XpImageRenderAttributes ira) {
        imageVc.setImageRenderAttributes(ira);
    }

    public void refreshImageRenderAttributes() {
        imageVc.refreshImageRenderAttributes();
        // The annotation layer is repainted too, since it is a separate child of the image
        // component.
        annotationVc.repaint();
    }

    public void setAnnotationColor(Color c) {
        annotationVc.setForeground(c);
    }

    public Color getAnnotationColor() {
        return annotationVc.getForeground();
    }

    public void setAnnotationVisible(boolean b) {
        annotationVc.setAnnotationVisible(b);
    }

    public boolean isAnnotationVisible() {
        return annotationVc.isAnnotationVisible();
    }

    public void dispose() {
        imageVc.dispose();
    }
}
