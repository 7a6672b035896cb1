/*
 * Checks that ServerImageSet takes the lengths of its direction vectors from the pixel spacing in
 * the right order. The test copies the sample CD to a temporary folder and edits every file of one
 * series so its spacing differs by axis. It then finds that series through a DICOMDIR session and
 * wraps its first image. Finally it compares the x and y directions with the expected column and
 * row spacings.
 */
package com.ge.med.terra.jami.remote;

import static org.junit.Assert.assertArrayEquals;

import com.ge.med.cse.apps.cdviewer.ViewerDriver;
import com.ge.med.idc.XjImage;
import com.ge.med.terra.tap.dm.DMImage;
import com.ge.med.terra.tap.dm.DMQuery;
import com.ge.med.terra.tap.dm.DMSession;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

public class ServerImageSetTest {

	@Test
	public void xDirTakesColumnSpacingAndYDirRowSpacing() throws Exception {
		// the sample CD's axial CT with its PixelSpacing 4\4 made 4\7: rows 4 mm apart, columns 7 mm
		Path cd = ViewerDriver.copyCd(Files.createTempDirectory("serverimageset"));
		try {
			for (File img : cd.resolve("DICOM/PAT1/STD1/SER1").toFile().listFiles()) {
				// ISO-8859-1 maps each byte to one char and back. The same-length replacement
				// therefore leaves every other byte and every element length intact.
				String s = new String(Files.readAllBytes(img.toPath()), StandardCharsets.ISO_8859_1);
				Files.write(img.toPath(), s.replace("4\\4", "4\\7").getBytes(StandardCharsets.ISO_8859_1));
			}
			DMImage im = new DMSession(new String[] {"dicomdir", cd.toString()})
					.getRelated("series", new DMQuery("(0x0008,0x103E) = CHEST AXIAL"))[0].getImages()[0];
			ServerImageSet set = new ServerImageSet(new XjImage[] {im});
			// The x direction has length 7, the second spacing value, and the y direction has
			// length 4, the first.
			assertArrayEquals(new double[] {-7, 0, 0}, set.getXDir(0), 1e-9);
			assertArrayEquals(new double[] {0, -4, 0}, set.getYDir(0), 1e-9);
		} finally {
			// The copied CD is deleted even when an assertion fails.
			ViewerDriver.deleteTree(cd);
		}
	}
}
