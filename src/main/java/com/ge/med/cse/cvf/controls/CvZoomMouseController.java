package com.ge.med.cse.cvf.controls;

import com.ge.med.terra.jami.XpImageMouseControls;

import java.awt.event.MouseEvent;

/**
 * Mouse mode that zooms the image: dragging up enlarges, dragging down shrinks.
 * Installed for its mode from the MouseMenu.Controller properties.
 */
public class CvZoomMouseController extends XpImageMouseControls {

	@Override
	protected boolean dragDispatch(MouseEvent e, double dx, double dy) {
		// Both drag deltas go to zoom, which decides the direction.
		zoom(dx, dy);
		return true;
	}
}
