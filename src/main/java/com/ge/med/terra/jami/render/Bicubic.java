package com.ge.med.terra.jami.render;

import com.ge.med.jnu.geom.JnPoint2D;

import java.util.Arrays;

public class Bicubic extends Interpolation {
    /**
     * Fixed point uses 14 fractional bits. Coordinates are stored as value*16384, so input
     * positions must stay below 2^31/16384 = 131072 before the int math wraps.
     */
    public static final int	SHIFT = 14;
    public static final int	SCALE = 1 << SHIFT;
    public static final int	MASK = SCALE - 1;
    
    /**
     * The float literal -0.5f is exact in double. It is the kernel's free parameter; with it
     * cubic(0) is 1 and cubic(1) and cubic(2) are 0, so the four weights at any fraction sum to 1.
     */
    private static final double A = -0.5f;
    private static final double A_PLUS2 = A + 2;
    private static final double A_PLUS3 = A + 3;
    
    public static int[] ctable = null;
    
    static {
        // Holds cubic(i/16384) for i in 0..32768, i.e. x in [0,2]. The largest lookup is
        // ctable[xfrac_1 + SCALE] with xfrac 0, which is index 2*SCALE = 32768, so the size must
        // be 2*SCALE+1.
        ctable = new int[32769];
        buildTable(ctable);
    }
    
    /**
     * Evaluates the cubic convolution kernel for a distance x. The argument is used as given, not
     * made absolute, so callers pass non-negative distances. Anything below 0 or at or above 2
     * gives 0, which makes cubic(2) = 0 for the outermost tap.
     */
    public static double cubic(double x) {
        double absx = x;
        double absx2 = absx * absx;
        double absx3 = absx * absx2;
    
        double y = 0;
        if (absx >= 0 && absx < 1) {
            y = A_PLUS2 * absx3 - A_PLUS3 * absx2 + 1;
        } else if (absx >= 1 && absx < 2) {
            // Outer piece for 1 <= x < 2. For example, cubic(1.5) = -0.5*3.375 + 2.5*2.25 - 4*1.5
            // + 2 = -0.0625, the small negative lobe.
            y = A * absx3 - 5*A * absx2 + 8*A * absx - 4*A;
        }
        return y;
    }
    
    private static void buildTable(int[] cubicTable) {
        for (int i = 0; i < cubicTable.length; i++) {
            double x = (double)i / (double)SCALE;
            double cvalue = cubic(x);
            // Truncates toward zero, so table entries can be off by one unit from the exact
            // product. For example, ctable[0] = 16384 and ctable[16384] = 0.
            cubicTable[i] = (int)(cvalue * SCALE);  
        }
    }
    
