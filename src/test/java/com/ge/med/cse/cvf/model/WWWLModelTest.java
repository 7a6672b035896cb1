/*
 * Points the preset directory at a temporary folder, stores a window preset for MR, and checks
 * that it is read back and written to that modality's properties file.
 */
package com.ge.med.cse.cvf.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ge.med.cse.cvf.util.CvPropertiesManager;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

/**
 * Window presets: the function keys name them, and a stored preset is written to the user's
 * preset file of the modality.
 */
public class WWWLModelTest {

	@Test
	public void storedPresetIsKeptPerModality() throws Exception {
		File dir = Files.createTempDirectory("wwwl").toFile();
		CvPropertiesManager.setProperty("cvf.wwwl.dir", dir.getPath());
		// The lower-case modality comes back upper case, as it does in the file name below.
		WWWLModel mr = WWWLModel.getModel("mr");
		assertEquals("MR", mr.getModality());
		assertEquals("F6", mr.getShortCutKey("Predef1"));
		assertEquals("Predef3", mr.getPresetForKey("F8"));

		// The pair is width then level, matching the ww and wl keys checked below.
		mr.setWWWL("Predef3", new double[] { 300, 150 });
		assertArrayEquals(new double[] { 300, 150 }, mr.getWWWL("Predef3"), 0);

		File f = new File(dir, "WWWL_MR.properties");
		assertTrue(f.isFile());
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(f)) {
			p.load(in);
		}
		// Doubles are stored in their Java text form, hence the trailing .0.
		assertEquals("300.0", p.getProperty("Predef3.ww"));
		assertEquals("150.0", p.getProperty("Predef3.wl"));
	}
}
