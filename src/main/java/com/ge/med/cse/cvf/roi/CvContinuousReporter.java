package com.ge.med.cse.cvf.roi;

import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.jami.XpDicomElement;
import com.ge.med.terra.jami.XpDicomObject;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.XpImageUtils;
import com.ge.med.terra.jami.XpVisualComponent;
import com.ge.med.terra.jami.marker.XpMarker;

import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.RenderedImage;

/**
 * Report cursor: follows a point of the image and reports its patient position (R, A, S in mm)
 * and its pixel value. With the marker shown, a cross is drawn at the point and can be dragged.
 */
public class CvContinuousReporter extends XpMarker
{
    private static final long serialVersionUID = 1L;

    /**
     * Arm length of the cross in display pixels. A press within 2*CROSS = 12 pixels of its centre
     * grabs it.
     */
    private static final int CROSS = 6;

    private XpImage image;
    /** image point reported */
    private final CPoint point = new CPoint(-1, -1, 0, (byte) 0);
    private boolean marker = false;
    /**
     * Display position of the cross, set only when it is painted. contains and the press test use
     * the last painted place.
     */
    private final Point2D disp = new Point2D.Double();

    public CvContinuousReporter()
    {
        this(-1.0, -1.0);
    }

    /**
     * @param x image column of the point (-1 for none)
     * @param y image row of the point (-1 for none)
     */
    public CvContinuousReporter(double x, double y)
    {
        point.setLocation(x, y, 0.0);
        addMouseListener(follower);
        addMouseMotionListener(follower);
    }

    /** Takes the mouse only near the shown cross. */
    @Override
    public boolean contains(int x, int y)
    {
        // Returning false elsewhere lets presses and moves pass down to the parent, which the
        // follower also listens on.
        return marker && isVisible() && point.x >= 0 && point.y >= 0 && disp.distance(x, y) <= 2 * CROSS;
    }

    /**
     * Follows the mouse over the image it lies on: without the marker the point is the pointer;
     * with it, a press near the cross (where this component takes the mouse from the layers
     * above, see contains) picks it up and a drag moves it.
     */
    private final transient MouseAdapter follower = new MouseAdapter() {
        private boolean dragging = false;

        @Override
        public void mouseMoved(MouseEvent e)
        {
            // Without the marker the point tracks the pointer. With the marker, only a drag that
            // starts on the cross moves the point.
            if (isVisible() && !marker) {
                moveTo(e.getX(), e.getY());
            }
        }

        @Override
        public void mousePressed(MouseEvent e)
        {
            // The grab is decided once at the press, so a fast drag that leaves the cross keeps
            // moving it.
            dragging = isVisible() && marker && disp.distance(e.getX(), e.getY()) <= 2 * CROSS;
        }

        @Override
        public void mouseDragged(MouseEvent e)
        {
            if (dragging || (isVisible() && !marker)) {
                moveTo(e.getX(), e.getY());
            }
        }

        @Override
        public void mouseReleased(MouseEvent e)
        {
            dragging = false;
        }
    };

    private void moveTo(int x, int y)
    {
        Container p = getParent();
        // The transform needs an XpVisualComponent parent. Anywhere else the point stays where it
        // is.
        if (p instanceof XpVisualComponent) {
            Point2D ip = new Point2D.Double();
            ((XpVisualComponent) p).transformDisplayToImage(new Point2D.Double(x, y), ip);
            point.setLocation(ip.getX(), ip.getY(), 0.0);
            // Repaints the parent, not just this layer, so the whole image is redrawn.
            p.repaint();
        }
    }

    @Override
    public void addNotify()
    {
        super.addNotify();
        Container p = getParent();
        if (p != null) {
            setBounds(0, 0, p.getWidth(), p.getHeight());
            // Removing first keeps a reporter that is added again to the same parent from getting
            // each event twice.
            p.removeMouseListener(follower);
            p.removeMouseMotionListener(follower);
            // The parent needs the follower too, because contains passes most mouse events down to
            // it.
            p.addMouseListener(follower);
            p.addMouseMotionListener(follower);
        }
    }

    @Override
    public void removeNotify()
    {
        Container p = getParent();
        if (p != null) {
            // Detached here so that a removed reporter stops moving its point.
            p.removeMouseListener(follower);
            p.removeMouseMotionListener(follower);
        }
        super.removeNotify();
    }

    public void setImage(XpImage img)
    {
        this.image = img;
    }

