/*
 * Holds an ordered list of image scenes and shows the one at frameIndex through the inherited
 * single-scene view. Every change to the list or index ends in syncScene, which pulls getScene()
 * (the scene at frameIndex, or null) into the view. The base port reads getScene and getImages, so
 * this list decides the shown frame and the slice counts.
 */
package com.ge.med.terra.jami;

import java.util.ArrayList;
import java.util.List;

/**
 * A single port holding a list of images and showing one of them (the frame index).
 */
public class XpImageViewport extends XpSingularPort {

    private final List<XpImageScene> scenes = new ArrayList<XpImageScene>();
    private int frameIndex = 0;

    public XpImageViewport(String renderType) {
        super(renderType);
    }

    public XpImageViewport() {
        super();
    }

    public int getNumScenes() {
        return scenes.size();
    }

    public XpImageScene getScene(int i) {
        return (i >= 0 && i < scenes.size()) ? scenes.get(i) : null;
    }

    public XpImageScene getScene() {
        return getScene(frameIndex);
    }

    public int getFrameIndex() {
        return frameIndex;
    }

    /** Shows image index (kept within the list). */
    public void setFrameIndex(int index) {
        int old = frameIndex;
        // Clamps into 0..size-1: with 3 scenes, 7 becomes 2 and -4 becomes 0. An empty list also
        // gives 0 (min yields -1, max lifts it), and there getScene returns null.
        frameIndex = Math.max(0, Math.min(index, scenes.size() - 1));
        syncScene();
        firePropertyChange("FrameIndex", old, frameIndex);
    }

    /** Replaces the list of images; the first is shown. */
    public void setImages(XpImage[] images) {
        scenes.clear();
        if (images != null) {
            for (XpImage img : images) {
                scenes.add(new XpImageScene(img));
            }
        }
        // Reset before syncing so the first image is shown; no FrameIndex event is fired here.
        frameIndex = 0;
        syncScene();
    }

    /** Adds an image at the end; returns its index. */
    public int addImage(XpMedicalImage image) {
        scenes.add(new XpImageScene(image));
        // Only the first image added changes what is shown.
        if (scenes.size() == 1) {
            syncScene();
        }
        return scenes.size() - 1;
    }

    public XpImage[] getImages() {
        XpImage[] r = new XpImage[scenes.size()];
        for (int i = 0; i < r.length; i++) {
            r[i] = scenes.get(i).getFrame();
        }
        return r;
    }

    public Object clone() {
        XpImageViewport vp = new XpImageViewport(getMedicalImageVc().getImageVc().getRendererName());
        vp.setSize(getSize());
        vp.setPreferredSize(getPreferredSize());
        for (XpImageScene s : scenes) {
            vp.scenes.add((XpImageScene) s.clone());
        }
        // Set directly, skipping the clamp and event of setFrameIndex.
        vp.frameIndex = frameIndex;
        vp.syncScene();
        return vp;
    }
}
