/*
 * Resamples source pixels into a display-sized output buffer for 16 bit, 8 bit and packed RGB
 * data. Each resampling method first passes the requested output rectangle through clip so that it
 * lies inside ow x oh. It then walks that rectangle row by row, maps each output pixel (x, y) to
 * the source position (itx[0]*x + itx[2]*y + itx[4], itx[1]*x + itx[3]*y + itx[5]) and writes the
 * sample or bg. The bilinear paths put pixel centres on integer coordinates and repeat edge pixels
 * through clamp; the nearest neighbour paths floor the position. The 16 bit bilinear path passes
 * each sample through toShort so it fits the stored bit depth.
 */
package com.ge.med.terra.jami.render;

import com.ge.med.jnu.geom.JnPoint2D;

/**
 * Resampling stages of the 2D pipeline: each output (display) pixel is mapped through the
 * inverse image transform itx ({m00, m10, m01, m11, m02, m12}) into the source image and
 * sampled there (bilinear or nearest neighbour). Output pixels that fall outside the source get
 * the background value.
 */
public final class XpPipeline {

    /**
     * Only static methods, so no instances are made.
     */
    private XpPipeline() {
    }

    /** Scratch rows for the box (general affine) resampler. */
    public static class RowBuffer {
        public final int width;
        public final int height;
        public final double[] srcX;
        public final double[] srcY;

        /**
         * Both arrays get max(width, 1) entries, so a width of 0 still yields a one-entry array.
         */
        public RowBuffer(int width, int height) {
            this.width = width;
            this.height = height;
            srcX = new double[Math.max(width, 1)];
            srcY = new double[Math.max(width, 1)];
        }
    }

    // ---- sampling helpers ----

    private static int shortAt(short[] in, int idx, boolean signed) {
        // The same stored bits read differently: the pattern 0xFFFF gives -1 when signed and 65535
        // when unsigned.
        return signed ? in[idx] : (in[idx] & 0xffff);
    }

    /**
     * Bilinear sample at (sx, sy), pixel centres on integers; returns Integer.MIN_VALUE outside.
     */
    static int bilinearShort(short[] in, int off, int w, int h, double sx, double sy, boolean signed) {
        // Accepts positions up to half a pixel beyond the outermost centres, the area the edge
        // pixels cover: for w = 4, sx may run from -0.5 to 3.5. Integer.MIN_VALUE cannot be a real
        // sample, because samples stay within the short or unsigned short range, so it serves as
        // the outside marker that toShort turns into bg.
        if (sx < -0.5 || sy < -0.5 || sx > w - 0.5 || sy > h - 0.5) {
            return Integer.MIN_VALUE;
        }
        int x0 = (int) Math.floor(sx);
        int y0 = (int) Math.floor(sy);
        double fx = sx - x0;
        double fy = sy - y0;
        // Clamping repeats the edge pixels: at sx = -0.3, x0 = -1 and both xa and xb become 0; at
        // sx = 3.2 with w = 4, xb = 4 becomes 3.
        int xa = clamp(x0, w), xb = clamp(x0 + 1, w);
        int ya = clamp(y0, h), yb = clamp(y0 + 1, h);
        double v00 = shortAt(in, off + ya * w + xa, signed);
        double v01 = shortAt(in, off + ya * w + xb, signed);
        double v10 = shortAt(in, off + yb * w + xa, signed);
        double v11 = shortAt(in, off + yb * w + xb, signed);
        double top = v00 + (v01 - v00) * fx;
        double bot = v10 + (v11 - v10) * fx;
        // Interpolates along x on both rows, then along y. Example: v00 = 100, v01 = 200, v10 =
        // 300, v11 = 400, fx = 0.25, fy = 0.5 gives top = 125, bot = 325 and a result of 225.
        return (int) Math.round(top + (bot - top) * fy);
    }

    private static int clamp(int v, int n) {
        // Keeps an index in 0..n-1.
        return v < 0 ? 0 : (v >= n ? n - 1 : v);
    }

    /** The output rectangle [minx..maxx] x [miny..maxy] held inside ow x oh: {minx, maxx, miny, maxy}. */
    private static int[] clip(int minx, int maxx, int miny, int maxy, int ow, int oh) {
        // If the rectangle lies fully outside, min ends up greater than max, so the caller's loops
        // run zero times. Example: ow = 512 and maxx = 600 give 511.
        return new int[] { Math.max(minx, 0), Math.min(maxx, ow - 1), Math.max(miny, 0), Math.min(maxy, oh - 1) };
    }

