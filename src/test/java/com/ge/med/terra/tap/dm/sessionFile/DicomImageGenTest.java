package com.ge.med.terra.tap.dm.sessionFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

/** The program reads the frames of the files it is given and shows them in jport windows. */
public class DicomImageGenTest {

	private static String sample(String path) {
		File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
		while (dir != null && !new File(dir, "stubs/cd/DICOMDIR").isFile()) {
			dir = dir.getParentFile();
		}
		return new File(dir, "stubs/cd/DICOM/" + path).getPath();
	}

	@Test
	public void mainShowsTheFramesOfEachFile() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		Set<Frame> before = new HashSet<Frame>(Arrays.asList(Frame.getFrames()));
		// a JPEG-lossless CT slice and an 8-frame XA image
		dicomImageGen.main(new String[] { sample("PAT1/STD1/SER3/IMG1"), sample("PAT2/STD1/SER2/IMG1") });
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
		JFrame one = null, eight = null;
		for (Frame f : Frame.getFrames()) {
			if (!before.contains(f) && "Frames: 1".equals(f.getTitle())) {
				one = (JFrame) f;
			} else if (!before.contains(f) && "Frames: 8".equals(f.getTitle())) {
				eight = (JFrame) f;
			}
		}
		try {
			assertNotNull(one);
			assertNotNull(eight);
			assertTrue(one.isShowing());
			// only a set of frames gets a slider to page through them
			assertEquals(1, one.getContentPane().getComponentCount());
			assertTrue(eight.getContentPane().getComponent(1) instanceof JSlider);
			assertEquals(7, ((JSlider) eight.getContentPane().getComponent(1)).getMaximum());
		} finally {
			if (one != null) {
				one.dispose();
			}
			if (eight != null) {
				eight.dispose();
			}
		}
	}

	/** A frame keeps its proportions in the window: a 96x80 frame is not drawn square. */
	@Test
	public void framesKeepTheirProportions() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		Set<Frame> before = new HashSet<Frame>(Arrays.asList(Frame.getFrames()));
		BufferedImage wide = new BufferedImage(96, 80, BufferedImage.TYPE_BYTE_GRAY);
		wide.getRaster().setSample(0, 79, 0, 255);
		jport.display(new BufferedImage[] { wide });
		final JFrame[] f = new JFrame[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				for (Frame g : Frame.getFrames()) {
					if (!before.contains(g)) {
						f[0] = (JFrame) g;
					}
				}
			}
		});
		try {
			java.awt.Component view = f[0].getContentPane().getComponent(0);
			assertEquals(new java.awt.Dimension(256, 213), view.getPreferredSize());
			view.setSize(256, 256);
			BufferedImage shot = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
			view.paint(shot.getGraphics());
			// the frame's last row is drawn at the foot of its 256x213 picture, not of the square
			assertEquals(0xffffff, shot.getRGB(0, 212) & 0xffffff);
			assertEquals(0, shot.getRGB(0, 255) & 0xffffff);
		} finally {
			f[0].dispose();
		}
	}

	/** 16-bit frames are shown stretched over their own range; 8-bit frames as they are. */
	@Test
	public void sixteenBitFramesAreStretchedForViewing() {
		BufferedImage ct = dicomImageGen.getImages(sample("PAT1/STD1/SER3/IMG1"), null)[0];
		Raster r = jport.viewOf(ct).getRaster();
		int min = 255, max = 0;
		for (int y = 0; y < r.getHeight(); y++) {
			for (int x = 0; x < r.getWidth(); x++) {
				min = Math.min(min, r.getSample(x, y, 0));
				max = Math.max(max, r.getSample(x, y, 0));
			}
		}
		assertEquals(0, min);
		assertEquals(255, max);
		BufferedImage[] xa = dicomImageGen.getImages(sample("PAT2/STD1/SER2/IMG1"), null);
		assertTrue(jport.viewOf(xa[0]) == xa[0]);
		// each 8-bit frame draws its own samples (0 and 112 at the corner), not those of the first
		BufferedImage shot = new BufferedImage(1, 1, BufferedImage.TYPE_BYTE_GRAY);
		shot.getGraphics().drawImage(xa[7], 0, 0, null);
		assertEquals(112, shot.getRaster().getSample(0, 0, 0));
	}
}
