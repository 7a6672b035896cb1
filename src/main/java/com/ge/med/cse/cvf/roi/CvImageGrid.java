/*
 * Draws a millimetre grid over the current image. Spacing, tick size, line style and lines on/off
 * are static, so a change reaches every grid on its next render. render resets the model rectangle
 * to the whole image and divides each mm setting by pdx() or pdy() to get a step in image pixels.
 * It then draws grid lines, the two centre axes and their ticks, and line maps each end point to
 * display coordinates. Pixel statistics are switched off at construction.
 */
package com.ge.med.cse.cvf.roi;

import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.XpVisualComponent;
import com.ge.med.terra.jami.capable.Replicable;
import com.ge.med.terra.jami.roi.XpStatisticsRoi;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.RenderedImage;

/**
 * Millimetre grid over the image: lines every grid spacing and ticks every tick spacing along
 * the two axes through the image centre. Spacing, tick size, line style and lines on/off are
 * shared by all grids.
 */
public class CvImageGrid extends XpStatisticsRoi implements Replicable
{
    private static final long serialVersionUID = 1L;

    private static double gridSpacing = 10.0;
    private static double tickSpacing = 1.0;
    private static double tickLength = 1.0;
    private static String lineStyle = "solid";
    private static boolean gridLinesOn = true;

    private final boolean showMoveHandle;
    /** coordinate system: 0 image, otherwise volume */
    private final byte coordSystem;
    /**
     * Scratch points that line overwrites for every segment it draws.
     */
    private transient Point2D a = new Point2D.Double();
    private transient Point2D b = new Point2D.Double();

    public CvImageGrid(boolean showMoveHandle, byte coordSystem)
    {
        super(new Rectangle2D.Double());
        this.showMoveHandle = showMoveHandle;
        this.coordSystem = coordSystem;
        setCalcPixelStats(false);
    }

    @Override
    public Object clone()
    {
        // A fresh grid with the same handle flag and coordinate system gets its own scratch points
        // before copyObject is applied to it.
        CvImageGrid c = new CvImageGrid(showMoveHandle, coordSystem);
        copyObject(c);
        return c;
    }

    /** grid line spacing in mm; values not above 0 are ignored */
    public static void setGridSpacing(double mm)
    {
        if (mm > 0) {
            gridSpacing = mm;
        }
    }

    /** tick spacing in mm; values not above 0 are ignored */
    public static void setTickSpacing(double mm)
    {
        if (mm > 0) {
            tickSpacing = mm;
        }
    }

    /** tick length in mm */
    public static void setTickLength(double mm)
    {
        // Unlike the spacings, 0 is accepted here and gives zero-length ticks.
        if (mm >= 0) {
            tickLength = mm;
        }
    }

    /** "solid", "dashed" or "dotted" */
    public static void setLineStyle(String style)
    {
        if (style != null) {
            lineStyle = style;
        }
    }

    public static void setGridLinesOn(boolean on)
    {
        gridLinesOn = on;
    }

    private static Stroke stroke()
    {
        // Matching is by prefix and ignores case, so "Dashed" gives 6-on 4-off dashes, while
        // unknown text falls back to a solid line.
        String s = lineStyle.toLowerCase();
        if (s.startsWith("dash")) {
            return new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] { 6f, 4f }, 0f);
        }
        if (s.startsWith("dot")) {
            return new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] { 1f, 3f }, 0f);
        }
        return new BasicStroke(1f);
    }

    private void line(Graphics2D g, double x1, double y1, double x2, double y2)
    {
        a.setLocation(x1, y1);
        b.setLocation(x2, y2);
        // Coordinates are in image pixels and are mapped in place to display pixels before
        // drawing.
        getDisplayPoint(a, a);
        getDisplayPoint(b, b);
        g.draw(new Line2D.Double(a, b));
    }

    @Override
    public void render(XpVisualComponent vc, Graphics2D g)
    {
        XpImage img = getImage();
        RenderedImage ri = (img != null) ? img.getPixelData() : null;
        if (ri == null) {
            return;
        }
        double w = ri.getWidth();
        double h = ri.getHeight();
        ((Rectangle2D) getModelShape()).setRect(0, 0, w, h);
        double pdx = pdx();
        double pdy = pdy();
        double cx = w / 2;
        double cy = h / 2;
        Stroke old = g.getStroke();
        g.setColor(getForeground());
        g.setStroke(stroke());
        if (gridLinesOn) {
            // Grid step in pixels: 10 mm with pdx 0.5 gives a line every 20 pixels.
            double sx = gridSpacing / pdx;
            double sy = gridSpacing / pdy;
            // Starting at cx % sx puts a line through the centre: with w 512, cx 256 and sx 20,
            // lines start at 16 and reach 256 after 12 steps.
            for (double x = cx % sx; x <= w; x += sx) {
                line(g, x, 0, x, h);
            }
            for (double y = cy % sy; y <= h; y += sy) {
                line(g, 0, y, w, y);
            }
        }
        // The centre axes and ticks are always solid, even with grid lines off or a dashed style.
        g.setStroke(new BasicStroke(1f));
        line(g, 0, cy, w, cy);
        line(g, cx, 0, cx, h);
        double tx = tickSpacing / pdx;
        double ty = tickSpacing / pdy;
        double lx = tickLength / pdx;
        double ly = tickLength / pdy;
        for (double x = cx % tx; x <= w; x += tx) {
            line(g, x, cy - ly, x, cy + ly);
        }
        for (double y = cy % ty; y <= h; y += ty) {
            line(g, cx - lx, y, cx + lx, y);
        }
        // Restores the caller's stroke so later painting does not inherit the grid's dash pattern.
        g.setStroke(old);
    }
}
