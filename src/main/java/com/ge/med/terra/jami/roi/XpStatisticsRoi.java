/*
 * A base ROI that measures a shape kept in image pixel coordinates on its image. Any change of the
 * shape goes through syncModel, which re-places the handles, drops the cached statistics, fires
 * "roi_changed" and repaints. The component passed to the last paint, contains or mouse-press call
 * is stored in vc and used for every conversion between image and display points. While the ROI is
 * selected, mouse presses go to a handle; otherwise they start a drag of the whole shape. Pressed,
 * dragged and released events reach XpRoiEventListeners through fire.
 */
package com.ge.med.terra.jami.roi;

import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.jami.GSPSGraphic;
import com.ge.med.terra.jami.RoiActor;
import com.ge.med.terra.jami.XpAnchorable;
import com.ge.med.terra.jami.XpAppContext;
import com.ge.med.terra.jami.XpHandle;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.XpPixelStatistics;
import com.ge.med.terra.jami.XpPropertiesManager;
import com.ge.med.terra.jami.XpVisualComponent;
import com.ge.med.terra.jami.capable.Visible;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.event.MouseInputAdapter;
import javax.swing.event.MouseInputListener;

/**
 * An ROI measured on its image: the shape (image pixel coordinates) gives the pixels counted for
 * the statistics (area, mean, standard deviation, minimum, maximum, in modality units) and the
 * outline gives the length in millimetres from the pixel spacing. Handles reshape it, a drag on
 * its outline moves it, and a label shows its results.
 */
public abstract class XpStatisticsRoi extends XpRoiHandleContainer implements RoiActor, XpAnchorable, Visible, Cloneable {

    /**
     * Read once when the class loads, defaulting to true. It is static, so setShowStatistics turns
     * the labels on or off for every ROI.
     */
    private static boolean showStatistics = Boolean.parseBoolean(
            XpPropertiesManager.getProperty("jami.roi.showStatistics", "true"));
    /**
     * A static counter: each new instance takes the next value for roiId. A clone copies the
     * field, so it keeps the original's id.
     */
    private static int idPool = 0;
    /**
     * createStrokedShape centres the stroke on the outline, so a stroke width of 2 * SENSITIVITY
     * accepts hits within 4 display pixels of the outline.
     */
    private static final int SENSITIVITY = 4;

    private RoiShapeModel roiShapeModel;
    private XpImage image = null;
    private boolean selected = false;
    private boolean visible = true;
    private boolean calcPixelStats = true;
    private boolean clipRoi = true;
    private String roiLabel = "";
    private final int roiId = ++idPool;
    private Color foreground = Color.GREEN;
    /**
     * Transient fields are left out when the ROI is serialized; listeners() recreates the listener
     * list when it is null.
     */
    private transient XpPixelStatistics pixelStatistics = null;
    private transient List<XpRoiEventListener> roiListeners = new ArrayList<XpRoiEventListener>();
    private transient PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    private transient XpVisualComponent vc = null;
    private transient Rectangle labelBox = new Rectangle();
    private transient MouseInputListener mouseListener = null;

    protected XpStatisticsRoi(Shape modelShape) {
        roiShapeModel = new RoiShapeModel(modelShape);
    }

    public static boolean isShowStatistics() {
        return showStatistics;
    }

    public static void setShowStatistics(boolean b) {
        showStatistics = b;
    }

    // ---- model ----

    public Shape getModelShape() {
        return roiShapeModel.getShape();
    }

    public RoiShapeModel getRoiShapeModel() {
        return roiShapeModel;
    }

    public void setRoiShapeModel(RoiShapeModel m) {
        roiShapeModel = m;
    }

    public int getRoiId() {
        return roiId;
    }

    public String getRoiLabel() {
        return roiLabel;
    }

    public void setRoiLabel(String label) {
        // A null label is stored as the empty string, so the label text never contains "null".
        roiLabel = label == null ? "" : label;
        repaint();
    }

    public Color getForeground() {
        return foreground;
    }

    public void setForeground(Color c) {
        foreground = c;
    }

