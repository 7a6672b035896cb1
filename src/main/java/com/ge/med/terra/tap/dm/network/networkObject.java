/*
 * Wraps one C-FIND match, kept as a DicomObject, and serves it through the DMiObject and tag-value
 * interfaces. The level string passed in selects how getID builds a key, which identifying values
 * restrict related queries, and whether counts are read from the match or queried. Related objects
 * and composites come from a key object built from this match's values, merged with the caller's
 * DMQuery and handed to the session's getRelated. Values are read through
 * NetworkObject.getValueFromDicomObject. Pixel data, images and delete are unsupported and throw.
 */
package com.ge.med.terra.tap.dm.network;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.TagValue;
import com.ge.med.terra.tap.Tap;
import com.ge.med.terra.tap.dm.DMElement;
import com.ge.med.terra.tap.dm.DMQuery;
import com.ge.med.terra.tap.dm.DMTag;
import com.ge.med.terra.tap.dm.DMTagValueInterface;
import com.ge.med.terra.tap.dm.dicomnetwork.NetworkObject;
import com.ge.med.terra.tap.dm.peer.DMiComposite;
import com.ge.med.terra.tap.dm.peer.DMiImage;
import com.ge.med.terra.tap.dm.peer.DMiObject;
import com.ge.med.terra.tap.dm.peer.DMiObjectReceiver;
import com.ge.med.terra.tap.util.dicom.DicomData;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;

/**
 * One C-FIND match of a networkSession at its level ("patient", "study"/"exam", "series",
 * "image"). Related objects are found with queries restricted by this object's keys; values are
 * converted as in the dicomnetwork session.
 */
public class networkObject implements DMiObject, DMTagValueInterface {

  /**
   * Compared case-insensitively everywhere, with "study" and "exam" treated alike; any other value
   * gives the ID "UNKNOWN".
   */
  private final String type;
  private final networkSession session;
  private final DicomObject dicomObject;
  /**
   * Only stored by setLock and returned by getLock; nothing here acts on it.
   */
  private int lock = 0;
  /**
   * Changed only by attach and detach, under the object's monitor.
   */
  private int refCount = 0;

  public networkObject(String type, networkSession session, DicomObject dicomObject) {
    this.type = type;
    this.session = session;
    this.dicomObject = dicomObject;
  }

  public String getType() {
    return type;
  }

  /** Level letter and identifying keys, e.g. "S|" + series UID. */
  public String getID() {
    // Patient keys are three values joined with "|"; a series whose 426 value is "1.2.3" gives
    // "S|1.2.3".
    if (type.equalsIgnoreCase("patient")) {
      return "P|" + dicomObject.get(147) + "|" + dicomObject.get(148) + "|" + dicomObject.get(150);
    } else if (type.equalsIgnoreCase("study") || type.equalsIgnoreCase("exam")) {
      return "E|" + dicomObject.get(425);
    } else if (type.equalsIgnoreCase("series")) {
      return "S|" + dicomObject.get(426);
    } else if (type.equalsIgnoreCase("image")) {
      return "I|" + dicomObject.get(63);
    }
    return "UNKNOWN";
  }

  public DMTag[] getTags() {
    List<DMTag> al = new ArrayList<DMTag>();
    // One DMTag per enumerated element, in the order the enumeration yields them.
    Enumeration vrs = dicomObject.enumerateVRs(false);
    while (vrs.hasMoreElements()) {
      TagValue tv = (TagValue) vrs.nextElement();
      al.add(new DMTag(tv.getGroup(), tv.getElement()));
    }
    return al.toArray(new DMTag[al.size()]);
  }

  public Object getValue(DMTag t) {
    return NetworkObject.getValueFromDicomObject(dicomObject, t);
  }

  public void getValues(DMElement[] elements) {
    for (int i = 0; i < elements.length; i++) {
      // Each element's value field is overwritten in place, so callers pass the array and read it
      // back.
      elements[i].value = NetworkObject.getValueFromDicomObject(dicomObject,
              new DMTag(elements[i].group, elements[i].element));
    }
  }

  public void setValues(DMElement[] elements) {
    for (int i = 0; i < elements.length; i++) {
      // A failure is logged at SEVERE and the loop goes on, so the other elements are still set
      // and no exception reaches the caller.
      try {
        dicomObject.set_ge(elements[i].group, elements[i].element, elements[i].value);
      } catch (DicomException ex) {
        Tap.log.log(Level.SEVERE, "Failed to set value of (" + Integer.toHexString(elements[i].group)
                + "," + Integer.toHexString(elements[i].element) + ")");
      }
    }
  }

