package com.ge.med.terra.tap.dm.dicomdir;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One level of the DICOMDIR hierarchy (PATIENT, STUDY, SERIES, IMAGE) with the record types met at
 * that level. Level names compare without regard to case.
 */
public class DirectoryEntityLevel {
  private static final List<String> LEVELS = Arrays.asList(Dicomdir.LEVEL_NAMES);

  private final String name;
  private final Map<String, DirectoryRecordType> types = new HashMap<String, DirectoryRecordType>();

  public DirectoryEntityLevel(String name) {
    this.name = name;
  }

  /** The record type of that name at this level, made with its default keys when first asked. */
  public synchronized DirectoryRecordType getDirectoryRecordType(String typeName) {
    // Trimmed and upper-cased, so " image" and "IMAGE" share one instance. Locale.ENGLISH keeps
    // the case mapping the same under any default locale.
    String key = typeName.trim().toUpperCase(Locale.ENGLISH);
    DirectoryRecordType t = types.get(key);
    if (t == null) {
      t = new DirectoryRecordType(key);
      types.put(key, t);
    }
    return t;
  }

  /** Index of a level: 0 for PATIENT to 3 for IMAGE; -1 for an unknown level. */
  public static int getIndex(String level) {
    if (level == null) {
      return -1;
    }
    // Unknown names give -1 from indexOf.
    return LEVELS.indexOf(level.trim().toUpperCase(Locale.ENGLISH));
  }

  /** The levels below the given one, nearest first. */
  public static List<String> getChildLevels(String level) {
    int i = getIndex(level);
    if (i < 0) {
      return new ArrayList<String>();
    }
    // A new list, so callers may change it without touching LEVELS.
    return new ArrayList<String>(LEVELS.subList(i + 1, LEVELS.size()));
  }

  /** The levels above the given one, top (PATIENT) first. */
  public static List<String> getParentLevels(String level) {
    int i = getIndex(level);
    if (i < 0) {
      return new ArrayList<String>();
    }
    return new ArrayList<String>(LEVELS.subList(0, i));
  }

  public String toString() {
    return name;
  }
}
