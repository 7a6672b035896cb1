/*
 * Links window/level settings across viewports: each connected WindowLevelCapable viewport gets
 * one shared listener on both "winMin" and "winMax", and a change on either is answered by copying
 * the source port's current min and max to the other linked ports. Both bounds are read from the
 * source rather than from the event value, so whichever property fired, targets receive the full
 * pair. A flag read at construction can restrict copying to selected ports.
 */
package com.ge.med.cse.cvf.base;

import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.idc.Capable;
import com.ge.med.idc.Selectable;
import com.ge.med.idc.SelectionCapable;
import com.ge.med.idc.WindowLevelCapable;
import com.ge.med.terra.jami.XpViewport;
import com.ge.med.terra.jami.XpViewportDirector;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

public class XpWindowingLinkDirector implements XpViewportDirector {

	protected ArrayList<WindowLevelCapable> portList = new ArrayList<WindowLevelCapable>();

	private WindowingPropertyChangeListener listener = new WindowingPropertyChangeListener(this);

	protected boolean propOnSelectedPorts = false;

	public XpWindowingLinkDirector() {
		String str = CvPropertiesManager.getProperty("cvf.windowinglinkdirector.onSelection", "false");
		propOnSelectedPorts = Boolean.valueOf(str);
	}

	@Override
	public void connectViewport(XpViewport viewport) {
		// Duplicate connects are ignored, and viewports that are not WindowLevelCapable are never
		// added.
		if (!portList.contains(viewport)) {
			if (viewport instanceof WindowLevelCapable) {
				portList.add((WindowLevelCapable) viewport);
				viewport.addPropertyChangeListener("winMin", listener);
				viewport.addPropertyChangeListener("winMax", listener);
			}
		}
	}

	@Override
	public void disconnectAllViewports() {
		for (int i = 0; i < portList.size(); i++) {
			WindowLevelCapable port = portList.get(i);
			port.removePropertyChangeListener("winMin", listener);
			port.removePropertyChangeListener("winMax", listener);
		}
		portList.clear();
	}

	@Override
	public void disconnectViewport(XpViewport viewport) {
		if (portList.contains(viewport)) {
			// The list entry is removed before both listeners are detached; a viewport not in the
			// list is ignored.
			portList.remove(viewport);
			viewport.removePropertyChangeListener("winMin", listener);
			viewport.removePropertyChangeListener("winMax", listener);
		}
	}

	protected void notifyWindowing(Object src) {
		// The source must be a WindowLevelCapable; reading both bounds here means a winMin event
		// still carries the current winMax.
		double refmin = ((WindowLevelCapable) src).getWinMin();
		double refmax = ((WindowLevelCapable) src).getWinMax();

		for (int i = 0; i < portList.size(); i++) {
			WindowLevelCapable port = portList.get(i);
			if (!port.equals(src) && (!propOnSelectedPorts || isSelectedPort(port))) {
				// A port is updated when either bound differs, e.g. source 40/400 and port 40/300
				// gives setWinMinMax(40, 400); a port already at 40/400 is untouched, so any event
				// a target raises finds the others matching and goes no further.
				if (port.getWinMin() != refmin || port.getWinMax() != refmax) {
					port.setWinMinMax(refmin, refmax);
				}
			}
		}
	}

	protected boolean isSelectedPort(Capable cap) {
		if (cap == null)
			return false;
		if (cap instanceof SelectionCapable)
			return ((SelectionCapable) cap).getComponentSelection() != -1;
		if (cap instanceof Selectable)
			return ((Selectable) cap).isSelected();
		return false;
	}

	private static class WindowingPropertyChangeListener implements PropertyChangeListener {
		XpWindowingLinkDirector adaptee;

		public WindowingPropertyChangeListener(XpWindowingLinkDirector adaptee) {
			this.adaptee = adaptee;
		}

		public void propertyChange(PropertyChangeEvent evt) {
			adaptee.notifyWindowing(evt.getSource());
		}
	}

}
