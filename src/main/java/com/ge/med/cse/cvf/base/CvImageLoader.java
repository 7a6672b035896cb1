/*
 * Loads what the user selected in the data-management layer (single images, series or exams) into
 * composite display ports on a screen, and holds locks on the series being shown. It is a lazily
 * created singleton, and setScreen binds it to a screen so that it tracks port and layout changes.
 * Each public loadData overload picks a target port, gets the selection from a selection file or
 * from the DM system, runs one of two synchronized loadImages overloads, and turns the returned
 * status code into a user message. Series and exam loads build a sorted DMImage array and hand it
 * to loadImagesOnPort, which sets the images on the Swing event thread, moves the port's locks and
 * can start a thread that restores the latest GSPS. GSPS selections go through gspsLoader, which
 * loads the referenced images first and then applies the GSPS; LockUnlockMgr keeps the locks for
 * each viewport, and CvMedicalDmImageList drops an image from its port when reading that image
 * later fails.
 */
package com.ge.med.cse.cvf.base;

import com.ge.hc.cse.commons.selection.Selection;
import com.ge.hc.cse.commons.selection.SelectionReader;
import com.ge.med.cse.cvf.comparators.NumberComparator;
import com.ge.med.cse.cvf.cpanels.XPDisplayPrefsUtils;
import com.ge.med.cse.cvf.idc.ImageValidator;
import com.ge.med.cse.cvf.idc.XpLinkPortCapable;
import com.ge.med.cse.cvf.log.UserMessageLevel;
import com.ge.med.cse.cvf.util.CPIUtils;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.cse.cvf.util.DicomUtils;
import com.ge.med.cse.cvf.util.ScreenLayoutHelper;
import com.ge.med.idc.GSPSCapable;
import com.ge.med.terra.jami.XpCompositePort;
import com.ge.med.terra.jami.XpDicomElement;
import com.ge.med.terra.jami.XpDicomObject;
import com.ge.med.terra.jami.XpMedicalImage;
import com.ge.med.terra.jami.XpViewport;
import com.ge.med.terra.jami.platform.dm.XpMedicalDmImage;
import com.ge.med.terra.tap.dm.DMComposite;
import com.ge.med.terra.tap.dm.DMImage;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMQuery;
import com.ge.med.terra.tap.dm.DMSequence;
import com.ge.med.terra.tap.dm.DMSession;
import com.ge.med.terra.tap.dm.DMTag;
import com.ge.med.terra.tap.dm.DMTagValueInterface;
import com.ge.med.terra.tap.dm.peer.DMiSeqItem;
import com.ge.med.terra.tap.dm.peer.DMiSequence;
import com.ge.med.terra.xpv.base.XPscreen;
import com.ge.med.terra.xpv.base.XPscreenLayout;
import com.ge.med.terra.xpv.cuiPanels.TransactionLogName;