    private static int bilinearRGB(int[] in, int off, int w, int h, double sx, double sy, int bg) {
        if (sx < -0.5 || sy < -0.5 || sx > w - 0.5 || sy > h - 0.5) {
            return bg;
        }
        int x0 = (int) Math.floor(sx);
        int y0 = (int) Math.floor(sy);
        double fx = sx - x0;
        double fy = sy - y0;
        int xa = clamp(x0, w), xb = clamp(x0 + 1, w);
        int ya = clamp(y0, h), yb = clamp(y0 + 1, h);
        int p00 = in[off + ya * w + xa], p01 = in[off + ya * w + xb];
        int p10 = in[off + yb * w + xa], p11 = in[off + yb * w + xb];
        // Alpha is set opaque, and the loop interpolates the bits at shifts 0, 8 and 16 as three
        // separate 8 bit channels.
        int r = 0xff000000;
        for (int shift = 0; shift < 24; shift += 8) {
            double c00 = (p00 >> shift) & 0xff, c01 = (p01 >> shift) & 0xff;
            double c10 = (p10 >> shift) & 0xff, c11 = (p11 >> shift) & 0xff;
            double top = c00 + (c01 - c00) * fx;
            double bot = c10 + (c11 - c10) * fx;
            int c = (int) Math.round(top + (bot - top) * fy);
            // A weighted average of values in 0..255 rounds to a value in 0..255; the mask keeps
            // it to 8 bits before it is placed in its channel.
            r |= (c & 0xff) << shift;
        }
        return r;
    }

    private static short toShort(int v, boolean signed, int bpp, short bg) {
        // The outside marker from bilinearShort becomes the background value.
        if (v == Integer.MIN_VALUE) {
            return bg;
        }
        if (!signed) {
            // Unsigned results are clamped to the stored depth: with bpp 12 the maximum is 4095,
            // so 5000 becomes 4095 and -3 becomes 0. A bpp of 0 or of 16 and more uses 65535.
            int max = (bpp > 0 && bpp < 16) ? (1 << bpp) - 1 : 0xffff;
            v = v < 0 ? 0 : (v > max ? max : v);
        } else {
            // Signed results are clamped to the short range; bpp is not consulted here.
            v = v < Short.MIN_VALUE ? Short.MIN_VALUE : (v > Short.MAX_VALUE ? Short.MAX_VALUE : v);
        }
        // The cast keeps the low 16 bits, so unsigned values above 32767 are stored as negative
        // shorts and are read back with & 0xffff.
        return (short) v;
    }

    // ---- 16 bit ----

    /** Bilinear resampling of the whole output, for transforms without rotation. */
    public static void doBilinearShortToShortUpright(double[] tx, double[] itx, short[] in, int offset, int w, int h,
                                                     int pixelRepresentation, int bpp, short[] out, int ow, int oh, short bg) {
        // Resamples the full output rectangle 0..ow-1 by 0..oh-1 through the per-pixel mapping.
        doBilinearShortToShort(itx, in, offset, w, h, pixelRepresentation, bpp, out, ow, oh, 0, ow - 1, 0, oh - 1, bg);
    }

    /** Bilinear resampling of the whole output for any affine transform. */
    public static void doBilinearShortToShortBox(double[] tx, double[] itx, short[] in, int offset, int w, int h,
                                                 int pixelRepresentation, int bpp, short[] out, int ow, int oh,
                                                 RowBuffer rbuffer, short bg) {
        // Takes the same per-pixel path as the upright case; that path handles any itx, rotated
        // ones included.
        doBilinearShortToShort(itx, in, offset, w, h, pixelRepresentation, bpp, out, ow, oh, 0, ow - 1, 0, oh - 1, bg);
    }

    /** Bilinear resampling into the output rectangle [minx..maxx] x [miny..maxy]. */
    public static void doBilinearShortToShort(double[] itx, short[] in, int offset, int w, int h, int pixelRepresentation,
                                              int bpp, short[] out, int ow, int oh, int minx, int maxx, int miny, int maxy,
                                              short bg) {
        // A pixelRepresentation of 1 means signed data; any other value is read as unsigned.
        boolean signed = pixelRepresentation == 1;
        int[] r = clip(minx, maxx, miny, maxy, ow, oh);
        // out is row-major with stride ow, so o is the index where row y starts. The input is
        // row-major with stride w, starting at offset.
        for (int y = r[2]; y <= r[3]; y++) {
            int o = y * ow;
            for (int x = r[0]; x <= r[1]; x++) {
                double sx = itx[0] * x + itx[2] * y + itx[4];
                double sy = itx[1] * x + itx[3] * y + itx[5];
                out[o + x] = toShort(bilinearShort(in, offset, w, h, sx, sy, signed), signed, bpp, bg);
            }
        }
    }

    /** Nearest neighbour resampling into the output rectangle [minx..maxx] x [miny..maxy]. */
    public static void doNearestNeighborShortToShort(double[] itx, short[] in, int offset, int w, int h,
                                                     int pixelRepresentation, int bpp, short[] out, int ow, int oh,
                                                     int minx, int maxx, int miny, int maxy, short bg) {
        int[] r = clip(minx, maxx, miny, maxy, ow, oh);
        for (int y = r[2]; y <= r[3]; y++) {
            int o = y * ow;
            for (int x = r[0]; x <= r[1]; x++) {
                // Flooring makes source pixel i cover [i, i+1): sx = 2.99 reads column 2, while sx
                // = -0.01 is outside and gets bg.
                int sx = (int) Math.floor(itx[0] * x + itx[2] * y + itx[4]);
                int sy = (int) Math.floor(itx[1] * x + itx[3] * y + itx[5]);
                out[o + x] = (sx < 0 || sy < 0 || sx >= w || sy >= h) ? bg : in[offset + sy * w + sx];
            }
        }
    }

