package com.ge.med.cse.cvf.controls;

import com.ge.med.cse.cvf.crossref.XpReferenceImageApp;
import com.ge.med.idc.Capable;
import com.ge.med.idc.CineCapable;
import com.ge.med.idc.FramePositioningCapable;
import com.ge.med.terra.jami.XpViewport;
import com.ge.med.terra.xpv.mouseController.Xp2DViewerMouseController;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

/** <p>
 * Controller objects of this class are mouse controllers. They provide
 * paging functionality by moving the cursor up and down on the image.
 * </p>
 */

public class CvPagingMouseController extends Xp2DViewerMouseController {
	
	/*
	 * viewport
	 */
	private FramePositioningCapable vp;
	
	/*
	 * start point
	 */
	private Point startPoint = null;
	
	/*
	 * previous position
	 */
	private Point prevPoint = null;
    
    private boolean mPressed = false;
	
	/*
	 * previous Y-axis movement
	 */
	private double dyPrev = 0;
	
    /*
     * Target that this controller is set to.
     */
    private JComponent target = null;
    
    boolean refViewportOn = false;
	
	
    /**
     * Attach to the given component. The component and its parents are
     * searched for the first one that supports frame positioning.
     *
     * @param comp component
     */
    public void setTarget(JComponent comp) {
    	target = comp;
    	
		if (comp != null) {
            Object o = comp.getClientProperty("reference_viewport");
            if ( o != null && "true".equals(o) ) {            
                refViewportOn = true;
            }
		}    	
    	
    	
		// Walks up the parent chain until a frame-positioning component is found; if none exists,
		// vp keeps its previous value and the drag handler retries the search.
		while( !(comp instanceof FramePositioningCapable) ) {
			if ( comp == null || !(comp.getParent() instanceof JComponent) )
				return;
			comp = (JComponent)comp.getParent();
		}
    	vp = (FramePositioningCapable)comp;
    }
    
    private void page(double dy) {
		int size = vp.getNumFrames();
		// With no frames nothing is paged, but dyPrev is still updated so the next move is
		// measured from here.
		if( size != 0 ) {
			// Direction is taken from the change since the last drag event, not from the start
			// point: moving up pages back and moving down pages forward, one frame per event
			// regardless of distance.
			if( (dy - dyPrev) < 0 ) {
				// Adding size before the modulo wraps backwards from frame 0 to the last frame,
				// e.g. index 0 with 10 frames gives (0 - 1 + 10) % 10 = 9.
				vp.setFrameIndex((vp.getFrameIndex() - 1 + size)%size);
			} else if( (dy - dyPrev) > 0 ) {
				// Wraps forward from the last frame to frame 0, e.g. index 9 with 10 frames gives
				// 10 % 10 = 0.
				vp.setFrameIndex((vp.getFrameIndex() + 1)%size);
			}
		}	
		dyPrev = dy;
    }
	
	/**
     * When the mouse button is pressed, save the current position
     * as starting point for paging operations.
     *
     * @param me
     */
    public void mousePressed(MouseEvent me) {
        mPressed = true;
	    // Both points start at the press location, and dyPrev is reset so the first drag compares
	    // against zero offset.
	    prevPoint = startPoint = me.getPoint();
		dyPrev = 0;
	}
    
    public void mouseDragged(MouseEvent me) {
		
		if ( vp == null ) {
			JComponent comp = target;
			
			while( !(comp instanceof FramePositioningCapable) ) {
				if ( comp == null || !(comp.getParent() instanceof JComponent) )
					return;
				comp = (JComponent)comp.getParent();
			}
	    	vp = (FramePositioningCapable)comp;
		}
		
		if( !mPressed || startPoint == null || vp == null )
			return;
		
		// With a reference viewport, paging is redirected to the capable returned for it; vp is
		// replaced, so every later drag pages that target.
		if ( refViewportOn == true && vp instanceof XpViewport ) {
            Capable cpb = XpReferenceImageApp.getCapable( (XpViewport)vp, FramePositioningCapable.class.getName() );
            if ( cpb != null ) {
                vp = (FramePositioningCapable)cpb;
            }
		}
		
		// Don't page while cine is running
		if ( vp instanceof CineCapable == false || !((CineCapable)vp).getCine()) {
			Point p = me.getPoint();
			
			double dy = p.getY() - startPoint.getY();		
			
			page(dy);
			prevPoint = p;
		}    	
    }    
}