    /**
     * Resamples a short image through the affine transform tx, whose inverse is itx, in
     * six-element order m00,m10,m01,m11,m02,m12. Only output pixels whose full 4x4 input
     * neighbourhood lies inside the input are interpolated. stepx and stepy must be positive, or
     * the alignment loops below never end.
     */
    public final void shortToshort(double[] tx, double[] itx, short[] input, int ioffset, int iw, int ih, short[] output, int ow, int oh,
                                    int xstart, int ystart, int width, int height, int stepx, int stepy) {    
        // compute integer transform coefficients to facilitate inner loops
        int m00 = (int)(SCALE * itx[0]);    
        int m10 = (int)(SCALE * itx[1]);
        int m01 = (int)(SCALE * itx[2]);
        int m11 = (int)(SCALE * itx[3]);
        int m02 = (int)(SCALE * itx[4]);
        int m12 = (int)(SCALE * itx[5]);
                           
        // calculate x,y direction vectors on input corresponding to one pixel change in x in the output
        double xdir_x = 1*itx[0] + 0*itx[2];
        double xdir_y = 1*itx[1] + 0*itx[3];          
        // Per-output-step increments in fixed point. Each one is truncated, so the error
        // accumulates along a row. Positions are recomputed from the matrix at each row start,
        // which limits the drift to one row.
        int ixdir_x = (int)(stepx * xdir_x * SCALE);    
        int ixdir_y = (int)(stepx * xdir_y * SCALE); 
        
        // compute corner points of image in output space so we can figure out area to actually interpolate 
        JnPoint2D p = new JnPoint2D.Double();  
        // With START 1 and far corners at iw-4 and ih-4, the taps xc-1..xc+2 and yc-1..yc+2 stay
        // within 0..iw-2 and 0..ih-2.
        final int PAD = 3;  // padding in pixels of input, because bicubic looks ahead as well as back
        final int START = 1;
        
        p.setLocation(START,START);
        double xxul = tx[0]*p.getX() + tx[2]*p.getY() + tx[4], yyul = tx[1]*p.getX() + tx[3]*p.getY() + tx[5], dx1 = xxul, dy1 = yyul, dx2 = xxul, dy2 = yyul;
        p.setLocation(START,ih-1-PAD);
        double xxbl = tx[0]*p.getX() + tx[2]*p.getY() + tx[4], yybl = tx[1]*p.getX() + tx[3]*p.getY() + tx[5];
        dx1 = Math.min( dx1, xxbl);  dx2 = Math.max( dx2, xxbl);  dy1 = Math.min( dy1, yybl);  dy2 = Math.max( dy2, yybl);
        p.setLocation(iw-1-PAD, START);
        double xxur = tx[0]*p.getX() + tx[2]*p.getY() + tx[4], yyur = tx[1]*p.getX() + tx[3]*p.getY() + tx[5];
        dx1 = Math.min( dx1, xxur);  dx2 = Math.max( dx2, xxur);  dy1 = Math.min( dy1, yyur);  dy2 = Math.max( dy2, yyur);
        p.setLocation(iw-1-PAD,ih-1-PAD);
        double xxbr = tx[0]*p.getX() + tx[2]*p.getY() + tx[4], yybr = tx[1]*p.getX() + tx[3]*p.getY() + tx[5];
        dx1 = Math.min( dx1, xxbr);  dx2 = Math.max( dx2, xxbr);  dy1 = Math.min( dy1, yybr);  dy2 = Math.max( dy2, yybr);
        // adjust to be within boundaries of output buffer
        final int ceilX1 = (int)Math.ceil(dx1);
        final int floorX2 = (int)Math.floor(dx2);
        final int ceilY1 = (int)Math.ceil(dy1);
        final int floorY2 = (int)Math.floor(dy2);
        final int x1 = Math.max( ceilX1, 0);
        // Clipping to ow-2 and oh-2 keeps the last column and row out of the interpolated region.
        final int x2 = Math.min( floorX2, ow-2);
        final int y1 = Math.max( ceilY1, 0);
        final int y2 = Math.min( floorY2, oh-2);
            
        // main loop
        if (y2 < 0 || x2 < 0)
            return; /* Neither x1, x2, y1, y2 can be negative in the routines that follow! */
        if (x1 >= ow || y1 >= oh)
            return; /* Nothing to do in this case */
        
        int x_start = xstart, y_start = ystart;
        // Advances in whole steps from ystart rather than jumping to y1, so the sampled rows stay
        // on the ystart + k*stepy grid.
        while (y_start < y1)
            y_start += stepy;
        while (x_start < x1)
            x_start += stepx;
        // These are the requested extents clipped to the output. They are passed on separately
        // from the interpolated range below.
        final int yend = Math.min(ystart + height, oh);
        final int xend = Math.min(xstart + width, ow);
        /* Push in the coordinates to the bounding box just found,
         * which has been clipped to the maximum extents of the
         * input.  this will reduce the amount of work later
         */
        int y_end = yend, x_end = xend;
        // Walks back in whole steps so the loop bound stays on the step grid. The row loop uses <
        // y_end, so row y_end itself is not interpolated.
        while (y_end > y2)
            y_end -= stepy;
        while (x_end > x2)
            x_end -= stepx;    
        /* Now, we can also fill in the edges with the value */
        int lastX = 0;
        int lastY = 0;
        for (int y = y_start; y < y_end; y+=stepy) {
            int offset = y * ow;
            int pos_x = m00*x_start + m01*y + m02; // current input position
            int pos_y = m10*x_start + m11*y + m12;        
            lastY = y;          
            for (int x = x_start; x < x_end; x+=stepx) {            
                // get input pixel
                final int xc = pos_x >> SHIFT;
                final int yc = pos_y >> SHIFT;
                final int yoffset = ioffset + yc * iw;
                final int yoffset0 = yoffset - iw;
                final int yoffset1 = yoffset;
                final int yoffset2 = yoffset + iw;
                final int yoffset3 = yoffset2 + iw;
    
                // compute x, y fractional values for cubic equations
                final int xfrac = pos_x & MASK, yfrac = pos_y & MASK;
                final int xfrac_1 = SCALE - xfrac, yfrac_1 = SCALE - yfrac;
    
                // fetch pixels 
                final int v00 = input[yoffset0 + xc - 1];
                final int v01 = input[yoffset0 + xc];
                final int v02 = input[yoffset0 + xc + 1];
                final int v03 = input[yoffset0 + xc + 2];
                
                final int v10 = input[yoffset1 + xc - 1];
                final int v11 = input[yoffset1 + xc];
                final int v12 = input[yoffset1 + xc + 1];
                final int v13 = input[yoffset1 + xc + 2];
                
                final int v20 = input[yoffset2 + xc - 1];
                final int v21 = input[yoffset2 + xc];
                final int v22 = input[yoffset2 + xc + 1];
                final int v23 = input[yoffset2 + xc + 2];
                
                final int v30 = input[yoffset3 + xc - 1];
                final int v31 = input[yoffset3 + xc];
                final int v32 = input[yoffset3 + xc + 1];
                final int v33 = input[yoffset3 + xc + 2];
                                
                // interpolate in x
                final int k0 = ctable[xfrac];
                final int k1 = ctable[xfrac + SCALE];
                final int k2 = ctable[xfrac_1];
                final int k3 = ctable[xfrac_1 + SCALE];
                // Each product is at most 16384*32767, about 5.4e8. The sum of four fits in an int
                // only because the kernel's negative lobes partly cancel, so widening the input
                // type would need long arithmetic.
                final int v0 = (k0 * v01 + k1 * v00 + k2 * v02 + k3 * v03) >> SHIFT;
                final int v1 = (k0 * v11 + k1 * v10 + k2 * v12 + k3 * v13) >> SHIFT;
                final int v2 = (k0 * v21 + k1 * v20 + k2 * v22 + k3 * v23) >> SHIFT;
                final int v3 = (k0 * v31 + k1 * v30 + k2 * v32 + k3 * v33) >> SHIFT;
                
                // interpolate in y and store output            
                final int v = (ctable[yfrac] * v1 + ctable[yfrac + SCALE] * v0 + 
                                  ctable[yfrac_1] * v2 + ctable[yfrac_1 + SCALE] * v3) >> SHIFT;
                // The cast keeps the low 16 bits. Results outside the short range are not clamped
                // here.
                output[offset + x] = (short)v;
                
                // increment to next input pixel in preparation for next set of interpolate pixels
                pos_x += ixdir_x;
                pos_y += ixdir_y;
                lastX = x;
            }
        }
        // This receives both the requested extents (xstart..xend, ystart..yend) and the
        // interpolated sub-range with its last written pixel, so the surrounding band can be
        // filled.
        fillBorderLinear(itx, input, ioffset, iw, ih, output, ow, oh, xdir_x, xdir_y, stepx, stepy,
                        xstart, ystart,
                        xend, yend,
                        x_start, x_end,
                        y_start, y_end,
                        lastX, lastY);
    }
    
