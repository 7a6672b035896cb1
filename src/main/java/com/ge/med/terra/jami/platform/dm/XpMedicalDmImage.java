package com.ge.med.terra.jami.platform.dm;

import com.ge.med.idc.XjDicomObjectFrame;
import com.ge.med.idc.XjTagValue;
import com.ge.med.terra.jami.XpDicomElement;
import com.ge.med.terra.jami.XpDicomObject;
import com.ge.med.terra.jami.XpImageUtils;
import com.ge.med.terra.jami.XpMedicalImage;
import com.ge.med.terra.jami.XpSlice;
import com.ge.med.terra.tap.dm.DMImage;

import java.awt.image.RenderedImage;

/**
 * XpMedicalDmImage is an XpMedicalImage implementation that accesses its image
 * data from a
 * {@link com.ge.med.terra.tap.dm.DMImage DMImage}.
 */
public class XpMedicalDmImage implements XpMedicalImage, XjDicomObjectFrame {
    private DMImage dmi = null;
    private XpSlice _slice = null;
    private double deflevel = 0.0;
    private double defwidth = 0.0;
    private double rescaleIntercept = Double.MIN_VALUE;
    private double rescaleSlope = Double.MIN_VALUE;
    private double azimuth = 0;
    private boolean loadedDefWL = false;
    private boolean loadedDefWW = false;
    private double[] minmax = new double[2];
    private boolean init = false;

    /**
     * create a medical image from a
     * {@link com.ge.med.terra.tap.dm.DMImage DMImage}
     *
     * @param dmi
     *            the DMImage to which this medical image will correspond
     */

    public XpMedicalDmImage(DMImage dmi) {
        this.dmi = dmi;
    }

    /**
     * set the default window level for this image.
     *
     * @param wl
     *            the new default window level.
     */
    protected void setDefaultWindowLevel(double wl) {
        deflevel = wl;
        loadedDefWL = true;
    }

    /**
     * set the default window width for this image.
     *
     * @param ww
     *            the new default window width.
     */
    protected void setDefaultWindowWidth(double ww) {
        defwidth = ww;
        loadedDefWW = true;
    }

    /**
     * set the value of the rescale slope (stored in DICOM tag (0x0028, 0x1053).
     * The rescale slope is applied to the pixels of the image during windowing
     * to regenerate the original pixel values
     * <p>
     * initImage() should only set this value if the value is equal to
     * Double.MIN_VALUE, ie, it hasn't been set yet with this method. Subclasses
     * calling setRescaleSlope() should only do so within a call to
     * {initImage()}.
     * </p>
     *
     * @param rs
     *            the new rescale slope.
     */
    protected void setRescaleSlope(double rs) {
        rescaleSlope = rs;
    }

    /**
     * set the value of the rescale intercept (stored in DICOM tag (0x0028,
     * 0x1052). The rescale intercept is applied to the pixels of the image during
     * windowing to regenerate the original pixel values
     * <p>
     * initImage() should only set this value if the value is equal to
     * Double.MIN_VALUE, ie, it hasn't been set yet with this method.
     * Subclasses calling setRescaleIntercept() should only do so within a call
     * to {initImage()}.
     * </p>
     *
     * @param ri
     *            the new rescale intercept.
     */
    protected void setRescaleIntercept(double ri) {
        rescaleIntercept = ri;
    }

    /**
     * subclasses that set instance variables like deflevel, defwidth,
     * rescaleIntercept or rescaleSlope should complete this work in this call.
     * XpMedicalDmImage itself sets the default rescale and window (level,
     * width) values if they haven't been set yet and sets up the Xpslice for
     * it.
     * <p>
     * </p>
     * subclasses needing to access instance values like dmi before these values
     * are set by <code>initImage()</code> should have their own lazy
     * instantiation for things like _slice or override the methods that access
     * the image.
     */
    protected void initImage() {
        if (init)
            return;

        // The slice is built before the tag defaults below are read, and before init is set, so
        // any code reached from here that calls getSlice() runs initImage() again rather than
        // seeing a finished image.
        _slice = new XpSlice((XpDicomObject) this);

        if (!loadedDefWL) {
            double deflevel = XpImageUtils.parseImageWL(dmi.getValue(0x28,
                    0x1050));
            // Parsed levels at or below -32767 are not kept, and the level is left unloaded so
            // getDefaultWindowLevel() falls back to the pixel min/max.
            if (deflevel > XpImageUtils.MIN_WL_VALUE) /* hack */
                setDefaultWindowLevel(deflevel);
        }
        if (!loadedDefWW) {
            double defwidth = XpImageUtils.parseImageWW(dmi.getValue(0x28,
                    0x1051));
            // A negative parsed width is not kept, which leaves the width unloaded and makes
            // getDefaultWindowWidth() derive it from the pixel range.
            if (defwidth >= 0)
                setDefaultWindowWidth(defwidth);
        }

        // Double.MIN_VALUE marks "not set yet", so a value a subclass supplied through
        // setRescaleIntercept() before this point is kept rather than read from the tag.
        if (rescaleIntercept == Double.MIN_VALUE) {
            double defIntercept = XpImageUtils.parseImageRescaleIntercept(dmi
                    .getValue(0x28, 0x1052));
            setRescaleIntercept(defIntercept);
        }
        if (rescaleSlope == Double.MIN_VALUE) {
            double defSlope = XpImageUtils.parseImageRescaleSlope(dmi.getValue(
                    0x28, 0x1053));
            setRescaleSlope(defSlope);
        }

        // Computed last, once the slice and rescale values exist, because it is given this image
        // and init is still false here.
        azimuth = XpImageUtils.gehcAzimuth(this);
        init = true;
    } // end initImage();

