/*
 * Shows a series of medical image scenes in a grid of ports and adds cine playback, report
 * cursors, tick-mark rulers, render-attribute propagation, ROI and annotation copying,
 * presentation-state save and restore, display modes and paging on top of the inherited series
 * displayer. A static block reads configuration once per class load, and init wires the property
 * listeners and, later on the event thread, a viewport manager. The image-loading methods capture
 * selection, display mode and optionally render attributes before delegating to the superclass,
 * restore them afterwards, then fire CONTENT_CHANGED or CONTENT_UPDATED. Window, pan and zoom
 * changes, from mouse release or property events, flow through updatePropRenderAttributes, which
 * clamps values, propagates them to other scenes and compares them against the cached
 * selectedSceneIRA. Turning cine on maximizes the grid to 1x1 and saves state that pausing or
 * stopping restores.
 */
package com.ge.med.cse.cvf.base;

import com.ge.med.cse.cvf.cpanels.XPDisplayPrefsUtils;
import com.ge.med.cse.cvf.crossref.XpReferenceImageApp;
import com.ge.med.cse.cvf.idc.DisplayModeCapable;
import com.ge.med.cse.cvf.idc.PagingCapable;
import com.ge.med.cse.cvf.idc.XpCPICapable;
import com.ge.med.cse.cvf.idc.XpCineCapable;
import com.ge.med.cse.cvf.idc.XpClipRoiActor;
import com.ge.med.cse.cvf.idc.XpPanZoomCapable;
import com.ge.med.cse.cvf.idc.XpPropagationCapable;
import com.ge.med.cse.cvf.idc.XpReportCursorCapable;
import com.ge.med.cse.cvf.idc.XpRowColCapable;
import com.ge.med.cse.cvf.idc.XpSelection;
import com.ge.med.cse.cvf.idc.XpTickMarkCapable;
import com.ge.med.cse.cvf.roi.CvContinuousReporter;
import com.ge.med.cse.cvf.roi.CvImageMatte;
import com.ge.med.cse.cvf.screenbuilder.helper.AnnotationHelper;
import com.ge.med.cse.cvf.util.CvCPI;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.cse.cvf.util.DSAImageOp;
import com.ge.med.cse.cvf.util.DicomUtils;
import com.ge.med.idc.GSPSCapable;
import com.ge.med.idc.Selectable;
import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.jami.RoiActor;
import com.ge.med.terra.jami.XpAppContext;
import com.ge.med.terra.jami.XpCPI;
import com.ge.med.terra.jami.XpDicomElement;
import com.ge.med.terra.jami.XpDicomObject;
import com.ge.med.terra.jami.XpFrameVisualizer;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.XpImageOrientation;
import com.ge.med.terra.jami.XpImageScene;
import com.ge.med.terra.jami.XpMedicalImage;
import com.ge.med.terra.jami.XpPropertiesManager;
import com.ge.med.terra.jami.XpSeriesDisplayer;
import com.ge.med.terra.jami.XpTickMarkRuler;
import com.ge.med.terra.jami.XpUserAnnotationModel;
import com.ge.med.terra.jami.XpViewportManager;
import com.ge.med.terra.jami.annotation.XpAnnotationGenerator;
import com.ge.med.terra.jami.capable.Replicable;
import com.ge.med.terra.jami.capable.Visible;
import com.ge.med.terra.jami.platform.dm.XpDMgsps;
import com.ge.med.terra.jami.render.XpColorOverlay;
import com.ge.med.terra.jami.render.XpImageRenderAttributes;
import com.ge.med.terra.jami.roi.XpFreeHandRoi;
import com.ge.med.terra.jami.roi.XpRoiEvent;
import com.ge.med.terra.jami.roi.XpRoiEventListener;
import com.ge.med.terra.jami.roi.XpStatisticsRoi;
import com.ge.med.terra.xpv.base.XPscreen;
import com.ge.med.terra.xpv.cuiPanels.TransactionLogName;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Point2D;
import java.awt.image.IndexColorModel;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

/**
 * Port p shows the scene at getFrameIndex() + p, so several methods record that sum before
 * changing content and afterwards restore it with setFrameIndex(sum - port) and
 * setPortSelection(port, ...).
 */
