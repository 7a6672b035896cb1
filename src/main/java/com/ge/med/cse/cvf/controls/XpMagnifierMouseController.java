/*
 * Shows a magnifier over a singular port's image while a mouse button is held. A press inside the
 * port adds the magnifier as the image component's first child and forwards the press to it; drags
 * inside the port are forwarded too; a release removes it and revalidates and repaints the port.
 * setTarget must first receive an XpSingularPort, or the port and magnifier stay null.
 */
package com.ge.med.cse.cvf.controls;

import com.ge.med.terra.jami.XpMagnifierVc;
import com.ge.med.terra.jami.XpMedicalImage2DVc;
import com.ge.med.terra.jami.XpSingularPort;
import com.ge.med.terra.xpv.mouseController.Xp2DViewerMouseController;

import java.awt.event.MouseEvent;

import javax.swing.JComponent;

/**
 * This controller uses the XpMagnifier component to apply the 
 * zoom at a mouse location in the viewport.
 *
 */
public class XpMagnifierMouseController extends Xp2DViewerMouseController {
	private XpSingularPort vp = null;
	private XpMagnifierVc magVc = null;
	
	@Override
	public void setTarget(JComponent jc) {
		if(jc instanceof XpSingularPort) {
			vp = (XpSingularPort)jc;
			XpMedicalImage2DVc image2DVc = vp.getMedicalImageVc();
			magVc = new XpMagnifierVc(image2DVc, 100.0, 100.0);
		}
	}

	
	@Override
	public void mousePressed(MouseEvent me) {
		// Buttons other than 1 to 3 fall back to the button-1 mask.
		magVc.setMouseMask(findButtonMask(me.getButton()));

		// The bounds test includes the edges, so x equal to the width still counts.
		if (me.getX() <= vp.getWidth() && me.getX() >= 0 && me.getY() <= vp.getHeight() && me.getY() >= 0) {
			vp.getMedicalImageVc().add(magVc, 0);
			vp.getMedicalImageVc().validate();
			magVc.getMouseListeners()[0].mousePressed(me);
		}
	}

	private int findButtonMask(int button) {
		switch (button) {
		case MouseEvent.BUTTON1:
			return MouseEvent.BUTTON1_MASK;
		case MouseEvent.BUTTON2:
			return MouseEvent.BUTTON2_MASK;
		case MouseEvent.BUTTON3:
			return MouseEvent.BUTTON3_MASK;
		}
		
		return MouseEvent.BUTTON1_MASK;
	}


	@Override
	public void mouseDragged(MouseEvent me) {
		if (me.getX() <= vp.getWidth() && me.getX() >= 0 && me.getY() <= vp.getHeight() && me.getY() >= 0) {
			magVc.getMouseMotionListeners()[0].mouseDragged(me);
		}
	}
	@Override
	public void mouseReleased(MouseEvent me) {
		// Runs on every release, even after a press outside the port.
		vp.getMedicalImageVc().remove(magVc);		
		magVc.getMouseListeners()[0].mouseReleased(me);
		vp.invalidate();
		vp.validate();
		vp.repaint();
	}
}
