package com.ge.med.terra.xpv.cuiPanels;

import com.ge.med.terra.jami.render.XpImagePixelAttributes;
import com.ge.med.terra.jami.render.XpImageRenderAttributes;
import com.ge.med.terra.jami.render.XpImageRenderAttributesOwner;

import java.awt.image.IndexColorModel;

/**
 * Gray scale enhancement (GSE): a grey display colour map whose S-shaped curve raises the
 * contrast of the middle grey levels. G1 is light, G3 strong.
 */
public final class DisplayColorModelUtils {

    private static final IndexColorModel G1 = grayCurve(4.0);
    private static final IndexColorModel G2 = grayCurve(7.0);
    private static final IndexColorModel G3 = grayCurve(10.0);

    private DisplayColorModelUtils() {
    }

    public static void applyGSE_G1(XpImageRenderAttributesOwner owner) {
        apply(owner, G1);
    }

    public static void applyGSE_G2(XpImageRenderAttributesOwner owner) {
        apply(owner, G2);
    }

    public static void applyGSE_G3(XpImageRenderAttributesOwner owner) {
        apply(owner, G3);
    }

    /**
     * Removes a GSE colour map; another colour map (e.g. a user's colour table) stays.
     */
    public static void unapplyGSE(XpImageRenderAttributesOwner owner) {
        XpImagePixelAttributes pa = pixelAttributes(owner);
        if (pa != null) {
            IndexColorModel cm = pa.getColormap();
            if (cm == G1 || cm == G2 || cm == G3) {
                pa.clearColorMap();
            }
        }
    }

    private static void apply(XpImageRenderAttributesOwner owner, IndexColorModel cm) {
        XpImagePixelAttributes pa = pixelAttributes(owner);
        if (pa != null) {
            pa.setColormap(cm);
        }
    }

    private static XpImagePixelAttributes pixelAttributes(XpImageRenderAttributesOwner owner) {
        if (owner == null) {
            return null;
        }
        XpImageRenderAttributes ra = owner.getImageRenderAttributes();
        return (ra != null) ? ra.getImagePixelAttributes() : null;
    }

    /**
     * A 256 entry grey map following a logistic curve of the given steepness, scaled so that 0
     * maps to black and 255 to white.
     */
    static IndexColorModel grayCurve(double steepness) {
        byte[] v = new byte[256];
        double lo = 1.0 / (1.0 + Math.exp(steepness * 0.5));
        double hi = 1.0 / (1.0 + Math.exp(-steepness * 0.5));
        for (int i = 0; i < 256; i++) {
            double x = i / 255.0 - 0.5;
            double y = (1.0 / (1.0 + Math.exp(-steepness * x)) - lo) / (hi - lo);
            v[i] = (byte) Math.max(0, Math.min(255, (int) Math.round(y * 255)));
        }
        return new IndexColorModel(8, 256, v, v, v);
    }
}