public class CvSeriesDisplayer extends XpSeriesDisplayer
implements XpPropagationCapable, XpReportCursorCapable, XpTickMarkCapable, XpCPICapable, GSPSCapable, XpCineCapable, XpRowColCapable, DisplayModeCapable, PropertyChangeListener, XpSelection, XpPanZoomCapable, PagingCapable {

	private static final Logger logger = Logger.getLogger(CvSeriesDisplayer.class.getName());

	/**
	 * Set only by setCine; the paused flag below is meaningful only while this is true, because
	 * isPaused reports false whenever cine is off.
	 */
	private boolean _cineOn = false;
	private int _cineRate = 10;
	private boolean _cinePaused = false;
	/**
	 * Saved when cine starts and restored by updateStateForCinePaused, so the cine interpolation
	 * does not persist after pause or stop.
	 */
	private Object prevInterpolationHint = RenderingHints.VALUE_INTERPOLATION_BILINEAR;
	/**
	 * "high" applies the hint from getCineQuality(), "normal" applies nearest-neighbour
	 * interpolation, and any other value leaves the current hint untouched during cine.
	 */
	private static String cineQuality = "normal";

	/**
	 * One reporter per port, where entry i is a child of port i's image component; addReportCursor
	 * keeps the list length matched to the port count.
	 */
	private ArrayList<CvContinuousReporter> _cReporters = new ArrayList<CvContinuousReporter>();
	/**
	 * Rulers are created per port and reused, and this list only grows until dispose clears it;
	 * setRowCol checks whether the first entry is visible to decide whether new ports need rulers.
	 */
	private ArrayList<XpTickMarkRuler> horTickMarkComps = new ArrayList<XpTickMarkRuler>();
	private ArrayList<XpTickMarkRuler> verTickMarkComps = new ArrayList<XpTickMarkRuler>();

	/**
	 * Copy of the selected scene's render attributes from the last sync, used as the baseline that
	 * tells updatePropRenderAttributes which of window, pan or zoom actually changed.
	 */
	private transient XpImageRenderAttributes selectedSceneIRA = new XpImageRenderAttributes();

	public static final String CONTENT_CHANGED = "CONTENT_CHANGED";
	public static final String CONTENT_UPDATED = "CONTENT_UPDATED";

	/**
	 * These two defaults are overwritten in the static block: policy 2 (multi) unless
	 * cvf.multiselection is false, and mode 2 only when cvf.portselection is true.
	 */
	private static int selPolicy = 2;
	private static int selMode = 1;

	/**
	 * Holds the configured renderer class name, read before the static block overwrites the shared
	 * jami.render key.
	 */
	private static String rendererType = null;

	private boolean mouseWheelPaging = false;
	/**
	 * Reflective handle to the scene's private initScene flag; if the lookup in init fails it
	 * stays null, and getRenderingAttrFor then logs and returns null for every scene.
	 */
	private transient Field imgSceneInit = null;
	/**
	 * Chooses in setCvCPI between restoring display shutters on every scene and restoring them
	 * through this displayer only.
	 */
	private static boolean RESTORE_SHUTTER_ON_ALL = false;
	/**
	 * When true, report cursors start at the image centre with a visible marker; when false they
	 * start at (-1,-1) and the ports get a crosshair mouse cursor instead.
	 */
	private static boolean rcShowMarker = false;
	/**
	 * Set by setImages and cleared at the end of addReportCursor, so existing report cursors are
	 * recentred only once after a new series is loaded.
	 */
	private boolean resetRCToCenter = true;	
	/**
	 * Global default for keeping render attributes across image loads; the deferred runnable in
	 * init may replace it with the per-application "<appName>.cvf.retain.ira" value.
	 */
	private boolean retainIRA = Boolean.parseBoolean(CvPropertiesManager.getProperty("cvf.retain.ira","false"));
	private static final String GRAB_FOCUS_ON_IMAGE_LOAD = "cvf.grabfocus.onimageload";

	private AnnotationHelper annotHelper = new AnnotationHelper();

	static {
		// Both values are resolved before any constructor runs, because the no-argument and
		// two-argument constructors pass them straight to the superclass.
		selPolicy = CvPropertiesManager.getBoolean("cvf.multiselection", true) ?  2 : 1;
		selMode = CvPropertiesManager.getBoolean("cvf.portselection", false) ? 2 : 	1;
		cineQuality = CvPropertiesManager.getProperty("cvf.cine.quality", "normal");
		RESTORE_SHUTTER_ON_ALL = CvPropertiesManager.getBoolean("cvf.shutter.mode.all", true);	
		rcShowMarker = CvPropertiesManager.getBoolean("cvf.reportcursor.showMarker", true);
		/* jami.render setting: read the configured renderer, then set jami's key to the default renderer,
		 * as jami will check for this key and initialize the renderer.
		 */
		rendererType = CvPropertiesManager.getProperty("jami.render","com.ge.med.terra.jami.render.XpPZWRenderer");
		// The configured renderer is read first and the shared key is then reset to the default
		// renderer, so the superclass initialises the default while the configured type still
		// reaches it as a constructor argument.
		XpPropertiesManager.setProperty("jami.render","com.ge.med.terra.jami.render.XpPZWRenderer");

	}

	public CvSeriesDisplayer() {
		super(rendererType, selPolicy, selMode);
		init();
	}

	/**
	 * Passes a null application name, so the deferred setup in init creates the viewport manager
	 * through its no-argument constructor.
	 */
	public CvSeriesDisplayer(String renderType) {
		this(null, renderType, selPolicy, selMode);
	}

	private String appName = null; 
	
	/**
	 * A non-empty application name makes init look for the per-application retain setting and a
	 * viewport manager constructor that takes a String.
	 */
	public CvSeriesDisplayer(String applicaitonName, String renderType) {
		this(applicaitonName, renderType, selPolicy, selMode);
	}

	public CvSeriesDisplayer(int selectionPolicy, int selectionMode) {
		super(selectionPolicy, selectionMode);
		init();
	}

	/**
	 * appName is assigned before init, so the runnable that init schedules sees it.
	 */
	public CvSeriesDisplayer(String applicaitonName, String renderType, int selectionPolicy, int selectionMode) {
		super(renderType, selectionPolicy, selectionMode);
		appName = applicaitonName;
		init();
	}

	/**
	 * Runs after the superclass constructor: it configures rendering and paging, loads the
	 * annotation generator, registers listeners, schedules the viewport manager and prepares
	 * reflective access to the scene init flag.
	 */
	private void init() {
		setSharedRenderAttributes(false);
		setAutoRepaint(true);
		setUI(null);	
		mouseWheelPaging = CvPropertiesManager.getBoolean("cvf.mouseWheelPaging",false);
		setMouseWheelPaging(mouseWheelPaging);
		try {
			// A configuration failure is only printed, so the displayer still builds, but without
			// the configured annotation generator.
			annotHelper.config(this, "configAnnotation", CvPropertiesManager.getProperties());
			setAnnotationGenerator(CvUtils.getClass(annotHelper.annotGenerator), annotHelper.annotprops);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		// graphicListener receives only these four named events, while this displayer itself is
		// registered for every property change.
		addPropertyChangeListener("ROI_ADDED", graphicListener);
		addPropertyChangeListener("ROI_REMOVED", graphicListener);
		addPropertyChangeListener("USERANNO_ADDED", graphicListener);
		addPropertyChangeListener("USERANNO_REMOVED", graphicListener);

		addPropertyChangeListener(this);

		// Deferred to the event thread, so until it runs there is no viewport manager and any
		// image loaded before then uses the global retainIRA value.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				XpViewportManager vpMgr = null;
				if(appName != null && appName.length()>0) {
					retainIRA = Boolean.parseBoolean(CvPropertiesManager.getProperty(appName+".cvf.retain.ira","false"));
					try {
						String vpmgr = CvPropertiesManager.getProperty("ViewPortManger",
						CVViewPortManager.class.getName());
						// The class named by the "ViewPortManger" property must have a public
						// constructor taking the application name; if reflection fails, the same
						// class is built through its no-argument constructor instead.
						Constructor c = CvUtils.getClass(vpmgr).getConstructor(String.class);			
						vpMgr = (XpViewportManager)c.newInstance(appName);
						setViewportManager(vpMgr);
					}
					catch(Exception e) {
						e.printStackTrace();
						setViewportManager((XpViewportManager)createInstance(CvPropertiesManager.getProperty("ViewPortManger",
								CVViewPortManager.class.getName())));
					}
				}
				else {
					setViewportManager((XpViewportManager)createInstance(CvPropertiesManager.getProperty("ViewPortManger",
							CVViewPortManager.class.getName())));
				}		
			}
		});

		/* Access to the scene's init flag, used when fetching render attributes of scenes.
		 */
		try {
			// initScene is read and rewritten in getRenderingAttrFor whenever render attributes
			// are copied from one scene to another.
			imgSceneInit = XpImageScene.class.getDeclaredField("initScene");
			imgSceneInit.setAccessible(true);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Needs a public no-argument constructor; on any failure it prints the error and returns null,
	 * which then reaches setViewportManager unchanged.
	 */
	protected Object createInstance(String className) {
		try {			
			return CvUtils.getClass(className).newInstance();
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return null;
	}


	/**
	 * Keyboard paging is switched off unconditionally, and mouse-wheel paging follows
	 * cvf.mouseWheelPaging.
	 */
	protected void initListeners() {
		setKeyboardPaging(false);
		setMouseWheelPaging(mouseWheelPaging);
	}

	/**
	 * Each non-null port reloads its content and render attributes before a single relayout of all
	 * ports.
	 */
	public void refreshContents() {
		int len = getNumPorts();
		for(int i=0; i<len; i++){
			XpFrameVisualizer fv = getPort(i);
			if(fv!=null) {
				fv.refreshContents();
				fv.getMedicalImageVc().refreshImageRenderAttributes();
			}
		}
		doLayoutPorts();
	}
	
	/* Cleans up viewport mouse controllers, listeners and cached components.
	 * 
	 */
	public void dispose(){
		// Detaches per-port mouse controllers, resets annotation generators and unregisters
		// tooltips, then drops listeners and cached reporters and rulers before the superclass
		// disposes itself.
		ToolTipManager ttm = ToolTipManager.sharedInstance();
		int len = getNumPorts();
		for(int i=0; i<len;i++){
			XpFrameVisualizer vp = getPort(i);
			if (vp != null) {
				if(vp.getMouseController() != null){
					vp.getMouseController().setTarget(null);
				}
				vp.setMouseController(null);
				vp.getAnnotationGenerator().reset();
				ttm.unregisterComponent(vp.getMedicalImageVc().getAnnotationVc());
			}
		}
		removePropertyChangeListener("ROI_ADDED", graphicListener);
		removePropertyChangeListener("ROI_REMOVED", graphicListener);
		removePropertyChangeListener("USERANNO_ADDED", graphicListener);
		removePropertyChangeListener("USERANNO_REMOVED", graphicListener);
		
		removePropertyChangeListener(this);					   
		clearActiveAnnotationListeners();
		roiListener=null;
		if(_cReporters != null) {
			_cReporters.clear();	
		}
		if(horTickMarkComps != null) {
			horTickMarkComps.clear();
		}
		if(verTickMarkComps != null) {
			verTickMarkComps.clear();
		}
		selectedSceneIRA = null;
		// Removes every remaining unnamed listener, including ones added from outside; each
		// removal also drops the listener from pclsnrs.
		PropertyChangeListener[] pcls = this.getPropertyChangeListeners();
		for(PropertyChangeListener p:pcls) {
			removePropertyChangeListener(p);
		}
		super.dispose();
	}

	/**
	 * Becomes true when setImages finds a non-null image; replaceImage then resets windowing
	 * instead of syncing shared attributes.
	 */
	private boolean firstImage = false;

	public void setImages(XpMedicalImage[] images) {
		setImages(images,false);
	}

	/**
	 * Ignored while cine is on or when given null or an empty array; otherwise it replaces the
	 * series, restores selection and display mode, configures annotations, rulers and report
	 * cursor for the first image, and fires CONTENT_CHANGED.
	 */
	public void setImages(XpMedicalImage[] images, boolean skipComponentSelectionChangeFiring) {
		long fromTime = System.currentTimeMillis();
		TransactionLogName tln = new TransactionLogName("TID=CV_setImages");
		logger.log(Level.INFO,"{0} begin ",tln);
		if (getCine()) {
			return;
		}
		if ( (images == null) || (images.length == 0) ) {
			return;
		}
		firstImage = false;
		resetRCToCenter = true;
		XpImageRenderAttributes prevImgRendrAtts = null;
		if(retainIRA) {
			prevImgRendrAtts = getImageRenderAttributes();
		}
		// Selection and display mode are read before super.setImages replaces the scenes, so they
		// can be reapplied to the new content.
		int selPort = getComponentSelection();
		DisplayMode dispMode = getDisplayMode();
		super.setImages(images,skipComponentSelectionChangeFiring);		
		if(selPort != -1) {
			// Reselecting the same port index keeps the same grid position selected for the new
			// series.
			setPortSelection(selPort, 1, false);
		}
		/*
		 * set end offset of the displayer appropriately if number of frames in the series changes.
		 */
		setEndOffset(getNumFrames()-1);            		
		if(!firstImage) {
			if(images[0]!=null) {
				firstImage=true;
			}
		}    
		// Marks every scene after the first as selected (state 2) and checks
		// images[1..numScenes-1] for a non-null entry, which relies on the scene count not
		// exceeding images.length.
		for (int i = 1; i < getNumScenes(); i++) {
			getScene(i).setSelectedState(2);
			if(!firstImage) {
				if(images[i] != null) { 
					firstImage=true;
				}
			}
		}
		if(firstImage) {
			clearActiveAnnotationListeners();
			XpDicomObject dicomObj = (XpDicomObject) getDicomSource(0);            
			annotHelper.configActiveAnnotations(this, dicomObj);	
			// Images of type "SSAVE" get both rulers hidden and skip the report cursor preference;
			// other images follow the display preferences.
			if ("SSAVE".equals(DicomUtils.getImageType(images[0], false))){
				setTickMarkVisible(XpTickMarkRuler.HORIZONTAL,false);
				setTickMarkVisible(XpTickMarkRuler.VERTICAL,false);
			}
			else{
				setReportCursorVisible(XPDisplayPrefsUtils.getReportCursorStatus());
				setTickMarkVisible(XpTickMarkRuler.HORIZONTAL,XPDisplayPrefsUtils.getHorizontalTicksStatus());
				setTickMarkVisible(XpTickMarkRuler.VERTICAL,XPDisplayPrefsUtils.getVerticalTicksStatus());
			}
			layoutImages();
			doPetStuff();
			int width = images[0].getSlice().width;
			int height = images[0].getSlice().height;
			int noImages = images.length;
			logger.log(Level.INFO,"{0} NUMIMAGES="+noImages+" IMAGESIZE="+width+" x "+height,tln);
		}
		// Only a non-null capture is reapplied, so retaining render attributes needs retainIRA to
		// be true both before and after the load.
		if(prevImgRendrAtts != null && retainIRA) {
			setImageRenderAttributes(prevImgRendrAtts);			
		}			
		setDisplayMode(dispMode);
		logger.log(Level.INFO,"{0} end ",tln);
		logger.log(Level.INFO, 	 "Time in seconds for set Images :"+CvUtils.getTimeInSeconds(System.currentTimeMillis() - fromTime));
		firePropertyChange(CONTENT_CHANGED, false, true);
		// Focus is requested last, on the event queue, after the new layout exists.
		requestFocusInWindowOnImageLoad();
	}

	/**
	 * PET images ("PT" modality) are shown video-inverted, but not under fused image layers: the
	 * fused port of 2D fusion shows the PT in its colour map with the CT layer in grey.
	 */
	private void doPetStuff() {
		// Video inversion is turned on only when the port has at most one image layer, so a PT
		// image with a fused layer is shown uninverted.
		XpImage img = getFrame();
		if ( (img != null) && (img instanceof XpDicomObject)) {
			String modality = DicomUtils.getModality((XpDicomObject) img);
			if ( (modality != null) && (modality.toUpperCase().equals("PT"))){
				setVideoInverted(getNumImageLayers() <= 1);
				repaint();
			}       
		}
	}

	public int addImages(XpMedicalImage[] images) {
		/*
		 * Adding images to the scene does not change the frame index. 
		 * After add, restoring frameIndex and selected port index to make the same slice selected.
		 * Also, keeping image rendering parameters intact
		 * 
		 */
		long addImagesTime = System.currentTimeMillis();
		TransactionLogName tln = new TransactionLogName("TID=CV_addImages");
		logger.log(Level.INFO,"{0} begin",tln);
		// Returns -1 without change when nothing is given, cine is running or a multi-image
		// operation is active.
		if ( (images == null) || (images.length == 0) || getCine() || (getMultiImageOp() != null))   {
			return -1;
		}
		XpImageRenderAttributes prevImgRendrAtts=null;
		if(retainIRA) {
			prevImgRendrAtts = getImageRenderAttributes();
		}
		DisplayMode dispMode = getDisplayMode(); 
		int selPort = getComponentSelection();
		int index = 0, sn1 = 0;
		if(selPort != -1)
		{
			// Example: port 1 selected at frame index 4 gives index 5, and sn1 is the image number
			// of frame 5.
			index = getFrameIndex() + selPort;
			XpImage img = getImageAt(index);
			if(img instanceof XpMedicalImage) {
				sn1 = DicomUtils.getImageNumber((XpMedicalImage) img);	
			}
		}
		int result = super.addImages(images);
		if(selPort != -1)
		{			
			int sn2;
			// Searches forward from the old index for the same image number; if the image moved
			// from 5 to 8, the frame index becomes 7 so port 1 still shows it, and if no match is
			// found the index stays 5. Every frame is cast to XpMedicalImage here.
			for(int i = index; i<getNumFrames(); i++)
			{
				XpMedicalImage curImg = (XpMedicalImage) getFrame(i);				  
				sn2 = DicomUtils.getImageNumber(curImg);				  
				if( sn1 == sn2){
					index = i;
					break;    						 
				}	
			}
			setFrameIndex(index - selPort);
			setPortSelection(selPort , 1, false);
		}
		if(prevImgRendrAtts != null && retainIRA) {
			setImageRenderAttributes(prevImgRendrAtts);			
		}
		setDisplayMode(dispMode);
		/*
		 * set end offset of the displayer appropriately if number of frames in the series changes.
		 */
		setEndOffset(getNumFrames()-1);        
		// Copies inversion, orientation, colormap and image operations of the selected scene onto
		// the newly added scenes.
		syncCommonRenderAttributes(null); // keeps display attributes set for newly added images
		firePropertyChange("CONTENT_UPDATED", false, true);	
		logger.log(Level.INFO,"{0} end",tln);
		logger.log(Level.INFO, 	 "Time for add Images :"+CvUtils.getTimeInSeconds(System.currentTimeMillis() - addImagesTime));
		return result;		
	}

	/**
	 * Unlike the other add methods this one has no cine or multi-image guard; it only applies the
	 * current display mode to the new scene and fires CONTENT_UPDATED.
	 */
	public int addImage(XpMedicalImage image) {

		DisplayMode dispMode = getDisplayMode();
		int idx = super.addImage(image);
		setDisplayModeForScene(getScene(idx), dispMode);
		firePropertyChange("CONTENT_UPDATED", false, true);		
		return idx;
	}

	public int addImage(XpMedicalImage image , int index) {
		long addImagesTime = System.currentTimeMillis();
		// A null image, running cine or an active multi-image operation returns -1 without change.
		if (image == null){
			return -1;
		}
		if(getCine() || (getMultiImageOp() != null)){
			return -1;
		}   
		XpImageRenderAttributes prevImgRendrAtts=null;
		if(retainIRA) {
			prevImgRendrAtts = getImageRenderAttributes();
		}
		DisplayMode dispMode = getDisplayMode();
		TransactionLogName tln = new TransactionLogName("TID=CV_addImageByIndex");
		logger.log(Level.INFO,"{0} begin",tln);		
		int selPort = getComponentSelection();
		int selindex= (selPort != -1) ? (getFrameIndex() + selPort): -1;
		if(selindex != -1) {
			// Inserting before or at the selected frame shifts it by one: selected frame 5 with
			// insert at 3 gives 6, while insert at 7 leaves 5.
			selindex = (index > selindex) ? selindex : (selindex+1);
		}                
		int result = super.addImage(image , index);
		if(selindex != -1) {
			setFrameIndex(selindex - selPort);
			setPortSelection(selPort, 1, false);
		}  
		if(prevImgRendrAtts != null && retainIRA) {
			setImageRenderAttributes(prevImgRendrAtts);			
		}
		// Applies the display mode to the scene at the requested index, not to the index returned
		// by the superclass.
		setDisplayModeForScene(getScene(index), dispMode);
		/*
		 * set end offset of the displayer appropriately if number of frames in the series changes.
		 */
		setEndOffset(getNumFrames()-1);        
		syncCommonRenderAttributes(null); // keeps display attributes set for newly added images
		firePropertyChange("CONTENT_UPDATED", false, true);		    		    		
		logger.log(Level.INFO,"{0} end",tln);
		logger.log(Level.INFO, 	 "Time for add Images :"+CvUtils.getTimeInSeconds(System.currentTimeMillis() - addImagesTime));
		return result;
	}

	public int addImages(XpMedicalImage[] images , int index) {
		long addImagesTime = System.currentTimeMillis();
		if ( (images == null) || (images.length == 0) || getCine() || (getMultiImageOp() != null)){
			return -1;
		}
		XpImageRenderAttributes prevImgRendrAtts=null;
		if(retainIRA) {
			prevImgRendrAtts = getImageRenderAttributes();
		}
		DisplayMode dispMode = getDisplayMode();
		TransactionLogName tln = new TransactionLogName("TID=CV_addImagesByIndex");
		logger.log(Level.INFO,"{0} begin",tln);		
		int selPort = getComponentSelection();
		int selindex= (selPort != -1) ? (getFrameIndex() + selPort): -1;
		if(selindex != -1)
		{
			// A block insert shifts the selected frame by the block length: inserting 3 images at
			// 2 while frame 5 is selected gives 8.
			selindex = (index > selindex) ? selindex : (selindex + images.length);
		}                 
		int result = super.addImages(images , index);
		if(selindex != -1)
		{
			setFrameIndex(selindex  - selPort);
			setPortSelection(selPort , 1, false);
		}  
		if(prevImgRendrAtts != null && retainIRA) {
			setImageRenderAttributes(prevImgRendrAtts);			
		}
		setDisplayMode(dispMode);
		/*
		 * set end offset of the displayer appropriately if number of frames in the series changes.
		 */
		setEndOffset(getNumFrames()-1);        
		syncCommonRenderAttributes(null); // keeps display attributes set for newly added images
		firePropertyChange("CONTENT_UPDATED", false, true);		    			    				
		logger.log(Level.INFO,"{0} end",tln);
		logger.log(Level.INFO, 	 "Time for add Images :"+CvUtils.getTimeInSeconds(System.currentTimeMillis() - addImagesTime));
		return result;
	}

	/**
	 * When an ROI is released, selects the visible port whose ROI list contains it; the search
	 * covers rows*cols ports and leaves port 0 as the result if none matches.
	 */
	private transient XpRoiEventListener roiListener = new XpRoiEventListener(){
		public void roiReleased(XpRoiEvent re) {
			RoiActor roiactor = re.getRoi();
			int roiContainingPort = 0;
			for(int i=0; i<(getRows()*getCols());i++){
				XpFrameVisualizer viz = getPort(i);
				if(viz.getRois().contains(roiactor)){
					roiContainingPort = i;
					break;
				}		      
			}
			if(roiContainingPort >= 0){
				setPortSelection(roiContainingPort, 1, false);
			}
		}
		public void roiDragged(XpRoiEvent re) {
		}
		public void roiPressed(XpRoiEvent re) {
		}
		public void imageChanged(XpRoiEvent re) {
		}
	};

	private transient PropertyChangeListener graphicListener = new PropertyChangeListener(){
		public void propertyChange(PropertyChangeEvent evt) {
			// The listener is removed before it is added, so an ROI reported twice ends up with
			// one registration.
			if("ROI_ADDED".equals(evt.getPropertyName())) {
				Object roiactor = evt.getNewValue();
				if(roiactor instanceof RoiActor){
					((RoiActor)roiactor).removeRoiEventListener(roiListener);
					((RoiActor)roiactor).addRoiEventListener(roiListener);

					// The loop relabels the new statistics ROI on every statistics ROI it counts,
					// so the label ends up as the scene's total: with three statistics ROIs in the
					// scene, the new one is labelled "3".
					if( roiactor instanceof XpStatisticsRoi && evt.getPropagationId() instanceof XpImageScene) {
						XpImageScene scene = (XpImageScene)evt.getPropagationId();
						List rois = scene.getRois();
						int idx = 0;
						if(rois.contains((RoiActor)roiactor)) {
							for(int i=0; i<rois.size(); i++) {
								Object roi = rois.get(i);
								if(roi instanceof XpStatisticsRoi) {
									idx++;
									((XpStatisticsRoi)roiactor).setRoiLabel(Integer.toString(idx));
								}
							}
						}
					}
					// a new ROI is selected alone, as a press on it selects it alone
					XpAppContext.instance().getSelectionManager().clearSelection();
					((RoiActor)roiactor).setSelected(true);
				}
				//Toggle the visibility.
				showGraphics(true);
				CvSeriesDisplayer.this.putClientProperty("showhide_property", new Boolean(true));
			}
			else if("ROI_REMOVED".equals(evt.getPropertyName())) {
				// Remaining statistics ROIs are renumbered 1..n in list order: labels 1,2,3 with
				// ROI 2 removed become 1,2.
				Object roiactor = evt.getNewValue();
				if(roiactor instanceof RoiActor){
					((RoiActor)roiactor).removeRoiEventListener(roiListener);

					if(evt.getPropagationId() instanceof XpImageScene) {
						XpImageScene scene = (XpImageScene)evt.getPropagationId();
						List rois = scene.getRois();
						if(rois!=null && rois.size()>0) {
							int idx = 0;
							for(int i=0; i<rois.size(); i++) {
								Object roi = rois.get(i);
								if(roi instanceof XpStatisticsRoi) {
									idx++;
									((XpStatisticsRoi)roi).setRoiLabel(Integer.toString(idx));
								}
							}
						}
					}
				}
			}
			else if("USERANNO_ADDED".equals(evt.getPropertyName())) {
				// The focus listener selects the port whose user annotation list contains the
				// model, skipping null ports and falling back to port 0.
				Object newVal = evt.getNewValue();
				if(newVal instanceof XpUserAnnotationModel){
					XpUserAnnotationModel model = ((XpUserAnnotationModel)newVal);
					model.addFocusListener(new FocusListener(){

						public void focusGained(FocusEvent e) {
							int userAnnotContainingPort = 0;
							for(int i=0; i<(getRows()*getCols());i++){
								XpFrameVisualizer viz = getPort(i);
								List ulist =null; 
								if(viz!= null){
									ulist = viz.getUserAnnos();
								}
								if(ulist !=null && ulist.contains(model)){
									userAnnotContainingPort = i;
									break;
								}		      
							}
							if(userAnnotContainingPort >= 0){
								setPortSelection(userAnnotContainingPort, 1, false);
							}		      
						}

						public void focusLost(FocusEvent e) {

						}
					});
				}
				//Toggle the visibility.
				showGraphics(true);
				CvSeriesDisplayer.this.putClientProperty("showhide_property", new Boolean(true));
			}
			else if("USERANNO_REMOVED".equals(evt.getPropertyName())) {
				// Removes every focus listener on the model, including any registered elsewhere.
				Object newVal = evt.getNewValue();
				if(newVal instanceof XpUserAnnotationModel){
					XpUserAnnotationModel model = ((XpUserAnnotationModel)newVal);
					List l = model.getFocusListeners();    			  
					for(int i=0; i<l.size(); i++) {
						model.removeFocusListener((FocusListener)l.get(i));    				  
					}
				}
			}
		}
	};

	/**
	 * ComponentSelection refreshes the cached attributes from the newly selected scene or port.
	 * The window, pan and zoom events fired at the end of updatePropRenderAttributes come back
	 * here and call it again; the second pass finds the cache already equal, propagates nothing
	 * and fires nothing, which ends the chain.
	 */
	public void propertyChange(PropertyChangeEvent evt) {    	
		if("ComponentSelection".equals(evt.getPropertyName())) {   				
			XpImageScene scene = null;
			if(getSelectionMode() == 1)
				scene = getScene(getSelectedSceneIndex());
			else
				scene = getSelectedPort().getScene();			
			if(scene != null) {
				selectedSceneIRA.set(scene.getImageRenderAttributes());
			}
		}
		else if("winMax".equals(evt.getPropertyName()) || "winMin".equals(evt.getPropertyName()) || "pan".equals(evt.getPropertyName()) || "zoom".equals(evt.getPropertyName())){
            /*
             * This notification should happen in the next three cases.
             * 1.If the selection policy is multi
             * 2.If the propagation is ALL
             * 3.If the propagation is FORWARD. 
             */
			if(getSelectionPolicy() == 2 || 
					"PROPAGATION_MODE_ALL".equals(propagationMode) ||
					"PROPAGATION_MODE_FORWARD".equals(propagationMode) ) {				
				updatePropRenderAttributes();
			}
		}
	}        

	/**
	 * Mirrors listeners added without a property name so the four-argument firePropertyChange can
	 * reach them; the null checks cover calls made from a superclass constructor, which run before
	 * this field is assigned.
	 */
	ArrayList<PropertyChangeListener> pclsnrs = new ArrayList<PropertyChangeListener>();
	public void addPropertyChangeListener(PropertyChangeListener listener){
		super.addPropertyChangeListener(listener);
		if(pclsnrs!= null){
			pclsnrs.add(listener);
		}
	}

	public synchronized void removePropertyChangeListener(PropertyChangeListener listener){
		super.removePropertyChangeListener(listener);
		if(pclsnrs != null){
			pclsnrs.remove(listener);
		}
	}

	/**
	 * Dispatches one event that carries a propagation id, first to listeners registered for that
	 * property name and then to every listener in pclsnrs; graphicListener reads the id as the
	 * affected scene.
	 */
	protected void firePropertyChange(String propertyName,Object oldValue,Object newValue,Object propagationId){
		PropertyChangeListener[] pcls = getPropertyChangeListeners(propertyName);
		PropertyChangeEvent pce = new PropertyChangeEvent(this, propertyName, oldValue, newValue);
		pce.setPropagationId(propagationId);
		if(pcls != null){
			for(int i=0; i<pcls.length; i++){
				pcls[i].propertyChange(pce);	
			}	      
		}
		if(pclsnrs != null && pclsnrs.size()>0){
			for(int i=0; i<pclsnrs.size();i++){
				pclsnrs.get(i).propertyChange(pce);
			}		   
		}
	}

	/**
	 * Outside FIT_TO_VIEWPORT any requested zoom becomes 1.0, so zoom changes only in fit mode.
	 */
	public void setZoom(double zoom) {
		if(getDisplayMode() != DisplayMode.FIT_TO_VIEWPORT)
			zoom = 1.0;
		super.setZoom(zoom);
	}
    
    //Paging api's overridden for the following reason.
    //while paging only one image should be selected, whereas in setImages multiple images
    //will be selected. So componentselection should be maintained
	public void setFrameIndex(int index) {
		// With paging off, every frame change is ignored, including the ones made by maximize,
		// minimize and the image-add methods.
		if(!isPagingOn())
			return;
		int idx = getComponentSelection();
		super.setFrameIndex(index);
		if(getCine())
			return;
		// Outside cine, in single-selection mode, an existing selection moves to port 0 so only
		// the first shown image is selected after paging.
		if(getSelectionMode() == 1 && idx != -1)
			setPortSelection(0, 1, false);
		requestFocusInWindowOnImageLoad();
	}      

	public void setRows(int rows) {
		setRowCol(rows, getCols());
	}

	public void setCols(int columns) {
		setRowCol(getRows(), columns);
	}
	/* Overriden to update the _cReporters array to the sizes as per the set rows and cols.
	 * 
	 */	
	public void setRowCol(int row, int col) {        
		int selPort = getComponentSelection();
		int selIdx = getFrameIndex();
		super.setRowCol(row, col);
		if(selPort >= 0 && (selPort >= (getRows() * getCols()))) {
			setComponentSelection(0);
			setFrameIndex(selIdx+selPort);
		}
		// Rulers that are currently visible are added again so the new ports get rulers; existing
		// rulers are reused.
		if((horTickMarkComps.size() > 0) && horTickMarkComps.get(0).isVisible()) {
			addHorTickMark();	
		}
		if((verTickMarkComps.size() > 0) && verTickMarkComps.get(0).isVisible()) {
			addVerTickMark();	
		}
		/* calling this to see if any report cursor requires updation
		 */
		if(!getCine()){
			// Reapplying the current visibility makes addReportCursor resize the reporter list to
			// the new port count.
			setReportCursorVisible(isReportCursorVisible());
		}
		/*
		 * Keeps the selection state of the slices consistent during layout change:
		 * the selected port is selected again through setPortSelection().
		 */
		selIdx = getComponentSelection();
		// If every non-empty port's scene is selected, every scene in the series is marked
		// selected (state 2) before the port is reselected.
		if(selIdx >= 0){
			boolean all = true;
			int ports = getRows() * getCols();
			for(int i=0; i<ports; i++) {
				if(!(getPort(i).getScene() == null) && (getPort(i).getScene().getSelectedState() <=0)) {
					all = false;
					break;                        
				}
			}
			if(all) {
				int size = getNumScenes();
				for (int i = 0; i < size; i++) {
					getScene(i).setSelectedState(2);
				}        
			}
			setPortSelection(selIdx, 1, false);
		}
		revalidate();
		/*
		 * Give focus to the selected image.
		 */
		SwingUtilities.invokeLater(new Runnable() { 
			public void run() {        
				if(getSelectedPort() != null) {
					getSelectedPort().getMedicalImageVc().getImageVc().requestFocusInWindow();
				} 
			}            
		});        
	}

	/*
	 * Maximize and miminize implementation
	 */
	private boolean maximized = false;
	/**
	 * -1 means no grid is saved; minimize restores these values only while maximized is true.
	 */
	private int prevRow = -1;
	private int prevCol = -1;
	private int prevSelPort = 0;

	public boolean isMaximized() {
		return maximized;
	}

	/**
	 * Example: a 3x3 grid at frame index 9 with port 4 selected becomes 1x1 at frame index 13, so
	 * the selected image fills the view.
	 */
	public void maximize() {
		if(!maximized) {
			prevRow = getRows();
			prevCol = getCols();
			prevSelPort = getComponentSelection();
			if(prevSelPort == -1) {
				prevSelPort = 0;
			}
			int selIdx = getFrameIndex();
			setRowCol(1, 1);
			setFrameIndex(selIdx+prevSelPort);
			maximized = true;
			firePropertyChange("minmax_property", false, true);
		}
	}

	/**
	 * Reverses maximize: frame 13 with saved port 4 returns to frame index 9 with port 4 selected,
	 * but only if something is still selected after the layout change.
	 */
	public void minimize() {
		if(maximized) {
			int selIdx = getFrameIndex();
			setRowCol(prevRow, prevCol);
			if(prevSelPort == -1) {
				prevSelPort = 0;
			}
			if(getComponentSelection() != -1) {
				setComponentSelection(prevSelPort);
				setFrameIndex(selIdx - prevSelPort);
			}
			maximized = false;
			prevSelPort = 0;
			prevCol = -1;
			prevRow = -1;
			firePropertyChange("minmax_property", true, false);
		}
	}


	public void setCine(boolean cine) {
		// Cine can neither start nor stop while paging is off.
		if(!isPagingOn()) {
			return;
		}
		boolean prevCine = getCine();
		if(!prevCine && cine) {
			// Maximize runs before the cine flag is set, so its frame change still takes the
			// non-cine path in setFrameIndex.
			maximize();
			_cineOn = cine;
			updateStateForCineOn();
			firePropertyChange("Cine", false, true);
		}
		// The stop path also runs when cine was not on: it restores the saved state, calls
		// minimize (which does nothing unless maximized) and fires Cine.
		if(!cine) {

			_cineOn = cine;
			_cinePaused = false;
			updateStateForCinePaused();
			minimize();
			firePropertyChange("Cine", true, false);
		}
	}

	public boolean getCine() {
		return _cineOn;
	}

	/**
	 * Only stores the rate and fires CineRate with the old value.
	 */
	public void setCineRate(int rate) {
		int oldRate = getCineRate();         
		_cineRate = rate;		
		firePropertyChange("CineRate", oldRate , rate);
	}
	public int getCineRate() {
		return _cineRate;
	}

	/**
	 * The event reports the value read back from the superclass, not the requested argument.
	 */
	public void setStartOffset(int offset){
		int oldVal = getStartOffset();
		super.setStartOffset(offset);
		firePropertyChange("CineStartOffset", oldVal , getStartOffset());
	}

	public void setEndOffset(int offset){
		int oldVal = getEndOffset();
		super.setEndOffset(offset);
		firePropertyChange("CineEndOffset", oldVal , getEndOffset());
	}

	public void setCineSkip(int cineSkip){
		int oldVal = getCineSkip();
		super.setCineSkip(cineSkip);
		firePropertyChange("CineSkip", oldVal , getCineSkip());
	}
	/* Overriden for cine play functionality to calculate offset based on StartOffset, EndOffset and CineSkip set.
	 * Outside cine, the port selection is kept on the first port.
	 * 
	 */
	public void setOffset(int offset) {
		if(getCine()){
			super.setOffset(offset);
		}
		else{
			int idx= getComponentSelection();
			super.setOffset(offset);
			if(getSelectionMode() == 1 && idx != -1)
				setPortSelection(0, 1, false);
		}
	}

	/**
	 * Each port repaints its selection frame right away so the border change shows at once.
	 */
	private void enableDrawBorder(boolean drawBorder) {
		int n = getNumPorts();
		for (int i = 0; i < n; i++) {
			XpFrameVisualizer fv = getPort(i);
			fv.setDrawBorder(drawBorder);
			fv.refreshSelection(); // repaint frame
		}

	}

	/**
	 * Pause and resume switch between the two state routines below without leaving cine.
	 */
	public void pauseCine() {
		if (getCine() == true && isPaused()==false){
			_cinePaused = true;
			updateStateForCinePaused();
		}  
	}

	public void resumeCine() {
		if (getCine() == true && isPaused()==true){
			_cinePaused = false;
			updateStateForCineOn();	
		}
	}

	public boolean isPaused() {
		return (getCine() == true)? _cinePaused : false;
	}
	/**
	 * State saved when cine starts and restored by updateStateForCinePaused: propagation mode,
	 * report cursor visibility and the selected port.
	 */
	private String oldPropMode = null;
	private boolean oldRCState = false;
	private boolean retainRCPosition = false;
	private int selIdx =-1;
	/**
	 * Switches the display into playback state: lower interpolation quality, no borders or auto
	 * repaint, ALL propagation so window changes reach every scene, and hidden report cursors.
	 */
	private void updateStateForCineOn() {   	
		if( (getCine() == true) && (isPaused()==false)){
			selIdx = getComponentSelection();
			prevInterpolationHint = getInterpolationHint();
			if (cineQuality.equalsIgnoreCase("high")){
				setInterpolationHint(getCineQuality());
			}
			else if(cineQuality.equalsIgnoreCase("normal")){
				setInterpolationHint(RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
			}
			setBorder(null);
			setAutoRepaint(false);         
			enableDrawBorder(false);
			paintImmediately(getBounds());
			clearActiveAnnotationListeners();
	        oldPropMode = getPropagationMode();
			setPropagationMode("PROPAGATION_MODE_ALL");			
			if ( (oldRCState=isReportCursorVisible()) && (_cReporters.size()> 0)){
				for (int i=0; i<(_cReporters.size()); i++){
					_cReporters.get(i).setVisible(false);
				}
				setAnnotationItems(new String[] {"Report_Cursor"}, false); 
			}
		} 
	}

	/**
	 * Runs on pause and on stop: restores interpolation, borders, repaint, report cursors,
	 * annotations and propagation mode, then reselects port 0 if the selection was lost during
	 * cine and fires ComponentSelection from -1 to 0.
	 */
	private void updateStateForCinePaused() {
		if( (getCine() == false) || (isPaused()==true)){
			setInterpolationHint(prevInterpolationHint);
			enableDrawBorder(true);
			paintImmediately(getBounds());
			setAutoRepaint(true);
			if (oldRCState && (_cReporters.size()> 0)){
				for (int i=0; i<(_cReporters.size()); i++){
					_cReporters.get(i).setVisible(true);
				}
				setAnnotationItems(new String[] {"Report_Cursor"}, true); 
			} 
			clearActiveAnnotationListeners();
			XpDicomObject dicomObj = (XpDicomObject) getDicomSource(0);            
			annotHelper.configActiveAnnotations(this, dicomObj);            
			setPropagationMode(oldPropMode);
			if((getSelectionMode() == 1) && selIdx != -1 && (getComponentSelection() == -1)) {
				setPortSelection(0, 1, false);
				firePropertyChange("ComponentSelection", -1, 0);
			}
			refreshContents();			               
			/*
			 * After applying paging the focus should be placed on the selected image, so that mouse wheel rotations will be taken by 
			 * the correct viewport. 
			 */
			if(getSelectedPort() != null) {
				getSelectedPort().getMedicalImageVc().getImageVc().requestFocusInWindow();
			} 
		}            
	}

	/**
	 * The first reporter's visibility stands for all of them; with no reporters it reports false.
	 */
	public boolean isReportCursorVisible(){
		if((_cReporters != null) && (_cReporters.size() > 0)) {
			return (_cReporters.get(0)).isVisible();
		}
		return false;
	}
	private Cursor prevCursor = null;

	/**
	 * Turning on needs valid measurements on the current frame; otherwise the call takes the off
	 * path even when onOff is true.
	 */
	public void setReportCursorVisible(boolean onOff){
		XpImage img = getFrame();
		boolean isvalid = CvUtils.measurementsValid(img);
		if(onOff && isvalid ) {  

			addReportCursor();
			// The port cursor is saved only while reporters are hidden, so repeated "on" calls do
			// not replace it with the crosshair.
			if (getNumPorts()>0 && !isReportCursorVisible()){
				prevCursor =getPort(0).getCursor();

			}
			for(int j = 0 ; j<getNumPorts(); j++){
				if (!rcShowMarker ){
					getPort(j).setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
				}

			}
			if(getNumPorts()  > 0) {
				if (img !=null && img instanceof XpDicomObject){
					
					//Annotation group names can be configured per modality; CT always enables the report cursor item.
					String grresult = CvPropertiesManager.getProperty("cvf.annotation."+DicomUtils.getModality((XpDicomObject) img).toLowerCase()+".groupName.GraphicResult");
					// Group names come from per-modality keys: modality "MR" reads
					// "cvf.annotation.mr.groupName.ReportCursor", falling back to "Report_Cursor"
					// and "Graphic_Results".
					String rcursor = CvPropertiesManager.getProperty("cvf.annotation."+DicomUtils.getModality((XpDicomObject) img).toLowerCase()+".groupName.ReportCursor");
					if (grresult == null) {
						grresult = "Graphic_Results";
					}
					if (rcursor == null){
						rcursor = "Report_Cursor";
					}
					if ((DicomUtils.getModality((XpDicomObject) img)).toLowerCase().equalsIgnoreCase("ct") || getPort(0).queryAnnotationItem(grresult)){
						setAnnotationItems(new String[]{rcursor}, true);
					}

				}

			}
			
		}

		else {

			removeReportCursor();
			
			for(int j = 0 ; j<getNumPorts(); j++){
				getPort(j).setCursor(prevCursor);

			}
			if (img !=null && img instanceof XpDicomObject){
				String rcursor = CvPropertiesManager.getProperty("cvf.annotation."+DicomUtils.getModality((XpDicomObject) img).toLowerCase()+".groupName.ReportCursor");
				if (rcursor == null){
					rcursor = "Report_Cursor";
				}
				setAnnotationItems(new String[]{rcursor}, false);
			}
			
		}

		// Every reporter follows onOff, but the fired event reports the stored preference rather
		// than onOff.
		for(int i=0; i<_cReporters.size(); i++){
			(_cReporters.get(i)).setVisible(onOff);
		}
		boolean visible = XPDisplayPrefsUtils.getReportCursorStatus();
		firePropertyChange("report_cursor_property", !visible, visible); 
	}
	
	/**
	 * Matches the reporter list to the port count: creates one per port when empty, appends for
	 * new ports, removes from the end when there are too many, and otherwise recentres visible
	 * reporters once after a new load.
	 */
	private void addReportCursor(){
		int numPorts = getNumPorts();
		if(_cReporters.size() == 0){
			for(int i=0; i<numPorts; i++){    	      
				CvContinuousReporter rc =null;
				if(rcShowMarker){
					Point2D pt = this.getCenterOfVP(this.getPort(i));
					if(pt == null){
						continue;
					}
					rc = new CvContinuousReporter(pt.getX(),pt.getY());
					rc.showMarker(true);
				}
				else{
					rc = new CvContinuousReporter(-1.0,-1.0);
				}
				_cReporters.add(rc);
				getPort(i).getMedicalImageVc().getImageVc().add((Component)(_cReporters.get(i)));
				
				_cReporters.get(i).setVisible(false);         
			}	      
		}
		else if(_cReporters.size() < numPorts){    	  
			// New reporters take the visibility of the first existing one, and existing ones are
			// recentred once if resetRCToCenter is set.
			boolean visible = _cReporters.get(0).isVisible();
			if(resetRCToCenter){
				for(int i=0; i<_cReporters.size(); i++){
					Point2D pt = this.getCenterOfVP(this.getPort(i));			   
					CPoint cpt = null; 
					if(pt != null){				   
						if(rcShowMarker){
							cpt = new CPoint(pt.getX(),pt.getY(),0.0, (byte)0);
						}
						else{	
							cpt = new CPoint(-1,-1,0, (byte)0);
						}
						_cReporters.get(i).setPoint(cpt);
					}	
				}
			}
			for(int i=_cReporters.size(); i< numPorts; i++){
				CvContinuousReporter rc =null;
				if(rcShowMarker){
					Point2D pt = this.getCenterOfVP(this.getPort(i));
					if(pt == null){
						continue;
					}
					rc = new CvContinuousReporter(pt.getX(),pt.getY());
					rc.showMarker(true);
				}
				else{
					rc = new CvContinuousReporter(-1.0,-1.0);
				}
				_cReporters.add(rc);
				getPort(i).getMedicalImageVc().getImageVc().add((Component)(_cReporters.get(i)));				
				_cReporters.get(i).setVisible(visible);         
			}
		}
		else if(_cReporters.size() > numPorts){
			// Walks backwards from the end so removing by index does not shift the entries still
			// to be visited: four reporters and one port remove entries 3, 2 and 1.
			for(int i=(_cReporters.size()-1); i>=numPorts;i--) {
				(_cReporters.get(i)).setVisible(false);
				getPort(i).getMedicalImageVc().getImageVc().remove((Component)(_cReporters.get(i)));
				_cReporters.remove(i);
			}
		}
		else{
			boolean visible = _cReporters.get(0).isVisible();    	      	      
			if(visible && resetRCToCenter){
				for(int i=0; i<numPorts; i++){
					Point2D pt = this.getCenterOfVP(this.getPort(i));
					CPoint cpt = null;		   		  
					if(pt != null){				   
						if(rcShowMarker){
							cpt = new CPoint(pt.getX(),pt.getY(),0.0,(byte)0);
						}
						else{	
							cpt = new CPoint(-1,-1,0,(byte)0);
						}
						_cReporters.get(i).setPoint(cpt);
					}	
				}
			}    	  
		}
		resetRCToCenter = false;	
	}

	/**
	 * Hides each reporter, detaches it from its port's image component and empties the list, so
	 * the next addReportCursor builds them again.
	 */
	private void removeReportCursor(){
		if(_cReporters.size()>0){
			for(int i=0; i<_cReporters.size(); i++){
				(_cReporters.get(i)).setVisible(false);
				getPort(i).getMedicalImageVc().getImageVc().remove((Component)(_cReporters.get(i)));
			}
			_cReporters.clear();
		}
	}

	/**
	 * Images of type "SSAVE" never get rulers; the event carries -1 as its old value and the
	 * orientation as its new one.
	 */
	public void addTickMark(int orientation) {	 
		XpMedicalImage img = (XpMedicalImage) getFrame();	 
		if ("SSAVE".equals(DicomUtils.getImageType(img, false))){
			return;
		}
		if (orientation == XpTickMarkRuler.HORIZONTAL) {
			addHorTickMark();
		}
		else {
			addVerTickMark();
		}
		firePropertyChange("tick_mark_added_property", -1 , orientation);
	}


	/**
	 * Only hides the rulers; they stay attached to their ports and are reused by the next add.
	 */
	public void removeTickMark(int orientation) {

		setTickMarkVisible(orientation, false);
		firePropertyChange("tick_mark_removed_property", -1 , orientation);

	}

	/**
	 * Creates rulers only for ports that lack one, then makes every horizontal ruler visible.
	 */
	private void addHorTickMark() {
		int np = getNumPorts();
		if (horTickMarkComps.size() < np) {
			for (int i = horTickMarkComps.size(); i < np; i++) {
				XpFrameVisualizer fv = getPort(i);
				XpTickMarkRuler tickM = new XpTickMarkRuler(XpTickMarkRuler.HORIZONTAL);
				fv.getMedicalImageVc().getImageVc().add(tickM);
				fv.getMedicalImageVc().repaint();
				horTickMarkComps.add(tickM); 
				updateUI();
			}
		} 
		setTickMarkVisible(XpTickMarkRuler.HORIZONTAL, true); 
	}

	private void addVerTickMark() { 
		int np = getNumPorts();

		if (verTickMarkComps.size() < np) {
			for (int i = verTickMarkComps.size(); i < np; i++) { 
				XpFrameVisualizer fv = getPort(i);
				XpTickMarkRuler tickM = new XpTickMarkRuler(XpTickMarkRuler.VERTICAL);
				fv.getMedicalImageVc().getImageVc().add(tickM);
				fv.getMedicalImageVc().repaint();
				verTickMarkComps.add(tickM); 
				updateUI();
			}
		} 
		setTickMarkVisible(XpTickMarkRuler.VERTICAL, true); 

	}


	/**
	 * Any orientation other than HORIZONTAL is treated as vertical.
	 */
	private void setTickMarkVisible(int orientation, boolean visible) {
		List list = null;
		if (orientation == XpTickMarkRuler.HORIZONTAL) {
			list = horTickMarkComps;
		}
		else {
			list = verTickMarkComps;
		}

		if (list != null) { 
			Iterator iter = list.iterator();
			while (iter.hasNext()) {  
				((Component) iter.next()).setVisible(visible);  
			}
		}
	}

	/**
	 * Uses PROPAGATION_MODE_NONE, _ALL or _FORWARD; ALL and FORWARD enable render-attribute
	 * propagation in single selection.
	 */
	private String propagationMode = "PROPAGATION_MODE_NONE";

	public void setPropagationMode(String mode) {
		String old= propagationMode;
		propagationMode = mode;
		firePropertyChange("ira_propagtion_mode", old, mode);	
	}

	public String getPropagationMode() {		
		return propagationMode;
	}
	/**
	 * propagateROI method to replicate the selected RoiActors and user annotations to all the scenes.
	 */
	public void propagateROI() {
		// Covers every frame, from 1 to getNumFrames().
		propagateROI(1,getNumFrames());   
	}

	/**
	 * Helper method to propagate the selected ROIs and user annotations to the scenes in the given range.
	 */
	public void propagateROI(int fromImgNum , int toImgNum){

		int totalframes = this.getNumFrames();		
		if( fromImgNum > totalframes || fromImgNum < 1){
			return;
		}
		if( toImgNum > totalframes || toImgNum < 1){
			return;
		}
		if(fromImgNum > toImgNum){
			return;
		}
		XpFrameVisualizer fv = getSelectedPort();
		if(fv != null && fv.getScene() != null){		  
			List roiList = fv.getScene().getRois();
			List uaList = fv.getScene().getUserAnnos();	 
			ArrayList selRois = new ArrayList();
			ArrayList selUAs = new ArrayList();
			// Only ROIs that implement Visible and are both visible and selected are copied; user
			// annotations need the same two flags.
			if(roiList != null){				
				for(int i=0; i<roiList.size();i++) {
					RoiActor roi = (RoiActor) roiList.get(i);
					if(roi instanceof Visible) {
						if(((Visible)roi).isVisible()&& roi.isSelected()){
							selRois.add(roi);			   
						}
					}
				}
			}
			if(uaList != null){
				for(int i=0; i<uaList.size(); i++) {
					XpUserAnnotationModel usm = (XpUserAnnotationModel) uaList.get(i);
					if(usm.isVisible()&& usm.isSelected()){
						selUAs.add(usm);
					}
				}
			}
			for(int i=(fromImgNum-1); i<toImgNum; i++) {
				XpImageScene scene = getScene(i);
				// The source scene is skipped, so its graphics are not duplicated.
				if(scene != fv.getScene()){
					for(int selRoi=0; selRoi<selRois.size(); selRoi++){
						RoiActor ra = (RoiActor) selRois.get(selRoi);
						// Only replicable ROIs are cloned; clones start deselected, and freehand
						// clones are dragged by their label.
						if(ra instanceof Replicable){
							RoiActor clone;
							clone = (RoiActor) ((Replicable)ra).clone();					   
							clone.setSelected(false);
							if( clone instanceof XpFreeHandRoi){
								((XpFreeHandRoi)clone).setDragByRoiLabel(true);
							}
							if(clone instanceof CvImageMatte) { 	// only one image matte per scene
								List rl = scene.getRois();
								int size = rl.size();
								for(int j = 0; j < size; j++) {
									RoiActor r = (RoiActor) rl.get(j);
									if( r instanceof CvImageMatte){
										scene.remove(r);	
										break;							
									}						  
								}																	 		 	
							}							
							scene.add(clone);										    
						}						   					   
					}
					for(int selUa=0; selUa<selUAs.size(); selUa ++){ 					  
						XpUserAnnotationModel uam = (XpUserAnnotationModel) selUAs.get(selUa);
						XpUserAnnotationModel clone = (XpUserAnnotationModel) uam.clone();
						clone.setSelected(false);
						scene.add(clone);
					}
				}
			}			         
		    /* Moving the report cursor panel to top by removing and adding it again
	     	* so that it will appear after ROI get added to the view port.
	     	*/
			int numports = getNumPorts();		
			// Visible reporters are removed and added again so they sit above the ROIs just added.
			int rcsize = _cReporters.size();            
			for(int i = 0; (i < numports && i < rcsize) ; i++){
				if((_cReporters.get(i)).isVisible() == true) {
					XpFrameVisualizer tfv = getPort(i);
					tfv.syncScene();
					CvContinuousReporter cr = _cReporters.get(i);
					tfv.getMedicalImageVc().getImageVc().remove((Component)cr);
					tfv.getMedicalImageVc().getImageVc().add((Component)cr);
				}
			}
			layoutImages();   		
			// Clears the selection and reselects the originals, moving each to the end of the
			// selected list, so the source graphics stay selected and the clones do not.
			List selectedList = XpAppContext.instance().getSelectionManager().getSelected();	       
			XpAppContext.instance().getSelectionManager().clearSelection();       
			for(int selUa=0; selUa<selUAs.size(); selUa ++){
				Selectable selectable =(Selectable) selUAs.get(selUa);
				selectable.setSelected(true);
				selectedList.remove(selectable);
				selectedList.add(selectable);
			}
			for(int selRoi=0; selRoi<selRois.size(); selRoi++){
				Selectable selectable =(Selectable) selRois.get(selRoi);
				selectable.setSelected(true);
				selectedList.remove(selectable);
				selectedList.add(selectable);
			}          
		}
	}
	/**
	 * helper method to propagate the render attributes when they changed.
	 */
	public void updatePropRenderAttributes() {
		XpImageRenderAttributes ira = null;
		XpImageScene selScene = null;
	    
		int selSceneIndex = -1;
		if(getSelectionMode() == 1) {
			selSceneIndex = getSelectedSceneIndex();
			selScene = getScene(selSceneIndex);
		}
		else {
			selScene = getSelectedPort().getScene();
			selSceneIndex = getSceneIndexAtPort(getComponentSelection());
		}
		if(selScene != null)
			ira = selScene.getImageRenderAttributes();

		if(ira != null) {			
			// Every clamp below fixes only one limit and returns before propagation and before the
			// cache is updated, so propagation waits for the next call. Example: a level below the
			// modality minimum is set to that minimum and the method ends there.
			String mod = DicomUtils.getModality((XpMedicalImage) selScene.getFrame());        	        	
            /*
             * clamp window level and window width to the limits of the modality
             */
        	if(ira.getWindowLevel() < CvUtils.getMinWL(mod)) {
        		ira.setWindowLevel(CvUtils.getMinWL(mod));
        		return;
        	}
        	else if(ira.getWindowLevel() > CvUtils.getMaxWL(mod)) {
        		ira.setWindowLevel(CvUtils.getMaxWL(mod));
        		return;
        	}

        	if(ira.getWindowWidth() > CvUtils.getMaxWW(mod)){
        		ira.setWindowWidth(CvUtils.getMaxWW(mod));
           		return;
           	}
        	else if(ira.getWindowWidth() < CvUtils.getMinWW(mod)) {
        		ira.setWindowWidth(CvUtils.getMinWW(mod));
        		return;
        	}

        	/* Added the handling of the display mode changes.
        	 * 
        	 */
        	double zoomFactor = ira.getZoom();
        	// Outside fit mode, a zoom other than 1.0 is reset through setZoom and the method
        	// returns.
        	if(this.getDisplayMode() != DisplayMode.FIT_TO_VIEWPORT && zoomFactor != 1.0) {
        		setZoom( 1.0);
        		return;
        	}
        	else if(zoomFactor < CvUtils.getMinZoom()){
        		setZoom(CvUtils.getMinZoom());
        		return;
        	}
        	else if(zoomFactor > CvUtils.getMaxZoom()){
        		setZoom(CvUtils.getMaxZoom());
        		return;
        	}

    		// Inversion, orientation, colormap and non-DSA operations are copied to every scene
    		// before window, pan and zoom are handled.
    		syncCommonRenderAttributes(selScene);

        	/*
        	 * handling propagation of contrast/brightness . Supporting WWWL, Pan and Zoom
        	 */
        	boolean propwwwl = false, proppan = false, propzoom = false;
        	boolean propModeSet = "PROPAGATION_MODE_ALL".equals(propagationMode) || ("PROPAGATION_MODE_FORWARD".equals(propagationMode)) ;
        	boolean multiSelection = getSelectionPolicy() == 2;

    		int start;
    		// Example: FORWARD in single selection with scene 5 selected out of 10 considers
    		// scenes 5..9 and skips 5 itself; multi-selection and ALL start at 0.
    		if(multiSelection || "PROPAGATION_MODE_ALL".equals(propagationMode)) {
    			/*
    			 * if selection is multi or "ALL" propagation
    			 * 	start from first slice
    			 */
    			start = 0;
    		}
    		else {
    			/*
    			 * for "FORWARD" propagation
    			 * multi-selection is handled above
    			 * start from selected scene onwards
    			 */
    			start = selSceneIndex;
    		}

    		if( multiSelection || propModeSet) {
                /*
                 * Now selectedSceneIRA is the cached IRA of selected scene. 
                 */
            	if(ira.equals(selectedSceneIRA) && ira.getImageOperations().equals(selectedSceneIRA.getImageOperations())) {
            		// cached ira is same as new ira, no real change has happened 
            	}
            	else {

            		// Each of window, pan and zoom is propagated only if it differs from the
            		// cached values.
            		if(ira.getWindowMax() != selectedSceneIRA.getWindowMax() || 
            				ira.getWindowMin() != selectedSceneIRA.getWindowMin() ){
            			propwwwl = true;
            		}

            		if( ira.getPanX() != selectedSceneIRA.getPanX() || 
            				ira.getPanY() != selectedSceneIRA.getPanY() ) {
            			/*
            			 * panning should not be propagated if there is change in image orientation
            			 */
            			if(ira.getImageOrientation().getFlip() == selectedSceneIRA.getImageOrientation().getFlip() &&
            					ira.getImageOrientation().getAngle() == selectedSceneIRA.getImageOrientation().getAngle()) {
            				proppan = true;
            			}
            		}

            		if(ira.getZoom() != selectedSceneIRA.getZoom()){
            			propzoom = true;
            		}

            		if(propwwwl || proppan || propzoom) {    
            			XpImageScene is;
            			for( int i = start; i < getNumScenes(); i++ ) {
            				is = getScene(i);                    			                    			
            				if(is != selScene) {
            					/*
            					 * work on slices that are 
            					 * 	not selected and 
            					 * 	(cine is one or selection is multi(selected state is 2)
            					 * 		or
            					 * 	selection is not multi and propagation mode is set
            					 */
            					if( getCine() || 
            							( multiSelection && is.getSelectedState() > 0) || 
            							( !multiSelection && propModeSet)   ){

            						if(!proppan && !propwwwl && !propzoom) {
            							continue;
            						}
            						else {
            							// Passing propwwwl tells getRenderingAttrFor to leave the
            							// target scene's init flag cleared after a window change.
            							XpImageRenderAttributes attr = getRenderingAttrFor(is, propwwwl);
            							if(attr != null) {
            								if(propwwwl) {
            									attr.setWindowMinMax(ira.getWindowMin(),ira.getWindowMax());
            								}
            								if(proppan) {
            									attr.setPan(ira.getPanX(),ira.getPanY());
            								}
            								if( propzoom) {
            									attr.setZoom( ira.getZoom());
            								}
            								is.setImageRenderAttributes(attr);
            							}
            						}
            					}
            				}
            			}
            		}               	
            	}
        	}            	

        	/* Update the cached IRA and fire property changes for contrast, brightness, pan and zoom
        	 */

            double oldWMAX = this.selectedSceneIRA.getWindowMax();
            double oldWMIN = this.selectedSceneIRA.getWindowMin();
            boolean oldInv = this.selectedSceneIRA.isVideoInverted();
            Point2D oldPan = this.selectedSceneIRA.getPan();
            double oldZoom = this.selectedSceneIRA.getZoom();

            // The cache now takes the selected scene's current attributes, and each event below
            // fires only when its old and new values differ.
            ira = selScene.getImageRenderAttributes();
            selectedSceneIRA.set(ira);

            double newWMAX = ira.getWindowMax();
            double newWMIN = ira.getWindowMin();
            boolean newInv = ira.isVideoInverted();
            Point2D newPan = ira.getPan();
            double newZoom = ira.getZoom();

            if((oldPan.getX() != newPan.getX() || oldPan.getY() != newPan.getY())){
         	   firePropertyChange("pan", oldPan, newPan);
            }
            if(oldZoom != newZoom){
         	   firePropertyChange("zoom", oldZoom, newZoom);
            }
            if(oldWMAX != newWMAX){
         	   firePropertyChange("winMax", oldWMAX, newWMAX);        	   
            }
            if(oldWMIN != newWMIN){
         	   firePropertyChange("winMin", oldWMIN, newWMIN);
            }
            if(oldInv != newInv){
         	   firePropertyChange("videoInverted", oldInv, newInv);
            }

		}

		// Repaint goes through callRepaint only while auto repaint is on, so cine mode skips it.
		refreshImageRenderAttributes(); 
		if(this.isAutoRepaint())
			this.callRepaint();
	}

	/**
	 * If the scene's initScene flag is true, it is cleared before the attributes are read and set
	 * back to true afterwards unless isWWWL is set. A reflection failure is logged and returns
	 * null, which callers skip.
	 */
	protected XpImageRenderAttributes getRenderingAttrFor(XpImageScene is, boolean isWWWL) {        	
		XpImageRenderAttributes attr = null;
		try {					
			boolean isAlreadyNotInited = ((Boolean)imgSceneInit.get(is)).booleanValue();
			if(isAlreadyNotInited) {
				imgSceneInit.set(is, Boolean.FALSE);
				attr = is.getImageRenderAttributes();
				if(!isWWWL) {
					imgSceneInit.set(is, Boolean.TRUE);
				}
			}
			else {
				attr = is.getImageRenderAttributes();
			}				
		}
		catch(Exception e) {
			e.printStackTrace();
			logger.log(Level.WARNING,"Exception during get attr , {0}",new Object[] { e });
		}						
		return attr;
	}

	/**
	 * Copies video inversion, flip, angle, colormap and image operations from the selected scene
	 * to every other scene. A target's own DSA operations are kept and the other operations are
	 * taken from the selected scene: target [DSA1, X] with selected [DSA2, Y, Z] becomes [DSA1, Y,
	 * Z].
	 */
	private void syncCommonRenderAttributes(XpImageScene selectedScene) {
		XpImageRenderAttributes ira = null;
		XpImageScene selScene = selectedScene;

		// A null argument means the selected scene, found by scene index in single-selection mode
		// or through the selected port otherwise.
		if(selScene == null) {
    		if(getSelectionMode() == 1) {
    			int idx = getSelectedSceneIndex();
    			selScene = getScene(idx);
    		}
    		else {
    			selScene = getSelectedPort().getScene();
    		}
		}

		if(selScene != null)
			ira = selScene.getImageRenderAttributes();

		if(ira != null){
			int slen = getNumScenes();
			for(int i = 0; i< slen; i++) {
				XpImageScene is = getScene(i);
				if(is!=selScene) {
					XpImageRenderAttributes attr = getRenderingAttrFor(is,false);
					if(attr!=null) {
						attr.setVideoInverted(ira.isVideoInverted());
						XpImageOrientation ior = attr.getImageOrientation();
						// The flip is toggled once when it differs, because the orientation object
						// only offers a toggle.
						if(ior.getFlip() != ira.getImageOrientation().getFlip()) {
							ior.flipHorizontal();
						}
						ior.setAngle(ira.getAngle());
						attr.setImageOrientation(ior);
						attr.setColormap(ira.getColormap());
						/* 
						 * Keep the scene's own DSA image operations and take
						 * all other image operations from the selected scene.
						 * 
						 */
						List imgops = new ArrayList();
						ListIterator listIterator = attr.getImageOperations().listIterator();
						while(listIterator.hasNext()){
							Object obj = listIterator.next();
							if (obj instanceof DSAImageOp){
								imgops.add(obj);
							}
						}
						int len = ira.getImageOperations().size();
						for(int o=0; o<len;o++){
							Object obj = ira.getImageOperations().get(o);
							if(!(obj instanceof DSAImageOp)){
								imgops.add(obj);
							}
						}						
						attr.setImageOperationList(imgops);
						is.setImageRenderAttributes(attr);
					}
				}
			}
			refreshImageRenderAttributes();
			if(this.isAutoRepaint())
				this.callRepaint();
		}
	}

	/* update cached ira, overriding from super
	 * 
	 */
	public void resetIRA() {
		// The cache is refreshed after the reset so the next propagation compares against the
		// reset values.
		super.resetIRA();
		if(getSelectedPort() != null)
			selectedSceneIRA.set(getSelectedPort().getImageRenderAttributes());
	}

	/**
	 * When no port is selected and a reference port is shown, returns that reference port;
	 * otherwise it returns null.
	 */
	public XpFrameVisualizer getSelectedPortWithReference() {
		XpFrameVisualizer fv = this.getSelectedPort();
		if(fv==null &&  XpReferenceImageApp.isRefPortOn(this)) {
			int portIdx = XpReferenceImageApp.getSelectedRefPortIndex(this);
			fv = this.getPort(portIdx);
		}
		return fv;
	}

	private boolean show_ = true;
	
	public boolean isGraphicsShowing()
    {
    	return show_;
    }
    
    /**
     * Setting the current state again does nothing. ROIs that do not implement Visible are not
     * affected.
     */
    public void showGraphics(boolean show)
    {
    	if(show_ == show) return;
    	
    	for (int i = 0; i < getNumScenes(); i++) {    		
    		List rois = getScene(i).getRois();
    
    		for(int j=0; j<rois.size(); j++) {
    			RoiActor ra = (RoiActor) rois.get(j);
    			if(ra instanceof Visible) {
    				((Visible) ra).setVisible(show);
    			}
    		}
    		
    		List annoList = getScene(i).getUserAnnos();
    		
    		if(annoList != null) {
    			int size = annoList.size();
    			for(int j=0; j<size; j++) {
    				XpUserAnnotationModel am = (XpUserAnnotationModel) annoList.get(j);
    				am.setVisible(show);    				
    			}
    		}
    	}
    	
    	boolean old = show_;
    	show_ = show;
    	
    	firePropertyChange("showhide_property", old, show );
    }

	

	/*
	 * Implementing CPI:
	 */
	public void setCvCPI(XpCPI cpi) 
	{
		// Graphics and render attributes are reset before the state is applied, so the result does
		// not mix with what was shown before.
		clearGraphics();
		resetIRA();  // this will reset rendering attributes for all scenes
		//applyCPI is static.So,we are passing the list of scenes rather than CVseriesDisplayer.
		CvCPI.applyCPI(cpi, getSceneList());

		// check if the cpi bitmap display shutter has color overlay set and apply it accordingly.
		XpCPI.BitmapDisplayShutter bds = cpi.getBitmapDisplayShutter();
		if ( bds != null)
		{
			XpImageRenderAttributes ira = getImageRenderAttributes(); // this result will be same as Frame 1 rendering attributes
			//bds should be applied as per rendering attributes of frame 1
			CvCPI.applyBitmapDisplayShutter(bds, ira);
		}
		if (RESTORE_SHUTTER_ON_ALL) {
			//restoring display shutter on all scenes
			CvCPI.applyDisplayShutter(cpi, getSceneList());
		}
		else {
			//CvSeriesDisplayer "this" will be passed because applyDisplayShutter will restore display shutter to selected Portselection
			CvCPI.applyDisplayShutter(cpi, this);
		}
		layoutImages();
		XpAppContext.instance().getSelectionManager().clearSelection();
		this.repaint(); // make sure everything refreshes
	}

	/**
	 * Holds scenes 0 to getNumFrames()-1 in order; an empty series gives an empty list.
	 */
	private List getSceneList()
	{
		List sceneList = new ArrayList();
		for(int iCount=0; iCount<getNumFrames(); iCount++)
		{	
			sceneList.add(this.getScene(iCount));
		}
		return sceneList;
	}
	/**
	 * The state is sized from port 0's image component, takes its bitmap shutter from the frame 1
	 * colour overlay and its display shutter from the first clip ROI of the selected or reference
	 * port; every return gives the same object.
	 */
	public XpCPI getCPI()
	{
		List[] rois = new List[1];
		XpFrameVisualizer fv = getPort(0); // use first port for width, height
		Dimension d = fv.getMedicalImageVc().getImageVc().getSize();
		XpCPI cpi = XpCPI.createCPI(getSceneList(), d, false);
		// add color overlays after creating CPI
		XpImageRenderAttributes ira = getImageRenderAttributes(); // this result will be same as Frame 1 rendering attributes
		XpColorOverlay co = ira.getColorOverlay();
		if ( co != null)
		{
			XpCPI.setBitmapDisplayShutter(co, 0, cpi); // set this to frame 0
		}

		// go over selected Port ROI & find clipROI then add it to CPI
		rois[0] = null;
		fv = getSelectedPortWithReference();
		if (fv!=null){
			rois[0] = fv.getRois();
			Shape ics = null;
			Iterator iterator = (rois[0]).iterator();
			RoiActor ra=null;
			while (iterator.hasNext()){
				ra = (RoiActor)iterator.next();
				if (ra instanceof XpClipRoiActor){					
					ics = ((XpClipRoiActor)ra).getImageClip();
					break;
				}
			}
			if (ics!=null){
				XpCPI.addDisplayShutter(ics, 0, 0, cpi);
			}else{
				return cpi;
			}

		}else{
			return cpi;
		}
		return cpi;
	}

	/*
	 * Implementation of various interfaces from JAMI
	 */
	public void add(RoiActor ra)	{
		//return if cine is on
		if(getCine() && !isPaused()) {
			return;
		}

		XpFrameVisualizer fv = getSelectedPort();
		boolean onSelection = CvPropertiesManager.getBoolean("cvf.roi.dropOnSelection", true);
		if(fv==null && onSelection==false){
			fv=getPort(0);
		}
		if(fv!=null)	{
			if( ra instanceof Visible && isGraphicsShowing()){
				((Visible) ra).setVisible(true);
			}
			fv.add(ra);        	
			int index = getPrimarySelectedIndex();
			int crsize = _cReporters.size();
			// The reporter of the primary selected index is added again so it stays above the new
			// ROI.
			if((crsize > 0 && index < crsize)&& (_cReporters.get(index)).isVisible()) {
				CvContinuousReporter cr = _cReporters.get(index);
				fv.getMedicalImageVc().getImageVc().remove((Component)cr);
				fv.getMedicalImageVc().getImageVc().add((Component)cr);
			}
			fv.repaint();
			fv.requestFocus();
		}
	}

	/**
	 * A null model or running cine is ignored; the added annotation is selected, and its text area
	 * gets focus from the event queue once the current event is done.
	 */
	public void add(XpUserAnnotationModel m) {
		//return if cine is on
		if(getCine()  && !isPaused()){
				return;
		}
		if(m == null){
			return;
		}        
		XpFrameVisualizer fv = getSelectedPort();
		boolean onSelection = CvPropertiesManager.getBoolean("cvf.roi.dropOnSelection", true);
		if(fv==null && onSelection==false){
			fv=getPort(0);
		}
		if(fv != null){
			if(isGraphicsShowing())
                {
                    m.setVisible(true);
                }
			fv.add(m);
			m.setSelected(true);
			fv.repaint();
			final XpUserAnnotationModel finalVar = m;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					if(finalVar.getUserAnnotationVc() != null)
					{
						finalVar.getUserAnnotationVc().getTextArea().requestFocusInWindow();
					}
				  }
			  });
		}
	}

	/**
	 * Focus returns to the selected image only when the superclass actually removed the model.
	 */
	public boolean remove(XpUserAnnotationModel m) {
		if (super.remove(m)){
				SwingUtilities.invokeLater(new Runnable(){
					public void run() {  
							if(getSelectedPort() != null) {
								getSelectedPort().getMedicalImageVc().getImageVc().requestFocusInWindow();
							} 
				  	}            
				});
		  return true;
		}
	  return false;
	}

	/**
	 * The colormap survives the superclass reset, and PT inversion is applied again afterwards.
	 */
	public void resetWindowing() {
		IndexColorModel colormap = null;
		XpImageRenderAttributes attr = getImageRenderAttributes();
        if(attr!=null) {
        	colormap = attr.getColormap();
        }
		super.resetWindowing();
		if(colormap != null) {
			attr.setColormap(colormap);        			
			setImageRenderAttributes(attr);
		}  
		doPetStuff();
	}

	/**
	 * This and the annotation getters below read from the selected or reference port and fall back
	 * to port 0.
	 */
	public Color getAnnotationColor() {
		XpFrameVisualizer fv = getSelectedPortWithReference();
		if(fv!=null)
			return fv.getAnnotationColor();
		else
			return getPort(0).getAnnotationColor();
	}

	public XpAnnotationGenerator getAnnotationGenerator() {
		XpFrameVisualizer fv = getSelectedPortWithReference();
		if(fv!=null)
			return fv.getAnnotationGenerator();
		else
			return getPort(0).getAnnotationGenerator();
	}

	public String[] getAnnotationGroups() {
		XpFrameVisualizer fv = getSelectedPortWithReference();
		if(fv!=null)
			return fv.getAnnotationGroups();
		else
			return getPort(0).getAnnotationGroups();
	}

	public String[] getAnnotationItems() {
		XpFrameVisualizer fv = getSelectedPortWithReference();
		if(fv!=null)
			return fv.getAnnotationItems();
		else
			return getPort(0).getAnnotationItems();
	}

	public String[] getAnnotationItems(String agName) {
		XpFrameVisualizer fv = getSelectedPortWithReference();
		if(fv!=null)
			return fv.getAnnotationItems(agName);
		else
			return getPort(0).getAnnotationItems(agName);
	}

	public boolean queryAnnotationItem(String aiName) {
		XpFrameVisualizer fv = getSelectedPortWithReference();
		if(fv!=null)
			return fv.queryAnnotationItem(aiName);
		else
			return getPort(0).queryAnnotationItem(aiName);
	}

	public String getAnnotationGroup() {
		XpFrameVisualizer fv = getSelectedPortWithReference();
		if(fv!=null)
			return fv.getAnnotationGroup();
		else
			return getPort(0).getAnnotationGroup();
	}

	public Map<String, Boolean> getAnnotationItemStates() {
		XpFrameVisualizer fv = getSelectedPortWithReference();
		if(fv!=null)
			return fv.getAnnotationItemStates();
		else
			return getPort(0).getAnnotationItemStates();
	}

	/* Saving work 
	 * 
	 */
	public final InputStream getGSPS(XpDicomElement[] overrides){
		// Builds the presentation state from the whole displayer.
		XpDMgsps gspsFactory = new XpDMgsps(this);
		return gspsFactory.getGSPS(overrides);
	}

	public InputStream getGSPS() {
		return getGSPS(null);
	}

	/**
	 * Restores a saved presentation state on the images of this port that it refers to. The state
	 * is read on the caller's thread (a GSPS load thread); the port is changed on the event thread,
	 * and only if it still shows the images the state was read for and the state refers to one.
	 */
	public void setGSPS(InputStream stream) {
		final XpImage[] images = getImages();
		final XpCPI cpi = XpDMgsps.getCPI(stream, images);
		// Runs only if at least one scene was restored and the displayer still shows the same
		// images the state was read for; a series changed in the meantime skips the apply.
		Runnable apply = () -> {
			if (cpi != null && cpi.getScenes().stream().anyMatch(sc -> sc != null)
					&& Arrays.equals(images, getImages()))
				setCvCPI(cpi);
		};
		if (SwingUtilities.isEventDispatchThread())
			apply.run();
		else
			SwingUtilities.invokeLater(apply);
	}

	/**
	 * Like getCPI() but for the given scenes and the selected port only, with no reference-port
	 * fallback.
	 */
	private XpCPI getCPI(List scenes)
	{
		List[] rois = new List[1];
		XpFrameVisualizer fv = getPort(0); // use first port for width, height
		Dimension d = fv.getMedicalImageVc().getImageVc().getSize();
		XpCPI cpi = XpCPI.createCPI(scenes, d, false);
		// add color overlays after creating CPI
		XpImageRenderAttributes ira = getImageRenderAttributes(); // this result will be same as Frame 1 rendering attributes
		XpColorOverlay co = ira.getColorOverlay();
		if ( co != null)
		{
			XpCPI.setBitmapDisplayShutter(co, 0, cpi); // set this to frame 0
		}

		// go over selected Port ROI & find clipROI then add it to CPI
		fv = getSelectedPort();
		rois[0] = fv.getRois();
		Shape ics = null;
		Iterator iterator = (rois[0]).iterator();
		RoiActor ra=null;
		while (iterator.hasNext()){
			ra = (RoiActor)iterator.next();
			if (ra instanceof XpClipRoiActor){					
				ics = ((XpClipRoiActor)ra).getImageClip();
				break;
			}
		}


		// add ROIs information to CPI as DisplayShutter information
		iterator = (rois[0]).iterator();
		ra=null;
		while (iterator.hasNext()){
			ra = (RoiActor)iterator.next();
			if (ra instanceof XpClipRoiActor){					
				ics = ((XpClipRoiActor)ra).getImageClip();
				break;
			}
		}
		if (ics!=null){
			XpCPI.addDisplayShutter(ics, 0, 0, cpi);
		}
		return cpi;
	} 

	public final InputStream getGSPS(int startImg, int endImg, XpDicomElement[] overrides){
		// Out-of-range bounds are replaced: with 10 frames, a start of 0 becomes 1 and an end of
		// 15 becomes 10, so ni is 10.
		int num = getMaxFrame();
		if(startImg<1 || startImg>num){
			startImg=1;
		}
		if(endImg > num || endImg < 1){
			endImg=num;
		}
		int ni = endImg - startImg + 1;
		List scenes = new ArrayList();
		XpMedicalImage img[] = new XpMedicalImage[ni];
		int index = -1;
		XpImageScene sc;
		for(int i = startImg; i<=endImg; i++){
			index++;
			sc = getScene(i-1);
			scenes.add(sc);
			img[index] = (XpMedicalImage) sc.getFrame();
		}
		XpCPI cpi = getCPI(scenes);
		XpDMgsps gspsFactory = new XpDMgsps(img, cpi, null);
		return gspsFactory.getGSPS(overrides);

	}

	//center of the image in the port, from the image columns and rows /2
	private Point getCenterOfVP(XpFrameVisualizer port){
		if((port != null) && (port.getFrame() != null)){
			int x, y = 0;
			int width  =  port.getFrame().getSlice().getSliceColumns();
			int height =  port.getFrame().getSlice().getSliceRows();
			x = width/2;
			y = height/2;
			return new Point(x,y);
		}
		return null;
	}


	/*
	 * Code to selection of Viewport with Selection model.
	 */

	protected MouseListener getSelectionHandler(int portIdx)
	{
		return new XpFrameVizSelector( this, portIdx);
	}

	/**
	 * Mouse handler for one port: it selects on press, pauses and resumes the enclosing screen's
	 * cine around the interaction, and starts propagation after a drag.
	 */
	protected static class XpFrameVizSelector implements MouseListener
	{
		private XpSeriesDisplayer sd_ = null;
		private int portIdx_ = 0;
		private Point mousePoint = new Point();

		public XpFrameVizSelector(XpSeriesDisplayer sd, int portIdx)
		{
			sd_ = sd;
			portIdx_ = portIdx;
		}

		public void mouseClicked(MouseEvent me) 
		{ 
			int clickCount = me.getClickCount();
			// A triple click selects every scene and then the port; a double click clears the
			// selection and selects only this port, both with events suppressed.
			if(clickCount == 3)
			{
				int size = sd_.getNumScenes();
				for (int i = 0; i < size; i++) {
					XpImageScene fs = sd_.getScene(i);
					{
						fs.setSelectedState(2);
					}
				}
				sd_.setPortSelection(portIdx_ , 1, false);
			}
			else if(clickCount ==2) 
			{
				sd_.setPortSelection(-1, 0 , true); // event suppressed for removing temporary selection
				sd_.setPortSelection(portIdx_, 1 , true); // event suppressed
			}
		}
		/**
		 * pressed marks an interaction in progress; toResume remembers that this press paused a
		 * running cine.
		 */
		boolean pressed = false;
		boolean toResume = false;
		public void mousePressed(MouseEvent me) 
		{      
			pressed = true;
			mousePoint = me.getPoint();
			// The enclosing screen, not this displayer, is paused, and mouseReleased resumes it.
			if (sd_.getCine()&&sd_ instanceof XpCineCapable) {
				if (  !((XpCineCapable)sd_).isPaused())
				{
					toResume = true;
					// get top container and pause it if it supports cine
					Container c = SwingUtilities.getAncestorOfClass(XPscreen.class, sd_);
					if ( (c!=null) && (c instanceof XpCineCapable))
					{   // pause it for now and remember to resume after the interaction
						((XpCineCapable)c).pauseCine();
					}
				}
			}
			/*
			 * If mouse is pressed and the viewport is not selected then and the other viewports selection
			 * mode is off that state would be changed
			 */
			boolean all = true;
			// Checks the other non-empty ports; if all of them are selected, or nothing was
			// selected before, every scene except this port's is marked selected.
			if(sd_.getComponentSelection() != -1)
			{
				int ports = sd_.getRows() * sd_.getCols();

				for (int i = 0; i < ports; i++) {
					if(i != portIdx_)
					{
						if(!(sd_.getPort(i).getScene() == null) && (sd_.getPort(i).getScene().getSelectedState() <=0))
						{
							all = false;
							break;                        
						}
					}
				}
			}
			else{
				all = true;
			}
			if(all)
			{
				XpImageScene sc = sd_.getPort(portIdx_).getScene();
				// if some were deselected then to avoid confusion select all
				int size = sd_.getNumScenes();
				for (int i = 0; i < size; i++) {
					XpImageScene fs = sd_.getScene(i);
					if(sc != fs)
					{
						fs.setSelectedState(2);
					}
				}
			}
			sd_.setPortSelection(portIdx_, 1 , false);
		}

		public void mouseReleased(MouseEvent me) 
		{	
			boolean isSamePoint = me.getPoint().equals(this.mousePoint);
			mousePoint.setLocation(0, 0);

			// Only a release away from the press point counts as a drag and starts propagation; a
			// plain click does not.
			if ( pressed && !isSamePoint ) {
				sd_.updatePropRenderAttributes();
			}  
			if(sd_.getCine()&&sd_ instanceof XpCineCapable) {
				if ((toResume) ) {
					Container c = SwingUtilities.getAncestorOfClass(XPscreen.class, sd_);
					if ( (c!= null)  && (c instanceof XpCineCapable)) {
						((XpCineCapable)c).resumeCine();
					}
					toResume = false;
				}
			}
			pressed = false;
		}
		public void mouseEntered(MouseEvent me) {}
		public void mouseExited(MouseEvent me) {}
	} 
	/*
	 * Return the appropriate current index in case of port selection.
	 */
	public int getRequestedFrameIndex(){
		// Returns the frame index unchanged.
		return getFrameIndex();
	}

	public int removeImage(int index){
		// An out-of-range index returns -1 without calling the superclass or firing an event.
		if(index >= 0 && index < getNumFrames()) {    		    		          
			int idx = super.removeImage(index);			
			firePropertyChange("CONTENT_UPDATED", false, true);
			return idx;
		}
		return -1; 
	}

	public void replaceImage(XpMedicalImage image, int index){
		if(getScene(index)==null) {
			return;
		}
		// The scene's selected state and the selected frame are saved before the replacement and
		// reapplied after it.
		int selection = getScene(index).getSelectedState();
		int selPort = getComponentSelection();
		int selindex = (selPort != -1) ? (getFrameIndex() + selPort ) : -1;
		DisplayMode dispMode = getDisplayMode();
		super.replaceImage(image, index);
		getScene(index).setSelectedState(selection);
	//reset windowing only once a first image is set, otherwise sync the common render attributes
    		if(firstImage) {
    			resetWindowing();
    		}
    		else {
    			if(getSelectedPort()!=null){ 
    				syncCommonRenderAttributes(getSelectedPort().getScene()); 
    			}
    			else { 
    				syncCommonRenderAttributes(getPort(0).getScene()); 
    			}
    		}		
		setDisplayModeForScene(getScene(index), dispMode);
		// Re-syncs the ports only when the replaced frame is currently shown, that is between
		// frameIndex and frameIndex + rows*cols - 1.
		if(index >= getFrameIndex() && index < getFrameIndex() + (getRows() * getCols()))
			sync();
		if(selindex != -1) {
			setFrameIndex(selindex - selPort );
			setPortSelection(selPort , 1, false); 
		}		
		doPetStuff();
		firePropertyChange("CONTENT_UPDATED", false, true);
	}

	MouseListener selectionLsnr = null;
	/**
	 * Detaches any previous listener from every port, then targets the new one at this displayer
	 * and attaches it to each port's image and annotation components.
	 */
	public void setSelectionListener(XpSelection.SelectionListener selectionListener){
		MouseListener selLsnr = getSelectionListener();
		if(selLsnr != null) {
			detachSelectionListener(selLsnr);	  	    
			if(selectionListener instanceof XpSelection.SelectionListener) {
				selectionListener.setTarget(null);
			}		  
		}
		selectionLsnr = selectionListener;
		if(selectionListener != null) {
			selectionListener.setTarget(this);
			attachSelectionListener(selectionLsnr);
		}
	}

	public MouseListener getSelectionListener(){
		return selectionLsnr;
	}

	private void attachSelectionListener(MouseListener lsnr) {
		for(int i=0; i<getNumPorts(); i++) {
			XpFrameVisualizer vp = getPort(i);
			vp.getMedicalImageVc().getImageVc().addMouseListener(lsnr);
			vp.getMedicalImageVc().getAnnotationVc().addMouseListener(lsnr);
		}		
	}

	private void detachSelectionListener(MouseListener lsnr) {
		for(int i=0; i<getNumPorts(); i++) {
			XpFrameVisualizer vp = getPort(i);
			vp.getMedicalImageVc().getImageVc().removeMouseListener(lsnr);
			vp.getMedicalImageVc().getAnnotationVc().removeMouseListener(lsnr);
		}
	}

	public void flipHorizontal() {
		super.flipHorizontal();
		firePropertyChange("FLIP_HORIZONTAL", false, true);
	}

	public void flipVertical() {
		super.flipVertical();
		firePropertyChange("FLIP_VERTICAL", false, true);
	}

	public void setRotate(double rotate) {
		double oldRotate = getRotate();
		super.setRotate(rotate);
		firePropertyChange("ROTATE", oldRotate, rotate);
	}
	
	/**
	 * TRUE_SIZE is the true-size presentation mode; every other display mode uses SCALE_TO_FIT.
	 */
	private static int getMode( DisplayMode mode ) {
		int psmode = XpImageRenderAttributes.SCALE_TO_FIT;
		if(mode.equals(DisplayMode.TRUE_SIZE_DISPLAY)) {
			psmode = XpImageRenderAttributes.TRUE_SIZE;
		}
		return psmode;
	}
    
	private void setDisplayModeForScene(XpImageScene scene, DisplayMode mode) {
		int psmode = getMode(mode); 
		setDisplayModeForScene(scene, mode, psmode);
	}

	/**
	 * Outside fit mode, zoom is forced to 1.0 along with the presentation size mode.
	 */
	private void setDisplayModeForScene(XpImageScene scene, DisplayMode dmode, int psmode) {
		if(scene != null)
		{
			XpImageRenderAttributes ira = scene.getImageRenderAttributes();
			ira.setPresentationSizeMode(psmode);
			if(dmode!=DisplayMode.FIT_TO_VIEWPORT) {
				ira.setZoom(1.0);
			}
			scene.setImageRenderAttributes(ira);
		}
	}
    
	public void setDisplayMode( DisplayMode mode ) {
    	// TRUE_PIXEL_DISPLAY shares SCALE_TO_FIT with fit mode and differs only in turning
    	// fit-to-viewport off.
    	int psmode = getMode(mode);   	
       	List sceneList = this.getSceneList();
    	for(int iCount=0;iCount < sceneList.size(); iCount++) {
    		XpImageScene scene = (XpImageScene) sceneList.get(iCount);
    		setDisplayModeForScene(scene, mode, psmode);
    	}
    	this.setFitToViewport(true);
    	if(mode.equals(DisplayMode.TRUE_PIXEL_DISPLAY)) {
    		 this.setFitToViewport(false);
    	}
            refreshImageRenderAttributes();
	}
	/**
	 * Read from the first scene: TRUE_SIZE gives TRUE_SIZE_DISPLAY, and SCALE_TO_FIT gives
	 * FIT_TO_VIEWPORT or TRUE_PIXEL_DISPLAY depending on fit-to-viewport. An empty series reports
	 * FIT_TO_VIEWPORT.
	 */
	public DisplayMode getDisplayMode() {
		List sceneList = this.getSceneList();		
		DisplayMode dispMode = DisplayMode.FIT_TO_VIEWPORT;		
		XpImageScene scene = null;		
		if(sceneList != null && sceneList.size() > 0){
			scene = (XpImageScene) sceneList.get(0);
		}
		if(scene!=null) {
			if(scene.getImageRenderAttributes().getPresentationSizeMode() == XpImageRenderAttributes.TRUE_SIZE) {
				dispMode = DisplayMode.TRUE_SIZE_DISPLAY;
			}
			if(scene.getImageRenderAttributes().getPresentationSizeMode() == XpImageRenderAttributes.SCALE_TO_FIT) {
				
        		if( this.getFitToViewport() == true ) {
        			dispMode = DisplayMode.FIT_TO_VIEWPORT;
        		}
        		else {
        			dispMode = DisplayMode.TRUE_PIXEL_DISPLAY;
        		}
			}
		}
		return dispMode;
	}
	
	/**
	 * Paging support
	 */
	boolean paging = true;
	/**
	 * Turning paging off also stops mouse-wheel paging and blocks frame changes and cine.
	 */
	public void setPaging(boolean paging) {
		this.paging = paging;
		setMouseWheelPaging(this.paging);
		firePropertyChange("paging_property", !paging, paging);	   
	}

	public boolean isPagingOn() {
		return paging;
	}
	
	public void requestFocusInWindowOnImageLoad()
	{
		// Controlled by cvf.grabfocus.onimageload (default true); focus is requested later on the
		// event thread, after the layout change.
		boolean grabFocusOnLoad = CvPropertiesManager.getBoolean(GRAB_FOCUS_ON_IMAGE_LOAD, true);
		if(grabFocusOnLoad) {	
			SwingUtilities.invokeLater(new Runnable() {
				public void run(){
					if(getSelectedPort() != null) {	
						logger.log(Level.INFO,"Selected port not null for grabing focus");
						getSelectedPort().getMedicalImageVc().getImageVc().requestFocusInWindow();
					}                     
				}
			});
		}
	 }		

} // end CvSeriesDisplayer
