/*
 * Turns a batch model into an array of BatchFrame camera and rendering descriptions, hands them
 * out one at a time through nextFrame, and saves each rendered image through XpSaveUtil. All
 * frames of a job share one series number, one series UID and one running image number. Calls must
 * come in order: series settings, model, session and reference-frame choice are accepted only
 * before the job starts, and some only before confirmation; confirmJob builds the frames and the
 * optional annotated reference frame; the first nextFrame call marks the job started. Each frame
 * reports back by firing a completion or error property, which propertyChange counts to track
 * progress and completion. Task monitors and the job's own listeners are notified through
 * Runnables posted with SwingUtilities.invokeLater, so those callbacks run on the Swing event
 * thread.
 */
package com.ge.med.cse.cvf.j3d.vav;

import com.ge.med.cse.cvf.j3d.utils.J3DGeomUtils;
import com.ge.med.cse.cvf.j3d.vav.ui.ObliqueBatchVc;
import com.ge.med.cse.cvf.j3d.vav.ui.RotateBatchVc;
import com.ge.med.cse.cvf.j3d.vav.ui.Rotation3DVc;
import com.ge.med.cse.cvf.saveimage.XpSaveImage;
import com.ge.med.cse.cvf.saveimage.XpSaveParameters;
import com.ge.med.cse.cvf.saveimage.XpSaveUtil;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.idc.Capable;
import com.ge.med.idc.T3DCapable;
import com.ge.med.idc.TaskMonitor;
import com.ge.med.idc.XjVolumeGeometry;
import com.ge.med.idc.XjVolumeInfo;
import com.ge.med.idc.XjVolumeModel;
import com.ge.med.jnu.JnVector3d;
import com.ge.med.terra.jami.XpVisualComponent;
import com.ge.med.terra.jami.capable.GrayScaleCapable;
import com.ge.med.terra.jami.image.XpBufferedImage;
import com.ge.med.terra.jami.j3d.J3DVolumeModel;
import com.ge.med.terra.jami.j3d.T3DViewport;
import com.ge.med.terra.tap.dm.DMException;
import com.ge.med.terra.tap.dm.DMSession;
import com.ge.med.terra.tap.util.dicom.DicomComposite;
import com.ge.med.terra.tap.util.dicom.tagValue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * Registers itself as listener on every BatchFrame it creates. The started, confirmed, aborted and
 * complete flags declared near the end decide which setters still take effect.
 */
public class VavBatchJob implements PropertyChangeListener
{
	protected final Logger logger = Logger.getLogger("com.ge.med.cse.cvf.j3d.vav");

    /**
     * Listeners of the job itself. In this class they only ever receive PROCESSING_ERROR_PROPERTY,
     * re-fired by FireErrorRunnable; BatchFrame declares its own pcs, which shadows this one
     * inside the frame.
     */
    private PropertyChangeSupport pcs = new PropertyChangeSupport(this);

	public static final String PROCESSING_ERROR_PROPERTY = "PROCESSING_ERROR_PROPERTY";

	/**
	 * Repository session used by saveFrame when the model is saving to the database; a null
	 * session makes every such save report an error.
	 */
	private DMSession outputSession = null;

	protected JnVector3d inputSliceI = null;
	protected JnVector3d inputSliceJ = null;
	protected JnVector3d inputSliceN = null;

	/**
	 * Stays null until the first saveFrame call, which creates a new instance UID; every later
	 * frame then reuses it.
	 */
	protected String seriesUID = null;
	/**
	 * -1 means no number has been chosen yet; the first saveFrame call asks XpSaveUtil for the
	 * next free series number.
	 */
	protected int seriesNum = -1;
	protected String seriesDesc = null;
	protected long seriesDate = -1;
	protected int startImageNum = 1;
	/**
	 * Running image number: nextFrame resets it to startImageNum at job start, and saveFrame
	 * increments it once per saved image, and once more for the reference frame.
	 */
	protected int imageNum = startImageNum;

	/**
	 * Reference DICOM composite read from the target volume's related composite file during
	 * confirmJob and passed to every save.
	 */
	private DicomComposite refComp = null;

	private VavBatchModel model = null;

	/**
	 * Null until confirmJob (or a rebuild in setVolumeBoundingBox); its length is the model's
	 * image count and the total work reported to monitors.
	 */
	private BatchFrame[] batchFrames = null;
	
     /**
      * Annotated reference image built by confirmJob when the model has a target viewport;
      * saveFrame saves it once, ahead of the first frame, then clears it.
      */
     private DicomComposite refFrame = null;

	// Index of the next frame to be processed
	protected int nextFrameIndex = -1;
    /**
     * Window width and level of the target viewport, captured in confirmJob; saveFrame falls back
     * to them when a frame has no windowing of its own.
     */
    private XpSaveParameters vpParams = null;

	// task monitoring, cancelation, pausing...
	private List<TaskMonitor> taskMonitors = new ArrayList<>();
	/**
	 * Frames saved and frames failed; the job becomes complete when their sum equals
	 * batchFrames.length.
	 */
	protected int numImagesProcessed = 0;
	protected int numErrors = 0;

	protected String taskName = "VAV Batch Processing";

	/**
	 * Scratch arrays reused for every frame; the BatchFrame setters copy their contents, so the
	 * frames do not share these arrays.
	 */
	private double[] tempEye= new double[3];
	private double[] tempLook= new double[3];
	private double[] tempUp= new double[3];
	private double[] tempViewClip= new double[2];


	// Create new Batch job with default Rect Model
	public VavBatchJob()
	{
		this(new VavRectPrismBatchModel());
	}
	
	public VavBatchJob(VavBatchModel model)
	{
		// The model is only referenced here; frames are not built until confirmJob.
		this.model = model;
	}

	public String getName()
	{
		return taskName;
	}

	/**
	 * Set / Get Series Parameters.
	 * 
	 * These methods should be called before beginning subseries
	 * batch processing to indicate how the series should be saved
	 */
	public synchronized void setSeriesUID(String seriesUID)
	{
		// Same guard as the other setters: once the job has started, aborted or completed, the
		// call is logged and ignored.
		if(started || aborted || complete)
		{
			logger.log(Level.INFO, "Cannot set series UID, Batch Job already started");
			return;
		}
		this.seriesUID = seriesUID;
	}

	public String getSeriesUID()
	{
		return seriesUID;
	}

	public synchronized void setSeriesNumber(int seriesNum)
	{
		if(started || aborted || complete)
		{
			logger.log(Level.INFO, "Cannot set series number, Batch Job already started");
			return;
		}
		this.seriesNum = seriesNum;
	}

	public int getSeriesNumber()
	{
		return seriesNum;
	}

	public synchronized void setStartFrameNumber(int frameNumber)
	{
		if(started || aborted || complete)
		{
			logger.log(Level.INFO, "Cannot set start frame number, Batch Job already started");
			return;
		}

		// Zero or negative values are ignored and the previous start number is kept.
		if(frameNumber > 0)
			startImageNum = frameNumber;
	}

	public synchronized int getStartFrameNumber()
	{
		return startImageNum;
	}

