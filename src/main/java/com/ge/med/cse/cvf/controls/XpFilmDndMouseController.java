/*
 * Starts a drag of the target viewport on a button-1 gesture and, when the drop lands outside the
 * target, prints a copy of that viewport through the default print service. setTarget must receive
 * a component first, because it builds the drag source and gesture recognizer that lead to
 * dragGestureRecognized, which starts the drag with this object as the drag source listener.
 * dragDropEnd then checks the printer status, clones the viewport, copies its annotation setup,
 * applies the film annotation preferences and sends the result as a print job. Each failed check
 * logs and abandons the print.
 */
package com.ge.med.cse.cvf.controls;

import com.ge.med.cse.cvf.annotation.XpApdAnnotationGenerator;
import com.ge.med.cse.cvf.cpanels.XPDisplayPrefsUtils;
import com.ge.med.cse.cvf.crossref.XPCrossRefLinesManager;
import com.ge.med.cse.cvf.crossref.XpReferenceImageApp;
import com.ge.med.cse.cvf.log.UserMessageLevel;
import com.ge.med.cse.cvf.print.DndPrint;
import com.ge.med.cse.cvf.print.PrinterStatus;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.cse.cvf.util.DicomPrintablePort;
import com.ge.med.idc.Capable;
import com.ge.med.idc.SelectionCapable;
import com.ge.med.terra.jami.XpFrameVisualizer;
import com.ge.med.terra.jami.XpMouseController;
import com.ge.med.terra.jami.XpSingularPort;
import com.ge.med.terra.jami.XpViewport;
import com.ge.med.terra.jami.annotation.XpAnnotationGenerator;
import com.ge.med.terra.jami.capable.FrameOwner;
import com.ge.med.terra.tap.print.ImageTransferable;
import com.ge.med.terra.xpv.cuiPanels.TransactionLogName;

import java.awt.Point;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.awt.print.Printable;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

/**
 * This processes drag gestures. 
 * Dragging a viewport out of its target triggers the Dnd printing action.
 *
 */
