package com.ge.med.cse.cvf.controls;

import com.ge.med.terra.jami.XpImageMouseControls;

import java.awt.event.MouseEvent;

/**
 * Mouse mode that changes the window: a horizontal drag changes the width, a vertical
 * drag the level.
 * Installed for its mode from the MouseMenu.Controller properties.
 */
public class CvWindowLevelMouseController extends XpImageMouseControls {

	@Override
	protected boolean dragDispatch(MouseEvent e, double dx, double dy) {
		// Both drag deltas go to wwwl in one call, horizontal first.
		wwwl(dx, dy);
		return true;
	}
}
