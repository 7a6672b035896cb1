/*
 * Keeps vertical flipping in step across connected XpPanZoomCapable viewports: a FLIP_VERTICAL
 * change with a true new value on one viewport makes every other connected viewport call
 * flipVertical, or only selected ones when "cvf.flipverticallinkdirector.onSelection" is "true". A
 * single shared listener forwards events to notifyFlipVertical, which detaches that listener from
 * all viewports while flipping and reattaches it afterwards so the resulting flips are not
 * propagated again.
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

public class XpFlipVerticalLinkDirector implements XpViewportDirector {

	/**
	 * Connected viewports in connection order; only XpPanZoomCapable ones are accepted.
	 */
	protected ArrayList<XpPanZoomCapable> portList = new ArrayList<XpPanZoomCapable>();

    private FlipPropertyChangeListener listener = new FlipPropertyChangeListener(this);

	protected boolean propOnSelectedPorts = false;

	public XpFlipVerticalLinkDirector() {
		String str = CvPropertiesManager.getProperty(
				"cvf.flipverticallinkdirector.onSelection", "false");
		propOnSelectedPorts = Boolean.valueOf(str).booleanValue();
	}

	public void connectViewport(XpViewport viewport) {
		// A viewport already connected, or not XpPanZoomCapable, is ignored.
		if (!portList.contains(viewport)&& (viewport instanceof XpPanZoomCapable)) {
			portList.add((XpPanZoomCapable)viewport);
			viewport.addPropertyChangeListener("FLIP_VERTICAL", listener);
		}

	}

	public void disconnectAllViewports() {
		for (int i = 0; i < portList.size(); i++) {
			XpPanZoomCapable port = portList.get(i);
			port.removePropertyChangeListener("FLIP_VERTICAL",listener);
		}
		portList.clear();
	}

	public void disconnectViewport(XpViewport viewport) {
		if (portList.contains(viewport)) {
			portList.remove(viewport);
			viewport.removePropertyChangeListener("FLIP_VERTICAL",listener);
		}
	}

	/**
	 * A false new value changes nothing; the source viewport itself is skipped by equals.
	 */
	protected void notifyFlipVertical(Boolean fv, Object src) {
		// Detached first so flipVertical on other ports cannot re-enter this method.
		clearListeners();
		for (int i = 0; i < portList.size(); i++) {
			XpPanZoomCapable port = portList.get(i);
			if (!port.equals(src)) {
				if (propOnSelectedPorts) {
					if (!isSelectedPort(port)) {
						continue;
					}
				}
				if(fv.booleanValue()){
					port.flipVertical();
				}
			}
		}
		addListeners();
	}

	private void clearListeners(){
		for (int i = 0; i < portList.size(); i++) {
			XpViewport port = (XpViewport) portList.get(i);
			port.removePropertyChangeListener("FLIP_VERTICAL",listener);
		}
	}

	private void addListeners(){
		for (int i = 0; i < portList.size(); i++) {
			XpViewport port = (XpViewport) portList.get(i);
			port.addPropertyChangeListener("FLIP_VERTICAL", listener);
		}
	}
	
	/**
	 * SelectionCapable wins when both interfaces are present; -1 means no selection.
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

	static private class FlipPropertyChangeListener implements PropertyChangeListener {
		XpFlipVerticalLinkDirector adaptee;

		public FlipPropertyChangeListener(XpFlipVerticalLinkDirector adaptee) {
			this.adaptee = adaptee;
		}

		public void propertyChange(PropertyChangeEvent evt) {
			// The event's new value must be a Boolean.
			Boolean fv = (Boolean) evt.getNewValue();
			adaptee.notifyFlipVertical(fv, evt.getSource());
		}
	}	
	
	
}
