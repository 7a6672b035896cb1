package com.ge.med.cse.cvf.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ge.med.cse.cvf.action.XpF2FilmAction;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.cse.cvf.util.DicomPageablePort;
import com.ge.med.terra.jami.XpMedicalImage;
import com.ge.med.terra.jami.XpMultiImageViewport;
import com.ge.med.terra.jami.image.XpBufferedImage;
import com.ge.med.terra.xpv.base.XPscreen;
import com.ge.med.terra.xpv.base.XPscreenLayout;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

/**
 * The page rules of filming: a series range (from, to, every n-th image) gives one page per
 * image it takes, the end held to the last image; a page (F2) holds one cell per image shown in
 * the layout.
 */
public class FilmPageRulesTest {

	/**
	 * A port of rows x cols cells holding 32 x 32 images. Every pixel of each is 2000, so each
	 * image is one flat shade, and the third header key numbers the images from 1.
	 */
	private static XpMultiImageViewport port(int rows, int cols, int images) {
		XpMedicalImage[] imgs = new XpMedicalImage[images];
		for (int i = 0; i < images; i++) {
			Map<String, String> h = new HashMap<String, String>();
			h.put("40,4176", "1000");
			h.put("40,4177", "2000");
			h.put("32,19", "" + (i + 1));
			BufferedImage bi = new BufferedImage(32, 32, BufferedImage.TYPE_USHORT_GRAY);
			java.util.Arrays.fill(((java.awt.image.DataBufferUShort) bi.getRaster().getDataBuffer()).getData(), (short) 2000);
			imgs[i] = new XpBufferedImage(bi, h);
		}
		XpMultiImageViewport port = new XpMultiImageViewport();
		port.setRowCol(rows, cols);
		port.setImages(imgs);
		port.setSize(200, 200);
		port.setAnnotationGenerator(com.ge.med.cse.cvf.annotation.XpCVAnnotationGenerator.class, null);
		return port;
	}

	/** Frame index of each page of the range from..to (1-based, as the film panel shows them). */
	private static int[] pages(XpMultiImageViewport port, int from, int to, int every) {
		// The pageable takes 0-based indices, hence from - 1 and to - 1.
		DicomPageablePort p = new DicomPageablePort(port, from - 1, to - 1, every);
		p.setSize(new java.awt.Dimension(100, 100));
		int[] frames = new int[p.getNumberOfPages()];
		for (int i = 0; i < frames.length; i++) {
			// Asking for a page's printable moves the port to that page's image, which the next
			// line reads back.
			p.getPrintable(i);
			frames[i] = port.getFrameIndex() + 1;
		}
		p.dispose();
		return frames;
	}

	/** Per cent of the pixels of the area brighter than mid grey. */
	private static int bright(BufferedImage img, int x0, int y0, int w, int h) {
		int n = 0;
		for (int y = y0; y < y0 + h; y++) {
			for (int x = x0; x < x0 + w; x++) {
				if (((img.getRGB(x, y) >> 8) & 0xff) > 128) {
					n++;
				}
			}
		}
		// The area must not be empty, or w * h is 0.
		return n * 100 / (w * h);
	}

	@Test
	public void rangeAndIntervalTakeEveryNthImage() {
		// Filming needs a display, so the test is skipped when headless.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		XpMultiImageViewport port = port(1, 1, 6);
		assertEquals("[1, 2, 3, 4, 5, 6]", java.util.Arrays.toString(pages(port, 1, 6, 1)));
		assertEquals("[2, 4, 6]", java.util.Arrays.toString(pages(port, 2, 6, 2)));
		// Takes 1, then 5; the next, 9, is past the last image.
		assertEquals("[1, 5]", java.util.Arrays.toString(pages(port, 1, 6, 4)));
		// the end is held to the last image of the series
		assertEquals("[3, 6]", java.util.Arrays.toString(pages(port, 3, 99, 3)));
		assertEquals("[4]", java.util.Arrays.toString(pages(port, 4, 4, 1)));
	}

	@Test
	public void f2PageHoldsTheShownCellsInTheLayout() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		File dir = Files.createTempDirectory("film").toFile();
		// The film folder and scale are saved here and put back in finally, so later tests in this
		// JVM see them as before.
		String old = System.getProperty("cvf.print.filmdir");
		String oldScale = System.getProperty("cvf.print.filmscale");
		System.setProperty("cvf.print.filmdir", dir.getPath());
		System.setProperty("cvf.print.filmscale", "0.5");
		try {
			// 2 x 2 layout showing images 5 and 6 of 6: one sheet of two cells
			final XpMultiImageViewport port = port(2, 2, 6);
			// Frame index 4 is image 5, so the 2 x 2 layout shows images 5 and 6 and leaves two
			// cells empty.
			port.setFrameIndex(4);
			final XPscreen screen = new XPscreen();
			screen.setLayout(XPscreenLayout.layout1x1());
			screen.addPort(port, 0);
			screen.setSize(400, 400);
			final XpF2FilmAction f2 = new XpF2FilmAction();
			f2.setCapable(screen);
			SwingUtilities.invokeAndWait(() -> f2.actionPerformed(new ActionEvent(screen, 0, "F2")));
			// Waits up to 10 s for the print job to end.
			long end = System.currentTimeMillis() + 10000;
			while (CvUtils.isFilmPrintingInProgress(CvUtils.getDefaultPrintService().createPrintJob())
					&& System.currentTimeMillis() < end) {
				Thread.sleep(50);
			}
			File[] sheets = dir.listFiles();
			// Exactly one sheet is expected: the folder is new, so nothing from before is counted.
			assertEquals(1, sheets.length);
			BufferedImage sheet = javax.imageio.ImageIO.read(sheets[0]);
			// two cells wide and two high: images 5 and 6 (white) above, the lower row empty
			int w = sheet.getWidth() / 2;
			int h = sheet.getHeight() / 2;
			assertTrue(bright(sheet, 0, 0, w, h) > 5);
			assertTrue(bright(sheet, w, 0, w, h) > 5);
			assertEquals(0, bright(sheet, 0, h, w, h));
			assertEquals(0, bright(sheet, w, h, w, h));
			for (File f : sheets) {
				f.delete();
			}
		} finally {
			if (old == null) {
				System.clearProperty("cvf.print.filmdir");
			} else {
				System.setProperty("cvf.print.filmdir", old);
			}
			if (oldScale == null) {
				System.clearProperty("cvf.print.filmscale");
			} else {
				System.setProperty("cvf.print.filmscale", oldScale);
			}
			// File.delete removes only an empty folder, so it succeeds once the sheets are
			// deleted.
			dir.delete();
		}
	}
}
