/*
 * Keeps one reference-image controller per main viewport in a static registry keyed by the
 * viewport's hashCode as a decimal string, plus a second static map from a reference port's key
 * back to its main viewport, so lookups work from either side. The static postReferenceImage entry
 * points take the current image of the main viewport and find a reference series, either through
 * CvCrossRefUtils or by an explicit series number. They then load that series' images, sorted by
 * DefaultImComparator, into the director held in refImage, pick a frame and post it. A static
 * compare-mode flag, overwritten by each constructor call, selects the director type and gates
 * most static queries. Property listeners tear the reference image down on content or layout
 * changes, and removeRefImage unregisters an instance once its director reports zero ports. Status
 * codes use -1 for success, and setOprMsg maps the others to user messages.
 */
package com.ge.med.cse.cvf.crossref;

import com.ge.hc.cse.commons.formatters.DicomUtils;
import com.ge.med.cse.cvf.comparators.DefaultImComparator;
import com.ge.med.cse.cvf.log.UserMessageLevel;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.idc.Capable;
import com.ge.med.idc.SelectionCapable;
import com.ge.med.terra.jami.XpFrameVisualizer;
import com.ge.med.terra.jami.XpMedicalImage;
import com.ge.med.terra.jami.XpSingularPort;
import com.ge.med.terra.jami.XpViewport;
import com.ge.med.terra.jami.capable.FrameOwner;
import com.ge.med.terra.jami.platform.dm.XpMedicalDmImage;
import com.ge.med.terra.jami.render.XpImageRenderAttributes;
import com.ge.med.terra.jami.render.XpImageRenderAttributesOwner;
import com.ge.med.terra.tap.dm.DMImage;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMQuery;
import com.ge.med.terra.tap.dm.DMSession;
import com.ge.med.terra.tap.dm.DMSystem;
import com.ge.med.terra.tap.dm.DMTag;
import com.ge.med.terra.xpv.base.XPscreen;
import com.ge.med.terra.xpv.cuiPanels.TransactionLogName;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Controller bound to one main viewport, created only through getInstance so that it is registered
 * in refImageList; all static helpers resolve an instance from a viewport before delegating to its
 * director.
 */
public class XpReferenceImageApp {
	public static final String REFERENCE_VP_SELECTION = "reference_vp_selection";

	/**
	 * Director doing the actual posting: a CvReferenceImageDirector in compare mode, otherwise an
	 * XpReferenceImageDirector; the casts to XpReferenceImageDirector elsewhere are guarded by
	 * isCompareMode() being false.
	 */
	protected XpReferenceImageManager		refImage = null;
	/**
	 * Main viewport this instance belongs to; its hashCode string is this instance's key in
	 * refImageList.
	 */
	protected XpViewport					mvp = null;
	/**
	 * Session used for series queries; both fetch paths return status 7 while it is null.
	 */
	protected DMSession					session = null;
	/**
	 * Last series chosen as reference; setReferenceSeries stores it even when the series is then
	 * rejected for being empty or too large.
	 */
	protected DMObject						refSeries = null;
	private	static final Logger 			logger = Logger.getLogger(XpReferenceImageApp.class.getName());
	
	/**
	 * Main viewport key (hashCode as a String, e.g. "12345") to instance; shared by all instances
	 * and wrapped as a synchronized map.
	 */
	private static Map refImageList = Collections.synchronizedMap(new HashMap());
	/**
	 * Reference port key to its main viewport, filled only by addReferencePortParams in compare
	 * mode, so isRefPortOn and getRefAppInstance also succeed when handed a reference port.
	 */
	private static Map refToMainVpMap = Collections.synchronizedMap(new HashMap());
	/**
	 * Passed unchanged to every postReferenceImage call on the director; set once in the
	 * constructor.
	 */
	private boolean force = false;
	
	/**
	 * Context codes stored through setRefImageContext; within this class only CROSS_REF_ON and
	 * CROSS_REF_OFF are ever set.
	 */
	public static final int ALL_ON = 0;
	public static final int ALL_OFF = 1;
	public static final int SELECTED_ON = 2;
	public static final int SELECTED_OFF = 3;
	public static final int CROSS_REF_ON = 4;
	public static final int CROSS_REF_OFF = 5;
	
	/**
	 * Stays -1 until some caller sets a context.
	 */
	private static int refImgContext = -1;
	/**
	 * Static, so the most recently constructed instance decides compare mode for every instance,
	 * including those created earlier.
	 */
	private static boolean compareMode = false;
	
	/**
	 * Bit tested against the MR series plane value in compare mode; when it is set, the fetch
	 * stops with status 0.
	 */
	public static final int PL_MIX = 256;
	
	public static boolean isCompareMode(){
		return compareMode;
	}
	public static XpReferenceImageApp getInstance(XpViewport mainvp, boolean selected, boolean compareModeOn){
		return getInstance(mainvp, selected, false, compareModeOn);
	}
	
	/**
	 * Reuses the instance registered for this viewport and only updates its mode; force and
	 * compareModeOn then have no effect. Otherwise constructs and registers a new one. A
	 * constructor exception is logged and null is returned, as it is for a null viewport.
	 */
	public static XpReferenceImageApp getInstance(XpViewport mainvp, boolean selected, boolean force, boolean compareModeOn){
		if(mainvp == null){
			logger.log(java.util.logging.Level.WARNING, "Main viewport is null.");
			return null;
		}
		XpReferenceImageApp riapp = null;
		if(refImageList.containsKey(Integer.toString(mainvp.hashCode()))){
			riapp = (XpReferenceImageApp) refImageList.get(Integer.toString(mainvp.hashCode()));
			riapp.setMode(selected);
			logger.log(java.util.logging.Level.INFO, "Returning already created instance of the RefImageApp.");
		}
		else{
			try{
				riapp = new XpReferenceImageApp(mainvp, selected, force, compareModeOn);
				refImageList.put(Integer.toString(mainvp.hashCode()), riapp);
			}catch(Exception ex){
				logger.log(java.util.logging.Level.INFO, "Error in creating new instance of ReferenceImageApp :: " + ex);
			}
		}
		
		return riapp;
	}
	
