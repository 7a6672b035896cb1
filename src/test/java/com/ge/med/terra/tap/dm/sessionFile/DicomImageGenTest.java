package com.ge.med.terra.tap.dm.sessionFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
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

	/**
	 * This is the same upward search as SampleCd.folder, without the property. If nothing is
	 * found, the parent is null and the path stays relative.
	 */
	private static String sample(String path) {
		File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
		while (dir != null && !new File(dir, "stubs/cd/DICOMDIR").isFile()) {
			dir = dir.getParentFile();
		}
		return new File(dir, "stubs/cd/DICOM/" + path).getPath();
	}

	@Test
	public void mainShowsTheFramesOfEachFile() throws Exception {
		// Skipped on a headless machine, since windows must open.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		// Windows that exist before the call are remembered, so only those main opens are checked.
		Set<Frame> before = new HashSet<Frame>(Arrays.asList(Frame.getFrames()));
		// a JPEG-lossless CT slice and an 8-frame XA image
		dicomImageGen.main(new String[] { sample("PAT1/STD1/SER3/IMG1"), sample("PAT2/STD1/SER2/IMG1") });
		// Waiting for an empty task on the event thread lets the work main queued there finish
		// first.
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
			// The slider indexes frames from 0, so 8 frames end at 7.
			assertEquals(7, ((JSlider) eight.getContentPane().getComponent(1)).getMaximum());
		} finally {
			// Disposed in finally so failed checks leave no windows open.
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
		// Scaled to 256 wide, a 96x80 frame is 80 * 256 / 96 = 213.3, shown 213 high.
		BufferedImage wide = new BufferedImage(96, 80, BufferedImage.TYPE_BYTE_GRAY);
		// A white pixel at the bottom-left marks where the frame's last row lands.
		wide.getRaster().setSample(0, 79, 0, 255);
		jport.display(new BufferedImage[] { wide });
		final JFrame[] f = new JFrame[1];
		// The new window is looked up on the event thread, after the work display queued there has
		// run.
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
		// min starts at the top and max at the bottom of the 8-bit range, so the first sample sets
		// both.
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
		// An 8-bit frame is passed through as the same object.
		assertTrue(jport.viewOf(xa[0]) == xa[0]);
		// each 8-bit frame draws its own samples (0 and 112 at the corner), not those of the first
		BufferedImage shot = new BufferedImage(1, 1, BufferedImage.TYPE_BYTE_GRAY);
		shot.getGraphics().drawImage(xa[7], 0, 0, null);
		assertEquals(112, shot.getRaster().getSample(0, 0, 0));
	}

	/** An uncompressed RGB file stored plane by plane shows each frame in its own colours. */
	@Test
	public void planarRgbFramesKeepTheirColours() throws Exception {
		// explicit VR little endian data set: 2 frames of 2x1 pixels, Planar Configuration 1
		ByteBuffer b = ByteBuffer.allocate(200).order(ByteOrder.LITTLE_ENDIAN);
		// Each tag is one little-endian int with the group in the low half. 0x00020028 is written
		// as bytes 28 00 02 00, i.e. tag (0028,0002).
		b.putInt(0x00020028).put("US".getBytes()).putShort((short) 2).putShort((short) 3);
		b.putInt(0x00040028).put("CS".getBytes()).putShort((short) 4).put("RGB ".getBytes());
		b.putInt(0x00060028).put("US".getBytes()).putShort((short) 2).putShort((short) 1);
		b.putInt(0x00080028).put("IS".getBytes()).putShort((short) 2).put("2 ".getBytes());
		b.putInt(0x00100028).put("US".getBytes()).putShort((short) 2).putShort((short) 1);
		b.putInt(0x00110028).put("US".getBytes()).putShort((short) 2).putShort((short) 2);
		b.putInt(0x01000028).put("US".getBytes()).putShort((short) 2).putShort((short) 8);
		b.putInt(0x01030028).put("US".getBytes()).putShort((short) 2).putShort((short) 0);
		// OB takes two zero bytes and then a 4-byte length: 12 = 2 frames x 2 pixels x 3 samples.
		b.putInt(0x00107FE0).put("OB".getBytes()).putShort((short) 0).putInt(12);
		// per frame: the red plane, then the green plane, then the blue plane
		b.put(new byte[] { 1, 2, 3, 4, 5, 6, 10, 20, 30, 40, 50, 60 });
		File f = File.createTempFile("planar", ".dcm");
		f.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(f)) {
			// Only the bytes put so far are written, not the whole 200-byte buffer.
			out.write(b.array(), 0, b.position());
		}
		BufferedImage[] frames = dicomImageGen.getImages(f.getPath(), null);
		assertEquals(2, frames.length);
		// Frame 0, pixel 0 takes red 1, green 3, blue 5. Frame 1, pixel 1 takes 20, 40, 60, which
		// is 0x14283c.
		assertEquals(0x010305, frames[0].getRGB(0, 0) & 0xffffff);
		assertEquals(0x14283c, frames[1].getRGB(1, 0) & 0xffffff);
	}
}