	/**
	 * Same resampling, but through a volume of dx*dy*dz shorts. Output x maps to input x, and
	 * output y maps to slice z, so neighbouring rows of the 4x4 kernel are one plane (pgsize)
	 * apart. The y coordinate within a plane comes only from ioffset.
	 */
	public final void shortToshortXZ(double[] tx, double[] itx, short[] input, int ioffset, int dx, int dy, int dz, short[] output, int ow, int oh,
                                    int xstart, int ystart, int width, int height, int stepx, int stepy) {
        final int pgsize = dx * dy;
        // compute integer transform coefficients to facilitate inner loops
        final int m00 = (int)(SCALE * itx[0]);    
        final int m10 = (int)(SCALE * itx[1]);
        final int m01 = (int)(SCALE * itx[2]);
        final int m11 = (int)(SCALE * itx[3]);
        final int m02 = (int)(SCALE * itx[4]);
        final int m12 = (int)(SCALE * itx[5]);
                           
        // calculate x,y direction vectors on input corresponding to one pixel change in x in the output
        final double xdir_x = 1*itx[0] + 0*itx[2];
        final double xdir_y = 1*itx[1] + 0*itx[3];          
        final int ixdir_x = (int)(stepx * xdir_x * SCALE);    
        final int ixdir_y = (int)(stepx * xdir_y * SCALE); 
        
        // compute corner points of image in output space so we can figure out area to actually interpolate 
        JnPoint2D p = new JnPoint2D.Double();  
        // Corners are taken at PAD..dim-1-PAD, i.e. 2..dx-3 and 2..dz-3, leaving room for the
        // one-before and two-after taps in x and z.
        final int PAD = 2;  // padding in pixels of input, because bicubic looks ahead as well as back
        p.setLocation(PAD,PAD);
        double xxul = tx[0]*p.getX() + tx[2]*p.getY() + tx[4], yyul = tx[1]*p.getX() + tx[3]*p.getY() + tx[5], dx1 = xxul, dy1 = yyul, dx2 = xxul, dy2 = yyul;
        p.setLocation(PAD, dz-1-PAD);
        final double xxbl = tx[0]*p.getX() + tx[2]*p.getY() + tx[4], yybl = tx[1]*p.getX() + tx[3]*p.getY() + tx[5];
        dx1 = Math.min( dx1, xxbl);  dx2 = Math.max( dx2, xxbl);  dy1 = Math.min( dy1, yybl);  dy2 = Math.max( dy2, yybl);
        p.setLocation(dx-1-PAD, PAD);
        final double xxur = tx[0]*p.getX() + tx[2]*p.getY() + tx[4], yyur = tx[1]*p.getX() + tx[3]*p.getY() + tx[5];
        dx1 = Math.min( dx1, xxur);  dx2 = Math.max( dx2, xxur);  dy1 = Math.min( dy1, yyur);  dy2 = Math.max( dy2, yyur);
        p.setLocation(dx-1-PAD, dz-1-PAD);
        final double xxbr = tx[0]*p.getX() + tx[2]*p.getY() + tx[4], yybr = tx[1]*p.getX() + tx[3]*p.getY() + tx[5];
        dx1 = Math.min( dx1, xxbr);  dx2 = Math.max( dx2, xxbr);  dy1 = Math.min( dy1, yybr);  dy2 = Math.max( dy2, yybr);
        // adjust to be within boundaries of output buffer
        final int ceilX1 = (int)Math.ceil(dx1);
        final int floorX2 = (int)Math.floor(dx2);
        final int ceilY1 = (int)Math.ceil(dy1);
        final int floorY2 = (int)Math.floor(dy2);
        final int x1 = Math.max( ceilX1, 0);
        final int x2 = Math.min( floorX2, ow-2);
        final int y1 = Math.max( ceilY1, 0);
        final int y2 = Math.min( floorY2, oh-2);
            
        // main loop
        if (y2 < 0 || x2 < 0)
            return; /* Neither x1, x2, y1, y2 can be negative in the routines that follow! */
        if (x1 >= ow || y1 >= oh)
            return; /* Nothing to do in this case */
        
        
        int x_start = xstart, y_start = ystart;
        while (y_start < y1)
            y_start += stepy;
        while (x_start < x1)
            x_start += stepx;
        final int yend = Math.min(ystart + height, oh);
        final int xend = Math.min(xstart + width, ow);
        /* Push in the coordinates to the bounding box just found,
         * which has been clipped to the maximum extents of the
         * input.  this will reduce the amount of work later
         */
        int y_end = yend, x_end = xend;
        while (y_end > y2)
            y_end -= stepy;
        while (x_end > x2)
            x_end -= stepx;
            
        /* Now, we can also fill in the edges with the value */
        int lastX = 0;
        int lastY = 0;
        for (int y = y_start; y < y_end; y+=stepy) {
            
            final int offset = y * ow;
            int pos_x = m00*x_start + m01*y + m02; // current input position
            int pos_z = m10*x_start + m11*y + m12;        
            lastY = y;
            
            for (int x = x_start; x < x_end; x+=stepx) {
                
                // get input x, z indexes
                final int xc = pos_x >> SHIFT;
                final int zc = pos_z >> SHIFT;
                final int zoffset = ioffset + zc * pgsize;
                // Slices zc-1..zc+2 must exist, so zc must lie in 1..dz-3 for every mapped point.
                final int zoffset0 = zoffset - pgsize;
                final int zoffset1 = zoffset;
                final int zoffset2 = zoffset + pgsize;
                final int zoffset3 = zoffset2 + pgsize;
    
                // compute x, z fractional values for cubic equations
                int xfrac = pos_x & MASK, zfrac = pos_z & MASK;
                int xfrac_1 = SCALE - xfrac, zfrac_1 = SCALE - zfrac;
    
                // fetch pixels 
                final int v00 = input[zoffset0 + xc - 1];
                final int v01 = input[zoffset0 + xc];
                final int v02 = input[zoffset0 + xc + 1];
                final int v03 = input[zoffset0 + xc + 2];
                
                final int v10 = input[zoffset1 + xc - 1];
                final int v11 = input[zoffset1 + xc];
                final int v12 = input[zoffset1 + xc + 1];
                final int v13 = input[zoffset1 + xc + 2];
                
                final int v20 = input[zoffset2 + xc - 1];
                final int v21 = input[zoffset2 + xc];
                final int v22 = input[zoffset2 + xc + 1];
                final int v23 = input[zoffset2 + xc + 2];
                
                final int v30 = input[zoffset3 + xc - 1];
                final int v31 = input[zoffset3 + xc];
                final int v32 = input[zoffset3 + xc + 1];
                final int v33 = input[zoffset3 + xc + 2];
                
                // interpolate in x
                final int k0 = ctable[xfrac];
                final int k1 = ctable[xfrac + SCALE];
                final int k2 = ctable[xfrac_1];
                final int k3 = ctable[xfrac_1 + SCALE];
                final int v0 = (k0 * v01 + k1 * v00 + k2 * v02 + k3 * v03) >> SHIFT;
                final int v1 = (k0 * v11 + k1 * v10 + k2 * v12 + k3 * v13) >> SHIFT;
                final int v2 = (k0 * v21 + k1 * v20 + k2 * v22 + k3 * v23) >> SHIFT;
                final int v3 = (k0 * v31 + k1 * v30 + k2 * v32 + k3 * v33) >> SHIFT;
                
                // interpolate in z and store output            
                final int v = (ctable[zfrac] * v1 + ctable[zfrac + SCALE] * v0 + 
                                  ctable[zfrac_1] * v2 + ctable[zfrac_1 + SCALE] * v3) >> SHIFT;
                output[offset + x] = (short)v;
                
                // increment to next input pixel in preparation for next set of interpolate pixels
                pos_x += ixdir_x;
                // The second row of itx drives z here, so ixdir_y is the z step.
                pos_z += ixdir_y;
                lastX = x;
            }
        }
        fillBorderLinearXZ(itx, input, ioffset, dx, dy, dz, output, ow, oh, xdir_x, xdir_y, stepx, stepy,
                        xstart, ystart,
                        xend, yend,
                        x_start, x_end,
                        y_start, y_end,
                        lastX, lastY);
    }
    
