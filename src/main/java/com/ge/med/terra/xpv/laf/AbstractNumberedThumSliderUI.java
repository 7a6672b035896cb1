/*
 * Slider UI geometry: thumb and track bounds, value-to-pixel positions, track width.
 */
package com.ge.med.terra.xpv.laf;

import java.awt.Rectangle;

public interface AbstractNumberedThumSliderUI
{
  Rectangle getThumbRect();
  Rectangle getTrackRect();
  int xPositionForValue(int value);
  int yPositionForValue(int value);
  int getTrackWidth();
}
