package com.ge.med.terra.jami.annotation;

import com.ge.med.terra.jami.XpPropertiesManager;

import java.awt.Font;

/**
 * Sizing rules of annotation text: the font grows with the port (jami.annotation.font.* settings).
 */
public class XpAnnotationPolicy {

    private final String fontName = XpPropertiesManager.getProperty("jami.annotation.font.name", "SansSerif");
    /**
     * Read once per policy; a non-numeric setting throws NumberFormatException when the policy is
     * built.
     */
    private final int minSize = Integer.parseInt(XpPropertiesManager.getProperty("jami.annotation.font.min", "9"));
    private final int maxSize = Integer.parseInt(XpPropertiesManager.getProperty("jami.annotation.font.max", "16"));

    /** A font for a port of w x h: 1/40 of the smaller side, kept within the min and max sizes. */
    public Font getAnnotationFont(int w, int h) {
        // With the default sizes 9..16, 800x600 gives 15, and 200x200 gives 5, raised to 9.
        int size = Math.min(w, h) / 40;
        size = Math.max(minSize, Math.min(maxSize, size));
        return new Font(fontName, Font.PLAIN, size);
    }
}
