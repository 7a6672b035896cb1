package com.ge.med.terra.tap.dm;

import com.ge.med.idc.XjDicomObjectFrame;
import com.ge.med.idc.XjImage;
import com.ge.med.idc.XjTagValue;
import com.ge.med.terra.tap.dm.peer.DMiComposite;
import com.ge.med.terra.tap.dm.peer.DMiImage;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;

/**
 * One frame of a composite, with its pixels loaded on demand. Attributes are those of the
 * composite; for enhanced multi-frame objects frame attributes are looked up in the frame's item
 * of the per-frame functional groups, then in the shared functional groups.
 */
public class DMImage implements XjImage, XjDicomObjectFrame {
  private static final DMTag NUMBER_OF_FRAMES = new DMTag(0x0028, 0x0008);
  private static final DMTag PER_FRAME_GROUPS = new DMTag(0x5200, 0x9230);
  private static final DMTag SHARED_GROUPS = new DMTag(0x5200, 0x9229);

  private final DMiImage peer;
  private final DMSession session;

  public DMImage(DMiImage peer, DMSession session) {
    this.peer = peer;
    this.session = session;
  }

  /** One DMImage per peer image; none when the peer gives null. */
  static DMImage[] wrap(DMiImage[] ii, DMSession session) {
    // A null peer array gives an empty array, so callers can loop without checking for null.
    if (ii == null) {
      return new DMImage[0];
    }
    DMImage[] im = new DMImage[ii.length];
    for (int i = 0; i < im.length; i++) {
      im[i] = new DMImage(ii[i], session);
    }
    return im;
  }

  public DMiImage getPeer() {
    return peer;
  }

  public DMComposite getComposite() {
    DMiComposite c = peer.getComposite();
    return c == null ? null : new DMComposite(c, session);
  }

  /** The pixels of this frame (loaded if needed). */
  public BufferedImage getPixelData() {
    return peer.getPixelData();
  }

  public RenderedImage getImageData() {
    return getPixelData();
  }

  /**
   * Width and height come from the peer's icon size, not from loaded pixel data.
   */
  public int getWidth() {
    return peer.getIconWidth();
  }

  public int getHeight() {
    return peer.getIconHeight();
  }

  public String getFilePath() {
    DMiComposite c = peer.getComposite();
    return c == null ? null : c.getFilePath();
  }

  /**
   * A property of the image: the values of the tags asked for when the images were made, keyed
   * "group,element" in decimal, and "0,1" for the 1-based frame number.
   */
  public Object getProperty(Object key) {
    return DMSequence.wrap(peer.getProperty(key));
  }

  /** The value of a tag, or null; sequences are returned as DMSequence. */
  public Object getValue(DMTag tag) {
    return DMSequence.wrap(peer.getValue(tag));
  }

  public Object getValue(int group, int element) {
    return getValue(new DMTag(group, element));
  }

  /**
   * Each entry's value is set in place (null when absent). The return is the number found, e.g. 3
   * tags with one absent gives 2.
   */
  public int getValues(XjTagValue[] tv) {
    int n = 0;
    for (XjTagValue t : tv) {
      t.value = getValue(t.group, t.element);
      if (t.value != null) {
        n++;
      }
    }
    return n;
  }

  public int getFrameNumber() {
    return peer.getFrameNumber();
  }

  /**
   * A missing or non-numeric Number of Frames counts as 1. Any value up to 1 is treated as a
   * single frame below.
   */
  public int getNumberOfFrames() {
    Object v = peer.getValue(NUMBER_OF_FRAMES);
    if (v != null) {
      try {
        return Integer.parseInt(v.toString().trim());
      } catch (NumberFormatException ex) {
        // fall through
      }
    }
    return 1;
  }

  public MultiFrameType getMultiFrameType() {
    if (getNumberOfFrames() <= 1) {
      return MultiFrameType.SINGLE_FRAME;
    }
    // A multi-frame object counts as enhanced when either functional group sequence is present.
    if (peer.getValue(PER_FRAME_GROUPS) != null || peer.getValue(SHARED_GROUPS) != null) {
      return MultiFrameType.ENHANCED_MULTI_FRAME;
    }
    return MultiFrameType.MULTI_FRAME;
  }

