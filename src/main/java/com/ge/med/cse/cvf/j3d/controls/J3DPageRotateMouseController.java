package com.ge.med.cse.cvf.j3d.controls;

import com.ge.med.cse.cvf.idc.ViewTypeCapable;
import com.ge.med.cse.cvf.j3d.J3DViewport;
import com.ge.med.idc.Capable;
import com.ge.med.terra.jami.XpMouseController;
import com.ge.med.terra.jami.j3d.PagingMouseController;
import com.ge.med.terra.jami.j3d.T3DTrackball;

import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.event.MouseInputAdapter;

/**
 * Mouse controller that combines Page to Rotation capability.
 * 
 * Sets up a paging MC and a rotating MC. The view type of the target
 *   determines whether paging or rotating is used.
 *   
 * The controller is chosen when the mouse is pressed; the subsequent drag and
 *   release events are handled by the same MouseController as the press.
 **/
public class J3DPageRotateMouseController extends MouseInputAdapter implements XpMouseController {


	private PagingMouseController				pagingMC	  = new PagingMouseController();
	private T3DTrackball						j3dTrackBall  = new T3DTrackball();

	private ViewTypeCapable viewTypeCap = null;

	private XpMouseController					currentController = null;

	/**
	 * Targets without ViewTypeCapable leave the controllers unset, so later mouse events would
	 * dereference null.
	 */
	public void setTarget(JComponent vc) {
		if (vc instanceof ViewTypeCapable) {
			// The capability is looked up through Capable, so the target must implement both
			// interfaces.
			viewTypeCap = (ViewTypeCapable)((Capable) vc).getCapable(ViewTypeCapable.class.getName());

			String currentViewType = viewTypeCap.getViewType();
			j3dTrackBall.setTarget(vc);
			pagingMC.setTarget(vc);

			// 3D, VR and OBLIQUE views rotate with the trackball; every other view type pages.
			if (currentViewType.equals("3D") || 
				currentViewType.equals("VR") || 
				currentViewType.equals("OBLIQUE") ) {

				currentController = j3dTrackBall;

			} else {

				currentController = pagingMC;

			}

		}
	}
	
	/**
	 * The choice is made again on each press so drag and release go to the same controller as the
	 * press.
	 */
	public void mousePressed(MouseEvent e) {
		checkRotationAllowed();
		currentController.mousePressed(e);
	}
	
	//for oblique view the dynamic rotation mode is based on 3d lock.
	private void checkRotationAllowed() {
		// Only OBLIQUE can change mode after setTarget; its choice depends on the current lock
		// state, so it is checked per press.
		if (viewTypeCap.getViewType().equals("OBLIQUE")) {
			// This cast assumes the capability object for an oblique view is itself a J3DViewport.
			if (((J3DViewport) viewTypeCap).isViewTypeLocked()) {
				currentController = pagingMC;
			} else {
				currentController = j3dTrackBall;
			}
		}
	}
	
	public void mouseDragged(MouseEvent e) {
		currentController.mouseDragged(e);
	}

	public void mouseReleased(MouseEvent e) {
		currentController.mouseReleased(e);
	}

}
