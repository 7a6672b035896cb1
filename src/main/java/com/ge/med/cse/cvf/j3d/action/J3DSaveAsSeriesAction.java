package com.ge.med.cse.cvf.j3d.action;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.saveimage.XpSaveUtil;
import com.ge.med.terra.jami.XpViewport;
import com.ge.med.terra.jami.j3d.T3DViewport;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * A super simple action to save an image series as a DICOM series give you have the selected viewport.
 * 
 */
public class J3DSaveAsSeriesAction extends BaseAction {

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ge.med.cse.cvf.base.BaseAction#getName()
	 */
	@Override
	protected String getName() {
		return "J3DSaveAsSeriesAction";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ge.med.cse.cvf.base.BaseAction#configure()
	 */
	@Override
	protected void configure() {
		super.configure();
		// Action.NAME supplies the visible label for any component bound to this action.
		this.putValue(Action.NAME, "Save As Series");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ge.med.cse.cvf.base.BaseAction#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// A null result fails the instanceof test below, so the action does nothing without a
		// selected 3D viewport.
		XpViewport saveFrame = findSelectedViewportByClass(T3DViewport.class);
		if (saveFrame instanceof T3DViewport) {
			XpSaveUtil.saveAsSeries((T3DViewport) saveFrame);
		}
	}

}
