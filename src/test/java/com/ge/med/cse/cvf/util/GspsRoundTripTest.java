/*
 * Drives a real viewer series port on the event thread to check that a saved presentation state
 * restores window, zoom, flip, rotation and ROIs. It also checks that the state is restored onto
 * the image it was saved from. ViewerDriver.edt runs each block on the event thread and hands back
 * its result. CPIUtils.doSaveState produces the state stream, and setGSPS reads it back into the
 * port. Each check disposes the port's frame in finally.
 */
package com.ge.med.cse.cvf.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ge.med.cse.apps.cdviewer.ViewerDriver;
import com.ge.med.cse.cvf.base.CvSeriesDisplayer;
import com.ge.med.cse.cvf.roi.CvFreeHandRoi;
import com.ge.med.cse.cvf.roi.CvPolygonRoi;
import com.ge.med.cse.cvf.roi.CvRectangularRoi;
import com.ge.med.idc.GSPSCapable;
import com.ge.med.terra.jami.RoiActor;
import com.ge.med.terra.jami.XpImageScene;
import com.ge.med.terra.jami.XpMedicalImage;
import com.ge.med.terra.jami.image.XpBufferedImage;
import com.ge.med.terra.jami.render.XpImageRenderAttributes;
import com.ge.med.terra.jami.roi.XpStatisticsRoi;

import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * A state saved from the viewer's series port (save state) is restored by the port on the image
 * it refers to: window, zoom, flip, rotation and the line ROI. Needs a display (Xvfb).
 */
public class GspsRoundTripTest {

	/**
	 * Tag keys are written as decimal "group,element". "8,24" is 0008,0018, the SOP instance UID
	 * that identifies each image. "40,4176" and "40,4177" are 0028,1050 and 0028,1051, the default
	 * window center and width, so an untouched image has a width of 400.
	 */
	private static XpMedicalImage image(String uid) {
		Map<String, Object> tags = new HashMap<String, Object>();
		tags.put("8,22", "1.2.840.10008.5.1.4.1.1.2");
		tags.put("8,24", uid);
		tags.put("32,14", "1.2.3.9");
		tags.put("40,4176", "40");
		tags.put("40,4177", "400");
		return new XpBufferedImage(new BufferedImage(32, 32, BufferedImage.TYPE_USHORT_GRAY), tags);
	}

	@Test
	public void eachRoiKindIsRestoredAsItWasDrawn() throws Exception {
		final CvSeriesDisplayer port = testPort();
		final XpMedicalImage a = image("1.2.3.1");
		CvPolygonRoi polygon = new CvPolygonRoi(new Point2D[] { new Point2D.Double(2, 2), new Point2D.Double(9, 2), new Point2D.Double(5, 8) });
		polygon.setClosed(true);
		// The open trace starts at (20, 2) and zigzags down between x 20 and 21 up to row 8.
		CvFreeHandRoi trace = new CvFreeHandRoi(20, 2);
		for (int i = 3; i < 9; i++) {
			trace.addPoint(new Point2D.Double(20 + i % 2, i));
		}
		// The closed trace ends at its start point (26, 20), which should bring it back as a
		// closed freehand ROI.
		CvFreeHandRoi loop = new CvFreeHandRoi(26, 20);
		for (double[] q : new double[][] { { 29, 22 }, { 27, 26 }, { 24, 23 }, { 26, 20 } }) {
			loop.addPoint(new Point2D.Double(q[0], q[1]));
		}
		// as the ROI tools draw them: line, angle, rectangle, circle, ellipse, polygon, freehand,
		// a freehand trace that ends where it began
		final XpStatisticsRoi[] drawn = { new CvPolygonRoi(new Point2D[] { new Point2D.Double(3, 4), new Point2D.Double(20, 25) }),
				new CvPolygonRoi(new Point2D[] { new Point2D.Double(3, 4), new Point2D.Double(10, 10), new Point2D.Double(3, 20) }),
				new CvRectangularRoi.Rectangle(new Rectangle2D.Double(4, 4, 10, 6)), new CvRectangularRoi.Circle(new Ellipse2D.Double(10, 10, 8, 8)),
				new CvRectangularRoi.Ellipse(new Ellipse2D.Double(12, 2, 12, 6)), polygon, trace, loop };
		try {
			final List<?> restored = ViewerDriver.edt(() -> {
				port.setImages(new XpMedicalImage[] { a });
				for (int i = 0; i < drawn.length; i++) {
					drawn[i].setRoiLabel("" + (i + 1));
					port.getScene(0).add(drawn[i]);
				}
				// The state is saved from scene 0 after the ROIs are added, and the images are
				// then set again. The count check below expects only the restored ROIs afterwards,
				// not the drawn ones as well.
				InputStream state = CPIUtils.doSaveState(port, 0, null, null);
				port.setImages(new XpMedicalImage[] { a });
				((GSPSCapable) port).setGSPS(state);
				return port.getScene(0).getRois();
			});
			assertEquals(drawn.length, restored.size());
			for (int i = 0; i < drawn.length; i++) {
				XpStatisticsRoi r = (XpStatisticsRoi) restored.get(i);
				// The class, bounds and statistics label of each restored ROI must match its drawn
				// counterpart; both are first put on the same image so that their labels are
				// computed from the same pixels.
				assertEquals(drawn[i].getClass(), r.getClass());
				assertEquals(drawn[i].getBounds2D(), r.getBounds2D());
				drawn[i].setImage(a);
				r.setImage(a);
				assertEquals(drawn[i].createRoiStatLabel(drawn[i].getPixelStatistics()), r.createRoiStatLabel(r.getPixelStatistics()));
			}
		} finally {
			ViewerDriver.edt(() -> ((JFrame) SwingUtilities.getWindowAncestor(port)).dispose());
		}
	}