    // ---- 8 bit ----

    /** Bilinear resampling of 8 bit data into [x0..x1] x [y0..y1]. */
    public static void doBilinearByteToByte(double[] itx, byte[] in, int offset, int w, int h, byte[] out, int ow, int oh,
                                            int x0, int x1, int y0, int y1, byte bg) {
        int[] r = clip(x0, x1, y0, y1, ow, oh);
        for (int y = r[2]; y <= r[3]; y++) {
            int o = y * ow;
            for (int x = r[0]; x <= r[1]; x++) {
                double sx = itx[0] * x + itx[2] * y + itx[4];
                double sy = itx[1] * x + itx[3] * y + itx[5];
                // This is the same half-pixel bounds test as in bilinearShort, written inline for
                // bytes.
                if (sx < -0.5 || sy < -0.5 || sx > w - 0.5 || sy > h - 0.5) {
                    out[o + x] = bg;
                    continue;
                }
                int xa = (int) Math.floor(sx), ya = (int) Math.floor(sy);
                double fx = sx - xa, fy = sy - ya;
                // xb is taken from the unclamped xa before xa itself is clamped. At sx = -0.3, xa
                // = -1 gives xb = 0, so both samples read column 0; clamping xa first would yield
                // xb = 1.
                int xb = clamp(xa + 1, w), yb = clamp(ya + 1, h);
                xa = clamp(xa, w);
                ya = clamp(ya, h);
                // The & 0xff reads the bytes as unsigned values, 0..255.
                double v00 = in[offset + ya * w + xa] & 0xff, v01 = in[offset + ya * w + xb] & 0xff;
                double v10 = in[offset + yb * w + xa] & 0xff, v11 = in[offset + yb * w + xb] & 0xff;
                double top = v00 + (v01 - v00) * fx;
                double bot = v10 + (v11 - v10) * fx;
                // The rounded value is in 0..255, and the byte cast stores it as the matching
                // unsigned bit pattern.
                out[o + x] = (byte) Math.round(top + (bot - top) * fy);
            }
        }
    }

    // ---- packed RGB ----

    public static void doBilinearToINT_RGB(double[] itx, int[] in, int w, int h, int[] out, int ow, int oh,
                                           int minx, int maxx, int miny, int maxy, int bg) {
        // The input is read from index 0.
        bilinearRGBRect(itx, in, 0, w, h, out, ow, oh, minx, maxx, miny, maxy, bg);
    }

    private static void bilinearRGBRect(double[] itx, int[] in, int offset, int w, int h, int[] out, int ow, int oh,
                                        int minx, int maxx, int miny, int maxy, int bg) {
        int[] r = clip(minx, maxx, miny, maxy, ow, oh);
        for (int y = r[2]; y <= r[3]; y++) {
            int o = y * ow;
            for (int x = r[0]; x <= r[1]; x++) {
                double sx = itx[0] * x + itx[2] * y + itx[4];
                double sy = itx[1] * x + itx[3] * y + itx[5];
                out[o + x] = bilinearRGB(in, offset, w, h, sx, sy, bg);
            }
        }
    }

    /** Bilinear resampling of the whole output; the corner points are not needed here. */
    public static void doBilinearToINT_RGBUpright(double[] tx, double[] itx, int[] in, int offset, int w, int h, int[] out,
                                                  int ow, int oh, JnPoint2D ul, JnPoint2D bl, JnPoint2D ur, JnPoint2D br,
                                                  int bg) {
        // Covers the full output rectangle; the corner points are not read.
        bilinearRGBRect(itx, in, offset, w, h, out, ow, oh, 0, ow - 1, 0, oh - 1, bg);
    }

    public static void doNearestNeighborINT_RGB(double[] itx, int[] in, int w, int h, int[] out, int ow, int oh,
                                                int minx, int maxx, int miny, int maxy, int bg) {
        int[] r = clip(minx, maxx, miny, maxy, ow, oh);
        for (int y = r[2]; y <= r[3]; y++) {
            int o = y * ow;
            for (int x = r[0]; x <= r[1]; x++) {
                int sx = (int) Math.floor(itx[0] * x + itx[2] * y + itx[4]);
                int sy = (int) Math.floor(itx[1] * x + itx[3] * y + itx[5]);
                // The source index has no offset; the input starts at index 0.
                out[o + x] = (sx < 0 || sy < 0 || sx >= w || sy >= h) ? bg : in[sy * w + sx];
            }
        }
    }
}
