/*
 * Keeps the zoom factor of linked viewports equal: each connected PanZoomCapable viewport gets one
 * shared listener on "zoom", and a change reported by one port is copied to the others.
 * Propagation can be limited to selected ports through a flag read once at construction. Listeners
 * stay attached while copying; the equality check keeps the copying from looping.
 */
package com.ge.med.cse.cvf.base;

import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.idc.Capable;
import com.ge.med.idc.PanZoomCapable;
import com.ge.med.idc.Selectable;
import com.ge.med.idc.SelectionCapable;
import com.ge.med.terra.jami.XpViewport;
import com.ge.med.terra.jami.XpViewportDirector;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

public class XpZoomLinkDirector implements XpViewportDirector {

	protected ArrayList<PanZoomCapable> portList = new ArrayList<PanZoomCapable>();

	private ZoomPropertyChangeListener listener = new ZoomPropertyChangeListener(this);

	protected boolean propOnSelectedPorts = false;

	public XpZoomLinkDirector() {
		// Only "true" in any letter case turns selection-only mode on; the "false" default links
		// all ports.
		String str = CvPropertiesManager.getProperty("cvf.zoomlinkdirector.onSelection", "false");
		propOnSelectedPorts = Boolean.valueOf(str);
	}

	@Override
	public void connectViewport(XpViewport viewport) {
		if (!portList.contains(viewport)) {
			if (viewport instanceof PanZoomCapable) {
				portList.add((PanZoomCapable) viewport);
				viewport.addPropertyChangeListener("zoom", listener);
			}
		}
	}

	@Override
	public void disconnectAllViewports() {
		for (int i = 0; i < portList.size(); i++) {
			PanZoomCapable port = portList.get(i);
			port.removePropertyChangeListener("zoom", listener);
		}
		portList.clear();
	}

	@Override
	public void disconnectViewport(XpViewport viewport) {
		if (portList.contains(viewport)) {
			portList.remove(viewport);
			viewport.removePropertyChangeListener("zoom", listener);
		}
	}

	protected void notifyZoom(double zoom, Object src) {
		for (int i = 0; i < portList.size(); i++) {
			PanZoomCapable port = portList.get(i);
			// The source is skipped, and with the flag set any unselected port is skipped as well.
			if (!port.equals(src) && (!propOnSelectedPorts || isSelectedPort(port))) {
				// Exact double comparison: zoom 2.0 arriving leaves a port at 2.0 untouched, so an
				// event it raises finds all ports matching and stops.
				if (port.getZoom() != zoom) {
					port.setZoom(zoom);
				}
			}
		}
	}

	protected boolean isSelectedPort(Capable cap) {
		// A null port counts as unselected.
		if (cap == null)
			return false;
		if (cap instanceof SelectionCapable)
			return ((SelectionCapable) cap).getComponentSelection() != -1;
		if (cap instanceof Selectable)
			return ((Selectable) cap).isSelected();
		return false;
	}

	private static class ZoomPropertyChangeListener implements PropertyChangeListener {
		XpZoomLinkDirector adaptee;

		public ZoomPropertyChangeListener(XpZoomLinkDirector adaptee) {
			this.adaptee = adaptee;
		}

		public void propertyChange(PropertyChangeEvent evt) {
			// The event's new value is unboxed, so it must be a Double.
			double zoom = ((Double) evt.getNewValue()).doubleValue();
			adaptee.notifyZoom(zoom, evt.getSource());
		}
	}

}