	public synchronized void setModel(VavBatchModel model)
	{
		if(started || aborted || complete || confirmed)
		{
			logger.log(Level.INFO, "Cannot set batch model, Batch Job already started/confirmed");
			return;
		}
		// Setting an equal model is a no-op; a different model discards the frames already built
		// and resets the frame cursor, so confirmJob must run again.
		if ( !model.equals(this.model) )
		{
            if (this.model != null)
            {
                logger.log( Level.WARNING, "Overriding model in batch job.  Information associated with " +
	                "previous model will be lost." );
            }
			this.model = model;
			batchFrames = null;
			nextFrameIndex = -1;
		}
	}

	public synchronized VavBatchModel getModel()
	{
		return model;
	}

	public void setOutputSession(DMSession session)
	{
		if(started || aborted || complete)
		{
			logger.log(Level.INFO, "Cannot set ouput session, Batch Job already started");
			return;
		}
		outputSession = session;
	}

	public DMSession getOutputSession()
	{
		return outputSession;
	}

   /**
    * The system property supplies the default for generateRefFrame; setReferenceFrame can override
    * it per job before confirmation.
    */
   private static final boolean referenceFrame = CvPropertiesManager.getBoolean("vav.referenceframe", false);
   private boolean generateRefFrame = referenceFrame;
   /**
    * When true, a failed image save is retried up to saveFrameRetryCount times and then aborts the
    * job; when false, a failed save is tried once and only counted as an error.
    */
   private static boolean exitONsaveFrameFailure = CvPropertiesManager.getBoolean("vav.batchJob.exitOnSaveFrameFailure", false);
   private static int saveFrameRetryCount = Integer.parseInt(CvPropertiesManager.getProperty("vav.batchJob.saveFrameRetryCount", "3"));
	
	/**
	 * Ignored once the job is confirmed, because the reference frame composite is built during
	 * confirmJob.
	 */
	public void setReferenceFrame(boolean refFrameOn)
	{
		if(started || aborted || complete || confirmed)
		{
			return;
		}
		this.generateRefFrame = refFrameOn;
	}

	public boolean isReferenceFrameOn()
	{
		return generateRefFrame;
	}
  
   
   /**
    * Set by confirmJob for a fit-to-volume rectangular prism model with auto edge;
    * setVolumeBoundingBox then applies the box to savedModel, a copy of the confirmed parameters,
    * and rebuilds the frames.
    */
   private boolean applyAutoEdge = false;
   private VavBatchModel savedModel = null;

	/**
	 * Returns null until the job is confirmed and after it is aborted. The first successful call
	 * starts the job and posts the task-begin notification. Each call returns the frame at the
	 * cursor when it is unprocessed, otherwise the first unprocessed frame. Null means every frame
	 * has been saved or reported as failed.
	 */
	public final synchronized BatchFrame nextFrame()
	{
		// Check preconditions
		if(isAborted())
		{                        
			logger.log(Level.INFO, "VavBatchJob.nextFrame() Job already aborted");
			return null;
		}
		if(!isConfirmed())
		{
			logger.log(Level.INFO, "VavBatchJob.nextFrame() Job not confirmed yet");
			return null;
		}
		if(batchFrames == null)
		{
			logger.log(Level.INFO, "VavBatchJob.nextFrame() no batch frames for processing");
			return null;
		}

		// Initialize job when starting
		if(!isStarted())
		{
			started = true;
			// Image numbering restarts here, so a start frame number set before start takes effect
			// even if frames were confirmed earlier.
			imageNum = startImageNum;
			nextFrameIndex = 0;
			logger.log(Level.INFO, "TID=VAV_INVOKE_LATER task begin");
            // Monitors learn the total work as the number of frames, matching the per-image units
            // sent by TaskProgressRunnable.
            SwingUtilities.invokeLater( new TaskBeginRunnable(taskName, batchFrames.length) );
		}

		// Return the next frame
		if( nextFrameIndex >= 0 && nextFrameIndex < batchFrames.length && !batchFrames[nextFrameIndex].isProcessed() )
		{
			return batchFrames[nextFrameIndex++];
		}

		// The next frame index is not usable, so find the next frame that hasnt been processed if any...
		for(int i=0; i<batchFrames.length; ++i)
			if(!batchFrames[i].isProcessed())
			{
				nextFrameIndex = i;
				return batchFrames[nextFrameIndex++];
			}
		
		return null;
	}

	public void addTaskMonitor(TaskMonitor tm)
	{
		taskMonitors.add(tm);
	}

	public void removeTaskMonitor(TaskMonitor tm)
	{
		taskMonitors.remove(tm);
	}
    
	/**
	 * Called on the event thread by TaskBeginRunnable; the other notify methods are likewise
	 * reached only through their Runnables in this class.
	 */
	protected void notifyTaskBegin(String taskName, int totalWork)
	{
		logger.log(Level.FINE,"TID=VAV_BATCH_JOB: model = " + model);
		int len = taskMonitors.size();
		for(int i=0; i<len; ++i)
		{
			TaskMonitor tm = taskMonitors.get(i);
			tm.taskBegin(taskName, totalWork);            
		}
	}

	protected void notifyTaskProgress(String taskName, int units, XpBufferedImage image)
	{
		int len = taskMonitors.size();
		for(int i=0; i<len; ++i)
		{
			TaskMonitor tm = taskMonitors.get(i);
			// Monitors of the image-generation type also receive the job and the rendered image;
			// other monitors get only the progress count.
			if(tm instanceof VavImageGenerationMonitor)
				((VavImageGenerationMonitor)tm).taskProgress(taskName, units, this, image);
			else
				tm.taskProgress(taskName,units);
		}
	}

	protected void notifyTaskDone(String taskName)
	{
		int len = taskMonitors.size();
		for (int i = 0; i < len; ++i)
		{
			TaskMonitor tm = taskMonitors.get(i);
			tm.taskDone(taskName);
		}
	}
	
    protected void notifyTaskFailed(String taskName, String reason, Exception e)
    {
	    int len = taskMonitors.size();
	    for (int i = 0; i < len; ++i)
	    {
		    TaskMonitor tm = taskMonitors.get(i);
		    tm.taskFailed(taskName, reason, e);
	    }
    }
   
	/**
	 * Receives the events fired by each BatchFrame this job created. Completed frames and failed
	 * frames are counted separately, and the job is marked complete when together they cover every
	 * frame.
	 */
	public void propertyChange(PropertyChangeEvent evt)
	{
		if(evt.getPropertyName().equals(BatchFrame.PROCESSING_COMPLETE_PROPERTY))
		{
			numImagesProcessed++;
			// saveFrame fires the completion event with the saved image as new value, which is
			// passed on to progress monitors.
			XpBufferedImage image = (XpBufferedImage)evt.getNewValue();
			SwingUtilities.invokeLater( new TaskProgressRunnable(taskName, numImagesProcessed, image) );
            // Example: with 10 frames, 8 saved and 2 failed, the eighth save makes the sum 10 and
            // the job complete. Task done is posted only when not aborted, because abortJob has
            // already posted it.
            if ((numImagesProcessed + numErrors) == batchFrames.length)
            {
	            complete = true;
	            if (!aborted)
	            {
		            SwingUtilities.invokeLater( new TaskDoneRunnable(taskName) );
	            }
            }
		}
		if(evt.getPropertyName().equals(BatchFrame.PROCESSING_ERROR_PROPERTY))
		{
			numErrors++;
			// The error is re-fired to the job's own listeners on the event thread, keeping the
			// frame's old and new values.
			SwingUtilities.invokeLater( new FireErrorRunnable(evt.getOldValue(),  evt.getNewValue()) );
			// Only in exit-on-failure mode and after abortJob; saveFrame fires an error code as
			// new value in that case, which this cast relies on, and monitors receive taskFailed
			// with the code's message.
			if(exitONsaveFrameFailure && aborted)
			{
				VavException.VavErrorCodes errorcode = (VavException.VavErrorCodes)evt.getNewValue();
				SwingUtilities.invokeLater( new TaskFailedRunnable(taskName, errorcode.getMessage(), new VavException(errorcode)));
			}
			if( (numImagesProcessed + numErrors) == batchFrames.length )
			{
				complete = true;
				if(!aborted)
				{
					SwingUtilities.invokeLater( new TaskDoneRunnable(taskName) );
				}
			}
		}
	}
	
