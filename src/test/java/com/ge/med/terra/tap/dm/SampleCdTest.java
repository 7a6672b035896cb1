/*
 * Reads the sample CD through the same sync-wrapped dicomdir session the data selector uses. It
 * walks from patients down to images and back up, runs attribute queries, reads a sequence value
 * and looks up objects that do not exist. All tests share one session, opened before them and
 * closed after.
 */
package com.ge.med.terra.tap.dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The sample CD read as the data selector reads it: the values its tree shows, and queries. */
public class SampleCdTest {
  private static DMSession session;

  @BeforeClass
  public static void open() {
    session = SampleCd.open();
  }

  @AfterClass
  public static void close() {
    session.close();
  }

  /**
   * Collects each object's value of the tag as text in a sorted set, so comparisons ignore order
   * and collapse duplicates. A missing value becomes the string "null".
   */
  private static TreeSet<String> values(DMObject[] objs, int group, int element) {
    TreeSet<String> s = new TreeSet<String>();
    for (DMObject o : objs) {
      s.add(String.valueOf(o.getValue(group, element)));
    }
    return s;
  }

  @Test
  public void listsPatientsStudiesSeriesAndImages() {
    DMObject[] patients = session.getRelated("patient");
    // Set equality checks which names exist, not how many patients there are.
    assertEquals(new TreeSet<String>(Arrays.asList("DOE^JANE", "ROE^RICHARD")), values(patients, 0x0010, 0x0010));

    DMObject jane = SampleCd.find(patients, 0x0010, 0x0010, "DOE^JANE");
    assertEquals("MV0001", jane.getValue(0x0010, 0x0020));
    assertEquals("19600101", jane.getValue(0x0010, 0x0030));

    DMObject[] studies = jane.getRelated("study");
    assertEquals(new TreeSet<String>(Arrays.asList("1", "2")), values(studies, 0x0020, 0x0010));
    DMObject exam = SampleCd.find(studies, 0x0020, 0x0010, "1");
    assertEquals("1", exam.getValue(0x0020, 0x0010));
    assertEquals("20210314", exam.getValue(0x0008, 0x0020));
    assertEquals("CT PET FUSION", exam.getValue(0x0008, 0x1030));

    DMObject[] series = exam.getRelated("series");
    assertEquals(new TreeSet<String>(Arrays.asList("1", "2", "3", "4", "5")), values(series, 0x0020, 0x0011));
    DMObject sr = SampleCd.find(series, 0x0020, 0x0011, "4");
    assertEquals("SR", sr.getValue(0x0008, 0x0060));
    assertEquals(1, sr.getRelated("image").length);
    DMObject ct = SampleCd.find(series, 0x0020, 0x0011, "1");
    DMObject pt = SampleCd.find(series, 0x0020, 0x0011, "2");
    DMObject jpeg = SampleCd.find(series, 0x0020, 0x0011, "3");
    // Exercises both the DMTag form and the group/element form of getValue.
    assertEquals("CT", ct.getValue(new DMTag(0x0008, 0x0060)));
    assertEquals("CHEST AXIAL", ct.getValue(0x0008, 0x103E));
    assertEquals("PT", pt.getValue(0x0008, 0x0060));
    assertEquals("PET WB AC", pt.getValue(0x0008, 0x103E));
    assertEquals("CHEST JPEG LOSSLESS", jpeg.getValue(0x0008, 0x103E));
    // Counts the images of a series three ways: related "image" objects, composites and getImages.
    assertEquals(8, ct.getRelated("image").length);
    assertEquals(8, pt.getComposites().length);
    assertEquals(4, jpeg.getImages(null).length);

    // the PT series is on the CT's frame of reference, slice by slice
    assertEquals(ct.getValue(0x0020, 0x0052), pt.getValue(0x0020, 0x0052));
    // Instance 5 of each series must have the same image position, so the PT slices line up with
    // the CT slices.
    assertEquals(SampleCd.image(ct.getImages(null), 5).getValue(0x0020, 0x0032),
        SampleCd.image(pt.getImages(null), 5).getValue(0x0020, 0x0032));

    // upwards: a series finds its exam and patient
    assertEquals("CT PET FUSION", ct.getRelated("study")[0].getValue(0x0008, 0x1030));
    assertEquals("MV0001", ct.getRelated("patient")[0].getValue(0x0010, 0x0020));

    DMObject richard = SampleCd.find(patients, 0x0010, 0x0010, "ROE^RICHARD");
    // A patient can ask for its series directly, skipping the study level.
    DMObject[] mrSeries = richard.getRelated("series");
    assertEquals(new TreeSet<String>(Arrays.asList("MR", "XA")), values(mrSeries, 0x0008, 0x0060));
    DMObject xa = SampleCd.find(mrSeries, 0x0008, 0x0060, "XA");
    // The XA series holds a single multi-frame composite. Even so, getImages returns one image per
    // frame, and each image reports all eight frames.
    assertEquals(1, xa.getNumberOfComposites());
    DMImage[] frames = xa.getImages(null);
    assertEquals(8, frames.length);
    assertEquals(8, frames[0].getNumberOfFrames());
  }

