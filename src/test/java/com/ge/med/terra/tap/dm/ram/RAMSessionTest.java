/*
 * Copies the images of every series of the sample CD's dicomdir session into a RAM image database,
 * then opens a ram session by the same name and collects the series numbers of study 1. The series
 * must keep their own numbers: 1, 2, 3 and 5.
 */
package com.ge.med.terra.tap.dm.ram;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Test;

import com.ge.med.idc.XjImage;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMSession;

public class RAMSessionTest {

	/** Exam 1 of the sample CD (stubs/cd) holds image series 1, 2, 3 and 5 (4 is a report, no pixels). */
	@Test
	public void seriesOfAStudyKeepTheirOwnValues() {
		// The tap.test.cd system property overrides the CD path; otherwise stubs/cd is taken
		// relative to the working directory.
		DMSession cd = new DMSession(new String[] {"dicomdir", new File(System.getProperty("tap.test.cd", "stubs/cd")).getAbsolutePath()});
		RAMImageDB db = new RAMImageDB("RAMSessionTest");
		for (DMObject series : cd.getRelated("series")) {
			for (XjImage im : series.getImages(null)) {
				db.install(im);
			}
		}
		// The name "RAMSessionTest" ties this session to the database filled above.
		DMSession ram = new DMSession(new String[] {"ram", "RAMSessionTest"});
		// A sorted set drops repeats, so the result is compared as a set of numbers.
		TreeSet<String> numbers = new TreeSet<String>();
		for (DMObject study : ram.getRelated("study")) {
			if ("1".equals(study.getValue(0x0020, 0x0010))) {
				for (DMObject series : study.getRelated("series")) {
					// A missing value becomes the string "null" and fails the comparison.
					numbers.add(String.valueOf(series.getValue(0x0020, 0x0011)));
				}
			}
		}
		assertEquals(new TreeSet<String>(Arrays.asList("1", "2", "3", "5")), numbers);
	}
}