    /**
     * returns the pixel data of the underlying DMImage.
     */
    @Override
    public RenderedImage getPixelData() {
        return dmi.getPixelData();
    }

    @Override
    public XpSlice getSlice() {
        initImage();
        return _slice;
    }

    @Override
    public double getDefaultWindowWidth() {
        initImage();
        // Width and level are derived together from the pixel range, and both flags are set, so a
        // level read from the tag is replaced here when only the width was missing. For min 0 and
        // max 4000 this gives width 4000 and level 2000.
        if (!loadedDefWW) {
            XpImageUtils.getMinMax(this, minmax);
            double min = minmax[0];
            double max = minmax[1];
            double ww = max - min;
            double wl = (max + min) / 2.0;
            defwidth = ww;
            deflevel = wl;
            loadedDefWL = true;
            loadedDefWW = true;
        }
        return defwidth;
    }

    @Override
    public double getDefaultWindowLevel() {
        initImage();
        // Same derivation as getDefaultWindowWidth(): a missing level also replaces any width read
        // from the tag, e.g. min -1000 and max 3000 give level 1000 and width 4000.
        if (!loadedDefWL) {
            XpImageUtils.getMinMax(this, minmax);
            double min = minmax[0];
            double max = minmax[1];
            double ww = max - min;
            double wl = (max + min) / 2.0;
            defwidth = ww;
            deflevel = wl;
            loadedDefWL = true;
            loadedDefWW = true;
        }
        return deflevel;
    }

    @Override
    public double getPixelDimensionX() {
        // getSlice() runs initImage() first, so the pixel sizes come from an initialized slice.
        return getSlice().pixelSizeX;
    }

    @Override
    public double getPixelDimensionY() {
        return getSlice().pixelSizeY;
    }

    @Override
    public int getValue(XpDicomElement value) {
        // Group 0 is looked up as a DMImage property keyed "group,element" in decimal, e.g.
        // "0,16", rather than as a DICOM tag.
        if (value.group == 0)
            value.value = dmi.getProperty("" + value.group + "," + value.element);
        else
            value.value = dmi.getValue(value.group, value.element);
        // Returns 0 when a value was found and 1 when it was not; getValues() counts the 1s.
        if (value.value != null)
            return 0;
        else
            return 1;
    }

    @Override
    public int getValues(XpDicomElement[] values) {
        int notLoaded = 0;
        for (int i = 0; i < values.length; i++) {
            int result = getValue(values[i]);
            if (result == 1)
                notLoaded++;
        }
        // The count of elements whose value stayed null; 0 means every element was found.
        return notLoaded;
    }

    public final DMImage getDMImage() {
        return dmi;
    }

    @Override
    public double getRescaleIntercept() {
        initImage();
        return rescaleIntercept;
    }

    @Override
    public double getRescaleSlope() {
        initImage();
        return rescaleSlope;
    }

    @Override
    public final double getAzimuth() {
        initImage();
        return azimuth;
    }

    /**
     * helper method that deals with an array of DMImages and wraps them in
     * instances of this wrapper class
     */
    static public XpMedicalImage[] wrapDMImages(DMImage[] dmi) {
        XpMedicalImage[] imgs = new XpMedicalImage[dmi.length];
        for (int i = 0; i < dmi.length; i++) {
            imgs[i] = new XpMedicalDmImage(dmi[i]);
        }
        return imgs;
    }


    @Override
    public int getFrameNumber() {
        return dmi.getFrameNumber();
    }

    @Override
    public int getNumberOfFrames() {
        return dmi.getNumberOfFrames();
    }

    @Override
    public MultiFrameType getMultiFrameType() {
        return dmi.getMultiFrameType();
    }

    @Override
    public Object getValue(String tagPath) {
        return dmi.getValue(tagPath);
    }

    @Override
    public Object getValue(XjTagValue tag) {
        return dmi.getValue(tag);
    }

    @Override
    public Object getValue(int frameNumber, int group, int element) {
        return dmi.getValue(frameNumber, group, element);
    }

    @Override
    public Object getValue(int frameNumber, XjTagValue tag) {
        return dmi.getValue(frameNumber, tag);
    }

    @Override
    public int getValues(int frameNumber, XjTagValue[] tags) {
        return dmi.getValues(frameNumber, tags);
    }

    @Override
    public Object getValue(int group, int element) {
        // Group/element lookups without a frame go to the DMImage's own frame number.
        return dmi.getValue(dmi.getFrameNumber(), group, element);
    }

    @Override
    public int getValues(XjTagValue[] tags) {
        return dmi.getValues(dmi.getFrameNumber(), tags);
    }
}