	/**
	 * Captures the task name and total work when posted, so monitors see the values of that moment
	 * even if the job changes later.
	 */
	protected class TaskBeginRunnable implements Runnable
	{
		String taskName = "";
		int units = 0;
		public TaskBeginRunnable(String taskName, int units)
		{
			this.taskName = taskName;
			this.units = units;
		}
		public void run()
		{
			logger.log(Level.INFO, "TID=VAV_INVOKE_LATER end");
			notifyTaskBegin(taskName, units);
	    }
    }
	
	protected class TaskProgressRunnable implements Runnable
	{
		String taskName = "";
		int units = 0;
		XpBufferedImage image = null;

		public TaskProgressRunnable(String taskName, int units, XpBufferedImage image)
		{
			this.taskName = taskName;
			this.units = units;
			this.image = image;
		}
		public void run()
		{
			notifyTaskProgress(taskName, units, image);
		}
	}

	/**
	 * Re-fires a frame's error through the job's own PropertyChangeSupport under the job's
	 * property name.
	 */
	protected class FireErrorRunnable implements Runnable
	{
		Object oldValue = null;
		Object newValue = null;
		
		public FireErrorRunnable(Object oldValue, Object newValue)
		{
			this.oldValue = oldValue;
			this.newValue = newValue;
		}
		public void run()
		{
			pcs.firePropertyChange(PROCESSING_ERROR_PROPERTY, oldValue, newValue);
		}
	}
    protected class TaskFailedRunnable implements Runnable
    {
	    String taskName = "";
	    Exception exe = null;
	    String reason = "";
	    public TaskFailedRunnable(String taskName, String reasn, Exception e)
	    {
		    this.taskName = taskName;
		    this.exe = e;
		    this.reason = reasn;
	    }

	    public void run()
	    {
		    notifyTaskFailed(taskName, reason, exe);
	    }
    }
	protected class TaskDoneRunnable implements Runnable
	{
		String taskName = "";
		public TaskDoneRunnable(String taskName)
		{
			this.taskName = taskName;
		}
		public void run()
		{
			notifyTaskDone(taskName);
	    }
    }
	
	public synchronized int getNumFrames()
	{
		// Zero before confirmJob has built the frames.
		if(null == batchFrames)
			return 0;
		else
			return batchFrames.length;
	}
	
	public int getNumFramesProcessed()
	{
		return numImagesProcessed;
	}

	/**
	 * Aborting a job calls TaskBegin on all monitors if no frames were created yet, to reset
	 * the progress bar.  Then it will call taskDone, which indicates that the batch job is complete.
	 */
	public boolean abortJob()
	{
		// Returns false and posts nothing when the job is already complete or aborted.
		if(!isComplete() && !isAborted())
		{
			aborted = true;
			
			// Reset progress bar by calling taskBegin on all monitors with the model's number of images.
			if ( batchFrames == null )
                 SwingUtilities.invokeLater( new TaskBeginRunnable(taskName, ((null != model) ? model.getNumImages():1)) );

			// Indicate that we are done with this batch job
			SwingUtilities.invokeLater( new TaskDoneRunnable(taskName) );            

			return true;
		}
		return false;
	}

	// Pausing only sets a flag that can be queried through isPaused()
	private boolean paused = false;

	/**
	 * Has no effect before start or after abort or completion; frame production itself is not
	 * stopped here.
	 */
	public void pauseJob()
	{
		if(isStarted() && !isAborted() && !isComplete() )
			paused = true;
	}

	public void resumeJob()
	{
		if(isStarted() && paused)
			paused = false;
	}

	private boolean confirmed = false;
	/**
	 * Overhead factor applied by reserveSpace to the estimated output size.
	 */
	private static final double mfactor = 1.2;
    
