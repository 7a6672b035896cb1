/*
 * Links the frame index of connected viewports while keeping each one's own starting frame. On
 * connect, a viewport's current frame index, with negatives raised to 0, is stored as its
 * "frame_offset" client property. When one viewport fires FrameIndex, the new index minus the
 * source offset gives a relative step, and each other viewport, or each selected one when the
 * onSelection property is "true", moves to that step plus its own offset, clamped to its frame
 * range. If clamping changes another viewport, the event's index is re-applied to the source later
 * on the Swing event queue.
 */
package com.ge.med.cse.cvf.base;

import com.ge.med.cse.cvf.idc.MultiSelectionCapable;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.idc.Capable;
import com.ge.med.idc.FramePositioningCapable;
import com.ge.med.idc.Selectable;
import com.ge.med.idc.SelectionCapable;
import com.ge.med.terra.jami.XpViewport;
import com.ge.med.terra.jami.XpViewportDirector;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

public class XpFrameLinkDirector implements XpViewportDirector {
	/**
	 * Only viewports exposing a FramePositioningCapable are kept.
	 */
	protected ArrayList<XpViewport> portList = new ArrayList<XpViewport>();

	/**
	 * Client property key holding each viewport's Integer frame offset.
	 */
	public static final String FRAME_OFFSET_PROPERTY = "frame_offset";

	protected boolean propOnSelectedPorts = false;

	public XpFrameLinkDirector() {
		String str = CvPropertiesManager.getProperty("cvf.framelinkdirector.onSelection", "false");
		propOnSelectedPorts = Boolean.valueOf(str).booleanValue();
	}

	@Override
	public void connectViewport(XpViewport viewport) {
		if (!portList.contains(viewport)) {
			if (viewport.getCapable(FramePositioningCapable.class.getName()) != null) {
				portList.add(viewport);
				FramePositioningCapable fpc = (FramePositioningCapable) viewport
						.getCapable(FramePositioningCapable.class.getName());
				if (fpc != null) {
					// A negative current index is stored as 0; a viewport connected while on frame
					// 5 gets offset 5.
					int offset = fpc.getFrameIndex();
					offset = offset < 0 ? 0 : offset;
					viewport.putClientProperty(FRAME_OFFSET_PROPERTY, Integer.valueOf(offset));
					viewport.addPropertyChangeListener("FrameIndex", frameIndexListener);
				}
			}
		}
	}

	@Override
	public void disconnectAllViewports() {
		for (int i = 0; i < portList.size(); i++) {
			XpViewport port = portList.get(i);
			// The offset is reset to 0 so a disconnected viewport carries no stale offset.
			port.putClientProperty(FRAME_OFFSET_PROPERTY, Integer.valueOf(0));
			port.removePropertyChangeListener("FrameIndex", frameIndexListener);
		}
		portList.clear();
	}

	@Override
	public void disconnectViewport(XpViewport viewport) {
		if (portList.contains(viewport)) {
			viewport.removePropertyChangeListener("FrameIndex", frameIndexListener);
			viewport.putClientProperty(FRAME_OFFSET_PROPERTY, Integer.valueOf(0));
			portList.remove(viewport);
		}
	}

	protected void notifyFrameChange(PropertyChangeEvent pce) {
		boolean adjustSrcIndex = false;
		XpViewport source = (XpViewport) pce.getSource();
		int frameIndex = ((Integer) pce.getNewValue()).intValue();
		// Every connected viewport has this property set by connectViewport.
		int srcOffset = ((Integer) source.getClientProperty(FRAME_OFFSET_PROPERTY)).intValue();
		/*
		 * make this frame 0
		 */
		frameIndex = frameIndex - srcOffset;
		// Example: source offset 5 and new index 8 give relative step 3; a port with offset 2 is
		// sent to frame 5.
		for (int i = 0; i < portList.size(); i++) {
			XpViewport port = portList.get(i);
			if (port != source) {
				if (propOnSelectedPorts) {
					if (!isSelectedPort(port, i)) {
						continue;
					}
				}
				FramePositioningCapable fpc = (FramePositioningCapable) port
						.getCapable(FramePositioningCapable.class.getName());
				if ((fpc != null) && (fpc != source)) {
					int offset = ((Integer) port.getClientProperty(FRAME_OFFSET_PROPERTY)).intValue();
					// Below zero the port is pinned to frame 0; the source is adjusted only if the
					// port actually had to move.
					if ((frameIndex + offset) < 0) {
						if (fpc.getFrameIndex() != 0) {
							fpc.setFrameIndex(0);
							adjustSrcIndex = true;
						}
					} else {
						// With 4 frames, step 3 plus offset 2 gives 5, which is at least 4, so the
						// port goes to frame 3.
						int maxidx = fpc.getNumFrames();
						if ((frameIndex + offset) >= maxidx) {
							if (fpc.getFrameIndex() != (maxidx - 1)) {
								fpc.setFrameIndex(maxidx - 1);
								adjustSrcIndex = true;
							}
						} else {
							fpc.setFrameIndex(frameIndex + offset);
						}
					}

					// Each port reached here is repainted, whether or not its index changed.
					fpc.repaint();
				}

			}
		}

		// invokeLater runs the source update after this listener returns; idx equals the event's
		// new index, since the offset was subtracted earlier.
		if (adjustSrcIndex) {
			final Capable src = source;
			final int idx = frameIndex + srcOffset;
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					((FramePositioningCapable) src).setFrameIndex(idx);
					src.repaint();
				}
			});
			adjustSrcIndex = false;
		}

	}

	/**
	 * portindex is this port's position in portList and is passed to the MultiSelectionCapable
	 * ancestor; its state can turn a port counted as unselected into a selected one.
	 */
	protected boolean isSelectedPort(Capable cap, int portindex) {
		boolean selection = false;
		if (cap == null) {
			return selection;
		}
		if (cap instanceof SelectionCapable) {
			selection = (((SelectionCapable) cap).getComponentSelection() != -1);
		} else if (cap instanceof Selectable) {
			selection = ((Selectable) cap).isSelected();
		}

		MultiSelectionCapable multiSelCap 
			= (MultiSelectionCapable) SwingUtilities.getAncestorOfClass(MultiSelectionCapable.class, (Component) cap);
	    int portState = multiSelCap.getComponentSelectionState(portindex);
	    // states 0 and 1 count as selected
	    if (portState == 0 ||
	    		portState == 1) {
	    	selection = true;
	    }
	    
		return selection;
	}

	/**
	 * One listener instance is shared by every connected viewport and passes each FrameIndex event
	 * to notifyFrameChange.
	 */
	PropertyChangeListener frameIndexListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent pce) {
			notifyFrameChange(pce);
		}
	};

}
