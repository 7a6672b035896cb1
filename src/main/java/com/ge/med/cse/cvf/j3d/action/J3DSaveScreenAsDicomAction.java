/*
 * Saves the whole screen that holds the selected viewport as DICOM, or saves just that viewport's
 * image when no selection-capable screen encloses it.
 */
package com.ge.med.cse.cvf.j3d.action;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.saveimage.XpSaveUtil;
import com.ge.med.idc.SelectionCapable;
import com.ge.med.terra.jami.XpViewport;
import com.ge.med.terra.jami.j3d.T3DViewport;
import com.ge.med.terra.xpv.base.XPscreen;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.SwingUtilities;

/**
 * A simple action to save the screen as dicom
 * 
 */
public class J3DSaveScreenAsDicomAction extends BaseAction {

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ge.med.cse.cvf.base.BaseAction#getName()
	 */
	@Override
	protected String getName() {
		return "J3DSaveScreenAsDicomAction";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ge.med.cse.cvf.base.BaseAction#configure()
	 */
	@Override
	protected void configure() {
		super.configure();
		this.putValue(Action.NAME, "Save Screen");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ge.med.cse.cvf.base.BaseAction#
	 * actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		Component viewport = findSelectedViewportByClass(XpViewport.class);
		Component saveFrame = viewport;
		// With no viewport selected the ancestor search is skipped, so both checks below fail and
		// nothing is saved.
		if (saveFrame != null) {
			saveFrame = SwingUtilities.getAncestorOfClass(XPscreen.class,
					saveFrame);
		}
		// getAncestorOfClass returns only an XPscreen or null, so the cast holds; a screen without
		// selection support drops through to the single-viewport case.
		if (saveFrame instanceof SelectionCapable) {
			XpSaveUtil.saveScreenAsDicom((XPscreen) saveFrame);
		} else if (viewport instanceof T3DViewport) {
			XpSaveUtil.saveAsDicom((T3DViewport) viewport);
		}
	}
}
