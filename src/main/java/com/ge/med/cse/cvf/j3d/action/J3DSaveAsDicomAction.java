/*
 * Saves the selected 3D viewport's image as DICOM when the action fires; configure gives it the
 * menu label "Save Image", and actionPerformed looks up the selected viewport and hands it to the
 * save utility.
 */
package com.ge.med.cse.cvf.j3d.action;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.saveimage.XpSaveUtil;
import com.ge.med.terra.jami.XpViewport;
import com.ge.med.terra.jami.j3d.T3DViewport;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * A simple action to save a j3d image as dicom
 * 
 */

public class J3DSaveAsDicomAction extends BaseAction {

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ge.med.cse.cvf.base.BaseAction#getName()
	 */
	@Override
	protected String getName() {
		return "J3DSaveAsDicomAction";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ge.med.cse.cvf.base.BaseAction#configure()
	 */
	@Override
	protected void configure() {
		super.configure();
		this.putValue(Action.NAME, "Save Image");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ge.med.cse.cvf.base.BaseAction#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		XpViewport saveFrame = findSelectedViewportByClass(T3DViewport.class);
		// When no 3D viewport is selected, the lookup may give null or another viewport type, and
		// then nothing is saved.
		if (saveFrame instanceof T3DViewport) {
			XpSaveUtil.saveAsDicom((T3DViewport) saveFrame);
		}
	}

}
