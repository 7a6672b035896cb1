/*
 * Tests DMQuery parsing and matching against tag-value objects built from tag and value pairs. The
 * cases cover AND binding tighter than OR, the DICOM wildcard, alternative, range and quoting
 * rules, date-times with a negative offset, the order of tags in getTags, and rejection of bad
 * syntax.
 */
package com.ge.med.terra.tap.dm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** Rules of DMQuery: syntax, precedence and DICOM matching. */
public class DMQueryTest {
  /**
   * Takes alternating tag and value arguments; an odd count throws ArrayIndexOutOfBoundsException,
   * and a repeated tag keeps its last value.
   */
  private static DMTagValueInterface obj(final Object... tagValues) {
    final Map<DMTag, Object> m = new HashMap<DMTag, Object>();
    for (int i = 0; i < tagValues.length; i += 2) {
      m.put((DMTag) tagValues[i], tagValues[i + 1]);
    }
    return new DMTagValueInterface() {
      public Object getValue(DMTag t) {
        return m.get(t);
      }
    };
  }

  /**
   * Each tag is group and element in hex, as queries write them.
   */
  private static final DMTag MODALITY = new DMTag(0x0008, 0x0060);
  private static final DMTag NAME = new DMTag(0x0010, 0x0010);
  private static final DMTag DATE = new DMTag(0x0008, 0x0020);
  private static final DMTag NUMBER = new DMTag(0x0020, 0x0013);

  @Test
  public void andBindsTighterThanOr() {
    // Parsed as MR OR (CT AND 2): MR with 1 passes on the first clause, and CT with 3 fails both.
    DMQuery q = new DMQuery("(0x0008,0x0060) = MR OR (0x0008,0x0060) = CT AND (0x0020,0x0013) = 2");
    assertTrue(q.valid(obj(MODALITY, "MR", NUMBER, "1")));
    assertTrue(q.valid(obj(MODALITY, "CT", NUMBER, "2")));
    assertFalse(q.valid(obj(MODALITY, "CT", NUMBER, "3")));
    DMQuery grouped = new DMQuery("((0x0008,0x0060) = MR OR (0x0008,0x0060) = CT) AND (0x0020,0x0013) = 2");
    assertFalse(grouped.valid(obj(MODALITY, "MR", NUMBER, "1")));
    // With the OR grouped, MR passes only when the number also matches, and "02" matches 2.
    assertTrue(grouped.valid(obj(MODALITY, "MR", NUMBER, "02")));
  }

  @Test
  public void valuesFollowDicomMatching() {
    assertTrue(new DMQuery("(0x0010,0x0010) = doe*").valid(obj(NAME, "DOE^JOHN")));
    assertFalse(new DMQuery("(0x0008,0x0060) = c?").valid(obj(MODALITY, "CT")));
    assertTrue(new DMQuery("(0x0008,0x0060) = C?").valid(obj(MODALITY, "CT")));
    // A backslash gives alternatives, a dash a range, a leading dash an open lower end, and quotes
    // keep AND inside a value; * matches even an absent tag, and X does not.
    assertTrue(new DMQuery("(0x0008,0x0060) = PT\\CT").valid(obj(MODALITY, "CT")));
    assertTrue(new DMQuery("(0x0008,0x0020) = 20200101-20201231").valid(obj(DATE, "20200615")));
    assertFalse(new DMQuery("(0x0008,0x0020) = -20191231").valid(obj(DATE, "20200615")));
    assertTrue(new DMQuery("(0x0010,0x0010) = \"DOE^JOHN AND SON\"").valid(obj(NAME, "DOE^JOHN AND SON")));
    assertTrue(new DMQuery("(0x0010,0x0010) = *").valid(obj()));
    assertFalse(new DMQuery("(0x0010,0x0010) = X").valid(obj()));
    assertTrue(new DMQuery("NOT (0x0008,0x0060) = CT").valid(obj(MODALITY, "MR")));
    assertTrue(new DMQuery("(0x0020,0x0013) > 9").valid(obj(NUMBER, "10")));
    assertTrue(new DMQuery("(0x0008,0x0060) != CT").valid(obj(MODALITY, "MR")));
  }

  @Test
  public void dateTimesWithANegativeOffsetMatch() {
    DMTag acquired = new DMTag(0x0008, 0x002A);
    // The first dash joins an offset to the lower bound and the second dash ends that bound, so
    // the range runs from 20010203101010-0500 to 20010204101010.
    assertTrue(new DMQuery("(0x0008,0x002A) = 20010203101010-0500-20010204101010").valid(obj(acquired, "20010203121010")));
    assertTrue(new DMQuery("(0x0008,0x002A) = 20010203101010-0500").valid(obj(acquired, "20010203101010-0500")));
  }

  @Test
  public void tagsAreListedInOrder() {
    // A space after the comma and lower-case hex are both accepted; tags come back as group and
    // element pairs in the order they appear in the query.
    DMQuery q = new DMQuery("(0x0020, 0x000D) = 1.2 AND (0x0020,0x000e) = 1.2.3");
    assertArrayEquals(new int[][] {{0x20, 0x0D}, {0x20, 0x0E}}, q.getTags());
  }

  @Test(expected = DMException.class)
  public void badSyntaxIsRejected() {
    // A tag and a value with no operator between them are rejected with DMException.
    new DMQuery("(0x0020,0x000E) 1.2.3");
  }
}