	/**
	 * Builds the batch frames and, when the model has a target viewport, the window parameters and
	 * the annotated reference frame; it also reads the reference composite. Does nothing once the
	 * job has started, aborted or completed, or when no model is set. confirmed is set only at the
	 * end, so nextFrame returns null until all of this has run.
	 */
	public void confirmJob()
	{
		if(isStarted() || isAborted() || isComplete() )
		{
			return;
		}

		if(model == null)
		{
			logger.log(Level.INFO, "VavBatchJob.confirmJob() ....aborted model not set, job cannot be confirmed");
			return;
		}
		
		// With fit to volume and auto edge, keep a copy of the model so the bounding box can be applied later.
		if(model instanceof VavRectPrismBatchModel && model.getFitToVolume() && model.isAutoEdgeEnabled())
		{
			logger.log(Level.INFO, " VavBatchJob confirmJob : Enable Auto edge ");
			applyAutoEdge = true;
			VavRectPrismBatchModel batchModel = (VavRectPrismBatchModel)model;
			
			if(savedModel == null)
				savedModel = new VavRectPrismBatchModel();
			batchModel.copyModelParams((VavRectPrismBatchModel)savedModel);
		}
		createBatchFramesFromModel(model);
        
          // Generate the reference frame reference composite attribute values.
           T3DViewport port = getModel().getTargetPort();
           
           // Generate the reference parameters
           if ( port != null )
           {
               vpParams = new XpSaveParameters();
               double max = getModel().getTargetPort().getWinMax();
               double min = getModel().getTargetPort().getWinMin();
               vpParams.defaultWindowWidthLevel = new double[2];
               // Width is the range and level is the midpoint: for min -160 and max 240, width is
               // 400 and level is 40.
               vpParams.defaultWindowWidthLevel[0] = max - min;
               vpParams.defaultWindowWidthLevel[1] = ((max + min)/2.0);
               
               XpSaveParameters refParams = new XpSaveParameters();

               // Update image thickness.
               double[] viewClip = new double[2];
               port.getViewClip(viewClip);
               // Slab thickness is the distance between the two view clip offsets, e.g. clip
               // [-1.5, 1.5] gives 3.
               double thickness = Math.abs(viewClip[0] - viewClip[1]);
               String renderStyle = port.getRenderStyle();

               double minThickness = Math.abs(J3DGeomUtils.getMinSliceThickness(port.getVolume(), port.getLookPoint(null), port.getEyePoint(null),false));
               // A slab within 0.0001 of the thinnest slice counts as a thin reformat, so it is
               // snapped to that minimum.
               if ( (thickness - minThickness) < 0.0001 )
               {
                    thickness = minThickness;

                    // If no reformat style is set, render as REFORMAT.TC
                    if ( !"REFORMAT".equals(renderStyle) && !"REFORMAT.TC".equals(renderStyle) && !"REFORMAT.NN".equals(renderStyle))
                        renderStyle = "REFORMAT.TC";
               }
               refParams.imageThickness = thickness;

               refParams.renderStyle = renderStyle;
               refParams.defaultWindowWidthLevel = new double[2];
               refParams.defaultWindowWidthLevel[0] = vpParams.defaultWindowWidthLevel[0];
               refParams.defaultWindowWidthLevel[1] = vpParams.defaultWindowWidthLevel[1];
               refParams.sliceSpacing = -1.0;

               // Paint batch vc to image
              BufferedImage img = (BufferedImage) ((XpBufferedImage) port.getFrame()).getPixelData();
              BufferedImage batchvc_img = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_USHORT_GRAY);
              Graphics g = batchvc_img.getGraphics();
              XpVisualComponent  batchvc = getBatchVC(port.getT3DComponent());
              if ( batchvc != null )
              {
                  if (batchvc instanceof GrayScaleCapable)
                     ((GrayScaleCapable) batchvc).setGrayScaleMode(true);
                  batchvc.paint(g);
                  if ( batchvc instanceof GrayScaleCapable )
                       ((GrayScaleCapable) batchvc).setGrayScaleMode(false);
              }

              short[] imglayer = null;
              short[] imglayer_stored = null;
              // Blend images
              try {
              // The cast requires the viewport frame to use an unsigned-short buffer; otherwise
              // the exception is logged and the reference composite is still created from the
              // frame without the overlay.
              imglayer = ((DataBufferUShort)img.getRaster().getDataBuffer()).getData();
               imglayer_stored=new short[imglayer.length];
              for(int i=0;i<imglayer.length; i++)
                       imglayer_stored[i] = imglayer[i];
              short[] gxlayer = ((DataBufferUShort)batchvc_img.getRaster().getDataBuffer()).getData();

              for(int i=0; i< imglayer.length; i++)
              {
                      // Every pixel where the overlay painted anything is set to 0x7FFF, and the
                      // pixel one row below to 0x8000. Once the pixel below would fall past the
                      // last row, the whole scan stops. Example: for a 512×512 frame, a painted
                      // pixel at 261700 gives 262212, at least 262144, so blending ends there.
                      int pixval = gxlayer[i] & 0xFFFF;
                      double w = pixval / 65536.0;
                      if ( w > 0 )
                           {
                           imglayer[i] = (short)0x7FFF;
                           int curL=  i + img.getWidth();
                           if(curL >= imglayer.length)
                                    break;
                           imglayer[i + img.getWidth()] = (short)0x8000;
                           }
             }
 
              } catch(Exception ex)
              {
                     String msg = "Exception during Reference image creation. \n " + ex.getMessage();
                     logger.log(Level.WARNING, "{0} SEV6 "+msg, "TID=VAV_BATCH_PROTOCOL");
              }

              // The composite is created while the blended pixels are in the frame's buffer; the
              // copy saved earlier is then written back so the viewport frame is unchanged.
              refParams.image = port.getFrame();
              refFrame = XpSaveUtil.createComposite(port, refParams);
              // Restore the original pixels of the viewport frame
              if(imglayer != null && imglayer_stored != null)
              for(int i=0;i<imglayer.length; i++)
                      imglayer[i] = imglayer_stored[i];
                     
           }
           
