package com.ge.med.cse.cvf.controls;

import com.ge.med.terra.jami.XpImageMouseControls;

import java.awt.event.MouseEvent;

/**
 * Mouse mode that pans the image: the image follows the drag.
 * Installed for its mode from the MouseMenu.Controller properties.
 */
public class CvPanMouseController extends XpImageMouseControls {

	@Override
	protected boolean dragDispatch(MouseEvent e, double dx, double dy) {
		// Every drag is handled as a pan; the drag deltas are passed on unchanged.
		pan(dx, dy);
		return true;
	}
}
