package com.ge.med.terra.tap.dm;

import com.ge.med.cse.apps.cdviewer.sync.SyncSession;

import java.io.File;

/**
 * The sample CD of stubs/cd (made by stubs/cd/make-cd.sh) opened as the data selector opens it,
 * and the pixel formulas that script wrote.
 */
final class SampleCd {
  private SampleCd() {
  }

  static File folder() {
    // The tap.test.cd property overrides the search. Otherwise the CD is looked for in the working
    // directory and then in each parent.
    String p = System.getProperty("tap.test.cd");
    if (p != null) {
      return new File(p);
    }
    File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
    while (dir != null && !new File(dir, "stubs/cd/DICOMDIR").isFile()) {
      dir = dir.getParentFile();
    }
    if (dir == null) {
      throw new IllegalStateException("stubs/cd/DICOMDIR not found above " + System.getProperty("user.dir"));
    }
    return new File(dir, "stubs/cd");
  }

  /** A session as the data selector makes it: "sync" around a "dicomdir" session. */
  static DMSession open() {
    // The "sync" session type must be registered before a session that names it is built.
    DMSession.insertSession("sync", SyncSession.class.getName());
    return new DMSession(new String[] {"sync", "dicomdir", folder().getPath()});
  }

  /** CT stored value of slice z (0-based) at row r, column c. */
  static int ct(int z, int r, int c) {
    // This is the squared distance from the grid centre at 31.5, 31.5. Beyond radius 28 the value
    // is 24; a corner, for example, has d2 = 1984.5.
    double d2 = (r - 31.5) * (r - 31.5) + (c - 31.5) * (c - 31.5);
    if (d2 > 28 * 28) {
      return 24;
    }
    // Inside the disc the values run from 1064 to 1103. The core of radius 6 + z is 1424 + 10z,
    // e.g. 1424 at the centre of slice 0.
    int v = 1064 + (r * 3 + c * 5 + z * 7) % 40;
    if (d2 < (6 + z) * (6 + z)) {
      v = 1424 + z * 10;
    }
    return v;
  }

  /** XA frame f at row r, column c. */
  static int xa(int f, int r, int c) {
    // The result is always 0 to 255; frame 7 gives 112 at row 0, column 0.
    return (r * 2 + c + f * 16) % 256;
  }

  /** The object of the array whose tag has the given text value. */
  static DMObject find(DMObject[] objs, int group, int element, String value) {
    for (DMObject o : objs) {
      if (value.equals(o.getValue(group, element))) {
        return o;
      }
    }
    // Failing with a message here reads better than a null pointer later in the caller.
    throw new AssertionError("no object with " + value);
  }

  /** The image of the array with the given instance number. */
  static DMImage image(DMImage[] imgs, int instance) {
    for (DMImage im : imgs) {
      // The instance number is compared as text.
      if (String.valueOf(instance).equals(im.getValue(0x0020, 0x0013))) {
        return im;
      }
    }
    throw new AssertionError("no image " + instance);
  }
}
