package com.ge.med.cse.cvf.j3d.action;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.idc.Capable;
import com.ge.med.terra.jami.XpViewport;
import com.ge.med.terra.jami.j3d.Cursor3DVc;
import com.ge.med.terra.jami.j3d.T3DViewport;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.util.logging.Level;

/**
 * This class checks whether 3D cursor is visible or not, then divert the logic to show or hide 3D cursor for 3D
 * viewport based on selection
 * 
 */
public class J3DShowHideCursorAction extends BaseAction {
	protected static final String showActionName = "J3D_SHOW_CURSOR";
	protected static final String hideActionName = "J3D_HIDE_CURSOR";
	/**
	 * Shared across instances, so the label reflects whichever instance last called reConfigure.
	 */
	protected static String actionName = hideActionName;
	protected boolean show3dCursor = true;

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
			boolean j3dCursorVisibilityChanged = false;
			XpViewport[] port = findViewportsByClass(T3DViewport.class);
			for (int i = 0; i < port.length; i++) {
				if (port[i] instanceof T3DViewport) {
					Component[] comps = ((T3DViewport) port[i])
							.getT3DComponent().getComponents();
					// Safety check: nothing to toggle without components
					if (comps == null || comps.length == 0) {
						// Returns from the whole method, so later viewports are skipped and the
						// flag is not flipped even if earlier ones toggled.
						return;
					}
					// Toggle cursor in every 3D view.
					for (int j = 0; j < comps.length; j++) {
						if (comps[j] instanceof Cursor3DVc) {
							((Cursor3DVc) comps[j]).setVisible(!show3dCursor);
							((Cursor3DVc) comps[j]).repaint();
							j3dCursorVisibilityChanged = true;
						}
					}
				}
			}
			// Flag and name change only when at least one cursor was toggled, so both stay in step
			// with the cursors.
			if (j3dCursorVisibilityChanged) {
				reConfigure(!show3dCursor);
				show3dCursor = !show3dCursor;
			}
		} catch (Exception exp) {
			this.getLogger().log(Level.WARNING,
					"Exception during show/hide 3d cursor, stack trace {0}",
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
		XpViewport[] port = findViewportsByClass(T3DViewport.class);
		if (port != null) {
			for (int i = 0; i < port.length; i++) {
				if (port[i] instanceof T3DViewport) {
					((T3DViewport) port[i]).getT3DComponent()
							.addContainerListener(containerlistener);
				}
			}
		}
	}

	// Listener to listen adding or removing 3D cursor in 3D viewport
	transient ContainerListener containerlistener = new ContainerAdapter() {
		public void componentAdded(ContainerEvent evt) {
			Component c = evt.getChild();
			if (c instanceof Cursor3DVc) {
				// A newly added cursor resets the flag to its own visibility, so a later click
				// sets it to the opposite.
				show3dCursor = c.isVisible();
				reConfigure(c.isVisible());
			}
		}

		public void componentRemoved(ContainerEvent evt) {
			Component c = evt.getChild();
			if (c instanceof Cursor3DVc) {
				// After removal the flag and name are set as if the cursor's visibility were
				// inverted.
				show3dCursor = !(c.isVisible());
				reConfigure(!(c.isVisible()));
			}
		}
	};

	/*
	 * This is utility code to reconfigure the action after hiding 3D cursor.
	 */
	protected void reConfigure(boolean bol) {
		actionName = bol ? hideActionName : showActionName;
		super.configure();
	}

}
