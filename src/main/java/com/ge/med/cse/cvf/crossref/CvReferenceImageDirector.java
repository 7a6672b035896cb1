/*
 * Shows a reference image in a port beside a main viewport on an XPscreen, with a slice marker
 * that follows the main viewport's current frame. postReferenceImage finds the enclosing screen
 * and builds a ReferenceViewportWrapper. The wrapper either switches a one-port screen to 2x1 or
 * takes over an existing port, saving that port's rows, columns, frame index and on-port controls.
 * The wrapper is stored in refvpMap under the selected port number as a string.
 * SourceViewportWrapper exposes the main viewport's frames as slices for the marker, and
 * mainvpListener pushes frame index changes into the slice listeners in sliceListenerList.
 * disconnectViewport restores the saved layouts and clears the map, listeners and image list;
 * setReferenceImageList has to supply images before a wrapper is built, since the wrapper reads
 * refimglist.
 */
package com.ge.med.cse.cvf.crossref;

import com.ge.med.cse.cvf.base.BaseScreen;
import com.ge.med.cse.cvf.base.CvSeriesDisplayer;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.idc.FramePositioningCapable;
import com.ge.med.idc.SelectionCapable;
import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.jami.XpFrameVisualizer;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.XpMedicalImage;
import com.ge.med.terra.jami.XpSingularPort;
import com.ge.med.terra.jami.XpSlice;
import com.ge.med.terra.jami.XpViewport;
import com.ge.med.terra.jami.capable.FrameCapable;
import com.ge.med.terra.jami.capable.FrameOwner;
import com.ge.med.terra.jami.capable.SliceControlledCapable;
import com.ge.med.terra.jami.capable.SliceListener;
import com.ge.med.terra.jami.capable.SliceSourceCapable;
import com.ge.med.terra.xpv.base.XPscreen;
import com.ge.med.terra.xpv.base.XPscreenLayout;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * This class takes care of posting a reference image in a viewport on a
 * screen. The targeted viewport must support the selectable interface and must
 * have a valid image on display before the reference image can be posted. A
 * 1x1 screen is switched to a 2x1 layout showing the reference image in the
 * second port; on a screen with more ports the reference image is shown in one
 * of the existing ports.
 */
public class CvReferenceImageDirector implements XpReferenceImageManager {

    /**
     * Viewport the reference was posted from; disconnectViewport sets it to null once refvpMap is
     * empty, after which the director no longer refers to it.
     */
    private XpViewport mainvpRef;
    
    /**
     * Maps Integer.toString of the selected port number to its ReferenceViewportWrapper;
     * getRefPort looks entries up with the same string form.
     */
    private HashMap refvpMap = new HashMap();
    /**
     * Index into refimglist of the image to show; the wrapper resets it to 0 when it is negative
     * or past the end of the list.
     */
    private int refindex;
    
    /**
     * Positional list: the listener in slot i is given the slice of main frame index plus i, and
     * empty slots hold null.
     */
    private List sliceListenerList = new ArrayList();
    private transient XpMedicalImage refimglist[] = null;
    /**
     * Guards against registering mainvpListener twice; removeListeners clears it again.
     */
    protected boolean init;
    /**
     * Screen port number that holds the reference image, or -1 while none is posted.
     */
    private int crossRefVpIndex = -1;

   

    private static final Logger logger = Logger.getLogger(XpReferenceImageDirector.class.getName());

    /**
     * Constructs a new Director object for the specified viewport. Viewport
     * must be Selectable
     * 
     * @param vp
     *            must be SelectionCapable
     * @throws IllegalArgumentException
     *             if vp is not a SelectableComponent
     */
    public CvReferenceImageDirector(XpViewport vp)
            throws IllegalArgumentException {
        // The cast to SelectionCapable in canPostRefImage relies on this check for the main
        // viewport.
        if (!(vp instanceof SelectionCapable))
            throw new IllegalArgumentException("Viewport is not Selection Capable.");
        mainvpRef = vp;
        initListeners();
    }

