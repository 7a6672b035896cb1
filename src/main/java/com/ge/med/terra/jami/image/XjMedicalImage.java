/*
 * Adapts an XjImage to XpMedicalImage and to the frame-aware XjDicomObjectFrame interface. Header
 * reads go straight to the wrapped image. Slice, default window, rescale and azimuth are computed
 * lazily by initImage on the first call that needs them, then kept. Frame calls delegate when the
 * wrapped image is itself frame-aware, and otherwise treat it as a single frame numbered 0. The
 * createImage factories choose the Remote subclass for RemoteImage inputs so remote statistics and
 * pixel reads pass through to it.
 */
package com.ge.med.terra.jami.image;

import com.ge.med.idc.RemoteImage;
import com.ge.med.idc.XjDicomObjectFrame;
import com.ge.med.idc.XjImage;
import com.ge.med.idc.XjTagValue;
import com.ge.med.terra.jami.XpDicomElement;
import com.ge.med.terra.jami.XpDicomObject;
import com.ge.med.terra.jami.XpImageUtils;
import com.ge.med.terra.jami.XpMedicalImage;
import com.ge.med.terra.jami.XpSlice;
import com.ge.med.terra.jami.remote.XpRemoteMedicalImage;

import java.awt.Shape;
import java.awt.image.RenderedImage;

public class XjMedicalImage implements XpMedicalImage, XjDicomObjectFrame {

    private XjImage image = null;
    private XpSlice slice = null;

    private double deflevel = 0;
    private double defwidth = 0;
    private double rescaleIntercept = 0;
    private double rescaleSlope = 1;
    private double azimuth = 0;
    private boolean loadedDefWL = false;
    private boolean loadedDefWW = false;
    private double[] minmax = new double[2];
    /**
     * Set only as the last step of initImage, so a call that throws partway leaves it false and
     * the next call starts over.
     */
    private boolean init = false;

    public String getFilePath() {
        return this.image.getFilePath();
    }

    protected XjImage getXjImage() {
        return image;
    }

    public XjMedicalImage(XjImage image) {
        this.image = image;
    }

    /**
     * Queries every element even after a miss; returns 0 only when all were found, an empty array
     * counting as all, else 1.
     */
    public final int getValues(XpDicomElement[] values) {
        boolean allLoaded = true;
        for (int i = 0; i < values.length; i++) {
            int result = getValue(values[i]);
            if (result == 1) {
                allLoaded = false;
            }
        }
        if (allLoaded) {
            return 0;
        } else {
            return 1;
        }
    }

    public final int getValue(XpDicomElement value) {
        value.value = image.getValue(value.group, value.element);
        return (value.value != null) ? 0 : 1;
    }

    /**
     * Makes sure the derived state exists before handing back the wrapped image's pixel data.
     */
    public RenderedImage getPixelData() {
        initImage();
        return image.getImageData();
    }

    /**
     * Goes through getSlice rather than the field so the slice is created first.
     */
    public final double getPixelDimensionX() {
        return getSlice().pixelSizeX;
    }

    public final double getPixelDimensionY() {
        return getSlice().pixelSizeY;
    }

    public final XpSlice getSlice() {
        initImage();
        return slice;
    }

    /**
     * When the header gave no usable width, both width and level come from the pixel range: width
     * is max minus min and level the midpoint, so 0 and 4095 give 4095 and 2047.5. Both flags are
     * then set so getDefaultWindowLevel does not scan again.
     */
    public final double getDefaultWindowWidth() {
        initImage();
        if (!loadedDefWW) {
            XpImageUtils.getMinMax(this, minmax);
            double min = minmax[0];
            double max = minmax[1];
            double ww = max - min;
            double wl = (max + min) / 2;
            defwidth = ww;
            deflevel = wl;
            loadedDefWL = true;
            loadedDefWW = true;
        }
        return defwidth;
    }

    public final double getDefaultWindowLevel() {
        initImage();
        if (!loadedDefWL) {

            XpImageUtils.getMinMax(this, minmax);

            double min = minmax[0];
            double max = minmax[1];
            double ww = max - min;
            double wl = (max + min) / 2;
            defwidth = ww;
            deflevel = wl;
            loadedDefWL = true;
            loadedDefWW = true;
        }
        return deflevel;
    }

    public final double getRescaleIntercept() {
        initImage();
        return rescaleIntercept;
    }

    public final double getRescaleSlope() {
        initImage();
        return rescaleSlope;
    }

    public final double getAzimuth() {
        initImage();
        return azimuth;
    }

