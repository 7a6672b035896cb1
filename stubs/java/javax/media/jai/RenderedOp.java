/*
 * Stands in for JAI's RenderedOp (javax.media.jai, served by no package registry): the result of
 * the lookup operation, computed when it is asked for.
 */
package javax.media.jai;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;

/**
 * The lookup of every sample of a source image through a table; the result has 8 bit samples,
 * grey for one band and RGB for three.
 */
public class RenderedOp {

    private final RenderedImage source;

    private final LookupTableJAI table;

    private BufferedImage result;

    RenderedOp(RenderedImage source, LookupTableJAI table) {
        this.source = source;
        this.table = table;
    }

    public synchronized BufferedImage getAsBufferedImage() {
        if (result == null) {
            Raster in = source.getData();
            int w = in.getWidth();
            int h = in.getHeight();
            int bands = in.getNumBands();
            // Sources with two or four bands come out as one or three bands, unlike JAI's lookup,
            // which keeps the source's band count.
            int type = bands >= 3 ? BufferedImage.TYPE_3BYTE_BGR : BufferedImage.TYPE_BYTE_GRAY;
            BufferedImage out = new BufferedImage(w, h, type);
            WritableRaster raster = out.getRaster();
            int outBands = raster.getNumBands();
            int[] samples = new int[w];
            for (int b = 0; b < outBands; b++) {
                for (int y = 0; y < h; y++) {
                    in.getSamples(in.getMinX(), in.getMinY() + y, w, 1, Math.min(b, bands - 1), samples);
                    for (int x = 0; x < w; x++)
                        samples[x] = table.lookup(b, samples[x]);
                    raster.setSamples(0, y, w, 1, b, samples);
                }
            }
            result = out;
        }
        return result;
    }
}
