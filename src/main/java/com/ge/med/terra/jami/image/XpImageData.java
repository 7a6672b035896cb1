package com.ge.med.terra.jami.image;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.util.Hashtable;

/**
 * Access to the pixel buffers of rendered images.
 */
public final class XpImageData {

    private XpImageData() {
    }

    /** The data buffer of a BufferedImage (not copied). */
    public static DataBuffer getDataBuffer(BufferedImage bi) {
        return bi.getRaster().getDataBuffer();
    }

    /** The data buffer of an image: the live one for a BufferedImage, else a copy of its data. */
    public static DataBuffer getDataBuffer(RenderedImage ri) {
        if (ri instanceof BufferedImage) {
            return getDataBuffer((BufferedImage) ri);
        }
        // For other images getData returns a copy, so writing into this buffer leaves the image
        // unchanged.
        return ri.getData().getDataBuffer();
    }

    /** A new empty image with the size, colour model and sample layout of ri. */
    public static BufferedImage createCompatibleBufferedImage(RenderedImage ri) {
        ColorModel cm = ri.getColorModel();
        // A sample model smaller than the image, as with tiled images, would give a raster of one
        // tile, so the colour model then builds one of full size.
        WritableRaster wr = ri.getSampleModel().getWidth() == ri.getWidth() && ri.getSampleModel().getHeight() == ri.getHeight()
                ? java.awt.image.Raster.createWritableRaster(ri.getSampleModel(), null)
                : cm.createCompatibleWritableRaster(ri.getWidth(), ri.getHeight());
        return new BufferedImage(cm, wr, cm.isAlphaPremultiplied(), new Hashtable());
    }
}
