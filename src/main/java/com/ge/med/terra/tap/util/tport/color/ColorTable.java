package com.ge.med.terra.tap.util.tport.color;

import java.awt.Color;
import java.util.Locale;

/**
 * Built-in colour tables of 256 entries, each 0xRRGGBB: "gray", "inverse gray", "hot" (black, red,
 * yellow, white) and "rainbow" (blue to red through green).
 */
public final class ColorTable {
  private ColorTable() {
  }

  /** The table of that name (case ignored), or null for a name not known. */
  public static int[] getColorTable(String name) {
    if (name == null) {
      return null;
    }
    // ENGLISH locale, so lower-casing does not change with the default locale (the Turkish dotted
    // i).
    String n = name.trim().toLowerCase(Locale.ENGLISH);
    // A new array on every call, so callers may change it.
    int[] t = new int[256];
    if (n.equals("gray") || n.equals("grey") || n.equals("none")) {
      for (int i = 0; i < 256; i++) {
        // The same value in every channel, e.g. i = 128 gives 0x808080.
        t[i] = (i << 16) | (i << 8) | i;
      }
    } else if (n.equals("inverse gray") || n.equals("inverse grey")) {
      for (int i = 0; i < 256; i++) {
        int v = 255 - i;
        t[i] = (v << 16) | (v << 8) | v;
      }
    } else if (n.equals("hot") || n.equals("hot iron") || n.equals("hotiron")) {
      for (int i = 0; i < 256; i++) {
        // Red rises over the first third, green over the second and blue over the last. Example: i
        // = 100 gives r 255, g 45, b 0.
        int r = Math.min(255, i * 3);
        int g = Math.min(255, Math.max(0, i * 3 - 255));
        int b = Math.min(255, Math.max(0, i * 3 - 510));
        t[i] = (r << 16) | (g << 8) | b;
      }
    } else if (n.equals("rainbow") || n.equals("spectrum")) {
      for (int i = 0; i < 256; i++) {
        // hue from blue (240 degrees) down to red (0)
        float hue = (1f - i / 255f) * (240f / 360f);
        // Entry 0 has brightness 0 and so is black. HSBtoRGB sets the alpha byte, and the mask
        // keeps only RRGGBB.
        t[i] = Color.HSBtoRGB(hue, 1f, i == 0 ? 0f : 1f) & 0xffffff;
      }
    } else {
      return null;
    }
    return t;
  }
}
