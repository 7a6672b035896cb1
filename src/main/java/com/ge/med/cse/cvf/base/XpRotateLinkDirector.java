/*
 * Keeps the rotation of a group of viewports in step: each connected viewport that is an
 * XpPanZoomCapable gets one shared listener on its "ROTATE" property, and when one port fires, the
 * new angle is pushed to every other linked port. The port list and the single listener are shared
 * state, and connect and disconnect add or remove the list entry and the listener together. A flag
 * read once at construction can narrow propagation to selected ports only.
 */
package com.ge.med.cse.cvf.base;

import com.ge.med.cse.cvf.idc.XpPanZoomCapable;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.idc.Capable;
import com.ge.med.idc.Selectable;
import com.ge.med.idc.SelectionCapable;
import com.ge.med.terra.jami.XpViewport;
import com.ge.med.terra.jami.XpViewportDirector;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

public class XpRotateLinkDirector implements XpViewportDirector {

	protected ArrayList<XpPanZoomCapable> portList = new ArrayList<XpPanZoomCapable>();

	private RotatePropertyChangeListener listener = new RotatePropertyChangeListener(this);

	protected boolean propOnSelectedPorts = false;

	public XpRotateLinkDirector() {
		// Boolean.valueOf yields true only for "true" in any letter case; anything else, including
		// the "false" default, keeps propagation to all ports.
		String str = CvPropertiesManager.getProperty("cvf.rotatelinkdirector.onSelection", "false");
		propOnSelectedPorts = Boolean.valueOf(str);
	}

	@Override
	public void connectViewport(XpViewport viewport) {
		// Duplicate connects are ignored, and viewports that are not XpPanZoomCapable are never
		// added or listened to.
		if (!portList.contains(viewport)) {
			if (viewport instanceof XpPanZoomCapable) {
				portList.add((XpPanZoomCapable) viewport);
				viewport.addPropertyChangeListener("ROTATE", listener);
			}
		}
	}

	@Override
	public void disconnectAllViewports() {
		for (int i = 0; i < portList.size(); i++) {
			XpPanZoomCapable port = portList.get(i);
			port.removePropertyChangeListener("ROTATE", listener);
		}
		portList.clear();
	}

	@Override
	public void disconnectViewport(XpViewport viewport) {
		if (portList.contains(viewport)) {
			portList.remove(viewport);
			viewport.removePropertyChangeListener("ROTATE", listener);
		}
	}

	protected void notifyRotate(Double rotate, Object src) {
		// detach listeners so that propagated rotations do not re-trigger this method
		clearListeners();

		for (int i = 0; i < portList.size(); i++) {
			XpPanZoomCapable port = portList.get(i);
			// The source port is skipped because it already holds the angle; with
			// propOnSelectedPorts set, unselected ports are skipped too.
			if (!port.equals(src) && (!propOnSelectedPorts || isSelectedPort(port))) {
				// Only ports whose angle differs are set: with 90.0 arriving, a port already at
				// 90.0 is left alone.
				if (port.getRotate() != rotate.doubleValue()) {
					port.setRotate(rotate);
				}
			}
		}

		// The listener is reattached to every port still in the list, restoring linking after the
		// loop.
		addListeners();
	}

	private void clearListeners() {
		for (int i = 0; i < portList.size(); i++) {
			XpViewport port = (XpViewport) portList.get(i);
			port.removePropertyChangeListener("ROTATE", listener);
		}
	}

	private void addListeners() {
		for (int i = 0; i < portList.size(); i++) {
			XpViewport port = (XpViewport) portList.get(i);
			port.addPropertyChangeListener("ROTATE", listener);
		}
	}

	protected boolean isSelectedPort(Capable cap) {
		if (cap == null)
			return false;
		// SelectionCapable is tested before Selectable, so a port implementing both is judged by
		// getComponentSelection, where -1 means not selected.
		if (cap instanceof SelectionCapable)
			return ((SelectionCapable) cap).getComponentSelection() != -1;
		if (cap instanceof Selectable)
			return ((Selectable) cap).isSelected();
		return false;
	}

	private static class RotatePropertyChangeListener implements PropertyChangeListener {
		XpRotateLinkDirector adaptee;

		public RotatePropertyChangeListener(XpRotateLinkDirector adaptee) {
			this.adaptee = adaptee;
		}

		public void propertyChange(PropertyChangeEvent evt) {
			// The event's new value must be a Double for this cast to succeed.
			Double rotate = (Double) evt.getNewValue();
			adaptee.notifyRotate(rotate, evt.getSource());
		}
	}

}