    public void setCalcPixelStats(boolean b) {
        calcPixelStats = b;
        // Drops the cached statistics, so the next getPixelStatistics call uses the new setting.
        pixelStatistics = null;
    }

    public boolean isCalcPixelStats() {
        return calcPixelStats;
    }

    /** Whether the ROI is kept inside its image. */
    public boolean isClipRoi() {
        return clipRoi;
    }

    public void setClipRoi(boolean b) {
        clipRoi = b;
    }

    public void setImage(XpImage image) {
        // A new image invalidates the cached statistics, and each listener is then told through
        // its own new event.
        this.image = image;
        pixelStatistics = null;
        for (XpRoiEventListener l : listeners()) {
            l.imageChanged(new XpRoiEvent(this));
        }
    }

    public XpImage getImage() {
        return image;
    }

    // ---- measurements ----

    /** The pixel width in mm, 1 when the image has none. */
    protected double pdx() {
        // Falls back to 1 when there is no image or the spacing is not positive, so the measures
        // are then in pixel units.
        return (image != null && image.getPixelDimensionX() > 0) ? image.getPixelDimensionX() : 1.0;
    }

    /** The pixel height in mm, 1 when the image has none. */
    protected double pdy() {
        return (image != null && image.getPixelDimensionY() > 0) ? image.getPixelDimensionY() : 1.0;
    }

    /** The shape's outline as polygons of image points (curves flattened). */
    private List<List<Point2D>> outline(boolean[] closed) {
        List<List<Point2D>> polys = new ArrayList<List<Point2D>>();
        List<Point2D> cur = null;
        // Curves are flattened into line segments that stay within 0.05 image pixels of the true
        // curve.
        PathIterator it = getModelShape().getPathIterator(null, 0.05);
        double[] c = new double[6];
        int k = 0;
        while (!it.isDone()) {
            int t = it.currentSegment(c);
            // Each moveto starts a new polygon. A lineto or close that comes before any moveto is
            // dropped.
            if (t == PathIterator.SEG_MOVETO) {
                cur = new ArrayList<Point2D>();
                polys.add(cur);
                cur.add(new Point2D.Double(c[0], c[1]));
            } else if (t == PathIterator.SEG_LINETO && cur != null) {
                cur.add(new Point2D.Double(c[0], c[1]));
            } else if (t == PathIterator.SEG_CLOSE && cur != null && !cur.isEmpty()) {
                // Closing repeats the first point, so getLength counts the closing edge.
                cur.add(cur.get(0));
                if (k < closed.length) {
                    closed[k] = true;
                }
            }
            it.next();
        }
        return polys;
    }

    /** Enclosed area in square millimetres (shoelace formula over the outline). */
    public double getArea() {
        double a = 0;
        for (List<Point2D> p : outline(new boolean[0])) {
            for (int i = 0; i + 1 < p.size(); i++) {
                // Shoelace formula: each edge adds x_i*y_(i+1) - x_(i+1)*y_i.
                a += p.get(i).getX() * p.get(i + 1).getY() - p.get(i + 1).getX() * p.get(i).getY();
            }
            // Adds the edge from the last point back to the first. When the outline has been
            // closed the two points are the same and the term is zero; an open trace is measured
            // as if it were closed.
            if (p.size() > 2) {
                Point2D f = p.get(0), l = p.get(p.size() - 1);
                a += l.getX() * f.getY() - f.getX() * l.getY();
            }
        }
        // Example: a 10 x 10 pixel square gives |a| = 200, which is 100 square pixels; with 0.5 mm
        // spacing on both axes that is 25 mm².
        return Math.abs(a) * 0.5 * pdx() * pdy();
    }

    /** Length of the outline in millimetres. */
    public double getLength() {
        double len = 0;
        double sx = pdx(), sy = pdy();
        for (List<Point2D> p : outline(new boolean[0])) {
            for (int i = 0; i + 1 < p.size(); i++) {
                // Each axis is scaled by its own spacing before the distance is taken. Example:
                // the closed 10 x 10 pixel square at 0.5 mm spacing measures 4 x 5 = 20 mm.
                double dx = (p.get(i + 1).getX() - p.get(i).getX()) * sx;
                double dy = (p.get(i + 1).getY() - p.get(i).getY()) * sy;
                len += Math.sqrt(dx * dx + dy * dy);
            }
        }
        return len;
    }