  @Test
  public void queriesSelectTheMatchingObjects() {
    DMObject[] pt = session.getRelated("series", new DMQuery("(0x0008,0x0060) = PT"));
    assertEquals(1, pt.length);
    assertEquals("PET WB AC", pt[0].getValue(0x0008, 0x103E));

    // Conditions join with AND, and a space inside the tag is accepted. Series 3 and 5 of this
    // exam also carry modality CT.
    DMObject[] ctInExam = session.getRelated("series",
        new DMQuery("(0x0020, 0x000D) = 2.25.2714.1 AND (0x0008,0x0060) = CT"));
    assertEquals(new TreeSet<String>(Arrays.asList("1", "3", "5")), values(ctInExam, 0x0020, 0x0011));

    // The lower-case pattern with a trailing asterisk matches an upper-case name, so this match
    // ignores case and treats the asterisk as a wildcard.
    DMObject[] byName = session.getRelated("patient", new DMQuery("(0x0010,0x0010) = roe*"));
    assertEquals(1, byName.length);
    assertEquals("MV0002", byName[0].getValue(0x0010, 0x0020));

    // A date followed by a dash is an open range that selects studies on or after that date.
    DMObject[] byDate = session.getRelated("study", new DMQuery("(0x0008,0x0020) = 20220101-"));
    assertEquals(1, byDate.length);
    assertEquals("MR HEAD", byDate[0].getValue(0x0008, 0x1030));

    DMObject series = session.getRelated("series", new DMQuery("(0x0020,0x000E) = 2.25.2714.1.1.0"))[0];
    // Queries also work below a series, narrowing its images by instance number.
    DMObject[] slice3 = series.getRelated("image", new DMQuery("(0x0020,0x0013) = 3"));
    assertEquals(1, slice3.length);
    assertEquals("2.25.2714.1.1.1.3", slice3[0].getValue(0x0008, 0x0018));

    // No match gives an empty array rather than null.
    assertEquals(0, session.getRelated("series", new DMQuery("(0x0008,0x0060) = US")).length);
  }

  @Test
  public void sequencesAreReadAsDMSequence() {
    DMObject pt = session.getRelated("series", new DMQuery("(0x0008,0x0060) = PT"))[0];
    DMImage img = pt.getImages(null)[0];
    Object v = img.getValue(0x0054, 0x0016);
    assertTrue(v instanceof DMSequence);
    DMSequence seq = (DMSequence) v;
    assertEquals(1, seq.getNumberOfItems());
    // An item's element can be read from the item itself or through the sequence with an item
    // index. An absent tag in the item gives null.
    assertEquals("6586.2", seq.getItem(0).getValue(new DMTag(0x0018, 0x1075)));
    assertEquals("093000", seq.getValue(0, new DMTag(0x0018, 0x1072)));
    assertNull(seq.getItem(0).getValue(new DMTag(0x0018, 0x9999)));
  }

  @Test
  public void missingObjectsAreNull() {
    // A path with no file behind it and an unknown object id both return null instead of throwing.
    assertNull(session.getComposite(SampleCd.folder().getPath() + "/NO_SUCH_FILE"));
    assertNull(session.getDMObject("series", "123"));
  }
}