    /**
     * A header level at or below MIN_WL_VALUE, or a negative width, is not replaced here but left
     * unflagged, so the default window getters fall back to the pixel range.
     */
    protected void initImage() {
        if (init) return;

        // The slice is built here rather than in the constructor, before azimuth is computed and
        // before its size is checked.
        slice = new XpSlice((XpDicomObject)this);

        this.deflevel = XpImageUtils.parseImageWL(image.getValue(0x28, 0x1050));
        if (deflevel > XpImageUtils.MIN_WL_VALUE)
            loadedDefWL = true;
        this.defwidth = XpImageUtils.parseImageWW(image.getValue(0x28, 0x1051));
        if (defwidth >= 0)
            loadedDefWW = true;
        this.rescaleIntercept = XpImageUtils.parseImageRescaleIntercept(image.getValue(0x28, 0x1052));
        this.rescaleSlope = XpImageUtils.parseImageRescaleSlope(image.getValue(0x28, 0x1053));
        this.azimuth = XpImageUtils.gehcAzimuth((XpDicomObject) this);

        // A slice with zero width or height takes the wrapped image's dimensions.
        if (this.slice.width == 0 || this.slice.height == 0) {
            this.slice.width = image.getWidth();
            this.slice.height = image.getHeight();
        }

        init = true;
    }

    /**
     * Chosen by createImage for RemoteImage inputs; the remote calls cast the stored image back to
     * RemoteImage, which holds because this constructor only accepts a RemoteImage.
     */
    private static class Remote extends XjMedicalImage implements
            XpRemoteMedicalImage {

        public Remote(RemoteImage img) {
            super(img);
        }

        public String getRemoteDescriptor() {
            return ((RemoteImage) getXjImage()).getRemoteDescriptor();
        }

        public double[] getStatistics(Shape s, double angle) {
            return ((RemoteImage) getXjImage()).getStatistics(s, angle);
        }

        public int[] getPixels(int x, int y, int w, int h, int[] pixels) {
            return ((RemoteImage) getXjImage()).getPixels(x, y, w, h, pixels);
        }

    }

    /**
     * Frame methods delegate when the wrapped image is frame-aware; otherwise it counts as one
     * frame, with number 0, count 1 and SINGLE_FRAME.
     */
    public int getFrameNumber() {
        if (image instanceof XjDicomObjectFrame) {
            return ((XjDicomObjectFrame) image).getFrameNumber();
        } else {
            return 0;
        }
    }

    public int getNumberOfFrames() {
        if (image instanceof XjDicomObjectFrame) {
            return ((XjDicomObjectFrame) image).getNumberOfFrames();
        } else {
            return 1;
        }
    }

    public MultiFrameType getMultiFrameType() {
        if (image instanceof XjDicomObjectFrame) {
            return ((XjDicomObjectFrame) image).getMultiFrameType();
        } else {
            return MultiFrameType.SINGLE_FRAME;
        }
    }

    /**
     * Tag paths need a frame-aware image; a plain image returns null.
     */
    public Object getValue(String tagPath) {
        if (image instanceof XjDicomObjectFrame) {
            return ((XjDicomObjectFrame) image).getValue(tagPath);
        } else {
            return null;
        }
    }

    public Object getValue(XjTagValue tag) {
        if (image instanceof XjDicomObjectFrame) {
            return ((XjDicomObjectFrame) image).getValue(tag);
        } else {
            return image.getValue(tag.group, tag.element);
        }
    }

    /**
     * For a plain image only frame 0 exists, so any other frame number yields null.
     */
    public Object getValue(int frameNumber, int group, int element) {
        if (image instanceof XjDicomObjectFrame) {
            return ((XjDicomObjectFrame) image).getValue(frameNumber, group, element);
        } else {
            if (frameNumber == 0) {
                return image.getValue(group, element);
            } else {
                return null;
            }
        }
    }

    public Object getValue(int frameNumber, XjTagValue tag) {
        if (image instanceof XjDicomObjectFrame) {
            return ((XjDicomObjectFrame) image).getValue(frameNumber, tag);
        } else {
            if (frameNumber == 0) {
                return image.getValue(tag.group, tag.element);
            } else {
                return null;
            }
        }
    }

    /**
     * Fills each tag's value from the plain image and returns the number of tags; a frame other
     * than 0 or a null array returns 0 and leaves the tags untouched.
     */
    public int getValues(int frameNumber, XjTagValue[] tags) {
        if (image instanceof XjDicomObjectFrame) {
            return ((XjDicomObjectFrame) image).getValues(frameNumber, tags);
        } else {
            if (frameNumber == 0 && tags != null) {
                for (int i = 0; i < tags.length; i++) {
                    tags[i].value = image.getValue(tags[i].group, tags[i].element);
                }
                return tags.length;
            } else {
                return 0;
            }
        }
    }

    /**
     * Keeps positions: a null input entry gives null at the same index.
     */
    public static XpMedicalImage[] createImages(XjImage[] imgs) {
        XpMedicalImage[] retimgs = new XpMedicalImage[imgs.length];
        for (int i = 0; i < imgs.length; i++) {
            retimgs[i] = createImage(imgs[i]);
        }
        return retimgs;
    }

    /**
     * RemoteImage is tested first so remote images get the Remote wrapper; null gives null.
     */
    public static XpMedicalImage createImage(XjImage img) {
        if (img instanceof RemoteImage) {
            return new Remote((RemoteImage) img);
        } else if (img != null) {
            return new XjMedicalImage(img);
        } else {
            return null;
        }
    }

    /**
     * Reads the header directly without triggering initImage.
     */
    public Object getValue(int group, int element) {
        return image.getValue(group, element);
    }

    public int getValues(XjTagValue[] tv) {
        return image.getValues(tv);
    }

}