  /** The related-instance counts of the match (0020,1208 for studies, 0020,1209 for series), else a query. */
  public int getNumberOfComposites(DMQuery q) {
    // An image is counted as 1 without reading the match.
    if (type.equalsIgnoreCase("image")) {
      return 1;
    }
    // When getI throws because the peer did not return the count, control falls through to the
    // query; patient and unknown levels match neither branch and go straight to it.
    try {
      if (type.equalsIgnoreCase("study") || type.equalsIgnoreCase("exam")) {
        return dicomObject.getI(457);
      } else if (type.equalsIgnoreCase("series")) {
        return dicomObject.getI(458);
      }
    } catch (Exception ex) {
      // not returned by the peer
    }
    // Runs an image-level query restricted by q just to count the results.
    return getComposites(q).length;
  }

  public DMiObject[] getRelated(String ieType, DMQuery q) {
    final List<DMiObject> list = new ArrayList<DMiObject>();
    // The receiver accepts every object, so collection never ends early.
    getRelated(ieType, q, new DMiObjectReceiver() {
      public boolean gotOne(DMiObject ob) {
        list.add(ob);
        return true;
      }
    });
    return list.toArray(new DMiObject[list.size()]);
  }

  /** Queries the ieType level restricted to this object's keys, then the caller's conditions. */
  public void getRelated(String ieType, DMQuery q, DMiObjectReceiver cb) {
    // Keys build up by level: the three patient values always, 425 for every level except patient,
    // 426 for series and image, and 63 for image only. For example, a series copies 147, 148, 150,
    // 425 and 426.
    DicomObject keys = new DicomObject();
    try {
      copy(keys, 147);
      copy(keys, 148);
      copy(keys, 150);
      if (!type.equalsIgnoreCase("patient")) {
        copy(keys, 425);
      }
      if (type.equalsIgnoreCase("series") || type.equalsIgnoreCase("image")) {
        copy(keys, 426);
      }
      if (type.equalsIgnoreCase("image")) {
        copy(keys, 63);
      }
    } catch (DicomException ex) {
      Tap.log.log(Level.WARNING, "Could not copy the query keys: ", ex);
    }
    DicomData data = new DicomData(keys);
    if (q != null) {
      // The caller's conditions are written into the same DicomData after this object's keys.
      q.writeDicom(data);
    }
    session.getRelated(ieType, new DMQuery(data), cb);
  }

  private void copy(DicomObject keys, int tag) throws DicomException {
    // Only values present in the match are copied, and they are copied as strings through getS.
    if (dicomObject.get(tag) != null) {
      keys.set(tag, dicomObject.getS(tag));
    }
  }

  /** The image-level matches below this object, as composites that carry their match values. */
  public DMiComposite[] getComposites(DMQuery q) {
    // An image is its own single composite; other levels query the image level. The cast needs
    // every related object to be a networkObject.
    DMiObject[] images = type.equalsIgnoreCase("image") ? new DMiObject[] {this} : getRelated("image", q);
    DMiComposite[] comps = new DMiComposite[images.length];
    for (int i = 0; i < images.length; i++) {
      comps[i] = new matchComposite((networkObject) images[i]);
    }
    return comps;
  }

  public int getNumberOfRelated(String ieType, DMQuery q) {
    return getRelated(ieType, q).length;
  }

  public BufferedImage[] getPixelData(DMTag[] tags) {
    throw new UnsupportedOperationException("Method getPixelData() not supported for network objects.");
  }

  public DMiImage[] getImages(DMTag[] tags) {
    throw new UnsupportedOperationException("Method getImages() not supported for network objects.");
  }

  public void delete() {
    throw new UnsupportedOperationException("Method delete() not supported for network objects.");
  }

  public void setLock(int lockType) {
    lock = lockType;
  }

  public int getLock() {
    return lock;
  }

  public synchronized void attach() {
    refCount++;
  }

  public synchronized void detach() {
    refCount--;
  }

  /** An image match seen as a composite: its values only, no file or pixels. */
  private static class matchComposite implements DMiComposite {
    private final networkObject match;

    matchComposite(networkObject match) {
      this.match = match;
    }

    public String getID() {
      return match.getID();
    }

    public String getType() {
      return match.getType();
    }

    public String getFilePath() {
      throw new UnsupportedOperationException("Method getFilePath() not supported for network composites.");
    }

    public InputStream getInputStream() {
      throw new UnsupportedOperationException("Method getInputStream() not supported for network composites.");
    }

    public Object getValue(DMTag tag) {
      return match.getValue(tag);
    }

    public void getValues(DMElement[] elements) {
      match.getValues(elements);
    }

    public void setValues(DMElement[] elements) {
      throw new UnsupportedOperationException("Method setValues() not supported for network composites.");
    }

    public DMTag[] getTags() {
      return match.getTags();
    }

    public void delete() {
    }

    public BufferedImage[] getPixelData(DMTag[] tags) {
      throw new UnsupportedOperationException("Method getPixelData() not supported for network composites.");
    }

    public DMiImage[] getImages(DMTag[] tags) {
      throw new UnsupportedOperationException("Method getImages() not supported for network composites.");
    }
  }
}
