package com.ge.med.terra.xpv.util;

import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.util.dicom.PersonName;

/**
 * Wraps a DMObject for display, where level picks what it shows: 0 patient name, 1 exam, 2 series,
 * anything else image.
 */
public class DMWrap {

  public DMObject dmo;

  public int level;

  public int numFrame;
  public int firstDisplayedFrame;
  public int lastDisplayedFrame;

  public boolean loaded = false;
  public boolean displayed = false;

  public DMWrap() {

  }

  public DMWrap(DMObject o, int level) {
    dmo = o;
    this.level = level;
    numFrame = 0;
    lastDisplayedFrame = 0;
    firstDisplayedFrame = 0;
  }


  public int getNumFrame() {
    return numFrame;
  }


  public void setNumFrame(int num) {
    numFrame = num;
  }

  /**
   * Bare value for the chosen level. When level is 0 and the name is absent it falls through to the
   * image branch. Series and image values that do not parse as an int become "0", e.g. "12a" gives
   * "0".
   */
  public String toNum() {
    if (dmo == null) {
      return "...";
    }
    if ((level == 0) && (dmo.getValue(0x10, 0x10) != null)) { // patient name
      return PersonName.toFormattedString(dmo.getValue(0x10, 0x10).toString());
    } else if (level == 1) {
      if (dmo.getValue(0x20, 0x10) != null) { // exam num
        return PersonName.toFormattedString(dmo.getValue(0x20, 0x10).toString());
      } else {
        return "0";
      }
    } else if (level == 2) {
      String str = "0";
      if (dmo.getValue(0x20, 0x11) != null) { // series num
        str = dmo.getValue(0x20, 0x11).toString();
      }
      try {
        Integer.parseInt(str.toString());
      } catch (NumberFormatException nfe) {
        str = "0";
      }
      return str;
    } else {
      String str = "0";
      if (dmo.getValue(0x20, 0x13) != null) {  // image num
        str = dmo.getValue(0x20, 0x13).toString();
      }
      try {
        Integer.parseInt(str.toString());
      } catch (NumberFormatException nfe) {
        str = "0";
      }
      return str;
    }

  }

  /**
   * Like toNum but with an "ex", "se" or "im" prefix, and a "[PR]" or "[PT]" suffix for series and
   * images when the modality contains that text. PR is checked first, so "PR" wins when both
   * occur. A null modality throws NullPointerException.
   */
  public String toString() {
    String retVal = "";
    if (dmo == null) {
      return "...";
    }
    if ((level == 0) && (dmo.getValue(0x10, 0x10) != null)) { // patient name
      return PersonName.toFormattedString(dmo.getValue(0x10, 0x10).toString());
    } else if (level == 1) {
      if (dmo.getValue(0x20, 0x10) != null) { // exam num
        String str = dmo.getValue(0x20, 0x10).toString();
        retVal = PersonName.toFormattedString(str);
        retVal = "ex" + retVal;
        return retVal;
      } else {
        return "ex0";
      }
    } else if (level == 2) {
      String str = "0";
      if (dmo.getValue(0x20, 0x11) != null) { // series num
        str = dmo.getValue(0x20, 0x11).toString();
      }
      try {
        Integer.parseInt(str.toString());
      } catch (NumberFormatException nfe) {
        str = "0";
      }

      str = "se" + str;
      String modality = (String) dmo.getValue(0x08, 0x60);
      if (modality.lastIndexOf("PR") >= 0) {
        str += "[PR]";
      } else {
        if (modality.lastIndexOf("PT") >= 0) {
          str += "[PT]";
        }
      }

      return str;
    } else {
      String str = "0";
      if (dmo.getValue(0x20, 0x13) != null) { // image number
        str = dmo.getValue(0x20, 0x13).toString();
      }
      try {
        Integer.parseInt(str.toString());
      } catch (NumberFormatException nfe) {
        str = "0";
      }

      str = "im" + str;
      String modality = (String) dmo.getValue(0x08, 0x60);
      if (modality.lastIndexOf("PR") >= 0) {
        str += "[PR]";
      } else {
        if (modality.lastIndexOf("PT") >= 0) {
          str += "[PT]";
        }
      }

      return str;
    }
  }
}