  /**
   * The value at a path of tags: segments separated by "/", each "group,element" in decimal or
   * "(gggg,eeee)" in hex, optionally followed by "[item]" (default item 0) to step into a
   * sequence.
   */
  public Object getValue(String tagPath) {
    // For example, "(5200,9230)[2]/(0020,9111)" reads (0020,9111) in item 2 of the per-frame
    // functional groups. A bracket on the last segment returns that item instead of the whole
    // sequence.
    if (tagPath == null) {
      return null;
    }
    String[] segs = tagPath.trim().split("/");
    Object cur = null;
    int prev = 0;
    for (int i = 0; i < segs.length; i++) {
      String s = segs[i].trim();
      int item = 0;
      int br = s.indexOf('[');
      if (br >= 0) {
        // A bracket without a closing ']', or with a non-number inside, throws here rather than
        // returning null.
        item = Integer.parseInt(s.substring(br + 1, s.indexOf(']', br)).trim());
        s = s.substring(0, br).trim();
      }
      DMTag tag = parseTag(s);
      if (tag == null) {
        return null;
      }
      if (i == 0) {
        cur = getValue(tag);
      } else if (cur instanceof DMSequence) {
        // The item index of the previous segment selects where in the sequence this segment's tag
        // is read.
        cur = ((DMSequence) cur).getValue(prev, tag);
      } else {
        // Further segments below a value that is not a sequence give null.
        return null;
      }
      if (br >= 0 && i == segs.length - 1 && cur instanceof DMSequence) {
        return ((DMSequence) cur).getItem(item);
      }
      prev = item;
    }
    return cur;
  }

  /**
   * "(0028,0008)" (hex, with an optional 0x) and "40,8" (decimal) name the same tag. Any parse
   * error gives null.
   */
  private static DMTag parseTag(String s) {
    try {
      if (s.startsWith("(") && s.endsWith(")")) {
        String[] p = s.substring(1, s.length() - 1).split(",");
        return new DMTag(Integer.parseInt(p[0].trim().replaceFirst("^0[xX]", ""), 16),
            Integer.parseInt(p[1].trim().replaceFirst("^0[xX]", ""), 16));
      }
      String[] p = s.split(",");
      return new DMTag(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()));
    } catch (RuntimeException ex) {
      return null;
    }
  }

  public Object getValue(XjTagValue tag) {
    return getValue(tag.group, tag.element);
  }

  public Object getValue(int frameNumber, XjTagValue tag) {
    return getValue(frameNumber, tag.group, tag.element);
  }

  /**
   * The value for a frame (0-based): for enhanced multi-frame objects the frame's functional
   * group item, then the shared one, is searched one level down (inside each functional group
   * sequence) before the top level.
   */
  public Object getValue(int frameNumber, int group, int element) {
    // The per-frame item is frameNumber itself, while the shared groups always use item 0. The
    // top-level value is the last resort.
    DMTag tag = new DMTag(group, element);
    Object v = peer.getValue(PER_FRAME_GROUPS);
    Object found = null;
    if (v != null) {
      found = findInGroups(DMSequence.wrap(v), frameNumber, tag);
    }
    if (found == null) {
      Object s = peer.getValue(SHARED_GROUPS);
      if (s != null) {
        found = findInGroups(DMSequence.wrap(s), 0, tag);
      }
    }
    if (found != null) {
      return found;
    }
    return getValue(tag);
  }

  /**
   * Looks at the item directly, then at the first item of each sequence inside it, in the order of
   * getTags. The search goes only one level down. An item index out of range gives null.
   */
  private static Object findInGroups(Object seq, int item, DMTag tag) {
    if (!(seq instanceof DMSequence)) {
      return null;
    }
    DMSequence groups = (DMSequence) seq;
    if (item < 0 || item >= groups.getNumberOfItems()) {
      return null;
    }
    com.ge.med.terra.tap.dm.peer.DMiSeqItem it = groups.getItem(item);
    Object direct = it.getValue(tag);
    if (direct != null) {
      return direct;
    }
    DMTag[] tags = it.getTags();
    if (tags == null) {
      return null;
    }
    for (DMTag t : tags) {
      Object inner = it.getValue(t);
      if (inner instanceof DMSequence && ((DMSequence) inner).getNumberOfItems() > 0) {
        Object x = ((DMSequence) inner).getItem(0).getValue(tag);
        if (x != null) {
          return x;
        }
      }
    }
    return null;
  }

  public int getValues(int frameNumber, XjTagValue[] tags) {
    int n = 0;
    for (XjTagValue t : tags) {
      t.value = getValue(frameNumber, t.group, t.element);
      if (t.value != null) {
        n++;
      }
    }
    return n;
  }

  public boolean equals(Object o) {
    if (!(o instanceof DMImage)) {
      return false;
    }
    DMImage d = (DMImage) o;
    // Two images are equal when they share a peer, or have the same file path and frame number. A
    // null path compares as "null". hashCode uses the same path and frame, so equal images hash
    // alike.
    return d.peer == peer || (String.valueOf(getFilePath()).equals(String.valueOf(d.getFilePath()))
        && getFrameNumber() == d.getFrameNumber());
  }

  public int hashCode() {
    return String.valueOf(getFilePath()).hashCode() * 31 + getFrameNumber();
  }

  public String toString() {
    return "DMImage[" + getFilePath() + ", frame " + getFrameNumber() + "]";
  }
}
