/*
 * Exposes a slider UI's thumb and track geometry, value-to-pixel mapping, and a cine-mode switch.
 */
package com.ge.med.cse.cvf.laf;

import java.awt.Rectangle;

public interface AbstractNumberedThumSliderUI {
	
	Rectangle getThumbRect();
	
	Rectangle getTrackRect();

    int xPositionForValue(int i);
    
    int yPositionForValue(int i);
    
    public int getTrackWidth();
    
    public void enableCineSlider(boolean cineSldr);
}