           // Read the reference composite from the target volume's related composite file.
            if ( refComp == null )
           {
               XjVolumeInfo volInfo = (XjVolumeInfo)model.getTargetVolume();
               if (volInfo != null)
               {
                   FileInputStream fis = null;
                   try
                   {
                       // Reading the input volume into DicomComposite
                       fis = new FileInputStream(volInfo.getRelatedComposite());
                       refComp = new DicomComposite();
                       refComp.read(fis);
                   }
                   catch (DMException ex) {
                       logger.log(Level.WARNING, "Exception while reading the reference composite", ex);
                       ex.printStackTrace();
		   } catch (FileNotFoundException e)
                   {
                       logger.log(Level.WARNING, "Exception while reading the reference composite", e);
                       e.printStackTrace();
                   }
                   finally
                   {
                       if (null != fis)
                       {
                           try
                           {
                              fis.close();
                              fis = null;
                           }
                           catch (IOException e)
                           {
                               logger.log(Level.INFO, "Exception while closing the reference composite file", e);
                               e.printStackTrace();
                           }
                       }

                   }
			   }
               }
           confirmed = true;
	}
	
	/**
	 * Creates one frame per model image with the slice camera from the model. Thickness and render
	 * style are settled once, from frame 0, and then applied to every frame. Each frame gets this
	 * job registered as listener for both processing properties.
	 */
	private void createBatchFramesFromModel(VavBatchModel batchmodel)
	{

		double frameThk = batchmodel.getThickness();
		String rstyle = batchmodel.getRenderStyle();

    	double ww = batchmodel.getWindowWidth();
    	double wl = batchmodel.getWindowLevel();

		batchFrames = new BatchFrame[batchmodel.getNumImages()];
		for(int i=0; i<batchFrames.length; ++i)
		{
			batchFrames[i] = new BatchFrame();

			batchFrames[i].setCamera(batchmodel.getSliceEyePoint(i, tempEye),
			                         batchmodel.getSliceLookPoint(i, tempLook),
									 batchmodel.getSliceUp(i, tempUp));
			// Only rectangular prism models supply an actual look point; other frames fall back to
			// their camera look point in getActualLookPoint.
			if(batchmodel instanceof VavRectPrismBatchModel) {
				batchFrames[i].setActualLookPoint(((VavRectPrismBatchModel) batchmodel).getActualSliceLookPoint(i, tempLook));
				batchFrames[i].setSpacing(((VavRectPrismBatchModel) batchmodel).getSpacing());
			} else if(batchmodel instanceof VavLoopModel) {
				batchFrames[i].setSpacing(((VavLoopModel)batchmodel).getSpacing());
			}
			
			if(i == 0)
			{
			     // Full-body styles use the largest slice thickness of the volume along the view
			     // direction.
			     boolean is3drfmt = "FULLBODY_AVERAGE".equals(rstyle)             
									||  "FULLBODY_MINIP".equals(rstyle)
									||  "FULLBODY_MIP".equals(rstyle);
                  XjVolumeGeometry volGeom = batchmodel.getTargetVolume();

				  if(is3drfmt)
				  {
				  	frameThk = J3DGeomUtils.getMaxSliceThickness(volGeom, batchFrames[i].getLookPoint(null), batchFrames[i].getEyePoint(null));
                    System.out.println("Image thickness " + frameThk);
                  }
                  else
                  {
					// Thin or reformat slabs use the minimum slice thickness.
					double minThk = J3DGeomUtils.getMinSliceThickness(volGeom, batchFrames[i].getLookPoint(null), batchFrames[i].getEyePoint(null));
					// A thickness within 0.0001 of the thinnest slice, or any REFORMAT style, is
					// snapped to the minimum thickness. Any reformat variant other than REFORMAT
					// and REFORMAT.TC, e.g. REFORMAT.NN, is replaced according to the default
					// rendering quality.
					if ( ((frameThk - minThk) < 0.0001) ||  rstyle.startsWith("REFORMAT") )
					{
						frameThk = minThk;

						// If no plain reformat style is set, pick one from the default rendering quality
						if ( !"REFORMAT".equals(rstyle) && !"REFORMAT.TC".equals(rstyle) )
						{
							rstyle = (VVBatchProtocol.defaultRenderingQuality() == 2) ? "REFORMAT.TC" : "REFORMAT";
						}
					}
                    
                    System.out.println("Image thickness " + frameThk);
                    System.out.println("Image render style " + rstyle);
				  }			      			    			        
			}
			batchFrames[i].setViewHeight(batchmodel.getFov());
			// The slab is centred on the look point: thickness 3 gives view clip offsets [-1.5,
			// 1.5], and saveFrame turns these back into an image thickness of 3.
			double halfThickness = frameThk/2.0;
			tempViewClip[0] = -halfThickness;
			tempViewClip[1] = halfThickness;
			batchFrames[i].setViewClip(tempViewClip);
			batchFrames[i].setInverted(batchmodel.isInverted());
			batchFrames[i].setWidth(batchmodel.getPixelDimension().width);
			batchFrames[i].setHeight(batchmodel.getPixelDimension().height);
			batchFrames[i].setRenderStyle(rstyle);
			batchFrames[i].setInverted(batchmodel.inverted);
			// With a window width of zero or less, the frame's windowing stays [0, 0], and
			// saveFrame chooses the windowing from the viewport or modality instead.
			if(ww > 0.0)
				batchFrames[i].setWindowing(ww, wl);           // Only set WW/WL if user explicitly sets these.

			batchFrames[i].addPropertyChangeListener(BatchFrame.PROCESSING_COMPLETE_PROPERTY, this);
			batchFrames[i].addPropertyChangeListener(BatchFrame.PROCESSING_ERROR_PROPERTY, this);
		}
		// A null series description becomes "Reformatted", and the task name shown to monitors is
		// derived from it.
		seriesDesc = (batchmodel.getSeriesDescription()==null) ? "Reformatted" : batchmodel.getSeriesDescription();

		taskName = "VAV " + seriesDesc;
	}
		
	/**
	 * Apply the bounding box to the model. If the job was confirmed with auto edge,
	 * the batch frames are rebuilt from the saved model.
	 * 
	 * @param volModel
	 * @param boundingBox
	 */
	protected void setVolumeBoundingBox(XjVolumeModel volModel, XjVolumeGeometry boundingBox)
	{
		if(null == boundingBox)
			return;
		if(isStarted() || isAborted() || isComplete())
		{
			logger.log(Level.INFO, "VavBatchJob: Job is already processed or aborted, so cannot apply bounding box");
			return;
		}
		
		if(!isConfirmed() && model != null && model instanceof VavRectPrismBatchModel)
		{
			logger.log(Level.INFO, "VavBatchJob.setVolumeBoundingBox() .... job not confirmed yet");
			VavRectPrismBatchModel batchModel = (VavRectPrismBatchModel) model;
			logger.log(Level.INFO, "VavBatchJob.setVolumeBoundingBox() ....Before Bounding box constraint applied  : Model values are \n"
				+ "Description: " + batchModel.getSeriesDescription() + "\n" + "Fit to Volume " + batchModel.getFitToVolume() + "\n"
				+ "Auto Edge : " + batchModel.isAutoEdgeEnabled() + "\n" + "NumberOfViews: " + batchModel.getNumImages() + "\n"
				+ "FieldOfView: " + batchModel.getFov() + "\n" + "spacing: " + batchModel.getSpacing() + "\n"
				+ "thickness: " + batchModel.getThickness() + "\n" + "Center : " + batchModel.getCenter() + "\n" + "vectorX: "
				+ batchModel.getNormal() + "\n" + "renderMode: " + batchModel.getRenderStyle() + "\n");

			batchModel.setBoundingBox(boundingBox);
			logger.log(Level.INFO, "VavBatchJob.setVolumeBoundingBox() ....After Bounding box constraint applied  : Model values are \n"
				+ "Description: " + batchModel.getSeriesDescription() + "\n" + "Fit to Volume " + batchModel.getFitToVolume() + "\n"
				+ "Auto Edge : " + batchModel.isAutoEdgeEnabled() + "\n" + "NumberOfViews: " + batchModel.getNumImages() + "\n"
				+ "FieldOfView: " + batchModel.getFov() + "\n" + "spacing: " + batchModel.getSpacing() + "\n"
				+ "thickness: " + batchModel.getThickness() + "\n" + "Center : " + batchModel.getCenter() + "\n" + "vectorX: "
				+ batchModel.getNormal() + "\n" + "renderMode: " + batchModel.getRenderStyle() + "\n");
		}
		else if(applyAutoEdge && null != savedModel && savedModel instanceof VavRectPrismBatchModel && volModel != null)
		{
			logger.log(Level.INFO, "VavBatchJob.setVolumeBoundingBox() ....job confirmed, need to apply auto edge and update job batch frames");
			VavRectPrismBatchModel batchModel = ((VavRectPrismBatchModel)savedModel);

			batchModel.setTarget(volModel);
			logger.log(Level.INFO, "VavBatchJob.updateJobAndReConfirm() ....Before bounding box constraint applied  : Model values are \n"
				+ "Description: " + batchModel.getSeriesDescription() + "\n" + "Fit to Volume " + batchModel.getFitToVolume() + "\n"
				+ "Auto Edge : " + batchModel.isAutoEdgeEnabled() + "\n" + "NumberOfViews: " + batchModel.getNumImages() + "\n"
				+ "FieldOfView: " + batchModel.getFov() + "\n" + "spacing: " + batchModel.getSpacing() + "\n"
				+ "thickness: " + batchModel.getThickness() + "\n" + "Center : " + batchModel.getCenter() + "\n" + "vectorX: "
				+ batchModel.getNormal() + "\n" + "renderMode: " + batchModel.getRenderStyle() + "\n");
	
			batchModel.setBoundingBox(boundingBox);
			logger.log(Level.INFO, "VavBatchJob.updateJobAndReConfirm() ....After bounding box constraint applied  : Model values are \n"
				+ "Description: " + batchModel.getSeriesDescription() + "\n" + "Fit to Volume " + batchModel.getFitToVolume() + "\n"
				+ "Auto Edge : " + batchModel.isAutoEdgeEnabled() + "\n" + "NumberOfViews: " + batchModel.getNumImages() + "\n"
				+ "FieldOfView: " + batchModel.getFov() + "\n" + "spacing: " + batchModel.getSpacing() + "\n"
				+ "thickness: " + batchModel.getThickness() + "\n" + "Center : " + batchModel.getCenter() + "\n" + "vectorX: "
				+ batchModel.getNormal() + "\n" + "renderMode: " + batchModel.getRenderStyle() + "\n");
	
			// The rebuild also replaces the frame array, so frames handed out earlier are no
			// longer the ones counted by the job.
			createBatchFramesFromModel(batchModel);
			model = batchModel;
		}
	}

	/**
	 * Searches only the direct children of the viewport component and returns the first one of the
	 * three batch visual component types, or null.
	 */
	private XpVisualComponent getBatchVC(Container comp)
	{
		Component[] children = comp.getComponents() ;
		for(int i=0; i<children.length; ++i)
		{
			if ((children[i] instanceof ObliqueBatchVc) || (children[i] instanceof RotateBatchVc) 
			|| (children[i] instanceof Rotation3DVc))
			    return (XpVisualComponent) children[i];
		}

		// If here, did not find the batch vc
		return null;
	}
	
	
	public boolean isAborted()
	{
		return aborted;
	}

	public boolean isComplete()
	{
		return complete;
	}

	public boolean isStarted()
	{
		return started;
	}

	public boolean isPaused()
	{
		return paused;
	}

	public boolean isConfirmed()
	{
		
		return confirmed;
	}

	// Control flags...
	private boolean aborted = false;
	private boolean started = false;
	private boolean complete = false;
	private static boolean debugTrace = CvPropertiesManager.getProperty("vav.debug_trace")!=null; // Print debug info to stderr

	//////////////////////////
	// VavBatchJob.BatchFrame  
	//////////////////////////
	public class BatchFrame implements T3DCapable
	{
		/**
		 * Stays null unless a rectangular prism model provides it.
		 */
		private double[] actuallookPoint = null;
		private double[] lookPoint= new double[3];
		private double[] eyePoint= new double[3];
		private double[] upVector= new double[3];
		private double fov = 0.0;
		private double[] clipOffsets= new double[2];
		private int pixWidth = 512;
		private int pixHeight = 512;
		private boolean inverted = false;
		/**
		 * Same choice as createBatchFramesFromModel makes for plain reformat slabs: REFORMAT.TC
		 * when the default rendering quality is 2, otherwise REFORMAT.
		 */
		private String renderStyle = (VVBatchProtocol.defaultRenderingQuality() == 2) ? "REFORMAT.TC" : "REFORMAT"; // Default style depends on the configured rendering quality.
		private double spacing = 0.0;
		/**
		 * [0] is window width and [1] window level; a width of zero means none was set.
		 */
		private double[] wwwl = new double[2];
		/**
		 * Property table attached to the saved image, holding level and width under the two keys
		 * below.
		 */
		private Map valueMap = new HashMap();
		private String wlKey = "40,4176";
		private String wwKey = "40,4177";

		/**
		 * Set before any save or error report, so nextFrame never hands the frame out again, even
		 * when saving fails.
		 */
		private boolean processed = false;
		public boolean isProcessed()
		{
			return processed;
		}

		/**
		 * Builds save parameters from this frame and the job's shared series state and saves the
		 * image. If a reference frame is pending, it is saved first with the current image number.
		 * Ends by firing exactly one completion or error event to the job. In the early-return
		 * error paths the image is not saved.
		 */
		public void saveFrame(XpBufferedImage image, XjVolumeModel volModel)
		{
			logger.finer("Saving frame: " + seriesDesc + " (" + batchFrames.length + ")");
			processed = true;
			try
			{
				XjVolumeInfo volinfo = volModel.getVolume();
				XpSaveParameters params = new XpSaveParameters();
				params.image = image;
				
				// Image thickness is recovered from the clip offsets set in
				// createBatchFramesFromModel.
				params.imageThickness = Math.abs(clipOffsets[1] - clipOffsets[0]);
				params.sliceSpacing = getSpacing();
				params.renderStyle = getRenderStyle();
				
				String modality_ = null;
				if(volinfo != null)
				{
				    // A volume without info leaves modality_ null, which skips the modality-based
				    // windowing below.
				    modality_ = volinfo.getValue(8, 96).toString();
				}
				// Window level width values
				double wwwl[] = getWindowing();
				// Windowing priority: the frame's own window when its width is positive. Next, if
				// there is no target viewport, the modality: CT on a J3D volume takes the volume's
				// initial window, MR sets none. Otherwise the viewport window captured in
				// confirmJob.
				if( getWindowing() != null && wwwl[0] > 0.0 )
				{
				    params.defaultWindowWidthLevel = new double[2];
				    params.defaultWindowWidthLevel[0] = wwwl[0];
				    params.defaultWindowWidthLevel[1] = wwwl[1];
				}
				
				else if((VavBatchJob.this.getModel().getTargetPort()) == null &&
						modality_ != null && !modality_.equals(""))
				   {
				       if ((modality_.equalsIgnoreCase("CT")))
				       {
						if(volModel instanceof J3DVolumeModel)
						{
							params.defaultWindowWidthLevel = new double[2];
							params.defaultWindowWidthLevel[0] = ((J3DVolumeModel)volModel).j_vol.initWW;
							params.defaultWindowWidthLevel[1] = ((J3DVolumeModel)volModel).j_vol.initWL;
						}
				       }
				       else if((modality_.equalsIgnoreCase("MR")))
				       {
				           params.defaultWindowWidthLevel =null;
				       }
				       
				}
				else
				{
				    params.defaultWindowWidthLevel = new double[2]; 
				    params.defaultWindowWidthLevel[0]   = vpParams.defaultWindowWidthLevel[0];
				    params.defaultWindowWidthLevel[1]   = vpParams.defaultWindowWidthLevel[1];
				}
				
				params.grayScaleInverted = isInverted();
				// The series number is chosen once and stored on the job, so all frames of the job
				// share it. CT volumes use the CT-specific numbering.
				if(VavBatchJob.this.seriesNum < 0)
				{
                  XjVolumeInfo dicomRef = volModel.getVolume();
                  if((modality_.equalsIgnoreCase("CT")))
                      VavBatchJob.this.seriesNum = XpSaveUtil.nextSeriesNumberCT(dicomRef, outputSession);
                  else                    
                      VavBatchJob.this.seriesNum = XpSaveUtil.nextSeriesNumber(dicomRef, outputSession);
                  
				}
				params.seriesNum = VavBatchJob.this.seriesNum;

				params.seriesDescription = VavBatchJob.this.seriesDesc;
				// Post-increment: this frame takes the current number and the counter moves on for
				// the next save.
				params.imageNum = VavBatchJob.this.imageNum++;


				if( VavBatchJob.this.seriesUID == null )
					VavBatchJob.this.seriesUID = XpSaveUtil.newInstanceUid();
				params.seriesUID = VavBatchJob.this.seriesUID;
				
				// The reference frame receives the series description, UID and numbers of the
				// first saved image. Its referenced SOP instance UID is the series UID followed by
				// ".1".
				if(generateRefFrame && VavBatchJob.this.refFrame != null )
				{
                       // (0008,103E) series description
                       int group = 8;
                       int element = 4158;
                       VavBatchJob.this.refFrame.setValue(group, element, params.seriesDescription);
                       // (0020,000E) series instance UID
                       group = 32;
                       element = 14;
                       VavBatchJob.this.refFrame.setValue(group, element, params.seriesUID );
                       
                       // (0020,0011) series number
                       group = 32;
                       element = 17;
                       VavBatchJob.this.refFrame.setValue(group, element, "" + params.seriesNum );
                       
                       // (0020,0013) instance number
                       group = 32;
                       element = 19;
                       VavBatchJob.this.refFrame.setValue(group, element, "" + params.imageNum );
                       
                       // (0040,0253) performed procedure step id
                       group = 64;
                       element = 595;
                       VavBatchJob.this.refFrame.setValue(group, element, "" + params.seriesNum );
                       
                       // (0008,1111) sequence holding a (0008,1155) referenced SOP instance UID
                       group = 8;
			element = 4369;
			tagValue[] tvs = new tagValue[1];
			tvs[0] = new tagValue(8, 4437);
			tvs[0].value = params.seriesUID + ".1";
			XpSaveUtil.updateSequence(VavBatchJob.this.refFrame, group, element, 0, tvs);
                       
                       if(VavBatchJob.this.isSavingToDB())
                       {
                           if ( outputSession == null )
                           {
                               String msg = "Error during image save (output repository session is null).";
                               logger.log(Level.SEVERE, "{0} SEV6 " + msg, "TID=VAV_BATCH_SAVE");
                               pcs.firePropertyChange(PROCESSING_ERROR_PROPERTY, null, null);
                               return;
                           }
                           
                           XpSaveImage save = new XpSaveImage();
                           save.setOutputSession(outputSession);
                           save.setReferenceDicomComposite(refComp);

                           XpSaveImage.SaveType stype = (VavBatchJob.this.isSavingToDB()) ?
                                   XpSaveImage.SaveType.SaveToDB : XpSaveImage.SaveType.SaveToFile;
                           boolean saveStatus = save.saveImage(stype, VavBatchJob.this.refFrame);
                           if(debugTrace)
                             System.err.println("BatchFrame.saveFrame() reference frame save to db status : " + saveStatus);

                           if(!saveStatus)
                           {
                               String msg = "Error during reference image save";
                               logger.log(Level.SEVERE,"{0} SEV6 "+msg, new Object[]{"TID=VAV_BATCH_SAVE"});
                           }
                       }
                       else
                       {
                           String msg = "Error during reference image save (output repository session is null).";
                           logger.log(Level.SEVERE, "{0} SEV6 " + msg, "TID=VAV_BATCH_SAVE");
                       }
                       
                       // Clearing both fields means the reference frame is saved at most once per
                       // job.
                       generateRefFrame = false;
                       VavBatchJob.this.refFrame = null;

                       // The reference frame took the previous image number, so this frame gets the next one
                       params.imageNum = VavBatchJob.this.imageNum++;
				}

                if(debugTrace)
                	System.err.println("BatchFrame.saveFrame() saving to db : " + VavBatchJob.this.isSavingToDB());

				// When the model is not saving to the database, no image is written here and the
				// frame goes straight to the property table and the completion event.
				if(VavBatchJob.this.isSavingToDB())
				{
					// Save the DICOM file to the given session
					if ( outputSession == null )
					{
						String msg = "Error during image save (output repository session is null).";
						logger.log(Level.SEVERE,"{0} SEV6 "+msg, "TID=VAV_BATCH_SAVE");
						pcs.firePropertyChange(PROCESSING_ERROR_PROPERTY, null, null);
						return;						
					}

					boolean saveStatus = false;
					int saveFrameRetry = 0;

					// If exitONsaveFrameFailure is false, the count drops to 1 after the first
					// attempt, so the loop ends after one try. Because the field is static, that
					// value stays for later frames and jobs. If it is true, the save is tried up
					// to the configured count, 3 by default.
					while(!saveStatus && saveFrameRetry != saveFrameRetryCount )
					{
						saveStatus = XpSaveUtil.saveFrame(VavBatchJob.this.isSavingToDB(), false, refComp, params, outputSession);
						saveFrameRetry++;
						if (!exitONsaveFrameFailure)
							saveFrameRetryCount = 1;
					}

                    if(debugTrace)
                       System.err.println("BatchFrame.saveFrame() saving to db status : " + saveStatus);

					// Abort comes before the error event, so propertyChange sees the job aborted
					// and posts taskFailed with this error code.
					if( !saveStatus && exitONsaveFrameFailure )
					{
						abortJob();
						String msg = "Error during dicom image save";
						logger.log(Level.SEVERE,"{0} SEV6 "+msg, new Object[]{"TID=VAV_BATCH_SAVE"});
						pcs.firePropertyChange(PROCESSING_ERROR_PROPERTY, null, VavException.VavErrorCodes.VAV_BATCH_IMAGE_SAVE_FAILED);
						return;
					}
					if( !saveStatus )
					{
						String msg = "Error during dicom image save";
						logger.log(Level.SEVERE,"{0} SEV6 "+msg, new Object[]{"TID=VAV_BATCH_SAVE"});
						pcs.firePropertyChange(PROCESSING_ERROR_PROPERTY, null, VavException.VavErrorCodes.VAV_BATCH_IMAGE_SAVE_FAILED);
						return;
					}
				}

				// Level and width used for the save are also attached to the image under the two
				// keys, so progress monitors receiving the image can read them.
				if( params.defaultWindowWidthLevel != null && params.defaultWindowWidthLevel.length > 0 ) {
					valueMap.put(wlKey, params.defaultWindowWidthLevel[1]);
					valueMap.put(wwKey, params.defaultWindowWidthLevel[0]);
					image.setPropertyTable(valueMap);
				}
				pcs.firePropertyChange(PROCESSING_COMPLETE_PROPERTY, null, image);
			}

			catch(Exception ex)
			{
				if(debugTrace)
				    ex.printStackTrace();

                String msg = "Error during dicom image save: " + ex.getMessage();
				logger.log(Level.SEVERE,"{0} SEV6 "+msg, new Object[]{"TID=VAV_BATCH_SAVE", ex});
				pcs.firePropertyChange(PROCESSING_ERROR_PROPERTY, null, ex);
			}
		}

		private XpVisualComponent getBatchVC(Container comp)
		{
			Component[] children = comp.getComponents() ;
			for(int i=0; i<children.length; ++i)
			{
				if ((children[i] instanceof ObliqueBatchVc) || (children[i] instanceof RotateBatchVc) 
				|| (children[i] instanceof Rotation3DVc))
				    return (XpVisualComponent) children[i];
			}

			// If here, did not find the batch vc
			return null;
		}

		/**
		 * Used when a frame could not be rendered: marks it processed and fires an error event, so
		 * the job counts it toward completion.
		 */
		public void reportProcessingError(Exception ex)
		{
			if(debugTrace)
			    ex.printStackTrace();
			
            String msg = "Reporting frame processing error: " + ex.getMessage();
			logger.log(Level.FINE,msg);
			processed = true;
			pcs.firePropertyChange(PROCESSING_ERROR_PROPERTY, null, ex);
		}

		public void setWidth(int width)
		{
			pixWidth = width;
		}

		public int getWidth()
		{
			return pixWidth;
		}

		public void setHeight(int height)
		{
			pixHeight = height;
		}

		public int getHeight()
		{
			return pixHeight;
		}

		/**
		 * Only camera, size and style are provided; world bounds are not.
		 */
		public void getWorldBounds(double[] ulc, double[] xside, double[] yside, double[] zside)
		{
			throw new UnsupportedOperationException("getWorldBounds method not supported.");
		}

		public void setLookPoint(double[] point)
		{
			System.arraycopy(point, 0, lookPoint, 0, 3);
		}

		/**
		 * Fills the caller's array when one is given, otherwise allocates one, so callers can
		 * avoid allocation by passing a reusable array; the other getters follow the same pattern.
		 */
		public double[] getLookPoint(double[] look_pt)
		{
			if (look_pt == null)
				look_pt= new double[3];
			System.arraycopy(lookPoint, 0, look_pt, 0, 3);
			return look_pt;
		}

		public void setActualLookPoint(double[] point)
		{
			if(null == actuallookPoint)
				actuallookPoint = new double[3];
			System.arraycopy(point, 0, actuallookPoint, 0, 3);
		}

		/**
		 * Returns the actual look point when a rectangular prism model supplied one, otherwise the
		 * camera look point.
		 */
		public double[] getActualLookPoint(double[] look_pt)
		{
			if (look_pt == null)
				look_pt= new double[3];
			if(null == actuallookPoint) {
				System.arraycopy(lookPoint, 0, look_pt, 0, 3);
			} else {
				System.arraycopy(actuallookPoint, 0, look_pt, 0, 3);
			}
			return look_pt;
		}

		public void setEyePoint(double[] point)
		{
			System.arraycopy(point, 0, eyePoint, 0, 3);
		}

		public double[] getEyePoint(double[] eye_pt)
		{
			if (eye_pt == null)
				eye_pt= new double[3];
			System.arraycopy(eyePoint, 0, eye_pt, 0, 3);
			return eye_pt;
		}

		public void setUp(double[] vec)
		{
			System.arraycopy(vec, 0, upVector, 0, 3);
		}

		public double[] getUp(double[] up_vect)
		{
			if (up_vect == null)
				up_vect= new double[3];
			System.arraycopy(upVector, 0, up_vect, 0, 3);
			return up_vect;
		}

		/**
		 * Each part is copied into this frame's own arrays, so the caller may reuse its arrays
		 * afterwards.
		 */
		public void setCamera(double[] eyepoint, double[] lookpoint, double[] up)
		{
			setEyePoint(eyepoint);
			setLookPoint(lookpoint);
			setUp(up);
		}

		public void setViewHeight(double height)
		{
			fov = height;
		}

		public double getViewHeight()
		{
			return fov;
		}

		public void setAspectRatio(double aspect)
		{
			throw new UnsupportedOperationException("setAspectRatio method not supported.  Aspect Ratio is always 1.");
		}

		public double getAspectRatio()
		{
			// Frames are always square in aspect, and setAspectRatio rejects changes.
			return 1.0;
		}

		/**
		 * Only the first two entries are copied: near and far offsets from the look point.
		 */
		public void setViewClip(double[] clipOffsets)
		{
			System.arraycopy(clipOffsets, 0, this.clipOffsets, 0, 2);
		}

		public double[] getViewClip(double[] viewClip)
		{
			if (viewClip == null)
				viewClip = new double[2];
			System.arraycopy(clipOffsets, 0, viewClip, 0, 2);
			return viewClip;
		}

		public String getRenderStyle()
		{
			return renderStyle;
		}

		public void setRenderStyle(String renderStyle)
		{
			this.renderStyle = renderStyle;
		}


		public void setPerspective(boolean b)
		{
			throw new UnsupportedOperationException("setPerspective method not supported.  Perspective is always false.");
		}

		public boolean isPerspective()
		{
			return false;
		}


		public void setInverted(boolean invert)
		{
			inverted = invert;
		}

		public boolean isInverted()
		{
			return inverted;
		}

		public void setSpacing(double spc)
		{
			spacing = spc;
		}

		public double getSpacing()
		{
			return spacing;
		}

		public void setWindowing(double ww, double wl)
		{
			wwwl[0] = ww;
			wwwl[1] = wl;
		}

		public double[] getWindowing()
		{
			// Returns the internal array itself, so writes by the caller change this frame's
			// windowing.
			return wwwl;
		}

		////////////////////////////
		// Slice Property Implementation methods...
		////////////////////////////

        private PropertyChangeSupport pcs = new PropertyChangeSupport(this);
		/**
		 * The error property name matches the job's own constant, so listeners of both see the
		 * same name.
		 */
		public static final String PROCESSING_COMPLETE_PROPERTY = "PROCESSING_COMPLETE_PROPERTY";
		public static final String PROCESSING_ERROR_PROPERTY = "PROCESSING_ERROR_PROPERTY";
       public void removePropertyChangeListener(PropertyChangeListener l)
       {
            pcs.removePropertyChangeListener(l);
       }

       public void addPropertyChangeListener(PropertyChangeListener l)
       {
           // createBatchFramesFromModel registers the job through the named-property overload for
           // both processing properties.
           pcs.addPropertyChangeListener(l);
       }

       public void removePropertyChangeListener(String prop, PropertyChangeListener l)
       {
           pcs.removePropertyChangeListener(prop, l);
       }

       public void addPropertyChangeListener(String prop, PropertyChangeListener l)
       {
           pcs.addPropertyChangeListener(prop, l);
        }


		////////////////////////
		// Misc T3DCapable implementation methods...
		////////////////////////

		public void repaint()
		{
			throw new UnsupportedOperationException("repaint method not supported.");
		}

		public boolean isAutoRepaint()
		{
			throw new UnsupportedOperationException("isAutoRepaint method not supported.");
		}

		public void setAutoRepaint(boolean autoRepaint)
		{
			throw new UnsupportedOperationException("setAutoRepaint method not supported.");
		}

		////////////////////////
		// Production methods    
		////////////////////////
		public Capable getCapable(String capableIFName)
		{
			// Check if it is a Capable interface
			try
			{
				// Returns this frame only when the named class is a Capable interface that the
				// frame implements; an unknown name or any other failure gives null.
				Class cap = Capable.class;
				Class cl = CvUtils.getClass(capableIFName);
				if(cap.isAssignableFrom(cl) && cl.isInstance(this))
					return this;  // Returns local BatchFrame object since it implements the requested interface
			}
			catch (Exception ex){}

			return null;
		} // getCapable( interface name )
	}
    
	/**
	 * -1 means no space is currently reserved.
	 */
	private int reserveSpaceHandle = -1;
	/**
	 * Reserves disk space for the whole output before the job starts, and only when the model has
	 * a target. Assuming 16 bits per pixel, each image needs width×height×2 bytes, plus 20%
	 * overhead. Example: 100 frames of 512×512 need 524,288 bytes each, 52,428,800 in all, and
	 * 62,914,560 reserved.
	 */
	public void reserveSpace()
	{
		if ( isStarted() )
		    return;

		if ( getModel() != null && getModel().isTargetSet() )
		{
			// Reserve more space than we need since not sure how much space will be needed for saves
			int imgSize = getModel().getPixelWidth()*getModel().getPixelHeight()*2;   // Assume 16-bit type
			int spaceRequired = (int)(getNumFrames() * imgSize * mfactor);			// Multiplication factor 1.2 for overhead
			reserveSpaceHandle = CvUtils.getDMSystem().spaceReserve(spaceRequired);
		} // if target is set...
	}

	public void releaseSpace()
	{
           // Releases the reservation made by reserveSpace, when one was made.
           if ( reserveSpaceHandle != -1)
               CvUtils.getDMSystem().spaceRelease(reserveSpaceHandle);
	}

	public static void main(String[] args)
	{

	}

	public void removePropertyChangeListener(PropertyChangeListener l)
	{
		pcs.removePropertyChangeListener(l);
	}

	public void addPropertyChangeListener(PropertyChangeListener l)
	{
		pcs.addPropertyChangeListener(l);
	}

	public void addPropertyChangeListener(String prop, PropertyChangeListener l)
	{
		pcs.addPropertyChangeListener(prop, l);
	}

	/**
	 * Delegates to the model, so a model must be set before saving starts.
	 */
	public boolean isSavingToDB()
	{
	    return model.isSaving();
	}

}
