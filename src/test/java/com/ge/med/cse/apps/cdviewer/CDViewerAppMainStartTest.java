package com.ge.med.cse.apps.cdviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/**
 * The viewer started on the sample CD (stubs/cd), each case in a JVM of its own through
 * ViewerDriver. Needs a display (Xvfb).
 */
public class CDViewerAppMainStartTest {

	private File cd;

	@Before
	public void sampleCd() {
		// Skips the test rather than failing it when there is no display or no sample CD.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		cd = new File(System.getProperty("user.dir"), "stubs/cd");
		Assume.assumeTrue(new File(cd, "DICOMDIR").isFile());
	}

	/** The driver's output lines. */
	private static List<String> drive(String... args) throws Exception {
		return drive(0, args);
	}

	/** The driver's output lines; the driver must end with the given exit code. */
	private static List<String> drive(int exitCode, String... args) throws Exception {
		// The driver's class name comes first; runChild starts it in a JVM of its own. The filter
		// keeps only lines with the listed prefixes.
		List<String> all = new ArrayList<String>(Arrays.asList(ViewerDriver.class.getName()));
		all.addAll(Arrays.asList(args));
		List<String> lines = new ArrayList<String>();
		int exit = ViewerDriver.runChild(null, 120, l -> l.startsWith("LICENCE") || l.startsWith("PATIENTS")
				|| l.startsWith("EVENT") || l.startsWith("WARNED"), lines, all.toArray(new String[0]));
		// The captured lines go into the failure message.
		assertEquals(lines.toString(), exitCode, exit);
		return lines;
	}

	@Test
	public void licenceThenPatientsOfTheCd() throws Exception {
		List<String> out = drive(cd.getPath(), "patients");
		// The licence line always comes before the patient list.
		assertEquals("LICENCE", out.get(0));
		assertEquals("PATIENTS 2", out.get(1));
	}

	@Test
	public void ctSeriesLoadsIn2DByDefault() throws Exception {
		// rows: 0 ROE, 1 MR exam, 2 MR, 3 XA, 4 DOE, 5 CT/PT exam (the newer), 6 CT
		List<String> out = drive(cd.getPath(), "load:6");
		assertTrue(out.toString(), out.contains("EVENT MODE2D true"));
		assertTrue(out.toString(), out.contains("EVENT ScreenDisplayed Image2DSingle"));
		assertTrue(out.toString(), out.contains("EVENT data_loading_complete DATA_LOADING_TASK_2D_SINGLE_IMAGE"));
	}

	@Test
	public void ctSeriesLoadsIn3DWhenCtDefaultIs3D() throws Exception {
		// This setting makes CT load in 3D instead of the 2D default.
		List<String> out = drive(cd.getPath(), "load:6", "mv.ct.default.load=3d");
		assertTrue(out.toString(), out.contains("EVENT MODE3D true"));
		assertTrue(out.toString(), out.contains("EVENT ScreenDisplayed SingleVolume"));
	}

	@Test
	public void oneExamOfCtAndPtAutoLoadsFused() throws Exception {
		// a CD of DOE^JANE only (PAT1): one patient, one exam with CT, PT and a second CT
		Path tmp = copyOfPatient1();
		List<String> out = drive(tmp.toString(), "autoload");
		assertTrue(out.toString(), out.get(1).startsWith("PATIENTS"));
		assertTrue(out.toString(), out.contains("EVENT ScreenDisplayed Image2DFusion"));
	}

	@Test
	public void takingTheCdOutWarnsAndEnds() throws Exception {
		Path tmp = copyOfPatient1();
		// Taking the CD out still ends with exit code 0.
		List<String> out = drive(0, tmp.toString(), "remove");
		assertTrue(out.toString(), out.get(out.size() - 1).startsWith("WARNED"));
	}

	/**
	 * A CD folder with the first patient of the sample CD (its CT, PT and second CT; not its SR,
	 * coronal CT and second exam) and a DICOMDIR made by dcmmkdir.
	 */
	private Path copyOfPatient1() throws Exception {
		Path tmp = Files.createTempDirectory("mvcd");
		Path src = cd.toPath().resolve("DICOM/PAT1");
		try (Stream<Path> s = Files.walk(src)) {
			for (Path f : (Iterable<Path>) s::iterator) {
				// Leaves out series 4 and 5 of STD1 and all of STD2.
				if (src.relativize(f).toString().matches("STD1/SER[45].*|STD2.*")) {
					continue;
				}
				// Files.walk visits a directory before its contents, so the folder exists before
				// its files are copied.
				Path to = tmp.resolve("DICOM/PAT1").resolve(src.relativize(f).toString());
				if (Files.isDirectory(f)) {
					Files.createDirectories(to);
				} else {
					Files.copy(f, to, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		Process mk;
		try {
			mk = new ProcessBuilder("dcmmkdir", "-q", "--recurse", "-Nxc", "--output-file", "DICOMDIR", "DICOM")
					.directory(tmp.toFile()).inheritIO().start();
		} catch (java.io.IOException e) {
			// Without dcmmkdir the test is skipped. The return is never reached but the compiler
			// requires it, since it cannot tell that assumeNoException throws.
			Assume.assumeNoException("dcmmkdir (dcmtk) is needed", e);
			return null;
		}
		// A failed dcmmkdir fails the test instead of leaving a CD without an index.
		assertEquals(0, mk.waitFor());
		return tmp;
	}
}