	@Test
	public void savedStateIsRestoredOnItsImage() throws Exception {
		final CvSeriesDisplayer port = testPort();
		final XpMedicalImage a = image("1.2.3.1"), b = image("1.2.3.2");
		try {
			ViewerDriver.edt(() -> {
				port.setImages(new XpMedicalImage[] { a, b });
				XpImageRenderAttributes ira = port.getScene(1).getImageRenderAttributes();
				// As the assertions show, the first argument is the window width (2600) and the
				// second is the level (500).
				ira.setWindowing(2600, 500);
				ira.setZoom(2);
				ira.getImageOrientation().flipHorizontal();
				ira.getImageOrientation().setAngle(Math.PI / 2);
				port.getScene(1).add(new CvPolygonRoi(new Point2D[] { new Point2D.Double(3, 4), new Point2D.Double(20, 25) }));
				// save state of the second image, then the images again in the other order
				InputStream state = CPIUtils.doSaveState(port, 1, null, null);
				// The images are swapped before restoring, so the state must find image b by its
				// UID in scene 0 and not by its old index 1.
				port.setImages(new XpMedicalImage[] { b, a });
				((GSPSCapable) port).setGSPS(state);
			});
			XpImageScene restored = port.getScene(0), other = port.getScene(1);
			XpImageRenderAttributes ira = restored.getImageRenderAttributes();
			assertEquals(2600, ira.getWindowWidth(), 1e-6);
			assertEquals(500, ira.getWindowLevel(), 1e-6);
			assertEquals(2, ira.getZoom(), 1e-6);
			assertTrue(ira.getImageOrientation().getFlip());
			assertEquals(90, Math.toDegrees(ira.getImageOrientation().getAngle()), 1e-6);
			assertEquals(1, restored.getRois().size());
			Point2D[] pts = ((RoiActor) restored.getRois().get(0)).gspsDescription().getPoints();
			assertEquals(new Point2D.Double(20, 25), pts[pts.length - 1]);
			// The other scene keeps image a's default width of 400 and gets no ROI.
			assertEquals(400, other.getImageRenderAttributes().getWindowWidth(), 1e-6);
			assertEquals(0, other.getRois().size());
		} finally {
			ViewerDriver.edt(() -> ((JFrame) SwingUtilities.getWindowAncestor(port)).dispose());
		}
	}

	@Test
	public void stateReadWhileAnotherSeriesLoadsIsNotDrawnOnIt() throws Exception {
		final CvSeriesDisplayer port = testPort();
		final XpMedicalImage a = image("1.2.3.1"), other = image("1.2.3.7");
		try {
			// The state is saved and the port reset on the event thread, and the stream is
			// returned for reading on the calling thread.
			final InputStream state = ViewerDriver.edt(() -> {
				port.setImages(new XpMedicalImage[] { a });
				port.getScene(0).add(new CvPolygonRoi(new Point2D[] { new Point2D.Double(3, 4), new Point2D.Double(20, 25) }));
				InputStream s = CPIUtils.doSaveState(port, 0, null, null);
				port.setImages(new XpMedicalImage[] { a });
				return s;
			});
			// the GSPS load thread reads the state; the event thread loads another series meanwhile
			InputStream racing = new FilterInputStream(state) {
				// The flag makes the series load only once, even though every read call passes
				// through load.
				boolean loaded;

				public int read() throws IOException {
					load();
					return super.read();
				}

				public int read(byte[] b, int off, int len) throws IOException {
					load();
					return super.read(b, off, len);
				}

				private void load() throws IOException {
					try {
						if (!loaded)
							ViewerDriver.edt(() -> port.setImages(new XpMedicalImage[] { other }));
						loaded = true;
					} catch (Exception e) {
						// The failure is wrapped so that it fits the IOException signature of
						// read.
						throw new IOException(e);
					}
				}
			};
			((GSPSCapable) port).setGSPS(racing);
			XpImageScene shown = ViewerDriver.edt(() -> port.getScene(0));
			assertEquals(other, shown.getFrame());
			// The state belongs to image a, so nothing may be drawn on the other series that is
			// now shown.
			assertEquals(0, shown.getRois().size());
		} finally {
			ViewerDriver.edt(() -> ((JFrame) SwingUtilities.getWindowAncestor(port)).dispose());
		}
	}

	/** The first port of a test screen of the viewer, on the sample CD with the viewer's properties. */
	private static CvSeriesDisplayer testPort() throws Exception {
		// The sample CD and the viewer properties are prepared before the test screen is shown,
		// and the first port of that screen is used.
		ViewerDriver.sampleCd();
		ViewerDriver.loadViewerProperties();
		return (CvSeriesDisplayer) ViewerDriver.showTestScreen().getPort(0);
	}
}
