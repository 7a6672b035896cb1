package com.ge.med.terra.tap.dm;

import com.ge.med.terra.tap.util.dicom.tagValue;

/**
 * A DICOM tag (group, element), optionally with its VR, or for a private tag the private creator
 * it was reserved for. Equal tags are equal map keys.
 */
public class DMTag implements Comparable<DMTag> {
  private final int group;
  private final int element;

  public DMTag(int group, int element) {
    this(group, element, null);
  }

  public DMTag(int group, int element, String vr) {
    // Masked to 16 bits: -1 becomes 0xffff and 0x10010 becomes 0x0010.
    this.group = group & 0xffff;
    this.element = element & 0xffff;
  }

  /** A private tag whose element block was reserved for the private creator creatorID. */
  public DMTag(String creatorID, int group, int element) {
    this.group = group & 0xffff;
    this.element = element & 0xffff;
  }

  public int getGroup() {
    return group;
  }

  public int getElement() {
    return element;
  }

  public boolean equals(Object o) {
    if (!(o instanceof DMTag)) {
      return false;
    }
    DMTag t = (DMTag) o;
    // Only group and element decide equality, whatever constructor made the tag.
    return t.group == group && t.element == element;
  }

  public int hashCode() {
    // This is unique per tag because both parts fit in 16 bits; (0x0010,0x0020) gives 0x00100020.
    return (group << 16) | element;
  }

  /**
   * Both parts are non-negative, so this orders by group, then element, as unsigned values.
   */
  public int compareTo(DMTag o) {
    if (group != o.group) {
      return group < o.group ? -1 : 1;
    }
    return element < o.element ? -1 : (element == o.element ? 0 : 1);
  }

  public String toString() {
    return tagValue.atToString(group, element);
  }
}
