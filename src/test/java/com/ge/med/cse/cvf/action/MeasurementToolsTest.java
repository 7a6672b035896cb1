/*
 * Checks the viewer's measurement and graphics actions end to end against a real Swing screen with
 * one port. viewer() shows the screen once and keeps the window, screen and port 0 in static
 * fields that all tests share. Before each test, ctSeries() loads three synthetic CT frames whose
 * HU depends only on column and frame. Each test runs an action by class name through run(),
 * through the right-click menu with menu(), or through dispatched mouse events. It then reads the
 * screen's ROIs, statistics, clipboard or chart and compares them with values worked out from the
 * pixel formula. Every Swing call goes through edt() so it runs on the event thread.
 */
package com.ge.med.cse.cvf.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ge.med.cse.apps.cdviewer.ViewerDriver;
import com.ge.med.cse.apps.cdviewer.ui.ControlPanelWindowAction;
import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.base.BaseScreen;
import com.ge.med.cse.cvf.base.CvSeriesDisplayer;
import com.ge.med.cse.cvf.controls.CvMouseController;
import com.ge.med.cse.cvf.miroi.XpMiroiPanel;
import com.ge.med.cse.cvf.miroi.XpStatisticsRoiGraphObject;
import com.ge.med.cse.cvf.roi.CvCalibrateVc;
import com.ge.med.cse.cvf.roi.CvContinuousReporter;
import com.ge.med.cse.cvf.roi.CvImageGrid;
import com.ge.med.cse.cvf.roi.CvPolygonRoi;
import com.ge.med.cse.cvf.roi.CvRectangularRoi;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.cse.cvf.util.CvTransferableGO;
import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.jami.RoiActor;
import com.ge.med.terra.jami.XpFrameVisualizer;
import com.ge.med.terra.jami.XpImageRoiVc;
import com.ge.med.terra.jami.XpMedicalImage;
import com.ge.med.terra.jami.XpPixelStatistics;
import com.ge.med.terra.jami.XpVisualComponent;
import com.ge.med.terra.jami.annotation.XpApdAnnotation;
import com.ge.med.terra.jami.image.XpBufferedImage;
import com.ge.med.terra.jami.roi.XpFreeHandRoi;
import com.ge.med.terra.jami.roi.XpStatisticsRoi;
import com.ge.med.terra.xpv.base.XPscreenLayout;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartPanel;
import org.jfree.data.xy.XYDataset;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The measurement tools run the way the viewer runs them: the action class named in
 * MediaViewer.properties (toolbar, key or right-click menu), bound to the viewer's screen with one
 * 2D port showing a three-frame CT series whose pixels are known.
 */
public class MeasurementToolsTest {

    /**
     * Default tolerance for double compares; the line angle uses 1e-5 and the polygon area 1e-3
     * instead.
     */
    private static final double EPS = 1e-6;
    /**
     * Package prefix joined to bare action names; the tests compare the joined name with the class
     * names the viewer properties hold.
     */
    private static final String PKG = "com.ge.med.cse.cvf.action.";

    /**
     * The window, screen and first port are set once in viewer() and shared by all tests; the one
     * test that changes layout and selection restores both in its finally block.
     */
    private static JFrame frame;
    private static BaseScreen screen;
    private static CvSeriesDisplayer port;

