/*
 * Sets one of three shared grey colour maps on an owner's pixel attributes, and clears the map
 * only when it is one of those three. Every path gets the pixel attributes through
 * pixelAttributes, which returns null for a null owner or for missing render attributes; the
 * caller then does nothing. After each change, the owner's own render attributes are passed back
 * to its setter, so the change goes through the owner.
 */
package com.ge.med.terra.xpv.cuiPanels;

import com.ge.med.terra.jami.filter.XpImageLut;
import com.ge.med.terra.jami.render.XpImagePixelAttributes;
import com.ge.med.terra.jami.render.XpImageRenderAttributes;
import com.ge.med.terra.jami.render.XpImageRenderAttributesOwner;

import java.awt.image.IndexColorModel;

/**
 * Gray scale enhancement (GSE): a grey display colour map whose S-shaped curve raises the
 * contrast of the middle grey levels. G1 is light, G3 strong.
 */
public final class DisplayColorModelUtils {

    /**
     * Each map is fetched once, when the class loads. unapplyGSE compares by identity, so it
     * recognises only these exact instances.
     */
    private static final IndexColorModel G1 = XpImageLut.g1().getLUT();
    private static final IndexColorModel G2 = XpImageLut.g2().getLUT();
    private static final IndexColorModel G3 = XpImageLut.g3().getLUT();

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
            // The test uses ==, so a different map with the same entries, such as a user's colour
            // table, is left in place.
            if (cm == G1 || cm == G2 || cm == G3) {
                pa.clearColorMap();
                owner.setImageRenderAttributes(owner.getImageRenderAttributes());
            }
        }
    }

    private static void apply(XpImageRenderAttributesOwner owner, IndexColorModel cm) {
        XpImagePixelAttributes pa = pixelAttributes(owner);
        if (pa != null) {
            pa.setColormap(cm);
            owner.setImageRenderAttributes(owner.getImageRenderAttributes());
        }
    }

    private static XpImagePixelAttributes pixelAttributes(XpImageRenderAttributesOwner owner) {
        if (owner == null) {
            return null;
        }
        XpImageRenderAttributes ra = owner.getImageRenderAttributes();
        return (ra != null) ? ra.getImagePixelAttributes() : null;
    }
}
