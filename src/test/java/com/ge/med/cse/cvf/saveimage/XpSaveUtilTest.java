package com.ge.med.cse.cvf.saveimage;

import static org.junit.Assert.assertEquals;

import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.terra.jami.image.XpBufferedImage;
import com.ge.med.terra.tap.dm.DMSession;
import com.ge.med.terra.tap.util.dicom.DicomComposite;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * The DICOM image made from a 3D port's frame, as the batch's reference image and the 3D saves
 * make it.
 */
public class XpSaveUtilTest {

	/** The pixel representation saved for a frame whose volume has the given one. */
	private static Object savedPixelRepresentation(int volume) throws Exception {
		// The frame's composite is built on this CT file from the sample CD.
		DicomComposite ct = new DicomComposite();
		try (FileInputStream in = new FileInputStream(new File("stubs/cd/DICOM/PAT1/STD1/SER1/IMG1"))) {
			ct.read(in);
		}
		// a reformat's frame: its luminance in an unsigned short buffer, the volume's pixel
		// representation in its properties, as T3DReformatter.setOutput makes it
		BufferedImage lum = new BufferedImage(4, 4, BufferedImage.TYPE_USHORT_GRAY);
		XpSaveParameters params = new XpSaveParameters();
		// The property key is the tag in decimal: 40,259 is (0028,0103), the tag read back below.
		params.image = new XpBufferedImage(lum, Collections.singletonMap("40,259", volume));
		params.renderStyle = "REFORMAT";
		// (0028,0103) is Pixel Representation: 1 signed, 0 unsigned.
		return XpSaveUtil.createComposite(XpSaveImage.ImageType.Reformat, ct, params).getValue(0x0028, 0x0103);
	}

	@Test
	public void aFrameKeepsThePixelRepresentationOfItsVolume() throws Exception {
		// the CT background (-2048) is then black, not the brightest value
		assertEquals("1", String.valueOf(savedPixelRepresentation(1)));
		assertEquals("0", String.valueOf(savedPixelRepresentation(0)));
	}

	@Test
	public void aNumberTakenFromAGapIsNotHandedOutAgain() {
		DMSession session = new DMSession(new String[] {"no.such.SessionClass", "x"});
		String exam = "1.2.840.99.601";
		// A search starting at 602 returns 602, which then counts as used for this exam.
		assertEquals(602, XpSaveUtil.findNextAvailableSeriesNumberCT(session, exam, 602, 699));
		// 601 is free below the used 602; once handed out, the next save gets 603
		assertEquals(601, XpSaveUtil.findNextAvailableSeriesNumberCT(session, exam, 601, 699));
		// 601 and 602 are both handed out now, so the next free number is 603.
		assertEquals(603, XpSaveUtil.findNextAvailableSeriesNumberCT(session, exam, 601, 699));
	}

	@Test
	public void instanceUidsUnderALongPrefixStayUnique() {
		// a 40-character site prefix: the whole UID is longer than the 64 characters allowed
		CvPropertiesManager.getProperties().setProperty("SYSTEM_IMPLEMENTATION_UID_PREFIX",
				"1.2.840.113619.2.55.3.604688119.969.1234");
		try {
			// A set keeps only distinct UIDs, so 100 calls must give 100 different values.
			Set<String> uids = new HashSet<String>();
			for (int i = 0; i < 100; i++) {
				uids.add(XpSaveUtil.newInstanceUid());
			}
			assertEquals(100, uids.size());
		} finally {
			// Properties are shared through a static accessor; the prefix is removed so later
			// tests see none.
			CvPropertiesManager.getProperties().remove("SYSTEM_IMPLEMENTATION_UID_PREFIX");
		}
	}
}
