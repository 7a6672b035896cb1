/*
 * Overlays small reference-image viewports inside the components of a multi-component main
 * viewport and keeps them tied to it. postReferenceImage creates one ReferenceViewportWrapper per
 * component index. Each wrapper shows an image from the shared reference list and draws a slice
 * marker driven by a SourceViewportWrapper, which exposes the main viewport's frames as slices
 * offset by that component's index. disconnectViewport removes the ports and, once none remain on
 * screen, disposes them all and detaches the listeners. Pan, zoom, windowing and annotation calls
 * on the director are forwarded to the selected reference port or to every port. Render-attribute
 * changes are clamped, copied to all ports and re-fired on the main viewport.
 */
package com.ge.med.cse.cvf.crossref;

import com.ge.med.cse.cvf.controls.CvMouseControllerUtil;
import com.ge.med.cse.cvf.cpanels.XPDisplayPrefsUtils;
import com.ge.med.cse.cvf.idc.MouseModeCapable;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.cse.cvf.util.DicomUtils;
import com.ge.med.idc.Capable;
import com.ge.med.idc.FramePositioningCapable;
import com.ge.med.idc.PanZoomCapable;
import com.ge.med.idc.Selectable;
import com.ge.med.idc.SelectionCapable;
import com.ge.med.idc.WfPresetCapable;
import com.ge.med.idc.WindowLevelCapable;
import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.jami.XpCompositePort;
import com.ge.med.terra.jami.XpDicomObject;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.XpMedicalImage;
import com.ge.med.terra.jami.XpMouseController;
import com.ge.med.terra.jami.XpSingularPort;
import com.ge.med.terra.jami.XpSlice;
import com.ge.med.terra.jami.XpViewport;
import com.ge.med.terra.jami.annotation.XpAnnotationGenerator;
import com.ge.med.terra.jami.capable.AnnotCapable;
import com.ge.med.terra.jami.capable.FrameCapable;
import com.ge.med.terra.jami.capable.FrameOwner;
import com.ge.med.terra.jami.capable.SliceControlledCapable;
import com.ge.med.terra.jami.capable.SliceListener;
import com.ge.med.terra.jami.capable.SliceSourceCapable;
import com.ge.med.terra.jami.render.XpImageRenderAttributes;
import com.ge.med.terra.jami.render.XpImageRenderAttributesOwner;
import com.ge.med.terra.xpv.base.XPscreen;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * Presents every reference viewport of one main viewport as a single Capable object. Per-port
 * settings such as zoom, pan and window limits go to the currently selected reference port. Shared
 * settings such as rotation, flips, inversion and annotations go to all ports.
 */
