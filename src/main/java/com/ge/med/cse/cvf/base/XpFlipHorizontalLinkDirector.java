/*
 * Keeps horizontal flipping in step across connected viewports: when one viewport reports
 * FLIP_HORIZONTAL with a true new value, the director calls flipHorizontal on each other connected
 * viewport, or only on selected ones if the onSelection property is "true". One shared listener is
 * attached to every connected viewport and forwards the event to notifyFlipHorizontal. During
 * propagation that listener is removed from all viewports and re-added afterwards, so the flips it
 * causes do not feed back into the director.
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

/** 
 * <p>The class is responsible for synchronizing the flipHorizontal of selected / specified XPViewport's.
 * <p>ie. specified applications can be synchronized.
 */
public class XpFlipHorizontalLinkDirector implements XpViewportDirector {
	/**
	 * Only XpPanZoomCapable viewports are kept, in connection order.
	 */
	protected ArrayList<XpPanZoomCapable> portList = new ArrayList<XpPanZoomCapable>();

    private FlipPropertyChangeListener listener = new FlipPropertyChangeListener(this);

	/**
	 * Read once from "cvf.fliphorizontallinkdirector.onSelection"; default false means every other
	 * port follows.
	 */
	protected boolean propOnSelectedPorts = false;

	public XpFlipHorizontalLinkDirector() {
		String str = CvPropertiesManager.getProperty(
				"cvf.fliphorizontallinkdirector.onSelection", "false");
		propOnSelectedPorts = Boolean.valueOf(str).booleanValue();
	}

	public void connectViewport(XpViewport viewport) {
		// Duplicates and viewports that are not XpPanZoomCapable are ignored and get no listener.
		if (!portList.contains(viewport) && (viewport instanceof XpPanZoomCapable)) {
			portList.add((XpPanZoomCapable)viewport);
			viewport.addPropertyChangeListener("FLIP_HORIZONTAL", listener);
		}

	}

	public void disconnectAllViewports() {
		for (int i = 0; i < portList.size(); i++) {
			XpPanZoomCapable port = portList.get(i);
			port.removePropertyChangeListener("FLIP_HORIZONTAL", listener);
		}
		portList.clear();
	}

	public void disconnectViewport(XpViewport viewport) {
		if (portList.contains(viewport)) {
			portList.remove(viewport);
			viewport.removePropertyChangeListener("FLIP_HORIZONTAL", listener);
		}
	}

	/**
	 * The source is skipped by equals; a false new value flips nothing, and only true triggers
	 * flipHorizontal on the other ports.
	 */
	protected void notifyFlipHorizontal(Boolean fh, Object src) {
		// Without detaching, each flipHorizontal on another port could fire FLIP_HORIZONTAL back
		// into this method and repeat the propagation.
		clearListeners();
		for (int i = 0; i < portList.size(); i++) {
			XpPanZoomCapable port = portList.get(i);
			if (!port.equals(src)) {
				if (propOnSelectedPorts) {
					if (!isSelectedPort(port)) {
						continue;
					}
				}
				if(fh.booleanValue()){
					port.flipHorizontal();
				}
			}
		}
		addListeners();
	}

	private void clearListeners(){
		for (int i = 0; i < portList.size(); i++) {
			XpViewport port = (XpViewport) portList.get(i);
			port.removePropertyChangeListener("FLIP_HORIZONTAL", listener);
		}
	}

	private void addListeners(){
		for (int i = 0; i < portList.size(); i++) {
			XpViewport port = (XpViewport) portList.get(i);
			port.addPropertyChangeListener("FLIP_HORIZONTAL", listener);
		}
	}
	
	/**
	 * SelectionCapable is checked first, with -1 meaning nothing selected; otherwise
	 * Selectable.isSelected decides, and anything else counts as unselected.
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

	/**
	 * Inner class for listeing to property change events for FLIP_HORIZONTAL
	 * 
	 */
	static private class FlipPropertyChangeListener implements PropertyChangeListener {
		/**
		 * Instance field to the parent director instance.
		 */
		XpFlipHorizontalLinkDirector adaptee;

		/**
		 * Constructor to connect listener to <code>XpFlipHorizontalLinkDirector</code> instance.
		 */
		public FlipPropertyChangeListener(XpFlipHorizontalLinkDirector adaptee) {
			this.adaptee = adaptee;
		}

		/**
		 * {@inheritDoc}
		 */
		public void propertyChange(PropertyChangeEvent evt) {
			// The new value is cast to Boolean, so the property must carry a Boolean.
			Boolean fh = (Boolean) evt.getNewValue();
			adaptee.notifyFlipHorizontal(fh, evt.getSource());
		}
	}	
	
	
}