    /** Angle in radians (none here). */
    public double getAngle() {
        return 0;
    }

    public Rectangle2D getBounds2D() {
        return getModelShape().getBounds2D();
    }

    /**
     * A 1 bit mask of the image size (TYPE_BYTE_BINARY) with the pixels whose centre lies in the
     * shape set; null without an image.
     */
    public BufferedImage getBitmap() {
        if (image == null || image.getPixelData() == null) {
            return null;
        }
        RenderedImage ri = image.getPixelData();
        BufferedImage bi = new BufferedImage(ri.getWidth(), ri.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
        Graphics2D g = bi.createGraphics();
        g.setColor(Color.WHITE);
        // Java2D sets a pixel when its centre (i + 0.5, j + 0.5) is inside the filled shape.
        // Shifting by -0.5 therefore sets pixel (i, j) when the integer point (i, j) is inside the
        // model shape, matching the integer-centre convention of the resamplers.
        g.translate(-0.5, -0.5);
        g.fill(getModelShape());
        g.dispose();
        return bi;
    }

    /** Statistics of the pixels inside the shape (computed when needed). */
    public XpPixelStatistics getPixelStatistics() {
        if (pixelStatistics == null) {
            // Without an image, or with pixel statistics turned off, the default-constructed
            // XpPixelStatistics is cached instead of measuring a mask.
            BufferedImage mask = (calcPixelStats && image != null) ? getBitmap() : null;
            pixelStatistics = mask == null ? new XpPixelStatistics() : new XpPixelStatistics(image, mask);
        }
        return pixelStatistics;
    }

    /** The label text: the ROI label with area and pixel statistics. */
    public String createRoiStatLabel(XpPixelStatistics ps) {
        // Example: label "A", area 25 mm², mean 41.27 and min 3 give "A: area 25.0 mm2, mean 41.3,
        // ...".
        String s = getRoiLabel() + ": area " + statFormat(getArea()) + " mm2";
        if (calcPixelStats) {
            s += ", mean " + statFormat(ps.getMean()) + ", sd " + statFormat(ps.getStdDev()) + ", min "
                 + statFormat0(ps.getMin()) + ", max " + statFormat0(ps.getMax());
        }
        return s;
    }

    /** One decimal. */
    public static String statFormat(double v) {
        // Locale.US makes the decimal separator '.' whatever the default locale: 12.34 gives
        // "12.3".
        return String.format(Locale.US, "%.1f", v);
    }

    /** No decimals. */
    public static String statFormat0(double v) {
        // 12.6 gives "13".
        return String.format(Locale.US, "%.0f", v);
    }

    /** Re-places the handles and recomputes the statistics after the shape changed. */
    protected void syncModel() {
        // Handles are re-placed before listeners hear "roi_changed". The old value is null, so
        // PropertyChangeSupport fires the event on every call.
        updateHandles();
        pixelStatistics = null;
        pcs.firePropertyChange("roi_changed", null, this);
        repaint();
    }

    /** Puts the handles where the shape says (subclasses). */
    protected void updateHandles() {
    }

    // ---- coordinates (through the component last painting the ROI) ----

    public void getDisplayPoint(Point2D imagePt, Point2D displayPt) {
        // Without a component, image and display coordinates are taken to be the same.
        if (vc == null) {
            displayPt.setLocation(imagePt);
        } else {
            vc.transformImageToDisplay(imagePt, displayPt);
        }
    }

    public void getImagePoint(int x, int y, Point2D imagePt) {
        if (vc == null) {
            imagePt.setLocation(x, y);
        } else {
            vc.transformDisplayToImage(new Point2D.Double(x, y), imagePt);
        }
    }

    /** (x, y) kept within the image (when there is one). */
    public void clipPoint(double x, double y, Point2D out) {
        if (image != null && image.getPixelData() != null) {
            RenderedImage ri = image.getPixelData();
            // Example: with an image 512 wide, x = 600 becomes 511 and x = -2 becomes 0. Without
            // pixel data the point is passed through unchanged.
            x = Math.max(0, Math.min(x, ri.getWidth() - 1));
            y = Math.max(0, Math.min(y, ri.getHeight() - 1));
        }
        out.setLocation(x, y);
    }

    /** The outline in display coordinates. */
    public Shape getDrawShape() {
        if (vc == null) {
            return getModelShape();
        }
        // createTransformedShape returns a new shape, so the model shape stays in image
        // coordinates.
        AffineTransform at = vc.getTransform((byte) 0, (byte) 1).getTransform2D();
        return at.createTransformedShape(getModelShape());
    }

    // ---- painting ----

    public void initialize(XpVisualComponent vc, Graphics2D g) {
        this.vc = vc;
        // An ROI without an image measures the frame the component shows; syncModel then fits the
        // handles and statistics to it.
        if (image == null) {
            setImage(vc.getFrame());
        }
        syncModel();
    }

    public void paintRoi(XpVisualComponent vc, Graphics2D g) {
        this.vc = vc;
        // Hidden ROIs draw nothing. Visible ones re-place their handles on every paint before
        // drawing.
        if (visible) {
            updateHandles();
            render(vc, g);
        }
    }

    /** Draws the outline, the handles when selected, and the results label. */
    public void render(XpVisualComponent vc, Graphics2D g) {
        this.vc = vc;
        // Selected ROIs are drawn yellow, all others in their foreground colour.
        Color c = selected ? Color.YELLOW : foreground;
        g.setColor(c);
        g.setStroke(new BasicStroke(1.5f));
        Shape ds = getDrawShape();
        g.draw(ds);
        if (selected) {
            // Handles are painted only while selected, which also matches handleAt, the only place
            // where they take presses.
            for (int i = 0; i < getNumHandles(); i++) {
                get(i).paintHandle(vc, g);
            }
        }
        if (showStatistics) {
            Rectangle b = ds.getBounds();
            g.setColor(c);
            // The label starts 4 display pixels to the right of the outline's bounds, level with
            // its top.
            drawRoiId(g, b.getMaxX() + 4, b.getMinY());
        }
    }

    /** Draws the results label with its top left corner at (x, y). */
    public void drawRoiId(Graphics2D g, double x, double y) {
        String s = createRoiStatLabel(getPixelStatistics());
        if (s == null || s.length() == 0) {
            return;
        }
        Font f = g.getFont().deriveFont(11f);
        g.setFont(f);
        java.awt.FontMetrics fm = g.getFontMetrics();
        int w = fm.stringWidth(s);
        // Moves a label that would run past the component's right edge to the left: with a
        // component 800 wide, a label 200 wide and x = 700, x becomes 598, never below 0.
        if (vc != null && x + w > vc.getWidth()) {
            x = Math.max(0, vc.getWidth() - w - 2);
        }
        g.drawString(s, (float) x, (float) (y + fm.getAscent()));
        // Records where the label was drawn, so contains also accepts presses on the label.
        labelBox.setBounds((int) x, (int) y, w, fm.getHeight());
    }

    private void repaint() {
        if (vc != null) {
            vc.repaint();
        }
    }

    // ---- hit testing and mouse ----

    /** Whether the display point hits the outline or the inside. */
    public boolean containsROI(XpVisualComponent vc, int x, int y) {
        Shape ds = getDrawShape();
        // Hits anywhere inside the outline or within SENSITIVITY pixels of it, so thin or open
        // outlines can still be grabbed.
        return ds.contains(x, y) || new BasicStroke(2 * SENSITIVITY).createStrokedShape(ds).contains(x, y);
    }

    public boolean contains(XpVisualComponent vc, int x, int y) {
        this.vc = vc;
        if (!visible) {
            return false;
        }
        // Handles are tried first, then the shape, then the box from the last label drawn.
        return handleAt(vc, x, y) != null || containsROI(vc, x, y) || labelBox.contains(x, y);
    }

    private XpHandle handleAt(XpVisualComponent vc, int x, int y) {
        if (!selected) {
            return null;
        }
        // The first visible handle in index order wins where handles overlap.
        for (int i = 0; i < getNumHandles(); i++) {
            if (get(i).isVisible() && get(i).contains(vc, x, y)) {
                return get(i);
            }
        }
        return null;
    }

    public MouseInputListener getMouseInputListener() {
        // Created once per ROI and reused, so the active handle and the drag point persist between
        // events.
        if (mouseListener == null) {
            mouseListener = new MouseInputAdapter() {
                private XpHandle active = null;

                public void mousePressed(MouseEvent e) {
                    XpVisualComponent c = (XpVisualComponent) e.getComponent();
                    vc = c;
                    // the press selects this ROI alone (Shift or Ctrl adds it), as for user annotations
                    XpAppContext.instance().getSelectionManager().mousePressed(e);
                    // A press on a handle goes to that handle and fires no roiPressed. Any other
                    // press records the image point from which a whole-ROI drag starts, then fires
                    // roiPressed.
                    active = handleAt(c, e.getX(), e.getY());
                    if (active != null) {
                        active.handlePressed(e);
                    } else {
                        lastDragPoint = new Point2D.Double();
                        getImagePoint(e.getX(), e.getY(), lastDragPoint);
                        fire(1);
                    }
                }

                public void mouseDragged(MouseEvent e) {
                    if (active != null) {
                        active.handleDragged(e);
                        fire(2);
                    } else if (lastDragPoint != null) {
                        roiDragged(e);
                    }
                }

                public void mouseReleased(MouseEvent e) {
                    if (active != null) {
                        active.handleReleased(e);
                    }
                    // Ends any drag in progress and always fires roiReleased, whether a handle was
                    // active or not.
                    active = null;
                    lastDragPoint = null;
                    fire(3);
                }
            };
        }
        return mouseListener;
    }

    /**
     * Non-null only between a press off the handles and the following release; it holds the image
     * point of the last drag step.
     */
    private transient Point2D lastDragPoint = null;

    /** A drag of the whole ROI: moves it by the image distance dragged since the last event. */
    public void roiDragged(MouseEvent e) {
        if (lastDragPoint != null) {
            Point2D p = new Point2D.Double();
            getImagePoint(e.getX(), e.getY(), p);
            // The step is taken in image coordinates, so the shape follows the mouse at any zoom.
            // Example: last point (10, 10) and new point (12.5, 9) give a move of (2.5, -1).
            CPoint d = new CPoint(p.getX() - lastDragPoint.getX(), p.getY() - lastDragPoint.getY(), 0, (byte) 0);
            lastDragPoint = p;
            dragMouse(d);
        }
        // roiDragged fires even when there is no drag point.
        fire(2);
    }

    /** Moves the shape by drag (image pixels). */
    protected void dragMouse(CPoint drag) {
        Shape s = getModelShape();
        // Paths are translated in place and rectangular shapes have their frame shifted. Any other
        // shape stays where it is, but syncModel still runs.
        if (s instanceof Path2D) {
            ((Path2D) s).transform(AffineTransform.getTranslateInstance(drag.x, drag.y));
        } else if (s instanceof RectangularShape) {
            RectangularShape r = (RectangularShape) s;
            r.setFrame(r.getX() + drag.x, r.getY() + drag.y, r.getWidth(), r.getHeight());
        }
        syncModel();
    }

    public void anchorPressed(MouseEvent e, Object source) {
        fire(1);
    }

    public void anchorDragged(MouseEvent e, CPoint dragVector, Object source) {
    }

    public void anchorReleased(MouseEvent e, Object source) {
        // The shape is synced before roiReleased fires, so listeners see the handles and
        // statistics already updated.
        syncModel();
        fire(3);
    }

    // ---- events, selection, visibility ----

    private List<XpRoiEventListener> listeners() {
        if (roiListeners == null) {
            roiListeners = new ArrayList<XpRoiEventListener>();
        }
        return roiListeners;
    }

    /** 1 pressed, 2 dragged, 3 released. */
    private void fire(int what) {
        XpRoiEvent re = new XpRoiEvent(this);
        // Iterates over a copy of the list, so listeners can add or remove listeners during
        // notification. All of them receive the same event object.
        for (XpRoiEventListener l : new ArrayList<XpRoiEventListener>(listeners())) {
            if (what == 1) {
                l.roiPressed(re);
            } else if (what == 2) {
                l.roiDragged(re);
            } else {
                l.roiReleased(re);
            }
        }
    }

    public void addRoiEventListener(XpRoiEventListener rel) {
        // Null listeners and ones already added are ignored, so each listener is told at most once
        // per event.
        if (rel != null && !listeners().contains(rel)) {
            listeners().add(rel);
        }
    }

    public void removeRoiEventListener(XpRoiEventListener rel) {
        listeners().remove(rel);
    }

    public void setSelected(boolean selected) {
        boolean old = this.selected;
        this.selected = selected;
        // the selection manager lists every selected ROI, so the next press elsewhere unselects it
        List sel = XpAppContext.instance().getSelectionManager().getSelected();
        // Removing first keeps the ROI in the selection list at most once, even when
        // setSelected(true) is called twice.
        sel.remove(this);
        if (selected) {
            sel.add(this);
        }
        // PropertyChangeSupport skips equal values, so "selected" fires only when the state
        // actually changes.
        pcs.firePropertyChange("selected", old, selected);
        repaint();
    }

    public boolean isSelected() {
        return selected;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        repaint();
    }

    public boolean isVisible() {
        return visible;
    }

    public void addPropertyChangeListener(String property, PropertyChangeListener l) {
        pcs.addPropertyChangeListener(property, l);
    }

    public void removePropertyChangeListener(String property, PropertyChangeListener l) {
        pcs.removePropertyChangeListener(property, l);
    }

    public GSPSGraphic gspsDescription() {
        List<Point2D> pts = new ArrayList<Point2D>();
        // All polygons are joined into one point list. A closed outline ends with its first point
        // again.
        for (List<Point2D> p : outline(new boolean[0])) {
            pts.addAll(p);
        }
        return new GraphicDescriptor("POLYLINE", pts.toArray(new Point2D[pts.size()]));
    }

    // ---- copies ----

    /**
     * Copies label and settings into o (another statistics ROI). The image is not copied: a copy
     * measures the frame it is added to or shown on.
     */
    protected void copyObject(Object o) {
        XpStatisticsRoi r = (XpStatisticsRoi) o;
        // Only the label and these four settings are copied; the shape, id, selection and
        // listeners are not.
        r.roiLabel = roiLabel;
        r.calcPixelStats = calcPixelStats;
        r.clipRoi = clipRoi;
        r.visible = visible;
        r.foreground = foreground;
    }

    public Object clone() {
        try {
            // Object.clone copies every field, so each field that belongs to one ROI instance is
            // replaced below. The final roiId stays equal to the original's.
            XpStatisticsRoi r = (XpStatisticsRoi) super.clone();
            // The clone gets its own copy of the shape, so moving the clone leaves the original in
            // place.
            r.roiShapeModel = new RoiShapeModel(copyShape(roiShapeModel.getShape()));
            r.roiListeners = new ArrayList<XpRoiEventListener>();
            r.pcs = new PropertyChangeSupport(r);
            r.mouseListener = null;
            r.labelBox = new Rectangle();
            r.pixelStatistics = null;
            // A clone starts without an image and unselected. initialize or setImage gives it the
            // frame it measures.
            r.image = null;
            r.selected = false;
            return r;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An independent copy of a shape that can be moved in place; other shapes are returned as they are. */
    private static Shape copyShape(Shape s) {
        // Path2D and RectangularShape are the two kinds dragMouse changes in place, so only these
        // are cloned.
        if (s instanceof Path2D) {
            return (Shape) ((Path2D) s).clone();
        }
        if (s instanceof RectangularShape) {
            return (Shape) ((RectangularShape) s).clone();
        }
        return s;
    }
}
