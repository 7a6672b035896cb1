/*
 * Groups batch jobs that all run over one volume and moves them through a session life cycle:
 * idle, then confirmed, then started, and finally complete, aborted or error. Callers set a volume
 * and add jobs while the session is idle or in error. They then call confirm, or reconfirm after
 * an error, and then start. Start checks the heap, reserves output space through the data manager,
 * loads the volume model on a background thread and hands one task per job to a task manager. A
 * shared task monitor counts finished and failed jobs and completes the session when that count
 * reaches the job total, while state changes go out as property change events.
 */
package com.ge.med.cse.cvf.j3d.vav;

import com.ge.med.cse.cvf.dataloader.DatasetValidator;
import com.ge.med.cse.cvf.dataloader.DefaultVolumeDataSetValidator;
import com.ge.med.cse.cvf.j3d.utils.J3DGeomUtils;
import com.ge.med.cse.cvf.j3d.utils.VavMemoryResourceCalculator;
import com.ge.med.cse.cvf.j3d.utils.VavMemoryResourceCalculator.DefaultMemoryResourceCalculator;
import com.ge.med.cse.cvf.j3d.vav.VavException.VavErrorCodes;
import com.ge.med.cse.cvf.j3d.vav.jrl.JRL3DModel;
import com.ge.med.cse.cvf.util.BackgroundThread;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.idc.TaskMonitor;
import com.ge.med.idc.XjVolumeGeometry;
import com.ge.med.idc.XjVolumeInfo;
import com.ge.med.idc.XjVolumeModel;
import com.ge.med.terra.jami.XpDicomElement;
import com.ge.med.terra.tap.dm.DMComposite;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMQuery;
import com.ge.med.terra.tap.dm.DMSession;

