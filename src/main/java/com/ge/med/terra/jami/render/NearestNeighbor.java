package com.ge.med.terra.jami.render;

/**
 * Nearest neighbour resampling of 16 bit images.
 */
public class NearestNeighbor extends Interpolation {

    /**
     * Fills the whole ow x oh output: each display pixel takes the source pixel its inverse
     * transform (itx) falls in, or bg outside the image.
     */
    public final void doINNShortToShort(double[] tx, double[] itx, short[] in, int offset, int w, int h,
                                        short[] out, int ow, int oh, short bg) {
        for (int y = 0; y < oh; y++) {
            int o = y * ow;
            // The row's share of the transform is computed once per output row.
            double bx = itx[2] * y + itx[4];
            double by = itx[3] * y + itx[5];
            for (int x = 0; x < ow; x++) {
                // floor rather than a cast, so that -0.5 maps to -1 and gets bg instead of source
                // column 0.
                int sx = (int) Math.floor(itx[0] * x + bx);
                int sy = (int) Math.floor(itx[1] * x + by);
                out[o + x] = (sx < 0 || sy < 0 || sx >= w || sy >= h) ? bg : in[offset + sy * w + sx];
            }
        }
    }
}
