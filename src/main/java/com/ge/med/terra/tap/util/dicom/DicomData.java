package com.ge.med.terra.tap.util.dicom;

import com.garberex.dicom.DicomObject;
import com.garberex.dicom.TagValue;
import com.ge.med.terra.tap.dm.DMException;
import com.ge.med.terra.tap.dm.DMQuery;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A DICOM data set in memory, or a sequence of them: item 0 is the data set itself, further items
 * follow for sequences. Values are kept as the parser gives them (see tagValue); sequence values
 * are DicomData. It can also wrap a toolkit DicomObject, whose elements are then read and written.
 */
public class DicomData {
  public static final SimpleDateFormat DA_FORMAT_PARSE = new SimpleDateFormat("yyyyMMdd");
  public static final SimpleDateFormat TM_FORMAT_PARSE = new SimpleDateFormat("HHmmss");

  /** Items of elements keyed by (group << 16 | element). */
  protected final List<Map<Integer, tagValue>> items = new ArrayList<Map<Integer, tagValue>>();
  /**
   * Null for in-memory data. When set, items stays empty and every access goes to this object.
   */
  private final DicomObject dicomObject;

  public DicomData() {
    dicomObject = null;
    // Item 0 always exists for a data set built here, so subclasses use items.get(0) directly.
    items.add(new TreeMap<Integer, tagValue>());
  }

  /** Wraps a toolkit data set: values are read from and written to it. */
  public DicomData(DicomObject dataSet) {
    dicomObject = dataSet;
  }

  /** Builds a sequence from parsed items (each a tagValue[]). */
  public DicomData(Object[] parsedItems) {
    dicomObject = null;
    // Entries that are not tagValue[] still add an empty item, so item indexes match the parsed
    // order.
    for (Object o : parsedItems) {
      Map<Integer, tagValue> m = new TreeMap<Integer, tagValue>();
      if (o instanceof tagValue[]) {
        for (tagValue t : (tagValue[]) o) {
          put(m, t);
        }
      }
      items.add(m);
    }
  }

  protected static int key(int group, int element) {
    // For example, (0008,0016) gives 0x00080016. The TreeMap keeps each item's elements sorted by
    // this key.
    return ((group & 0xffff) << 16) | (element & 0xffff);
  }

  /** Stores a parsed element; nested sequences become DicomData. */
  protected static void put(Map<Integer, tagValue> m, tagValue t) {
    // The stored element is a new tagValue built from t, so replacing its value below leaves t
    // unchanged.
    tagValue c = new tagValue(t);
    // Only SQ arrays are converted. Nested sequences convert recursively through
    // DicomData(Object[]).
    if (c.value instanceof Object[] && tagValue.vrCode("SQ") == c.vrep) {
      c.value = new DicomData((Object[]) c.value);
    }
    m.put(key(t.group, t.element), c);
  }

  public int getNumberOfItems() {
    if (dicomObject != null) {
      // A wrapped toolkit data set counts as one item.
      return 1;
    }
    return items.size();
  }

  public Object getValue(int group, int element) {
    return getValue(group, element, 0);
  }

  /** The value of an element of item itemIndex, or null. */
  public Object getValue(int group, int element, int itemIndex) {
    if (dicomObject != null) {
      return itemIndex == 0 ? dicomObject.get_ge(group, element) : dicomObject.get_ge(group, element, itemIndex);
    }
    // An index out of range gives null, not an exception.
    if (itemIndex < 0 || itemIndex >= items.size()) {
      return null;
    }
    tagValue t = items.get(itemIndex).get(key(group, element));
    return t == null ? null : t.value;
  }

  /** The value as text (numbers converted, several values joined by backslashes), or null. */
  public String getString(int group, int element) {
    Object v = getValue(group, element);
    return v == null ? null : DMQuery.toText(v);
  }

  public void setValue(int group, int element, Object value) {
    setValue(group, element, 0, value);
  }

  /** Sets an element of item itemIndex, adding items as needed. */
  public void setValue(int group, int element, int itemIndex, Object value) {
    if (dicomObject != null) {
      try {
        if (itemIndex == 0) {
          dicomObject.set_ge(group, element, value);
        } else {
          dicomObject.set_ge(group, element, value, itemIndex);
        }
      } catch (Exception ex) {
        throw new DMException("Unable to set " + tagValue.atToString(group, element), ex);
      }
      return;
    }
    // Missing items are added empty: itemIndex 3 on a single-item list adds items 1 to 3.
    while (items.size() <= itemIndex) {
      items.add(new TreeMap<Integer, tagValue>());
    }
    Map<Integer, tagValue> m = items.get(itemIndex);
    tagValue t = m.get(key(group, element));
    if (t == null) {
      t = new tagValue(group, element);
      // New elements take the dictionary VR. A VR of 0 means unknown, and it is then inferred
      // below.
      t.vrep = dicomParser.dict.getVR(group, element);
      m.put(key(group, element), t);
    }
    // The VR is inferred from the Java type only while it is unknown, so an existing VR stays even
    // if the value type changes. For example, Integer gives SL, while String or any unlisted type
    // gives LO.
    if (t.vrep == 0) {
      t.vrep = value instanceof byte[] ? tagValue.vrCode("OB")
          : value instanceof short[] ? tagValue.vrCode("OW")
          : value instanceof DicomData ? tagValue.vrCode("SQ")
          : value instanceof Integer ? tagValue.vrCode("SL")
          : value instanceof Long ? tagValue.vrCode("UL")
          : value instanceof Float ? tagValue.vrCode("FL")
          : value instanceof Double ? tagValue.vrCode("FD") : tagValue.vrCode("LO");
    }
    t.value = value;
  }

  /** The tags of item 0 as {group, element} pairs in tag order. */
  public int[][] getTagList() {
    List<int[]> l = new ArrayList<int[]>();
    if (dicomObject != null) {
      Enumeration en = dicomObject.enumerateVRs(false);
      while (en.hasMoreElements()) {
        TagValue tv = (TagValue) en.nextElement();
        l.add(new int[] {tv.getGroup(), tv.getElement()});
      }
    } else if (!items.isEmpty()) {
      for (Integer k : items.get(0).keySet()) {
        // Splits the key back into group and element. The >>> shift and the mask undo the sign of
        // keys for groups from 0x8000 up.
        l.add(new int[] {(k >>> 16) & 0xffff, k & 0xffff});
      }
    }
    return l.toArray(new int[l.size()][]);
  }
}