    /**
     * Floating-point reference version. Only the low byte of each input int is read, and an opaque
     * grey pixel is written from it. The whole output is first set to background.
     */
    public final void  doBicubicARGBToARGB(double[] tx, double[] itx, int[] input, int ioffset, int iw, int ih, int[] output, int ow, int oh, int background) {
        System.currentTimeMillis();
        
        // compute corner points of image in output space so we can figure out area to actually interpolate 
        JnPoint2D iul = new JnPoint2D.Double();
        JnPoint2D ibl = new JnPoint2D.Double();
        JnPoint2D iur = new JnPoint2D.Double();
        JnPoint2D ibr = new JnPoint2D.Double();
        iul.setLocation(0, 0);
        ibl.setLocation(0, ih-1);
        iur.setLocation(iw-1, 0);
        ibr.setLocation(iw-1, ih-1);
        double xxul = tx[0]*iul.getX() + tx[2]*iul.getY() + tx[4];
        double yyul = tx[1]*iul.getX() + tx[3]*iul.getY() + tx[5];
    
        // Corner coordinates are truncated toward zero, not floored, so a corner at -0.5 yields 0.
        int x1 = (int)xxul, y1 = (int)yyul, x2 = (int)xxul, y2 = (int)yyul;
    
        double xxbl = tx[0]*ibl.getX() + tx[2]*ibl.getY() + tx[4], yybl = tx[1]*ibl.getX() + tx[3]*ibl.getY() + tx[5];
        x1 = Math.min( x1, (int)xxbl);  
        x2 = Math.max( x2, (int)xxbl);  
        y1 = Math.min( y1, (int)yybl);  
        y2 = Math.max( y2, (int)yybl);
    
        double xxur = tx[0]*iur.getX() + tx[2]*iur.getY() + tx[4], yyur = tx[1]*iur.getX() + tx[3]*iur.getY() + tx[5];
        x1 = Math.min( x1, (int)xxur);  
        x2 = Math.max( x2, (int)xxur);  
        y1 = Math.min( y1, (int)yyur);  
        y2 = Math.max( y2, (int)yyur);
    
        double xxbr = tx[0]*ibr.getX() + tx[2]*ibr.getY() + tx[4], yybr = tx[1]*ibr.getX() + tx[3]*ibr.getY() + tx[5];
        x1 = Math.min( x1, (int)xxbr);  
        x2 = Math.max( x2, (int)xxbr);  
        y1 = Math.min( y1, (int)yybr);  
        y2 = Math.max( y2, (int)yybr);
    
        // clip to dest
        x1 = Math.max(x1, 0);
        // As in the short versions, the last output column and row are never written by the loop,
        // which runs x < x2 and y < y2.
        x2 = Math.min(x2, ow-2);
        y1 = Math.max(y1, 0);
        y2 = Math.min(y2, oh-2);
        
        // fill entire output with background color
        Arrays.fill(output, background);
    
        // main loop
        if (y2 < 0 || x2 < 0)
            return; /* Neither x1, x2, y1, y2 can be negative in the routines that follow! */
        // The background fill already happened, so an early return still leaves a fully background
        // image.
        if (x1 >= ow || y1 >= oh)
            return; /* Nothing to do in this case */
        for (int y = y1; y < y2; y++) {
            int offset = y * ow;
            for (int x = x1; x < x2; x++) {
                double xx = itx[0]*x + itx[2]*y + itx[4];
                double yy = itx[1]*x + itx[3]*y + itx[5];
                
                // get input pixel
                int xc = (int)xx;
                int yc = (int)yy;
                int yoffset0 = ioffset + (yc - 1) * iw;
                int yoffset1 = ioffset + yc * iw;
                int yoffset2 = ioffset + (yc + 1) * iw;
                int yoffset3 = ioffset + (yc + 2) * iw;
    
                // compute x, y fractional values for cubic equations
                double xfrac = xx - xc, yfrac = yy - yc;
                double xfrac_1 = 1 - xfrac, yfrac_1 = 1 - yfrac;
    
                // interpolate RGB
                int v00 = 0;
                int v01 = 0;
                int v02 = 0;
                int v03 = 0;
                
                int v10 = 0;
                int v11 = 0;
                int v12 = 0;
                int v13 = 0;
                
                int v20 = 0;
                int v21 = 0;
                int v22 = 0;
                int v23 = 0;
                
                int v30 = 0;
                int v31 = 0;
                int v32 = 0;
                int v33 = 0;
        
                // When the neighbourhood leaves the image, the pixel is skipped and keeps the
                // background value.
                if (xc < 1 || xc >= iw-2 || yc < 1 || yc >= ih-2) {
                    /* Leave the background value already there */
                    continue;
                } else {
                    /* fetch pixels - inner loop */
                    v00 = input[yoffset0 + xc - 1] & 0xff;
                    v01 = input[yoffset0 + xc] & 0xff;
                    v02 = input[yoffset0 + xc + 1] & 0xff;
                    v03 = input[yoffset0 + xc + 2] & 0xff;
                    
                    v10 = input[yoffset1 + xc - 1] & 0xff;
                    v11 = input[yoffset1 + xc] & 0xff;
                    v12 = input[yoffset1 + xc + 1] & 0xff;
                    v13 = input[yoffset1 + xc + 2] & 0xff;
                    
                    v20 = input[yoffset2 + xc - 1] & 0xff;
                    v21 = input[yoffset2 + xc] & 0xff;
                    v22 = input[yoffset2 + xc + 1] & 0xff;
                    v23 = input[yoffset2 + xc + 2] & 0xff;
                    
                    v30 = input[yoffset3 + xc - 1] & 0xff;
                    v31 = input[yoffset3 + xc] & 0xff;
                    v32 = input[yoffset3 + xc + 1] & 0xff;
                    v33 = input[yoffset3 + xc + 2] & 0xff;
                }
                // The cubic arguments are xfrac, 1+xfrac, 1-xfrac and 2-xfrac, all within [0,2].
                // For xfrac = 0, the weights are 1, 0, 0 and 0, so v0 equals v01 exactly.
                double v0 = cubic(xfrac) * v01 + cubic(xfrac + 1) * v00 + cubic(xfrac_1) * v02 + cubic(xfrac_1 + 1) * v03;
                double v1 = cubic(xfrac) * v11 + cubic(xfrac + 1) * v10 + cubic(xfrac_1) * v12 + cubic(xfrac_1 + 1) * v13;
                double v2 = cubic(xfrac) * v21 + cubic(xfrac + 1) * v20 + cubic(xfrac_1) * v22 + cubic(xfrac_1 + 1) * v23;
                double v3 = cubic(xfrac) * v31 + cubic(xfrac + 1) * v30 + cubic(xfrac_1) * v32 + cubic(xfrac_1 + 1) * v33;
                
                double v = cubic(yfrac) * v1 + cubic(yfrac + 1) * v0 + cubic(yfrac_1) * v2 + cubic(yfrac_1 + 1) * v3;
                // Overshoot from the negative lobes can push v outside 0..255, so it is clamped
                // before being packed into the three colour bytes.
                int ival = (v > 255 ? 255 : (int)v);
                ival = (v < 0 ? 0 : ival);
                output[offset + x] = (255 << 24) | (ival << 16) | (ival << 8) | ival;
            }
        }
    }        
    