import java.beans.ExceptionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public class VavBatchSession implements VavBatchJobContainer 
{
	/**
	 * batch session started event
	 */
	public static final String SESSION_STARTED_PROPERTY = "session_started_property"; 
	
	/**
	 * batch session completed event
	 */
	public static final String SESSION_COMPLETED_PROPERTY = "session_completed_property";
	
	/**
	 * batch session aborted event
	 */
	public static final String SESSION_ABORTED_PROPERTY = "session_aborted_property";  
	/**
	 * Fired by reconfirm once the allowed number of reconfirm attempts is exceeded, with the start
	 * error as the new value.
	 */
	public static final String SESSION_ERROR_PROPERTY = "session_error_property";  
	
	/**
	 * batch session confirmed event
	 */
	public static final String SESSION_CONFIRMED_PROPERTY = "session_confirmed_property"; 
	
	/**
	 * Fired by start when a check or the volume load fails; the new value is the VavErrorCodes
	 * entry, and the session is left in the error state.
	 */
	public static final String SESSION_START_ERROR = "session_start_error";
	
	/**
	 * Optional id given by the caller; when it is null, getID builds one from the hash code.
	 */
	private String id_ = null;
	private PropertyChangeSupport pcs = new PropertyChangeSupport(this);	
	private ArrayList<VavBatchJob> jobs = new ArrayList<VavBatchJob>();	
	private ArrayList<TaskMonitor> monitors = new ArrayList<TaskMonitor>();
	/**
	 * volInfo describes the input volume; volModel is the loaded model, built in loadVolume when
	 * null and cleared again by shutdown.
	 */
	private XjVolumeInfo volInfo = null;
	private XjVolumeModel volModel = null;
	private XjVolumeGeometry autoEdgeBoundingBox = null;
	/**
	 * Handle the data manager returns for reserved output space; a non-null value means space is
	 * held and must be released.
	 */
	private String reserveSpaceHandle = null;
	
	/**
	 * The states are distinct powers of two, but within this class they are only compared with ==
	 * or !=, so sessionState holds exactly one of them.
	 */
	final private int STATE_IDLE = 1;
	final private int STATE_STARTED = 2;
	final private int STATE_COMPLETE = 4;
	final private int STATE_ABORTED = 8;
	final private int STATE_ERROR = 16;
	final private int STATE_CONFIRMED = 32;
	
	private int sessionState = STATE_IDLE;
	/**
	 * Job counters updated by jobMonitor; nothing in this class resets them.
	 */
	private int jobsDone = 0;
	private int jobsFailed = 0;	
	/**
	 * Counts reconfirm calls made from the error state; it only grows, so the limit applies over
	 * the whole life of the session.
	 */
	private int reconfirmAttempts = 0;
	private VavErrorCodes startError = null;
	
	/**
	 * Read once when the class loads; when set, createJob splits it on commas to open a separate
	 * output session.
	 */
	private static final String vavOutputSession = System.getProperty("cvf.vav.outputDMSession");
	/**
	 * Read once at class load with a default of 5; a value that is not an integer makes parseInt
	 * throw, and the class then fails to initialize.
	 */
	private static final int reconfirmMaxAttemps = Integer.parseInt(CvPropertiesManager.getProperty("cvf.vav.vavbatchsession.reconfirmMaxAttempts", "5") );
	protected final Logger logger = Logger.getLogger(this.getClass().getName());
	
	//valid volume and memory calculator defaults
	private DefaultMemoryResourceCalculator memCalculator = new DefaultMemoryResourceCalculator();
	/**
	 * Used by setVolume(String,int,int) to check the images before a volume is built.
	 */
	private DatasetValidator volValidator = new DefaultVolumeDataSetValidator();
	
	
	//task monitor for batch jobs
	private TaskMonitor jobMonitor = new TaskMonitor()
	{
		public void taskProgress(String taskName, int units)
		{
		}

		// A failed job counts toward completion just like a finished one, so the session still
		// completes when some jobs fail.
		public void taskFailed(String taskName, String reason, Exception e)
		{
			logger.log(Level.WARNING, "VavBatchSession " + VavBatchSession.this.getID() + " :: taskFailed " + taskName + " , reason : " + reason + " , Exception : "+e.toString());
			jobsFailed++;
			
			if((jobsDone + jobsFailed) == getNumBatchJobs())
			{
				complete();
			}
		}

		public void taskDone(String taskName)
		{
			logger.log(Level.INFO, "VavBatchSession "  + VavBatchSession.this.getID() + " :: taskDone " + taskName );
			
			// Every job whose name equals taskName is detached from this monitor and listener, so
			// jobs that share a name are all detached by the first report.
			for(VavBatchJob job : jobs)
			{				
				if(job.getName().equals(taskName))
				{
					job.removePropertyChangeListener(jobLsnr);
					job.removeTaskMonitor(jobMonitor);
				}				
			}
			jobsDone++;
			
			// The session completes once every job has reported done or failed. The count is
			// checked on each done or failed report.
			if((jobsDone + jobsFailed) == getNumBatchJobs())
			{
				complete();
			}
		}

		public void taskBegin(String taskName, int totalWork)
		{
			logger.log(Level.INFO, "VavBatchSession "  + VavBatchSession.this.getID() + " :: taskBegin " + taskName + " , totalWork = " + totalWork);
			// start sets STATE_STARTED before it hands out tasks, so this branch fires the started
			// event again only if the state changed after that.
			if(sessionState != STATE_STARTED) 
			{
				sessionState = STATE_STARTED;
				pcs.firePropertyChange(SESSION_STARTED_PROPERTY, false, true);
			}
		}		
	};
	
	
	
	
	//property change listener for batch jobs
		private PropertyChangeListener jobLsnr 
			= new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent evt)
			{				
			}			
		};
	
		public VavBatchSession()
		{			
		}
		
		public VavBatchSession(String id)
		{
			id_ = id;
		}
		
		/**
		 * Example: with no id the result is "VavBatchSession_" followed by the decimal hash code,
		 * which is stable for this object but not guaranteed unique across objects.
		 */
		public String getID()
		{
			if(id_ == null)
				return "VavBatchSession_"+this.hashCode();
			else
				return id_;
		}
		
		/**
		 * The checks run in a fixed order: state, inputs, heap, space reservation, volume load.
		 * Each failure after the first two sets STATE_ERROR, records startError and fires
		 * SESSION_START_ERROR, and after that only reconfirm can bring the session back to
		 * confirmed.
		 */
		public void start(BatchParallelTaskManager taskMgr)
		{
			// Calls in any other state, including idle before confirm, return without firing an
			// event.
			if(sessionState != STATE_CONFIRMED) return;
				
			if(volInfo == null || jobs.size() == 0) 
			{
				logger.log(Level.INFO, "VavBatchSession "  + VavBatchSession.this.getID() + " :: cannot start .. no volume or jobs available");
				return;
			}
			
			// The heap check is skipped when a volume model was already supplied, since no new
			// model has to be built.
			if( (volModel == null) && (!isMemoryAvailable()) ) 
			{
				logger.log(Level.INFO, "VavBatchSession "  + VavBatchSession.this.getID() + " :: start error VAV_VOLUME_SIZE_TOO_BIG");
				sessionState = STATE_ERROR;
				startError = VavErrorCodes.VAV_VOLUME_SIZE_TOO_BIG;
				// The old value -1 is an Integer and the new one an error code, so the two always
				// differ and PropertyChangeSupport delivers the event.
				pcs.firePropertyChange(SESSION_START_ERROR, -1, startError);
				return;	
			}
			
			
			// reserveSpace only sends a request while the state is still confirmed, so this call
			// must come before the state changes to started.
			if(reserveSpace() == null) 
			{
				logger.log(Level.INFO, "VavBatchSession "  + VavBatchSession.this.getID() + " :: start error VAV_RESERVE_SPACE_FAILED");
				sessionState = STATE_ERROR;
				startError = VavErrorCodes.VAV_RESERVE_SPACE_FAILED;
				pcs.firePropertyChange(SESSION_START_ERROR, -1, startError);
				return;	
			}
			
			try {
				loadVolume();	
			} 
			catch(Exception ex) 
			{				
				logger.log(Level.INFO, "VavBatchSession "  + VavBatchSession.this.getID() + " :: start error VAV_LOAD_VOLUME_FAILED, Exception : "+ex.toString());
				//loading failed: release the reserved space again
				shutdown();
				sessionState = STATE_ERROR;
				startError = VavErrorCodes.VAV_LOAD_VOLUME_FAILED;
				pcs.firePropertyChange(SESSION_START_ERROR, -1, startError);
				return;	
			}
			
			logger.log(Level.INFO, "VavBatchSession "  + VavBatchSession.this.getID() + " :: started");
			
			// The state is set before tasks are handed out, so taskBegin callbacks find the
			// session already started.
			sessionState = STATE_STARTED;
			startError = null;
			pcs.firePropertyChange(SESSION_STARTED_PROPERTY, false, true);
			startBatchProcessing(taskMgr);
		}
		
		/**
		 * Example: with a 1024 MB max heap and 300 MB in use, 724 MB is free; a volume needing 724
		 * units or more fails because the comparison is strict. The required figure is never below
		 * memoryUsageMin.
		 */
		private boolean isMemoryAvailable() {
			//calculate required memory
			int volMemory = 0;
			if(volInfo != null) volMemory = memCalculator.calRequiredMemUnits(volInfo); 			
			volMemory = Math.max(VavMemoryResourceCalculator.memoryUsageMin, volMemory);			
			
			//calculate available memory
			int availJVMHeapMemory=0;
			// If anything in this block throws, availJVMHeapMemory stays 0 and the method reports
			// insufficient memory.
			try {
				//perform garbage collector first.
				System.gc();
				Thread.sleep(100);
				long used = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
				// Used memory is total minus free, and max minus used is the room the heap can
				// still grow into; shifting right by 20 bits turns bytes into whole megabytes.
				availJVMHeapMemory = (int)((Runtime.getRuntime().maxMemory()-used) >> 20); //in MB
			}catch(Exception ex) {
				logger.log(Level.INFO, "VavBatchSession.isMemoryAvailable()..failed to calculate availableJVM heap size, "+ex.toString());				
			}				
			
			//compare
			if(availJVMHeapMemory>volMemory) {
				return true;
			} else {
				logger.log(Level.INFO, "VavBatchSession "  + VavBatchSession.this.getID() + " isMemoryAvailable()..insufficient heap available, volSize="+volMemory+" | availableJVMheap="+availJVMHeapMemory+" MB");
				return false;
			}
		}
		
		public void abort()
		{
			// An errored, idle or confirmed session can still be aborted; only a complete or
			// already aborted session is left alone.
			if((sessionState == STATE_COMPLETE) || (sessionState == STATE_ABORTED)) return;
			
			logger.log(Level.INFO, "VavBatchSession "  + VavBatchSession.this.getID() + " aborted");
			
			for(VavBatchJob job : jobs) 
			{
				if(!job.isComplete()) 
				{
					job.abortJob();					
				}
			}
			
			// shutdown runs while the state is still the old one, so if the session was started
			// its releaseSpace does nothing; the second releaseSpace, after the state becomes
			// aborted, is the one that frees the space.
			shutdown();
									
			sessionState = STATE_ABORTED;
			releaseSpace();
			pcs.firePropertyChange(SESSION_ABORTED_PROPERTY, false, true);
		}
		
		public void pause()
		{
			if((sessionState == STATE_COMPLETE) || (sessionState == STATE_ABORTED)) return;
			
			// Pause and resume only act on a started session; in every other state they do
			// nothing.
			if(sessionState == STATE_STARTED)
			{
				for(VavBatchJob job : jobs) 
				{
					if(!job.isComplete() || !job.isAborted())					
					job.pauseJob();					
				}
				
				logger.log(Level.INFO, "VavBatchSession "  + VavBatchSession.this.getID() + " paused");
			}
		}
		
		public void resume()
		{
			if((sessionState == STATE_COMPLETE) || (sessionState == STATE_ABORTED)) return;
			
			if(sessionState == STATE_STARTED)
			{
				for(VavBatchJob job : jobs) 
				{
					// Only jobs that report paused are resumed.
					if(job.isPaused())					
					job.resumeJob();					
				}
				
				logger.log(Level.INFO, "VavBatchSession "  + VavBatchSession.this.getID() + " resumed");
			}
		}
		
		/**
		 * Called by jobMonitor once done plus failed equals the job count; the space is released
		 * in the same order as in abort, after the state leaves started.
		 */
		protected void complete()
		{
			logger.log(Level.INFO, "VavBatchSession "  + VavBatchSession.this.getID() + " completed");
			shutdown();
						
			sessionState = STATE_COMPLETE;
			releaseSpace();
			pcs.firePropertyChange(SESSION_COMPLETED_PROPERTY, false, true);
		}

		/**
		 * Releases reserved space unless the session is started, then disconnects a JRL3DModel and
		 * clears the model, so the next load builds a new one or takes one that is given.
		 */
		protected void shutdown() {
			releaseSpace();			
			if( (volModel != null) && (volModel instanceof JRL3DModel) ) {
				((JRL3DModel)volModel).disconnect();
			}
			volModel = null;			
		}
		
		/**
		 * Carries an exception from the background load thread back to loadVolume; the field is
		 * written by that thread and read after waitForJob returns.
		 */
		private class VolumeLoadExceptionListener implements ExceptionListener {
			public Exception ex = null;
			public void exceptionThrown(Exception e) {
				ex = e;								
			}			
		}
		
		/**
		 * Runs the model build on a named background thread and blocks until it finishes, so
		 * callers see the load as synchronous; a captured failure is rethrown on the calling
		 * thread.
		 */
		protected void loadVolume() throws Exception {
			final BackgroundThread setVolumeThread = BackgroundThread.getBackgroundThread("VavBatchSession " + getID() + " Load Volume Thread");
			Runnable job = new Runnable() {
	    	public void run() 
	    	{	
	    		try 
	    		{	    		
		    		VavBatchEngine batchEngine = new VavBatchEngine();
		    		// With no model the engine builds one from volInfo; otherwise the given model
		    		// is passed in. Either way, volModel and autoEdgeBoundingBox are taken back
		    		// from the engine.
		    		if(volModel == null) {
			    		batchEngine.setVolume(volInfo);
			    	}else {
			    		batchEngine.setVolumeModel(volModel);	    		
			    	}
		    		volModel = batchEngine.getVolumeModel();
		    		autoEdgeBoundingBox = batchEngine.getEdgeReducedBoundingBox();
						
	    		} catch (Exception ex) {
	    			throw ex;
	    		} catch (Error er) {
	    			// Errors are wrapped in an unchecked exception so they leave run as an
	    			// Exception rather than an Error.
	    			throw new RuntimeException(er);
	    		}
	    	}
			};
			
			VolumeLoadExceptionListener exlsnr = new VolumeLoadExceptionListener();									
						
			//Make the call
			setVolumeThread.submit(job, exlsnr);
			try {
				// If the wait is interrupted, the stack trace is printed and execution falls
				// through to the listener check.
				setVolumeThread.waitForJob(job);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}	    				
			
			if(exlsnr.ex != null) {
				throw exlsnr.ex;
			}
		}
		
	
		/**
		 * Each job gets the shared monitor and listener before its task is queued; auto-run jobs
		 * go to the batch queue and all others to the manual queue.
		 */
		protected void startBatchProcessing(BatchParallelTaskManager taskMgr) 
		{
			for(VavBatchJob job : jobs) 
			{
				job.addTaskMonitor(jobMonitor);
				job.addPropertyChangeListener(jobLsnr);
				
				// Every task shares the same loaded model and the same edge-reduced bounding box.
				BatchTask task = new BatchTask(job, volModel,autoEdgeBoundingBox);
				
				if(job.getModel().isAutoRun()) 
					taskMgr.addBatchTask(task);					
				else 
					taskMgr.addManualTask(task);
			}
		}
	
		/**
		 * Loads the volume of the given series, optionally limited to an image number range.
		 * @param seriesUID the input series UID
		 * @throws VavException 
		 */
		public void setVolume(String seriesUID, int startImgNum, int endImgNum) throws VavException
		{	
			// The volume can only change while the session is idle, aborted or in error; in the
			// other states the call is ignored silently.
			if((sessionState == STATE_STARTED) || (sessionState == STATE_CONFIRMED) || (sessionState == STATE_COMPLETE) ) return;
			
			if( (CvUtils.getDMSystem() == null) || (seriesUID==null) ) {
				logger.log(Level.INFO, "VavBatchSession "  + VavBatchSession.this.getID() + " setVolume() ..... either DMSystem is null or no input series UID found");
				throw new VavException(VavErrorCodes.VAV_INVALID_VOLUME);	
			}
			
			// Finds the series whose Series Instance UID (0020,000E) matches; only the first match
			// is used.
			DMObject[] sers = CvUtils.getDMSystem().getLocalDB().getRelated("series", new DMQuery("(0x0020, 0x000e) = "+seriesUID) );			
			if(sers == null || sers.length == 0) {
				logger.log(Level.INFO, "VavBatchSession "  + VavBatchSession.this.getID() + " setVolume() ..... series not found ");
				throw new VavException(VavException.VavErrorCodes.VAV_INVALID_VOLUME);
			}
			DMComposite[] imgs = sers[0].getComposites();
			
			// A negative bound means no limit on that side, and with both bounds negative every
			// image is kept. Example: start 10 and end -1 keep images numbered 10 and up; start 10
			// and end 20 keep 10 through 20 inclusive.
			if(!(startImgNum < 0 && endImgNum < 0)) {
				ArrayList<DMComposite> comps = new ArrayList<DMComposite>();
				// (0020,0013) is the DICOM Instance Number; one element object is reused, with its
				// value replaced for each image.
				XpDicomElement imNumElem = new XpDicomElement(0x0020, 0x0013);
				for(DMComposite dc:imgs) {
					imNumElem.value = dc.getValue(imNumElem.group, imNumElem.element);
					int imN = imNumElem.getIntValue();
					if((startImgNum >=0 && imN < startImgNum) || (endImgNum >=0 && imN > endImgNum) ) continue;
					comps.add(dc);
				}
				imgs = comps.toArray(new DMComposite[comps.size()]);
			}
			
			// Validator results map to error codes: modality, image type and photometric problems
			// become unsupported-data errors, EXCEEEDS_SIZE becomes a size error, and any other
			// status becomes an invalid-volume error that carries the status text.
			String status = volValidator.validateImages(imgs);
			if(!"DATA_VALID".equals(status)) {
				
				logger.log(Level.INFO, "VavBatchSession "  + VavBatchSession.this.getID() + " setVolume() ..... DATA INVALID " + status);
				
				if( ("INVALID_MODALITY".equals(status)) 
					|| ("INVALID_IMAGETYPE".equals(status))
					|| ("INVALID_PHOTOMETRIC_INTERPRETATION".equals(status))				
				) {	
					throw new VavException(status, VavErrorCodes.VAV_UNSUPPORTED_DATA_TYPE);
				}else if ("EXCEEEDS_SIZE".equals(status)) {
					throw new VavException(VavErrorCodes.VAV_VOLUME_SIZE_TOO_BIG);
				}else {
					throw new VavException(status, VavErrorCodes.VAV_INVALID_VOLUME);
				}				
			}
			
			XjVolumeInfo vol = J3DGeomUtils.getVolume(imgs, null);
			// The series UID is read from the first slice of the built volume.
			String volume_serUID = (String)vol.getVSliceValue(0, 0x0020, 0x000E);
						
			//check that the loaded volume belongs to the requested series,
			//the data manager may hand back a different series.
			if (!volume_serUID.equals(seriesUID)) {				
				logger.log(Level.INFO, "VavBatchSession "  + VavBatchSession.this.getID() + " setVolume() ..... VAV_LOADED_INCORRECT_VOLUME expectedSUID="+seriesUID+" volumeSUID="+volume_serUID);
				throw new VavException(VavException.VavErrorCodes.VAV_LOADED_INCORRECT_VOLUME);
			}
						
			this.volInfo = vol;
			this.volModel = null;
			// Jobs added earlier are retargeted, so every job refers to the current volume.
			for(VavBatchJob job : jobs) 
			{
				job.getModel().setTarget(this.volInfo);
			}
		}	
		
		
		/**
		 * Sets the Volume and/or Model to process
		 * @param vol the target volume
		 */
		public void setVolume(XjVolumeInfo vol)
		{
			if((sessionState == STATE_STARTED) || (sessionState == STATE_CONFIRMED) || (sessionState == STATE_COMPLETE) ) return;
			
			this.volInfo = vol;
			// Clearing the model makes start check the heap and makes loadVolume build a new model
			// from this volume.
			this.volModel = null; //reset the model
			for(VavBatchJob job : jobs) 
			{
				job.getModel().setTarget(this.volInfo);
			}
		}
				
		/**
		 * Sets the Volume and/or Model to process
		 * @param vol the target volume model
		 */
		public void setVolume(XjVolumeModel vol)
		{
			if((sessionState == STATE_STARTED) || (sessionState == STATE_CONFIRMED) || (sessionState == STATE_COMPLETE) ) return;
			
			// A supplied model lets start skip the heap check and lets loadVolume reuse it; the
			// model's volume becomes volInfo, or null when the model is null.
			this.volModel = vol;
			this.volInfo = (vol != null) ? vol.getVolume(): null;
			for(VavBatchJob job : jobs) 
			{
				job.getModel().setTarget(this.volInfo);
			}
		}
		
		/**
		 * Reserves space needed for batch jobs
		 */
		protected String reserveSpace()
		{			
			// Returns the existing handle unchanged when the session is not confirmed or has no
			// volume or no jobs, so start sees null and reports a reserve failure if nothing was
			// held.
			if(sessionState != STATE_CONFIRMED) return reserveSpaceHandle;
			if(volInfo == null) return reserveSpaceHandle;			
			if(jobs.size() == 0) return reserveSpaceHandle;
						
			long spaceRequired = 0;
			
			for(VavBatchJob job : jobs) 
			{
				// Each pixel counts as 2 bytes and each image gets 10 percent extra. Example: a
				// 512 x 512 job gives 524,288 bytes per image, or 576,716.8 with the margin, so
				// 100 images add 57,671,680 bytes; the compound += truncates the double sum to a
				// long.
				long imgSize = job.getModel().getPixelWidth() * job.getModel().getPixelHeight() * 2;  //16 bit
				spaceRequired += (job.getModel().getNumImages() * (imgSize + (0.1 * imgSize)));
			}
			
			// The request carries the byte total; start treats a null handle from the data manager
			// as a failure.
			reserveSpaceHandle = CvUtils.getDMSystem().send("RESERVE_SPACE|DMPR|"+spaceRequired+"|B|T");
		
			return reserveSpaceHandle;
		}
		
		protected void releaseSpace()
		{
			// Nothing is released while the session is started, so running jobs keep their space;
			// callers change the state first when they mean to release.
			if(sessionState == STATE_STARTED) return;
			if(reserveSpaceHandle == null) return;		
			// Without a data manager system, the handle is still cleared even though no release is
			// sent.
			if(CvUtils.getDMSystem() != null)
				CvUtils.getDMSystem().send("RELEASE_SPACE|"+reserveSpaceHandle+"|DMPR");
			
			reserveSpaceHandle = null;
		}
		
		
		public void addTaskMonitor(TaskMonitor monitor) 
		{
			monitors.add(monitor);
		}
		
		public void removeTaskMonitor(TaskMonitor monitor) 
		{
			monitors.remove(monitor);
		}
		
		/**
		 * The four add methods share the same state guard and fire BATCH_JOB_LIST_CHANGED_PROPERTY
		 * after adding; this one takes a ready model and sets neither auto run nor saving.
		 */
		public VavBatchJob addBatchJob(VavBatchModel batchModel, String outputSeriesUID)
		{			
			if((sessionState == STATE_STARTED) || (sessionState == STATE_CONFIRMED) || (sessionState == STATE_COMPLETE) ) return null;
			
			if(batchModel == null) 
			{
				logger.log(Level.INFO, "VavBatchSession "  + VavBatchSession.this.getID() + " addBatchJobs() ..... no valid batchModels found");
				throw new VavException(VavException.VavErrorCodes.VAV_INVALID_BATCH_PROTOCOL);	
			}			
			
			logger.log(Level.INFO, "VavBatchSession "  + VavBatchSession.this.getID() + " addBatchJob() ..... create jobs begin");
			
			VavBatchJob job = createJob(batchModel, outputSeriesUID);
			
			// The job only gets a target if a volume is already set; otherwise a later setVolume
			// call sets it.
			if (job != null && this.volInfo != null) {
				job.getModel().setTarget(this.volInfo);
			}
			
			logger.log(Level.INFO, "VavBatchSession "  + VavBatchSession.this.getID() + " addBatchJob() .....create jobs end");
						
			jobs.add(job);			
			// Changing from false to true always differs, so the event is always delivered; it
			// carries no job, so listeners must read the job list again.
			pcs.firePropertyChange("BATCH_JOB_LIST_CHANGED_PROPERTY", false, true);
			return job;
		}
		
		public VavBatchJob addBatchJob(String batchFile,String outputSeriesUID, boolean auto) throws VavException
		{
			if((sessionState == STATE_STARTED) || (sessionState == STATE_CONFIRMED) || (sessionState == STATE_COMPLETE) ) return null;
			
			if(batchFile == null) 
			{
				logger.log(Level.INFO, "VavBatchSession "  + VavBatchSession.this.getID() + " addBatchJobs() ..... no valid protocol file found");
				throw new VavException(VavException.VavErrorCodes.VAV_INVALID_BATCH_PROTOCOL);	
			}
			
			// Only the first protocol is used; with auto set, a protocol whose view is not axial,
			// coronal or sagittal is dropped and the call throws.
			List<VVBatchProtocol>protocols  = getBatchProtocols(new String[]{batchFile}, auto);
			
			if(protocols.size() == 0) 
			{
				logger.log(Level.INFO, "VavBatchSession "  + VavBatchSession.this.getID() + " addBatchJob() ..... no protcol file not found");
				throw new VavException(VavException.VavErrorCodes.VAV_INVALID_BATCH_PROTOCOL);	
			}
			
			logger.log(Level.INFO, "VavBatchSession "  + VavBatchSession.this.getID() + " addBatchJob() ..... create batch jobs begin");
			
			VavBatchJob job = createJob(protocols.get(0), outputSeriesUID);
			
			if(job != null) 
			{
				// Jobs built from files always save and follow the auto flag, unlike jobs built
				// from models.
				job.getModel().setAutoRun(auto);
				if(this.volInfo != null) 
					job.getModel().setTarget(this.volInfo);
				job.getModel().setSaving(true);				
			}
			
			logger.log(Level.INFO, "VavBatchSession "  + VavBatchSession.this.getID() + " addBatchJob() ..... create jobs end");
			
			jobs.add(job);			
			pcs.firePropertyChange("BATCH_JOB_LIST_CHANGED_PROPERTY", false, true);
			return job;
		}
		
		public synchronized VavBatchJob[] addBatchJobs(String[] batchFiles, String[] outputSeriesUIDs, boolean autoBatch) throws VavException
		{
			if((sessionState == STATE_STARTED) || (sessionState == STATE_CONFIRMED) || (sessionState == STATE_COMPLETE) ) return null;
			
			if(batchFiles == null || batchFiles.length == 0) 
			{
				logger.log(Level.INFO, "VavBatchSession "  + VavBatchSession.this.getID() + " addBatchJobs() ..... no valid protocol file found");
				throw new VavException(VavException.VavErrorCodes.VAV_INVALID_BATCH_PROTOCOL);	
			}
			
			List<VVBatchProtocol>protocols  = getBatchProtocols(batchFiles, autoBatch);
			
			if(protocols.size() == 0) 
			{
				logger.log(Level.INFO, "VavBatchSession "  + VavBatchSession.this.getID() + " addBatchJobs() ..... no valid protocol file found");
				throw new VavException(VavException.VavErrorCodes.VAV_INVALID_BATCH_PROTOCOL);	
			}
			
			logger.log(Level.INFO, "VavBatchSession "  + VavBatchSession.this.getID() + " addBatchJobs() ..... create batch jobs begin");
			ArrayList<VavBatchJob> bjobs = new ArrayList<VavBatchJob>();
			for(int i = 0; i< protocols.size(); i++) 
			{
				// i indexes the filtered protocol list, so when a file is dropped the later output
				// UIDs pair with the next protocols; a missing entry gives null.
				String suid = (outputSeriesUIDs != null && i< outputSeriesUIDs.length ) ? outputSeriesUIDs[i]: null; 
				VavBatchJob job = createJob(protocols.get(i), suid);
				
				if(job != null) 
				{
					job.getModel().setAutoRun(autoBatch);
					if(this.volInfo != null) job.getModel().setTarget(this.volInfo);
					job.getModel().setSaving(true);
					bjobs.add(job);
				}
			}
			
			logger.log(Level.INFO, "VavBatchSession "  + VavBatchSession.this.getID() + " addBatchJobs() ..... create jobs end");
			
			// Jobs are added in one step after all of them are built, so an exception while
			// building leaves the job list untouched.
			jobs.addAll(bjobs);
			pcs.firePropertyChange("BATCH_JOB_LIST_CHANGED_PROPERTY", false, true);
			return bjobs.toArray(new VavBatchJob[bjobs.size()]);
		}
		
		public synchronized VavBatchJob[] addBatchJobs(VavBatchModel[] batchModels, String[] outputSeriesUIDs)
		{
			if((sessionState == STATE_STARTED) || (sessionState == STATE_CONFIRMED) || (sessionState == STATE_COMPLETE) ) return null;
			
			if(batchModels == null || batchModels.length == 0) 
			{
				logger.log(Level.INFO, "VavBatchSession "  + VavBatchSession.this.getID() + " addBatchJobs() ..... no valid batchModels found");
				throw new VavException(VavException.VavErrorCodes.VAV_INVALID_BATCH_PROTOCOL);	
			}			
			
			logger.log(Level.INFO, "VavBatchSession "  + VavBatchSession.this.getID() + " addBatchJobs() ..... create jobs begin");
			ArrayList<VavBatchJob> bjobs = new ArrayList<VavBatchJob>();
			
			logger.log(Level.INFO, "create jobs begin");
			for(int i = 0; i< batchModels.length; i++) 
			{
				// UIDs pair with models by index; a shorter or null array leaves the remaining
				// jobs with a null UID.
				String suid = (outputSeriesUIDs != null && i< outputSeriesUIDs.length )? outputSeriesUIDs[i]: null; 
				VavBatchJob job = createJob(batchModels[i], suid);
				
				if(job != null) 
				{					
					if(this.volInfo != null) job.getModel().setTarget(this.volInfo);
					bjobs.add(job);
				}
			}
			
			logger.log(Level.INFO, "VavBatchSession "  + VavBatchSession.this.getID() + " addBatchJobs() ..... create jobs end");
			
			jobs.addAll(bjobs);
			pcs.firePropertyChange("BATCH_JOB_LIST_CHANGED_PROPERTY", false, true);
			return bjobs.toArray(new VavBatchJob[bjobs.size()]);
		}
		
		/**
		 * A started job is left in place; otherwise the job is aborted before it is removed, and a
		 * job not in this session is ignored.
		 */
		public void removeBatchJob(VavBatchJob job) 
		{
			if(job.isStarted()) return;
			if(jobs.contains(job))
			{
				job.abortJob();
				jobs.remove(job);
				pcs.firePropertyChange("BATCH_JOB_LIST_CHANGED_PROPERTY", false, true);
			}
		}
				
		public boolean isSessioIdle()
		{
			return sessionState == STATE_IDLE;
		}
		
		public boolean isSessioConfirmed()
		{
			return sessionState == STATE_CONFIRMED;
		}
				
		
		public boolean isSessioStarted()
		{
			return sessionState == STATE_STARTED;
		}
		
		public boolean isSessionComplete()
		{
			return sessionState == STATE_COMPLETE;
		}
		
		public boolean isSessionAborted()
		{
			return sessionState ==STATE_ABORTED;
		}
		
		public boolean isSessionError()
		{
			return sessionState ==STATE_ERROR;
		}
		
		/**
		 * Returns one of the state values: 1 idle, 2 started, 4 complete, 8 aborted, 16 error, 32
		 * confirmed.
		 */
		public int getState()
		{
			return sessionState;
		}
		
		public int getNumJobsComplete()
		{
			return jobsDone;
		}
		
		public int getNumJobsFailed()
		{
			return jobsFailed;
		}
		
		/**
		 * Creates the volume of the given series, optionally limited to an image number range.
		 * @return the volume, or null if the series is not found or invalid.
		 */
		private static XjVolumeInfo createVolume(String inputSeriesUID,int startImgNum, int endImgNum)
		{
			// Uses the same lookup and image-number filter as setVolume(String,int,int), but
			// failures return null instead of throwing, validation goes through J3DGeomUtils where
			// any nonzero status rejects the images, and the series UID is not checked again.
			DMObject[] sers = CvUtils.getDMSystem().getLocalDB().getRelated("series", new DMQuery("(0x0020, 0x000e) = "+inputSeriesUID) );			
			if(sers == null || sers.length == 0) return null;
			DMComposite[] imgs = sers[0].getComposites();
			
			if(!(startImgNum < 0 && endImgNum < 0)) {				
				ArrayList<DMComposite> comps = new ArrayList<DMComposite>();
				XpDicomElement imNumElem = new XpDicomElement(0x0020, 0x0013);
				for(DMComposite dc:imgs) {
					imNumElem.value = dc.getValue(imNumElem.group, imNumElem.element);
					int imN = imNumElem.getIntValue();
					if((startImgNum >=0 && imN < startImgNum) || (endImgNum >=0 && imN > endImgNum) ) continue;
					comps.add(dc);
				}
				imgs = comps.toArray(new DMComposite[comps.size()]);
			}
			
			int status = J3DGeomUtils.validateInputVolume(imgs);
			
			if(status != 0) return null;	
			
			XjVolumeInfo vol = J3DGeomUtils.getVolume(imgs, null);
			
			return vol;
		}
		
		
		private static VavBatchJob createJob(VVBatchProtocol protocol, String seriesUID)
		{
			// The protocol is turned into a model first, so both overloads build jobs the same
			// way.
			VavBatchModel model = VavBatchModel.createBatchModel(protocol);		
			return createJob(model, seriesUID);
		}
		
		private static VavBatchJob createJob(VavBatchModel model, String seriesUID)		
		{
			// Output goes to the local database unless the output session property is set; if
			// building that session throws, the local database is kept and the error is dropped.
			DMSession osession = CvUtils.getDMSystem().getLocalDB();
            if(vavOutputSession != null)
            {
                try 
                {
                    String[] sessargs = vavOutputSession.split(",");
                    osession = new DMSession(sessargs);
                } catch(Exception ex)          
                {                
                }
            }

            VavBatchJob job = new VavBatchJob(model);
            job.setOutputSession(osession);
            job.setSeriesUID(seriesUID);

            return job;
		}
		
		
		public static List<VVBatchProtocol> getBatchProtocols(String[] batchFiles, boolean autoBatch) 
		{
			
			// Files that cannot be read are skipped silently, so the result can be shorter than
			// batchFiles, or empty.
			ArrayList<VVBatchProtocol>protocols =new ArrayList<VVBatchProtocol>();
			
			for(String protocol: batchFiles) 
			{
				VVBatchProtocol vvproto =null;
				try 
				{
					vvproto = VVBatchProtocol.getBatchProtocol(protocol);
				} catch(FileNotFoundException fnf) 
				{
				} catch(IOException e) 
				{
				}
				
				if(vvproto != null) 
				{
					// Example: the views "Axial 2mm" and "coronal" pass, while "Oblique" or a null
					// view is dropped; the check is a case-insensitive prefix match using English
					// rules.
					if(autoBatch) 
					{
						//view name should be one of Axial, Coronal, or Sagittal. 
						String view = vvproto.viewName;					
						if ( !(view != null && 
								(view.toLowerCase(Locale.ENGLISH).startsWith("Axial".toLowerCase(Locale.ENGLISH)) ||
								view.toLowerCase(Locale.ENGLISH).startsWith("Coronal".toLowerCase(Locale.ENGLISH)) ||
								view.toLowerCase(Locale.ENGLISH).startsWith("Sagittal".toLowerCase(Locale.ENGLISH)) )
								))									
						continue;
					}
					protocols.add(vvproto);
				}
			}
			return protocols;
		}
		
		
		/**
		 * @return number of jobs for processing
		 */		
		public int getNumBatchJobs() 
		{
			return jobs.size();
		}
		
		/**
		 * @return job for the specified index or null
		 */
		public VavBatchJob getBatchJob(int index)
		{
			// Out-of-range indexes, negative or too large, give null instead of throwing.
			if(index >=0 && index < jobs.size())
				return jobs.get(index);
			return null;
		}
		
		/**
		 * user confirms the batch jobs
		 */
		public boolean confirm() {
			
			// Only an idle session that has a volume and at least one job is confirmed; each job
			// is confirmed before the state changes.
			if(sessionState != STATE_IDLE) return false;
			if(!(volInfo != null && jobs.size() != 0)) return false;
			
			logger.log(Level.INFO, "VavBatchSession "  + VavBatchSession.this.getID() + " confirm");
			for(VavBatchJob job : jobs) 
			{
				job.confirmJob();
			}
			
			sessionState = STATE_CONFIRMED;
			pcs.firePropertyChange(SESSION_CONFIRMED_PROPERTY, false, true);
			return true;
		}
		
		/**
		 * Confirms session if in idle state
		 * Else, checks if in error state then reconfirms session if condition
		 * is met i.e. volume and jobs are available and the number of times session has
		 * been reconfirmed is less than the allowed max.
		 */
		public boolean reconfirm() {
			logger.log(Level.INFO, "VavBatchSession "  + VavBatchSession.this.getID() + " re-confirm");
			
			// From idle this delegates to confirm but does not pass its result on, so it ends at
			// the final return false.
			if(sessionState == STATE_IDLE) {
				confirm();
			} else if(sessionState == STATE_ERROR) {
				// Example with the default limit of 5: the first five calls from error reconfirm
				// the session, and the sixth fires SESSION_ERROR_PROPERTY and stays in error.
				// Without a volume or jobs, nothing is counted.
				if(volInfo != null && jobs.size() != 0) {
					reconfirmAttempts++;
					if(reconfirmAttempts > reconfirmMaxAttemps) {
						logger.log(Level.WARNING, "VavBatchSession "  + VavBatchSession.this.getID() + " reconfirm Max attempts exceeded");
						sessionState = STATE_ERROR;
						//report the start error with the session error
						if(startError == null) startError = VavErrorCodes.VAV_LOAD_VOLUME_FAILED;
						pcs.firePropertyChange(SESSION_ERROR_PROPERTY, -1, startError);					
						return false;
					} else {
						// Unlike confirm, this does not call confirmJob on the jobs; only the
						// session state changes.
						startError = null;
						sessionState = STATE_CONFIRMED;
						pcs.firePropertyChange(SESSION_CONFIRMED_PROPERTY, false, true);					
						return true;
					}
				}
			}
			
			return false;
		}
	
		/**
		 * @return list of batch jobs. This list cannot be used to modify the
		 * state of the list.
		 */
		public VavBatchJob[] getBatchJobs() 
		{
			// Returns a new array, so changing it leaves the job list untouched; the job objects
			// themselves are shared.
			return jobs.toArray(new VavBatchJob[jobs.size()]);
		}
		
		/**
		 * Removes a property listener from this session
		 * @param l the listener to remove
		 */
		public void removePropertyChangeListener(PropertyChangeListener l)
		{
			pcs.removePropertyChangeListener(l);
		}
		
		/**
		 * Adds a property listener to this session
		 * @param l the listener to add
		 */
		public void addPropertyChangeListener(PropertyChangeListener l)
		{
			pcs.addPropertyChangeListener(l);
		}
		
		/**
		 * Adds a property listener to this session
		 * @param l the listener to add
		 */
		public void addPropertyChangeListener(String prop, PropertyChangeListener l)
		{
			// The listener only receives events whose property name equals prop, such as the
			// SESSION_ constants or BATCH_JOB_LIST_CHANGED_PROPERTY.
			pcs.addPropertyChangeListener(prop, l);
		}
}