public class XpFilmDndMouseController extends MouseInputAdapter implements
		XpMouseController, DragSourceListener, DragGestureListener {
	/**
	 * Replaced on every non-null setTarget; dragGestureRecognized uses it to start the drag.
	 */
	private DragSource dragSource = null;
	/**
	 * Messages are logged under the XPCrossRefLinesManager class name, so logging configuration
	 * must use that name to control this output.
	 */
	private final static Logger logger = Logger.getLogger(XPCrossRefLinesManager.class.getName());
	private JComponent target = null;
	
	public XpFilmDndMouseController() {
		super();	  
	}
	/**
	 * sets the target container for the mouseController and
	 * creates a drag gesture recognizer on it
	 */
    public void setTarget( JComponent vc) {
	// A null target clears the reference and detaches this listener from the current drag source,
	// so later drops reach no print code here.
	if(vc == null) {
	      target = vc;
	      if(dragSource != null) {
		  dragSource.removeDragSourceListener(this);
	      }
	} 
	else {  
	    target = vc;
	    // Create drag source and recognizer
	    dragSource = new DragSource();
	    dragSource.createDefaultDragGestureRecognizer(target,
						    DnDConstants.ACTION_COPY,
						    this);
	    
	}
        
    }
    
    public void dragDropEnd(DragSourceDropEvent dsde) {
	TransactionLogName tln = new TransactionLogName("TID=CV_filmDndAction");

	// droppedOnTarget returns false when the drop location is null or the target is not showing,
	// so those drops also print.
	if(target != null && !droppedOnTarget(dsde)) {
	    logger.log(Level.INFO, "{0} begin", tln);
	    PrintService service_ = CvUtils.getDefaultPrintService();
	    if (service_ == null) {
	    	logger.log(Level.INFO, "{0} Sev5 No print services found !!", tln);
	    	return;
	    }
	    PrinterStatus ps = null;
	    boolean status = false;
	    // A missing PrinterStatus and a false status both abandon the print with a user message.
	    ps = service_.getAttribute(PrinterStatus.class);
	    if(ps != null)
	      status = service_.getAttribute(PrinterStatus.class).getValue();
		// Printing is abandoned when the service reports no PrinterStatus or a status that is
		// not running.
		if(ps==null || (!status)){
	    		logger.log(Level.INFO, "{0} Sev5 Error in printing : Film Composer may not be running", tln);
	    		logger.log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("FC_NOT_RUN"));
	    		return;
	    }
	    
	    DocPrintJob job = service_.createPrintJob();
	    if(job == null) {
	    	logger.log(Level.INFO, "{0} Sev5 Error in printing : NULL Dicom Print Job", tln);
	    	return;
	    }

	    PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();
	    Doc doc = null;
	    
	    int annotkey[] = null;
	    String imageType = null;
	    //Get the large font annotation mask
	    if(target instanceof Capable && target instanceof FrameOwner){
	    	imageType = CvUtils.getImageTypeKey((Capable)target);
	    }
	    // The target must be an XpFrameVisualizer here, or this cast throws before the
	    // XpSingularPort check below.
	    annotkey = XPDisplayPrefsUtils.getLargeFontAnnotationKeys((XpFrameVisualizer)target, imageType, XPDisplayPrefsUtils.getFilmLargeFontAnnotationLevel());
	    
	    // Only singular ports are printed; other targets end here without the closing log line.
	    if(!(target instanceof XpSingularPort)){
	    	return;
	    }
	    
	    //clone the viewport and pass it to the dicomprinter ...
	    
    	XpViewport clonePort = null;
    	XpAnnotationGenerator annotGen = null;
    	// Three clone paths: a parent viewport with reference port on uses cloneWithRefPort, a
    	// parent without it uses a renderer copy or a plain clone, and anything else clones the
    	// target with its own annotation generator.
    	if(target.getParent() != null && target.getParent() instanceof XpViewport
    			&& target.getParent() instanceof SelectionCapable){
    		XpViewport parentPort = (XpViewport)target.getParent();
    		if(XpReferenceImageApp.isRefPortOn(parentPort)) {
        		int portIndex = -1;
        		SelectionCapable sc = (SelectionCapable)parentPort;
        		// The loop keeps the last index whose component is the target; -1 means the parent
        		// does not hold it.
        		for(int i = 0; i < sc.getNumComponents(); i++) {
        		    if(sc.getViewportComponent(i) == target) {
        			portIndex = i;
        		    }
        		}
        		if(portIndex == -1) {
                         logger.log(Level.INFO, "{0} Sev5 Target is out of context!!!", tln);
        		    return;
        		}
        		clonePort = (XpViewport)XpReferenceImageApp.cloneWithRefPort(parentPort, portIndex);
        		if(clonePort == null) {
                         logger.log(Level.INFO, "{0} Sev5 Error while cloning reference viewport!!!", tln);
        		    return;
        		}

        		// This flag is what dragGestureRecognized checks, so a viewport carrying it is not
        		// dragged again.
        		if(XpReferenceImageApp.isRefPortOn(parentPort, portIndex)) {
        		    clonePort.putClientProperty("reference_viewport", "true");
        		}

        	    }
    		else{
    			// When the renderer property is set and the target is a frame visualizer, the copy
    			// is made with that renderer instead of clone.
    			String renderer = CvPropertiesManager.getProperty("cvf.print.renderer");
    			if(target instanceof XpFrameVisualizer && renderer != null) {
					clonePort = CvUtils.createViewPortCopy(
							(XpFrameVisualizer) target, renderer);
    			}
    			else {
    				clonePort = (XpViewport) ((XpViewport) target).clone();
    			}
    		}
    		// Both parent branches take the annotation generator from the parent viewport, not the
    		// target.
    		annotGen = parentPort.getAnnotationGenerator();
    	}
    	else{
    		clonePort = (XpViewport) ((XpViewport) target).clone();
    		annotGen = ((XpViewport) target).getAnnotationGenerator();
    	}    

   		if (annotGen != null) {

   			// Only an XpApdAnnotationGenerator passes its properties; other generators are
   			// reinstalled by class with null properties.
   			Properties props = annotGen instanceof XpApdAnnotationGenerator ? 
   					((XpApdAnnotationGenerator)annotGen).getProperties() : null;
   			clonePort.setAnnotationGenerator(annotGen.getClass(), props);
   		}
   		
   		String filmAnnotLevel = XPDisplayPrefsUtils.getFilmAnnotationLevel();
   		int filmCustAnnoMask = XPDisplayPrefsUtils.getFilmCustomAnnotationLevel();

		Printable printable = CvUtils.getDicomPrintable(clonePort);
		
		// Film annotation level, custom mask and large-font keys are applied only when the
		// printable is a DicomPrintablePort.
		if (printable instanceof DicomPrintablePort) {
			((DicomPrintablePort) printable).setFilmAnnotationItems(filmAnnotLevel, filmCustAnnoMask);
			if(annotkey != null) {
				((DicomPrintablePort) printable).setLargeFontAnnotation(annotkey);
			}
		}

    	doc = new SimpleDoc(printable,DocFlavor.SERVICE_FORMATTED.PRINTABLE, null); 
    			    	
		if(doc == null) {
			logger.log(Level.SEVERE, "{0} Sev5 Error in printing : NULL Dicom Print doc", tln);
			return;
		}

		// Marks the request as a drag-and-drop print.
		aset.add(new DndPrint("DndPrint", new Locale("en")));	
				
		// A PrintException is logged and the closing log line still runs.
		try {
			job.print(doc, aset);
		} 
		catch(PrintException pe) {
			logger.log(Level.SEVERE, "{0} Error in printing due to "+pe.getMessage(), tln);

		}
	logger.log(Level.INFO, "{0} end", tln);	    
    } 
    else {
      logger.log(Level.INFO, "{0} Sev5 Target is NULL !!", tln);
    }


 }
  
   
    
    private boolean droppedOnTarget(DragSourceDropEvent dsde) {
	Point p = dsde.getLocation();
	if(target == null || p == null || !target.isShowing()) {
	    return false;
	}
	// Converts the screen location into target coordinates in place, so contains tests it against
	// the target's own bounds.
	SwingUtilities.convertPointFromScreen(p, target);
	return target.contains(p);
    }

    public void dragEnter(DragSourceDragEvent dsde) {
    }
  /**
   * unimplemented
   */
    public void dragExit(DragSourceEvent dse) {
    
    }
    
    public void dragOver(DragSourceDragEvent dsde) {
    
    }
    
    public void dropActionChanged(DragSourceDragEvent dsde) {
    	
    }
	
    
   /**DragGestureListener method
    *
    */
    public void dragGestureRecognized(DragGestureEvent dge) {
	// Dragging needs button 1 in the trigger event, a singular-port target and no
	// reference_viewport client property.
	if(target == null ) {
	    return ;
	}
	final InputEvent event =  dge.getTriggerEvent();

	if(event != null) {
	    final int mod = event.getModifiers();
	    final boolean b1 =(0 != (mod & InputEvent.BUTTON1_MASK));
	    if (b1 ) {
		if(target instanceof XpSingularPort){
		
		// reference viewports are not dragged
	
		if ((target.getClientProperty("reference_viewport") == null)) {
		    // The transferable carries a blank 1024 by 1024 image; passing this as listener is
		    // what routes the drop to dragDropEnd.
		    dragSource.startDrag(dge, DragSource.DefaultMoveDrop, 
					       new ImageTransferable(
											new BufferedImage(1024, 1024, BufferedImage.TYPE_3BYTE_BGR)), 
					       this);
		}
		}
	    }
	}
    
    }
}