    public void setPoint(CPoint p)
    {
        // Copies the coordinates, so later changes to p do not move the point.
        point.setLocation(p.x, p.y, p.z);
        repaint();
    }

    /** shows or hides the cross at the point */
    public void showMarker(boolean show)
    {
        marker = show;
        repaint();
    }

    private XpImage currentImage()
    {
        // An image set with setImage wins. Otherwise the frame of the nearest FrameOwner ancestor
        // is used.
        if (image != null) {
            return image;
        }
        Container p = getParent();
        while (p != null) {
            if (p instanceof com.ge.med.terra.jami.capable.FrameOwner) {
                return ((com.ge.med.terra.jami.capable.FrameOwner) p).getFrame();
            }
            p = p.getParent();
        }
        return null;
    }

    /**
     * @return the patient position of the point: x right, y anterior, z superior, in mm; from
     *         Image Position and Image Orientation (Patient) and the pixel spacing
     */
    public CPoint getRAS()
    {
        // Returned unchanged as (0,0,0) when there is no DICOM image or a tag is missing or
        // malformed.
        CPoint ras = new CPoint(0, 0, 0, (byte) 2);
        XpImage img = currentImage();
        if (!(img instanceof XpDicomObject)) {
            return ras;
        }
        double[] ipp = doubles((XpDicomObject) img, 0x0020, 0x0032, 3);
        // The six values are the row direction cosines followed by the column direction cosines.
        double[] iop = doubles((XpDicomObject) img, 0x0020, 0x0037, 6);
        if (ipp == null || iop == null) {
            return ras;
        }
        double dc = img.getPixelDimensionX();
        double dr = img.getPixelDimensionY();
        double[] lps = new double[3];
        for (int i = 0; i < 3; i++) {
            // Example: ipp (-100,-120,50), row (1,0,0), column (0,1,0), spacing 0.5 and point
            // (40,20) give lps (-80,-110,50), so RAS is (80,110,50).
            lps[i] = ipp[i] + point.x * dc * iop[i] + point.y * dr * iop[i + 3];
        }
        // patient LPS to RAS
        ras.setLocation(-lps[0], -lps[1], lps[2]);
        return ras;
    }

    private static double[] doubles(XpDicomObject obj, int group, int element, int count)
    {
        XpDicomElement de = new XpDicomElement(group, element);
        // Any non-zero return is taken as a failed read.
        if (obj.getValue(de) != 0 || de.value == null) {
            return null;
        }
        // DICOM multi-values are separated by a backslash, which needs four backslashes in the
        // Java regex literal. Values beyond count are ignored.
        String[] parts = de.value.toString().split("\\\\");
        if (parts.length < count) {
            return null;
        }
        double[] out = new double[count];
        try {
            for (int i = 0; i < count; i++) {
                out[i] = Double.parseDouble(parts[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return out;
    }

    /**
     * @return the rescaled pixel value at the point, 0 when there is none
     */
    public double getValue()
    {
        XpImage img = currentImage();
        RenderedImage ri = (img != null) ? img.getPixelData() : null;
        // floor rather than a cast, so -0.5 becomes -1 and is rejected instead of being read as
        // column 0.
        int x = (int) Math.floor(point.x);
        int y = (int) Math.floor(point.y);
        // The bounds use the raster's min X and min Y, which need not be 0.
        if (ri == null || x < ri.getMinX() || y < ri.getMinY() || x >= ri.getMinX() + ri.getWidth()
                || y >= ri.getMinY() + ri.getHeight()) {
            return 0;
        }
        // In DICOM, a non-zero Pixel Representation means signed samples.
        boolean signed = XpImageUtils.getPixelRepresentation(img) != 0;
        double v = CvRoiMeasure.pixelValue(ri.getData(new Rectangle(x, y, 1, 1)), img.getRescaleSlope(),
                img.getRescaleIntercept(), signed, x, y);
        return Double.isNaN(v) ? 0 : v;
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        Container p = getParent();
        if (marker && point.x >= 0 && point.y >= 0 && p instanceof XpVisualComponent) {
            ((XpVisualComponent) p).transformImageToDisplay(new Point2D.Double(point.x, point.y), disp);
            int x = (int) disp.getX();
            int y = (int) disp.getY();
            g.setColor(Color.YELLOW);
            g.drawLine(x - CROSS, y, x + CROSS, y);
            g.drawLine(x, y - CROSS, x, y + CROSS);
        }
    }
}
