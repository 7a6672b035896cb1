package com.ge.med.terra.jami.render;

/**
 * Makes the display-sized drawables a renderer transfers windowed pixels into.
 */
public interface XpDrawableFactory {

    /** A drawable of w x h for source pixels of bpp bits. */
    XpImageDrawable createDrawable(int bpp, int w, int h);

    /** The BufferedImage type such a drawable uses. */
    int getDrawableType(int bpp, int w, int h);
}