    /**
     * Fixed-point variant of doBicubicARGBToARGB using the precomputed cubic table.
     */
    public final void doIBicubicARGBToARGB(double[] tx, double[] itx, int[] input, int ioffset, int iw, int ih, int[] output, int ow, int oh, int background) {
        System.currentTimeMillis();
        
        final int m00 = (int)(SCALE * itx[0]);
        final int m10 = (int)(SCALE * itx[1]);
        final int m01 = (int)(SCALE * itx[2]);
        final int m11 = (int)(SCALE * itx[3]);
        final int m02 = (int)(SCALE * itx[4]);
        final int m12 = (int)(SCALE * itx[5]);
        
        // compute corner points of image in output space so we can figure out area to actually interpolate 
        JnPoint2D iul = new JnPoint2D.Double();
        JnPoint2D ibl = new JnPoint2D.Double();
        JnPoint2D iur = new JnPoint2D.Double();
        JnPoint2D ibr = new JnPoint2D.Double();
        iul.setLocation(0, 0);
        ibl.setLocation(0, ih-1);
        iur.setLocation(iw-1, 0);
        ibr.setLocation(iw-1, ih-1);
        double xxul = tx[0]*iul.getX() + tx[2]*iul.getY() + tx[4];
        double yyul = tx[1]*iul.getX() + tx[3]*iul.getY() + tx[5];
    
        int x1 = (int)xxul, y1 = (int)yyul, x2 = (int)xxul, y2 = (int)yyul;
    
        double xxbl = tx[0]*ibl.getX() + tx[2]*ibl.getY() + tx[4], yybl = tx[1]*ibl.getX() + tx[3]*ibl.getY() + tx[5];
        x1 = Math.min( x1, (int)xxbl);  
        x2 = Math.max( x2, (int)xxbl);  
        y1 = Math.min( y1, (int)yybl);  
        y2 = Math.max( y2, (int)yybl);
    
        double xxur = tx[0]*iur.getX() + tx[2]*iur.getY() + tx[4], yyur = tx[1]*iur.getX() + tx[3]*iur.getY() + tx[5];
        x1 = Math.min( x1, (int)xxur);  
        x2 = Math.max( x2, (int)xxur);  
        y1 = Math.min( y1, (int)yyur);  
        y2 = Math.max( y2, (int)yyur);
    
        double xxbr = tx[0]*ibr.getX() + tx[2]*ibr.getY() + tx[4], yybr = tx[1]*ibr.getX() + tx[3]*ibr.getY() + tx[5];
        x1 = Math.min( x1, (int)xxbr);  
        x2 = Math.max( x2, (int)xxbr);  
        y1 = Math.min( y1, (int)yybr);  
        y2 = Math.max( y2, (int)yybr);
    
        // clip to dest
        x1 = Math.max(x1, 0);
        x2 = Math.min(x2, ow-2);
        y1 = Math.max(y1, 0);
        y2 = Math.min(y2, oh-2);
        
        // Skip any areas of the output that would be outside the bounding
        // box of the input.
        int outX = 0;
        int outY = 0;
        boolean found = false;
        // Scans rows from the top until a pixel maps inside the 1..iw-3 by 1..ih-3 window. If none
        // does, the loops end with outY = y2+1, so y1 passes y2 and the main loop does nothing.
        for (outY=y1; outY <= y2; outY++) {
            
            for (outX = x1; outX <= x2; outX++) {
                final int inputX = (m00 * outX + m01 * outY + m02) >> SHIFT;
                final int inputY = (m10 * outX + m11 * outY + m12) >> SHIFT;
                if (inputX >= 1 && inputY >= 1 &&
                    inputX < iw-2 && inputY < ih-2) {
                    found = true;
                    break;
                }
            }
            
            if (found)
                break;
        }
        // Only the row of the first hit narrows the range; columns are checked per pixel below.
        y1 = outY;
        
        // Now find other x/y bounds of output image
        found = false;
        // Mirrors the search from the bottom-right, stopping at the first valid pixel. Its
        // row becomes the exclusive end row of the main loop.
        for (outY=y2; outY >= y1; outY--) {
            
            for (outX = x2; outX >= x1; outX--) {
                final int inputX = (m00 * outX + m01 * outY + m02) >> SHIFT;
                final int inputY = (m10 * outX + m11 * outY + m12) >> SHIFT;
                if (inputX >= 1 && inputY >= 1 &&
                    inputX < iw-2 && inputY < ih-2) {
                    found = true;
                    break;
                }
            }
            
            if (found)
                break;
        }
        y2 = outY;
        
        // fill entire output with background color
        Arrays.fill(output, background);
    
        // main loop
        if (y2 < 0 || x2 < 0)
            return; /* Neither x1, x2, y1, y2 can be negative in the routines that follow! */
        if (x1 >= ow || y1 >= oh)
            return; /* Nothing to do in this case */
        for (int y = y1; y < y2; y++) {
            int offset = y * ow;
            // These row terms are hoisted out of the inner loop. Each pixel's position is still
            // computed directly from the matrix, so no step error accumulates.
            final int tr_1 = m01 * y + m02;
            final int tr_2 = m11 * y + m12;
            for (int x = x1; x < x2; x++) {
                final int tx_x = m00 * x + tr_1;
                final int tx_y = m10 * x + tr_2;
                
                // get input pixel
                final int xc = tx_x >> SHIFT;
                final int yc = tx_y >> SHIFT;
                // Be sure that the 4x4 neighborhood is within the image bounds.
                if (xc < 1 || xc >= iw-2 || yc < 1 || yc >= ih-2) {
                    /* Leave the background value already there */
                    continue;
                }
                final int yoffset0 = ioffset + (yc - 1) * iw;
                final int yoffset1 = ioffset + yc * iw;
                final int yoffset2 = ioffset + (yc + 1) * iw;
                final int yoffset3 = ioffset + (yc + 2) * iw;
    
                // compute x, y fractional values for cubic equations
                final int xfrac = tx_x & MASK;
                final int yfrac = tx_y & MASK;
                final int xfrac_1 = (SCALE - xfrac);
                final int yfrac_1 = (SCALE - yfrac);
    
                // interpolate RGB
                int v00 = input[yoffset0 + xc - 1] & 0xff;
                int v01 = input[yoffset0 + xc] & 0xff;
                int v02 = input[yoffset0 + xc + 1] & 0xff;
                int v03 = input[yoffset0 + xc + 2] & 0xff;
                
                int v10 = input[yoffset1 + xc - 1] & 0xff;
                int v11 = input[yoffset1 + xc] & 0xff;
                int v12 = input[yoffset1 + xc + 1] & 0xff;
                int v13 = input[yoffset1 + xc + 2] & 0xff;
                
                int v20 = input[yoffset2 + xc - 1] & 0xff;
                int v21 = input[yoffset2 + xc] & 0xff;
                int v22 = input[yoffset2 + xc + 1] & 0xff;
                int v23 = input[yoffset2 + xc + 2] & 0xff;
                
                int v30 = input[yoffset3 + xc - 1] & 0xff;
                int v31 = input[yoffset3 + xc] & 0xff;
                int v32 = input[yoffset3 + xc + 1] & 0xff;
                int v33 = input[yoffset3 + xc + 2] & 0xff;
                
                // Products are at most 16384*255, so these sums stay far below the int range. The
                // shift after the sum divides by SCALE once per pass.
                int v0 = ctable[xfrac] * v01 + ctable[xfrac + SCALE] * v00 + ctable[xfrac_1] * v02 + ctable[xfrac_1 + SCALE] * v03;
                int v1 = ctable[xfrac] * v11 + ctable[xfrac + SCALE] * v10 + ctable[xfrac_1] * v12 + ctable[xfrac_1 + SCALE] * v13;
                int v2 = ctable[xfrac] * v21 + ctable[xfrac + SCALE] * v20 + ctable[xfrac_1] * v22 + ctable[xfrac_1 + SCALE] * v23;
                int v3 = ctable[xfrac] * v31 + ctable[xfrac + SCALE] * v30 + ctable[xfrac_1] * v32 + ctable[xfrac_1 + SCALE] * v33;
                v0 >>= SHIFT;
                v1 >>= SHIFT;
                v2 >>= SHIFT;
                v3 >>= SHIFT;
                int v = ctable[yfrac] * v1 + ctable[yfrac + SCALE] * v0 + ctable[yfrac_1] * v2 + ctable[yfrac_1 + SCALE] * v3;
                v = v >> SHIFT;
                // The clamp to 0..255 works as in the float version.
                int ival = (v > 255 ? 255 : v);
                ival = (v < 0 ? 0 : ival);
                output[offset + x] = (255 << 24) | (ival << 16) | (ival << 8) | ival;
            }
        }
    }        
}
