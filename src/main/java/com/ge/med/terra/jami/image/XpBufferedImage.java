/*
 * Wraps a java.awt BufferedImage as an XpMedicalImage. Header values come from the image's own
 * properties first, then from a private copy of an optional property map. initImage fills the
 * default window, rescale, azimuth and slice size, and runs again whenever setPropertyTable adds
 * entries, each time filling only values still unset. Header keys are the decimal group and
 * element joined by a comma, and missing values in one group are filled from the image itself by
 * getDefaultValue.
 */
package com.ge.med.terra.jami.image;

import com.ge.med.terra.jami.XpDicomElement;
import com.ge.med.terra.jami.XpImageUtils;
import com.ge.med.terra.jami.XpMedicalImage;
import com.ge.med.terra.jami.XpSlice;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.util.HashMap;
import java.util.Map;

public class XpBufferedImage implements XpMedicalImage {

    private static int IMG_NUM = 0;

    private BufferedImage _bi = null;
    private XpSlice _slice = null;
    private double deflevel = 0;
    private double defwidth = 0;

    /**
     * Copy of the caller's properties, consulted after the image's own properties; null when no
     * map was ever given.
     */
    private Map ht = null;

    // Integer.MIN_VALUE marks a rescale value not yet read from the header
    private double rescaleIntercept = Integer.MIN_VALUE;
    private double rescaleSlope = Integer.MIN_VALUE;
    private double azimuth = 0;

    private boolean loadedDefWL = false;
    private boolean loadedDefWW = false;
    /**
     * Scratch for getMinMax: index 0 the minimum, index 1 the maximum.
     */
    private double[] minmax = new double[2];

    /**
     * Copies the map entries so later changes to the caller's map are not seen; the slice is
     * created before initImage, which reads its size.
     */
    public XpBufferedImage(BufferedImage bi, Map propTable) {
        this.ht = new HashMap();
        this.ht.putAll(propTable);
        this._bi = bi;
        _slice = new XpSlice(this);
        initImage();
    }

    /**
     * The given rescale values replace the sentinel, so initImage does not read them from
     * properties.
     */
    public XpBufferedImage(BufferedImage bi, double rescaleIntercept, double rescaleSlope) {
        _bi = bi;
        this.rescaleIntercept = rescaleIntercept;
        this.rescaleSlope = rescaleSlope;
        _slice = new XpSlice(this);
        initImage();
    }

    /**
     * Marks the window as loaded, so initImage does not parse it from properties and the getters
     * do not scan pixels.
     */
    public XpBufferedImage(BufferedImage bi, double rescaleIntercept, double rescaleSlope, double defWW, double defWL) {
        this._bi = bi;
        this.rescaleIntercept = rescaleIntercept;
        this.rescaleSlope = rescaleSlope;
        this.deflevel = defWL;
        this.defwidth = defWW;
        loadedDefWL = true;
        loadedDefWW = true;
        this._slice = new XpSlice(this);
        initImage();
    }

    public XpBufferedImage(BufferedImage bi) {
        _bi = bi;
        _slice = new XpSlice(this);
        initImage();
    }

    /**
     * BufferedImage.getProperty returns Image.UndefinedProperty for an unknown name, which sends
     * the lookup on to the property map; null results when neither holds the key.
     */
    private Object getValue(String key) {

        Object o = _bi.getProperty(key);

        if (o != Image.UndefinedProperty) {
            return o;
        } else if (ht != null) {
            o = ht.get(key);
        } else {
            o = null;
        }

        return o;
    }

    protected void initImage() {

        // Keys follow getValue's decimal form: group 0x28 element 0x1050 becomes "40,4176", and
        // the later keys are the next three elements of that group. A level is accepted only above
        // MIN_WL_VALUE; otherwise the flag stays false for a later call or the pixel-range
        // fallback.
        if (!this.loadedDefWL) {
            double deflevel = XpImageUtils.parseImageWL(getValue("40,4176"));
            if (deflevel > XpImageUtils.MIN_WL_VALUE) {
                this.deflevel = deflevel;
                loadedDefWL = true;
            }
        }

        // A negative width is rejected the same way.
        if (!this.loadedDefWW) {
            double defwidth = XpImageUtils.parseImageWW(getValue("40,4177"));
            if (defwidth >= 0) {
                this.defwidth = defwidth;
                loadedDefWW = true;
            }
        }

        // Only a value still equal to the Integer.MIN_VALUE sentinel is parsed, so values from a
        // constructor or setter survive later calls.
        if (rescaleIntercept == Integer.MIN_VALUE) {
            rescaleIntercept = XpImageUtils.parseImageRescaleIntercept(this.getValue("40,4178"));
        }

        if (rescaleSlope == Integer.MIN_VALUE) {
            this.rescaleSlope = XpImageUtils.parseImageRescaleSlope(getValue("40,4179"));
        }

        // Azimuth and a zero slice size are re-evaluated on every call; a zero width or height
        // takes the BufferedImage's dimensions.
        this.azimuth = XpImageUtils.gehcAzimuth(this);

        if (this._slice.width == 0 || this._slice.height == 0) {
            this._slice.width = this._bi.getWidth();
            this._slice.height = this._bi.getHeight();
        }

    }

