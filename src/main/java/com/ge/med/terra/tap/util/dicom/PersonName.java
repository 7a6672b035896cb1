package com.ge.med.terra.tap.util.dicom;

/** DICOM person names (PN): "Family^Given^Middle^Prefix^Suffix", optionally with "=" groups. */
public final class PersonName {
  private PersonName() {
  }

  /**
   * Formats the first (alphabetic) component group for display: "Prefix Family, Given Middle,
   * Suffix", leaving out empty parts. Text without "^" is returned trimmed as it is.
   */
  public static String toFormattedString(String pn) {
    if (pn == null) {
      return null;
    }
    // "=" separates component groups. The first group is used, or the second when the first is
    // blank, so "=Doe^John=x" gives "Doe, John".
    String group = pn;
    int eq = group.indexOf('=');
    if (eq >= 0) {
      group = group.substring(0, eq);
      if (group.trim().length() == 0) {
        group = pn.substring(eq + 1);
        int eq2 = group.indexOf('=');
        if (eq2 >= 0) {
          group = group.substring(0, eq2);
        }
      }
    }
    if (group.indexOf('^') < 0) {
      return group.trim();
    }
    // The -1 limit keeps empty components, and part() gives "" for missing ones.
    String[] c = group.split("\\^", -1);
    String family = part(c, 0);
    String given = part(c, 1);
    String middle = part(c, 2);
    String prefix = part(c, 3);
    String suffix = part(c, 4);
    // For example, "Doe^John^Q^Dr^Jr" gives "Dr Doe, John Q, Jr", and "^John" gives "John" with no
    // comma.
    StringBuilder b = new StringBuilder();
    if (prefix.length() > 0) {
      b.append(prefix).append(' ');
    }
    b.append(family);
    String first = (given + " " + middle).trim();
    if (first.length() > 0) {
      if (family.length() > 0) {
        b.append(", ");
      }
      b.append(first);
    }
    if (suffix.length() > 0) {
      b.append(", ").append(suffix);
    }
    return b.toString().trim();
  }

  private static String part(String[] c, int i) {
    return i < c.length ? c[i].trim() : "";
  }
}