import java.awt.image.RenderedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class CvImageLoader
{
	/**
	 * Current screen; it stays null until setScreen is called, so every path that reaches for
	 * ports, layouts or component selection checks it first.
	 */
	protected XPscreen scrn = null;
	/**
	 * Singleton created by getInstance and cleared by dispose, so the next getInstance after a
	 * dispose builds a fresh loader with its own lock manager.
	 */
	private static CvImageLoader instance = null;
	
	private static final Logger logger = Logger.getLogger(CvImageLoader.class.getName());
	/**
	 * Read once when the class loads, with a default of 20000. A selection or series with more
	 * images than this yields IMAGE_LOAD_SIZE_EXCEEDED, or is dropped by getValidSelections. A
	 * value that is not numeric makes parseInt throw during class initialization.
	 */
	private static final int max_series_size = Integer.parseInt(CvPropertiesManager.getProperty("cvf.imageloader.maxSeriesSize", "20000"));
	/**
	 * When true, a modal-style PleaseWaitDialog is shown during loadData if the target port has a
	 * JFrame ancestor; it is disposed on the event thread after the load has been queued.
	 */
	private static final boolean showWaitDialog = Boolean.parseBoolean(CvPropertiesManager.getProperty("cvf.imageloader.showWaitDialog", "false"));
	private static final TransactionLogName tln_getselection = new TransactionLogName("GetSelection");
	private static final TransactionLogName tln_getdmimage = new TransactionLogName("GetDMImage");
	private static final TransactionLogName tln_getSortOrder = new TransactionLogName("GetSortOrder");
	private static final TransactionLogName tln_loadImage = new TransactionLogName("LoadImage");
	
	/**
	 * When true (the default) and the SDC_SELECTION_FILE property is non-empty, the loadData
	 * overloads that take no selection array read the selection from that file instead of asking
	 * the DM system.
	 */
	private static final boolean loadFromSelectionFile = Boolean.parseBoolean(CvPropertiesManager.getProperty("cvf.imageloader.loadFromSelectionFile", "true"));
	private SelectionReader selReader = new SelectionReader();
	
	/**
	 * Chosen in the constructor. It remains null if the configured class cannot be loaded or
	 * instantiated, because that exception is only printed.
	 */
	private ImageValidator imgValidator = null;
	/**
	 * One dynamic image provider per port index, so index i always corresponds to scrn.getPort(i).
	 * Providers are reattached to new ports on layout changes rather than being recreated.
	 */
	private ArrayList<CvDynamicImageProvider> ips_ = new ArrayList<CvDynamicImageProvider>();
	/**
	 * Created lazily by loadData and set back to null by the runnables that dispose it on the
	 * event thread.
	 */
	private PleaseWaitDialog waitDialog = null; // Please wait dialog
	
	/**
	 * Tracks which database objects each viewport has locked; dispose sets it to null after
	 * releasing every lock.
	 */
	private LockUnlockMgr lockUnlockMgr = new LockUnlockMgr();

	/**
	 * Synchronized so that two threads calling for the first time share one instance.
	 */
	public synchronized static CvImageLoader getInstance()
	{		
		return (instance == null) ? instance = new CvImageLoader() : instance;
	}

	private CvImageLoader()
	{
		try
		{
			// The ImageValidator property can name a validator class, which is loaded through the
			// thread's context class loader; without it DefaultImageValidator is used.
			String imgValClass = CvPropertiesManager.getProperty("ImageValidator");
			if (imgValClass == null)
				imgValidator = new DefaultImageValidator();
			else
			{
				// newInstance needs an accessible no-argument constructor; any failure lands in
				// the catch below.
				imgValidator = (ImageValidator)Thread.currentThread().getContextClassLoader().loadClass(imgValClass).newInstance();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Detaches the shared listener from the previous screen before switching, so events from a
	 * replaced screen no longer rebuild providers. It then syncs providers with the new screen
	 * once and starts listening; passing null only detaches.
	 */
	public void setScreen(XPscreen screen)
	{
		if (scrn != null)
		{
			scrn.removePropertyChangeListener("layout_changed", portChangedListener);
			scrn.removePropertyChangeListener("port_change_property", portChangedListener);
		}
		scrn = screen;
		if (scrn != null)
		{
			updateDyanmicProviders();
			scrn.addPropertyChangeListener("layout_changed", portChangedListener);
			scrn.addPropertyChangeListener("port_change_property", portChangedListener);
		}
	}
	/**
	 * Pairs each composite port with the provider at the same index, reusing an existing provider
	 * or appending a new one, and detaches the provider of any index whose port is not composite.
	 * It then releases the locks of every locked viewport that is no longer among the visible
	 * ports.
	 */
	private void updateDyanmicProviders()
	{
		int num = scrn.getNumPorts();
		// Ports with an index below the layout's port count count as visible. For example, with 8
		// ports and a four-port layout, only indices 0 to 3 are checked against the locks.
		int numVisible = scrn.getScreenLayout().getNoOfPorts();
		JComponent port = null;
		ArrayList<XpCompositePort> visiblePorts = new ArrayList<XpCompositePort>(numVisible);
		for(int i = 0; i < num; ++i)
		{
			port = scrn.getPort(i);
			if (port instanceof XpCompositePort)
			{
				if (i < ips_.size())
					(ips_.get(i)).attachPort((XpCompositePort)port);
				else
					ips_.add(new CvDynamicImageProvider((XpCompositePort)port));
				if (i < numVisible)
					visiblePorts.add((XpCompositePort)port);
			}
			else if (i < ips_.size())
				(ips_.get(i)).attachPort(null);
		}
		
		// Unlock studies / series if displayport not on Screen
		ArrayList<XpViewport> toRemove = new ArrayList<XpViewport>();
		// getLocks returns a copy, so the keys can be collected here and unlocked afterwards
		// without changing the map that is being iterated.
		HashMap<XpViewport, ArrayList<DMObject>> locks = lockUnlockMgr.getLocks();
		Iterator<XpViewport> it = locks.keySet().iterator();
		while(it.hasNext())
		{
			XpViewport port1 = it.next();
			if (!visiblePorts.contains(port1))
			{
				toRemove.add(port1);
			}
		}
		for(int i = 0; i < toRemove.size(); ++i)
		{
			lockUnlockMgr.unlock(toRemove.get(i));
		}
	}
	/**
	 * Registered for both "layout_changed" and "port_change_property"; either event reruns the
	 * provider and lock update above.
	 */
	private PropertyChangeListener portChangedListener = new PropertyChangeListener()
		{
			@Override
			public void propertyChange(PropertyChangeEvent evt){
				updateDyanmicProviders();
			}};
	/**
	 * Status codes returned by the load paths and mapped to user messages by logUserMessage. Zero
	 * and one are returned after images have been handed to a port, with one meaning fewer images
	 * were read than requested; negative values are failures.
	 */
	public final static int IMAGE_LOAD_SUCCESS = 0;
	public final static int IMAGE_LOAD_PARTIAL = 1;
	public final static int IMAGE_LOAD_FAILED = -1;
	public final static int IMAGE_LOAD_SIZE_EXCEEDED = -2;
	public final static int IMAGE_LOAD_UNSUPPORTED_TYPE = -3;
	public final static int IMAGE_LOAD_UNSUPPORTED_MODALITY = -4;
	public final static int GSPS_REF_IMAGE_NOT_FOUND = -5;
	public final static int CINE_ON_IMGLOAD_FAILED = -6;
	
	/**
	 * Runs the configured validator first and then applies the size limit by level. An image
	 * selection is limited by the array length and a series by its related image count. For
	 * example, with the default limit of 20000, a series with 25000 images returns false. Other
	 * levels are judged only by the validator.
	 */
	public boolean isValid(DMObject[] sel)
	{
		boolean status = true;
		if (status = imgValidator.isValid(sel))
		{
			if ("image".equalsIgnoreCase(sel[0].getType()) && sel.length > max_series_size)
					return false;
			if ("series".equalsIgnoreCase(sel[0].getType()) && (sel[0].getNumberOfRelated("image") > max_series_size))
				return false;
		}
		return status;
	}
	/**
	 * Convenience overloads that pass a null port, leaving loadData to fall back to the screen's
	 * selected port.
	 */
	public void loadData(boolean loadGSPS)
	{
		loadData(null, loadGSPS, false);
	}
	public void loadData(XpCompositePort port, boolean loadGSPS)
	{
		loadData(port, loadGSPS, false);
	}
	public void loadData(boolean loadGSPS, boolean loadMultiple)
	{
		loadData(null, loadGSPS, loadMultiple);
	}
	/**
	 * Loads the current selection into a port. The selection comes from the selection file when
	 * configured, otherwise from the DM system, and loadImages does the work. The screen's
	 * component selection is saved and restored around the load, and the port's frame is shown
	 * afterwards. Any exception reports IMAGE_LOAD_FAILED.
	 */
	public void loadData(XpCompositePort port, boolean loadGSPS, boolean loadMultiple)
	{
		try{
			// With loadMultiple the port is always null, because loadImages picks ports from the
			// screen layout. Otherwise an explicit port wins, then the screen's selected port if
			// it is composite; a null result makes the check below return early.
			port = (loadMultiple) ? null : (port != null) ? port : (scrn != null && scrn.getSelectedPort() instanceof XpCompositePort) ? (XpCompositePort)scrn.getSelectedPort() : null;
			if (!loadMultiple)
			{
				if (!(port instanceof XpCompositePort))
				{
					logger.log(Level.INFO, "loadData() selected port not composite port ");
					return;
				}
			}
			int status;
			DMObject[] sel;
			
			// Read on every call, so changing the property between loads switches the source of
			// the selection.
			String selectionFile = CvPropertiesManager.getProperty("SDC_SELECTION_FILE");
			if (loadFromSelectionFile  && (selectionFile != null && selectionFile.length() > 0))
			{
				logger.log(Level.INFO, "{0} begin, Read Selection from file ", tln_getselection);
				// A null Selection aborts without a user message; only a warning is logged.
				Selection selection = selReader.readSelection(selectionFile);
				logger.log(Level.INFO, "{0} end, Read Selection from file ", tln_getselection);

				if (selection == null)
				{
					logger.log(Level.WARNING, "{0} failed. Selection resulted null/empty selection ", tln_getselection);
					return;
				}
				if (showWaitDialog)
				{
					// The dialog needs a JFrame ancestor of the port; in multi-load the port is
					// null, so no dialog is shown.
					JFrame parent = (port != null) ? (JFrame)SwingUtilities.getWindowAncestor(port) : null;
					if (parent != null && waitDialog == null)
					{
						waitDialog = new PleaseWaitDialog(parent);
						waitDialog.setVisible(true);
					}
				}
				// Announces the load to the user before the potentially long loadImages call.
				logger.log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("LOAD_DATA"));
				// Remembers which component is selected so it can be restored after loading, since
				// multi-series loads can change the layout. A missing screen leaves -1, which is
				// turned into 0 below.
				int selPort = -1;
				if (scrn != null)
				{
					selPort = scrn.getComponentSelection();
					logger.log(Level.INFO, "Selected port Number :"+selPort);
				}
				logger.log(Level.INFO, "{0} begin, loadSelection ", tln_loadImage);

				// Runs under the loader's monitor, so concurrent loads are serialized here.
				status = loadImages(selection, port, loadGSPS, loadMultiple);
				logUserMessage(status);

				logger.log(Level.INFO, "{0} end, loadSelection ", tln_loadImage);

				if (scrn != null)
				{
					 if(selPort == -1)
					 {
						 selPort = 0;
					 }
					scrn.setComponentSelection(selPort);
				}
			}
			else
			{
				logger.log(Level.INFO, "{0} begin, Get Selection from dmsystem ", tln_getselection);
				// The DM system selection is used when the selection file is disabled or not
				// configured.
				sel = CvUtils.getDMSystem().getSelection();
				logger.log(Level.INFO, "{0} end, Get Selection from dmsystem ", tln_getselection);
	
				if (sel == null || sel.length == 0)
				{
					logger.log(Level.WARNING, "{0} failed. Selection resulted null/empty selection ", tln_getselection);
					return;
				}
				if (showWaitDialog && waitDialog == null)
				{
					JFrame parent = (port != null) ? (JFrame)SwingUtilities.getWindowAncestor(port) : null;
					if (parent != null && waitDialog == null)
					{
						waitDialog = new PleaseWaitDialog(parent);
						waitDialog.setVisible(true);
					}
				}

				logger.log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("LOAD_DATA"));
				int selPort = -1;
				if (scrn != null)
				{
					selPort = scrn.getComponentSelection();
					logger.log(Level.INFO, "Selected port Number :"+selPort);
				}
				status = loadImages(sel, port, loadGSPS, loadMultiple);
				logUserMessage(status);
				if (scrn != null)
				{
					 if(selPort == -1)
					 {
						 selPort = 0;
					 }
					scrn.setComponentSelection(selPort);
				}
			}
			// Copied into a final local so the runnable below can use it.
			final XpCompositePort selectedPort = port;
			// Queued after the image-setting runnable that loadImagesOnPort posts, and the event
			// queue runs them in order, so a hidden frame is packed and shown only after its port
			// has images.
			SwingUtilities.invokeLater(new Runnable() {					
				@Override
				public void run() {
					if (selectedPort == null)
						return;	 

					JFrame parent = (JFrame)SwingUtilities.getWindowAncestor(selectedPort);
					if (parent != null && !parent.isVisible())
					{
						parent.pack();
						parent.setVisible(true);
					}
				}
			});
			// Disposal is queued on the event thread; the null check inside covers the case where
			// an earlier queued runnable already disposed the dialog.
			if (showWaitDialog && waitDialog != null)
			{
				SwingUtilities.invokeLater(new Runnable() {					
					@Override
					public void run() {
						if (waitDialog == null)
						{
							return;
						}
						waitDialog.dispose();
						waitDialog = null;
					}
				});
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			if (showWaitDialog && waitDialog != null)
			{
				SwingUtilities.invokeLater(new Runnable() {					
					@Override
					public void run() {
						if (waitDialog == null)
						{
							return;
						}
						waitDialog.dispose();
						waitDialog = null;
					}
				});
			}
			logUserMessage(IMAGE_LOAD_FAILED);
			logger.log(Level.WARNING, "loadData failed with exception : "+ex.getLocalizedMessage());
		}
	}
	/**
	 * Overloads that supply the selection directly and default loadMultiple to false.
	 */
	public void loadData(DMObject[] sel, boolean loadGSPS)
	{
		loadData(null, sel, loadGSPS, false);
	}
	public void loadData(XpCompositePort port, final DMObject[] sel, final boolean loadGSPS)
	{
		loadData(port, sel, loadGSPS, false);
	}
	/**
	 * Same flow as the selection-reading overload, but for a caller-supplied array. It rejects a
	 * null or empty array before resolving the port. gspsLoader re-enters here to load the images
	 * a GSPS refers to.
	 */
	public void loadData(XpCompositePort port, DMObject[] sel, boolean loadGSPS, boolean loadMultiple)
	{
		try{
			if (sel == null || sel.length == 0)
			{
				logger.log(Level.WARNING, "{0} failed. Selection resulted null/empty selection ", tln_getselection);
				return;
			}
			
			port = (loadMultiple) ? null : (port != null) ? port : (scrn != null && scrn.getSelectedPort() instanceof XpCompositePort) ? (XpCompositePort)scrn.getSelectedPort() : null;
			if (!loadMultiple)
			{
				if (!(port instanceof XpCompositePort))
				{
					logger.log(Level.INFO, "loadData() selected port not composite port ");
					return;
				}
			}
			
			if (showWaitDialog)
			{
				// The dialog's parent comes from the screen's selected port, not from the port
				// argument.
				JFrame parent = (JFrame)SwingUtilities.getWindowAncestor(scrn.getSelectedPort());
				if (parent != null && waitDialog == null)
				{
					waitDialog = new PleaseWaitDialog(parent);
					waitDialog.setVisible(true);
				}
			}
			logger.log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("LOAD_DATA"));
			int selPort = -1;
			if (scrn != null)
			{
				selPort = scrn.getComponentSelection();
				logger.log(Level.INFO, "Selected port Number :"+selPort);
			}
			// Blocks on the loader's monitor; when called from gspsLoader inside loadImages the
			// same thread already holds it, and Java monitors are reentrant.
			int status = loadImages(sel, port, loadGSPS, loadMultiple);
			logUserMessage(status);
			if (scrn != null)
			{
				if(selPort == -1)
				{
					selPort = 0;
				}
				scrn.setComponentSelection(selPort);
			}
			final XpCompositePort selectedPort = port;
			SwingUtilities.invokeLater(new Runnable() 
			{					
				@Override
				public void run() {
					if (selectedPort == null)
						return;	 

					JFrame parent = (JFrame)SwingUtilities.getWindowAncestor(selectedPort);
					if (parent != null && !parent.isVisible())
					{
						parent.pack();
						parent.setVisible(true);
					}
				}
			});
			
			if (showWaitDialog && waitDialog != null)
			{
				SwingUtilities.invokeLater(new Runnable() {					
					@Override
					public void run() {
						if (waitDialog == null)
						{
							return;
						}
						waitDialog.dispose();
						waitDialog = null;
					}
				});
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			if (showWaitDialog && waitDialog != null)
			{
				SwingUtilities.invokeLater(new Runnable() {					
					@Override
					public void run() {
						if (waitDialog == null)
						{
							return;
						}
						waitDialog.dispose();
						waitDialog = null;
					}
				});
			}
			logUserMessage(IMAGE_LOAD_FAILED);
			logger.log(Level.WARNING, "loadData failed with exception : "+ex.getLocalizedMessage());
		}
	}
	/**
	 * Dispatches on the type of the first selected object only: "image", "series" or "study".
	 * Single loads go to one port; multi loads spread valid series across screen ports. Returns
	 * one of the status constants.
	 */
	private synchronized int loadImages(DMObject[] sel, XpCompositePort port, boolean loadGSPS, boolean loadMultiple)
	{
		if (sel == null || sel.length == 0)
		{
			logger.log(Level.WARNING, "loadData() received empty selection ");
			return IMAGE_LOAD_FAILED;
		}
		XpCompositePort compPort = port;
		// Even with loadMultiple, the screen's selected port is used as the target for the
		// single-series cases below.
		if(compPort == null)
		{
			if(scrn != null)
				compPort = (scrn.getSelectedPort() instanceof XpCompositePort) ? (XpCompositePort)scrn.getSelectedPort() : null;
		}
		if (!loadMultiple)
		{
			if (compPort == null)
			{
				logger.log(Level.WARNING, "loadData() selected port not composite port ");
				return IMAGE_LOAD_FAILED;
			}
		}
		// A port that is playing cine refuses new images, and the caller shows the
		// CINE_ON_IMGLOAD_FAILED message.
		if(compPort != null && compPort instanceof XpCompositePort && compPort.getCine())
		{
			return CINE_ON_IMGLOAD_FAILED;
		}
		logger.log(Level.FINE, "loadData() selection type : "+sel[0].getType());
		// Modality comes from the first object. For example, modality CT looks up TAGS_TO_LOAD_CT,
		// and only when that property exists are the needed tags fetched and passed to getImages;
		// otherwise tags stays null.
		String modality = DicomUtils.getModality(sel[0]);
		String neededTags = CvPropertiesManager.getProperty("TAGS_TO_LOAD_"+modality);
		DMTag[] tags = (neededTags != null) ? CvUtils.getNeededTags(modality, "") : null;
		DMObject selSer = null;
		DMImage[] imgs = null;
		int selImgIndex = -1;
		int imgLoadStatus = IMAGE_LOAD_SUCCESS;
		
		// Image-level selections need a composite port; without one they fall through to the final
		// IMAGE_LOAD_FAILED.
		if (sel[0].getType().equalsIgnoreCase("image") && compPort instanceof XpCompositePort)
		{
			// Display single GSPS only - if user has selected GSPS in gallery view
			if(!imgValidator.isValid(new DMTagValueInterface[]{sel[0]}))
				return IMAGE_LOAD_UNSUPPORTED_TYPE;
			logger.log(Level.INFO, "Loading the images of type IMAGE");
			// The first image's parent series becomes the representative object and later the lock
			// target.
			DMObject seriesParent = sel[0].getRelated("series")[0];
			
			// Workaround for getting the selectedImage in case of Image Level Selection
			String result = null;
				// Asks the DM system which image to show; the trimmed reply is parsed as an index
				// into the selection, and a non-numeric reply throws out to loadData's catch.
				result = CvUtils.getDMSystem().send("GET_IMAGE_TO_DISPLAY");
				if (result!= null)
				{
					logger.log(Level.INFO, "Fetching image Index=" + result + " from database");
					selImgIndex = (new Integer(result.trim())).intValue();
				}
			// A GSPS image is not displayed as an image; gspsLoader loads the images it refers to
			// and then applies it.
			if(CPIUtils.isGSPS(sel[0]))
			{
				CvUtils.getDMSystem().setRepresentativeDMObjet(seriesParent);

				DMObject gspsObject = (selImgIndex !=  -1) ? sel[selImgIndex] : sel[0];
				if(gspsObject == null)
				{
					logger.log(Level.WARNING, "NO GSPS Object Found in the database");
					return IMAGE_LOAD_FAILED;
				}				
				return gspsLoader(compPort, gspsObject);
			}
			// Checked before any image is fetched, so an oversized selection costs no database
			// reads.
			int size = sel.length;
			if(size > max_series_size)
			{
				logger.log(Level.WARNING, "loadData() selection exceeded the max supported size [Max:"+max_series_size+", Selected:"+size);
				return IMAGE_LOAD_SIZE_EXCEEDED;
			}
			CvUtils.getDMSystem().setRepresentativeDMObjet(seriesParent);
			
			ArrayList<DMImage> imglist = new ArrayList<DMImage>(size);
			
			// Takes the first DMImage of each selected object and skips objects whose read throws.
			// For example, 10 selected images with 2 failures give 8 images and
			// IMAGE_LOAD_PARTIAL.
			for(int i = 0; i < size; ++i)
			{
				try {
					imglist.add(sel[i].getImages(null)[0]);
				} catch(Exception ex) {
					
					logger.log(java.util.logging.Level.INFO, "Exception in getImages : "+ex.getLocalizedMessage());
				}
			}
			// toArray never returns null, so the null checks below always pass and only the length
			// decides.
			imgs = imglist.toArray(new DMImage[imglist.size()]);
			if(imgs != null && imgs.length == 0)
			{
				return IMAGE_LOAD_FAILED;
			}
			else if(imgs != null && imgs.length > 0 && imgs.length < size)
			{
				imgLoadStatus = IMAGE_LOAD_PARTIAL;
			}
			selSer = seriesParent;
			if(imgs != null && imgs.length > 0)
			{
				loadImagesOnPort(compPort, imgs, selImgIndex, loadGSPS, selSer);
				return imgLoadStatus;
			}
		}
		else if (sel[0].getType().equalsIgnoreCase("series"))
		{
			// Without loadMultiple only the first selected series is loaded, even if more are
			// selected.
			if (!loadMultiple)
				return loadSeries(compPort, sel[0], tags, selImgIndex, loadGSPS);
			
			// Keeps only series that pass the validator and the size limit.
			DMObject[] sers = getValidSelections(sel);
			if (sers == null || sers.length == 0)
			{
				logger.log(Level.WARNING, "loadData() No valid selection found");
				return IMAGE_LOAD_UNSUPPORTED_TYPE;
			}
			if (sers.length == 1)
			{
				return loadSeries(compPort, sers[0], tags, selImgIndex, loadGSPS);
			}
			else if (scrn != null)
			{
				// Switches to the smallest configured layout that fits, then loads series n into
				// port n, limited by the layout's port count. For example, 6 series with a best
				// layout of 4 ports loads only the first 4. A non-composite port skips its series
				// rather than passing it to the next port.
				int numSel = sers.length;
				configureScreenLayout(numSel);
				numSel = (numSel > scrn.getScreenLayout().getNoOfPorts()) ? scrn.getScreenLayout().getNoOfPorts() : numSel;
				
					int portIdx = 0;
					for(int n = 0; n < numSel; ++n)
					{
						if (scrn.getPort(portIdx) instanceof XpCompositePort)
							loadSeries((XpCompositePort)scrn.getPort(portIdx), sers[n], tags, selImgIndex, loadGSPS);
						++portIdx;
					}
					// Ports are linked only after loading and only when more than one series was
					// placed.
					if(numSel > 1)
					{
						if (scrn instanceof XpLinkPortCapable)
							((XpLinkPortCapable)scrn).setPortsLinked(true);
					}
				return IMAGE_LOAD_SUCCESS;
			}
		}
		else if(sel[0].getType().equalsIgnoreCase("study"))
		{
			// MultiStudy Load ...
			if (!loadMultiple)
				return loadExam(compPort, sel[0], tags, selImgIndex, loadGSPS);
			
			// For studies, getValidSelections yields one series per study, so each study gets one
			// port.
			DMObject[] sers = getValidSelections(sel);
			if (sers == null || sers.length == 0)
			{
				logger.log(Level.WARNING, "loadData() No valid selection found");
				return IMAGE_LOAD_UNSUPPORTED_TYPE;
			}
			if (sers.length == 1)
			{
				return loadSeries(compPort, sers[0], tags, selImgIndex, loadGSPS);
			}
			else if (scrn != null)
			{
				int numSel = sers.length;
				configureScreenLayout(numSel);
				numSel = (numSel > scrn.getScreenLayout().getNoOfPorts()) ? scrn.getScreenLayout().getNoOfPorts() : numSel;
				
					int portIdx = 0;
					for(int n = 0; n < numSel; ++n)
					{
						if (scrn.getPort(portIdx) instanceof XpCompositePort)
							loadSeries((XpCompositePort)scrn.getPort(portIdx), sers[n], tags, selImgIndex, loadGSPS);
						++portIdx;
					}
					if(numSel > 1)
					{
						if (scrn instanceof XpLinkPortCapable)
							((XpLinkPortCapable)scrn).setPortsLinked(true);
					}
				return IMAGE_LOAD_SUCCESS;
			}
		}
		else
		{
			logger.log(Level.INFO, "loadData() selected object is of unknown type : "+sel[0].getType());
			return IMAGE_LOAD_FAILED;
		}
		// Reached when a branch neither loaded nor failed explicitly, such as a multi-load with
		// more than one valid series but no screen.
		return IMAGE_LOAD_FAILED;
	}
	/**
	 * Selection-file variant. At image level it opens composites by file path from the local DB
	 * session. At series and exam level it ignores the paths and loads from the DM system's
	 * current selection instead.
	 */
	private synchronized int loadImages(Selection sel, XpCompositePort port, boolean loadGSPS, boolean loadMultiple)
	{
		if (sel == null)
		{
			logger.log(Level.WARNING, "loadData() received empty selection ");
			return IMAGE_LOAD_FAILED;
		}
		XpCompositePort compPort = port;
		if(compPort == null)
		{
			if(scrn != null)
				compPort = (scrn.getSelectedPort() instanceof XpCompositePort) ? (XpCompositePort)scrn.getSelectedPort() : null;
		}
		if (!loadMultiple)
		{
			if (compPort == null)
			{
				logger.log(Level.WARNING, "loadData() selected port not composite port ");
				return IMAGE_LOAD_FAILED;
			}
		}
		if(compPort != null && compPort instanceof XpCompositePort && compPort.getCine())
		{
			return CINE_ON_IMGLOAD_FAILED;
		}
		logger.log(Level.FINE, "loadData() selection type : "+sel.getLevel());
		String modality = null;
		String neededTags = null;
		DMTag[] tags = null;
		DMImage[] imgs = null;
		int selImgIndex = -1;
		int imgLoadStatus = IMAGE_LOAD_SUCCESS;
		
		DMSession session = CvUtils.getDMSystem().getLocalDB();
		// Every level requires at least one path, even though the series and exam branches do not
		// use them.
		String[] selPaths = sel.getSelectionFilePaths();

		if(selPaths == null || selPaths.length == 0)
		{
			logger.log(Level.WARNING, "loadData() received empty selection ");
			return IMAGE_LOAD_FAILED;
		}
		// Index of the primary image within the paths; it is used both as the first path to open
		// and as the frame to show.
		selImgIndex = sel.getIndexOfFirstImage();
		String primSelPath = selPaths[selImgIndex];
		System.err.println(">>>>>>>>>>>>>> Sel Path : "+primSelPath);
		
		if (sel.getLevel().equalsIgnoreCase("image") && compPort instanceof XpCompositePort)
		{
			// Display single GSPS only - if user has selected GSPS in gallery view
			boolean checkForPrimSelCom = true;
			int nextSelImgIndex = selImgIndex;
			int size = selPaths.length;
			String nextPrimSelPath = primSelPath;
			// Opens the primary composite and, while that throws, moves to the next path
			// cyclically; returning to the start means no readable path exists. For example, 5
			// paths starting at 3 are tried in the order 3, 4, 0, 1, 2. A GSPS loads only if it is
			// the primary path itself; a GSPS reached after skipping is treated as a failure.
			while(checkForPrimSelCom)
			{
				try
				{
					DMComposite primSelComp = session.getComposite(nextPrimSelPath);
					if(!imgValidator.isValid(new DMTagValueInterface[]{primSelComp}))
						return IMAGE_LOAD_UNSUPPORTED_TYPE;
	
					logger.log(Level.INFO, "Loading the images of type IMAGE");
					
					if(CPIUtils.isGSPS(primSelComp))
					{
						if(nextSelImgIndex == selImgIndex)
						{
							logger.log(Level.INFO, "Loading GSPS object");
							return gspsLoader(compPort, primSelComp);
						}
						else
						{
							logger.log(Level.WARNING, "Selected GSPS is corrupt");
							return IMAGE_LOAD_FAILED;
						}
					}
					checkForPrimSelCom = false;
				}
				catch(Exception ex)
				{
					logger.log(Level.INFO, "Exception in primary selected composite : "+ex.getLocalizedMessage());
					nextSelImgIndex = (nextSelImgIndex + 1) % size;
					if(nextSelImgIndex == selImgIndex)
					{
						logger.log(Level.WARNING, "loadData() received corrupt selection ");
						return IMAGE_LOAD_FAILED;
					}
					nextPrimSelPath = selPaths[nextSelImgIndex];
					checkForPrimSelCom = true;
				}
			}
			// The limit applies to the number of paths, including any that cannot be read.
			if(size > max_series_size)
			{
				logger.log(Level.WARNING, "loadData() selection exceeded the max supported size [Max:"+max_series_size+", Selected:"+size);
				return IMAGE_LOAD_SIZE_EXCEEDED;
			}
			
			ArrayList<DMImage> imglist = new ArrayList<DMImage>();
			
			// If the primary index is 0, loading starts at the first readable path found above, so
			// unreadable leading paths are skipped. Otherwise loading starts at 0 and path 0 is
			// probed again: only whether opening it throws matters here, and the validator's
			// result is not used. If it throws, loading starts at 1 and the frame index drops by
			// one; for example, primary 3 becomes frame 2.
			int startIndex = (selImgIndex == 0) ? nextSelImgIndex : 0;
			if(startIndex == 0)
			{
				try{
					DMComposite comp1 = session.getComposite(selPaths[startIndex]);
					imgValidator.isValid(new DMTagValueInterface[]{comp1});
				}
				catch(Exception ex)
				{
					logger.log(Level.INFO, "Exception in first composite : "+ex.getLocalizedMessage());
					selImgIndex -= 1;
					startIndex = 1;
				}
			}
			// Unreadable or null composites are skipped, so the list can be shorter than the path
			// count, which yields IMAGE_LOAD_PARTIAL below.
			for(int i = startIndex; i < size; ++i)
			{
				try {
					DMComposite comp = session.getComposite(selPaths[i]);
					if(comp != null)
						imglist.add(comp.getImages(null)[0]);
				} catch(Exception ex) {
					logger.log(Level.INFO, "Exception in getImages : "+ex.getLocalizedMessage());
				}
			}
			imgs = imglist.toArray(new DMImage[imglist.size()]);
			if(imgs != null && imgs.length == 0)
			{
				return IMAGE_LOAD_FAILED;
			}
			else if(imgs != null && imgs.length > 0 && imgs.length < size)
			{
				imgLoadStatus = IMAGE_LOAD_PARTIAL;
			}

			if(imgs != null && imgs.length > 0)
			{
				// No series object is known here, so loadImagesOnPort looks up the series from the
				// first image's series UID.
				loadImagesOnPort(compPort, imgs, selImgIndex, loadGSPS, null);
				return imgLoadStatus;
			}
		}
		else if (sel.getLevel().equalsIgnoreCase("series"))
		{
			// Series and exams always open at frame 0, whatever the primary image index was.
			selImgIndex = 0;
			if (!loadMultiple)
			{
				DMObject[] serSel = CvUtils.getDMSystem().getSelection();
				if (serSel == null || serSel.length == 0)
				{
					logger.log(Level.WARNING, "loadData() received empty selection ");
					return IMAGE_LOAD_FAILED;
				}
				modality = DicomUtils.getModality(serSel[0]);
				neededTags = CvPropertiesManager.getProperty("TAGS_TO_LOAD_"+modality);
				tags = (neededTags != null) ? CvUtils.getNeededTags(modality, "") : null;
				return loadSeries(compPort, serSel[0], tags, selImgIndex, loadGSPS);
			}
			
			// The multi path re-reads the DM selection rather than using the file paths, then
			// filters it with getValidSelections.
			DMObject[] serdmos = CvUtils.getDMSystem().getSelection();
			if (serdmos == null || serdmos.length == 0)
			{
				logger.log(Level.WARNING, "loadData() received empty selection ");
				return IMAGE_LOAD_FAILED;
			}
			
			DMObject[] sers = getValidSelections(serdmos);
			if (sers == null || sers.length == 0)
			{
				logger.log(Level.WARNING, "loadData() No valid selection found");
				return IMAGE_LOAD_UNSUPPORTED_TYPE;
			}
			modality = DicomUtils.getModality(sers[0]);
			neededTags = CvPropertiesManager.getProperty("TAGS_TO_LOAD_"+modality);
			tags = (neededTags != null) ? CvUtils.getNeededTags(modality, "") : null;
			if (sers.length == 1)
			{
				return loadSeries(compPort, sers[0], tags, selImgIndex, loadGSPS);
			}
			else if (scrn != null)
			{
				int numSel = sers.length;
				configureScreenLayout(numSel);
				// Here ports are linked before loading and whenever more than one valid series
				// exists, even if only one port ends up receiving a series.
				if (scrn instanceof XpLinkPortCapable)
					((XpLinkPortCapable)scrn).setPortsLinked(true);
				numSel = (numSel > scrn.getScreenLayout().getNoOfPorts()) ? scrn.getScreenLayout().getNoOfPorts() : numSel;

				int portIdx = 0;
				for(int n = 0; n < numSel; ++n)
				{
					if (scrn.getPort(portIdx) instanceof XpCompositePort)
						loadSeries((XpCompositePort)scrn.getPort(portIdx), sers[n], tags, selImgIndex, loadGSPS);
					++portIdx;
				}
				return IMAGE_LOAD_SUCCESS;
			}
		}
		else if(sel.getLevel().equalsIgnoreCase("exam"))
		{
			// MultiStudy Load ...
			selImgIndex = 0;
			// The Selection level is named "exam" here, while DMObject types use "study"; both map
			// to loadExam or per-study series.
			if (!loadMultiple)
			{
				DMObject[] examSel = CvUtils.getDMSystem().getSelection();
				if (examSel == null || examSel.length == 0)
				{
					logger.log(Level.WARNING, "loadData() received empty selection ");
					return IMAGE_LOAD_FAILED;
				}
				modality = DicomUtils.getModality(examSel[0]);
				neededTags = CvPropertiesManager.getProperty("TAGS_TO_LOAD_"+modality);
				tags = (neededTags != null) ? CvUtils.getNeededTags(modality, "") : null;
				return loadExam(compPort, examSel[0], tags, selImgIndex, loadGSPS);
			}
			
			DMObject[] examdmos = CvUtils.getDMSystem().getSelection();
			if (examdmos == null || examdmos.length == 0)
			{
				logger.log(Level.WARNING, "loadData() received empty selection ");
				return IMAGE_LOAD_FAILED;
			}
			
			DMObject[] exams = getValidSelections(examdmos);
			if (exams == null || exams.length == 0)
			{
				logger.log(Level.WARNING, "loadData() No valid selection found");
				return IMAGE_LOAD_UNSUPPORTED_TYPE;
			}
			modality = DicomUtils.getModality(exams[0]);
			neededTags = CvPropertiesManager.getProperty("TAGS_TO_LOAD_"+modality);
			tags = (neededTags != null) ? CvUtils.getNeededTags(modality, "") : null;
			// A single valid result is already a series produced by getValidSelections, so
			// loadSeries is used rather than loadExam.
			if (exams.length == 1)
			{
				return loadSeries(compPort, exams[0], tags, selImgIndex, loadGSPS);
			}
			else if (scrn != null)
			{
				int numSel = exams.length;
				configureScreenLayout(numSel);
				if (scrn instanceof XpLinkPortCapable)
					((XpLinkPortCapable)scrn).setPortsLinked(true);
				numSel = (numSel > scrn.getScreenLayout().getNoOfPorts()) ? scrn.getScreenLayout().getNoOfPorts() : numSel;

				int portIdx = 0;
				for(int n = 0; n < numSel; ++n)
				{
					if (scrn.getPort(portIdx) instanceof XpCompositePort)
						loadSeries((XpCompositePort)scrn.getPort(portIdx), exams[n], tags, selImgIndex, loadGSPS);
					++portIdx;
				}
				return IMAGE_LOAD_SUCCESS;
			}
		}
		else
		{
			logger.log(Level.INFO, "loadData() selected object is of unknown type : "+sel.getLevel());
			return IMAGE_LOAD_FAILED;
		}
		return IMAGE_LOAD_FAILED;
	}
	/**
	 * Wraps the images on the calling thread, then on the event thread sets them on the port,
	 * selects the frame, moves the port's locks to the shown series, and optionally restores GSPS
	 * on a worker thread. frameIdx is a position in images; indexOf maps it to the wrapper's index
	 * list and gives -1 if it is out of range.
	 */
	private void loadImagesOnPort(final XpCompositePort serDisp, final DMImage[] images, final int frameIdx, final boolean loadGSPS, DMObject selObj)
	{
		final CvMedicalDmImageList imgList = new CvMedicalDmImageList(serDisp, images);
		final XpMedicalImage[] toSet = imgList.getImages();
		SwingUtilities.invokeLater(new Runnable(){
			@Override
			public void run() {
				serDisp.setImages(toSet);
				if (frameIdx != -1)
					serDisp.setFrameIndex(imgList.indexOf(frameIdx));
				DMObject selSeries = selObj;
				// When the caller had no series object, the series UID of the first image is read
				// into the shared serUID element and the local DB is queried for that series.
				if(selObj == null && toSet != null && toSet.length > 0)
				{
					toSet[0].getValue(serUID);
					// toSet[0] may not be ordered, so find its actual series
					DMObject[] sers = CvUtils.getDMSystem().getLocalDB().getRelated("series", new DMQuery("(0x0020,0x000E) = "+serUID.getStringValue()));
					if(sers != null && sers.length > 0)
					{
						selSeries = sers[0];
					}
				}
				// Setting the system property NO_LOCK to true disables locking. Otherwise the
				// port's previous locks are released before the new series is locked, so a port
				// only locks what it currently shows.
				if (selSeries != null && !Boolean.getBoolean("NO_LOCK"))
				{
					lockUnlockMgr.unlock(serDisp);
					lockUnlockMgr.lock(serDisp, new DMObject[]{selSeries});					
				}
				final DMObject selectedSeries = selSeries;
				if (loadGSPS)
				{
					// Runs on its own thread so the GSPS database query and file read do not block
					// the event thread; the status that loadGSPS returns is discarded.
					Thread gspsLoadThread = new Thread(){
						@Override
						public void run(){
							logger.log(Level.INFO, "TID=GSPSLoad Start");
							loadGSPS(serDisp, selectedSeries);
							logger.log(Level.INFO, "TID=GSPSLoad End");
						}};
					gspsLoadThread.start();
				}
			}
		});
	}
	/**
	 * Shows the first series of an exam after CvUtils.sortSeriesByBase has ordered them, then goes
	 * through the same validate, GSPS, size, fetch, probe and sort steps as loadSeries.
	 */
	private int loadExam(XpCompositePort serDisp, DMObject exam, DMTag[] tags, final int selFrameIndex, final boolean loadGSPS)
	{
		if (serDisp instanceof XpCompositePort)
		{
			DMObject[] sers = exam.getRelated("series");
			if(sers == null || sers.length == 0)
			{
				logger.log(Level.WARNING, "loadData() selected exam returned no series");
				return IMAGE_LOAD_FAILED;
			}

			CvUtils.sortSeriesByBase(sers);

			DMObject currentSeriesObject = sers[0];
			
			// Display GSPS only - if user has selected GSPS in gallery view
			if(!imgValidator.isValid(new DMObject[]{currentSeriesObject}))
				return IMAGE_LOAD_UNSUPPORTED_TYPE;
			if(CPIUtils.isGSPS(currentSeriesObject))
			{
				CvUtils.getDMSystem().setRepresentativeDMObjet(currentSeriesObject);
				return gspsLoader(serDisp, currentSeriesObject);
			}
			// The size limit uses the related image count, but size is then reassigned to the
			// composite count, which becomes the baseline for IMAGE_LOAD_PARTIAL.
			int size = currentSeriesObject.getNumberOfRelated("image");;
			if(size > max_series_size)
			{				
				logger.log(Level.WARNING, "loadData() series size exceeded the max supported size [Max:"+max_series_size+", Selected:"+size);
				logger.log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("XP_SERIES_TOO_LAREG_FOR_CMD"));
				return IMAGE_LOAD_SIZE_EXCEEDED;
			}
			CvUtils.getDMSystem().setRepresentativeDMObjet(currentSeriesObject);
			
			DMComposite[] comps = currentSeriesObject.getComposites();
			size = comps.length;
			ArrayList<DMImage> imglist = new ArrayList<DMImage>(size);
			for(int i = 0; i < size; ++i)
			{
				try {
					imglist.add(comps[i].getImages(tags)[0]);
				} catch(Exception ex) {
					logger.log(java.util.logging.Level.INFO, "Skipping image, exception in getImages : "+ex.getLocalizedMessage());
				}
			}
			// Reads tag (0008,0008) from images in order and drops each one that throws, stopping
			// at the first image that reads. Only leading bad images are removed here; for
			// example, bad, bad, good, bad keeps the last two. Later failures are handled lazily
			// by the wrappers in CvMedicalDmImageList.
			ArrayList<DMImage> newImglist = new ArrayList<DMImage>(size);
			newImglist.addAll(imglist);
			Iterator iterator = imglist.iterator();
			while(iterator.hasNext())
			{
				DMImage image = (DMImage) iterator.next();
				try{
					//Checking value of Dicom tag at random( all images which are not proper will throw exception)
					image.getValue(new DMTag(8, 8));
				}
				catch(Exception ex)
				{
					newImglist.remove(image);
					logger.log(java.util.logging.Level.INFO, "Skipping image, exception in getValue : "+ex.getLocalizedMessage());
					continue;
				}
				break;
			}
			int imgLoadStatus = IMAGE_LOAD_SUCCESS;
			DMImage[] imgs = newImglist.toArray(new DMImage[newImglist.size()]);
			if(imgs != null)
			{
				if(imgs.length == 0)
				{
					return IMAGE_LOAD_FAILED;
				}
				else if(imgs.length > 0 && imgs.length < size)
				{
					imgLoadStatus = IMAGE_LOAD_PARTIAL;				}
			}
			DMObject selSer = currentSeriesObject;
			if(imgs != null && imgs.length > 0)
			{
				// Sorts by the (0020,0013) Instance Number via NumberComparator, so the frame
				// index refers to positions in this sorted order rather than to composite order.
				Arrays.sort(imgs, new NumberComparator(0x0020, 0x0013));
				loadImagesOnPort(serDisp, imgs, selFrameIndex, loadGSPS, selSer);
				return imgLoadStatus;
			}
		}
		return IMAGE_LOAD_FAILED;
	}
	/**
	 * Loads one series into a port. A GSPS series is handed to gspsLoader, and an oversized series
	 * also posts a user message here before returning IMAGE_LOAD_SIZE_EXCEEDED. Otherwise it
	 * builds one DMImage per composite, drops unreadable leading images, sorts by instance number
	 * and displays.
	 */
	private int loadSeries(XpCompositePort serDisp, DMObject series, DMTag[] tags, final int selFrameIndex, final boolean loadGSPS)
	{
		if (serDisp instanceof XpCompositePort)
		{
			// Display single GSPS only - if user has selected GSPS in gallery view
			if(!imgValidator.isValid(new DMObject[]{series}))
				return IMAGE_LOAD_UNSUPPORTED_TYPE;
			if(CPIUtils.isGSPS(series))
			{
				CvUtils.getDMSystem().setRepresentativeDMObjet(series);
				return gspsLoader(serDisp, series);
			}
			int size = series.getNumberOfRelated("image");;
			if(size > max_series_size)
			{				
				logger.log(Level.WARNING, "loadData() series size exceeded the max supported size [Max:"+max_series_size+", Selected:"+size);
				logger.log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("XP_SERIES_TOO_LAREG_FOR_CMD"));
				return IMAGE_LOAD_SIZE_EXCEEDED;
			}
			
			CvUtils.getDMSystem().setRepresentativeDMObjet(series);
			
			// Begin and end messages under the GetDMImage transaction name time the image fetch
			// and probe; the end message is logged only when at least one image was kept.
			logger.log(Level.INFO, "{0} begin, Get DMImage from series object ", tln_getdmimage);
			DMComposite[] comps = series.getComposites();
			size = comps.length;
			ArrayList<DMImage> imglist = new ArrayList<DMImage>(size);
			for(int i = 0; i < size; ++i)
			{
				try {
					imglist.add(comps[i].getImages(tags)[0]);
				} catch(Exception ex) {
					logger.log(java.util.logging.Level.INFO, "exception in getImages : "+ex.getLocalizedMessage());
				}
			}
			ArrayList<DMImage> newImglist = new ArrayList<DMImage>(size);
			newImglist.addAll(imglist);
			Iterator iterator = imglist.iterator();
			while(iterator.hasNext())
			{
				DMImage image = (DMImage) iterator.next();
				try{
					//Checking value of Dicom tag at random( all images which are not proper will throw exception)
					image.getValue(new DMTag(8, 8));
				}
				catch(Exception ex)
				{
					newImglist.remove(image);
					logger.log(java.util.logging.Level.INFO, "Skipping image, exception in getValue : "+ex.getLocalizedMessage());
					continue;
				}
				break;
			}
			int imgLoadStatus = IMAGE_LOAD_SUCCESS;
			DMImage[] imgs = newImglist.toArray(new DMImage[newImglist.size()]);
			// An empty result returns IMAGE_LOAD_FAILED, and fewer images than composites marks
			// the load as partial.
			if(imgs != null)
			{
				if(imgs.length == 0)
				{
					return IMAGE_LOAD_FAILED;
				}
				else if(imgs.length > 0 && imgs.length < size)
				{
					imgLoadStatus = IMAGE_LOAD_PARTIAL;				}
				}
			logger.log(Level.INFO, "{0} end, Get DMImage from series object ", tln_getdmimage);
			DMObject selSer = series;
			if(imgs != null && imgs.length > 0)
			{
				Arrays.sort(imgs, new NumberComparator(0x0020, 0x0013));
				
				loadImagesOnPort(serDisp, imgs, selFrameIndex, loadGSPS, selSer);
				return imgLoadStatus;
			}
		}
		return IMAGE_LOAD_FAILED;
	}
	/**
	 * Filters a selection for multi-loads by the first object's type, ignoring elements of any
	 * other type. Each study contributes its first valid series after sorting, and that series is
	 * dropped if it exceeds the limit, since the loop stops at the first valid one. Series are
	 * kept when valid and within the limit. Images are returned as the whole array or null. No
	 * survivors gives null.
	 */
	private DMObject[] getValidSelections(DMObject[] sel)
	{
		if (sel == null || sel.length == 0)
			return null;
		ArrayList<DMObject> selList = new ArrayList<DMObject>();
		int len = sel.length;
		if ("study".equalsIgnoreCase(sel[0].getType()))
		{
			for(int i = 0; i < len; ++i)
		{
			if ("study".equalsIgnoreCase(sel[i].getType()))
			{
				DMObject[] sers = sel[i].getRelated("series");
				if(sers == null || sers.length == 0)
					continue;
				CvUtils.sortSeriesByBase(sers);
				for(int j = 0; j < sers.length; ++j)
				{
					if (imgValidator.isValid(new DMObject[]{sers[j]}))
					{
							int size = sers[j].getNumberOfRelated("image");
							if(size <= max_series_size)
								selList.add(sers[j]);
							break;
					}
				}
			}
		}
		}
		else if ("series".equalsIgnoreCase(sel[0].getType()))
		{
			for(int i = 0; i < len; ++i)
			{
				if ("series".equalsIgnoreCase(sel[i].getType()))
				{
					if (imgValidator.isValid(new DMObject[]{sel[i]}))
					{
						int size = sel[i].getNumberOfRelated("image");
						if(size <= max_series_size)
							selList.add(sel[i]);
					}
				}
			}
		}
		else if ("image".equalsIgnoreCase(sel[0].getType()))
		{
			if (imgValidator.isValid(new DMObject[]{sel[0]}))
			{
				if (sel.length > max_series_size)
					return null;
				else
					return sel;
			}
		}
		
		if (selList.size() == 0)
			return null;
		return selList.toArray(new DMObject[selList.size()]);
	}
	/**
	 * Reusable element for the (0020,000E) Series Instance UID; getValue fills its value. It is
	 * shared by loadImagesOnPort, loadGSPS and gspsLoader, and gspsLoader uses only its group and
	 * element numbers.
	 */
	private XpDicomElement serUID = new XpDicomElement(0x0020, 0x000E);
	/**
	 * Restores the most recent GSPS for a series into the port. When no series is given it is
	 * found from the current frame's series UID. The GSPS is taken from the aux tag if
	 * GSPS_AUX_TAG is enabled; otherwise, or if that finds nothing, it is queried when
	 * GSPS_AUTO_RESTORE is true (the default). The query result is cached back into the aux tag
	 * when that flag is on.
	 */
	private int loadGSPS(final XpCompositePort viewport, DMObject selection)
	{
		if(selection == null && viewport.getFrame() instanceof XpMedicalImage)
		{
			((XpMedicalImage)viewport.getFrame()).getValue(serUID);
			DMObject[] sers = CvUtils.getDMSystem().getLocalDB().getRelated("series", new DMQuery("(0x0020,0x000E) = "+serUID.getStringValue()));
			if(sers != null && sers.length > 0)
				selection = sers[0];
		}
			if(selection == null)
			{
				logger.log(Level.INFO, "loadGSPS() selection is null");
				return IMAGE_LOAD_FAILED;
			}
			Object gspsObj = null;
			boolean gspsAuxFlag = CvPropertiesManager.getBoolean("GSPS_AUX_TAG",false);
			if(gspsAuxFlag)
				gspsObj = CPIUtils.getLatestRelatedGSPSObjectFromAuxTag(selection);
			boolean gspsAutoRestoreFlag = CvPropertiesManager.getBoolean("GSPS_AUTO_RESTORE", true);
			if(gspsObj == null && gspsAutoRestoreFlag)
			{
				logger.log(Level.INFO, "GSPS_AUX_TAG not present, querying for last saved GSPS object for this series");
				gspsObj = CPIUtils.getLatestRelatedGSPSObject(selection);
				if(gspsObj != null && gspsAuxFlag)
					CPIUtils.setLatestRelatedGSPSObjectToAuxTag(selection, gspsObj);
			}
			// The lookup can return a database object or a file path, and each goes to its own
			// loadCPI overload; any other type falls through to failure.
			if (gspsObj != null)
			{
				if(gspsObj instanceof DMObject)
					return loadCPI(viewport, (DMObject)gspsObj);
				else if(gspsObj instanceof String)
					return loadCPI(viewport, (String)gspsObj);
			}
			logger.log(Level.INFO, "GSPS loading failed");
			return IMAGE_LOAD_FAILED;
	}
	/**
	 * Applies a GSPS given as a series, whose first image is used, or as an image, whose parent
	 * series is used. Any other type leaves probj null and fails. The viewport locks the GSPS
	 * series, and the first composite's file is streamed into setGSPS and closed in the finally
	 * block.
	 */
	public int loadCPI(XpViewport viewport, DMObject gspsObj)
	{
		DMObject probj = null;
		DMObject[] prObjs = null;
		DMObject gspsSeries = null;
		
		if(!CPIUtils.isGSPS(gspsObj))
		{
			logger.log(Level.INFO, "series is not GSPS series");
			return IMAGE_LOAD_FAILED;
		}
		
		if(gspsObj.getType().equalsIgnoreCase("series"))
		{
			prObjs = gspsObj.getRelated("image");
			probj = prObjs[0];
			gspsSeries = gspsObj;
		}
		else if(gspsObj.getType().equalsIgnoreCase("image"))
		{
			probj = gspsObj;
			gspsSeries = gspsObj.getRelated("series")[0];
		}
		if (probj == null)
		{
			logger.log(Level.INFO, "GSPS object is null");
			return IMAGE_LOAD_FAILED;
		}
		
		if(viewport instanceof GSPSCapable)
		{
			// LockUnlockMgr.lock appends to the viewport's existing list, so the GSPS series is
			// locked in addition to the image series already held.
			if(!Boolean.getBoolean("NO_LOCK"))
				lockUnlockMgr.lock(viewport, new DMObject[]{gspsSeries});
				
			FileInputStream gspsStream = null; 
			try
			{				
				gspsStream = new FileInputStream(probj.getComposites()[0].getFilePath());
				((GSPSCapable)viewport).setGSPS(gspsStream);
			}
			catch(java.io.FileNotFoundException e)
			{						
				logger.log(java.util.logging.Level.INFO, e.getMessage());
				return IMAGE_LOAD_FAILED;
			}
			finally
			{
				try {
					if (gspsStream != null)
						gspsStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return IMAGE_LOAD_SUCCESS;
		}
		else{
			logger.log(java.util.logging.Level.INFO, "Selected viewport is not GSPS capable");
		}
		return IMAGE_LOAD_FAILED;
	}
	/**
	 * Applies a GSPS from a file path. The file is opened in "rw" mode, which creates it if
	 * absent, and its channel is locked exclusively while setGSPS reads a separate stream, so
	 * other processes that lock the file wait. The lock is released before the RandomAccessFile
	 * closes, and the stream is closed last.
	 */
	public int loadCPI(XpViewport viewport, String gspsFilePath)
	{
		if (gspsFilePath != null && viewport instanceof GSPSCapable)
		{
			RandomAccessFile raf = null;
		    FileInputStream gspsStream = null; 
		    FileLock fileLock = null;
			try
			{				
				raf = new RandomAccessFile(gspsFilePath, "rw"); 
				fileLock = raf.getChannel().lock();
				gspsStream = new FileInputStream(gspsFilePath);
				((GSPSCapable)viewport).setGSPS(gspsStream);
			}
			catch(java.io.FileNotFoundException e)
			{						
				logger.log(java.util.logging.Level.INFO, e.getMessage());
				return IMAGE_LOAD_FAILED;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return IMAGE_LOAD_FAILED;
			}
			finally
			{
				// Release the lock while its channel is still open
				try {
					if (fileLock != null)
				    fileLock.release();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					if (raf != null)
						raf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
                try {
                	if (gspsStream != null)
                		gspsStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return IMAGE_LOAD_SUCCESS;
		}
		else
			logger.log(java.util.logging.Level.INFO, "Selected viewport is not GSPS capable");
		
		return IMAGE_LOAD_FAILED;
	}
	/**
	 * Resolves a GSPS object to one composite before delegating: for a series, the first composite
	 * of its first image; for an image, its first composite. Any other type passes null and the
	 * composite overload fails.
	 */
	public int gspsLoader(final XpViewport viewport, DMObject gspsObject)
	{
		if(!(viewport instanceof GSPSCapable))
		{
			logger.log(java.util.logging.Level.WARNING, "Viewport is not GSPSCapable.");
			return IMAGE_LOAD_FAILED;
		}
		if(gspsObject == null)
		{
			logger.log(java.util.logging.Level.WARNING, "Unbale to get GSPS object from database");
			return IMAGE_LOAD_FAILED;
		}
		if(!CPIUtils.isGSPS(gspsObject))
		{
			logger.log(java.util.logging.Level.WARNING, "Selected series is not an GSPS series");
			return IMAGE_LOAD_FAILED;
		}
		DMComposite prObj = null;
		if(gspsObject.getType().equalsIgnoreCase("series"))
		{
			prObj = gspsObject.getRelated("image")[0].getComposites()[0];
		}
		else if(gspsObject.getType().equalsIgnoreCase("image"))
		{
			prObj = gspsObject.getComposites()[0];
		}

		return gspsLoader(viewport, prObj);
	}
	/**
	 * Finds the images a GSPS refers to, loads them into the port through loadData, then applies
	 * the GSPS on the event thread. Without a (0028,3110) Softcopy VOI LUT Sequence that yields a
	 * reference, it returns GSPS_REF_IMAGE_NOT_FOUND.
	 */
	public int gspsLoader(XpViewport viewport, DMComposite gspsObject)
	{
		boolean look4RefdImages = false;
		if(!(viewport instanceof GSPSCapable))
		{
			logger.log(java.util.logging.Level.WARNING, "Viewport is not GSPSCapable.");
			return IMAGE_LOAD_FAILED;
		}
		if(gspsObject == null)
		{
			logger.log(java.util.logging.Level.WARNING, "Unbale to get GSPS object from database");
			return IMAGE_LOAD_FAILED;
		}
		if(!CPIUtils.isGSPS(gspsObject))
		{
			logger.log(java.util.logging.Level.WARNING, "Selected series is not an GSPS series");
			return IMAGE_LOAD_FAILED;
		}
		
		DMSession session = gspsObject.getSession();
		DMObject[] dmos = null;
		DMObject[] refdmos = null;
		String refSerUID = null;
		
		Object seqObj = gspsObject.getValue(0x0028, 0x3110);
		if(seqObj instanceof com.ge.med.terra.tap.dm.DMSequence)
		{
			DMSequence seq = (DMSequence)seqObj;		
			DMiSequence peer = ((DMSequence)seqObj).getPeer();
			// Takes the (0008,1140) Referenced Image Sequence from the first VOI LUT item, then
			// the (0008,1155) Referenced SOP Instance UID from that sequence's first item.
			Object obj = peer.getValue(0, new DMTag(0x0008, 0x1140));
			int numItems = seq.getNumberOfItems();
			
			if(obj instanceof DMiSequence)
			{
				DMiSeqItem item = ((DMiSequence)obj).getItem(0);
				Object val = item.getValue(new DMTag(0x0008, 0x1155));
				if(val != null)
				{
					// Finds the referenced image by its (0008,0018) SOP Instance UID, then the
					// series containing it by its Series Instance UID.
					DMQuery dmq = new DMQuery("(0x0008,0x0018) = "+ val);
					dmos = session.getRelated("image", dmq);
					if(dmos == null || dmos.length == 0)
					{
						logger.log(java.util.logging.Level.WARNING, "No Referenced Series Found for the loaded GSPS");
						return GSPS_REF_IMAGE_NOT_FOUND;
					}
					refSerUID = (String)dmos[0].getValue(0x0020, 0x000E);
					DMQuery query = new DMQuery("(0x0020,0x000E) = " + refSerUID);
					refdmos = dmos[0].getRelated("series", query);
					// If the VOI LUT sequence has fewer items than the referenced series has
					// composites, refdmos is replaced by CPIUtils.getRefDMObjects for this GSPS
					// instead of the whole series.
					int numRefComp = refdmos[0].getComposites().length;
					if(numItems < numRefComp)
						look4RefdImages = true;
				}
			}
		}
		
		if(look4RefdImages)
		{
			refdmos = CPIUtils.getRefDMObjects(gspsObject);
		}
		
		if(refdmos == null || refdmos.length == 0)
		{
			logger.log(java.util.logging.Level.WARNING, "No Referenced Series Found for the loaded GSPS");
			return GSPS_REF_IMAGE_NOT_FOUND;
		}
		if(viewport instanceof XpCompositePort)
		{
			final XpCompositePort port = (XpCompositePort)viewport;
			// Re-enters loadData with loadGSPS false, so loading the referenced images does not
			// start a GSPS restore. loadImagesOnPort has already queued the image runnable by the
			// time this call returns.
			CvImageLoader.getInstance().loadData(port, refdmos, false);
			// Queued after the image runnable, so the GSPS is applied once the referenced images
			// are on the port; the GSPS's own series is then locked for the viewport.
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					FileInputStream in = null;
					try
					{
						in = new FileInputStream(gspsObject.getFilePath());
						((GSPSCapable)viewport).setGSPS(in);
						if (!Boolean.getBoolean("NO_LOCK"))
						{
							// Only the tag numbers of serUID are used here; the value is read
							// straight from the GSPS composite.
							String suid = (String)gspsObject.getValue(serUID.group, serUID.element);
							DMObject[] sers = CvUtils.getDMSystem().getLocalDB().getRelated("series", new DMQuery("(0x0020,0x000E) = "+suid));
							if(sers != null && sers.length > 0)
								lockUnlockMgr.lock(viewport, new DMObject[]{sers[0]});							
						}
						in.close();
					}
					catch(java.io.FileNotFoundException expection)
					{						
						logger.log(java.util.logging.Level.WARNING, "Error in reading gspsObject : "+expection.getMessage());
					} catch (IOException e) {
						logger.log(java.util.logging.Level.INFO, "Error in closing GSPS object stream : "+e.getMessage());
					}
				}});
		}
		else
		{
			logger.log(java.util.logging.Level.WARNING, "Viewport not a composite port");
			return IMAGE_LOAD_FAILED;
		}
		return IMAGE_LOAD_SUCCESS;
	}
	public void loadFusionImages(DMObject dmoCT, DMObject dmoPT)
	{
	}
    /**
     * Maps status codes to localized user messages. Success posts an empty message, which replaces
     * the earlier load message. IMAGE_LOAD_UNSUPPORTED_TYPE, IMAGE_LOAD_UNSUPPORTED_MODALITY and
     * unknown codes post nothing.
     */
    private static void logUserMessage(int status)
    {
    	if(status == IMAGE_LOAD_SUCCESS)
    		logger.log(UserMessageLevel.USER_MSG, "");
    	else if(status == IMAGE_LOAD_FAILED)
    		logger.log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("IMAGE_LOAD_FAILED"));
    	else if(status == IMAGE_LOAD_PARTIAL)
    		logger.log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("CORRUPTED_IMAGES"));
    	else if(status == IMAGE_LOAD_SIZE_EXCEEDED)
    		logger.log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("XP_SERIES_TOO_LAREG_FOR_CMD"));
    	else if (status == GSPS_REF_IMAGE_NOT_FOUND)
    		logger.log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("GSPS_REF_IMAGE_NOT_FOUND"));
    	else if (status == CINE_ON_IMGLOAD_FAILED)
    		logger.log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("CINE_ON_IMGLOAD_FAILED"));
    }
	/**
	 * Detaches every provider, releases every lock, removes the screen listeners and clears the
	 * singleton; lockUnlockMgr is null afterwards, so only a fresh getInstance should be used for
	 * further loads.
	 */
	public synchronized void dispose()
	{
		logger.log(Level.FINE, "CvImageLoader.dispose()........");
		int size = ips_.size();
		CvDynamicImageProvider dp = null;
		for (int i = 0; i < size; ++i)
		{
			dp = ips_.get(i);
			dp.attachPort(null);
		}
		ips_.clear();
		
		lockUnlockMgr.unlockAll();
		lockUnlockMgr = null;
		
		if (scrn != null)
		{
			scrn.removePropertyChangeListener("layout_changed", portChangedListener);
			scrn.removePropertyChangeListener("port_change_property", portChangedListener);
			scrn = null;
		}
		instance = null;
	}
	/**
	 * Releases every lock held by any viewport; the map is emptied but the manager stays usable.
	 */
	public void clearLocks()
	{
		lockUnlockMgr.unlockAll();
	}
	private static class LockUnlockMgr
	{
		private HashMap<XpViewport, ArrayList<DMObject>> locks = new HashMap<XpViewport, ArrayList<DMObject>>();
		
		/**
		 * Maps each viewport to the database objects it has locked. Access to the map is
		 * synchronized on this manager, so callers may use it from any thread.
		 */
		public synchronized void lock(XpViewport port, DMObject[] dmos)
		{
			ArrayList<DMObject> list = null;
			if(locks.containsKey(port))
				list = locks.get(port);
			else
				list = new ArrayList<DMObject>();
			for(int i = 0; i < dmos.length; ++i)
			{
				// Only study and series objects are locked; other types in the array are skipped
				// and not recorded. A repeated lock on the same object without an unlock adds it
				// to the list a second time.
				if("study".equalsIgnoreCase(dmos[i].getType()) || "series".equalsIgnoreCase(dmos[i].getType()))
				{
					logger.log(Level.FINE, ">>>>>>>>>>>>>>> Locking DMObject");
					dmos[i].setLock(2);
					list.add(dmos[i]);
				}
			}
			locks.put(port, list);
		}
		
		/**
		 * Releases every object recorded for the port and forgets the port; a port with no entry
		 * is ignored.
		 */
		public synchronized void unlock(XpViewport port)
		{
			if(locks.containsKey(port))
			{
				ArrayList<DMObject> list = locks.get(port);
				for(int i = 0; i < list.size(); ++i)
				{
					logger.log(Level.FINE, ">>>>>>>>>>>>>>> Unlocking DMObject");
					(list.get(i)).setLock(0);
				}
				list.clear();
				locks.remove(port);
			}
		}
		/**
		 * Releases the objects of every viewport, then clears the map in one step instead of
		 * removing entries while iterating.
		 */
		public synchronized void unlockAll()
		{
			Iterator<XpViewport> it = locks.keySet().iterator();
			logger.log(Level.FINE, ">>>>>>>>>>>>>>> unlockAll : "+locks.size());
			while(it.hasNext())
			{
				XpViewport port = it.next();
				ArrayList<DMObject> list = locks.get(port);		
				for(int i = 0; i < list.size(); ++i)
				{
					logger.log(Level.FINE, ">>>>>>>>>>>>>>> Unlocking DMObject");
					list.get(i).setLock(0);
				}
				list.clear();
			}
			locks.clear();
		}
		/**
		 * Returns a copy of the map taken under the manager's lock; updateDyanmicProviders
		 * gathers keys first and unlocks afterwards.
		 */
		public synchronized HashMap<XpViewport, ArrayList<DMObject>> getLocks()
		{
			// The copy is shallow: the lists are the same objects the manager holds.
			return new HashMap<XpViewport, ArrayList<DMObject>>(locks);
		}
	}
	/**
	 * Wraps DMImages in XpMedicalDmImage subclasses that remove themselves from the port when
	 * reading them fails. imgIndexList holds the original indices still on the port, so a failing
	 * image's current position is found by value. For example, with 5 images and image 1 removed,
	 * the list is [0,2,3,4] and image 3 is at position 2.
	 */
	public static class CvMedicalDmImageList
    {
        private ArrayList<Integer> imgIndexList = new ArrayList<Integer>();
        /**
         * A field rather than the loop variable, because the anonymous subclass below copies its
         * current value into imgIndex when each wrapper is created.
         */
        private int idx = -1;
        private XpCompositePort sd = null;
        private XpMedicalImage []imgs = null;
        
        public CvMedicalDmImageList(XpCompositePort serDisp, DMImage []dmi)
        {
            // A null array leaves imgs null, so getImages returns null as well.
            if (dmi == null) 
            {
            	logger.log(java.util.logging.Level.INFO, "CvMedicalDmImageList ...Image List null");
            	return;
            }         	
            
            sd = serDisp;
            imgs = new XpMedicalImage[dmi.length];
            
            final double ww;
            final double wl;
            final String imgModality;
            
            double ww_  = -1;
            double wl_  = -1;
            String imgModality_ = null;
            
            // With middle-image windowing enabled, the window width and level of the middle image
            // are captured for every wrapper. Both branches equal numImages/2 in integer division:
            // 6 images use index 3 and 5 images use index 2.
            if ((dmi.length > 0) && XPDisplayPrefsUtils.getMiddleImageWindowingStatus() )
            {
                int numImages = dmi.length;
                int middleImageNo = -1;
                if (numImages %2 == 0)
                {
                    middleImageNo = numImages/2;
                }
                else
                {
                    middleImageNo = (numImages -1)/2;
                }
                XpMedicalDmImage img = new XpMedicalDmImage(dmi[middleImageNo])	;             
                imgModality_ = DicomUtils.getModality((XpDicomObject)img);
                ww_ = img.getDefaultWindowWidth();
                wl_ = img.getDefaultWindowLevel();
            }
            
            // Final copies so that the anonymous subclass can capture them.
            ww = ww_;
            wl = wl_;
            imgModality = imgModality_;           
            
            for(int i = 0; i < dmi.length; ++i)
            {
                idx = i;
                imgIndexList.add(new Integer(idx));
                imgs[i] = new XpMedicalDmImage( dmi[i])
                {
                    private int imgIndex = idx;
                    private final double wwMiddleSlice = ww;
                    private final double wlMiddleSlice = wl;
                    
                    // Once set, the wrapper stops calling the superclass and answers null or 0 for
                    // every later request.
                    private boolean isImageCurrupted = false;
                    
                    // A failure here only marks the image corrupt and reports a partial load; it
                    // does not remove the image from the port.
                    @Override
                    protected void initImage()
                    {
                        if(!isImageCurrupted){
                    	try{
                    		super.initImage();
                    	}catch(Exception e)
                        {
                    		isImageCurrupted = true;
                    		logUserMessage(IMAGE_LOAD_PARTIAL);
                        }
                        }
                    }
                    // On a failed read the image is removed from the port at its current position,
                    // and later calls return null.
                    @Override
                    public RenderedImage getPixelData()
                    {
                        if (!isImageCurrupted)
                        {
                            try
                            {
                            	return super.getPixelData();
                            }
                            catch (Exception ex)
                            {
                                isImageCurrupted = true;
                                int imgIndexToRemove = imgIndexList.indexOf(imgIndex);
                                imgIndexList.remove(new Integer(imgIndex));
                                sd.removeImage(imgIndexToRemove);
                                logUserMessage(IMAGE_LOAD_PARTIAL);
                            }
                        }
                        return null;
                    }
                    // On failure the element's value is blanked and the image is removed once; the
                    // guard against -1 stops a second removal. After a failure, including on any
                    // later call, this returns 0.
                    @Override
                    public int getValue(XpDicomElement value)
                    {
                    	if(!isImageCurrupted)
                    	{
                    		try{
                    			return super.getValue(value);
                    		}
                    		catch(Exception e)
                    		{
                    			isImageCurrupted = true;
                    			value.value = "";
                    			int imgIndexToRemove = imgIndexList.indexOf(imgIndex);
                    			if(imgIndexToRemove != -1)
                    			{
                    				imgIndexList.remove(new Integer(imgIndex));
                    				sd.removeImage(imgIndexToRemove);
                    				logUserMessage(IMAGE_LOAD_PARTIAL);
                    			}
                    		}
                    	}
                    	return (isImageCurrupted) ? 0 : 1;
                    }
                    
                    // Evaluated on every call, so changes to the system property
                    // cvf.RestoreToDefaultWindowing or to the display preference take effect
                    // without reloading. Only images whose middle-image modality is MR use the
                    // shared values.
                    private boolean isMiddleImageWindowingEnabled()
                    {
                    	boolean restoreToDefaultWindowing = false;
                    	// Middle slice windowing is skipped while "cvf.RestoreToDefaultWindowing" is true
                    	String restorePropertyVal = System.getProperty("cvf.RestoreToDefaultWindowing");
                    	if (restorePropertyVal != null && restorePropertyVal.equalsIgnoreCase("true"))
                    		restoreToDefaultWindowing = true;

                        return ((imgModality != null) && imgModality.toUpperCase().equals("MR") && 
                        		XPDisplayPrefsUtils.getMiddleImageWindowingStatus() && !restoreToDefaultWindowing);
                    }
                    
                    // Calls initImage first, so a corrupt image is detected even though the
                    // precomputed middle-slice value is returned.
                    @Override
                    public double getDefaultWindowWidth()
                    {
                        if(isMiddleImageWindowingEnabled())
                        {
                            initImage();
                            return wwMiddleSlice;
                        }
                        return super.getDefaultWindowWidth();
                    }
                    
                    @Override
                    public double getDefaultWindowLevel()
                    {   
                        if(isMiddleImageWindowingEnabled())
                        {
                            initImage();
                            return wlMiddleSlice;
                        }
                        return super.getDefaultWindowLevel();
                    }
                    
                    // On failure every element except the last has its value blanked, and the
                    // image is removed from the port as in getValue.
                    @Override
                    public int getValues(XpDicomElement[] values)
	        		{
	        			if(!isImageCurrupted)
	        			{
		        			try{
		        				return super.getValues(values);
		        			}catch(Exception e)
		        			{
		        				isImageCurrupted = true;
		        				for(int j = 0; j < values.length - 1; ++j)
		        				{
		        					values[j].value = "";
		        				}
		        				int imgIndexToRemove = imgIndexList.indexOf(imgIndex);
		                        if(imgIndexToRemove != -1)
		                        {
		                            imgIndexList.remove(new Integer(imgIndex));
		                            sd.removeImage(imgIndexToRemove);
		                            logUserMessage(IMAGE_LOAD_PARTIAL);
		                        }
		                    }
		        		}
		        		return (isImageCurrupted) ? 0 : 1;
	        		}
                };
            }
        }
        
        /**
         * Returns the internal array itself, which loadImagesOnPort passes straight to setImages.
         */
        public XpMedicalImage[] getImages()
        {
            return imgs;
        }
        
        /**
         * Maps an original image index to its current position on the port; it returns -1 when
         * that image has been removed or the index was never added.
         */
        public int indexOf(int frameIdx)
        {
            return imgIndexList.indexOf(frameIdx);
        }

    }
	/**
	 * Picks the configured layout with the fewest ports that still holds all selections, or the
	 * largest one if none does. For example, with layouts of 1, 2, 4 and 9 ports, 3 selections
	 * choose 4 and 12 choose 9. Ties go to whichever the HashMap iterates first.
	 */
	private void configureScreenLayout(int numSelections)
	{
		ScreenLayoutHelper slh = ScreenLayoutHelper.getInstance();
		slh.setScreen(scrn);
		HashMap<String, XPscreenLayout> configuredLayouts = slh.getConfiguredLayouts();
		
		int nPorts = 0;
		int maxPorts = 0;
		XPscreenLayout bestFit = null;
		XPscreenLayout biggest = null;
		int np;

		Iterator iterator = configuredLayouts.entrySet().iterator();
		while(iterator.hasNext())
		{
			Map.Entry<String,XPscreenLayout> pair = (Map.Entry)iterator.next();
			np = pair.getValue().getNoOfPorts(); 
			if (np >= numSelections && (nPorts == 0 || np < nPorts))
			{
				nPorts = np;
				bestFit = pair.getValue();
			}
			
			if (np > maxPorts)
			{
				maxPorts = np;
				biggest = pair.getValue();
			}
		}
		if (biggest != null && nPorts == 0)
		{
			scrn.setLayout(biggest);
		}
		else if (bestFit != null)
		{
			scrn.setLayout(bestFit);
		}
	}
}