    /**
     * Merges entries into the table, creating it if needed, then reruns initImage so newly
     * supplied window or rescale values are picked up.
     */
    public final void setPropertyTable(Map ht) {
        if (this.ht == null) {
            this.ht = new HashMap();
        }
        this.ht.putAll(ht);
        initImage();
    }

    public RenderedImage getPixelData() {
        return _bi;
    }

    public XpSlice getSlice() {
        return _slice;
    }

    /**
     * Without a known width, derives both values from a subsampled pixel range, passing subsample
     * 5 for images no larger than 128 by 128 and 17 otherwise; width is max minus min, level the
     * midpoint, and both flags are then set.
     */
    public double getDefaultWindowWidth() {
        if (!loadedDefWW) {
            int subsample = 17;
            if (this._slice.width <= 128 && this._slice.height <= 128) {
                subsample = 5;
            }
            XpImageUtils.getMinMax(this, subsample, minmax);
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

    /**
     * Same derivation as getDefaultWindowWidth, with subsample 4 for images up to 128 by 128 and
     * 16 otherwise; whichever getter runs first fixes both values.
     */
    public double getDefaultWindowLevel() {
        if (!loadedDefWL) {
            int subsample = 16;
            if (this._slice.width <= 128 && this._slice.height <= 128) {
                subsample = 4;
            }
            XpImageUtils.getMinMax(this, subsample, minmax);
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

    public double getPixelDimensionX() {
        return _slice.pixelSizeX;
    }

    public double getPixelDimensionY() {
        return _slice.pixelSizeY;
    }

    /**
     * Fills some missing group 0x28 elements from the image: 0x10 with its height and 0x11 with
     * its width, so a 512 wide, 256 high image gives "256" and "512"; 0x100 and 0x101 with the
     * first colour component's bit size, such as "8" for 8-bit grey; and fixed strings for 0x04,
     * 0x103 and 0x120. Other elements and groups stay null, and the result is 0 in every case.
     */
    public int getDefaultValue(XpDicomElement value) {
        switch (value.group) {
            case 0x00:
                break;
            case 0x08:
                break;
            case 0x0e:
                break;
            case 0x18:
                break;
            case 0x20:
                break;
            case 0x28:
                if (value.element == 0x04) {
                    value.value = "MONOCHROME2";
                } else if (value.element == 0x10) {
                    value.value = "" + _bi.getHeight();
                } else if (value.element == 0x11) {
                    value.value = "" + _bi.getWidth();
                } else if (value.element == 0x100) {
                    int[] cc = _bi.getColorModel().getComponentSize();
                    value.value = "" + cc[0];
                } else if (value.element == 0x101) {
                    int[] cc = _bi.getColorModel().getComponentSize();
                    value.value = "" + cc[0];
                } else if (value.element == 0x103) {
                    value.value = "1";
                } else if (value.element == 0x120) {
                    value.value = "65500";
                }
                break;
            case 0x004:
                break;
        }
        return 0;
    }

    /**
     * Builds the key in decimal, so group 0x28 element 0x10 gives "40,16". Group 0 is looked up
     * only among the image's own properties, while other groups also try the property map. Because
     * getDefaultValue returns 0, so does this method whether or not a value was found.
     */
    public int getValue(XpDicomElement value) {
        String key = "" + value.group + "," + value.element;

        if (value.group == 0) {
            value.value = _bi.getProperty(key);
        } else {
            value.value = getValue(key);
        }
        int retCode = 0;
        if (value.value == null) {
            retCode = getDefaultValue(value);
        }

        return retCode;
    }

    /**
     * Queries every element; since getValue returns 0 in every case, the result here is 0 as well.
     */
    public int getValues(XpDicomElement[] values) {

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

    /**
     * Setting Integer.MIN_VALUE here makes the next initImage call reparse the value from
     * properties.
     */
    public void setRescaleIntercept(double ri) {
        this.rescaleIntercept = ri;
    }

    public void setRescaleSlope(double rs) {
        this.rescaleSlope = rs;
    }

    public double getRescaleIntercept() {
        return this.rescaleIntercept;
    }

    public double getRescaleSlope() {
        return this.rescaleSlope;
    }

    public double getAzimuth() {
        return this.azimuth;
    }

    /**
     * Each image gets its own wrapper with no property map.
     */
    public static XpMedicalImage[] wrapBufferedImages(BufferedImage[] bis) {
        XpMedicalImage[] imgs = new XpMedicalImage[bis.length];
        for (int i = 0; i < bis.length; i++) {
            imgs[i] = new XpBufferedImage(bis[i]);
        }
        return imgs;
    }

    /**
     * Pairs images and maps by index; differing lengths return null rather than a partial array.
     */
    public static XpMedicalImage[] wrapBufferedImages(BufferedImage[] bis, Map[] props) {
        if (bis.length != props.length) {
            return null;
        }
        XpMedicalImage[] imgs = new XpMedicalImage[bis.length];
        for (int i = 0; i < bis.length; i++) {
            imgs[i] = new XpBufferedImage(bis[i], props[i]);
        }
        return imgs;
    }

}
