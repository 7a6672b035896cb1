/*
 * Keeps pan positions in step across connected PanZoomCapable viewports: when one fires a "pan"
 * change, its Point2D new value is copied with setPan to each other connected viewport, or only to
 * selected ones when "cvf.panlinkdirector.onSelection" is "true". A single shared listener
 * forwards every event to notifyPan. Listeners stay attached during propagation; a port already at
 * the new coordinates is not set again.
 */
package com.ge.med.cse.cvf.base;

import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.idc.Capable;
import com.ge.med.idc.PanZoomCapable;
import com.ge.med.idc.Selectable;
import com.ge.med.idc.SelectionCapable;
import com.ge.med.terra.jami.XpViewport;
import com.ge.med.terra.jami.XpViewportDirector;

import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

public class XpPanLinkDirector implements XpViewportDirector {
	/**
	 * Connected viewports in connection order; only PanZoomCapable ones are accepted.
	 */
	protected ArrayList<PanZoomCapable> portList = new ArrayList<PanZoomCapable>();

    private PanPropertyChangeListener listener = new PanPropertyChangeListener(this);

	protected boolean propOnSelectedPorts = false;

	public XpPanLinkDirector() {
		String str = CvPropertiesManager.getProperty(
				"cvf.panlinkdirector.onSelection", "false");
		propOnSelectedPorts = Boolean.valueOf(str).booleanValue();
	}

	public void connectViewport(XpViewport viewport) {
		// Duplicates and viewports that are not PanZoomCapable are ignored and get no listener.
		if (!portList.contains(viewport)&& (viewport instanceof PanZoomCapable)) {
			portList.add((PanZoomCapable)viewport);
			viewport.addPropertyChangeListener("pan", listener);
		}

	}

	public void disconnectAllViewports() {
		for (int i = 0; i < portList.size(); i++) {
			PanZoomCapable port = portList.get(i);
			port.removePropertyChangeListener("pan",listener);
		}
		portList.clear();
	}

	public void disconnectViewport(XpViewport viewport) {
		if (portList.contains(viewport)) {
			portList.remove(viewport);
			viewport.removePropertyChangeListener("pan",listener);
		}
	}

	/**
	 * The source viewport is skipped by equals; every other port is a candidate.
	 */
	protected void notifyPan(Point2D pan, Object src) {
		for (int i = 0; i < portList.size(); i++) {
			PanZoomCapable port = portList.get(i);
			if (!port.equals(src)) {
				if (propOnSelectedPorts) {
					if (!isSelectedPort(port)) {
						continue;
					}
				}
				// Exact double comparison: a port already at (10, 0) receiving (10, 0) is left
				// alone.
				if(port.getPanX() != pan.getX() || port.getPanY() != pan.getY()){
					port.setPan(pan.getX(), pan.getY());
				}
			}
		}
	}

	/**
	 * A SelectionCapable port counts as selected unless getComponentSelection is -1; otherwise
	 * Selectable.isSelected decides.
	 */
	protected boolean isSelectedPort(Capable cap){
		if(cap == null){
			return false;
		}
		if (cap instanceof SelectionCapable) {
			return ((SelectionCapable) cap).getComponentSelection() != -1;
		}
		if(cap instanceof Selectable){
			return ((Selectable)cap).isSelected();
		}
		return false;
	}

	static private class PanPropertyChangeListener implements PropertyChangeListener {
		XpPanLinkDirector adaptee;

		public PanPropertyChangeListener(XpPanLinkDirector adaptee) {
			this.adaptee = adaptee;
		}

		public void propertyChange(PropertyChangeEvent evt) {
			// The "pan" event's new value must be a Point2D.
			Point2D pan = (Point2D) evt.getNewValue();
			adaptee.notifyPan(pan, evt.getSource());
		}
	}	
	
	
}
