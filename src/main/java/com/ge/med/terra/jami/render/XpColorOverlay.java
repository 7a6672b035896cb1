package com.ge.med.terra.jami.render;

/**
 * An index mask laid over an image: each mask value (byte[] or short[], one per image pixel,
 * negative = transparent) selects an ARGB colour of the colour map, blended by its alpha.
 */
public class XpColorOverlay {

    private final Object overlay;
    private final int[] colorMap;
    private final int width;
    private final int height;
    /**
     * The four-argument constructor leaves the offset at 0.
     */
    private int offset = 0;

    public XpColorOverlay(Object overlay, int[] colorMap, int width, int height) {
        // The mask and colour map are kept, not copied, so later changes to them show in the
        // overlay.
        this.overlay = overlay;
        this.colorMap = colorMap;
        this.width = width;
        this.height = height;
    }

    public XpColorOverlay(Object overlay, int[] colorMap, int width, int height, int offset) {
        this(overlay, colorMap, width, height);
        this.offset = offset;
    }

    /** The mask, a byte[] or short[]. */
    public Object getOverlay() {
        return overlay;
    }

    public int[] getColorMap() {
        return colorMap;
    }

    /** Index of the mask entry for the first image pixel. */
    public int getOffset() {
        return offset;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