    /**
     * 64 x 64 CT frame f: HU at column x is x + 10 f - 1000; spacing 0.5 mm unless null; scanned
     * 2.5 f seconds after the first
     */
    private static XpMedicalImage frame(int f, String spacing) {
        // Unsigned 16-bit gray raster, wrapped again below with a property table so the image
        // carries its frame number f under the key "0,1".
        BufferedImage gray = new BufferedImage(64, 64, BufferedImage.TYPE_USHORT_GRAY);
        Hashtable<String, Object> frameNo = new Hashtable<String, Object>();
        frameNo.put("0,1", Integer.valueOf(f));
        // The new image shares gray's raster, so samples written through r are the ones the
        // medical image reads.
        BufferedImage bi = new BufferedImage(gray.getColorModel(), gray.getRaster(), false, frameNo);
        WritableRaster r = bi.getRaster();
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                // The stored sample x + 10 f depends only on column and frame: every row of a
                // column holds the same value. For example, column 12 of frame 0 stores 12, which
                // is HU -988 by the formula above.
                r.setSample(x, y, 0, x + 10 * f);
            }
        }
        Map<String, Object> tags = new HashMap<String, Object>();
        tags.put("8,96", "CT");
        tags.put("8,22", "1.2.840.10008.5.1.4.1.1.2");
        tags.put("8,8", "ORIGINAL\\PRIMARY\\AXIAL");
        // The position moves by 5 f from frame to frame; the first two parts stay at 0.
        tags.put("32,50", "0\\0\\" + (5 * f));
        tags.put("32,55", "1\\0\\0\\0\\1\\0");
        tags.put("40,16", "64");
        tags.put("40,17", "64");
        // With spacing null the tag is left out and the image carries no pixel spacing; the
        // calibration test needs that for the calibration tool to be accepted.
        if (spacing != null) {
            tags.put("40,48", spacing);
        }
        tags.put("40,4176", "0");
        tags.put("40,4177", "400");
        tags.put("40,4178", "-1000");
        tags.put("40,4179", "1");
        // 2.5 f seconds, as the comment above says; the MIROI tests read these as the graph's x
        // values 0, 2.5 and 5.
        tags.put("25,4132", "" + (2.5 * f));
        return new XpBufferedImage(bi, tags);
    }

    private static XpMedicalImage[] series(String spacing) {
        // Frames 0, 1 and 2; over any ROI their HU means differ by 10 from one frame to the next.
        return new XpMedicalImage[] { frame(0, spacing), frame(1, spacing), frame(2, spacing) };
    }

    /**
     * Every Swing call in this class passes through here, so component and ROI state is only
     * touched on the event dispatch thread; the callable's result is returned to the caller.
     */
    private static <T> T edt(final Callable<T> c) throws Exception {
        return ViewerDriver.edt(c);
    }

    @BeforeClass
    public static void viewer() throws Exception {
        // On a headless JVM the assumption fails, and JUnit skips the class instead of failing
        // when the window is created.
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        // Properties are loaded before the screen is shown; property() and the tool classes are
        // then looked up from them.
        ViewerDriver.loadViewerProperties();
        screen = ViewerDriver.showTestScreen();
        // Cast to CvSeriesDisplayer for the series calls the tests use: setImages, setFrameIndex,
        // replaceImage, getScene and the report cursor state.
        port = (CvSeriesDisplayer) screen.getPort(0);
        // The window holding the screen, kept for disposal and for searching its layered pane for
        // chart panels.
        frame = (JFrame) SwingUtilities.getWindowAncestor(screen);
    }

    @AfterClass
    public static void close() throws Exception {
        // frame is null when viewer() was skipped by the headless assumption, leaving nothing to
        // dispose.
        if (frame != null) {
            ViewerDriver.edt(frame::dispose);
        }
    }

    @Before
    public void ctSeries() throws Exception {
        // Each test starts on the same three frames, with 0.5 mm spacing in both directions, at
        // frame 0.
        load(series("0.5\\0.5"));
    }

    private static void load(final XpMedicalImage[] imgs) throws Exception {
        edt(new Callable<Void>() {
            public Void call() {
                // The images are replaced first and frame 0 shown after, both inside one
                // event-thread call.
                port.setImages(imgs);
                port.setFrameIndex(0);
                return null;
            }
        });
    }

    /** Runs the action class the way the toolbar and keys do: bound to the screen, with params. */
    private static BaseAction run(final String cls, final String... params) throws Exception {
        return edt(new Callable<BaseAction>() {
            public BaseAction call() throws Exception {
                // Created by reflection from the class name, the way the viewer uses names from
                // its properties; the class needs a public no-argument constructor.
                BaseAction a = (BaseAction) Class.forName(cls).newInstance();
                // Bound to the screen before it runs, so it acts on the screen's selected port.
                a.setCapable(screen);
                // Without params the action keeps its defaults: the bare line tool still draws one
                // line. With params, the strings are image coordinates in x, y pairs, such as
                // "10", "20", "40", "60" for a line from (10, 20) to (40, 60).
                if (params.length > 0) {
                    a.setParams(params);
                }
                a.actionPerformed(null);
                return a;
            }
        });
    }

    /** Runs the entry of the viewer's right-click menu whose action has the given class. */
    private static void menu(final String cls) throws Exception {
        edt(new Callable<Void>() {
            public Void call() {
                // A fresh controller targeted at the selected port; the first action in its
                // actonList whose class name matches exactly runs and ends the search, and no
                // match fails the test.
                CvMouseController mc = new CvMouseController();
                mc.setTarget(port.getSelectedPort());
                for (Action a : mc.actonList) {
                    if (a.getClass().getName().equals(cls)) {
                        a.actionPerformed(null);
                        return null;
                    }
                }
                throw new AssertionError(cls + " is not in the right-click menu");
            }
        });
    }

    /** Class name the viewer's properties list under key. */
    private static String property(String key) {
        // A key missing from the viewer's properties fails the test, with the key as the message,
        // instead of returning null.
        String v = CvPropertiesManager.getProperty(key);
        assertNotNull(key, v);
        return v;
    }

    private static List<RoiActor> rois() throws Exception {
        return edt(new Callable<List<RoiActor>>() {
            public List<RoiActor> call() {
                // Copies the screen's ROI list on the event thread, so callers can index and
                // iterate it after the call returns.
                return new ArrayList<RoiActor>(screen.getRois());
            }
        });
    }

    private static XpStatisticsRoi only() throws Exception {
        List<RoiActor> l = rois();
        // Fails unless exactly one ROI is on the screen; the cast then requires it to be a
        // statistics ROI.
        assertEquals(1, l.size());
        return (XpStatisticsRoi) l.get(0);
    }

    private static <T> T child(Class<T> c) {
        // Looks only at the direct children of the selected port's image component; the first
        // child of type c wins. Null means none, which the calibration test uses to see that the
        // tool was refused.
        XpVisualComponent vc = port.getSelectedPort().getMedicalImageVc().getImageVc();
        for (Component k : vc.getComponents()) {
            if (c.isInstance(k)) {
                return c.cast(k);
            }
        }
        return null;
    }

    @Test
    public void lineMeasuresLengthAndAngleWithThePixelSpacing() throws Exception {
        // Each tool test first checks that the toolbar slot in the properties names the action
        // class it then runs.
        assertEquals(PKG + "XpLineROIAction", property("MediaViewer.toolbar.0.2.0.2D"));
        run(PKG + "XpLineROIAction");
        // For the bare run, only the label's ending is checked: the degree sign.
        assertTrue(only().createRoiStatLabel(only().getPixelStatistics()).endsWith("\u00B0"));
        run(PKG + "XpEraseAllAction");
        run(PKG + "XpLineROIAction", "10", "20", "40", "60");
        CvPolygonRoi line = (CvPolygonRoi) only();
        // From (10, 20) to (40, 60): dx 30 and dy 40 give 50 pixels, which at 0.5 mm each is 25
        // mm.
        assertEquals(25, line.getLength(), EPS);
        // rows grow downwards: the line falls to the right, 180 - atan(40 / 30) to the horizontal
        assertEquals(126.869898, Math.toDegrees(line.getLineAngle()), 1e-5);
    }

    @Test
    public void angleAtTheMiddlePoint() throws Exception {
        assertEquals(PKG + "XpAngleROIAction", property("MediaViewer.toolbar.0.2.1.2D"));
        // The vertex is the middle pair (10, 10); one arm runs along the row to (40, 10) and the
        // other down the column to (10, 40), hence 90 degrees.
        run(PKG + "XpAngleROIAction", "40", "10", "10", "10", "10", "40");
        assertEquals(90, Math.toDegrees(only().getAngle()), EPS);
    }

    @Test
    public void rectangleStatisticsFromThePixels() throws Exception {
        assertEquals(PKG + "XpRectangularROIAction", property("MediaViewer.toolbar.0.2.4.2D"));
        // Corners in order; the rectangle spans columns 10 to 20 and rows 10 to 30, and the pixels
        // counted are columns 10..19 of 20 rows.
        run(PKG + "XpRectangularROIAction", "10", "10", "20", "10", "20", "30", "10", "30");
        XpStatisticsRoi r = only();
        XpPixelStatistics ps = r.getPixelStatistics();
        // columns 10..19, 20 rows: HU -990..-981
        assertEquals(200, ps.getNumPixels());
        // Every row holds -990..-981, so each row and the whole set have mean -985.5.
        assertEquals(-985.5, ps.getMean(), EPS);
        assertEquals(-990, ps.getMin(), EPS);
        assertEquals(-981, ps.getMax(), EPS);
        // Sample standard deviation: squared deviations from 4.5 over the values 0..9 sum to 82.5
        // per row, times 20 rows, divided by n - 1 = 199.
        assertEquals(Math.sqrt(20 * 82.5 / 199.0), ps.getStdDev(), EPS);
        // 10 by 20 pixels at 0.5 mm is 5 mm by 10 mm: 50 square mm.
        assertEquals(10 * 0.5 * 20 * 0.5, ((CvRectangularRoi) r).getIdealArea(), EPS);
        // The label text is the failure message, so a mismatch shows what the label held.
        assertTrue(r.createRoiStatLabel(ps), r.createRoiStatLabel(ps).contains("mean -985.5"));
    }

    @Test
    public void ellipseAndCircleAreas() throws Exception {
        assertEquals(PKG + "XpEllipseROIAction", property("MediaViewer.toolbar.0.2.3.2D"));
        assertEquals(PKG + "XpCircleROIAction", property("MediaViewer.toolbar.0.2.2.2D"));
        // Bounds of 20 by 10 pixels are 10 by 5 mm, so the semi-axes are 5 and 2.5 mm and the area
        // is pi times 5 times 2.5, about 39.27.
        run(PKG + "XpEllipseROIAction", "10", "10", "30", "10", "30", "20", "10", "20");
        assertEquals(Math.PI * 5 * 2.5, ((CvRectangularRoi) only()).getIdealArea(), EPS);
        run(PKG + "XpEraseAllAction");
        // Bare run, so the circle takes the tool's default size; the expected area is derived from
        // the bounds it got.
        run(PKG + "XpCircleROIAction");
        CvRectangularRoi c = (CvRectangularRoi) only();
        assertEquals(c.getBounds2D().getWidth(), c.getBounds2D().getHeight(), EPS);
        // Diameter in mm is the width in pixels at 0.5 mm per pixel; the area is then pi d squared
        // over 4.
        double d = c.getBounds2D().getWidth() * 0.5;
        assertEquals(Math.PI * d * d / 4, c.getIdealArea(), EPS);
    }

    @Test
    public void polygonDrawnWithClicksClosesOnTheDoubleClick() throws Exception {
        assertEquals(PKG + "XpPolygonROIAction", property("MediaViewer.toolbar.0.2.5.2D"));
        // The tool is armed with no points; the vertices come from the mouse events below.
        run(PKG + "XpPolygonROIAction");
        edt(new Callable<Void>() {
            public Void call() {
                Component vc = port.getSelectedPort().getMedicalImageVc().getAnnotationVc();
                // Display coordinates on the annotation component, not image pixels; the four
                // points form a square.
                int[][] pts = { { 200, 200 }, { 400, 200 }, { 400, 400 }, { 200, 400 } };
                long t = System.currentTimeMillis();
                for (int i = 0; i < pts.length; i++) {
                    // Each point gets press, release and click with click count 1. The loop
                    // repeats only for the last point, with count 2: the double click that closes
                    // the polygon.
                    int clicks = 1;
                    do {
                        for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED }) {
                            // All events share the one timestamp t.
                            vc.dispatchEvent(new MouseEvent(vc, id, t, MouseEvent.BUTTON1_DOWN_MASK, pts[i][0], pts[i][1], clicks, false, MouseEvent.BUTTON1));
                        }
                        clicks++;
                    } while (i == pts.length - 1 && clicks <= 2);
                }
                return null;
            }
        });
        CvPolygonRoi p = (CvPolygonRoi) only();
        assertEquals(4, p.getNumPoints());
        assertTrue(p.isClosed());
        // Side lengths in mm from the vertex image coordinates at 0.5 mm per pixel; their product
        // is the expected polygon area.
        double w = (p.getPoint(1).getX() - p.getPoint(0).getX()) * 0.5;
        double h = (p.getPoint(2).getY() - p.getPoint(1).getY()) * 0.5;
        assertEquals(w * h, p.getArea(), 1e-3);
        assertTrue(p.getPixelStatistics().getNumPixels() > 0);
    }

    @Test
    public void freehandTracesALine() throws Exception {
        assertEquals(PKG + "XpFreeHandROIAction", property("MediaViewer.toolbar.0.2.6.2D"));
        // One image point is given; the test only checks that the ROI created is a free-hand one.
        run(PKG + "XpFreeHandROIAction", "20", "20");
        assertTrue(only() instanceof XpFreeHandRoi);
    }

    @Test
    public void gridToggles() throws Exception {
        assertEquals(PKG + "XpGridAction", property("MediaViewer.toolbar.0.2.8.2D"));
        // The same action adds a grid when none is shown and removes it when one is, so the second
        // run leaves the screen without ROIs.
        run(PKG + "XpGridAction");
        assertTrue(only() instanceof CvImageGrid);
        run(PKG + "XpGridAction");
        assertTrue(rois().isEmpty());
    }

    @Test
    public void calibrationSetsThePixelSizeOfTheSeries() throws Exception {
        assertEquals(PKG + "XpCalibrationAction", property("MediaViewer.toolbar.0.2.7.2D"));
        // refused where the image carries its pixel spacing
        run(PKG + "XpCalibrationAction");
        assertEquals(null, child(CvCalibrateVc.class));
        // Reloads the frames without spacing; the tool is then accepted and adds its overlay.
        load(series(null));
        final XpCalibrationAction a = (XpCalibrationAction) run(PKG + "XpCalibrationAction");
        final CvCalibrateVc cal = child(CvCalibrateVc.class);
        assertNotNull(cal);
        // the user drew 40 pixels over an object of 10 mm
        cal.calibratedFactor = 10.0 / 40;
        edt(new Callable<Void>() {
            public Void call() {
                // Sends the done event to the action's listener on the event thread, with the
                // factor as the new value.
                a.calibChangeListener.propertyChange(new PropertyChangeEvent(cal, CvCalibrateVc.CALIBRATION_DONE, null, cal.calibratedFactor));
                return null;
            }
        });
        // All three frames take the new size, not only the one shown.
        for (int i = 0; i < 3; i++) {
            assertEquals(0.25, port.getFrame(i).getPixelDimensionX(), EPS);
            assertEquals(0.25, port.getFrame(i).getPixelDimensionY(), EPS);
        }
        // A horizontal line of 40 pixels at 0.25 mm each measures 10 mm.
        run(PKG + "XpLineROIAction", "0", "0", "40", "0");
        assertEquals(10, only().getLength(), EPS);
    }

    @Test
    public void reportCursorFromTheRightClickMenu() throws Exception {
        // Each menu run toggles visibility, so the start value is kept and the second run below
        // must restore it.
        boolean before = port.isReportCursorVisible();
        menu(PKG + "XpReportCursorAction");
        assertEquals(!before, port.isReportCursorVisible());
        final CvContinuousReporter rc = child(CvContinuousReporter.class);
        assertNotNull(rc);
        // the mouse drags the cross (at the middle, column 32) 20 columns to the left: the
        // annotation layer over the image lets the press at the cross through to the cursor
        boolean taken = edt(new Callable<Boolean>() {
            public Boolean call() {
                Container mvc = port.getSelectedPort().getMedicalImageVc();
                // Paints the whole image view into an offscreen buffer before the display
                // transform is used, as press() also does.
                mvc.paint(new BufferedImage(mvc.getWidth(), mvc.getHeight(), BufferedImage.TYPE_INT_RGB).getGraphics());
                // Display positions of the cross at image (32, 32) and of the drop point; 12.5 is
                // chosen so that truncating the display coordinates to int still lands in column
                // 12.
                java.awt.geom.Point2D a = new java.awt.geom.Point2D.Double(), b = new java.awt.geom.Point2D.Double();
                ((XpVisualComponent) rc.getParent()).transformImageToDisplay(new java.awt.geom.Point2D.Double(32, 32), a);
                ((XpVisualComponent) rc.getParent()).transformImageToDisplay(new java.awt.geom.Point2D.Double(12.5, 32), b);
                // True when the annotation layer does not contain the cross's display point, so a
                // press there reaches the cursor; returned and asserted as taken.
                boolean through = !port.getSelectedPort().getMedicalImageVc().getAnnotationVc().contains((int) a.getX(), (int) a.getY());
                long t = System.currentTimeMillis();
                // Press at the cross, drag to b and release there, all sent straight to the cursor
                // component.
                rc.dispatchEvent(new MouseEvent(rc, MouseEvent.MOUSE_PRESSED, t, MouseEvent.BUTTON1_DOWN_MASK, (int) a.getX(), (int) a.getY(), 1, false, MouseEvent.BUTTON1));
                rc.dispatchEvent(new MouseEvent(rc, MouseEvent.MOUSE_DRAGGED, t, MouseEvent.BUTTON1_DOWN_MASK, (int) b.getX(), (int) b.getY(), 0, false, MouseEvent.BUTTON1));
                rc.dispatchEvent(new MouseEvent(rc, MouseEvent.MOUSE_RELEASED, t, 0, (int) b.getX(), (int) b.getY(), 1, false, MouseEvent.BUTTON1));
                return through;
            }
        });
        assertTrue(taken);
        // Column 12 of frame 0: HU 12 + 0 - 1000 = -988.
        assertEquals(12 - 1000, rc.getValue(), EPS);
        // Moving the point to row 3 of the same column keeps the value, because every row of a
        // column holds the same HU.
        rc.setPoint(new CPoint(12, 3, 0, (byte) 2));
        assertEquals(12 - 1000, rc.getValue(), EPS);
        CPoint ras = rc.getRAS();
        // Pixel (12, 3) at 0.5 mm is 6 and 1.5 mm from the origin; the cursor reports both with a
        // negative sign.
        assertEquals(-6, ras.x, EPS);
        assertEquals(-1.5, ras.y, EPS);
        // The second toggle returns the cursor to its visibility before the test.
        menu(PKG + "XpReportCursorAction");
        assertEquals(before, port.isReportCursorVisible());
    }

    @Test
    public void reportCursorReadoutInTheCornerAnnotation() throws Exception {
        // Toggles only when the cursor is hidden, so it is shown whatever state earlier tests
        // left.
        if (!port.isReportCursorVisible()) {
            menu(PKG + "XpReportCursorAction");
        }
        try {
            // Same point as in the test above: column 12, row 3.
            child(CvContinuousReporter.class).setPoint(new CPoint(12, 3, 0, (byte) 2));
            String[] texts = edt(new Callable<String[]>() {
                public String[] call() {
                    Component avc = port.getSelectedPort().getMedicalImageVc().getAnnotationVc();
                    // The annotation component is painted first, and the four readout properties
                    // are read from its model afterwards.
                    avc.paint(new BufferedImage(avc.getWidth(), avc.getHeight(), BufferedImage.TYPE_INT_RGB).getGraphics());
                    XpApdAnnotation am = (XpApdAnnotation) port.getSelectedPort().getMedicalImageVc().getAnnotationModel();
                    String[] out = new String[4];
                    String[] names = { "reportPixel_R", "reportPixel_A", "reportPixel_S", "reportPixel_V" };
                    for (int i = 0; i < 4; i++) {
                        // Trimmed, so padding around the texts takes no part in the comparison.
                        out[i] = am.getProperty(names[i]).trim();
                    }
                    return out;
                }
            });
            // RAS (-6, -1.5, 0) mm and HU -988 at the cursor
            assertEquals("[L 6.00mm, P 1.50mm, S 0.00mm, V = -988]", java.util.Arrays.toString(texts));
        } finally {
            // The toggle is in finally, so the cursor made visible above is hidden again even when
            // the assert fails; the line after the block checks that.
            menu(PKG + "XpReportCursorAction");
        }
        assertFalse(port.isReportCursorVisible());
    }

    @Test
    public void propagateCopiesTheSelectedRoiToEveryImage() throws Exception {
        run(PKG + "XpRectangularROIAction", "10", "10", "20", "10", "20", "30", "10", "30");
        // Propagation works from the selected ROI, so the rectangle is selected first.
        only().setSelected(true);
        menu(PKG + "XpPropagateROIAction");
        for (int f = 0; f < 3; f++) {
            // The scene of every frame, not only the shown one, must hold exactly one ROI.
            List<?> l = port.getScene(f).getRois();
            assertEquals(1, l.size());
            final XpStatisticsRoi r = (XpStatisticsRoi) l.get(0);
            // Shows frame f and pauses 200 ms, then reads the ROI's statistics on the event
            // thread.
            edtFrame(f);
            Thread.sleep(200);
            double mean = edt(new Callable<Double>() {
                public Double call() {
                    return r.getPixelStatistics().getMean();
                }
            });
            // Same rectangle as in the statistics test: mean -985.5 on frame 0, plus 10 HU for
            // each later frame.
            assertEquals(-985.5 + 10 * f, mean, EPS);
        }
    }

    private static void edtFrame(final int f) throws Exception {
        edt(new Callable<Void>() {
            public Void call() {
                port.setFrameIndex(f);
                return null;
            }
        });
    }

    @Test
    public void eraseSelectedByKeyAndAllFromTheMenu() throws Exception {
        // The properties bind DELETE to the erase-selected action on the screen.
        assertTrue(property("KeyBoardAction.10").startsWith("XPScreen," + PKG + "XpEraseSelectedAction,DELETE"));
        run(PKG + "XpLineROIAction", "10", "20", "40", "60");
        run(PKG + "XpLineROIAction", "5", "5", "9", "9");
        ((RoiActor) rois().get(0)).setSelected(true);
        ((RoiActor) rois().get(1)).setSelected(false);
        // Erases the selected first line and keeps the second.
        run(PKG + "XpEraseSelectedAction");
        assertEquals(1, rois().size());
        // The remaining line, (5, 5) to (9, 9), is 4 times root 2 pixels, about 2.83 mm at 0.5 mm
        // per pixel.
        assertEquals(4 * Math.sqrt(2) * 0.5, only().getLength(), EPS);
        menu(PKG + "XpEraseAllAction");
        assertTrue(rois().isEmpty());
    }

    /** A press (no Shift or Ctrl) at image point (x, y) on the component c of the port's image view. */
    private static void press(final Component c, final double x, final double y) throws Exception {
        edt(new Callable<Void>() {
            public Void call() {
                Container mvc = port.getSelectedPort().getMedicalImageVc();
                mvc.paint(new BufferedImage(mvc.getWidth(), mvc.getHeight(), BufferedImage.TYPE_INT_RGB).getGraphics());
                java.awt.geom.Point2D d = new java.awt.geom.Point2D.Double();
                // Converts the image point to display coordinates through the image component's
                // transform; the events go to c at those coordinates truncated to int.
                port.getSelectedPort().getMedicalImageVc().getImageVc().transformImageToDisplay(new java.awt.geom.Point2D.Double(x, y), d);
                // The press carries the button-1 mask and the release carries none; both have
                // click count 1.
                c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK, (int) d.getX(), (int) d.getY(), 1, false, MouseEvent.BUTTON1));
                c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, (int) d.getX(), (int) d.getY(), 1, false, MouseEvent.BUTTON1));
                return null;
            }
        });
    }

    @Test
    public void pressSelectsOneRoiAndDeleteErasesOnlyIt() throws Exception {
        // The circle covers columns and rows 10..30 and the rectangle 40..50; the press point (45,
        // 45) lies inside the rectangle only.
        run(PKG + "XpCircleROIAction", "10", "10", "30", "10", "30", "30", "10", "30");
        run(PKG + "XpRectangularROIAction", "40", "40", "50", "40", "50", "50", "40", "50");
        RoiActor circle = rois().get(0), rect = rois().get(1);
        Component rectVc = null;
        for (Component k : port.getSelectedPort().getMedicalImageVc().getImageVc().getComponents()) {
            // Keeps the last ROI component whose actor is the rectangle; rectVc stays null if
            // there is none.
            rectVc = k instanceof XpImageRoiVc && ((XpImageRoiVc) k).getRoiActor() == rect ? k : rectVc;
        }
        press(rectVc, 45, 45);
        assertTrue(rect.isSelected());
        assertFalse(circle.isSelected());
        // a press on the image away from the ROIs unselects them
        press(port.getSelectedPort().getMedicalImageVc().getAnnotationVc(), 60, 5);
        assertFalse(rect.isSelected());
        // Reselects the rectangle, so erase-selected removes it and leaves the circle, which is
        // checked by identity.
        press(rectVc, 45, 45);
        run(PKG + "XpEraseSelectedAction");
        assertEquals(1, rois().size());
        assertTrue(rois().get(0) == circle);
    }

    @Test
    public void newRoiIsSelectedAloneAndDeleteErasesOnlyIt() throws Exception {
        run(PKG + "XpCircleROIAction", "10", "10", "30", "10", "30", "30", "10", "30");
        RoiActor circle = rois().get(0);
        // A new ROI comes out selected; the next new one deselects it and is selected alone.
        assertTrue(circle.isSelected());
        run(PKG + "XpAngleROIAction", "40", "10", "10", "10", "10", "40");
        assertFalse(circle.isSelected());
        assertTrue(rois().get(1).isSelected());
        run(PKG + "XpEraseSelectedAction");
        assertEquals(1, rois().size());
        assertTrue(rois().get(0) == circle);
    }

    @Test
    public void ctrlASelectsEveryGraphic() throws Exception {
        // The properties bind ctrl A to the select-all action on the screen.
        assertTrue(property("KeyBoardAction.11").startsWith("XPScreen," + PKG + "XpSelectAllKeyAction,ctrl A"));
        run(PKG + "XpLineROIAction", "10", "20", "40", "60");
        run(PKG + "XpLineROIAction", "5", "5", "9", "9");
        // Every ROI is deselected first, so the assert below shows that the action did the
        // selecting.
        for (RoiActor r : rois()) {
            r.setSelected(false);
        }
        run(PKG + "XpSelectAllKeyAction");
        for (RoiActor r : rois()) {
            assertTrue(r.isSelected());
        }
    }

    @Test
    public void copyAllPutsTheGraphicsOnTheSystemClipboard() throws Exception {
        run(PKG + "XpLineROIAction", "10", "20", "40", "60");
        menu(PKG + "XpCopyAllMouseMenuAction");
        // Reads the clipboard in the graphics flavor, whose content is an array of graphics.
        Object[] copied = (Object[]) Toolkit.getDefaultToolkit().getSystemClipboard().getData(CvTransferableGO.GO_FLAVOR);
        assertEquals(1, copied.length);
        assertTrue(copied[0] instanceof CvPolygonRoi);
        // The clipboard holds a copy, not the object on the screen, and the screen still has its
        // one ROI.
        assertTrue(copied[0] != rois().get(0));
        assertEquals(1, rois().size());
    }

    @Test
    public void cutTakesOnlyTheSelectedGraphic() throws Exception {
        run(PKG + "XpLineROIAction", "10", "20", "40", "60");
        run(PKG + "XpLineROIAction", "5", "5", "9", "9");
        final RoiActor keep = rois().get(0);
        keep.setSelected(false);
        rois().get(1).setSelected(true);
        edt(new Callable<Void>() {
            public Void call() {
                // A cut variant built with true and named as the cut key action through getName;
                // it is bound to the screen and run like the others.
                XpCutCopyKeyAction cut = new XpCutCopyKeyAction(true) {
                    @Override
                    protected String getName() {
                        return "XpCutKeyAction";
                    }
                };
                cut.setCapable(screen);
                cut.actionPerformed(null);
                return null;
            }
        });
        // The clipboard holds only the selected second line: two points, the second at x = 9.
        Object[] copied = (Object[]) Toolkit.getDefaultToolkit().getSystemClipboard().getData(CvTransferableGO.GO_FLAVOR);
        assertEquals(1, copied.length);
        assertEquals(2, ((CvPolygonRoi) copied[0]).getNumPoints());
        assertEquals(9, ((CvPolygonRoi) copied[0]).getPoint(1).getX(), EPS);
        assertEquals(1, rois().size());
        // The unselected first line stays on the screen, checked by identity.
        assertTrue(rois().get(0) == keep);
    }

    @Test
    public void hideAndShowGraphics() throws Exception {
        run(PKG + "XpLineROIAction", "10", "20", "40", "60");
        // Menu hide, then menu show; the toolbar toggle run after that hides again, because the
        // graphics are visible at that point.
        menu(PKG + "XpHideGraphicsAction");
        assertFalse(only().isVisible());
        menu(PKG + "XpShowGraphicsAction");
        assertTrue(only().isVisible());
        assertEquals(PKG + "XpShowHideGraphics", property("MediaViewer.toolbar.0.2.10.2D"));
        run(PKG + "XpShowHideGraphics");
        assertFalse(only().isVisible());
    }

    private static ChartPanel chart(Container c) {
        // Depth first: a direct chart panel child wins, otherwise the first child container
        // holding one at any depth; null if there is none.
        for (Component k : c.getComponents()) {
            if (k instanceof ChartPanel) {
                return (ChartPanel) k;
            }
            if (k instanceof Container && chart((Container) k) != null) {
                return chart((Container) k);
            }
        }
        return null;
    }

    /** Tools > MIROI on the screen, then Plot: the panel, its graph on the selected port. */
    private XpMiroiPanel plotMiroi() throws Exception {
        // Opens the panel through the Tools menu class named in the properties; the panel is found
        // in its dialog, and the dialog is closed while the panel object is kept.
        ControlPanelWindowAction open = (ControlPanelWindowAction) Class.forName(property("MediaViewer.menu.2.3.1.2D")).newInstance();
        open.setCapable(screen);
        open.actionPerformed(null);
        XpMiroiPanel m = ViewerDriver.inDialog(XpMiroiPanel.class);
        SwingUtilities.getWindowAncestor(m).dispose();
        // The plot is asked for with the same "plot_graph" property change the panel handles.
        m.propertyChange(new PropertyChangeEvent(m, "plot_graph", null, null));
        return m;
    }

    /** MIROI plotted, cancelled, then plotted again with Image Range From from To to. */
    private XpMiroiPanel plotMiroiRange(int from, int to) throws Exception {
        XpMiroiPanel miroi = plotMiroi();
        // The first plot is cancelled before the range is set.
        miroi.propertyChange(new PropertyChangeEvent(this, "cancel", null, null));
        for (JRadioButton b : ViewerDriver.all(miroi, JRadioButton.class)) {
            // Selects the radio button named "range"; the first two spinners found are then used
            // as From and To.
            if ("range".equals(b.getName())) {
                b.doClick();
            }
        }
        List<JSpinner> fromTo = ViewerDriver.all(miroi, JSpinner.class);
        fromTo.get(0).setValue(from);
        fromTo.get(1).setValue(to);
        // Plots again with the range in place.
        miroi.propertyChange(new PropertyChangeEvent(this, "plot_graph", null, null));
        return miroi;
    }

    @Test
    public void miroiGraphLeftOpenFollowsTheNextLoad() throws Exception {
        run(PKG + "XpRectangularROIAction", "10", "10", "20", "10", "20", "30", "10", "30");
        // plotMiroi runs on the event thread, like the other Swing calls.
        final XpMiroiPanel miroi = edt(new Callable<XpMiroiPanel>() {
            public XpMiroiPanel call() throws Exception {
                return plotMiroi();
            }
        });
        try {
            // the graph stays open while the next series loads the way the loader fills the port:
            // empty frames first, then each image in its place
            final XpMedicalImage[] next = series("0.5\\0.5");
            XYDataset d = edt(new Callable<XYDataset>() {
                public XYDataset call() {
                    // Two empty slots first, then frames 0 and 2 of the new series placed in slots
                    // 0 and 1; the chart is read right after.
                    port.setImages(new XpMedicalImage[2]);
                    port.replaceImage(next[0], 0);
                    port.replaceImage(next[2], 1);
                    return chart(frame.getLayeredPane()).getChart().getXYPlot().getDataset();
                }
            });
            // Slot 1 holds frame 2 of the new series.
            assertTrue(port.getFrame(1) == next[2]);
            // the graph follows the port: its two frames, 5 s and 20 HU apart
            assertEquals(2, d.getItemCount(0));
            // Frame 0 at 0 s and frame 2 at 5 s; their means differ by 20 HU.
            assertEquals(5, d.getXValue(0, 1), EPS);
            assertEquals(20, d.getYValue(0, 1), EPS);
        } finally {
            // Cancel is in finally, so the graph is cancelled even when an assert fails.
            edt(new Callable<Void>() {
                public Void call() {
                    miroi.propertyChange(new PropertyChangeEvent(this, "cancel", null, null));
                    return null;
                }
            });
        }
    }

    @Test
    public void miroiCancelRemovesTheGraphFromThePortHoldingIt() throws Exception {
        run(PKG + "XpRectangularROIAction", "10", "10", "20", "10", "20", "30", "10", "30");
        final XpFrameVisualizer ct = port.getSelectedPort();
        try {
            String seen = edt(new Callable<String>() {
                public String call() throws Exception {
                    XpMiroiPanel miroi = plotMiroi();
                    // a fused load with the graph open: more ports, another one selected
                    screen.setLayout(XPscreenLayout.layout2x1());
                    CvSeriesDisplayer other = new CvSeriesDisplayer();
                    screen.addPort(other, 1);
                    other.setImages(series("0.5\\0.5"));
                    screen.setSelectedPortNumber(1);
                    // The graph must be on the first port before cancel. Cancel must then remove
                    // it from that port even though another port is selected, and leave that
                    // port's annotations visible.
                    String held = "held=" + (chart(ct) != null);
                    miroi.propertyChange(new PropertyChangeEvent(this, "cancel", null, null));
                    return held + " graph=" + (chart(ct) != null) + " annotations=" + ct.getMedicalImageVc().getAnnotationVc().isVisible();
                }
            });
            assertEquals("held=true graph=false annotations=true", seen);
        } finally {
            edt(new Callable<Void>() {
                public Void call() {
                    // Restores port 0 as selected and the 1x1 layout for the tests that follow.
                    screen.setSelectedPortNumber(0);
                    screen.setLayout(XPscreenLayout.layout1x1());
                    return null;
                }
            });
        }
    }

    @Test
    public void miroiReversedRangePlotsNothingAndLeavesThePort() throws Exception {
        run(PKG + "XpRectangularROIAction", "10", "10", "20", "10", "20", "30", "10", "30");
        final XpFrameVisualizer ct = port.getSelectedPort();
        String seen = edt(new Callable<String>() {
            public String call() throws Exception {
                // A range from 3 to 1 is reversed; the expected result is no graph on the port and
                // its annotations still shown.
                plotMiroiRange(3, 1);
                return "graph=" + (chart(ct) != null) + " annotations=" + ct.getMedicalImageVc().getAnnotationVc().isVisible();
            }
        });
        assertEquals("graph=false annotations=true", seen);
    }

    @Test
    public void miroiImageRangePlotsOnlyTheImagesInIt() throws Exception {
        run(PKG + "XpRectangularROIAction", "10", "10", "20", "10", "20", "30", "10", "30");
        XYDataset d = edt(new Callable<XYDataset>() {
            public XYDataset call() throws Exception {
                // The range counts frames from 1, so 2..3 means frame indices 1 and 2. Their times
                // 2.5 and 5 s and means -975.5 and -965.5 are plotted relative to the first of
                // them.
                XpMiroiPanel miroi = plotMiroiRange(2, 3);
                XYDataset plotted = chart(frame.getLayeredPane()).getChart().getXYPlot().getDataset();
                miroi.propertyChange(new PropertyChangeEvent(this, "cancel", null, null));
                return plotted;
            }
        });
        // frames 2 and 3 only, 2.5 s and 10 HU apart
        assertEquals(2, d.getItemCount(0));
        assertEquals(2.5, d.getXValue(0, 1), EPS);
        assertEquals(10, d.getYValue(0, 1), EPS);
    }

    @Test
    public void miroiPlotsTheRoiMeanOfEachFrame() throws Exception {
        run(PKG + "XpRectangularROIAction", "10", "10", "20", "10", "20", "30", "10", "30");
        XYDataset d = edt(new Callable<XYDataset>() {
            public XYDataset call() throws Exception {
                // the MIROI entry of the viewer's Tools menu opens the panel
                ControlPanelWindowAction open = null;
                // Walks the Tools menu keys 0, 1, 2 and so on until a class name ends with
                // "$Miroi"; a missing key fails in property() instead of looping on.
                for (int i = 0; open == null; i++) {
                    String cls = property("MediaViewer.menu.2.3." + i + ".2D");
                    open = cls.endsWith("$Miroi") ? (ControlPanelWindowAction) Class.forName(cls).newInstance() : null;
                }
                open.setCapable(screen);
                open.actionPerformed(null);
                XpMiroiPanel miroi = ViewerDriver.inDialog(XpMiroiPanel.class);
                // The dialog is closed and the panel kept, as in plotMiroi.
                SwingUtilities.getWindowAncestor(miroi).dispose();
                miroi.propertyChange(new PropertyChangeEvent(this, "plot_graph", null, null));
                ChartPanel cp = chart(frame.getLayeredPane());
                // Null when the window's layered pane holds no chart panel; the assertNotNull
                // below then fails.
                XYDataset plotted = cp == null ? null : cp.getChart().getXYPlot().getDataset();
                miroi.propertyChange(new PropertyChangeEvent(this, "cancel", null, null));
                return plotted;
            }
        });
        // the cancelled graph no longer follows the port, whose next loads would recompute it
        for (PropertyChangeListener l : port.getPropertyChangeListeners()) {
            assertFalse(l instanceof XpStatisticsRoiGraphObject);
        }
        assertNotNull(d);
        assertEquals(1, d.getSeriesCount());
        // One series with one point per frame.
        assertEquals(3, d.getItemCount(0));
        // time against the mean HU relative to the first frame
        for (int f = 0; f < 3; f++) {
            // Frame f is at 2.5 f seconds, with a mean 10 f HU above frame 0's -985.5.
            assertEquals(2.5 * f, d.getXValue(0, f), EPS);
            assertEquals(10 * f, d.getYValue(0, f), EPS);
        }
    }
}
