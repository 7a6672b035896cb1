/*
 * Checks the 2D mode rules against the sample CD and against displayers built in memory. These
 * cover fusion and page-sync validity between series found through a DMSession, page up and page
 * down stepping, the cine offset sequence for each mode, slider-to-rate conversion, and the cine
 * on, off and pause state. Tests that need the CD are skipped through Assume when
 * stubs/cd/DICOMDIR is missing. Tests that build Swing components are skipped on a headless system
 * and run their body on the event thread. played and onCtPort each load the images of CT series 1
 * into a CvSeriesDisplayer.
 */
package com.ge.med.cse.cvf.action;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ge.med.cse.apps.cdviewer.CineSlider;
import com.ge.med.cse.apps.cdviewer.MVUtils;
import com.ge.med.cse.cvf.base.CvSeriesDisplayer;
import com.ge.med.cse.cvf.dataloader.DatasetLoaderUtils;
import com.ge.med.cse.cvf.util.CvSingleCineMotor;
import com.ge.med.idc.XjImage;
import com.ge.med.terra.jami.XpMedicalImage;
import com.ge.med.terra.jami.platform.dm.XpMedicalDmImage;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMQuery;
import com.ge.med.terra.tap.dm.DMSession;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

/**
 * The rules the 2D modes rest on: which CT and PT pair fuses and which compared series page
 * together (on the sample CD), page stepping by rows x columns, and the cine range, skip, loop and
 * rate.
 */
public class Modes2DRulesTest {

	@Test
	public void fusionAndPageSyncOfTheSampleCd() {
		File cd = new File(System.getProperty("user.dir"), "stubs/cd");
		// Skips the test, rather than failing it, when the sample CD is not present.
		Assume.assumeTrue(new File(cd, "DICOMDIR").isFile());
		DMSession s = new DMSession(new String[] { "dicomdir", cd.getPath() });
		try {
			DMObject ct = series(s, "1", "CT"), pt = series(s, "2", "PT"), ct3 = series(s, "3", "CT");
			DMObject ct5 = series(s, "5", "CT"), mr = series(s, "1", "MR");
			// same patient, exam and frame of reference, in the order CT then PT
			assertTrue(DatasetLoaderUtils.isFusionValid(ct, pt));
			// Swapping the two series makes the check fail, so the argument order matters.
			assertFalse(DatasetLoaderUtils.isFusionValid(pt, ct));
			assertFalse(DatasetLoaderUtils.isFusionValid(ct, ct3));
			assertFalse(DatasetLoaderUtils.isFusionValid(mr, pt));
			DMObject[][] pairs = DatasetLoaderUtils.filterMatchingSlieces(ct, pt);
			// Both rows of the result hold 8 slices for this pair on the sample CD.
			assertEquals(8, pairs[0].length);
			assertEquals(8, pairs[1].length);
			// compared series page together with the same modality and image count
			assertTrue(MVUtils.isCompareModePageSynchSupported(ct3, ct5));
			assertFalse(MVUtils.isCompareModePageSynchSupported(ct, ct3));
			assertFalse(MVUtils.isCompareModePageSynchSupported(mr, pt));
		} finally {
			// Closes the session in finally, so it is closed even when an assertion fails.
			s.close();
		}
	}

	private static DMObject series(DMSession s, String number, String modality) {
		// Queries DICOM Series Number (0020,0011) and Modality (0008,0060), then takes the first
		// match; with no match, [0] throws ArrayIndexOutOfBoundsException.
		return s.getRelated("series", new DMQuery("(0x0020,0x0011) = " + number + " AND (0x0008,0x0060) = " + modality))[0];
	}

	/** A port of ten blank frames. */
	private static CvSeriesDisplayer port() {
		CvSeriesDisplayer p = new CvSeriesDisplayer();
		// Ten null frames are enough for index stepping, which needs no pixel data.
		p.setImages(new XjImage[10]);
		return p;
	}

