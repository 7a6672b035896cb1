package com.ge.med.terra.jami.render;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

/**
 * A display-sized image that windowed pixels are transferred into through a colour table.
 */
public abstract class XpImageDrawable {

    protected final int width;
    protected final int height;

    protected XpImageDrawable(int w, int h) {
        this.width = w;
        this.height = h;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    /** The image to blit to the screen. */
    public abstract BufferedImage getBufferedImage();

    /**
     * Maps each stored pixel value through the colour table (indexed by value & 0xffff for 16 bit
     * data, value & 0xff for 8 bit data) into this drawable.
     */
    public abstract void pixelTransfer(XpPixels pixels, int[] colorTable, XpImageRenderAttributes ira);

    /** A drawable of packed RGB ints. */
    public static class IntRGB extends XpImageDrawable {

        private final BufferedImage image;
        private final int[] data;

        public IntRGB(int w, int h) {
            // Sizes below 1 become 1 because a BufferedImage needs a positive width and height, so
            // a 0 x 0 request gives a 1 x 1 image.
            super(Math.max(w, 1), Math.max(h, 1));
            image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            // This is the raster's own backing array, so writes to data show in image without a
            // copy.
            data = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        }

        public BufferedImage getBufferedImage() {
            return image;
        }

        public int[] getData() {
            return data;
        }

        public void pixelTransfer(XpPixels pixels, int[] colorTable, XpImageRenderAttributes ira) {
            int off = pixels.getOffset();
            // Pixel i goes to data[i] with no row stride, so the source is read as laid out at the
            // drawable's width. Pixels beyond the drawable's size are dropped.
            int len = Math.min(pixels.getLength(), data.length);
            if (pixels.getDataType() == XpPixels.LUMINANCE_BYTE) {
                byte[] in = pixels.getByteData();
                // Without source data the drawable keeps its previous contents.
                if (in == null) {
                    return;
                }
                for (int i = 0; i < len; i++) {
                    data[i] = colorTable[in[off + i] & 0xff];
                }
            } else {
                short[] in = pixels.getShortData();
                if (in == null) {
                    return;
                }
                for (int i = 0; i < len; i++) {
                    data[i] = colorTable[in[off + i] & 0xffff];
                }
            }
        }
    }
}