public class XpReferenceImageDirector extends JComponent implements PanZoomCapable, WindowLevelCapable, FrameCapable,
        FramePositioningCapable, WfPresetCapable, XpImageRenderAttributesOwner, AnnotCapable, XpReferenceImageManager {

	/**
	 * The multi-component viewport being annotated; the constructor ensures it is
	 * SelectionCapable. disconnectViewport sets it to null once no wrapper remains, so nothing
	 * that dereferences it may run after that.
	 */
	private XpViewport mainvpRef = null;
	/**
	 * Maps the component index, written as a decimal String such as "0" or "2", to its
	 * ReferenceViewportWrapper. Being a HashMap, its iteration order is not index order, and that
	 * order decides which wrapper the "first entry" getters below read.
	 */
	private HashMap refvpMap = new HashMap();
	/**
	 * Component count of the main viewport, re-read on every post; disconnectViewport loops up to
	 * the last value stored.
	 */
	private int visualizercount = 1;
	/**
	 * Index into refimglist of the image shown by every reference port; wrappers reset it to 0
	 * whenever it is out of range at the moment they read it.
	 */
	private int refindex = 0;
	/**
	 * Slot i holds the slice dispatcher of the source wrapper for component i, padded with nulls;
	 * the FrameIndex listener feeds slot i the slice of frame FrameIndex+i.
	 */
	private List sliceListenerList = new ArrayList(); 

	/**
	 * Images offered as references; must hold at least one image before postReferenceImage builds
	 * a wrapper, because the wrapper constructor indexes it.
	 */
	private transient XpMedicalImage[] refimglist = null;
	/**
	 * When true, only the selected component, or components marked in a composite port, receive
	 * reference ports; when false, every component does.
	 */
	private boolean selectedMode = false;

	/**
	 * Consumed by the next postReferenceImage and reset there to -1, so it affects a single post
	 * only.
	 */
	private int subselection = -1; //used for multiple / single mode 

	/**
	 * Prevents a second registration of the three main-viewport listeners; removeListeners sets it
	 * back to false.
	 */
	protected boolean init = false;

	private static final Logger logger = Logger.getLogger(XpReferenceImageDirector.class.getName());

	/**
	 * Only records the viewport, mode and component count and hooks listeners; no reference port
	 * exists until postReferenceImage runs.
	 */
	public XpReferenceImageDirector(XpViewport vp, boolean selected) throws IllegalArgumentException {
		if (!(vp instanceof SelectionCapable))
			throw new IllegalArgumentException("Viewport is not Selection Capable.");
		mainvpRef = vp;
		selectedMode = selected;
		visualizercount = ((SelectionCapable) vp).getNumComponents();
		initListeners();
	}

	private void initListeners() {
		if (!init) {
			mainvpRef.addPropertyChangeListener("FrameIndex", mainvpListener);
			mainvpRef.addPropertyChangeListener("CONTENT_UPDATED", contentListener);
			mainvpRef.addPropertyChangeListener("ComponentSelection", selectionListener);
			init = true;
		}
	}

	/**
	 * Runs on each main-viewport frame change. In non-selected mode it first re-posts, which adds
	 * ports only if canPostRefImage passes. It then pushes to each dispatcher slot i the slice of
	 * frame index+i. Example: FrameIndex 10 with four slots sends frames 10, 11, 12 and 13,
	 * skipping any that reach getNumFrames and any empty slot.
	 */
	transient PropertyChangeListener mainvpListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent e) {
			if (e.getPropertyName().equals("FrameIndex")) {
				if (!selectedMode) {
					postReferenceImage(false);
				}
				Integer newIndex = (Integer)e.getNewValue(); 
				int index = newIndex.intValue();
				if (mainvpRef instanceof FrameCapable) {
					FrameCapable fpc = (FrameCapable)mainvpRef;
					for (int i=0; i<sliceListenerList.size(); i++) {
						// Stops the offset frame from running past the end; trailing components
						// near the last frame get no update.
						if (index+i < fpc.getNumFrames()) {
							XpImage img = fpc.getFrame(index+i);
							XpSlice xs = img.getSlice(); 
							SliceListener sl = (SliceListener)sliceListenerList.get(i);
							if (sl != null) sl.setActiveSlice(this, xs); 
						}
					}	
				}
			}		
		}		
	};

	/**
	 * Any change of component selection in the main viewport deselects every reference port, so
	 * the two kinds of selection never stay active together.
	 */
	transient PropertyChangeListener selectionListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
			clearRefVpSelection();
		}
	};

	/**
	 * Each wrapper is set unselected, which turns its border black and fires COMPONENT_UNSELECTED.
	 * The main viewport is then told through reference_vp_selection going from true to false.
	 */
	public void clearRefVpSelection() {
		// select none
		Iterator it = refvpMap.keySet().iterator();
		while (it.hasNext()) {
			ReferenceViewportWrapper r = (ReferenceViewportWrapper)refvpMap.get(it.next());
			r.setSelected(false);
		}
		mainvpRef.firePropertyChange("reference_vp_selection", true, false);
	}

	/**
	 * When the main viewport's content changes, each reference viewport is handed its source
	 * wrapper again, so the slice marker is bound anew against the current frames.
	 */
	transient PropertyChangeListener contentListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
			Iterator it = refvpMap.keySet().iterator();
			while (it.hasNext()) {
				ReferenceViewportWrapper r = (ReferenceViewportWrapper)refvpMap.get(it.next());
				if (r != null) {
					((XpReferenceImageViewport)r.getPort()).setSliceSourceCapable(r.getSourceViewport());
				}
			}
		}
	};

	/**
	 * Set when a new reference list replaces an earlier one; the next postReferenceImage reloads
	 * the image in every existing wrapper and then clears it.
	 */
	boolean refresh = false;

	/**
	 * Ports are not updated here. Only replacing a non-null list marks a refresh; the first list
	 * leaves refresh false.
	 */
	public void setReferenceImageList(XpMedicalImage[] rlist) {
		if (refimglist != null) refresh = true;
		refimglist = rlist;
	}

	/**
	 * Stores the index as given, without the wrap-around or refresh that setFrameIndex performs;
	 * an out-of-range value later becomes 0 when a wrapper reads it.
	 */
	public void setReferenceFrameIndex(int index) {
		refindex = index;		
	}

	public int getReferenceFrameIndex() {
		return refindex;
	}

	public boolean getCurrentMode() {
		return selectedMode;
	}

	/*
	 * subselection = -1, indicates no pending change
		subselection = 0, indicates all
		subselection = 1, indicates one
	 */
	public void updateMode(boolean selected) {
		// In non-selected mode the mode itself does not change; only a pending request is
		// recorded: true gives 1 (re-add the selected component's port on the next post), false
		// gives 0 (re-add every port visited). In selected mode the new flag is applied at once,
		// and 0 is queued so the next post re-adds every port it visits.
		if (!selectedMode) {
			if (selected) {
				subselection = 1;
			}
			else {
				subselection = 0;
			}
		}
		else {
			selectedMode = selected;
			subselection = 0;			
		}
	}

	/**
	 * Returns the first selected wrapper's viewport, or null when none is selected; most
	 * capability getters below then fall back to fixed defaults.
	 */
	public XpViewport getSelectedRefPort() {
		Iterator it = refvpMap.keySet().iterator();
		while (it.hasNext()) {
			ReferenceViewportWrapper r = (ReferenceViewportWrapper)refvpMap.get(it.next());		 
			if (r.isSelected()) {
				return r.getPort();
			}
		}
		return null;
	}

	/**
	 * Same search as getSelectedRefPort, but returns the component index of the selected wrapper,
	 * or -1.
	 */
	public int getSelectedRefPortIndex() {
		Iterator it = refvpMap.keySet().iterator();
		while (it.hasNext()) {
			ReferenceViewportWrapper r = (ReferenceViewportWrapper)refvpMap.get(it.next());		 
			if (r.isSelected()) {
				return r.getParentPortIndex();
			}
		}
		return -1;
	}

	/**
	 * Includes wrappers whose port is currently removed from the screen, since removal does not
	 * take a wrapper out of the map.
	 */
	public XpViewport[] getRefPorts() {
		XpViewport[] rports = new XpViewport[refvpMap.size()];
		int i = 0;
		Iterator it = refvpMap.keySet().iterator();
		while (it.hasNext()) {
			ReferenceViewportWrapper r = (ReferenceViewportWrapper)refvpMap.get(it.next());
			if (r != null) {
				rports[i] = r.getPort();
				i++;
			}
		}
		return rports;
	}

	/**
	 * Null when no wrapper was ever created for that component index.
	 */
	public XpViewport getRefPort(int index) {
		return (refvpMap.get(Integer.toString(index)) != null) 
		? ((ReferenceViewportWrapper)refvpMap.get(Integer.toString(index))).getPort()
				: null;
	}

	/**
	 * Clones only a port that is currently on screen, by cloning its content pane; otherwise null.
	 */
	public Component cloneRefPort(int index) {
		ReferenceViewportWrapper r = (ReferenceViewportWrapper)refvpMap.get(Integer.toString(index));
		if (r != null && r.added == true) {
			return (Component)((XpReferenceVpContentPane)r.getContentPane()).clone();
		}
		return null;
	}

	/**
	 * Clones the reference viewport of component portindex and binds its slice source to the
	 * matching port of destvp. That port is the component at the same index when destvp is
	 * SelectionCapable, or destvp itself when it is a singular port. The clone is placed in a new
	 * content pane. The pane is not entered in refvpMap, so disconnectViewport never removes it.
	 */
	public Component copyRefPortTo(XpViewport destvp, int portindex) {
		if (destvp == null) { 
			logger.log(Level.WARNING, "Destination viewport is null.");
			return null;
		}
		ReferenceViewportWrapper rvw = (ReferenceViewportWrapper)refvpMap.get(Integer.toString(portindex));
		if (rvw != null && rvw.isAdded()) {
			XpReferenceImageViewport rvp = (XpReferenceImageViewport)rvw.getPort().clone();
			XpSingularPort port = null;
			if (destvp instanceof SelectionCapable) {
				port = (XpSingularPort)((SelectionCapable)destvp).getViewportComponent(portindex);
			}
			else if (destvp instanceof XpSingularPort) {
				port = (XpSingularPort)destvp;				
			}
			else { 
				return null;
			}

			rvp.setSliceSourceCapable(port);
			XpReferenceVpContentPane contentpane = new XpReferenceVpContentPane();
			// Inserting at index 0 puts the pane first in the container's child order, which Swing
			// paints on top of the other children such as the image.
			port.getMedicalImageVc().add(contentpane, 0);
			contentpane.add(rvp);
			return contentpane;
		}
		return null;
	}

	/**
	 * True also when the map is empty, since no wrapper fails the check.
	 */
	public boolean isRefPortAllOn() {
		Iterator it = refvpMap.keySet().iterator();
		while (it.hasNext()) {
			ReferenceViewportWrapper r = (ReferenceViewportWrapper)refvpMap.get(it.next());		 
			if (!r.isAdded()) {
				return false;
			}
		}
		return true;
	}

	public boolean isRefPortOn(int portindex) {
		ReferenceViewportWrapper r = (ReferenceViewportWrapper)refvpMap.get(Integer.toString(portindex));
		if (r != null && r.isAdded()) {
			return true;
		}
		return false;
	}

	/**
	 * Selects the wrapper of portindex only if its port is on screen and deselects all others;
	 * each deselection fires COMPONENT_UNSELECTED even for wrappers that were already unselected.
	 */
	public void setRefVpSelection(int portindex) {
		Iterator it = refvpMap.keySet().iterator();
		while (it.hasNext()) {
			ReferenceViewportWrapper r = (ReferenceViewportWrapper)refvpMap.get(it.next());
			if (r.getParentPortIndex() == portindex && r.isAdded()) {
				r.setSelected(true);
			}
			else {
				r.setSelected(false);
			}
		}
	}

	/**
	 * Unless forced, posting needs canPostRefImage to pass on the main viewport. Components in
	 * scope that have no frame are skipped. A component without a wrapper gets one created and
	 * shown at once. An existing wrapper is re-added only as subselection requests, so with
	 * subselection -1 a port removed earlier stays off when frame changes trigger a re-post.
	 */
	public void postReferenceImage(boolean force) {
		if (!force && !canPostRefImage(mainvpRef)) {
			return;
		}
		visualizercount = ((SelectionCapable)mainvpRef).getNumComponents();
		for (int i = 0; i < visualizercount; i++) {
			// Scope rule. Example: in selected mode with four components and component 2 selected,
			// only i = 2 is visited, plus any index that the composite port reports with selection
			// value 1.
			if (!selectedMode || i == ((SelectionCapable)mainvpRef).getComponentSelection() ||
					(mainvpRef instanceof XpCompositePort && 
							((XpCompositePort)mainvpRef).getPortSelection(i) == 1 )) { 
				JComponent comp = ((SelectionCapable)mainvpRef).getViewportComponent(i);	    	
				if (comp instanceof FrameOwner && ((FrameOwner)comp).getFrame() == null) {
					continue;
				}
				ReferenceViewportWrapper rvw = (ReferenceViewportWrapper)refvpMap.get(Integer.toString(i));
				if (rvw == null) {
					SourceViewportWrapper s = new SourceViewportWrapper(i);
					ReferenceViewportWrapper r = new ReferenceViewportWrapper(s);
					refvpMap.put(Integer.toString(i), r);
					// A newly created wrapper is shown right away, whatever subselection holds.
					r.addPort();
				}
				else if (subselection == 1 && 
						(i == ((SelectionCapable)mainvpRef).getComponentSelection() ||
								(mainvpRef instanceof XpCompositePort && 
										((XpCompositePort)mainvpRef).getPortSelection(i) == 1 ))) {
					rvw.addPort();
				}
				else if (subselection == 0) {
					rvw.addPort();
				}
			}
		}
		// Clearing the request keeps later posts triggered by FrameIndex from re-adding ports that
		// were removed on purpose.
		subselection = -1;
		if (refresh) {
			Iterator it = refvpMap.keySet().iterator();
			while (it.hasNext()) {
				ReferenceViewportWrapper r = (ReferenceViewportWrapper)refvpMap.get(it.next());		 
				r.refreshImage();		 
			}
			refresh = false;
		}    	

		// notify the screen that reference viewports are shown
		XPscreen screen = (XPscreen)SwingUtilities.getAncestorOfClass(XPscreen.class, mainvpRef);
		// Only an XPscreen ancestor is notified; without one, no reference_viewport event is
		// fired.
		if (screen != null) {    	
			screen.firePropertyChange("reference_viewport", false, true);
		}		    	
		// validate lays out the content panes that were just inserted before the repaint.
		mainvpRef.validate();		
		mainvpRef.repaint();
	}

	/**
	 * Requires a FrameOwner with a current frame whose component 0 is at least 256 pixels wide and
	 * high; for example 300 by 200 fails. A FrameOwner is also cast to SelectionCapable here. Any
	 * viewport that is not a FrameOwner returns false, so only a forced post can add ports to it.
	 */
	public boolean canPostRefImage(XpViewport vp) {
		if (vp instanceof FrameOwner) {
			if (((FrameOwner)vp).getFrame() == null) {
				return false;
			}
			else if ((((SelectionCapable)vp).getViewportComponent(0).getWidth() < 256) ||
					((SelectionCapable)vp).getViewportComponent(0).getHeight() < 256) {
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * With selected false, every on-screen port up to visualizercount is removed and then
	 * everything is torn down. With selected true, only the ports of the selected component or
	 * components and the selected reference port are removed. Teardown then happens only if no
	 * port is left on screen.
	 */
	public void disconnectViewport(boolean selected) {
		int index = -1;
		for (int i = 0; i < visualizercount; i++) {
			if (!selected || i == ((SelectionCapable)mainvpRef).getComponentSelection() ||
					(mainvpRef instanceof XpCompositePort && 
							((XpCompositePort)mainvpRef).getPortSelection(i) == 1 )) {
				ReferenceViewportWrapper rvw = (ReferenceViewportWrapper)refvpMap.get(Integer.toString(i));
				if (rvw == null || !rvw.isAdded()) {
					continue;
				}
				rvw.removePort();
			}
			// Also removes the port whose reference viewport holds the selection, even when its
			// component is not the main selection; clicking a reference port sets the main
			// component selection to -1, so the first test alone would miss it.
			if (selected && isRefPortSelected()) {
				index = getSelectedRefPortIndex();
				if (i == index) {
					ReferenceViewportWrapper rvw = (ReferenceViewportWrapper)refvpMap.get(Integer.toString(i));
					if (rvw != null && rvw.isAdded()) {
						rvw.removePort();
					}
				}
			}
		}
		// Stays true only when no wrapper is on screen, and also for an empty map, which triggers
		// full teardown.
		boolean clear = true;
		Iterator it = refvpMap.keySet().iterator();
		while (it.hasNext()) {

			ReferenceViewportWrapper r = (ReferenceViewportWrapper)refvpMap.get(it.next());		 
			if (r.isAdded()) clear = false;
			if (clear == false) break;
		}
		if (!selected ||  clear) {
			it = refvpMap.keySet().iterator();
			while (it.hasNext()) {
				ReferenceViewportWrapper r = (ReferenceViewportWrapper)refvpMap.get(it.next());		 
				// A wrapper's dispose acts only on wrappers that are not on screen; it releases
				// the viewport and the source wrapper's slice listeners.
				r.dispose();
			}
			refvpMap.clear();
			removeListeners();
			
			// Stored as the String "false" rather than a Boolean; readers of this client property
			// must compare strings.
			mainvpRef.putClientProperty("reference_viewport", "false");
			
			// notify the screen that reference viewports are gone
			XPscreen screen = (XPscreen)SwingUtilities.getAncestorOfClass(XPscreen.class, mainvpRef);
			if (screen != null) {        	
				screen.firePropertyChange("reference_viewport", true, false);
			}

			// Dropping the list means a new list must be supplied before ports can be built again.
			refimglist = null;
		}

		refresh = false;		
		mainvpRef.validate();		
		mainvpRef.repaint();
		// mainvpRef becomes null only when the map is empty, which follows full teardown or a
		// director that never posted.
		if (refvpMap.size() == 0) {
			mainvpRef = null;
		}		
	}

	public boolean isRefPortSelected() {
		Iterator it = refvpMap.keySet().iterator();
		while (it.hasNext()) {
			ReferenceViewportWrapper r = (ReferenceViewportWrapper)refvpMap.get(it.next());		 
			if (r.isSelected()) {
				return true;
			}
		}		
		return false;
	}

	/**
	 * Besides unhooking the three listeners, it empties the slice dispatcher slots and resets init
	 * so that initListeners could register them again.
	 */
	private void removeListeners() {
		mainvpRef.removePropertyChangeListener("FrameIndex", mainvpListener);
		mainvpRef.removePropertyChangeListener("CONTENT_UPDATED", contentListener);
		mainvpRef.removePropertyChangeListener("ComponentSelection", selectionListener);
		sliceListenerList.clear();
		init = false;				
	}

	/**
	 * Counts wrappers, including those whose port is currently removed.
	 */
	public int getReferencePortCount() {
		return refvpMap.size();
	}

	/**
	 * Acts as the slice source for the reference viewport of one component. Slice i is the main
	 * viewport's frame i, and the active slice is frame FrameIndex+index. Slice listeners
	 * registered through it are kept in slList and served by the one dispatcher, svwsl, which it
	 * places in sliceListenerList at position index.
	 */
	class SourceViewportWrapper implements SliceControlledCapable {
		private int index;

		public SourceViewportWrapper(int idx) {
			index = idx;
		} 

		public int getPortIndex() {
			return index;
		}

		/**
		 * Falls back to zero slices when the main viewport is not FrameCapable.
		 */
		public int getNumSlices() {
			return ((mainvpRef instanceof FrameCapable))
			? ((FrameCapable)mainvpRef).getNumFrames() : 0;
		}

		public XpSlice getSlice(int idx) {
			return (mainvpRef instanceof FrameCapable)
			? ((FrameCapable)mainvpRef).getFrame(idx).getSlice() : null;
		}

		/**
		 * Builds the array afresh on each call, one slice per frame; null when the main viewport
		 * is not FrameCapable.
		 */
		public XpSlice[] getSlices() {
			if (mainvpRef instanceof FrameCapable) {
				FrameCapable fpc = (FrameCapable)mainvpRef;
				int num = fpc.getNumFrames();
				XpSlice[] slices = new XpSlice[num];
				for (int i=0; i< num; i++) {
					slices[i] = fpc.getFrame(i).getSlice();
				}
				return slices;
			}
			return null;
		}

		/**
		 * Null when the offset index runs past the last frame, when the viewport lacks either
		 * capability, or after mainvpRef has been set to null.
		 */
		public XpSlice getActiveSlice() {
			XpSlice slice = null;
			if (mainvpRef != null && mainvpRef instanceof FrameCapable
					&& mainvpRef instanceof FramePositioningCapable) {
				int idx = getActiveSliceIndex();
				if (idx != -1) {
					XpImage img = ((FrameCapable)mainvpRef).getFrame(idx);
					slice = img.getSlice();
				}  	
			}
			return slice;
		}

		/**
		 * Picks the frame whose slice lies nearest to the upper-left corner point of the given
		 * slice; on equal distances the earliest frame wins. The choice is then applied through
		 * setActiveSliceIndex, which removes the component offset. Example: for component 2, a
		 * nearest frame of 7 sets the main FrameIndex to 5.
		 */
		public void setActiveSlice(XpSlice slice) {
			if (mainvpRef != null) {
				if (mainvpRef instanceof FrameCapable
						&& mainvpRef instanceof FramePositioningCapable) {
					int closestIdx = 0;
					double closestDist = Double.MAX_VALUE;
					CPoint ul = slice.ul;
					int nFrames = ((FrameCapable)mainvpRef).getNumFrames();
					for (int i=0; i<nFrames; i++) {
						XpImage image = ((FrameCapable)mainvpRef).getFrame(i);
						XpSlice miSlice = image.getSlice(); 
						double dist = miSlice.getPointToSliceDistance(ul);
						if (dist < closestDist) {
							closestDist = dist;
							closestIdx = i;
						}
					} 
					setActiveSliceIndex(closestIdx);
				}
				mainvpRef.repaint();
			}
		}

		/**
		 * Adds the component offset to the main frame index. Example: FrameIndex 10, index 2 and
		 * 20 frames give 12; FrameIndex 18 gives 20, which is not below 20, so -1.
		 */
		public int getActiveSliceIndex() {
			if (mainvpRef != null && mainvpRef instanceof FramePositioningCapable) {
				FramePositioningCapable fpc = (FramePositioningCapable)mainvpRef;
				int idx = fpc.getFrameIndex();
				if (idx+index < fpc.getNumFrames()) { 
					return idx+index;
				}
			}
			return -1;
		}

		/**
		 * Subtracts the offset and passes the result as is, so sliceIndex 0 for component 2
		 * requests frame index -2 from the main viewport.
		 */
		public void setActiveSliceIndex(int sliceIndex) {
			if (mainvpRef instanceof FramePositioningCapable) {
				((FramePositioningCapable)mainvpRef).setFrameIndex(sliceIndex - index);
			}
			mainvpRef.repaint();
		}

		/**
		 * On first use it pads sliceListenerList with nulls up to slot index and places the
		 * dispatcher there; for index 2 on an empty list this gives [null, null, svwsl]. The
		 * listener itself is appended to slList, and the same listener added twice is notified
		 * twice. Exceptions are printed rather than thrown.
		 */
		public void addSliceListener(SliceListener sl) {
			try {
				if (!sliceListenerList.contains(svwsl)) {
					while (sliceListenerList.size() <= index) {
						sliceListenerList.add(null);
					}
					sliceListenerList.set(index, svwsl);		
				}
				slList.add(sl);		
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		/**
		 * Also unregisters the listener from the main viewport when that viewport is a slice
		 * source. Once slList is empty, the dispatcher is removed from the shared list by object
		 * identity.
		 */
		public void removeSliceListener(SliceListener sl) {
			if (mainvpRef != null && mainvpRef instanceof SliceSourceCapable) { 
				((SliceSourceCapable)	mainvpRef).removeSliceListener(sl);				
			}					
			slList.remove(sl);
			if (slList.size() == 0) {
				sliceListenerList.remove(svwsl);				
			}
		}

		private List slList = new ArrayList();
		/**
		 * Forwards each slice update to every listener in slList in order, skipping nulls; an
		 * exception from one listener is printed and ends delivery to the rest for that update.
		 */
		SliceListener svwsl = new SliceListener() {
			public void setActiveSlice(Object arg0, XpSlice slice) {
				try {
					for (int i=0; i<slList.size(); i++) { 
						if ((SliceListener)slList.get(i) != null)
						((SliceListener)slList.get(i)).setActiveSlice(arg0, slice);
					}
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		};
		
		/**
		 * Walks backwards because removeSliceListener shrinks slList during the loop.
		 */
		public void dispose() {
			// remove listener
			for (int i=slList.size()-1; i>=0; i--) { 				
				removeSliceListener((SliceListener)slList.get(i));
			}
		}
	}

	/**
	 * Owns one reference viewport for one component of the main viewport. addPort places it in a
	 * new content pane on top of that component's image and removePort takes it out again. As a
	 * mouse listener it selects itself on a click or press, showing a green border while selected
	 * and a black one otherwise.
	 */
	class ReferenceViewportWrapper extends MouseAdapter implements Selectable {
		private SourceViewportWrapper svp;
		private XpReferenceImageViewport refvp;
		private Border sb = BorderFactory.createLineBorder(Color.green, 1);
		private Border db = BorderFactory.createLineBorder(Color.black, 1);
		private XpSingularPort parentcomp;
		private boolean isSelected;
		private XpReferenceVpContentPane contentpane;
		private XpMouseController mouseController; 
		private boolean added;
		/**
		 * One handler per wrapper, obtained under a key made from this wrapper's hash code; it
		 * links the mouse mode of the reference port and its parent port.
		 */
		private CvMouseControllerUtil.MouseModeSyncHandler msHandler =
			CvMouseControllerUtil.getMouseModeSyncHandler(String.valueOf(hashCode()));

		/**
		 * Preconditions: refimglist holds at least one image, and the main viewport's component at
		 * this index is an XpSingularPort. The port is built and bound to its slice source here
		 * but stays off screen until addPort.
		 */
		public ReferenceViewportWrapper(SourceViewportWrapper svp) {
			this.svp = svp;
			refvp = new XpReferenceImageViewport();
			parentcomp = (XpSingularPort)((SelectionCapable)mainvpRef).getViewportComponent(svp.getPortIndex());
			XpMouseController parentMC = parentcomp.getMouseController();			       

			mouseController = createMouseController();
			// Mode syncing is set up only when both controllers support mouse modes, which also
			// excludes a failed, null controller.
			if (mouseController instanceof MouseModeCapable && parentMC instanceof MouseModeCapable) {
				MouseModeCapable modeCapable = (MouseModeCapable)mouseController;
				msHandler.addMouseModeChangeListener(modeCapable);
				// keep the mouse mode of the parent port in sync as well
				msHandler.addMouseModeChangeListener((MouseModeCapable)parentMC);
			}

			refvp.setBorder(db);
			// Clamping writes back to the director's shared refindex, so every wrapper built later
			// sees the corrected value.
			if (refindex < 0) {
				refindex = 0;	
			}
			if  (refindex >= refimglist.length) {
				refindex = 0;
			}
			refvp.setImage(refimglist[refindex]);
			refvp.addSliceMarker();
			refvp.setSliceSourceCapable(this.svp);

			setRefViewportAnnotation();

			refvp.repaint();     
		}

		/**
		 * Reads the class name under the key "RefImg.MouseController", falling back to the default
		 * CvMouseController. It builds the controller through its (String, Properties) constructor
		 * with "RefImg" and null properties. Because appName is a non-empty literal, the
		 * no-argument branch is never taken. Any failure is logged and gives null, which addPort
		 * then installs as the controller.
		 */
		protected XpMouseController createMouseController() {
			String mc = "MouseController";
			String appName = "RefImg";       
			if (appName.length() > 0) {
				mc = appName + "." + mc;
			}
			String mcclassname = CvPropertiesManager.getProperty(mc, 
			"com.ge.med.cse.cvf.controls.CvMouseController");
			try {                        
				if (appName.length() > 0) {
					Constructor c = CvUtils.getClass(mcclassname).getConstructor(new Class[] {String.class, Properties.class});
					return (XpMouseController)c.newInstance(new Object[] {appName, null});
				}
				else {
					return (XpMouseController)CvUtils.getClass(mcclassname).newInstance();        
				}
			} catch (Exception e) {
				e.printStackTrace();
				logger.log(Level.FINE, "Could not create MouseController "  + e);
				return null;
			}
		}

		/**
		 * Does nothing while the port is on screen; otherwise it disposes the viewport, detaches
		 * the source wrapper's listeners and drops all three references.
		 */
		public void dispose() {
			if (refvp != null && !added) {
				CvUtils.dispose(refvp);
				svp.dispose();
				refvp = null;
				svp = null;
				parentcomp = null;
			}
		}

		/**
		 * Follows the screen annotation preference. "none" gives group none with no items.
		 * "custom" gives group none, the ESI_Information and Windowing items, then the items
		 * selected by the custom mask for this image type. Any other level is used as the group
		 * name, with the same two items.
		 */
		private void setRefViewportAnnotation() {
			refvp.setAnnotationVisible(true);
			String annotLevel = XPDisplayPrefsUtils.getScreenAnnotationLevel();
			if (annotLevel.equals("none")) {
				refvp.setAnnotationGroup(annotLevel, true);
				refvp.setAnnotationItems(new String[]{}, true);
			}
			else if (annotLevel.equals("custom")) {
				refvp.setAnnotationGroup("none", true);
				refvp.setAnnotationItems(new String[]{"ESI_Information", "Windowing" }, true);
				String imageType = CvUtils.getImageTypeKey(refvp);
				// set the custom annotation items
				int mask = XPDisplayPrefsUtils.getScreenCustomAnnotationLevel();
				XPDisplayPrefsUtils.setCustomAnnotItems(refvp, imageType, mask);
			}
			else {
				refvp.setAnnotationGroup(annotLevel, true);
				refvp.setAnnotationItems(new String[]{"ESI_Information", "Windowing" }, true);
			}
		}

		/**
		 * Repeat calls do nothing while added is true; each real add builds a new content pane.
		 * Mouse listeners go on the viewport, its slice marker and its annotation layer, so a
		 * click on any of them selects the port. The render-attribute listener makes its changes
		 * reach the other ports.
		 */
		public void addPort() {
			if (!added) {
				contentpane = new XpReferenceVpContentPane();
				parentcomp.getMedicalImageVc().add(contentpane, 0);
				contentpane.add(refvp);  
				refvp.setMouseController(mouseController);
				refvp.addMouseListener(this);  
				refvp.getSliceMarker().addMouseListener(this);
				refvp.getMedicalImageVc().getAnnotationVc().addMouseListener(this);
				refvp.addPropertyChangeListener(riaPropListsner);
				added = true;
				parentcomp.getMedicalImageVc().repaint();
			}
		}

		/**
		 * Detaches everything that addPort attached, looking the parent port up again from the
		 * main viewport instead of using the cached one. If this port held the selection, the
		 * selection passes back to its parent component in the main viewport before this port is
		 * deselected.
		 */
		public void removePort() {
			refvp.removeMouseListener(this);
			refvp.getSliceMarker().removeMouseListener(this);
			refvp.getMedicalImageVc().getAnnotationVc().removeMouseListener(this);
			refvp.removePropertyChangeListener(riaPropListsner);
			parentcomp = (XpSingularPort)((SelectionCapable)mainvpRef).getViewportComponent(svp.getPortIndex());
			contentpane.removeAll();
			parentcomp.getMedicalImageVc().remove(contentpane);
			added = false;
			if (isSelected()) {
				((SelectionCapable)mainvpRef).setComponentSelection(getParentPortIndex());
				setSelected(false);
			}
			parentcomp.getMedicalImageVc().repaint();
		}

		public XpViewport getPort() {
			return refvp;
		}

		public JComponent getContentPane() {
			return contentpane;
		}

		public XpSingularPort getParentPort() {
			return parentcomp;
		}

		public SourceViewportWrapper getSourceViewport() {
			return svp;
		}

		public int getParentPortIndex() {
			return getSourceViewport().getPortIndex();
		}

		/**
		 * Reapplies the annotation preference, clamps the shared index, loads the image and then
		 * reapplies the current selection state so that the border and selection event match
		 * again.
		 */
		public void refreshImage() {
			setRefViewportAnnotation();
			if (refindex < 0) {
				refindex = 0;	
			}
			if  (refindex >= refimglist.length) {
				refindex = 0;
			}
			refvp.setImage(refimglist[refindex]);
			setSelected(isSelected);
		}

		/**
		 * Listener registration for Selectable goes straight to the wrapped reference viewport.
		 */
		public void removePropertyChangeListener(String arg0, PropertyChangeListener arg1) {
			refvp.removePropertyChangeListener(arg0, arg1);
		}

		public void addPropertyChangeListener(String arg0, PropertyChangeListener arg1) {
			refvp.addPropertyChangeListener(arg0, arg1);
		}

		/**
		 * The event carries the previous state as old value. Focus is requested later through
		 * invokeLater, after the current event has been handled.
		 */
		public void setSelected(boolean selected) {
			if (selected) {
				refvp.setBorder(sb);
				refvp.firePropertyChange("COMPONENT_SELECTED", isSelected, selected);
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						refvp.getMedicalImageVc().getImageVc().requestFocusInWindow();
					}
				});
			}
			else {   	   
				refvp.setBorder(db);
				refvp.firePropertyChange("COMPONENT_UNSELECTED", isSelected, selected);
			}
			isSelected = selected;
		}

		public boolean isSelected() {
			return isSelected;
		}

		public boolean isAdded() {
			return added;
		}

		/**
		 * Firing ComponentSelection from -1 to this index reaches selectionListener, which
		 * deselects all reference ports. The main component selection is then cleared, and only
		 * afterwards is this port selected, so the order keeps that selection from being wiped.
		 */
		public void mouseClicked(MouseEvent e) {			
			if (!isSelected()) {
				mainvpRef.firePropertyChange("ComponentSelection", -1, getParentPortIndex());
				if (((SelectionCapable)mainvpRef).getComponentSelection() >= 0) {
					((SelectionCapable)mainvpRef).setComponentSelection(-1);    			 
				}
				setRefVpSelection(getParentPortIndex());
				mainvpRef.firePropertyChange("reference_vp_selection", false, true);

			}
		}

		/**
		 * Selects this port first, but the ComponentSelection event that follows clears all
		 * reference selections through selectionListener, so the port is selected again before
		 * reference_vp_selection is fired.
		 */
		public void mousePressed(MouseEvent e) {
			if (!isSelected()) {
				setRefVpSelection(getParentPortIndex());
				mainvpRef.firePropertyChange("ComponentSelection", -1, getParentPortIndex());
				if (((SelectionCapable)mainvpRef).getComponentSelection() >= 0) {
					((SelectionCapable)mainvpRef).setComponentSelection(-1);    			 
				}
				setRefVpSelection(getParentPortIndex());
				mainvpRef.firePropertyChange("reference_vp_selection", false, true);
			}
		}
	}

	/**
	 * Listeners added to the director itself are discarded; notifications go out on mainvpRef and
	 * on the reference viewports instead.
	 */
	public void removePropertyChangeListener(PropertyChangeListener arg0) {}

	public void addPropertyChangeListener(PropertyChangeListener arg0) {}

	public void addPropertyChangeListener(String arg0, PropertyChangeListener arg1){}

	/**
	 * Repaints every reference viewport rather than the director, which has no drawing of its own.
	 */
	public void repaint() {
		Iterator it = refvpMap.keySet().iterator();
		while (it.hasNext()) {
			ReferenceViewportWrapper r = (ReferenceViewportWrapper)refvpMap.get(it.next());		 
			r.getPort().repaint();
		}
	}

	/**
	 * Reflects only the selected reference port; false when none is selected.
	 */
	public boolean isAutoRepaint() {
		XpViewport p = getSelectedRefPort();
		if (p instanceof Capable) {
			return p.isAutoRepaint();
		}
		else {
			return false;
		}    	
	}

	public void setAutoRepaint(boolean arg0) {
		Iterator it = refvpMap.keySet().iterator();
		while (it.hasNext()) {
			ReferenceViewportWrapper r = (ReferenceViewportWrapper)refvpMap.get(it.next());		 
			r.getPort().setAutoRepaint(arg0);
		}
	}

	/**
	 * Loads the named interface and returns this director when it implements it; an unknown name
	 * or any other failure gives null.
	 */
	public Capable getCapable(String capableIFName) {
		try {
			Class cap  = this.getClass();
			Class cl = CvUtils.getClass(capableIFName);
			if (cl.isAssignableFrom(cap) && cl.isInstance(this)) {
				return (Capable)this;
			}
			else {
				return null;
			}
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Zoom, pan and window setters change only the selected reference port and do nothing when no
	 * port is selected.
	 */
	public void setZoom(double zoom) {
		XpViewport p = getSelectedRefPort();
		if (p instanceof PanZoomCapable) {
			((PanZoomCapable)p).setZoom(zoom);
			p.repaint();
		}
	}

	/**
	 * 1.0 is returned as a neutral zoom when no port is selected.
	 */
	public double getZoom() {
		XpViewport p = getSelectedRefPort();
		if (p instanceof PanZoomCapable) {
			return ((PanZoomCapable)p).getZoom();
		}
		else {
			return 1.0;
		}
	}

	/**
	 * Rotation, flips, inversion and window reset apply to every wrapper, including ports
	 * currently removed from the screen.
	 */
	public void setRotate(double rot) {
		Iterator it = refvpMap.keySet().iterator();
		while (it.hasNext()) {
			ReferenceViewportWrapper r = (ReferenceViewportWrapper)refvpMap.get(it.next());		 
			((PanZoomCapable)r.getPort()).setRotate(rot);
			r.getPort().repaint();
		}
	}

	public double getRotate() {
		XpViewport p = getSelectedRefPort();
		if (p instanceof PanZoomCapable) {
			return ((PanZoomCapable)p).getRotate();
		}
		else {
			return 0;
		}
	}

	public void setPan(double x, double y) {
		XpViewport p = getSelectedRefPort();
		if (p instanceof PanZoomCapable) {
			((PanZoomCapable)p).setPan(x, y);
			p.repaint();
		}
	}

	public void setPanY(double y) {
		XpViewport p = getSelectedRefPort();
		if (p instanceof PanZoomCapable) {
			((PanZoomCapable)p).setPanY(y);
			p.repaint();
		}
	}

	public double getPanY() {
		XpViewport p = getSelectedRefPort();
		if (p instanceof PanZoomCapable) {
			return ((PanZoomCapable)p).getPanY();
		}
		else {
			return 0;
		}    	
	}

	public void setPanX(double x) {
		XpViewport p = getSelectedRefPort();
		if (p instanceof PanZoomCapable) {
			((PanZoomCapable)p).setPanX(x);
			p.repaint();
		}
	}

	public double getPanX() {
		XpViewport p = getSelectedRefPort();
		if (p instanceof PanZoomCapable) {
			return ((PanZoomCapable)p).getPanX();
		}
		else {
			return 0;
		}    	
	}

	public void flipVertical() {
		Iterator it = refvpMap.keySet().iterator();
		while (it.hasNext()) {
			ReferenceViewportWrapper r = (ReferenceViewportWrapper)refvpMap.get(it.next());		 
			((PanZoomCapable)r.getPort()).flipVertical();
			r.getPort().repaint();
		}
	}

	public void flipHorizontal() {
		Iterator it = refvpMap.keySet().iterator();
		while (it.hasNext()) {
			ReferenceViewportWrapper r = (ReferenceViewportWrapper)refvpMap.get(it.next());		 
			((PanZoomCapable)r.getPort()).flipHorizontal();
			r.getPort().repaint();
		}
	}

	/**
	 * Resets the affine part of the selected port's attributes and sends them through
	 * setImageRenderAttributes, so the reset is clamped and copied to every port.
	 */
	public void resetPanZoom() {
		XpViewport p = getSelectedRefPort();
		if (p instanceof XpImageRenderAttributesOwner) {
			XpImageRenderAttributes ira = ((XpImageRenderAttributesOwner)p).getImageRenderAttributes();
			ira.resetAffine();
			setImageRenderAttributes(ira);
		}
	}

	/**
	 * Null when no port is selected, unlike the other window getters, which return 0.
	 */
	public double[] getRange() {
		XpViewport p = getSelectedRefPort();
		if (p instanceof WindowLevelCapable) {
			return ((WindowLevelCapable)p).getRange();
		}
		return null;
	}

	public void setWinMinMax(double min, double max) {
		XpViewport p = getSelectedRefPort();
		if (p instanceof WindowLevelCapable) {
			((WindowLevelCapable)p).setWinMinMax(min, max);
			p.repaint();
		}
	}

	public double getWinMin() {
		XpViewport p = getSelectedRefPort();
		if (p instanceof WindowLevelCapable) {
			return ((WindowLevelCapable)p).getWinMin();
		}
		else {
			return 0;
		}
	}

	public void setWinMin(double min) {
		XpViewport p = getSelectedRefPort();
		if (p instanceof WindowLevelCapable) {
			((WindowLevelCapable)p).setWinMin(min);
			p.repaint();
		}
	}

	public double getWinMax() {
		XpViewport p = getSelectedRefPort();
		if (p instanceof WindowLevelCapable) {
			return ((WindowLevelCapable)p).getWinMax();
		}
		else {
			return 0;
		}    	
	}

	public void setWinMax(double max) {
		XpViewport p = getSelectedRefPort();
		if (p instanceof WindowLevelCapable) {
			((WindowLevelCapable)p).setWinMax(max);
			p.repaint();
		}
	}

	public void setVideoInverted(boolean arg0) {
		Iterator it = refvpMap.keySet().iterator();
		while (it.hasNext()) {
			ReferenceViewportWrapper r = (ReferenceViewportWrapper)refvpMap.get(it.next());		 
			((WindowLevelCapable)r.getPort()).setVideoInverted(arg0);
			r.getPort().repaint();
		}
	}

	/**
	 * Reads only the first wrapper in map order and returns false when that one is off screen,
	 * even if other ports are shown.
	 */
	public boolean isVideoInverted() {
		Iterator it = refvpMap.keySet().iterator();
		if (it.hasNext()) {
			ReferenceViewportWrapper r = (ReferenceViewportWrapper)refvpMap.get(it.next());		 
			if (r.isAdded()) {
				return ((WindowLevelCapable)r.getPort()).isVideoInverted();
			}
		}
		return false;
	}

	public void resetWindowing() {
		Iterator it = refvpMap.keySet().iterator();
		while (it.hasNext()) {
			ReferenceViewportWrapper r = (ReferenceViewportWrapper)refvpMap.get(it.next());		 
			((WindowLevelCapable)r.getPort()).resetWindowing();
			r.getPort().repaint();
		}
	}

	public void setWinUpperLimit(double arg0) {
		XpViewport p = getSelectedRefPort();
		if (p instanceof WindowLevelCapable) {
			((WindowLevelCapable)p).setWinUpperLimit(arg0);
			p.repaint();
		}    	
	}

	public double getWinUpperLimit() {
		XpViewport p = getSelectedRefPort();
		if (p instanceof WindowLevelCapable) {
			return ((WindowLevelCapable)p).getWinUpperLimit();
		}
		else {
			return 0;
		}    	
	}

	public void setWinLowerLimit(double arg0) {
		XpViewport p = getSelectedRefPort();
		if (p instanceof WindowLevelCapable) {
			((WindowLevelCapable)p).setWinLowerLimit(arg0);
			p.repaint();
		}    	
	}

	public double getWinLowerLimit() {
		XpViewport p = getSelectedRefPort();
		if (p instanceof WindowLevelCapable) {
			return ((WindowLevelCapable)p).getWinLowerLimit();
		}
		else {
			return 0;
		}    	
	}

	/**
	 * Counts reference images, not main-viewport frames; the FrameCapable methods here step
	 * through the reference list.
	 */
	public int getNumFrames() {
		return (refimglist != null) ? refimglist.length : 0;
	}

	/**
	 * Wraps around: with five images, -1 becomes 4 and 5 becomes 0; refimglist must be set. The
	 * selected port's attributes are captured before the images change and are then pushed to
	 * every port again.
	 */
	public void setFrameIndex(int index) {
		if (index < 0) {
			index = refimglist.length-1;
		}
		else if (index >= refimglist.length) {
			index = 0;
		}
		refindex = index;
		XpImageRenderAttributes attr = null;
		XpViewport selPort = getSelectedRefPort();
		if (selPort instanceof XpImageRenderAttributesOwner) {
			attr = ((XpImageRenderAttributesOwner)selPort).getImageRenderAttributes();
		}
		Iterator it = refvpMap.keySet().iterator();
		while (it.hasNext()) {
			ReferenceViewportWrapper r = (ReferenceViewportWrapper)refvpMap.get(it.next());		 
			r.refreshImage();
			r.getPort().repaint();
		}
		if (attr != null) {
			updatePropRenderAttributes(attr);  	
		}
	}

	public int getFrameIndex() {
		return refindex;
	}

	/**
	 * Last attributes sent to the ports; each update compares against it to decide which change
	 * events to fire on the main viewport.
	 */
	private transient XpImageRenderAttributes oldIRA = new XpImageRenderAttributes();

	/**
	 * Clamps the given attributes in place: window level against the modality's minimum then
	 * maximum, window width against its maximum then minimum, and zoom against global limits.
	 * Example: with a maximum zoom of 8, a zoom of 10 becomes 8. Then it copies them into every
	 * port and fires events only for values that differ from oldIRA.
	 */
	private void updatePropRenderAttributes(XpImageRenderAttributes attr) { 
		String mod = getModality();
		if (attr.getWindowLevel() < CvUtils.getMinWL(mod)) {
			attr.setWindowLevel(CvUtils.getMinWL(mod));
		}
		if (attr.getWindowLevel() > CvUtils.getMaxWL(mod)) {
			attr.setWindowLevel(CvUtils.getMaxWL(mod));
		}
		if (attr.getWindowWidth() > CvUtils.getMaxWW(mod)) {
			attr.setWindowWidth(CvUtils.getMaxWW(mod));
		}
		if (attr.getWindowWidth() < CvUtils.getMinWW(mod)) {
			attr.setWindowWidth(CvUtils.getMinWW(mod));
		}

		if (attr.getZoom() < CvUtils.getMinZoom()) {
			attr.setZoom(CvUtils.getMinZoom());
		}
		if (attr.getZoom() > CvUtils.getMaxZoom()) {
			attr.setZoom(CvUtils.getMaxZoom());
		}

		Iterator it = refvpMap.keySet().iterator();
		while (it.hasNext()) {
			ReferenceViewportWrapper r = (ReferenceViewportWrapper)refvpMap.get(it.next());		
			// Each port keeps its own attributes object and receives a copy of the values, so the
			// ports never share the attr instance.
			XpImageRenderAttributes ira = ((XpImageRenderAttributesOwner)r.getPort()).getImageRenderAttributes();
			ira.set(attr);
			((XpImageRenderAttributesOwner)r.getPort()).setImageRenderAttributes(ira);
			((XpSingularPort)r.getPort()).getMedicalImageVc().refreshImageRenderAttributes();
			r.getPort().repaint();
		} 
		double oldWMAX = oldIRA.getWindowMax();
		double oldWMIN = oldIRA.getWindowMin();
		boolean oldInv = oldIRA.isVideoInverted();
		double newWMAX = attr.getWindowMax();
		double newWMIN = attr.getWindowMin();
		boolean newInv = attr.isVideoInverted();
		// Pan changes carry no values, only false to true; zoom, window limits and inversion carry
		// the old and new values.
		if (oldIRA.getPanX() != attr.getPanX() || oldIRA.getPanY() != attr.getPanY()) {
			mainvpRef.firePropertyChange("pan", false, true);
		}
		if (oldIRA.getZoom() != attr.getZoom()) {
			mainvpRef.firePropertyChange("zoom", oldIRA.getZoom(), attr.getZoom());
		}
		if (oldWMAX != newWMAX) {
			mainvpRef.firePropertyChange("winMax", oldWMAX, newWMAX);
		}
		if (oldWMIN != newWMIN) {
			mainvpRef.firePropertyChange("winMin", oldWMIN, newWMIN);
		}
		if (oldInv != newInv) {
			mainvpRef.firePropertyChange("videoInverted", oldInv, newInv);
		}
		// Recording after firing makes the next call compare against what the ports now show.
		oldIRA.set(attr);
	}

	/**
	 * Fires when any reference port reports a windowing, inversion, pan or zoom change. It then
	 * broadcasts the selected port's attributes, not those of the port that fired, so nothing
	 * happens when no port is selected.
	 */
	transient PropertyChangeListener riaPropListsner = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
			if (evt.getPropertyName().equals("winMax") || 
			    evt.getPropertyName().equals("winMin") ||
			    evt.getPropertyName().equals("videoInverted") ||
			    evt.getPropertyName().equals("pan") ||
			    evt.getPropertyName().equals("zoom") ) {
				XpViewport selPort = getSelectedRefPort();
				if (selPort instanceof XpImageRenderAttributesOwner) {
					updatePropRenderAttributes(((XpImageRenderAttributesOwner)selPort).getImageRenderAttributes());
				}				
			}			
		}
	};

	/**
	 * DICOM modality of the selected port's image, or null; a null modality is passed on unchanged
	 * to the clamping limits.
	 */
	public String getModality() {
		XpViewport p = getSelectedRefPort();
		if (p instanceof FrameOwner) {
			XpImage image = ((FrameOwner)p).getFrame(); 
			if (image instanceof XpDicomObject) {
				return DicomUtils.getModality((XpDicomObject)image);
			}
		}
		return null;
	}

	/**
	 * Does not store attr directly: it is clamped and copied into every reference port.
	 */
	public void setImageRenderAttributes(XpImageRenderAttributes attr) {
		updatePropRenderAttributes(attr);
	}

	public XpImageRenderAttributes getImageRenderAttributes() {
		XpViewport p = getSelectedRefPort();
		if (p instanceof XpImageRenderAttributesOwner) {
			return ((XpImageRenderAttributesOwner)p).getImageRenderAttributes();
		}
		return null;
	}

	/**
	 * Reads from the reference list, not the main viewport; null for an index outside it, and
	 * refimglist must be set.
	 */
	public XpImage getFrame(int idx) {
		if (idx >= 0 && idx < refimglist.length) {
			return refimglist[idx];
		}			
		return null;
	}

	/**
	 * Current image of the selected reference port, or null when none is selected.
	 */
	public XpImage getFrame() {
		XpViewport r = getSelectedRefPort();
		if (r != null && r instanceof FrameOwner) {
			return ((FrameOwner)r).getFrame();
		}
		return null;
	}

	/**
	 * Annotation getters read the first wrapper in map order, while the setters below apply to
	 * every wrapper; with no wrappers the getters return null or false.
	 */
	public String[] getAnnotationGroups() {
		Iterator it = refvpMap.keySet().iterator();
		if (it.hasNext()) {
			ReferenceViewportWrapper r = (ReferenceViewportWrapper)refvpMap.get(it.next());		 
			return r.getPort().getAnnotationGroups();
		}
		return null;
	}

	public String[] getAnnotationItems() {
		Iterator it = refvpMap.keySet().iterator();
		if (it.hasNext()) {
			ReferenceViewportWrapper r = (ReferenceViewportWrapper)refvpMap.get(it.next());		 
			return r.getPort().getAnnotationItems();
		}
		return null;
	}

	public void setAnnotationGroup(String agName, boolean activate) {
		Iterator it = refvpMap.keySet().iterator();
		while (it.hasNext()) {
			ReferenceViewportWrapper r = (ReferenceViewportWrapper)refvpMap.get(it.next());		 
			r.getPort().setAnnotationGroup(agName, activate);
		}
	}

	public void setAnnotationItems(String[] annoItems, boolean activate) {
		Iterator it = refvpMap.keySet().iterator();
		while (it.hasNext()) {
			ReferenceViewportWrapper r = (ReferenceViewportWrapper)refvpMap.get(it.next());		 
			r.getPort().setAnnotationItems(annoItems, activate);
		}
	}

	/**
	 * queryRes is filled by the first wrapper only; with no wrappers it is left untouched.
	 */
	public void queryAnnotationItems(String[] annoItems, boolean[] queryRes) {
		Iterator it = refvpMap.keySet().iterator();
		if (it.hasNext()) {
			ReferenceViewportWrapper r = (ReferenceViewportWrapper)refvpMap.get(it.next());		 
			r.getPort().queryAnnotationItems(annoItems, queryRes);
		}
	}

	public boolean queryAnnotationItem(String aiName) {
		Iterator it = refvpMap.keySet().iterator();
		if (it.hasNext()) {
			ReferenceViewportWrapper r = (ReferenceViewportWrapper)refvpMap.get(it.next());		 
			return r.getPort().queryAnnotationItem(aiName);
		}
		return false;
	}

	public String[] getAnnotationItems(String agName) {
		Iterator it = refvpMap.keySet().iterator();
		if (it.hasNext()) {
			ReferenceViewportWrapper r = (ReferenceViewportWrapper)refvpMap.get(it.next());		 
			return r.getPort().getAnnotationItems(agName);
		}
		return null;
	}

	public void setAnnotationColor(Color c) {
		Iterator it = refvpMap.keySet().iterator();
		while (it.hasNext()) {
			ReferenceViewportWrapper r = (ReferenceViewportWrapper)refvpMap.get(it.next());		 
			r.getPort().setAnnotationColor(c);
		}
	}

	public Color getAnnotationColor() {
		Iterator it = refvpMap.keySet().iterator();
		if (it.hasNext()) {
			ReferenceViewportWrapper r = (ReferenceViewportWrapper)refvpMap.get(it.next());		 
			return r.getPort().getAnnotationColor();
		}
		return null;
	}

	public void setAnnotationVisible(boolean annotVisible) {
		Iterator it = refvpMap.keySet().iterator();
		while (it.hasNext()) {
			ReferenceViewportWrapper r = (ReferenceViewportWrapper)refvpMap.get(it.next());		 
			r.getPort().setAnnotationVisible(annotVisible);
		}
	}

	public boolean isAnnotationVisible() {
		Iterator it = refvpMap.keySet().iterator();
		if (it.hasNext()) {
			ReferenceViewportWrapper r = (ReferenceViewportWrapper)refvpMap.get(it.next());		 
			return r.getPort().isAnnotationVisible();
		}
		return false;
	}

	public void setAnnotationGenerator(Class agClass, Properties props) {
		Iterator it = refvpMap.keySet().iterator();
		while (it.hasNext()) {
			ReferenceViewportWrapper r = (ReferenceViewportWrapper)refvpMap.get(it.next());		 
			r.getPort().setAnnotationGenerator(agClass, props);
		}
	}

	public XpAnnotationGenerator getAnnotationGenerator() {
		Iterator it = refvpMap.keySet().iterator();
		if (it.hasNext()) {
			ReferenceViewportWrapper r = (ReferenceViewportWrapper)refvpMap.get(it.next());		 
			return r.getPort().getAnnotationGenerator();
		}
		return null;
	}

	public String getAnnotationGroup() {
		Iterator it = refvpMap.keySet().iterator();
		if (it.hasNext()) {
			ReferenceViewportWrapper r = (ReferenceViewportWrapper)refvpMap.get(it.next());		 
			return r.getPort().getAnnotationGroup();
		}
		return null;
	}

	/**
	 * Like the other annotation getters, this reflects only the first wrapper in iteration order,
	 * or null when none exist.
	 */
	public Map<String, Boolean> getAnnotationItemStates() {
		Iterator it = refvpMap.keySet().iterator();
		if (it.hasNext()) {
			ReferenceViewportWrapper r = (ReferenceViewportWrapper)refvpMap.get(it.next());		 
			return r.getPort().getAnnotationItemStates();
		}
		return null;
	}
}
