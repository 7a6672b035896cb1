package com.ge.med.terra.tap.dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ge.med.terra.tap.dm.sessionNull.nullSession;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** DMSession's own rules: installing folders, falling back to the null session. */
public class DMSessionTest {
  @Test
  public void installingAFolderInstallsEachFileInIt() throws Exception {
    File dir = File.createTempFile("inst", "");
    dir.delete();
    new File(dir, "a/b").mkdirs();
    File f1 = new File(dir, "a/one.dcm");
    File f2 = new File(dir, "a/b/two.dcm");
    f1.createNewFile();
    f2.createNewFile();
    final List<File> got = new ArrayList<File>();
    DMSession s = new DMSession(new nullSession() {
      public void installFiles(File[] files, boolean destroy) {
        for (File f : files) {
          got.add(f);
        }
      }
    });
    File single = File.createTempFile("single", ".dcm");
    s.installFiles(new File[] {dir, single}, false);
    assertEquals(3, got.size());
    assertEquals(f2, got.get(0));
    assertEquals(f1, got.get(1));
    assertEquals(single, got.get(2));
    f2.delete();
    f1.delete();
    single.delete();
    new File(dir, "a/b").delete();
    new File(dir, "a").delete();
    dir.delete();
  }

  @Test
  public void unknownTypeGivesAnEmptySession() {
    DMSession s = new DMSession(new String[] {"no.such.SessionClass", "x"});
    assertEquals(0, s.getRelated("patient").length);
    assertNull(s.getComposite("x"));
  }
}
