package com.ge.med.terra.jami;

import com.ge.med.terra.jami.capable.Replicable;
import com.ge.med.terra.jami.render.XpImageRenderAttributes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One image of a port together with how it is shown: its render attributes (window, zoom, pan,
 * orientation, colour map), its ROIs and user annotations, and its selection state.
 */
public class XpImageScene implements Cloneable, Serializable {

    private XpImage frame;
    private XpImageRenderAttributes attributes = new XpImageRenderAttributes();
    /** True until the window has been set from the image's defaults (read by reflection). */
    private boolean initScene = true;
    private List rois = new ArrayList();
    private List userAnnos = new ArrayList();
    private int selectedState = 0;
    private List imageLayers = new ArrayList();

    public XpImageScene(XpImage frame) {
        this.frame = frame;
    }

    public XpImageScene() {
        this(null);
    }

    public XpImage getFrame() {
        return frame;
    }

    public void setFrame(XpImage frame) {
        this.frame = frame;
        // For a new image, the window is set again from its defaults on the next read of the
        // attributes.
        initScene = true;
    }

    /**
     * The scene's render attributes; on first access the window is set from the image's default
     * window width and level.
     */
    public XpImageRenderAttributes getImageRenderAttributes() {
        if (initScene && frame != null) {
            initScene = false;
            initWindow(attributes, frame);
        }
        return attributes;
    }

    /** Sets attr's window from the image's defaults (width below 1 becomes 1). */
    static void initWindow(XpImageRenderAttributes attr, XpImage img) {
        double ww = img.getDefaultWindowWidth();
        double wl = img.getDefaultWindowLevel();
        // The negated test also catches NaN, along with zero and negative widths.
        if (!(ww >= 1)) {
            ww = 1;
        }
        attr.setWindowing(ww, wl);
    }

    /**
     * Copies attr into the scene's attributes. Attributes from elsewhere carry their own window,
     * so the window is then no longer set from the image; the scene's own attributes given back
     * leave that as it is.
     */
    public void setImageRenderAttributes(XpImageRenderAttributes attr) {
        // Getting its own attributes back leaves initScene as it is.
        if (attr == null || attr == attributes) {
            return;
        }
        initScene = false;
        attributes.set(attr);
    }

    /**
     * Takes over the display of a scene this one replaces (same place, new image): its render
     * attributes; the window is still set from this image when the old scene had no image or
     * had not set its window yet.
     */
    void takeDisplayFrom(XpImageScene old) {
        attributes.set(old.attributes);
        attributes.setPresentationSizeMode(old.attributes.getPresentationSizeMode());
        // If the old scene was never shown with an image, the window still comes from this image.
        initScene = old.initScene || old.frame == null;
        selectedState = old.selectedState;
    }

    public void add(RoiActor roi) {
        // Null and duplicates (by equals) are ignored.
        if (roi != null && !rois.contains(roi)) {
            rois.add(roi);
        }
    }

    public boolean remove(RoiActor roi) {
        return rois.remove(roi);
    }

    public List getRois() {
        return rois;
    }

    public void add(XpUserAnnotationModel uam) {
        if (uam != null && !userAnnos.contains(uam)) {
            userAnnos.add(uam);
        }
    }

    public boolean remove(XpUserAnnotationModel uam) {
        return userAnnos.remove(uam);
    }

    public List getUserAnnos() {
        return userAnnos;
    }

    /** Adds an image fused over the scene's image. */
    public void addImageLayer(XpImageLayer layer) {
        if (layer != null && !imageLayers.contains(layer)) {
            imageLayers.add(layer);
        }
    }

    public boolean removeImageLayer(XpImageLayer layer) {
        return imageLayers.remove(layer);
    }

    /** The image layers fused over the image (live list). */
    public List getImageLayers() {
        return imageLayers;
    }

    /** 0 not selected, 1 selected, 2 selected with others. */
    public int getSelectedState() {
        return selectedState;
    }

    public void setSelectedState(int state) {
        selectedState = state;
    }

    /** A scene of the same image and attributes, with copies of its replicable ROIs and user annotations. */
    public Object clone() {
        XpImageScene s = new XpImageScene(frame);
        // The clone gets its own attributes object, so its window changes leave this scene alone.
        s.attributes = new XpImageRenderAttributes(attributes);
        s.initScene = initScene;
        s.selectedState = selectedState;
        // This is a new list holding the same layer objects.
        s.imageLayers = new ArrayList(imageLayers);
        for (Object r : rois) {
            // ROIs that are not Replicable are not carried into the clone.
            if (r instanceof Replicable) {
                s.add((RoiActor) ((Replicable) r).clone());
            }
        }
        for (Object u : userAnnos) {
            s.add((XpUserAnnotationModel) ((XpUserAnnotationModel) u).clone());
        }
        return s;
    }
}