	/**
	 * Creates a reference image on destvp mirroring sourcevp's. It returns null if destvp already
	 * has an instance or sourcevp has none. It copies mode, session and series, and outside
	 * compare mode also the frame index and the first reference port's render attributes.
	 */
	public static XpReferenceImageApp copyInstance(XpViewport sourcevp, XpViewport destvp, boolean force){
		if(sourcevp == null || destvp == null){
			logger.log(java.util.logging.Level.WARNING, "Source/Destination viewport is null.");
			return null;
		}
		
		XpReferenceImageApp destriapp = null;
		if(refImageList.containsKey(Integer.toString(destvp.hashCode()))){
			logger.log(java.util.logging.Level.WARNING, "Reference viewport already there on dest viewport.");
			return null;
		}
		
		XpReferenceImageApp riapp = null;
		if(refImageList.containsKey(Integer.toString(sourcevp.hashCode()))){
			riapp = (XpReferenceImageApp) refImageList.get(Integer.toString(sourcevp.hashCode()));
			try{
				boolean selected = riapp.getMode();
				// This static call goes through a null reference, which is legal because
				// getInstance is static. It passes force on, and the destination takes its
				// compare mode from the current static flag.
				destriapp = destriapp.getInstance(destvp, selected, force, isCompareMode());
                destriapp.setSession(riapp.session);
				// With -1 the series loads and the frame falls back to index 0 when the search
				// misses; outside compare mode the copied frame index then replaces it.
				destriapp.setReferenceSeries(riapp.getReferenceSeries(), -1);
				if(isCompareMode()==false)
					((XpReferenceImageDirector)destriapp.refImage).setFrameIndex(riapp.refImage.getReferenceFrameIndex());
				
				XpViewport[] ports = riapp.refImage.getRefPorts();
				// Render attributes are taken only from the first port and only when it exposes
				// them.
				if(ports!=null && ports.length > 0 && ports[0] instanceof XpImageRenderAttributesOwner){
					XpImageRenderAttributes ira = ((XpImageRenderAttributesOwner)ports[0]).getImageRenderAttributes();
					if(isCompareMode()==false)
						((XpReferenceImageDirector)destriapp.refImage).setImageRenderAttributes(ira);
				}
				
			}catch(Exception ex){
				logger.log(java.util.logging.Level.INFO, "Error in creating new instance of ReferenceImageApp :: " + ex);
			}
			
			
		}else{
			logger.log(java.util.logging.Level.WARNING, "Reference viewport not found on source viewport.");
			return null;
		}
		return destriapp;
	}
	/**
	 * Turns the reference image on for mainvp using an automatically chosen series. A missing
	 * session or viewport marks status 8 but processing goes on; the later fetch then overwrites
	 * the result, for example with 7 when the session is null. A null instance skips setOprMsg
	 * entirely, so status 8 from that path produces no user message.
	 */
	public static void postReferenceImage(XpViewport mainvp, boolean selected, boolean compareMode){
		TransactionLogName tln = new TransactionLogName("TID=CV_referenceImageVPOn");
		logger.log(java.util.logging.Level.INFO, "{0} begin", tln);
		
		CvCrossRefUtils.CrossRefResult result = new CvCrossRefUtils.CrossRefResult();
		DMSession sess = null;
		DMSystem dmsys= null;
	    try {
	      dmsys = CvUtils.getDMSystem();
	    } catch (Exception exp) {
	      logger.log(java.util.logging.Level.WARNING, "Exception while getting DMSystem, stack trace {0} ", new Object[] { exp });
	    }
	    
	    //Set the DMSession
	    sess = dmsys != null ? dmsys.getLocalDB() : null;
	    if(sess == null){
	      logger.log(java.util.logging.Level.WARNING, "DMSession not set." );
	      result.status = 8;
	    }
	    
	    //Check the selected port
	    if(mainvp == null){
	      logger.log(java.util.logging.Level.WARNING, "Selected port is null." );
	      result.status = 8;
	    }
	      
	    //Get the instance of RefImageApp for selected port
	    XpReferenceImageApp ria = XpReferenceImageApp.getInstance(mainvp, selected, compareMode);
	    if(ria == null){
	    	//valid value not passed to turn on the reference lines
	      result.status = 8;
	    }
	    else{
	      //Set the DMSession
	      ria.setSession(sess);
	      
	      //Fetch the reference series and add the image in the reference port.
	      result = ria.fetchValidReferenceSeries(compareMode);
	      // Status -1 means a series was posted. On failure the instance is removed only when its
	      // director holds exactly zero ports; getRefPortCount returns -1 when the instance is
	      // unregistered, which skips removal.
	      if(result != null && result.status != -1){
	    	  if(ria.getRefPortCount()==0){
	    		  removeReferenceImage(mainvp, false);
	    	  }
	      }
	      else{
	    	  // Success wires the compare-mode back-mapping and listener; outside compare mode
	    	  // this call does nothing.
	    	  ria.addReferencePortParams(mainvp, compareMode);
	      }
	      
	      if(result != null){
	    	  setOprMsg(result.status);
	      }
	    }
	    
		logger.log(java.util.logging.Level.INFO, "{0} end", tln);
	}
	
	 /**
	  * addReferencePortParams - add a property listener to the Reference Viewport to intercept change the State.
	  * @param mainvp
	  * @param compareMode
	  */
	 private void addReferencePortParams(XpViewport mainvp, boolean compareMode){
		 // Only compare mode tracks the reference port, and only its first entry: the port is
		 // mapped back to mainvp and watched for content changes through refvpListener.
		 if(compareMode){
			 setRefImageContext(CROSS_REF_ON);
			 XpReferenceImageApp riapp = XpReferenceImageApp.getRefAppInstance(mainvp);
		 	 if(null != riapp){
		 		 XpViewport[] refVps = riapp.refImage.getRefPorts();
		 		 // refVps is indexed without a length check, so the director is expected to hold
		 		 // at least one port after a successful post.
		 		 if(null != refVps[0]){
		 			 XpReferenceImageApp.refToMainVpMap.put(Integer.toString(refVps[0].hashCode()), mainvp);
		 			 refVps[0].addPropertyChangeListener("CONTENT_CHANGED", refvpListener);
		 		 }
		 	 }
		 }
	 }