    /**
     * Registers for FrameIndex changes only once until removeListeners runs.
     */
    private void initListeners() {
        if (!init) {
            mainvpRef.addPropertyChangeListener("FrameIndex",mainvpListener );
            init = true;
        }
    }

    /**
     * Also empties sliceListenerList, so no forwarding listener receives slices after a
     * disconnect.
     */
    private void removeListeners() {
        mainvpRef.removePropertyChangeListener("FrameIndex",mainvpListener );
        sliceListenerList.clear();
        init = false;
    }

    /**
     * Looks only at the first wrapper the map yields: if its port has a primary selection, the
     * cross-reference port number is returned; otherwise -1.
     */
    public int getSelectedRefPortIndex() {
        Iterator it = refvpMap.keySet().iterator();
        if (it.hasNext()) {
            ReferenceViewportWrapper r = (ReferenceViewportWrapper) refvpMap.get(it.next());
            CvSeriesDisplayer refVp = r.getPort();
            if (refVp.getPrimarySelectedIndex() != -1)
                return getCrossRefVpIndex();
        }
        return -1;
    }

	/**
	 * The argument is not consulted; the result depends only on whether the first wrapper in the
	 * map is still added.
	 */
	public boolean isRefPortOn(int portindex) {
	        Iterator it = refvpMap.keySet().iterator();
	        if (it.hasNext()) {
	            ReferenceViewportWrapper r = (ReferenceViewportWrapper) refvpMap.get(it.next());
	            if (r != null && r.isAdded())
	            	return true;
	        }
	    return false;
	}

