package com.ge.med.cse.cvf.j3d.action;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.idc.ViewTypeCapable;
import com.ge.med.cse.cvf.j3d.AbstractViewType;
import com.ge.med.cse.cvf.j3d.J3DViewport;
import com.ge.med.idc.Capable;
import com.ge.med.idc.Selectable;
import com.ge.med.terra.jami.XpViewport;
import com.ge.med.terra.jami.j3d.CubeTrackball;
import com.ge.med.terra.jami.j3d.T3DViewport;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.logging.Level;

/**
 * This class checks whether cube trackball is visible or not, then divert the logic to show or hide cube trackball for
 * 3D viewport based on selection
 * 
 */
public class J3DShowHideCubeTrackballAction extends BaseAction {
	protected static final String showActionName = "J3D_SHOW_CUBETB";
	protected static final String hideActionName = "J3D_HIDE_CUBETB";
	/**
	 * Static, so every instance shares the current name; reConfigure in one instance changes
	 * getName for all.
	 */
	protected static String actionName = hideActionName;
	/**
	 * True means the next click shows the trackball; reConfigure keeps this the inverse of the
	 * current visibility.
	 */
	protected boolean showCubeTrackball = true;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ge.med.cse.cvf.base.BaseAction#getName()
	 */
	@Override
	protected String getName() {
		return actionName;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ge.med.cse.cvf.base.BaseAction#
	 * actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			XpViewport port = findSelectedViewportByClass(T3DViewport.class);
			if (port instanceof ViewTypeCapable) {
				ViewTypeCapable ctCap = (ViewTypeCapable) port
						.getCapable(ViewTypeCapable.class.getName());

				// Only oblique controllable view types toggle the trackball
				ViewTypeCapable.ViewTypeActor vtActor = ctCap
						.getViewType(ctCap.getViewType());
				// Non-oblique view types leave both the trackball and the action name untouched.
				if (vtActor.isObliqueControllable()) {
					if (vtActor instanceof AbstractViewType) {
						AbstractViewType obType = (AbstractViewType) vtActor;
						if (!showCubeTrackball) {
							obType.hideTrackBall();
							reConfigure(false);
						} else {
							obType.showTrackBall();
							reConfigure(true);
						}
					}

				}
			}
		} catch (Exception exp) {
			this.getLogger().log(Level.WARNING,
					"Exception during show/hide orientation cube, stack trace {0}",
					new Object[] { exp });
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ge.med.cse.cvf.base.BaseAction#setCapable(com.ge.med.idc.Capable)
	 */
	@Override
	public void setCapable(Capable cap) {
		super.setCapable(cap);
		// Each J3DViewport registers the listener on every setCapable call, so repeated calls add
		// duplicate listeners.
		XpViewport[] port = findViewportsByClass(T3DViewport.class);
		if (port != null) {
			for (int i = 0; i < port.length; i++) {
				if (port[i] instanceof J3DViewport) {
					// Sets the initial action name from the current trackball state before any
					// selection event arrives.
					config(port[i]);
					Selectable selectable = (Selectable) port[i]
							.getCapable(Selectable.class.getName());
					selectable.addPropertyChangeListener(
							"COMPONENT_SELECTED", selListener);
				}
			}
		}
	}

	// Listener to listen selection event on viewport
	transient PropertyChangeListener selListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
			// Only selection, not deselection, updates the action name; a null new value would
			// throw here.
			if (evt.getNewValue().toString().equals("true")) {
				if (evt.getSource() instanceof J3DViewport
						&& evt.getSource() instanceof ViewTypeCapable) {
					ViewTypeCapable ctCap = (ViewTypeCapable) ((Capable) evt
							.getSource())
							.getCapable(ViewTypeCapable.class.getName());
					ViewTypeCapable.ViewTypeActor vtActor = ctCap
							.getViewType(ctCap.getViewType());
					if (vtActor.isObliqueControllable()) {
						reConfigure(isTrackBallVisible((J3DViewport) evt
								.getSource()));
					}
				}
			}
		}
	};

	/**
	 * Early selection of viewport
	 * 
	 * @param port
	 */
	private void config(XpViewport port) {
		if (port instanceof J3DViewport && port instanceof ViewTypeCapable) {
			ViewTypeCapable ctCap = (ViewTypeCapable) port
					.getCapable(ViewTypeCapable.class.getName());
			ViewTypeCapable.ViewTypeActor vtActor = ctCap.getViewType(ctCap
					.getViewType());
			if (vtActor.isObliqueControllable()) {
				reConfigure(isTrackBallVisible((J3DViewport) port));
			}
		}
	}

	/**
	 * This method is to check whether Cube TrackBall is visible or not for 3D Viewport
	 * 
	 * @return true if model is visible else false.
	 */
	private boolean isTrackBallVisible(J3DViewport t3dport) {
		if (t3dport == null) { // This is for safe side
			return false;
		}
		// The trackball is found as a child component of the 3D component; the first CubeTrackball
		// wins.
		Component[] comps = t3dport.getT3DComponent().getComponents();
		CubeTrackball trackBall = null;
		for (int i = 0; i < comps.length; i++) {
			if (comps[i] instanceof CubeTrackball) {
				trackBall = (CubeTrackball) comps[i];
				break;
			}
		}
		if (trackBall == null) { // This is for safe side
			return false;
		}
		return trackBall.isVisible();

	}

	/*
	 * This is utility code to reconfigure the action after hiding orientation cube.
	 */
	protected void reConfigure(boolean bol) {
		// Visible trackball means the next action hides it, so the flag is the inverse of bol and
		// the name becomes the hide name.
		showCubeTrackball = !bol;
		actionName = bol ? hideActionName : showActionName;
		// Re-running the base configuration picks up the new name from getName.
		super.configure();
	}

}
