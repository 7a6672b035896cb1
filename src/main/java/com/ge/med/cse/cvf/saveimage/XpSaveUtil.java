/*
 * Saves rendered viewports as DICOM images, either into the local database or to files, and picks
 * the series numbers and series UIDs they go into. Three dialog-driven entry points (saveAsDicom,
 * saveScreenAsDicom and saveAsSeries) start a worker thread that first interrupts the previous
 * worker. The workers then check the viewport, read the volume's reference composite from disk,
 * choose between secondary capture and reformat, pick a series number, and hand off to doSave.
 * doSave wraps that reference composite in an XpSaveImage, lets the helper it creates fill the
 * XpSaveParameters, and then saves. Series numbers come from scanning a study's series in the
 * database for the lowest free number in a range, and the CT variant also records each number it
 * hands out in the static reformatSeriesIDMap, keyed by study UID. One mutable XpSaveParameters
 * object travels down each call chain, so fields set early, such as seriesNum and imageNum, steer
 * later calls.
 */
package com.ge.med.cse.cvf.saveimage;

import com.ge.med.cse.cvf.j3d.J3DDefaultPagingViewCalculator;
import com.ge.med.cse.cvf.j3d.J3DViewport;
import com.ge.med.cse.cvf.j3d.ViewCalculator;
import com.ge.med.cse.cvf.j3d.vav.VavBatchModel;
import com.ge.med.cse.cvf.saveimage.XpSaveImage.ImageType;
import com.ge.med.cse.cvf.saveimage.XpSaveImage.SaveType;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.cse.cvf.util.DicomUtils;
import com.ge.med.idc.SelectionCapable;
import com.ge.med.idc.XjDicomObject;
import com.ge.med.idc.XjVolumeInfo;
import com.ge.med.idc.XjVolumeModel;
import com.ge.med.jnu.JnVector3d;
import com.ge.med.terra.jami.XpDicomElement;
import com.ge.med.terra.jami.XpViewport;
import com.ge.med.terra.jami.j3d.T3DViewport;
import com.ge.med.terra.tap.dm.DMComposite;
import com.ge.med.terra.tap.dm.DMException;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMQuery;
import com.ge.med.terra.tap.dm.DMSession;
import com.ge.med.terra.tap.util.dicom.DicomComposite;
import com.ge.med.terra.tap.util.dicom.DicomData;
import com.ge.med.terra.tap.util.dicom.UidGenerator;
import com.ge.med.terra.tap.util.dicom.tagValue;
import com.ge.med.terra.xpv.base.XPscreen;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JFrame;

/** This class contains the utility methods for saving image as dicom.
 * <p><b>Note:</b> The {@link SaveDialog SaveDialog} class is used for taking the series description from the user before
 * saving images in a series or calling each save(Frames) method.
 * @see com.ge.med.cse.cvf.saveimage.XpSaveParameters XpSaveParameters
 * @see com.ge.med.cse.cvf.saveimage.SaveDialog SaveDialog
 */
public class XpSaveUtil
{	
	private static final Logger logger = Logger.getLogger(XpSaveUtil.class.getName());
	
	/**
	 * This is the same SimpleDateFormat instance as DicomData.DA_FORMAT_PARSE, not a copy, so
	 * anything that changes its settings affects DicomData as well.
	 */
	public static final SimpleDateFormat DICOM_VR_DA_FORMAT = DicomData.DA_FORMAT_PARSE;
	
	public static final SimpleDateFormat DICOM_VR_TM_FORMAT = DicomData.TM_FORMAT_PARSE;
	
	/**
	 * Holds the most recently started save worker. Each new SaveThread receives the current value
	 * as its predecessor before this field is overwritten.
	 */
	private static Thread saveThread = null;
	
	/**
	 * Keyed by study instance UID. Each list holds the series numbers that
	 * findNextAvailableSeriesNumberCT has handed out for that study, including numbers not yet
	 * present in the database.
	 */
	private static Map<String,ArrayList<Integer>> reformatSeriesIDMap=new HashMap<String,ArrayList<Integer>>();
	
	/**
	 * This method returns the map of series numbers of the reformats saved.
	 * @return reformatSeriesIDMap : The map of series numbers of the reformats
	 * The map has key as the Study UID and value as the list of series numbers
	 * assigned to the reformats of that study.
	 * The returned value is used to maintain the series ID of the reformats
	 * 
	 */
	public static Map<String,ArrayList<Integer>> getReformatSeriesIDMap()
	{
		// Returns the live static map, not a copy, so changes made by the caller are seen by later
		// series-number lookups.
		return reformatSeriesIDMap;
	}
	
	/**
	 * Writes each given tag into one item of the sequence stored at group/element of the
	 * composite. If the composite has no sequence there, or the value is not a DicomData, nothing
	 * is written.
	 */
	public static void updateSequence(DicomComposite comp, int group, int element, int itemIndex, tagValue[] tags)
	{
		// A null composite, null tags or an empty tag array all make this a silent no-op.
		if( comp == null || tags == null || tags.length == 0)return;
		
		Object o = comp.getValue(group,element);
		
		if( o instanceof DicomData )
		{
			DicomData seq = (DicomData)o;
			
			for(int t = 0; t < tags.length; t++)
			{
				// Every tag goes into the same item index, so several tags can be set within a
				// single sequence item in one call.
				seq.setValue(tags[t].group, tags[t].element, itemIndex, tags[t].value);
			}
		}
	}
	
	
	/**
	 * This method sets the series ID map of reformat images
	 */
	public static void setReformatSeriesIDMap(Map<String,ArrayList<Integer>> reformatSeriesIDMap)
	{
		// Replaces the map used by findNextAvailableSeriesNumberCT. Numbers recorded in the old
		// map no longer block reuse.
		XpSaveUtil.reformatSeriesIDMap=reformatSeriesIDMap;
	}
	
	 
	/* this class supports thread cancelation handling. 
	 * @see java.lang.Thread
	*/
	private static class SaveThread extends Thread
	{
		/**
		 * The worker that was running when this one was created; it may be null for the first
		 * save.
		 */
		private Thread prev;
		
		public SaveThread(Thread prev)
		{
			this.prev = prev;
		}
		
		/**
		 * Interrupts a still-running predecessor and then returns without joining it. Subclasses
		 * call super.run() first, so the interrupt is sent before their own save starts.
		 */
		public void run()
		{
			if( prev != null && prev.isAlive() )
			{
				logger.log(Level.INFO, "Waiting for saving image processing thread to terminate");
				
				prev.interrupt();
				
				logger.log(Level.INFO, "Done");
			}
		}
	}
	
