package com.ge.med.terra.jami.render;

/**
 * Base of the resampling kernels. Kernels that need neighbours beyond the image edge leave a
 * band of output pixels along the image border; fillBorderLinear fills that band bilinearly.
 */
public abstract class Interpolation {

    /**
     * Fills the output pixels of the requested area [xstart, xend) x [ystart, yend) (on the step
     * grid) that lie outside the kernel's interior [x_start, x_end) x [y_start, y_end), sampling
     * the w x h input bilinearly through itx. Pixels mapping outside the input are left as they are.
     */
    protected final void fillBorderLinear(double[] itx, short[] input, int ioffset, int iw, int ih, short[] output,
                                          int ow, int oh, double xdir_x, double xdir_y, int stepx, int stepy,
                                          int xstart, int ystart, int xend, int yend,
                                          int x_start, int x_end, int y_start, int y_end, int lastX, int lastY) {
        fillBorder(itx, input, ioffset, iw, ih, 1, 0, output, ow, oh, stepx, stepy, xstart, ystart, xend, yend,
                   x_start, x_end, y_start, y_end);
    }

    /**
     * As fillBorderLinear for the X-Z resampler: output y runs through the dz planes of a
     * dx x dy x dz volume (one plane is dx*dy values apart).
     */
    protected final void fillBorderLinearXZ(double[] itx, short[] input, int ioffset, int dx, int dy, int dz,
                                            short[] output, int ow, int oh, double xdir_x, double xdir_y,
                                            int stepx, int stepy, int xstart, int ystart, int xend, int yend,
                                            int x_start, int x_end, int y_start, int y_end, int lastX, int lastY) {
        fillBorder(itx, input, ioffset, dx, dz, dx * dy, 1, output, ow, oh, stepx, stepy, xstart, ystart, xend, yend,
                   x_start, x_end, y_start, y_end);
    }

    private static void fillBorder(double[] itx, short[] input, int ioffset, int iw, int ih, int rowStride, int mode,
                                   short[] output, int ow, int oh, int stepx, int stepy, int xstart, int ystart,
                                   int xend, int yend, int x_start, int x_end, int y_start, int y_end) {
        // A step of zero or less is taken as 1 so the loops always advance.
        int sx = Math.max(stepx, 1), sy = Math.max(stepy, 1);
        // In mode 0, rows lie iw apart; otherwise they lie rowStride apart, e.g. one dx*dy plane
        // in the XZ case.
        int stride = (mode == 0) ? iw : rowStride;
        for (int y = ystart; y < Math.min(yend, oh); y += sy) {
            // Negative rows are skipped rather than clamped so that y stays on the step grid.
            if (y < 0) {
                continue;
            }
            boolean rowInside = y >= y_start && y < y_end;
            for (int x = xstart; x < Math.min(xend, ow); x += sx) {
                // Interior pixels are left alone only on rows inside the interior band; rows above
                // or below are filled across their full width.
                if (x < 0 || (rowInside && x >= x_start && x < x_end)) {
                    continue;
                }
                double fx = itx[0] * x + itx[2] * y + itx[4];
                double fy = itx[1] * x + itx[3] * y + itx[5];
                // Points outside the input keep their old output value; the bounds also keep x0
                // and y0 within the image.
                if (fx < 0 || fy < 0 || fx > iw - 1 || fy > ih - 1) {
                    continue;
                }
                // Since fx and fy are not negative here, truncation equals floor.
                int x0 = (int) fx, y0 = (int) fy;
                int x1 = Math.min(x0 + 1, iw - 1), y1 = Math.min(y0 + 1, ih - 1);
                double ax = fx - x0, ay = fy - y0;
                double v00 = input[ioffset + y0 * stride + x0], v01 = input[ioffset + y0 * stride + x1];
                double v10 = input[ioffset + y1 * stride + x0], v11 = input[ioffset + y1 * stride + x1];
                double top = v00 + (v01 - v00) * ax;
                // For example, with fx = 2.25, ax is 0.25, so top = v00 + 0.25 * (v01 - v00).
                double bot = v10 + (v11 - v10) * ax;
                output[y * ow + x] = (short) Math.round(top + (bot - top) * ay);
            }
        }
    }
}
