package com.ge.med.terra.jami;

import com.ge.med.terra.jami.image.XpBufferedImage;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;
import java.util.HashMap;
import java.util.Map;

/**
 * Synthetic 16 bit images with header values for the display tests.
 */
final class TestImages {

    private TestImages() {
    }

    /** A w x h image whose every pixel is value. */
    static BufferedImage flat(int w, int h, int value) {
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_USHORT_GRAY);
        // TYPE_USHORT_GRAY stores one short per pixel, row by row, and the array is written
        // directly.
        short[] d = ((DataBufferUShort) bi.getRaster().getDataBuffer()).getData();
        // Values above 32767 become negative shorts but read back as unsigned 16-bit values.
        java.util.Arrays.fill(d, (short) value);
        return bi;
    }

    /**
     * The index y * width + x holds for images made by flat, whose raster has no offset or row
     * padding.
     */
    static void set(BufferedImage bi, int x, int y, int value) {
        ((DataBufferUShort) bi.getRaster().getDataBuffer()).getData()[y * bi.getWidth() + x] = (short) value;
    }

    /** Header map: window level/width and the given extra "group,element" (decimal) values. */
    static Map header(double wl, double ww, String... kv) {
        Map m = new HashMap();
        m.put("40,4176", Double.toString(wl));
        m.put("40,4177", Double.toString(ww));
        // A trailing key without a value is ignored.
        for (int i = 0; i + 1 < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    static XpMedicalImage image(BufferedImage bi, Map header) {
        return new XpBufferedImage(bi, header);
    }

    /** Grey level (0..255) of the pixel of an RGB picture. */
    static int grey(BufferedImage pic, int x, int y) {
        // Only the green channel is read, which equals the grey level when the picture is grey.
        return (pic.getRGB(x, y) >> 8) & 0xff;
    }
}