	/**
	 * Like the other postReferenceImage, but a non-negative se names the reference series
	 * directly; a negative se falls back to the automatic search and ignores im.
	 */
	public static void postReferenceImage(XpViewport mainvp, boolean selected, int se, int im, boolean compareMode){
		TransactionLogName tln = new TransactionLogName("TID=CV_referenceImageVPOnCmd");
		logger.log(java.util.logging.Level.INFO, "{0} begin", tln);
		
		CvCrossRefUtils.CrossRefResult result = new CvCrossRefUtils.CrossRefResult();
		DMSession sess = null;
		DMSystem dmsys= null;
	    try {
	      dmsys = CvUtils.getDMSystem();
	    } catch (Exception exp) {
	      logger.log(java.util.logging.Level.WARNING, "Exception while getting DMSystem, stack trace {0} ", new Object[] { exp });
	    }
	    
	    //Set the DMSession
	    sess = dmsys != null ? dmsys.getLocalDB() : null;
	    if(sess == null){
	      logger.log(java.util.logging.Level.WARNING, "DMSession not set." );
	      result.status = 8;
	    }
	    
	    //Check the selected port
	    if(mainvp == null){
	      logger.log(java.util.logging.Level.WARNING, "Selected port is null." );
	      result.status = 8;
	    }
	      
	    //Get the instance of RefImageApp for selected port
	    XpReferenceImageApp ria = XpReferenceImageApp.getInstance(mainvp, selected, compareMode);
	    if(ria == null){
	    	//valid value not passed to turn on the reference lines
	      result.status = 8;
	    }
	    else{
	      //Set the DMSession
	      ria.setSession(sess);
	      
	      //Fetch the reference series and add the image in the reference port.
	      if(se < 0){
	    	  result = ria.fetchValidReferenceSeries(compareMode);
	    	  if(result != null && result.status != -1){
	    		  if(ria.getRefPortCount()==0){
	    			  removeReferenceImage(mainvp, false);
	    		  }
		      }
	    	  else{
	    		  ria.addReferencePortParams(mainvp, compareMode);
	    	  }
		      
		      if(result != null){
		    	  setOprMsg(result.status);
		      }
	      }
	      else{
	    	  // im selects the frame by image number; a negative im lets the validator's reference
	    	  // image decide, as traced in setReferenceSeriesByNumber.
	    	  int status = ria.setReferenceSeriesByNumber(se, im);
	    	  if(status != -1){
	    		  if(ria.getRefPortCount()==0){
	    			  removeReferenceImage(mainvp, false);
	    		  }
	    	  }
	    	  else{
	    		  ria.addReferencePortParams(mainvp, compareMode);
	    	  }
	    	  setOprMsg(status);
	      }
	    }
	    
		logger.log(java.util.logging.Level.INFO, "{0} end", tln);
	}
	