	@Test
	public void pagesStepByRowsTimesColumnsAndStopAtTheEnds() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		// An assertion error thrown inside invokeAndWait comes back wrapped in
		// InvocationTargetException, which this method rethrows, so the test still fails.
		SwingUtilities.invokeAndWait(() -> {
			CvSeriesDisplayer p = port();
			// Two rows by three columns gives 6 frames a page.
			p.setRowCol(2, 3);
			XpPageDownAction down = new XpPageDownAction();
			XpPageUpAction up = new XpPageUpAction();
			down.setCapable(p);
			up.setCapable(p);
			ActionEvent e = new ActionEvent(p, 0, "");
			int[] seen = new int[4];
			down.actionPerformed(e);
			seen[0] = p.getFrameIndex();
			down.actionPerformed(e);
			seen[1] = p.getFrameIndex();
			up.actionPerformed(e);
			seen[2] = p.getFrameIndex();
			up.actionPerformed(e);
			seen[3] = p.getFrameIndex();
			// 6 a page: 0 -> 6 -> last (9); back 9 -> 3 -> first (0)
			assertArrayEquals(new int[] { 6, 9, 3, 0 }, seen);
		});
	}

	@Test
	public void cinePlaysTheRangeBySkipLoopingOrBackAndForth() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		File cd = new File(System.getProperty("user.dir"), "stubs/cd");
		Assume.assumeTrue(new File(cd, "DICOMDIR").isFile());
		DMSession s = new DMSession(new String[] { "dicomdir", cd.getPath() });
		try {
			DMObject[] imgs = series(s, "1", "CT").getRelated("image");
			List<XpMedicalImage> ct = new ArrayList<XpMedicalImage>();
			for (DMObject i : imgs) {
				// wrapDMImages returns an array; only its first image is kept for each DICOM image
				// object.
				ct.add(XpMedicalDmImage.wrapDMImages(i.getImages(DatasetLoaderUtils.getNeededTags(i)))[0]);
			}
			XpMedicalImage[] frames = ct.toArray(new XpMedicalImage[0]);
			// Mode 0 loops back to offset 1 after 7, while mode 1 turns around and runs back down.
			assertEquals("[1, 3, 5, 7]", played(frames, 0));
			assertEquals("[1, 3, 5, 7, 5, 3]", played(frames, 1));
		} finally {
			s.close();
		}
	}

	/** One round of the offsets the motor shows for range 1..7, skip 2 and the cine mode. */
	private static String played(XpMedicalImage[] frames, int mode) throws Exception {
		final CvSeriesDisplayer p = new CvSeriesDisplayer();
		final List<Integer> seen = new ArrayList<Integer>();
		final CvSingleCineMotor motor = new CvSingleCineMotor();
		SwingUtilities.invokeAndWait(() -> {
			p.setImages(frames);
			p.setStartOffset(1);
			p.setEndOffset(7);
			p.setCineSkip(2);
			p.setCineMode(mode);
			motor.attachViewer(p);
			motor.setCineRate(10);
			motor.start();
			// The first entry is the offset right after start, and a round is measured from it.
			seen.add(p.getOffset());
		});
		// Polls for up to 5 s, about every 2 ms, and records only changes of offset, so a frame
		// seen by several polls counts once. It stops once more than 8 offsets are held, which is
		// enough for the 6-offset round of mode 1 plus a repeat.
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			SwingUtilities.invokeAndWait(() -> {
				if (p.getOffset() != seen.get(seen.size() - 1)) {
					seen.add(p.getOffset());
				}
			});
			if (seen.size() > 8) {
				break;
			}
			Thread.sleep(2);
		}
		SwingUtilities.invokeAndWait(() -> {
			// Stops and detaches on the event thread before returning, so the motor no longer
			// drives the displayer.
			motor.stop();
			motor.detachViewer();
		});
		// the sequence repeats from its first offset
		int round = seen.subList(1, seen.size()).indexOf(seen.get(0)) + 1;
		return seen.subList(0, round).toString();
	}

	@Test
	public void cineSpeedIsFramesPerSecondAndPlaysAsMillisecondsPerFrame() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		SwingUtilities.invokeAndWait(() -> {
			CvSeriesDisplayer p = port();
			CineSlider slider = new CineSlider();
			slider.setCapable(p);
			slider.setValue(4);
			// The rate is 1000 divided by the slider's frames per second: 4 fps gives 250 ms and
			// 10 fps gives 100 ms.
			assertEquals(250, p.getCineRate());
			slider.setValue(10);
			assertEquals(100, p.getCineRate());
		});
	}

	/** Runs the job on the event thread over a port of the sample CD's CT series 1. */
	private static void onCtPort(java.util.function.Consumer<CvSeriesDisplayer> job) throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		File cd = new File(System.getProperty("user.dir"), "stubs/cd");
		Assume.assumeTrue(new File(cd, "DICOMDIR").isFile());
		DMSession s = new DMSession(new String[] { "dicomdir", cd.getPath() });
		try {
			// Image loading and the job both run on the event thread, and the session stays open
			// until the job returns.
			SwingUtilities.invokeAndWait(() -> {
				List<XpMedicalImage> ct = new ArrayList<XpMedicalImage>();
				for (DMObject i : series(s, "1", "CT").getRelated("image")) {
					ct.add(XpMedicalDmImage.wrapDMImages(i.getImages(DatasetLoaderUtils.getNeededTags(i)))[0]);
				}
				CvSeriesDisplayer p = new CvSeriesDisplayer();
				p.setImages(ct.toArray(new XpMedicalImage[0]));
				job.accept(p);
			});
		} finally {
			s.close();
		}
	}

	@Test
	public void cineStoppedWhilePausedPlaysUnpausedWhenStartedAgain() throws Exception {
		onCtPort(p -> {
			p.setCine(true);
			// Turns cine off while it is paused; turning it on again must not keep the pause.
			p.pauseCine();
			p.setCine(false);
			p.setCine(true);
			assertTrue(p.getCine());
			assertFalse(p.isPaused());
			p.setCine(false);
		});
	}

	@Test
	public void aCineCommandWithAWrongSpeedDoesNotBlockTheNextToggle() throws Exception {
		onCtPort(p -> {
			XpCineAction cine = new XpCineAction();
			cine.setCapable(p);
			ActionEvent e = new ActionEvent(p, 0, "");
			// The non-numeric speed may make this call throw NumberFormatException, which is
			// swallowed. The second call, with the same parameters, must still turn cine on.
			cine.setParams(new String[] { "fast" });
			try {
				cine.actionPerformed(e);
			} catch (NumberFormatException expected) {
			}
			cine.actionPerformed(e);
			assertTrue(p.getCine());
			// Turns cine off so that playback does not outlive the test.
			p.setCine(false);
		});
	}
}
