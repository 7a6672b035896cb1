package com.ge.med.terra.tap.dm;

import static org.junit.Assert.assertEquals;

import com.ge.med.terra.tap.util.SimpleUtilities;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Installing files into a writable DICOMDIR session, then reading the new DICOMDIR back. */
public class DicomdirInstallTest {
  @Test
  public void installedFilesAreListedWhenReopened() throws Exception {
    File dir = Files.createTempDirectory("dicomdir").toFile();
    try {
      File cd = SampleCd.folder();
      DMSession w = new DMSession("dicomdir", dir.getPath(), new String[] {"readonly=false"});
      w.installFiles(new File[] {new File(cd, "DICOM/PAT1/STD1/SER1"), new File(cd, "DICOM/PAT2/STD1/SER2/IMG1")});
      // a file already installed is not added twice
      w.installFiles(new File[] {new File(cd, "DICOM/PAT1/STD1/SER1/IMG3")});
      w.close();

      DMSession r = new DMSession(new String[] {"dicomdir", dir.getPath()});
      DMObject[] patients = r.getRelated("patient");
      assertEquals(2, patients.length);
      DMObject jane = SampleCd.find(patients, 0x0010, 0x0010, "DOE^JANE");
      assertEquals("19600101", jane.getValue(0x0010, 0x0030));
      DMObject[] series = jane.getRelated("series");
      assertEquals(1, series.length);
      assertEquals("CHEST AXIAL", series[0].getValue(0x0008, 0x103E));
      assertEquals(8, series[0].getRelated("image").length);
      DMObject roe = SampleCd.find(patients, 0x0010, 0x0010, "ROE^RICHARD");
      assertEquals(8, roe.getRelated("series")[0].getImages(null).length);
      r.close();
    } finally {
      SimpleUtilities.deleteFilesRecursively(dir);
    }
  }
}