	// Shows the user message for a cross reference status code; -1 means success.
	private static void setOprMsg(int status){
		// -1 shows nothing. Codes 3, 4 and 5 share one message, as do 6 and 10; any other code, 8
		// included, gets the default failure text.
		if(status != -1){
			if(status  == 0){
				logger.log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("REFIMG_NO_VALID_SE"));
			}
			else if(status  == 1){
				logger.log(UserMessageLevel.USER_MSG,CvUtils.getResourceBundle().getString("REFIMG_INVALID_EXAM"));
			}
			else if(status  == 2){
				logger.log(UserMessageLevel.USER_MSG,CvUtils.getResourceBundle().getString("XR_INVALID_SERIES"));
			}
			else if(status  == 3 || status  == 4 || status == 5){
				logger.log(UserMessageLevel.USER_MSG,CvUtils.getResourceBundle().getString("REFIMG_POS_ENTRY_LANDMARK"));
			}
			else if(status  == 6 ||status == 10){
				logger.log(UserMessageLevel.USER_MSG,CvUtils.getResourceBundle().getString("REFIMG_SAME_SCAN_PL"));
			}else if(status == 7){
				logger.log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("REF_SERIES_NOT_FOUND"));
			}
			else if(status == 9){
				logger.log(UserMessageLevel.USER_MSG,CvUtils.getResourceBundle().getString("XP_SERIES_TOO_LAREG_FOR_CMD"));
			}
			else if(status == 11){
				logger.log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("XP_INVALID_NO_OF_SERIES_COMPAREMODE"));
			}
			else{
				logger.log(UserMessageLevel.USER_MSG,CvUtils.getResourceBundle().getString("DEFAULT_FAIL_MSG"));
			}
		}
	}

	/**
	 * Works whether mainvp is a main viewport or a mapped reference port; selected is forwarded to
	 * the director's disconnectViewport.
	 */
	public static void removeReferenceImage(XpViewport mainvp, boolean selected){
		TransactionLogName tln = new TransactionLogName("TID=CV_referenceImageVPOff");
		logger.log(java.util.logging.Level.INFO, "{0} begin", tln);
		
			if(XpReferenceImageApp.isRefPortOn(mainvp)){
				XpReferenceImageApp riapp = XpReferenceImageApp.getRefAppInstance(mainvp);
				if(null != riapp){
					riapp.removeRefImage(selected);
				}
			}
		
		logger.log(java.util.logging.Level.INFO, "{0} end", tln);
	}

	/**
	 * Clones the main sub-port together with its reference port. It uses the selected reference
	 * port index first; when there is none (always the case in compare mode) it falls back to the
	 * main viewport's component selection, or 0 for a viewport without selection support.
	 */
	public static Component cloneSelectedPort(XpViewport mainvp){
		int sel = getSelectedRefPortIndex(mainvp); 
		if(sel == -1){
			if(mainvp instanceof SelectionCapable){
				sel = ((SelectionCapable)mainvp).getComponentSelection();
			}
			else{
				sel = 0;
			}
		}
		// A selection of -1 from getComponentSelection still yields null here.
		if(sel != -1){
			return cloneWithRefPort(mainvp, sel);
		}
		return null;
	}

	/**
	 * -1 in compare mode, or when no instance exists for the viewport.
	 */
	public static int getSelectedRefPortIndex(XpViewport mainvp){
		if(isRefPortOn(mainvp) && isCompareMode() == false)
		{
			XpReferenceImageApp riapp = XpReferenceImageApp.getRefAppInstance(mainvp);
			if(null != riapp){
				return ((XpReferenceImageDirector)riapp.refImage).getSelectedRefPortIndex();
			}
			
		}
		return -1;
	}
	
	
	/**
	 * "On" means an instance is registered for this viewport as a main viewport, or the viewport
	 * is a reference port mapped in compare mode.
	 */
	public static boolean isRefPortOn(XpViewport mainvp){
		if(mainvp == null){
			logger.log(java.util.logging.Level.WARNING, "Main viewport is null.");
			return false;
		}

		if(refImageList.containsKey(Integer.toString(mainvp.hashCode())))
			return true;
		else if(refToMainVpMap.containsKey(Integer.toString(mainvp.hashCode())))
			return true;
		
		return false;
	}
	
	/**
	 * Resolves a reference port in two steps: port key to main viewport, then main viewport key to
	 * instance. The second lookup can return null if the main viewport was already unregistered.
	 */
	public static XpReferenceImageApp getRefAppInstance(XpViewport mainvp){
		if(mainvp == null){
			logger.log(java.util.logging.Level.WARNING, "Main viewport is null.");
			return null;
		}

		if(refImageList.containsKey(Integer.toString(mainvp.hashCode())))
			return (XpReferenceImageApp) refImageList.get(Integer.toString(mainvp.hashCode()));
		else if(refToMainVpMap.containsKey(Integer.toString(mainvp.hashCode()))){
			XpViewport mainPort = (XpViewport)refToMainVpMap.get(Integer.toString(mainvp.hashCode()));
			return (XpReferenceImageApp)refImageList.get(Integer.toString(mainPort.hashCode()));
		}
		
		logger.log(java.util.logging.Level.WARNING, "No App instance exist for mainvp.");
		return null;
	}

	/**
	 * Outside compare mode it clones the main sub-port and, when a reference port clone exists,
	 * inserts that clone at index 0 of the cloned port's medical image container. The cloned port
	 * is assumed to be an XpSingularPort.
	 */
	public static Component cloneWithRefPort(XpViewport mainvp, int portindex){
		if(mainvp == null)
			return null;

		if(isRefPortOn(mainvp) == false)
				return null;

		XpReferenceImageApp riapp = XpReferenceImageApp.getRefAppInstance(mainvp);
		
		if(null != riapp){
			//In case of compare mode clone the reference ports from reference APP object.
			if(isCompareMode())
				return cloneRefPortCompareMode(mainvp, portindex);
			else{
				//Clone the main viewport port
				XpViewport port = riapp.clonePort(mainvp, portindex);
				if(port != null){
					Component refvp = ((XpReferenceImageDirector)riapp.refImage).cloneRefPort(portindex);
					if(refvp != null){
						((XpSingularPort)port).getMedicalImageVc().add(refvp, 0);
					}
					return port;
				}
			}
			
		}
		return null;
	}
	
	/**
	 * Picks the sub-viewport for portindex when the viewport supports selection, otherwise the
	 * viewport itself. With the cvf.print.renderer property set, it copies through
	 * CvUtils.createViewPortCopy with that renderer; otherwise it uses clone(). A negative index
	 * gives null.
	 */
	private XpViewport clonePort(XpViewport mainvp, int portindex){
		
		if ( portindex >=0 ) {
			Component c = null;
			if(mainvp instanceof SelectionCapable){
				c = ((SelectionCapable)mainvp).getViewportComponent(portindex);
			}
			else{
				c = mainvp;
			}
			if ( c != null ) {
				XpViewport port = null;
				String renderer = CvPropertiesManager.getProperty("cvf.print.renderer");
				if(renderer != null)
					port = CvUtils.createViewPortCopy((XpFrameVisualizer)c, renderer);
				else
					port = (XpViewport)((XpViewport)c).clone();
				return port;
			}
		}
		
		return null;
	}

	
	
	/**
	 * A registered main viewport gets its own port cloned; a reference port, found through
	 * refToMainVpMap, gets the compare-mode director's reference port clone instead.
	 */
	private static Component cloneRefPortCompareMode(XpViewport mainvp, int portindex){
		
		if(mainvp == null)
			return null;
	
		XpReferenceImageApp riapp = XpReferenceImageApp.getRefAppInstance(mainvp);
		
		if(null == riapp)
			return null;
		
		if(refImageList.containsKey(Integer.toString(mainvp.hashCode())))
			return riapp.clonePort(mainvp, portindex);
		else{
			if(portindex >= 0){
				return ((CvReferenceImageDirector)riapp.refImage).cloneRefPort(portindex);
			}
		}
		
		return null;
	}
	
	/**
	 * Non-compare mode only; the director copies the reference port at portindex onto destvp.
	 */
	public static Component copyRefPort(XpViewport mainvp, XpViewport destvp, int portindex){
		if(XpReferenceImageApp.isRefPortOn(mainvp)&& XpReferenceImageApp.isCompareMode() == false)
		{
			XpReferenceImageApp riapp = XpReferenceImageApp.getRefAppInstance(mainvp);
			if(null != riapp){
				return ((XpReferenceImageDirector)riapp.refImage).copyRefPortTo(destvp, portindex);
			}
		}
		return null;
	}
	
	public static boolean isRefPortAllOn(XpViewport mainvp){
		if(XpReferenceImageApp.isRefPortOn(mainvp) && isCompareMode() == false)
		{
			XpReferenceImageApp riapp = XpReferenceImageApp.getRefAppInstance(mainvp);
			if(null != riapp){
				return ((XpReferenceImageDirector)riapp.refImage).isRefPortAllOn();
			}
		}
		return false;
	}
	
	/**
	 * Unlike most helpers, this one also answers in compare mode, since it uses only the common
	 * director methods.
	 */
	public static boolean isRefPortOn(XpViewport mainvp, int portindex){
		if(isRefPortOn(mainvp)) {
			XpReferenceImageApp riapp = XpReferenceImageApp.getRefAppInstance(mainvp);
			if(null != riapp){
				return riapp.refImage.isRefPortOn(portindex);
			}	
		}
		return false;
	}
	
	/**
	 * 0 when no reference image is on; the instance method returns -1 only for an unregistered
	 * instance.
	 */
	public static int getRefPortCount(XpViewport mainvp){
		if(isRefPortOn(mainvp)) {
			XpReferenceImageApp riapp = XpReferenceImageApp.getRefAppInstance(mainvp);
			if(null != riapp){
				return riapp.getRefPortCount();
			}	
			
		}
		return 0;
	}
	
	public static boolean isRefPortSelected(XpViewport mainvp){
		if(XpReferenceImageApp.isRefPortOn(mainvp) && isCompareMode() == false) {
			XpReferenceImageApp riapp = XpReferenceImageApp.getRefAppInstance(mainvp);
			if(null != riapp){
				return ((XpReferenceImageDirector)riapp.refImage).isRefPortSelected();
			}
			
		}
		return false;
	}
	
	public static JComponent getSelectedRefPort(XpViewport mainvp){
		if(XpReferenceImageApp.isRefPortOn(mainvp) && isCompareMode() == false) {
			XpReferenceImageApp riapp = XpReferenceImageApp.getRefAppInstance(mainvp);
			if(null != riapp){
				return ((XpReferenceImageDirector)riapp.refImage).getSelectedRefPort();
			}
		}
		return null;
	}
	
	/**
	 * A negative portindex clears the reference port selection instead of selecting one.
	 */
	public static void setRefPortSelection(XpViewport mainvp, int portindex){
		if(XpReferenceImageApp.isRefPortOn(mainvp) && isCompareMode() == false) {
			XpReferenceImageApp riapp = XpReferenceImageApp.getRefAppInstance(mainvp);
			if(null != riapp){
				if(portindex < 0)
					((XpReferenceImageDirector)riapp.refImage).clearRefVpSelection();
				else
					((XpReferenceImageDirector)riapp.refImage).setRefVpSelection(portindex);
			}
			
		}
	}
	public static XpViewport getRefViewportComponent(XpViewport mainvp, int index){
		
		if(XpReferenceImageApp.isRefPortOn(mainvp)) {
			XpReferenceImageApp riapp = XpReferenceImageApp.getRefAppInstance(mainvp);
			if(null != riapp){
				return riapp.refImage.getRefPort(index);
			}
		}
		return null;
	}
	
	public static void setRefImageContext(int context){
		refImgContext = context;
	}
	
	public static int getRefImageContext(){
		return refImgContext;
	}
	
	
	/**
	 * Capability lookup is delegated to the director only outside compare mode; otherwise null.
	 */
	public static Capable getCapable(XpViewport mainvp, String capIFname){
		if(mainvp == null){
			logger.log(java.util.logging.Level.WARNING, "Main viewport is null.");
			return null;
		}
		
		if(XpReferenceImageApp.isRefPortOn(mainvp) && isCompareMode() == false) {
			XpReferenceImageApp riapp = XpReferenceImageApp.getRefAppInstance(mainvp);
			if(null != riapp){
				return ((XpReferenceImageDirector)riapp.refImage).getCapable(capIFname);
			}
		}
		return null;
	}
	
	/**
	 * Sets the shared compare flag for all instances. The content listener is registered in both
	 * modes, but the row/column layout listener only outside compare mode. Registration in
	 * refImageList is left to getInstance.
	 */
	private XpReferenceImageApp(XpViewport mainvp, boolean selected, boolean force, boolean compareModeOn){
		mvp = mainvp;
		this.force = force;
		compareMode = compareModeOn;
		if(compareModeOn){
			refImage = new CvReferenceImageDirector(mainvp);
			mvp.addPropertyChangeListener("CONTENT_CHANGED", mvpListsner);
		}
		else{
			refImage = new XpReferenceImageDirector(mainvp, selected);
			mvp.addPropertyChangeListener("CONTENT_CHANGED", mvpListsner);
			mvp.addPropertyChangeListener("RowColumnProperty", formatListener);
		}
		
	}
	
	/**
	 * Any content change in the main viewport removes the reference image with selected false,
	 * then repaints.
	 */
	PropertyChangeListener mvpListsner = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
			removeRefImage(false);
			mvp.repaint();
		}
	};
	
	/**
	 * Before removing, it detaches itself from every reference port of this viewport's instance,
	 * so a later content change on those ports cannot run the removal again.
	 */
	private PropertyChangeListener refvpListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
			XpReferenceImageApp rApp = XpReferenceImageApp.getRefAppInstance(mvp);
			if(null != rApp){
				XpViewport[] refvps = rApp.refImage.getRefPorts();
				for(XpViewport vp : refvps){
					vp.removePropertyChangeListener("CONTENT_CHANGED", refvpListener);
				}
			}
			removeRefImage(false);
			mvp.repaint();
		}
	};
	/**
	 * Runs when the main viewport's row/column layout changes.
	 */
	PropertyChangeListener formatListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
			//if refimage can not be posted on the new format remove the reference image
			if(refImage.canPostRefImage(mvp) == false){
				removeRefImage(false);
			}
			
			if(isCompareMode()==false){
				boolean mode = ((XpReferenceImageDirector)refImage).getCurrentMode();
				//In case of selected mode off post the reference image again for the new format.
				if(refImage.getReferencePortCount() > 0 && mode == false){
					refImage.postReferenceImage(force);
				}
				mvp.repaint();
			}
		}
	};
	
	public void setSession(DMSession sess){
		this.session = sess;
	}
	
	/**
	 * Ignored in compare mode, where the director has no mode.
	 */
	public void setMode(boolean selected){
		if(isCompareMode() == false)
			((XpReferenceImageDirector)refImage).updateMode(selected);
	}
	
	/**
	 * Always false in compare mode, which makes the fetch paths fall back to the main viewport's
	 * own frame.
	 */
	public boolean getMode(){
		if(isCompareMode() == false)
			return ((XpReferenceImageDirector)refImage).getCurrentMode();
		else
			return false;
	}
	
	/**
	 * Loads a given series and frame. Series with zero images, or more than
	 * CvUtils.getLargeSeriesSize(), are logged and skipped without posting. Otherwise images are
	 * sorted, handed to the director, and the frame with image number imNum is posted.
	 */
	public void setReferenceSeries(DMObject refseries, int imNum){
		if(refseries != null){
			refSeries = refseries;
			int numImgs = refseries.getNumberOfRelated("image");
        	if(numImgs == 0){
        		logger.log(java.util.logging.Level.WARNING, "Series does not contain images.");
        		return;
        	}
			if(numImgs > CvUtils.getLargeSeriesSize()){
				logger.log(java.util.logging.Level.WARNING, "Reference Image not supported for reference Series > " + CvUtils.getLargeSeriesSize());
				return;
			}
				
			else {
				DMObject imgs[] = refseries.getRelated("image");
				if(imgs != null && imgs.length != 0){
					XpMedicalImage imgList[] = CvUtils.getXpImages(imgs);
					if (imgList != null) {
						// Sorting with the same comparator is required for the binary search below
						// to be meaningful.
						Arrays.sort(imgList, new DefaultImComparator());
						refImage.setReferenceImageList(imgList);
						// The comparator is given an Integer image number as the key. Example:
						// imNum 7 with no matching image makes binarySearch return a negative
						// insertion point, so frame 0 is posted rather than the nearest image.
						int index = Arrays.binarySearch(imgList,
								new Integer(imNum), new DefaultImComparator());
						if(index<0)
							index = 0;
						refImage.setReferenceFrameIndex(index);
						refImage.postReferenceImage(force);
						mvp.repaint();
					}
					else{
						logger.log(java.util.logging.Level.WARNING, "Series does not contain images.");
					}
				}
	    		else {
	    			logger.log(java.util.logging.Level.WARNING, "Series does not contain images.");
	    		}
			}
		}
		else{
			logger.log(java.util.logging.Level.WARNING, "Not a valid reference series");
		}
	}
	
	public DMObject getReferenceSeries(){
		return refSeries;
	}
	
	/**
	 * The director disconnects first. Only when it then reports zero ports is the instance
	 * unregistered from both maps and its main viewport listeners removed; in compare mode the
	 * context also becomes CROSS_REF_OFF. A repaint happens in either case.
	 */
	public void removeRefImage(boolean selected){
		
		refImage.disconnectViewport(selected);
		if(refImage.getReferencePortCount() == 0){
			refImageList.remove(Integer.toString(this.mvp.hashCode()));
			
			// The reference-port map is searched by value; the first entry whose main viewport
			// hash equals this one is the only entry removed.
			Iterator it = refToMainVpMap.keySet().iterator();
		    String mainVpKey = null;
		    Object keyVal = -1;
		    while(it.hasNext())
		    {
		        keyVal = it.next();
		        XpViewport mainvp = (XpViewport)refToMainVpMap.get(keyVal);
		        if(mainvp.hashCode() == mvp.hashCode())
		        {
		        	mainVpKey = (String) keyVal;
		                break;
		        }
		    }
		    if(mainVpKey != null)
		    	refToMainVpMap.remove(mainVpKey);
			
			mvp.removePropertyChangeListener("CONTENT_CHANGED", mvpListsner);
			mvp.removePropertyChangeListener("RowColumnProperty", formatListener);
			if(isCompareMode()){
				setRefImageContext(CROSS_REF_OFF);
			}
		}
		mvp.repaint();
	}
	
	/**
	 * Counts through the registry rather than this.refImage, so an instance that has been
	 * unregistered reports -1.
	 */
	public int getRefPortCount(){
		XpReferenceImageApp riapp = XpReferenceImageApp.getRefAppInstance(mvp);
		if(null != riapp){
			return riapp.refImage.getReferencePortCount();
		}
			
		return -1;
	}
	/**
	 * Finds a reference series for the main viewport's current image, loads it and posts it. The
	 * status starts at 7 and ends at -1 on success. It returns 0, 11, 9 or 7 for the compare-mode
	 * and load failures below, and null when compare mode finds no selection-capable ancestor.
	 */
	public CvCrossRefUtils.CrossRefResult fetchValidReferenceSeries(boolean compareMode){
		TransactionLogName tln = new TransactionLogName("TID=CV_fetchValidRefSeries");
		CvCrossRefUtils.CrossRefResult result = new CvCrossRefUtils.CrossRefResult();
		result.status = 7;
		if(session == null){
			logger.log(java.util.logging.Level.WARNING, "DMSession not set.");
			return result;
		}
		
		DMImage img = null;
		// The image is taken from the selected sub-port when there is one.
		if(mvp instanceof FrameOwner && mvp.getImages() != null && mvp.getImages().length != 0){
			if(mvp instanceof SelectionCapable){
				int sel = ((SelectionCapable)mvp).getComponentSelection();
				JComponent port = ((SelectionCapable)mvp).getViewportComponent(sel);
				if(port instanceof FrameOwner){
					img =((XpMedicalDmImage)((FrameOwner)port).getFrame()).getDMImage();
				}
			}
			// In selected mode only the sub-port's image counts. Otherwise it falls back to the
			// main viewport's current frame, then its first image.
			if(getMode() == false){
				if(img == null)
					img = ((XpMedicalDmImage)((FrameOwner)mvp).getFrame()).getDMImage();
				if(img == null)
					img = ((XpMedicalDmImage)mvp.getImages()[0]).getDMImage();
			}
			if(img == null){
				logger.log(java.util.logging.Level.WARNING, "No images loaded in the main viewport.");
				return result;
			}
		}
		else{
			logger.log(java.util.logging.Level.WARNING, "Main viewport not instance of FrameOwner.");
			return result;
		}
		logger.log(java.util.logging.Level.INFO, "{0} begin", tln);
			if (isCompareMode() == false) {
				result = (CvCrossRefUtils.fetchValidReferenceSeries(session, img));
			}
			else {
				String modality = DicomUtils.getModality(img);

				// For MR images in compare mode, the series plane value is trusted only when the
				// manufacturer value read at (25,16) equals GEMS_ACQU_01.
				if ("MR".equalsIgnoreCase(modality)) {
					Integer series_plane = (Integer) img.getValue(25,4119);

					String manuf1 = (String) img.getValue(25,16);
					boolean GEMS_signature_19 = manuf1!=null && manuf1.trim().equals("GEMS_ACQU_01");

					Integer GEMS_se_plane = null;

					if (GEMS_signature_19) {
						if (series_plane!=null) {
							GEMS_se_plane = series_plane;
						}
					}

					if (GEMS_se_plane!=null && (GEMS_se_plane & PL_MIX)!=0) {
						result.status = 0;
						return result;
					}
				}
				
				// The ancestor's component count picks the search. One component uses the standard
				// search, two validates against the other port's series, more than two fails with
				// 11. Zero leaves the preset status 7 and no series.
				SelectionCapable selCap = (XPscreen)SwingUtilities.getAncestorOfClass(SelectionCapable.class, mvp);
				if (selCap == null) {
					logger.log(java.util.logging.Level.WARNING, "Viewport not valid.");
					return null;
				}

				if (selCap.getNumComponents() == 1) {
					
					result = (CvCrossRefUtils
							.fetchValidReferenceSeries(session, img));
				}
				else if (selCap.getNumComponents() == 2) {
					result = validateSeriesOnPortForCrossReference(img);
				} else if (selCap.getNumComponents() > 2) {
					logger.log(java.util.logging.Level.WARNING, "More than two series loaded. Cannot load in compare mode.");
					result.status = 11;
					return result;
				}
			}

			// Loading mirrors setReferenceSeries, except that empty and oversize series return 7
			// and 9, and the frame comes from the validator's reference image.
			if (result!=null && result.refSeries != null) {
				refSeries = result.refSeries;
				int numImgs = refSeries.getNumberOfRelated("image");
	        	if(numImgs == 0){
	        		logger.log(java.util.logging.Level.WARNING, "Series does not contain images.");
	        		result.status = 7;
	        		return result;
	        	}
				if(numImgs > CvUtils.getLargeSeriesSize()){
					logger.log(java.util.logging.Level.WARNING, "Reference Image not supported for reference Series > " + CvUtils.getLargeSeriesSize());
					result.status = 9;
					return result;
				}
					
				else{
					int refNo = -1;
					DMObject imgs[] = refSeries.getRelated("image");
					if(imgs != null && imgs.length != 0){
					XpMedicalImage imgList[] = CvUtils.getXpImages(imgs);
					if (imgList != null) {
						Arrays.sort(imgList, new DefaultImComparator());
						refImage.setReferenceImageList(imgList);
						if(result.refImage != null){
							// The image number in (0x20,0x13) may be an Integer or a String. An
							// unparsable value, or no reference image, leaves refNo at -1, which
							// normally falls back to frame 0.
							Object val = result.refImage.getValue(new DMTag(0x20, 0x13));
							if(val != null){
								if(val instanceof Integer)
									refNo = ((Integer)val).intValue();
								else if(val instanceof String){
									try{
										refNo = Integer.parseInt((String)val);
									}catch(Exception ex){}
								}
							}
						}
						else{
							logger.log(java.util.logging.Level.WARNING, "Series does not contain images.");
						}
						int index = Arrays.binarySearch(imgList,
								new Integer(refNo), new DefaultImComparator());
						if(index<0)
							index = 0;
						refImage.setReferenceFrameIndex(index);
						refImage.postReferenceImage(force);
						mvp.repaint();
					}
	    		}
	    		else {
	    			logger.log(java.util.logging.Level.WARNING, "Series does not contain images.");
	    			result.status = 7;
	    			return result;
	    		}
			}
			}
			else {
				// With no reference series found, the exam and series ids of the main image are
				// logged and the unchanged result is returned.
				Object serid = img.getValue(new DMTag(0x20, 0x11));
				String examid = (String)img.getValue(new DMTag(0x20, 0x10));
				logger.log(java.util.logging.Level.WARNING, "No valid reference series found for E"+examid+"/S"+serid);
			}
			logger.log(java.util.logging.Level.INFO, "{0} end", tln);
			return result;
	
	}
	
	
		/**
		 * Uses series number serNum in the main image's exam as reference, with image number
		 * imNum. It returns -1 on success. It returns 7 for no session, no images, an empty series
		 * or no matching series, 2 for the main image's own series, 9 for an oversize series, and
		 * 0 for an empty image list. Otherwise it returns the status of the last failed
		 * validation.
		 */
		public int setReferenceSeriesByNumber(int serNum, int imNum){
		
			if(session == null){
				
				return 7;
			}
			if(!(mvp instanceof FrameOwner) || mvp.getImages() == null || mvp.getImages().length == 0){
				
				return 7;
			}
			DMImage img = null;
			if(mvp instanceof SelectionCapable){
				int sel = ((SelectionCapable)mvp).getComponentSelection();
				JComponent port = ((SelectionCapable)mvp).getViewportComponent(sel);
				if(port instanceof FrameOwner){
					img =((XpMedicalDmImage)((FrameOwner)port).getFrame()).getDMImage();
				}
			}
			// Same image selection order as fetchValidReferenceSeries: selected sub-port first,
			// then, outside selected mode, the main frame and the first image.
			if(getMode() == false){
				if(img == null)
					img = ((XpMedicalDmImage)((FrameOwner)mvp).getFrame()).getDMImage();
				if(img == null)
					img = ((XpMedicalDmImage)mvp.getImages()[0]).getDMImage();
			}
			if(img == null){
				logger.log(java.util.logging.Level.WARNING, "No images loaded in the main viewport.");
				
				return 7;
			}
			String serid = (String) img.getValue(new DMTag(0x20, 0x11));
			
			
			// Referencing the series already shown is rejected with 2; a user message is also
			// logged directly here.
			if(Integer.parseInt(serid) == serNum)
			{
				logger.log(java.util.logging.Level.WARNING, "Cannot cross reference with same series.");
				logger.log(UserMessageLevel.USER_MSG,CvUtils.getResourceBundle().getString("XR_INVALID_SERIES"));
				return 2;
			}
			CvCrossRefUtils.CrossRefResult result = null;
			String examid = (String)img.getValue(new DMTag(0x20,0x10));
			String examuid = (String)img.getValue(new DMTag(0x20,0x0D));
			// Example: study UID 1.2, blank exam id and serNum 5 give "(0x0020, 0x000D) = 1.2 AND
			// (0x0020, 0x0011) = 5"; a non-blank exam id adds its own clause before the series
			// number.
			String query = "(0x0020, 0x000D) = " + examuid;
			if(examid!=null&&examid.trim().length()>0)
            {
                query = query + " AND " + "(0x0020, 0x0010) = " + examid;
            }
			query = query + " AND " + "(0x0020, 0x0011) = " + serNum;
			DMObject ser[] = session.getRelated("series", new DMQuery(query));
			int status = -1;
			DMObject refSer = null;
			DMObject refImg = null;
			if(ser != null && ser.length > 0){
				// The first matching series that validates wins; status keeps the result of the
				// last one tried when none passes.
				for(int i = 0; i < ser.length; i++){
					result = CvCrossRefUtils.isSeriesValidForCrossReference(ser[i], img);
					status = result.status;
					if(result != null && result.status == -1){
						refSer = ser[i];
						refImg = result.refImage;
						break;
					}
				}
				
			}
			else{
				result = new CvCrossRefUtils.CrossRefResult();
				result.status = 7;
				status = result.status;
			}

			if(refSer != null){
				
				refSeries = refSer;
				int numImgs = refSeries.getNumberOfRelated("image");
	        	if(numImgs == 0){
	        		logger.log(java.util.logging.Level.WARNING, "Series does not contain images.");
	        		
	        		return 7;
	        	}
				if(numImgs > CvUtils.getLargeSeriesSize()){
					logger.log(java.util.logging.Level.WARNING, "Reference Image not supported for reference Series > " + CvUtils.getLargeSeriesSize());
					
					return 9;
				}
					
				else{
					DMObject imgs[] = refSeries.getRelated("image");
				
					if(imgs != null && imgs.length != 0){
						XpMedicalImage imgList[] = CvUtils.getXpImages(imgs);
						if (imgList != null) {
							Arrays.sort(imgList, new DefaultImComparator());
							refImage.setReferenceImageList(imgList);
						}
						else
							logger.log(java.util.logging.Level.WARNING, "Series " + serid + " does not contain images");
						// For a negative imNum, the validator's reference image supplies the image
						// number; a value of 0 or an unparsable one keeps imNum.
						if(imNum < 0 && refImg != null){
							
							Object val = refImg.getValue(new DMTag(0x20, 0x13));
							if(val != null){
								
								int refNo = 0;
								if(val instanceof Integer)
									refNo = ((Integer)val).intValue();
								else if(val instanceof String){
									try{
										refNo = Integer.parseInt((String)val);
									}catch(Exception ex){}
								}
								if(refNo != 0){
									imNum = refNo;
								}
							}
						}
						if(imgList != null){
							int index = Arrays.binarySearch(imgList,
									new Integer(imNum), new DefaultImComparator());
							if(index<0)
								index = 0;
							refImage.setReferenceFrameIndex(index);
							refImage.postReferenceImage(force);
							mvp.repaint();
						}
						else
							logger.log(java.util.logging.Level.WARNING, "Series " + serid + " does not contain images");
					}
					else{
						logger.log(java.util.logging.Level.WARNING, "Series " + serid + " does not contain images");
						return 0;
					}
				}
			}
			else {
				
				logger.log(java.util.logging.Level.WARNING, "Series " + serid + " is not a valid reference series");
			}
			
			// -1 when a series was loaded; otherwise the validation or lookup status from above.
			return status;
		}

	/**
	 * Compare-mode check of the series shown in the other port against target. It first checks
	 * target's own series type, then needs a session and an image on the other port. It then
	 * queries that series by study UID, exam id, series number and series UID, and returns the
	 * first series that validates.
	 */
	private CvCrossRefUtils.CrossRefResult validateSeriesOnPortForCrossReference(DMImage target) {
		DMImage imgOnSecPort = getImagesFromSecondarySelectedPort();
		CvCrossRefUtils.CrossRefResult result = new CvCrossRefUtils.CrossRefResult();
		result.status = -1;

		result.status = CvCrossRefUtils.isSeriesTypeValidforReference(target);
		if (result.status != -1) {
			return result;
		}

		if (session == null) {
			result.status = 7;
			return result;
		}

		if (imgOnSecPort == null) {
			result.status = 7;
			return result;
		}

		Object seriesnoObj = imgOnSecPort.getValue(0x20,0x11);
		// The series number is parsed from its string form, so an Integer or String tag value both
		// work.
		int seriesno = Integer.parseInt(seriesnoObj.toString());
		String seriesuid = (String) imgOnSecPort.getValue(0x20,0x0e);

		// A series number of -1 skips the query and ends in status 7.
		if (seriesno != -1) {
			String examid = (String) target.getValue(new DMTag(0x20,0x10));
			String examuid = (String) target.getValue(new DMTag(0x20,0x0D));
			String query = "(0x0020, 0x000D) = " + examuid;
			if(examid!=null&&examid.trim().length()>0)
			{
				query = query + " AND " + "(0x0020, 0x0010) = " + examid;
			}
			query = query + " AND " + "(0x0020, 0x0011) = " + seriesno;
			query = query + " AND " + "(0x0020, 0x000E) = " + seriesuid;
			DMObject series[] = session.getRelated("series", new DMQuery(query));
			
			if(series != null && series.length > 0){
				for(int i = 0; i < series.length; i++){
					result = CvCrossRefUtils.isSeriesValidForCrossReference(series[i], target);
					if(result!=null && result.status == -1){
						return result;
					}
				}
				
			}
		}

		// When no validation yielded a series, the status is forced to 7; a failed validation that
		// still named a series keeps its own status.
		if (result.refSeries == null) {
			result.refImage = null;
			result.status = 7;
		}

		return result;
	}

	/**
	 * Same fallback order as the main fetch (selected sub-port, current frame, first image) but
	 * without the selected-mode check, applied to the other port of the screen.
	 */
	private DMImage getImagesFromSecondarySelectedPort() {
		JComponent comp = getSecondarySelectedPort();
		if (comp == null) {
			logger.log(java.util.logging.Level.INFO,"{0} SEV5 No selected port found.");
			return null;
		}

		XpViewport comPort = null;
		if(comp instanceof XpViewport){
			comPort = (XpViewport)comp;
		}

		if(comPort instanceof FrameOwner){
			if(comPort.getImages() == null || comPort.getImages().length == 0){
				logger.log(java.util.logging.Level.INFO,"{0} SEV5 Images not available.");
				return null;
			}
			DMImage img = null;
			int sel = -1;
			if(comPort instanceof SelectionCapable){
				sel = ((SelectionCapable)comPort).getComponentSelection();
				JComponent port = ((SelectionCapable)comPort).getViewportComponent(sel);
				if(port instanceof FrameOwner){
					img =((XpMedicalDmImage)((FrameOwner)port).getFrame()).getDMImage();
				}
			}
			if(img == null)
				img = ((XpMedicalDmImage)((FrameOwner)comPort).getFrame()).getDMImage();
			if(img == null)
				img = ((XpMedicalDmImage)comPort.getImages()[0]).getDMImage();
			return img;
		}
		return null;
	}

	/**
	 * Picks the port of the enclosing screen that is not selected: selection 0 gives port 1, any
	 * other selection gives port 0. Nested screens are followed through their selected port down
	 * to a leaf component.
	 */
	private JComponent getSecondarySelectedPort() {
		XPscreen screen_ = (XPscreen) SwingUtilities.getAncestorOfClass(
				XPscreen.class, mvp);

		// Also returns null when there is no enclosing screen, since instanceof is false for null.
		if (!(screen_ instanceof XPscreen))
			return null;

		int secPortNo = 0;

		if (screen_.getSelectedPortNumber()==0)
			secPortNo = 1;

		JComponent c = screen_.getPort(secPortNo);
		while (c instanceof XPscreen)
			c = ((XPscreen) c).getSelectedPort();

		return c;
	}
}