    /**
     * Registered on the screen for ComponentSelection by postReferenceImage, so the selection
     * state is re-announced whenever the port selection changes.
     */
    transient  PropertyChangeListener selectionListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            checkRefVpSelection();
        }
    };

    /**
     * Without an enclosing screen there is nothing to notify.
     */
    private void checkRefVpSelection() {
        XPscreen screen = (XPscreen) SwingUtilities.getAncestorOfClass(XPscreen.class,
                mainvpRef);
        if (screen == null)
            return;
        XpViewport[] vpList = getRefPorts();
        if (null != vpList && vpList.length > 0) {
            CvSeriesDisplayer refVp = (CvSeriesDisplayer) vpList[0];

            // Old and new values always differ, so the event always fires: new value true when
            // component 0 of the first reference port is selected, false otherwise.
            if (refVp.getComponentSelection() == 0)
                screen.firePropertyChange("reference_vp_selection", false, true);
            else
                screen.firePropertyChange("reference_vp_selection", true, false);
        }
    }

    /**
     * On a FrameIndex change to n, slot i receives the slice of frame n+i. For example, with n=5,
     * eight frames and two slots, the slots get frames 5 and 6; slots whose frame would be past
     * the end are skipped.
     */
    transient  PropertyChangeListener mainvpListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent e) {
            if (e.getPropertyName().equals("FrameIndex")) {
                Integer newIndex = (Integer) e.getNewValue();
                int index = newIndex.intValue();
                if (mainvpRef instanceof FrameCapable) {
                    FrameCapable fpc = (FrameCapable) mainvpRef;
                    /* Update SliceListeners on reference ports*/
                    for (int i = 0; i < sliceListenerList.size(); i++) {
                        if (index + i < fpc.getNumFrames()) {
                            XpImage img = fpc.getFrame(index + i);
                            XpSlice slice = img.getSlice();
                            SliceListener sl = (SliceListener) sliceListenerList.get(i);
                            if(sl != null)
                            	sl.setActiveSlice(this, slice);
                        }
                    }
                }
            }
        }
    };
    /**
     * Set when a new image list replaces an earlier one; postReferenceImage consumes it and clears
     * it.
     */
    boolean refresh;

    public int getReferenceFrameIndex() {
        return refindex;
    }

    /**
     * The array is sized to the map, so null values leave trailing null slots; the order follows
     * HashMap iteration.
     */
    public XpViewport[] getRefPorts() {
        XpViewport rports[] = new XpViewport[refvpMap.size()];
        int i = 0;
        Iterator it = refvpMap.keySet().iterator();
        while (it.hasNext()) {
            ReferenceViewportWrapper r = (ReferenceViewportWrapper) refvpMap.get(it.next());
            if (r != null) {
                rports[i] = r.getPort();
                i++;
            }
        }
        return rports;
    }

    public XpViewport getRefPort(int index) {
        return (refvpMap.get(Integer.toString(index)) != null) ?
    		((ReferenceViewportWrapper) refvpMap.get(Integer.toString(index))).getPort() : null;
    }
    
    public int getCrossRefVpIndex() {
    	return crossRefVpIndex;
    }

    /**
     * For one port the reference goes to port 1 of the 2x1 layout made later; for two or four
     * ports it goes to port 1 when port 0 is selected, else port 0; with any other count it
     * reuses port 0.
     */
    private int getLocationOfCrossRefPortOnScreen(XPscreen screen) {
        // Example: on four ports with port 2 selected the result is 0, so the reference image
        // takes over port 0.
        int numPorts = screen.getNumComponents();
        int selectedPortNo = screen.getSelectedPortNumber();
        if (numPorts == 1) {// only one port
            return 1;
        } else if (numPorts == 2) {
            if (selectedPortNo == 0) {
                return 1;
            } else {
                return 0;
            }
        } else if (numPorts == 4) {
            return (selectedPortNo == 0) ? 1 : 0;
        } else {
            return 0;
        }
    }

    public void postReferenceImage(boolean force) {
        /* Verify that the implementation is valid to use this feature. */
        if (!force && !canPostRefImage(mainvpRef))
            return;

        // force only skips the size and image check; without an enclosing screen nothing is
        // posted.
        XPscreen screen = (XPscreen) SwingUtilities.getAncestorOfClass(XPscreen.class,
                mainvpRef);
        if (screen == null)
            return;

        // Lets checkRefVpSelection run again whenever the screen's port selection changes.
        screen.addPropertyChangeListener("ComponentSelection", selectionListener);       
        int selectedPortIndex = screen.getSelectedPortNumber();
        // One wrapper per selected port number; posting again from the same selected port reuses
        // the stored wrapper.
        ReferenceViewportWrapper rvw =(ReferenceViewportWrapper)refvpMap.get(Integer.toString(selectedPortIndex));
        if(rvw==null){
	        // Offset 0 makes the marker follow the main viewport's current frame directly.
	        SourceViewportWrapper s = new SourceViewportWrapper(0);
	        ReferenceViewportWrapper r =  new ReferenceViewportWrapper(s);
	        // The wrapper stays not-added when there is no screen or the chosen port is not a
	        // CvSeriesDisplayer; nothing is then stored.
	        if (!r.isAdded())
	            return;
	        refvpMap.put(Integer.toString(selectedPortIndex),r);
	        // Mouse listeners are attached only after the wrapper is known to be added.
	        r.initPort();
        }
        
        // After a replacement image list, every stored wrapper switches to showing
        // refimglist[refindex] as its single image.
        if(refresh) {
        	 Iterator it = refvpMap.keySet().iterator();
             while (it.hasNext()) {
                 ReferenceViewportWrapper r = (ReferenceViewportWrapper) refvpMap.get(it.next());
                 r.refreshImage();
             }
             refresh = false;
        }

        screen.firePropertyChange("reference_viewport", false, true);
        checkRefVpSelection();
        screen.validate();
        screen.repaint();
    }

    /**
     * The first list is only stored; a later list also sets refresh so the next post swaps the
     * images shown.
     */
    public void setReferenceImageList(XpMedicalImage[] rlist) {
    	if(refimglist != null)
    		refresh = true;
    	refimglist = rlist;
    }

    public void disconnectViewport(boolean selected) {
    	// Teardown happens only if at least one wrapper is still added; otherwise only refresh is
    	// reset and the main viewport repainted.
    	boolean clear = true;
    	Iterator it = refvpMap.keySet().iterator();
        while (it.hasNext()) {
            ReferenceViewportWrapper r = (ReferenceViewportWrapper) refvpMap.get(it.next());
            if (r.isAdded()) {
            	clear = false;
            	break;
            }
        }
        if(!clear){
        	it = refvpMap.keySet().iterator();
        	while (it.hasNext()) {
	            ReferenceViewportWrapper rvw = (ReferenceViewportWrapper) refvpMap.get(it.next());
	            if ((rvw != null) && rvw.isAdded()) {
		            // removePort clears the added flag first, which dispose needs before it
		            // releases the port and its source wrapper.
		            rvw.removePort();
		            rvw.dispose();
	            }
        	}

        	// Restores the no-reference state: empty map, crossRefVpIndex -1, FrameIndex listener
        	// removed and slot list cleared.
        	refvpMap.clear();
        	crossRefVpIndex = -1;
        	removeListeners();
            XPscreen screen = (XPscreen) SwingUtilities.getAncestorOfClass(XPscreen.class,
                    mainvpRef);
            if (screen != null) {
                screen.firePropertyChange("reference_viewport", true, false);
            }
        	refimglist = null;
        }
      	refresh = false;
        if (null != mainvpRef) {
            mainvpRef.validate();
            mainvpRef.repaint();
            // The map is empty after a teardown, and also when nothing was ever posted, so in both
            // cases the main viewport reference is dropped here.
            if (refvpMap.size() == 0)
            	mainvpRef = null;
        }
    }

    public void setReferenceFrameIndex(int index) {
        refindex = index;
    }

    public int getReferencePortCount() {
        return refvpMap.size();
    }

    /**
     * Verifies the supplied viewport is a FrameOwner, has a image on
     * disply, and is large enough to display a reference image (256x256)
     * 
     * @param vp
     *            viewport to verify
     * @return true if all requirements are met else false
     */
    public boolean canPostRefImage(XpViewport vp) {
        if (vp instanceof FrameOwner) {
            FrameOwner xpv = (FrameOwner) vp;
            // A null frame means no image is on display. Component 0 must then be at least 256
            // pixels in both directions, so a 300x200 component is rejected.
            if (xpv.getFrame() == null)
                return false;
            else if (((SelectionCapable) vp).getViewportComponent(0).getWidth() >= 256
                    && ((SelectionCapable) vp).getViewportComponent(0).getHeight() >= 256)
                return true;
            else
                return false;
        } else {
            return false;
        }
    }

    /**
     * Presents the main viewport's frames as slices for the slice marker, shifted by a fixed frame
     * offset held in index.
     */
    class SourceViewportWrapper implements SliceControlledCapable {
        int index;
        /**
         * Constructs a viewport object
         */
        public SourceViewportWrapper(int idx) {
            index = idx;
        }

        public int getPortIndex() {
            return index;
        }

        public int getNumSlices() {

            // Zero slices when the main viewport cannot give frames.
            return (mainvpRef instanceof FrameCapable) ? ((FrameCapable) mainvpRef).getNumFrames() : 0;
        }

        public XpSlice getSlice(int idx) {
            return (mainvpRef instanceof FrameCapable) ? ((FrameCapable) mainvpRef).getFrame(idx).getSlice() : null;
        }

        public XpSlice[] getSlices() {
            if (mainvpRef instanceof FrameCapable) {
                FrameCapable fpc = (FrameCapable) mainvpRef;
                int num = fpc.getNumFrames();
                XpSlice slices[] = new XpSlice[num];
                for (int i = 0; i < num; i++) {
                    slices[i] = fpc.getFrame(i).getSlice();
                }
                return slices;
            }
            return null;
        }

        /**
         * Returns null when the offset frame lies past the end, because getActiveSliceIndex then
         * gives -1.
         */
        public XpSlice getActiveSlice() {
            XpSlice slice = null;
            if ((mainvpRef != null) && (mainvpRef instanceof FrameCapable) && (mainvpRef instanceof FramePositioningCapable)) {

                int idx = getActiveSliceIndex();

                if (idx != -1) {
                    XpImage img = ((FrameCapable) mainvpRef).getFrame(idx);
                    slice = img.getSlice();
                }
            }
            return slice;
        }

        /**
         * Chooses the frame whose slice lies nearest to the upper-left corner of the given slice;
         * ties keep the lower index, and with no frames index 0 is used. Example: distances 4.0,
         * 1.5 and 1.5 select frame 1, which setActiveSliceIndex then shifts back by the offset.
         */
        public void setActiveSlice(XpSlice slice) {
            if (mainvpRef != null) {
                if ((mainvpRef instanceof FrameCapable) && (mainvpRef instanceof FramePositioningCapable)) {
                    int closestIdx = 0;
                    double closestDist = Double.MAX_VALUE;
                    CPoint ul = slice.ul;
                    int nFrames = ((FrameCapable) mainvpRef).getNumFrames();
                    for (int i = 0; i < nFrames; i++) {
                        XpImage image = ((FrameCapable) mainvpRef).getFrame(i);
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
         * Adds the offset to the main frame index. Example: frame 7 with offset 0 and ten frames
         * gives 7; with offset 3 it gives 10, which is not below 10, so -1.
         */
        public int getActiveSliceIndex() {
            if ((mainvpRef != null) && (mainvpRef instanceof FramePositioningCapable)) {
                FramePositioningCapable fpc = (FramePositioningCapable) mainvpRef;
                int idx = fpc.getFrameIndex();
                if (idx+index < fpc.getNumFrames()) 
                    return idx+index;
            }
            return -1;
        }

        /**
         * Inverse of getActiveSliceIndex: the offset is subtracted before the main viewport is
         * positioned.
         */
        public void setActiveSliceIndex(int sliceIndex) {
            if (mainvpRef instanceof FramePositioningCapable) {
                ((FramePositioningCapable) mainvpRef).setFrameIndex(sliceIndex-index);
            }
            mainvpRef.repaint();
        }

        /**
         * Puts this wrapper's single forwarding listener svwsl into the shared list at slot index,
         * padding with nulls first. For example, index 2 on an empty list adds two nulls and then
         * svwsl at slot 2. The caller's listener goes into slList, and any exception is ignored.
         */
        public void addSliceListener(SliceListener sl) {
        	try {
				if(!sliceListenerList.contains(svwsl)) {
					if(sliceListenerList.size() < index) {
						for(int i = 0; i < index; i++)
							sliceListenerList.add(i, null);
					}
					sliceListenerList.add(index, svwsl);
				}
				slList.add(sl);
			} catch(Exception ex) {}
        }

        /**
         * svwsl leaves the shared list once the last caller listener is gone, so mainvpListener
         * stops forwarding to this wrapper.
         */
        public void removeSliceListener(SliceListener sl) {
            if ((mainvpRef != null) && (mainvpRef instanceof SliceSourceCapable))
                ((SliceSourceCapable) mainvpRef).removeSliceListener(sl);
            
            slList.remove(sl);
            if(slList.size() == 0 )
            	sliceListenerList.remove(svwsl);
        }
        
        /**
         * Caller listeners that svwsl forwards slices to.
         */
        private List slList = new ArrayList();
        /**
         * Fans each slice out to every non-null caller listener; a failure is printed and stops
         * the rest of that round.
         */
        private SliceListener svwsl = new SliceListener() {
            public void setActiveSlice(Object source, XpSlice slice) {
                try {
                    for (int i = 0; i < slList.size(); i++){
                    	if((SliceListener)slList.get(i) != null)
                    		((SliceListener) slList.get(i)).setActiveSlice(source, slice);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        
        /**
         * Removing every caller listener also takes svwsl out of the shared list.
         */
        public void dispose(){
        	// removeSliceListener shrinks slList, so walk it from the end
        	for (int i = slList.size() - 1; i >= 0; i--)
        		removeSliceListener((SliceListener)slList.get(i));
        }
    }

    /**
     * Wraps the port that shows the reference image together with the slice
     * marker drawn on it for the viewport from which the reference image was
     * posted.
     */
    class ReferenceViewportWrapper extends MouseAdapter {
        /**
         * Source of the slices the marker draws, and the port showing the reference image.
         */
        private SourceViewportWrapper svp;
        private CvSeriesDisplayer refvp;
        private boolean added;
        private XpCvSliceMarker sliceMarker;
        /**
         * Becomes false only when getReferencePort had to switch a one-port screen to 2x1;
         * removePort uses it to choose between restoring the port and going back to 1x1.
         */
        boolean screenOrignallyInCompareLayout = true;
    
        /**
         * Rows and columns of the selected port before it was forced to 1x1.
         */
        private int origPortRows = 1;
        private int origPortCols = 1;
        /**
         * Rows and columns of a taken-over port, restored by removePort.
         */
        private int crossRefPortRows = -1;
        private int crossRefPortCols = -1;
        /**
         * On-port controls hidden on the taken-over port, shown again by removePort.
         */
        private Component[] onPortComps = null;
        /**
         * Frame index the taken-over port showed before, or -1 if none was recorded.
         */
        private int indexOnPort = -1;
    
    	public ReferenceViewportWrapper(SourceViewportWrapper svp) {
            this.svp = svp;
            // getReferencePort has to run first because it decides screenOrignallyInCompareLayout;
            // a null port leaves added false.
            this.refvp = getReferencePort();
            if (refvp == null)
                return;
    
            refvp.putClientProperty("reference_viewport", "true");
            // refimglist must be set by now, since its length is read here.
            if ((refindex < 0) || (refindex >= refimglist.length))
                refindex = 0;
            // A new 2x1 port gets just the reference image; a taken-over port keeps its own images
            // and jumps to frame refindex, so refindex 3 shows its frame 3.
            if(!screenOrignallyInCompareLayout){
                 XpMedicalImage imglist[] = { refimglist[refindex] };
                 refvp.setImages(imglist);
            }
            else{
                 refvp.setFrameIndex(refindex);
            }
            refvp.setPaging(false);
            addSliceMarkerToRefPort(this.svp,refvp);
            refvp.setVisible(true);
            refvp.repaint();
            added = true;
        }
    
        /**
         * Follows nested SelectionCapable components down through their selected child to the leaf
         * port. That leaf is copied through the configured print renderer when the
         * cvf.print.renderer property is set, otherwise cloned, and a copy of the slice marker is
         * added. An empty leaf gives null.
         */
        public Object clone(){
	        JComponent selPort = refvp;
	        JComponent mainVp = selPort; 
	        int selPortIdx = 0; 	     
	        while (selPort instanceof SelectionCapable) {
	        	SelectionCapable selCap = (SelectionCapable) selPort;
	        	mainVp = selPort;
	        	selPortIdx = selCap.getComponentSelection();
	        	selPort = selCap.getViewportComponent(selPortIdx);
	        }
	        if(null != selPort && selPort instanceof XpSingularPort) {
	        	XpSingularPort fv = (XpSingularPort)selPort;
	        	if(fv.getFrame() == null)
	        	{
	        		logger.log(Level.WARNING, "{0} Selected port empty");
	        		return null;
	        	}
	        	if (fv != null) {
	        		XpViewport port = null;
	        		String renderer = CvPropertiesManager.getProperty("cvf.print.renderer");
	        		if(renderer != null) {
	        			port  = CvUtils.createViewPortCopy((XpFrameVisualizer)fv, renderer);
	        		} else {
	        			port = (XpViewport) fv.clone();
	        		}
	        		XpCvSliceMarker sliceMarkerObj = (XpCvSliceMarker)sliceMarker.clone();
	        		((XpSingularPort)port).getMedicalImageVc().getImageVc().add(sliceMarkerObj);
	        		return port;
	        	}
	        }
	        return null;
        }
    
        /**
         * Forces the selected port to 1x1, keeping its rows and columns for removePort.
         */
        private CvSeriesDisplayer getReferencePort() {
            XPscreen screen = (XPscreen) SwingUtilities.getAncestorOfClass(XPscreen.class,
                mainvpRef);
            if (screen == null) 
                return null;
            JComponent comp = screen.getSelectedPort();
            if (comp instanceof CvSeriesDisplayer) {
                CvSeriesDisplayer serdisp = (CvSeriesDisplayer) comp;
                origPortRows = serdisp.getRows();
                origPortCols = serdisp.getCols();
                serdisp.setRowCol(1, 1);
            }
       
            // Computed before any layout change, while the screen still has its original port
            // count.
            crossRefVpIndex = getLocationOfCrossRefPortOnScreen(screen);
            CvSeriesDisplayer crossRefPort = null;
            // A single-port screen becomes 2x1, and the new port 1 shows the reference image.
            if (screen.getNumComponents() == 1) {
                screenOrignallyInCompareLayout = false;
                screen.setLayout(XPscreenLayout.layout2x1());
                crossRefPort = (CvSeriesDisplayer) screen.getPort(1);
            } else {
                JComponent crossRefComp = screen.getPort(getCrossRefVpIndex());
                // A non-displayer target gives up, after putting the selected port's rows and
                // columns back.
                if (!(crossRefComp instanceof CvSeriesDisplayer)) {
                    if (comp instanceof CvSeriesDisplayer)
                        ((CvSeriesDisplayer) comp).setRowCol(origPortRows, origPortCols);
                    return null;
                }
                crossRefPort = (CvSeriesDisplayer) crossRefComp;
                crossRefPortRows = crossRefPort.getRows();
                crossRefPortCols = crossRefPort.getCols();
                indexOnPort = crossRefPort.getFrameIndex();
            
            }
            crossRefPort.setRowCol(1, 1);
            // Hides the target port's on-port controls and keeps them in onPortComps so removePort
            // can show them again.
            if (screen instanceof BaseScreen) {
               BaseScreen bScreen = (BaseScreen)screen;  
               onPortComps = bScreen.getOnPortControls(getCrossRefVpIndex());
               for(Component onPortComp:onPortComps) {
                   ((BaseScreen)screen).showPortControl(getCrossRefVpIndex(),onPortComp.getClass().getName(),false);
               }
            }
            return crossRefPort;
        }
        
        /**
         * Removed from the screen for ComponentSelection by removePort.
         */
        transient  PropertyChangeListener selectionListener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                checkRefVpSelection();
            }
        };
    
        /**
         * The marker is sized to port 0 of the reference port and drawn in its image visual
         * component list, with all slices of the source shown, not just the selected one.
         */
        public void addSliceMarkerToRefPort(SliceSourceCapable svp, CvSeriesDisplayer refPort){
	      sliceMarker = new XpCvSliceMarker(refPort.getPort(0).getWidth(), refPort.
	             getPort(0).getHeight());
	      sliceMarker.showSelectedOnly(false);
          setSliceSourceCapableForSliceMarker(svp);
          refPort.getPort(0).getMedicalImageVc().getImageVc().add(sliceMarker);         
        }
        
        public XpCvSliceMarker getSliceMarker(){
        	return sliceMarker;
        }
        
        public void setSliceSourceCapableForSliceMarker(SliceSourceCapable svp){
        	if(getSliceMarker()!=null){
        		sliceMarker.setSliceSourceCapable(svp);
        	}
        }
        
        /**
         * Acts only after removePort has cleared added; it then releases the port and the source
         * wrapper's listeners and drops the references.
         */
        public void dispose() {
        	if((refvp != null) && !added){
        		CvUtils.dispose(refvp);
        		svp.dispose();
        		refvp = null;
        		sliceMarker = null;
        		svp = null;
        	}
        }

        /**
         * Clicks on both the port and the marker reach this wrapper's MouseAdapter methods.
         */
        public void initPort() {
        	if (added) {
            refvp.addMouseListener(this);
            getSliceMarker().addMouseListener(this);
            
        	}
        }
        
        /**
         * Undoes the constructor and getReferencePort: removes the marker and listeners, shows
         * hidden controls, and restores the port's rows, columns, paging and frame index, or the
         * 1x1 layout. added is cleared only when a screen is found.
         */
        public void removePort() {
        	if (getSliceMarker() != null) {
	            refvp.getPort(0).getMedicalImageVc().getImageVc().remove(sliceMarker);
        	}
            refvp.removeMouseListener(this);
            getSliceMarker().removeMouseListener(this);
            refvp.putClientProperty("reference_viewport", "false");
            XPscreen screen = (XPscreen) SwingUtilities.getAncestorOfClass(XPscreen.class,
                    mainvpRef);
            if (screen != null) {
                if (screen instanceof BaseScreen) {
                   for(Component onPortComp:onPortComps) {
                       ((BaseScreen)screen).showPortControl(getCrossRefVpIndex(),onPortComp.getClass().getName(),true);
                   }
                }
                screen.removePropertyChangeListener("ComponentSelection", selectionListener);
                if (screenOrignallyInCompareLayout) {
                    refvp.setRowCol(crossRefPortRows, crossRefPortCols);
                    refvp.setPaging(true);
	                if ( indexOnPort != -1)
	                    refvp.setFrameIndex(indexOnPort);
                } else {
                    screen.setLayout(XPscreenLayout.layout1x1());
                }
                if(mainvpRef instanceof CvSeriesDisplayer){
                    /* Restore the main viewport's original layout if it was reduced to a single port. */
                    CvSeriesDisplayer mainVpDisp = (CvSeriesDisplayer)mainvpRef;
                    // Only a main viewport still at 1x1 gets its saved rows and columns back, so a
                    // layout changed in the meantime is left alone.
                    if(mainVpDisp.getRows()==1 && mainVpDisp.getCols()==1)
                        mainVpDisp.setRowCol(origPortRows, origPortCols);
                }
                screen.validate();
                screen.repaint();
                added = false;
            }
        }
        /*
         * method to return the wrapped viewport
         */
        public CvSeriesDisplayer getPort() {
            return refvp;
        }
    
        /*
         * returns the viewport from which this viewport was created
         */
        public SourceViewportWrapper getSourceViewport() {
            return svp;
        }
    
        public int getParentPortIndex() {
            return getSourceViewport().getPortIndex();
    
        }
    
        /**
         * Same range reset as the constructor; the port then shows only the selected reference
         * image.
         */
        public void refreshImage() {
        	if ((refindex < 0) || (refindex >= refimglist.length))
                refindex = 0;
             XpMedicalImage imglist[] = { refimglist[refindex] };
             refvp.setImages(imglist);
        }	
	    
	    public void removePropertyChangeListener(String propertyName,
	                                                      PropertyChangeListener listener) {
	        refvp.removePropertyChangeListener(propertyName,listener);
	     }

	    public void addPropertyChangeListener(String propertyName,
	                                                      PropertyChangeListener listener) {
	        refvp.addPropertyChangeListener(propertyName,listener);
	    }
	    
        public boolean isAdded(){
        	return added;
        }
    };
    
    /**
     * Uses the first wrapper the map yields whatever index is passed, and returns null when that
     * wrapper is not added or its port is empty.
     */
    public Component cloneRefPort(int index) {
        Iterator it = refvpMap.keySet().iterator();
         if (it.hasNext()) {
            ReferenceViewportWrapper r = (ReferenceViewportWrapper) refvpMap.get(it.next());
            if (r!= null && r.added) {
            	return (Component)r.clone();
            }
        }
    	return null;
    }
}