	/**
	 * Shows a dialog for the series description. Pressing save starts a worker that saves the
	 * viewport into the database through saveFrame with fresh parameters, so saveFrame chooses the
	 * series number.
	 */
	public static void saveAsDicom(final XpViewport viewport)
	{
		System.out.println("XpSaveUtil.saveAsDicom()");
		final SaveDialog saveDialog = new SaveDialog(viewport,"Save Image As Dicom");
		
		saveDialog.addSaveActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The anonymous subclass receives the current saveThread as its predecessor, so
				// starting a new save interrupts one still in progress.
				saveThread = new SaveThread(saveThread)
				{
					public void run() 
					{
						super.run();
						
						// The dialog is hidden from the worker thread once the save starts, not
						// from the action handler.
						saveDialog.setVisible(false);
						
						XpSaveParameters params = new XpSaveParameters();
						params.seriesDescription = saveDialog.getSeriesDescription();
						
						final boolean saveStatus = saveFrame( viewport, params );
						
						if(saveStatus == false)
							logger.log(Level.WARNING, "Unable to save image as dicom.");
						
						logger.log(Level.INFO, "Saving complete");
					}
				};	
				saveThread.setPriority(Thread.MAX_PRIORITY);
				saveThread.start();
			}
		});
		
		// The listener is attached before the dialog is shown, so the save button already has its
		// handler when the user can press it.
		saveDialog.setVisible(true);
	}
	
	/**
	 * Same dialog and worker pattern as saveAsDicom, but saveFrames walks every viewport of the
	 * screen with one shared XpSaveParameters object.
	 */
	public static void saveScreenAsDicom(final XPscreen screen)
	{
		final SaveDialog saveDialog = new SaveDialog(screen, "Save Screen As Dicom");
		
		saveDialog.addSaveActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				saveThread = new SaveThread(saveThread)
				{
					public void run() 
					{
						super.run();
						
						saveDialog.setVisible(false);
						
						XpSaveParameters params = new XpSaveParameters();
						params.seriesDescription = saveDialog.getSeriesDescription();
						
						saveFrames( screen, params ); //save image method doesn't provide any result so far.
						
						logger.log(Level.INFO, "Saving complete");
					}
				};	
				saveThread.setPriority(Thread.MAX_PRIORITY);
				saveThread.start();
			}
		});
		
		saveDialog.setVisible(true);
	}
	
	/**
	 * Recursively walks the components of a SelectionCapable. Every T3DViewport found, at any
	 * depth, is saved through saveFrame, and the same params object is reused for all of them.
	 */
	public static void saveFrames(SelectionCapable frame, XpSaveParameters params)
	{
		SelectionCapable selcap = frame;
		
		for(int i = 0; i < selcap.getNumComponents(); i++)
		{
			JComponent port = selcap.getViewportComponent(i);
			
			// Nested containers reuse the same params, so image numbering continues across levels
			// rather than restarting.
			if( port instanceof SelectionCapable )
				saveFrames( (SelectionCapable)port , params);
			else if( port instanceof T3DViewport )
			{
				// The image fields are cleared so that each port's picture is captured anew
				// instead of reusing the previous port's image.
				params.image = null; 
				params.coloredImage = null;
				
				// Image numbering starts at 1 when imageNum is -1. For example, three ports get
				// images 1, 2 and 3.
				if( params.imageNum == -1 )
					params.imageNum = 1;
				else
					params.imageNum++;
				
				params.imageThickness = -1;
				
				// saveFrame assigns seriesNum only while it is -1, so the first port fixes the
				// series number and every later port is saved into that same series.
				boolean saveStatus = saveFrame((T3DViewport)port, params);
				
				if(saveStatus == false)
					logger.log(Level.WARNING, "Unable to save image as dicom from port ["+i+"]");
				
			}
		}
	}
	
	/**
	 * Saves the clicked dicom object in database.
	 */
	public static boolean saveFrame(XpViewport vp, XpSaveParameters params)
	{
		// Only T3DViewports that have a frame can be saved here. Any other viewport type, or one
		// without a frame, returns false with a warning.
		if( vp == null )
		{
			logger.log(Level.WARNING, "XpViewport is null");
			return false;
		}
		
		T3DViewport t3dViewport = null;
		
		if( vp instanceof T3DViewport )
		{
			t3dViewport = (T3DViewport)vp;
		}
		
		if( t3dViewport == null || t3dViewport.getFrame() == null )
		{
			logger.log(Level.WARNING, "T3DViewport or its frame is null");
			return false;
		}
		
		// The local database session is used both to look up existing series numbers and as the
		// target of the save.
		final DMSession osession = CvUtils.getDMSystem().getLocalDB();
		final XjVolumeInfo volume = t3dViewport.getVolume();
		final String renderStyle = t3dViewport.getRenderStyle();
		
		if(  osession == null || volume == null || renderStyle == null  )
		{
			logger.log(Level.WARNING, "DMSession or XjVolumeInfo or renderStyle is null");
			return false;
		}
		
		final DicomComposite refComp = new DicomComposite();
		FileInputStream inStream = null;
		
		try 
		{
			// The volume's related composite is a file path. It is read into refComp only to learn
			// the modality here, and doSave reads it again on its own.
			inStream = new FileInputStream(volume.getRelatedComposite());
			refComp.read(inStream);
		}
		catch (final DMException ex) 
		{
			logger.log(Level.WARNING, "Unable to read the DicomComposite file. " + ex.getLocalizedMessage());
			return false;
		}
		catch (final FileNotFoundException ex) 
		{
			logger.log(Level.WARNING, "Unable to find DicomComposite file. " + ex.getLocalizedMessage());
			return false;
		}
		finally
		{
			if (inStream != null) 
			{
				try 
				{
					inStream.close();
				} 
				catch (final IOException e) 
				{
					logger.log(Level.WARNING, "Unable to close the input stream. " + e.getLocalizedMessage());
					e.printStackTrace();
				}
			}
		}
		
		final String modality = CvUtils.getModality(refComp);
		//Image Type: CT fullbody styles, volume rendering and colored images are saved as secondary capture
		final XpSaveImage.ImageType imageType; 	
		final int[] col=t3dViewport.getColorMap();
		// Secondary capture is used for CT with a FULLBODY_MIP, FULLBODY_MINIP or FULLBODY_AVERAGE
		// style, for any modality rendered as VOLUME, or whenever the viewport has a color map.
		// For example, an MR viewport in FULLBODY_MIP with no color map falls through to reformat.
		if (( "ct".equalsIgnoreCase(modality)&& ((renderStyle.equals("FULLBODY_MIP"))||(renderStyle.equals("FULLBODY_MINIP"))
				||(renderStyle.equals("FULLBODY_AVERAGE"))))||(renderStyle.equals("VOLUME"))|| col!=null)
		{
			// A caller-supplied series number is kept. Only -1 triggers a lookup in the 601 to 699
			// range.
			if( params.seriesNum == -1 )
				params.seriesNum = nextSeriesNumberCT(volume, osession);
							
			imageType = XpSaveImage.ImageType.SecondaryCapture;
		}
		else
		{
			// For reformats, CT also uses the 601 to 699 lookup. Other modalities get a fresh
			// number in the block derived from the source series number, because newSeries is
			// true.
			if( params.seriesNum == -1 )
			{
				if("ct".equalsIgnoreCase(modality))
					params.seriesNum = nextSeriesNumberCT(volume, osession);
				else
					params.seriesNum = findSeriesNumber(volume, osession, true,t3dViewport.getRenderStyle());
			}	
			imageType = XpSaveImage.ImageType.Reformat;
		}
		
		return doSave(XpSaveImage.SaveType.SaveToDB, imageType, t3dViewport, params);		
	}
	
	
	/**
	 * 
	 * Saves the image of the viewport as a reformat, either in the database
	 * or on disk. Returns false if the image could not be saved.
	 *
	 *<p> 
	 * The series number is not assigned here, thus the XpSaveParameters object
	 * needs to be initialized with it.
	 * 
	 * @param saveToDB - whether to save in DB, otherwise the image is saved to a file
	 * @param saveToFile - whether to save in Disk
	 * @param vp -  the viewport
	 * @param params - XpSaveParameters
	 */
	public static boolean reformatSave(boolean saveToDB, boolean saveToFile, XpViewport vp, XpSaveParameters params)
	{
		// Unlike saveFrame, no modality check or series-number lookup happens here. The image is
		// always treated as a reformat, and only saveToDB decides the destination.
		if( vp == null )
		{
			logger.log(Level.WARNING, "XpViewport is null");
			return false;
		}
		
		T3DViewport t3dViewport = null;
		
		if( vp instanceof T3DViewport )
		{
			t3dViewport = (T3DViewport)vp;
		}
		
		if( t3dViewport == null || t3dViewport.getFrame() == null )
		{
			logger.log(Level.WARNING, "T3DViewport or its frame is null");
			return false;
		}
		
		final DMSession osession = CvUtils.getDMSystem().getLocalDB();
		final XjVolumeInfo volume = t3dViewport.getVolume();
		
		if( osession == null || volume == null)
		{
			logger.log(Level.WARNING, "DMSession or XjVolumeInfo or renderStyle is null");
			return false;
		}
		
		SaveType saveType = null;
		
		// saveToDB false selects SaveToFile. The saveToFile flag does not influence the choice.
		if( saveToDB == true )
			saveType = SaveType.SaveToDB;
		else
			saveType = SaveType.SaveToFile;
		return doSave( saveType, XpSaveImage.ImageType.Reformat, t3dViewport, params);		 
	}
	
	/**
	 * 
	 * Saves the image of the target port of the batch model as a reformat, either in the database
	 * or on disk.
	 * <p>
	 * Returns false if the image could not be saved.
	 * @param saveToDB
	 * @param saveToFile
	 * @param model
	 * @param params
	 * @return whether the image was saved
	 */
	public static boolean reformatSave(boolean saveToDB, boolean saveToFile, VavBatchModel model, XpSaveParameters params)
	{
		// Saves the batch model's target port rather than a viewport. The target volume model must
		// be non-null, because getVolume is called on it directly.
		if( model == null )
		{
			logger.log(Level.WARNING, "Model is null");
			return false;
		}
		
		
		final DMSession osession = CvUtils.getDMSystem().getLocalDB();
		
		if( osession == null || model.getTargetVolumeModel().getVolume()==null)
		{
			logger.log(Level.WARNING, "DMSession or XjVolumeInfo or renderStyle is null");
			return false;
		}
		
		SaveType saveType = null;
		
		if( saveToDB == true )
			saveType = SaveType.SaveToDB;
		else
			saveType = SaveType.SaveToFile;
		return doSave( saveType, XpSaveImage.ImageType.Reformat, model, params);
	}
	
	
	
	/**
	 * Saves the clicked dicom object as a secondary capture type into the database.
	 */
	public static boolean secondarySave(XpViewport vp)
	{
		// Saves the viewport as a secondary capture with freshly built parameters. The series
		// comes from findSeriesNumber with newSeries false and no render style.
		if( vp == null )
		{
			logger.log(Level.WARNING, "XpViewport is null");
			return false;
		}
		
		T3DViewport t3dViewport = null;
		
		if( vp instanceof T3DViewport )
		{
			t3dViewport = (T3DViewport)vp;
		}
		
		if( t3dViewport == null || t3dViewport.getFrame() == null )
		{
			logger.log(Level.WARNING, "T3DViewport or its frame is null");
			return false;
		}
		
		final DMSession osession = CvUtils.getDMSystem().getLocalDB();
		final XjVolumeInfo volume = t3dViewport.getVolume();
		
		if( osession == null || volume == null)
		{
			logger.log(Level.WARNING, "DMSession or XjVolumeInfo or renderStyle is null");
			return false;
		}
		
		XpSaveParameters params = new XpSaveParameters();
		
		// With newSeries false and a null render style, the type lookup for "SSAVE" runs. It
		// reuses the number of an existing series of that type in the block, or else the lowest
		// free one.
		params.seriesNum = findSeriesNumber(volume, osession,false,null);
		 
		return doSave(SaveType.SaveToDB, XpSaveImage.ImageType.SecondaryCapture, t3dViewport, params);		 
	}
	
	
	/**
	 * Shared back end for viewport saves. It reads the reference composite, asks XpSaveImage for a
	 * type-specific helper bound to this viewport, lets it fill params, and then saves. Each of
	 * these steps can fail and return false, and nothing is saved if filling fails.
	 */
	private static boolean doSave(SaveType saveType, ImageType imageType, T3DViewport t3dViewport, XpSaveParameters params) {
		final XjVolumeInfo volume = t3dViewport.getVolume();
		
		if( volume == null)
		{
			logger.log(Level.WARNING, "DMSession or XjVolumeInfo is null");
			return false;
		}

		final DicomComposite refComp = new DicomComposite();
		FileInputStream inStream = null;
		
		try 
		{
			inStream = new FileInputStream(volume.getRelatedComposite());
			refComp.read(inStream);
		}
		catch (final DMException ex) 
		{
			logger.log(Level.WARNING, "Unable to read the DicomComposite file. " + ex.getLocalizedMessage());
			return false;
		}
		catch (final FileNotFoundException ex) 
		{
			logger.log(Level.WARNING, "Unable to find DicomComposite file. " + ex.getLocalizedMessage());
			return false;
		}
		finally
		{
			if (inStream != null) 
			{
				try 
				{
					inStream.close();
				} 
				catch (final IOException e) 
				{
					e.printStackTrace();
					logger.log(Level.WARNING, "Unable to close the input stream " + e.getLocalizedMessage());
				}
			}
		}
		
		final XpSaveImage save = new XpSaveImage();
		save.setReferenceDicomComposite(refComp);
		// The helper is chosen by image type and viewport. A null helper is treated the same as a
		// failed fill.
		XpFillSaveParameters fillSaveParameters = save.createFillSaveParameters(imageType,t3dViewport);
		
		if (fillSaveParameters != null) {
			final boolean fillStatus = fillSaveParameters.fillSaveParameters(params);
			
			if (!fillStatus) {
				logger.log(Level.WARNING, "Unable to fill the save parameters.");
				return false;
			}
			
			// saveType decides between database and file, and imageType decides the DICOM form.
			// params must already hold the series number and image number.
			final boolean saveStatus = save.saveImage(saveType, imageType, params);
			
			if (!saveStatus) {
				logger.log(Level.WARNING, "Unable to save the image.");
				return false;
			}
			return true;
		}
		logger.log(Level.WARNING, "Unable to fill the save parameters.");
		return false;
	}
	
	
	
	/*
	 * Saves the image of the target port of the batch model, using the composite of its target volume as reference.
	 */

	private static boolean doSave(SaveType saveType, ImageType imageType, VavBatchModel model, XpSaveParameters params) {
		XjVolumeModel volumeModel = model.getTargetVolumeModel();

		if( volumeModel == null )
		{
			logger.log(Level.WARNING, "DMSession or volumeModel is null");
			return false;
		}
		final XjVolumeInfo volume = volumeModel.getVolume();
		final DicomComposite refComp = new DicomComposite();
		FileInputStream inStream = null;

		try 
		{
			inStream = new FileInputStream(volume.getRelatedComposite());
			refComp.read(inStream);
		}
		catch (final DMException ex) 
		{
			logger.log(Level.WARNING, "Unable to read the DicomComposite file. " + ex.getLocalizedMessage());
			return false;
		}
		catch (final FileNotFoundException ex) 
		{
			logger.log(Level.WARNING, "Unable to find DicomComposite file. " + ex.getLocalizedMessage());
			return false;
		}
		finally
		{
			if (inStream != null) 
			{
				try 
				{
					inStream.close();
				} 
				catch (final IOException e) 
				{
					e.printStackTrace();
					logger.log(Level.WARNING, "Unable to close the input stream " + e.getLocalizedMessage());
				}
			}
		}
		
		final XpSaveImage save = new XpSaveImage();
		save.setReferenceDicomComposite(refComp);
		XpFillSaveParameters fillSaveParameters = save.createFillSaveParameters(imageType,model.getTargetPort() );
		
		if (fillSaveParameters != null) {
			final boolean fillStatus = fillSaveParameters.fillSaveParameters(params);
			
			if (!fillStatus) {
				logger.log(Level.WARNING, "Unable to fill the save parameters.");
				return false;
			}
			
			final boolean saveStatus = save.saveImage(saveType, imageType, params);
			
			if (!saveStatus) {
				logger.log(Level.WARNING, "Unable to save the image.");
				return false;
			}
			return true;
		}
		logger.log(Level.WARNING, "Unable to fill the save parameters.");
		return false;
	}
	
	
	
	
	/**
	 * Dialog-driven save of every frame of a J3DViewport as one series. Exceptions thrown while
	 * saving are caught here, printed and reported as a failure.
	 */
	public static void saveAsSeries(XpViewport viewport)
	{
		System.out.println("XpSaveUtil.saveAsSeries()");
		final SaveDialog saveDialog = new SaveDialog(viewport,"Save Images As Series");
		
		saveDialog.addSaveActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent e) 
			{
				saveThread = new SaveThread(saveThread)
				{
					public void run() 
					{
						super.run();
						
						saveDialog.setVisible(false);
						
						boolean saveStatus = false;
						
						try {
							saveStatus = saveAsSeries(viewport, saveDialog.getSeriesDescription());
						} catch (Exception e) {
							e.printStackTrace();
						}
						if(saveStatus == false)
							logger.log(Level.WARNING, "Unable to save all images as/in Series.");
						
						logger.log(Level.INFO, "Saving complete");
					}
				};	
				saveThread.setPriority(Thread.MAX_PRIORITY);
				saveThread.start();
			}
		});
		
		saveDialog.setVisible(true);
	}
	
	/**
	 * Pages through a clone of the viewport frame by frame and saves each frame as a reformat into
	 * the database under one series number and UID. The returned status is that of the last frame
	 * only, and earlier failures are only logged.
	 */
	private static boolean saveAsSeries(XpViewport vp, String serDesc) throws Exception
	{
		if( vp == null )
		{
			logger.log(Level.WARNING, "XpViewport is null");
			return false;
		}
		
		J3DViewport j3dViewport = null;
		
		if( vp instanceof J3DViewport )
		{
			j3dViewport = (J3DViewport)vp;
		}
		
		if( j3dViewport == null || j3dViewport.getFrame() == null )
		{
			logger.log(Level.WARNING, "J3DViewport or its frame is null");
			return false;
		}		
		
		// The clone is what gets paged and rendered, so the frame index of the on-screen viewport
		// is left unchanged.
		J3DViewport clonedPort = (J3DViewport)j3dViewport.clone();
		XpSaveParameters params = new XpSaveParameters();
		XjVolumeInfo volume = clonedPort.getVolume();
	
		params.seriesDescription = serDesc;
		DMSession osession = CvUtils.getDMSystem().getLocalDB();
		
		// Fresh parameters start with seriesNum -1 here, so the number comes from the 601 to 699
		// CT range regardless of modality.
		if( params.seriesNum == -1 )
		{
			 params.seriesNum = nextSeriesNumberCT(volume, osession);
		}
		
		// All frames share this one series date, taken once before the loop.
		params.seriesDate = new Date().getTime();
		
		// The study UID and chosen series number look up an existing series UID. If none is found,
		// a new UID is generated, so every frame carries the same UID.
		params.seriesUID = getSeriesUID((String)volume.getValue(0x0020,0x000D),params.seriesNum,osession);
		
		params.grayScaleInverted = clonedPort.isVideoInverted();
		
		ViewCalculator vc = clonedPort.getViewCalculator();
		
		// Slice spacing is copied only from a paging calculator. With any other calculator, params
		// keeps its default spacing.
		if( vc instanceof J3DDefaultPagingViewCalculator )
		{
			params.sliceSpacing = ((J3DDefaultPagingViewCalculator)vc).getSpacing();
		}
		
		boolean saveStatus = false;
		// The offscreen buffer and the clone's preferred size both match the visible viewport, so
		// each saved frame has the on-screen dimensions.
		BufferedImage bimg = new BufferedImage(j3dViewport.getWidth(),j3dViewport.getHeight(),BufferedImage.TYPE_INT_RGB);
		clonedPort.setPreferredSize(new Dimension(j3dViewport.getWidth(),j3dViewport.getHeight()));
		
		// The clone is placed in a packed but never shown frame so that it gets laid out at the
		// preferred size before painting.
		JFrame jf = new JFrame("offscreen");
		jf.setContentPane(clonedPort);
		jf.pack();
		
		// With zero frames the loop is skipped and false is returned.
		for(int i = 0; i < clonedPort.getNumFrames(); i++)
		{
			clonedPort.setFrameIndex(i);
			
			//try to force the rendering of a new slice
			clonedPort.forceRenderContents();
			// Both calls run before paint so that the new frame index is rendered rather than the
			// previous slice.
			clonedPort.refreshContents();
			
			//This is used to render the image on the offscreen buffer image
			Graphics g = bimg.getGraphics();
			// The clone paints into the same reused buffer for every frame, overwriting the
			// previous frame's pixels.
			clonedPort.paint(g);
			
			// Image numbers start at 1 for frame index 0; the picture is taken anew for each frame.
			params.imageNum = i + 1;
			params.image = null;
			params.coloredImage = null;
			saveStatus = doSave(SaveType.SaveToDB, ImageType.Reformat, clonedPort, params);
			
			if(saveStatus == false)
				logger.log(Level.WARNING, "Unable to save image of index " + i + " in a series.");
		}
		// The clone and its hosting frame are disposed only after the loop ends. An exception
		// inside the loop propagates without reaching these calls.
		clonedPort.dispose();
		jf.dispose();
		
		return saveStatus;
	}
	
	/**
	 * Loads the volume's reference composite from disk and delegates to the composite overload. A
	 * missing or unreadable file returns false.
	 */
	public static boolean saveFrame(boolean saveToDB, boolean saveToFile, XjVolumeInfo volume, final XpSaveParameters params, final DMSession outputSession )
	{
		if( volume == null )
		{
			logger.log(Level.WARNING, "Volume is null");
			return false;
		}
		
		final DicomComposite refComp = new DicomComposite();
		FileInputStream inStream = null;
		
		try 
		{
			inStream = new FileInputStream(volume.getRelatedComposite());
			refComp.read(inStream);
		}
		catch (final DMException ex) 
		{
			logger.log(Level.WARNING, "Unable to read the DicomComposite file. " + ex.getLocalizedMessage());
			return false;
		}
		catch (final FileNotFoundException ex) 
		{
			logger.log(Level.WARNING, "Unable to find DicomComposite file. " + ex.getLocalizedMessage());
			return false;
		}
		finally
		{
			if (inStream != null) 
			{
				try 
				{
					inStream.close();
				} 
				catch (final IOException e) 
				{
					e.printStackTrace();
				}
			}
		}
		
		// saveToFile is passed along unchanged. Only saveToDB picks the destination in the
		// overload.
		return saveFrame(saveToDB, saveToFile, refComp, params, outputSession); 
			
	}
	
	/**
	 * Saves a reformat described entirely by params against an already loaded reference composite,
	 * writing to outputSession. params.renderStyle must be non-null, because equals is called on
	 * it.
	 */
	public static boolean saveFrame(boolean saveToDB, boolean saveToFile, DicomComposite refComp, final XpSaveParameters params, final DMSession outputSession)
	{
		if( refComp == null )
		{
			logger.log(Level.WARNING, "Reference composite is null");
			return false;
		}
		
		// The series date is overwritten with the current time on every call, so caller-set dates
		// are not kept.
		params.seriesDate = new java.util.Date().getTime();
		
		
		// For the full-body styles, the slice axes come from the reference composite's image
		// orientation instead of from whatever params already held.
		if(params.renderStyle.equals("FULLBODY_MIP") || params.renderStyle.equals("FULLBODY_MINIP") || params.renderStyle.equals("FULLBODY_AVERAGE"))
		{
		
			// Tag (0020,0037) holds six direction cosines, row then column. For example,
			// "1\0\0\0\1\0" gives I = (-1,0,0) and J = (0,-1,0), and their cross product N =
			// (0,0,1).
			XpDicomElement orientationElem = new XpDicomElement( 0x0020,0x0037 );
			
			orientationElem.value = refComp.getString( orientationElem.group, orientationElem.element );
			double[] orientationValues = orientationElem.getDoubleArrayValue();
			
			//Inverting for the DICOM coordinate system
			params.inputSliceI = new JnVector3d( -orientationValues[0], -orientationValues[1], orientationValues[2] );
			params.inputSliceI = params.inputSliceI.normalize();
			
			params.inputSliceJ = new JnVector3d( -orientationValues[3], -orientationValues[4], orientationValues[5] );
			params.inputSliceJ = params.inputSliceJ.normalize();
			
			params.inputSliceN = JnVector3d.cross( params.inputSliceI, params.inputSliceJ );
			
		}
		
		XpSaveImage save = new XpSaveImage();
		save.setReferenceDicomComposite(refComp);
		// The output session is set explicitly here, unlike doSave, which leaves XpSaveImage with
		// its own default.
		save.setOutputSession(outputSession);
		SaveType saveType = null;
		
		if( saveToDB == true )
			saveType = SaveType.SaveToDB;
		else
			saveType = SaveType.SaveToFile;
		
		final boolean saveStatus = save.saveImage(saveType, ImageType.Reformat, params);
		
		if (!saveStatus) {
			logger.log(Level.WARNING, "Unable to save the image.");
			return false;
		}
		
		return true;
	}
	
	
	/**
	 * Builds the DICOM composite for a viewport without saving it, using the same secondary
	 * capture or reformat rule as saveFrame. Any validation or read failure returns null. No
	 * series number is chosen here, so params must already carry one if it is needed.
	 */
	public static DicomComposite createComposite(XpViewport vp, XpSaveParameters params)
	{
		if( vp == null )
		{
			logger.log(Level.WARNING, "XpViewport is null");
			return null;
		}
		
		T3DViewport t3dViewport = null;
		
		if( vp instanceof T3DViewport )
		{
			t3dViewport = (T3DViewport)vp;
		}
		
		if( t3dViewport == null || t3dViewport.getFrame() == null )
		{
			logger.log(Level.WARNING, "T3DViewport or its frame is null");
			return null;
		}
		
		final XjVolumeInfo volume = t3dViewport.getVolume();
		final String renderStyle = t3dViewport.getRenderStyle();
		
		final DicomComposite refComp = new DicomComposite();
		FileInputStream inStream = null;
		
		try 
		{
			inStream = new FileInputStream(volume.getRelatedComposite());
			refComp.read(inStream);
		}
		catch (final DMException ex) 
		{
			logger.log(Level.WARNING, "Unable to read the reference composite file. " + ex.getLocalizedMessage());
			return null;
		}
		catch (final FileNotFoundException ex) 
		{
			logger.log(Level.WARNING, "Unable to find reference composite file. " + ex.getLocalizedMessage());
			return null;
		}
		finally
		{
			if (inStream != null) 
			{
				try 
				{
					inStream.close();
				} 
				catch (final IOException e) 
				{
					logger.log(Level.WARNING, "Unable to close the input stream. " + e.getLocalizedMessage());
					e.printStackTrace();
				}
			}
		}
		
		final String modality = CvUtils.getModality(refComp);
		//Image Type
		final XpSaveImage.ImageType imageType;
    	final int[] col=t3dViewport.getColorMap();
		if (("ct".equalsIgnoreCase(modality)&& (renderStyle.equals("FULLBODY_MIP") || (renderStyle.equals("FULLBODY_MINIP"))
				||(renderStyle.equals("FULLBODY_AVERAGE"))))||(renderStyle.equals("VOLUME"))||(col!=null))	
		{
			imageType = XpSaveImage.ImageType.SecondaryCapture;
		}
		else
		{	
			imageType = XpSaveImage.ImageType.Reformat;
		}
				
		// The composite read from disk becomes the reference for the new object. The overload also
		// recomputes the slice axes for full-body styles.
		return createComposite(imageType, refComp, params);			 
	}
	
	/**
	 * Same date and orientation handling as the saveFrame overload, but it returns the built
	 * composite instead of saving it. Any exception during creation is logged and turned into
	 * null.
	 */
	public static DicomComposite createComposite(XpSaveImage.ImageType imgType, DicomComposite refComp, final XpSaveParameters params)
	{
		if( refComp == null )
		{
			logger.log(Level.WARNING, "Reference composite is null");
			return null;
		}
		
		params.seriesDate = new java.util.Date().getTime();
		
		if(params.renderStyle.equals("FULLBODY_MIP") || params.renderStyle.equals("FULLBODY_MINIP") || params.renderStyle.equals("FULLBODY_AVERAGE"))
		{
		
			XpDicomElement orientationElem = new XpDicomElement( 0x0020,0x0037 );
			
			orientationElem.value = refComp.getString( orientationElem.group, orientationElem.element );
			double[] orientationValues = orientationElem.getDoubleArrayValue();
			
			//Inverting for the DICOM coordinate system
			params.inputSliceI = new JnVector3d( -orientationValues[0], -orientationValues[1], orientationValues[2] );
			params.inputSliceI = params.inputSliceI.normalize();
			
			params.inputSliceJ = new JnVector3d( -orientationValues[3], -orientationValues[4], orientationValues[5] );
			params.inputSliceJ = params.inputSliceJ.normalize();
			
			params.inputSliceN = JnVector3d.cross( params.inputSliceI, params.inputSliceJ );
		}
		
		XpSaveImage save = new XpSaveImage();
		save.setReferenceDicomComposite(refComp);
		XpDicomComposite comp = null;
		try {
			// Any exception from createDicomComposite is caught, so callers only need to test for
			// a null result.
			comp = save.createDicomComposite(imgType, params);
		} catch (final Exception ex) {
			logger.log(Level.WARNING, "Unable to create DicomComposite.");
			return null;
		}
		
		return comp;   
	}
		
	
	/**
	 * For example, with java.io.tmpdir "/tmp" and UID "1.2.3", this returns
	 * "/tmp/Reformats_1.2.3". The directory is only named here, not created.
	 */
	public static String getFileSaveDirectory(String seriesUID)
	{
		return System.getProperty("java.io.tmpdir")+File.separator+"Reformats_"+seriesUID;
	}
			
	public static String newInstanceUid()
	{
		UidGenerator uidGen = new UidGenerator();
		// The UID root comes from the SYSTEM_IMPLEMENTATION_UID_PREFIX property. The generator's
		// current getBH value is used when the property is absent.
		uidGen.setBH(CvPropertiesManager.getProperty("SYSTEM_IMPLEMENTATION_UID_PREFIX",uidGen.getBH()));
		return uidGen.newUID();
	}
	
	/**
	 * Returns the next available series number in the given range, for the given study uid.
	 * For Example:
	 *    rangeBegin = 600
	 *    rangeEnd = 699
	 *    series numbers already used = (600,601,604,605)
	 *   then it will return 602
	 */
	public static int findNextAvailableSeriesNumber(DMSession session, String examUID, int rangeBegin, int rangeEnd)
	{
		// Null arguments throw instead of returning a default number.
		if( session == null || examUID == null ) throw new IllegalArgumentException("Session or examUID was null");
		
		// Tag (0020,000D) is the study instance UID. All series of every matching study are
		// collected.
		final DMObject[] exams =  session.getRelated("study", new DMQuery("(0x0020, 0x000D) = " + examUID));
		// The TreeSet keeps in-range numbers sorted and without duplicates, which the gap search
		// below relies on.
		final SortedSet seriesNums = new TreeSet();
		for(int i = 0; i < exams.length; i++)
		{	
			final DMObject[] series = exams[i].getRelated("series");
			
			for (int j = 0; j < series.length; j++)
			{
				final Object seriesNumObj = series[j].getValue(0x0020,0x0011);
				
				if( seriesNumObj != null )
				{
					Integer seriesNum = null;
					
					if( seriesNumObj instanceof Integer )
					{
						seriesNum = (Integer)seriesNumObj;
					}
					else
					{
						// Non-Integer values are parsed from their trimmed text, so a non-numeric
						// series number throws NumberFormatException.
						seriesNum = new Integer(seriesNumObj.toString().trim());
					}
					
					if( seriesNum.intValue() >= rangeBegin && 
						seriesNum.intValue() <= rangeEnd )
						seriesNums.add(seriesNum);
				}
			}
		}
		
		// Best Case: holes in the series number sequence
		int seriesNum = rangeBegin;
		// The scan walks the sorted numbers while tracking the next candidate. For range 600 to
		// 699 with {600,601,604,605}, the candidate goes 600, 601, 602, and 602 is below 604, so
		// 602 is returned. An empty set returns rangeBegin, and a full range ends at 700, which
		// falls back to 699.
		for( Iterator itr = seriesNums.iterator(); itr.hasNext(); )
		{
			int nextInt = ((Integer)itr.next()).intValue();
			if( seriesNum < nextInt ) return seriesNum;
			seriesNum = nextInt + 1;
		}
		
		// Worst Case: the whole range is in use, fall back to rangeEnd
		if( seriesNum > rangeEnd ) return rangeEnd;
		return seriesNum;
	}
	
	
	
	/**
	 * Like findNextAvailableSeriesNumber, but it first reuses any in-range series whose image type
	 * matches imageType, ignoring case. The gap search runs only when no such series is met.
	 */
	public static int findNextAvailableSeriesNumberByType(DMSession session, 
			                                              String examUID, 
			                                              int rangeBegin, 
			                                              int rangeEnd, 
			                                              String imageType)
	{
		String type = null;
		if( session == null || examUID == null ) throw new IllegalArgumentException("Session or examUID was null");
		
		final DMObject[] exams =  session.getRelated("study", new DMQuery("(0x0020, 0x000D) = " + examUID));
		final SortedSet seriesNums = new TreeSet();
		for(int i = 0; i < exams.length; i++)
		{	
			final DMObject[] series = exams[i].getRelated("series");
			
			for (int j = 0; j < series.length; j++)
			{
				// The type is read before the series number, so a series with no number is never
				// matched by type.
				type = DicomUtils.getImageType(series[j],true);
				
				final Object seriesNumObj = series[j].getValue(0x0020,0x0011);
				
				if( seriesNumObj != null )
				{
					Integer seriesNum = null;
					
					if( seriesNumObj instanceof Integer )
					{
						seriesNum = (Integer)seriesNumObj;
					}
					else
					{
						seriesNum = new Integer(seriesNumObj.toString().trim());
					}
					
					if( seriesNum.intValue() >= rangeBegin && 
						seriesNum.intValue() <= rangeEnd )
					{
						// Series are met in database order, so if several in-range series match,
						// the first one visited wins rather than the lowest number.
						if (type!= null && type.equalsIgnoreCase(imageType)) return seriesNum;
							seriesNums.add(seriesNum);
					}
				}
			}
		}
		
		// Best Case: holes in the series number sequence
		int seriesNum = rangeBegin;
		for( Iterator itr = seriesNums.iterator(); itr.hasNext(); )
		{
			int nextInt = ((Integer)itr.next()).intValue();
			if( seriesNum < nextInt ) return seriesNum;
			seriesNum = nextInt + 1;
		}
		
		// Worst Case: the whole range is in use, fall back to rangeEnd
		if( seriesNum > rangeEnd ) return rangeEnd;
		return seriesNum;
	}
	
	
	
	
	/**
	 * Returns the UID of the existing series with this study UID and series number, or else a
	 * newly generated UID. Callers that pass the same number therefore get the same UID once that
	 * series exists in the database.
	 */
	public static String getSeriesUID(String examUID, int seriesNumber, DMSession session)
	{
		if( examUID == null || session == null ) throw new IllegalArgumentException("Session or examUID was null");
		
		// Both conditions go into one query against the study relation, and only the first result
		// is used.
		final DMObject[] series = session.getRelated("study",new DMQuery("(0x0020, 0x000D) = " + examUID + " AND (0x0020, 0x0011) = " + seriesNumber));
		
		// A null or empty result means the series is not yet stored, so a fresh UID is generated.
		if( series == null || series.length == 0 ) return newInstanceUid();
		
		String serUID = (String)series[0].getValue(0x0020,0x000E);
		
		if( serUID == null ) serUID = newInstanceUid();
		
		return serUID;
	}


	/**
	 * Splits a backslash-separated DICOM multi-value into doubles. For example, "1\0\0" gives
	 * {1.0, 0.0, 0.0}, an empty string gives an empty array, and a non-numeric token throws
	 * NumberFormatException.
	 */
	public static double[] getDoubleArrayValue(String value)
  	{
  		StringTokenizer tokenizer = new StringTokenizer( value, "\\");
  		
  		double[] doubleArray = new double[tokenizer.countTokens()];
  		for( int i=0; i<doubleArray.length; i++ )
  			doubleArray[i] = Double.parseDouble( tokenizer.nextToken() );
  		
  		return doubleArray;
  	}  
	
	/**
	 * Maps photometric interpretation (0028,0004) and bits allocated (0028,0100) to a pixel depth.
	 * For example, MONOCHROME2 with 16 bits allocated gives 16, RGB gives 24, and an unlisted
	 * interpretation gives 0.
	 */
	public static int getBitsPerPix(DMComposite image)
	{
		int bitsPerPix = 0;
		
		
		// The value is trimmed because DICOM pads strings to even length. The casts require String
		// and Integer values to be stored.
		String imgType = ((String)image.getValue(0x0028, 0x0004)).trim();
		
		if(imgType.equals("MONOCHROME2") || imgType.equals("MONOCHROME1"))
		{
			// Any bits-allocated value other than 16, such as 12 or 8, is reported as 8.
			int bitsAlloc = ((Integer)image.getValue(0x0028, 0x0100)).intValue();
			if (bitsAlloc == 16) 
				bitsPerPix = 16;
			else
				bitsPerPix = 8;
		}
		else if (imgType.equals("RGB"))
			bitsPerPix = 24;
		else if (imgType.equals("PALETTE COLOR"))
		{
			int bitsAlloc = ((Integer)image.getValue(0x0028, 0x0100)).intValue();
			if (bitsAlloc == 16) 
				bitsPerPix = 16;
			else
				bitsPerPix = 8;
		}
		
		return bitsPerPix;
	}
	
	/**
	 * Picks a new series number for the study in a block derived from the reference image's own
	 * series number, with 1 used when it has none.
	 */
	public static int nextSeriesNumber(XjDicomObject refImage,DMSession session)
	{
		String examUID = (String)refImage.getValue(0x0020, 0x000D);
		final Object seriesNumObj = refImage.getValue(0x0020,0x0011);
		int se_no = 1;
		
		if( seriesNumObj != null )
		{
			if( seriesNumObj instanceof Integer )
			{
				se_no = ((Integer)seriesNumObj).intValue();
			}
			else
			{
				se_no = Integer.parseInt(seriesNumObj.toString().trim());
			}
		}
		
		//We will spill over into the next block if more than 99 series have 
		//already been reserved.  May need to add support for a third block 
		//to be safe.
		int minSeriesNum = se_no < 100 ? se_no*100 : se_no+1;
		// A series number below 100 starts its block at number times 100. For example, 5 gives 500
		// to 599, and 150 gives 151 to 199, capped at the end of its own hundred.
		int maxSeriesNum = minSeriesNum-(minSeriesNum%100)+99;
		
		return findNextAvailableSeriesNumber(session, examUID, minSeriesNum, maxSeriesNum); 
	}
   
	/**
	 * With newSeries true, this always allocates in the derived block. Otherwise it reuses or
	 * allocates by a type string chosen from modality and render style.
	 */
	public static int findSeriesNumber(XjDicomObject refImage, DMSession session, boolean newSeries,String renderStyle) 
	{
		if( newSeries )
		{
			return nextSeriesNumber(refImage, session);
		}
		
		String examUID = (String)refImage.getValue(0x0020, 0x000D);
		final Object seriesNumObj = refImage.getValue(0x0020,0x0011);
		
		int se_no = 1;
		
		// The same parsing as nextSeriesNumber, written as an else-if, so a null value keeps the
		// default of 1.
		if( seriesNumObj instanceof Integer )
		{
				se_no = ((Integer)seriesNumObj).intValue();
		}
		else if( seriesNumObj != null )
		{
				se_no = Integer.parseInt(seriesNumObj.toString().trim());
		}
		
   		
		//We will spill over into the next block if more than 99 series have 
		//already been reserved.  May need to add support for a third block 
		//to be safe.
		int minSeriesNum = se_no < 100 ? se_no*100 : se_no+1;
		// The block is computed exactly as in nextSeriesNumber. For example, series 3 gives 300 to
		// 399.
		int maxSeriesNum = minSeriesNum-(minSeriesNum%100)+99;
		
		 // A null render style, as passed by secondarySave, always selects the "SSAVE" type.
		 if( renderStyle == null )
		        return findNextAvailableSeriesNumberByType(session, examUID, minSeriesNum, maxSeriesNum, "SSAVE");

		    else
		    {
		       
		        String modality = DicomUtils.getModality(refImage);
		       
		    // CT full-body styles and VOLUME on any modality select "SSAVE", MR full-body styles
		    // select "PJN", and every other case selects "REFMT".
		    if( ("ct".equalsIgnoreCase(modality)&&((renderStyle.equals("FULLBODY_MIP")) || ((renderStyle.equals("FULLBODY_MINIP")))
		            								||(renderStyle.equals("FULLBODY_AVERAGE"))))||(renderStyle.equals("VOLUME")))
		           return findNextAvailableSeriesNumberByType(session, examUID, minSeriesNum, maxSeriesNum, "SSAVE");
		       
		    else if("mr".equalsIgnoreCase(modality) && ((renderStyle.equals("FULLBODY_MIP")) 
		    								|| (renderStyle.equals("FULLBODY_MINIP")) || (renderStyle.equals("FULLBODY_AVERAGE"))))
		            		
		           return findNextAvailableSeriesNumberByType(session, examUID, minSeriesNum, maxSeriesNum, "PJN");
		   
		    else
		        return findNextAvailableSeriesNumberByType(session, examUID, minSeriesNum, maxSeriesNum, "REFMT");   
		    }
		}
	
	// for use with CT composites
	public static int nextSeriesNumberCT(XjDicomObject refImage, DMSession session) 
	{
		// Always searches the fixed range 601 to 699 for the study. The reference image's series
		// number is still parsed, so a non-numeric value throws NumberFormatException.
		System.out.println("XpSaveUtil.nextSeriesNumberCT()");
		String examUID = (String)refImage.getValue(0x0020, 0x000D);
		final Object seriesNumObj = refImage.getValue(0x0020,0x0011);
		
		int se_no = 1;
		
		if( seriesNumObj != null )
		{
			if( seriesNumObj instanceof Integer )
			{
				se_no = ((Integer)seriesNumObj).intValue();
			}
			else
			{
				se_no = Integer.parseInt(seriesNumObj.toString().trim());
			}
		}
		
		return findNextAvailableSeriesNumberCT(session, examUID, 601, 699);
	}
	
	
	// for use with reformatting into the same composite;
	// synchronized since it reads and updates the shared reformat series map
	public static synchronized int findNextAvailableSeriesNumberCT(DMSession session, String examUID, int rangeBegin, int rangeEnd)
	{
		// The method is static synchronized, so concurrent save workers lock on the class while
		// reading and updating reformatSeriesIDMap.
		if( session == null || examUID == null ) throw new IllegalArgumentException("Session or examUID was null");
		
		final DMObject[] exams =  session.getRelated("study", new DMQuery("(0x0020, 0x000D) = " + examUID));
		final SortedSet seriesNums = new TreeSet();
		for(int i = 0; i < exams.length; i++)
		{	
			final DMObject[] series = exams[i].getRelated("series");
			
			for (int j = 0; j < series.length; j++)
			{
				final Object seriesNumObj = series[j].getValue(0x0020,0x0011);
				
				if( seriesNumObj != null )
				{
					Integer seriesNum = null;
					
					if( seriesNumObj instanceof Integer )
					{
						seriesNum = (Integer)seriesNumObj;
					}
					else
					{
						seriesNum = new Integer(seriesNumObj.toString().trim());
					}
					
					if( seriesNum.intValue() >= rangeBegin && 
						seriesNum.intValue() <= rangeEnd )
						seriesNums.add(seriesNum);
				}
			}
		}
		
		//To ensure that reformatted images inside the composite 
		//get unique series numbers
		if(reformatSeriesIDMap.containsKey(examUID))
		{
			// Numbers handed out earlier for this study are merged into the set, so they count as
			// used even before their series reach the database.
			if(reformatSeriesIDMap.get(examUID)!=null)
				seriesNums.addAll(reformatSeriesIDMap.get(examUID));
		}
		else
		{
			// The first lookup for a study creates its list, so the get calls below never return
			// null.
			reformatSeriesIDMap.put(examUID, new ArrayList<Integer>());
		}
		
		// Best Case: holes in the series number sequence
		int seriesNum = rangeBegin;
		// For example, with 601 and 602 in the database and 603 in the map, the candidate passes
		// 601, 602 and 603, and 604 is returned and recorded.
		for( Iterator itr = seriesNums.iterator(); itr.hasNext(); )
		{
			int nextInt = ((Integer)itr.next()).intValue();
			if( seriesNum < nextInt ) 
			{	
				// A number returned from a gap is recorded in reformatSeriesIDMap too, so a second
				// call before the series reaches the database skips it.
				reformatSeriesIDMap.get(examUID).add(new Integer(seriesNum));
				return seriesNum;
			}
			seriesNum = nextInt + 1;
		}
		
		// Worst Case: the whole range is in use, fall back to rangeEnd
		if( seriesNum > rangeEnd ) 
			return rangeEnd;
		
		// A number taken past the last used one is recorded too. The full-range fallback above
		// returns rangeEnd without recording it.
		reformatSeriesIDMap.get(examUID).add(new Integer(seriesNum));
		return seriesNum;
	}
	
}
