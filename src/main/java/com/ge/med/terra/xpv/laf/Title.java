/*
 * Read and write access to a border's title text and title color.
 */
package com.ge.med.terra.xpv.laf;

import java.awt.Color;

public interface Title
{
  String getTitle();
  void setTitle(String t);
  void setTitleColor(Color c);
  Color getTitleColor();
}
