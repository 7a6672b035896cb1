/*
 * Queues volume-processing batch sessions and runs them one at a time on a background worker
 * thread. The addBatchJobs overloads build a session from protocol files or batch models plus an
 * input volume, and append it to a pending list. After startProcessing, the worker moves the first
 * confirmed pending session to an active list, attaches a listener and starts it on a shared task
 * manager. The listener takes sessions off the active list when they finish, abort or fail, and
 * requeues some failed starts. Pause, resume and shutdown act on the task manager and the active
 * sessions under the object monitor.
 */
package com.ge.med.cse.cvf.j3d.vav;

import static com.ge.med.cse.cvf.j3d.vav.VavException.VavErrorCodes.VAV_INVALID_BATCH_PROTOCOL;
import static com.ge.med.cse.cvf.j3d.vav.VavException.VavErrorCodes.VAV_INVALID_VOLUME;
import static com.ge.med.cse.cvf.j3d.vav.VavException.VavErrorCodes.VAV_LOAD_VOLUME_FAILED;
import static com.ge.med.cse.cvf.j3d.vav.VavException.VavErrorCodes.VAV_RESERVE_SPACE_FAILED;
import static com.ge.med.cse.cvf.j3d.vav.VavException.VavErrorCodes.VAV_VOLUME_SIZE_TOO_BIG;

import com.ge.med.cse.cvf.j3d.vav.VavException.VavErrorCodes;
import com.ge.med.idc.XjVolumeInfo;
import com.ge.med.idc.XjVolumeModel;
import com.ge.med.terra.jami.j3d.T3DViewport;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class VavBatchManager {

	protected static final Logger logger = Logger.getLogger(VavBatchManager.class.getName());

	/**
	 * Shared by every started session; shutdown sets it to null, after which startProcessing
	 * returns at once, so a shut-down instance cannot start processing again.
	 */
	private BatchParallelTaskManager taskManager = new BatchParallelTaskManager();
	/**
	 * Both flags are written only under the object monitor; the worker thread reads them through
	 * the synchronized getters.
	 */
	private boolean processing_ = false;
	private boolean processingPaused_ = false;

	private String appIdentifier_ = null;
	
	/**
	 * Sessions waiting to start, in the order they were added; a session stays here until
	 * isSessioConfirmed returns true.
	 */
	private List<VavBatchSession> batchSessions = Collections.synchronizedList(new ArrayList<VavBatchSession>());
	/**
	 * Sessions handed to the task manager and not yet reported as completed, aborted or failed;
	 * sessionLsnr removes them from this list.
	 */
	private List<VavBatchSession> activebatchSessions = Collections.synchronizedList(new ArrayList<VavBatchSession>());


	public VavBatchManager(String appIdentifier) {
		appIdentifier_ = appIdentifier;
	}

	private static VavBatchManager self = null;

	/**
	 * Only the first call creates the instance, so its appIdentifier is kept and the argument of
	 * every later call is ignored.
	 */
	public synchronized static VavBatchManager getInstance(String appIdentifier)
	{
		if(self == null) {
			self = new VavBatchManager(appIdentifier);
		}

		return self;
	}

	public String getName() {
		return appIdentifier_;
	}

	/**
	 * Counts both waiting and running sessions, so a session stays counted from addBatchJobs until
	 * the listener drops it from the active list.
	 */
	public synchronized int getNumPendingSessions() {
		return batchSessions.size() + activebatchSessions.size();
	}

	public synchronized void startProcessing()
	{
		if(taskManager == null) {
			return;
		}

		// The flag check keeps repeated calls from starting a second worker thread.
		if(!processing_) {
			processing_ = true;

			startNextSessionThread();
		}		
	}

	public synchronized void shutdown() {

		if(this.processing_) {

			for(VavBatchSession session : new ArrayList<VavBatchSession>(activebatchSessions)){
				session.abort();
				// The listener is detached after abort(), so abort events raised during the call
				// still reach sessionLsnr. Those events remove the session from
				// activebatchSessions, so this loop walks a copy of the list.
				session.removePropertyChangeListener(this.sessionLsnr);
			}
			activebatchSessions.clear();

			// Pending sessions never had sessionLsnr attached, so they are only aborted before the
			// list is cleared.
			for(VavBatchSession session : new ArrayList<VavBatchSession>(batchSessions))
			{
				session.abort();
			}
			batchSessions.clear();

			// With processing_ false, the worker loop in nextSession breaks at its next check and
			// its thread ends.
			processing_ = false;
			processingPaused_ = false;

			this.taskManager.shutdown();
			this.taskManager = null;
		}
	}

	public synchronized void pauseProcessing() {

		// The task manager is paused first and the flag set before the active sessions are told.
		// While paused, the worker also starts no new session.
		if(this.processing_ && !this.processingPaused_) {

			this.taskManager.pause();

			processingPaused_ = true;


			// Only active sessions are paused; pending ones have not been started.
			for(int i = 0;i<activebatchSessions.size();i++){
				VavBatchSession session = activebatchSessions.get(i);
				session.pause();
			}

		}
	}

	public synchronized void resumeProcessing() {

		// The reverse of pauseProcessing: clearing the flag lets the worker pick pending sessions
		// again on its next 100 ms wait cycle.
		if(this.processing_ && this.processingPaused_) {

			this.taskManager.resume();

			processingPaused_ = false;


			for(int i = 0;i<activebatchSessions.size();i++){
				VavBatchSession session = activebatchSessions.get(i);
				session.resume();
			}

		}
	}

	/**
	 * Monitor for the worker's timed waits only; it is separate from the object monitor, so the
	 * worker can wait without blocking the synchronized public methods.
	 */
	private Object lock = new Object();
	/**
	 * nextSession loops until processing stops. It runs on its own thread because startProcessing
	 * holds the object monitor, and the worker needs that monitor for its synchronized getters.
	 */
	private void startNextSessionThread()
	{
		Thread th = new Thread() {
			public void run()
			{
				System.err.println("============ startNextSessionThread");
				logger.log(Level.INFO, "VavBatchManager.startNextSessionThread() ..... started");

				nextSession();

				logger.log(Level.INFO, "VavBatchManager.startNextSessionThread() ..... exiting");
			}
		};

		th.setName("VavBatchManager[" + this.appIdentifier_ + "]_nextSessionThread");
		th.start();
	}

	private synchronized boolean isProcessingPaused() {
		return processingPaused_;
	}

	private synchronized boolean isProcessingStarted() {
		return processing_;
	}


	/**
	 * Loops while processing is on. Each cycle sleeps in 100 ms steps while paused or while
	 * nothing is pending, then starts at most one confirmed session and waits up to one second
	 * before the next cycle.
	 */
	private void nextSession() {

		logger.log(Level.INFO, "VavBatchManager.nextSession() ..... begin");
		
		while(isProcessingStarted())
		{

			synchronized (lock) {
				// For example, with processing on, not paused and an empty pending list, the inner
				// loop re-checks every 100 ms until addBatchJobs appends a session.
				while(isProcessingStarted() && (isProcessingPaused() || batchSessions.isEmpty()))
				{
					try {
						lock.wait(100);
					} catch (InterruptedException ex) {

					}				
				}
			}

			//After we get out of loop, check if we are still processing inorder to ignore batchjobs present
			if(!processing_) break;
			
			logger.log(Level.FINE, "VavBatchManager.nextSession() ..... processing batch session - begin");

			VavBatchSession session = null;

			// Iterating a synchronizedList needs its own lock held by hand; without it, a
			// concurrent addBatchJobs or listener requeue could make the iterator fail.
			synchronized (batchSessions) {
				ListIterator<VavBatchSession> it = batchSessions.listIterator();
				VavBatchSession sess;
				while(it.hasNext()) {
					sess = it.next();
					// The first confirmed session in list order wins; unconfirmed sessions ahead
					// of it stay in place.
					if(sess.isSessioConfirmed()){
						session = sess;
						break;
					}
				}
			}

			// When no pending session is confirmed yet, nothing starts and the outer loop simply
			// goes round again.
			if(session != null) {
				System.err.println("============ nextSession processing batch session - " + session.getID());
				logger.log(Level.INFO, "VavBatchManager.nextSession() ..... nextSession processing batch session - " + session.getID());

				batchSessions.remove(session);

				// The listener is attached and the session added to the active list before start.
				// Events raised during start can then reach the listener, and its remove calls
				// find the session.
				session.addPropertyChangeListener(sessionLsnr);
				activebatchSessions.add(session);
				
				session.start(this.taskManager);
				
				logger.log(Level.INFO, "VavBatchManager.nextSession() ..... session start triggered");

				//wait for some time for the session state to change
				synchronized (lock) {
					try {
						// Gives the just-started session up to one second to change state before
						// the next session is chosen.
						lock.wait(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				System.err.println("============ nextSession processing batch session - session state " + session.getState());
				logger.log(Level.INFO, "VavBatchManager.nextSession() ..... session state " + session.getState());
			}

			logger.log(Level.FINE, "VavBatchManager.nextSession() ..... next session loop");
		}
		logger.log(Level.INFO, "VavBatchManager.nextSession() ..... end");
	}


	/**
	 * Each addBatchJobs overload checks that the job source array is non-empty and that the volume
	 * source is non-null. It builds a new session, sets its volume and jobs, appends it to the
	 * pending list and returns it.
	 */
	public synchronized VavBatchJobContainer addBatchJobs(String[] batchFiles, String[] outputSeriesUIDs, boolean autoBatch, String inputSeriesUID, int startImgNum, int endImgNum)
	throws VavException
	{
		if(batchFiles == null || (batchFiles.length == 0))
		{
			logger.log(Level.INFO, "VavBatchManager.addBatchJobs() ..... no valid protocol file found");
			throw new VavException(VAV_INVALID_BATCH_PROTOCOL);
		}

		if(inputSeriesUID == null) {
			logger.log(Level.INFO, "VavBatchManager.addBatchJobs() ..... no input series UID found");
			throw new VavException(VAV_INVALID_VOLUME);
		}

		logger.log(Level.INFO, "create batch session begin");
		VavBatchSession session = new VavBatchSession();
		// The series UID and image range are passed on as given; no range check is made here.
		session.setVolume(inputSeriesUID, startImgNum, endImgNum);
		session.addBatchJobs(batchFiles, outputSeriesUIDs, autoBatch);

		logger.log(Level.INFO, "create jobs end");

		// Adding here does not start the session; the worker picks it only once the session
		// reports itself confirmed.
		batchSessions.add(session);

		return session;
	}


	public synchronized VavBatchJobContainer addBatchJobs(String[] batchFiles, String[] outputSeriesUIDs, boolean autoBatch, XjVolumeInfo inputVolInfo)
	throws VavException
	{
		if(batchFiles == null || (batchFiles.length == 0))
		{
			logger.log(Level.INFO, "VavBatchManager.addBatchJobs() ..... no valid protocol file found");
			throw new VavException(VAV_INVALID_BATCH_PROTOCOL);
		}

		if(inputVolInfo == null) {
			logger.log(Level.INFO, "VavBatchManager.addBatchJobs() ..... no input Volume Info found");
			throw new VavException(VAV_INVALID_VOLUME);
		}

		logger.log(Level.INFO, "create batch session begin");
		VavBatchSession session = new VavBatchSession();
		session.setVolume(inputVolInfo);
		session.addBatchJobs(batchFiles, outputSeriesUIDs, autoBatch);

		logger.log(Level.INFO, "create jobs end");

		batchSessions.add(session);

		return session;
	}


	public synchronized VavBatchJobContainer addBatchJobs(String[] batchFiles, String[] outputSeriesUIDs, boolean autoBatch, XjVolumeModel inputVolModel)
	throws VavException
	{
		if(batchFiles == null || (batchFiles.length == 0))
		{
			logger.log(Level.INFO, "VavBatchManager.addBatchJobs() ..... no valid protocol file found");
			throw new VavException(VAV_INVALID_BATCH_PROTOCOL);
		}

		if(inputVolModel == null) {
			logger.log(Level.INFO, "VavBatchManager.addBatchJobs() ..... no input Volume Model found");
			throw new VavException(VAV_INVALID_VOLUME);
		}

		logger.log(Level.INFO, "create batch session begin");
		VavBatchSession session = new VavBatchSession();
		session.setVolume(inputVolModel);
		session.addBatchJobs(batchFiles, outputSeriesUIDs, autoBatch);

		logger.log(Level.INFO, "create jobs end");

		batchSessions.add(session);

		return session;
	}


	public synchronized VavBatchJobContainer addBatchJobs(String[] batchFiles, String[] outputSeriesUIDs, boolean autoBatch, T3DViewport port)
	throws VavException
	{
		if(batchFiles == null || (batchFiles.length == 0))
		{
			logger.log(Level.INFO, "VavBatchManager.addBatchJobs() ..... no valid protocol file found");
			throw new VavException(VAV_INVALID_BATCH_PROTOCOL);
		}

		if(port == null) {
			logger.log(Level.INFO, "VavBatchManager.addBatchJobs() ..... 3D port not found");
			throw new VavException(VAV_INVALID_VOLUME);
		}

		logger.log(Level.INFO, "create batch session begin");
		VavBatchSession session = new VavBatchSession();
		// The volume comes from the viewport's model, and each created job's model gets the
		// viewport as its target before the session is queued.
		session.setVolume(port.getVolumeModel());
		VavBatchJob[] jobs = session.addBatchJobs(batchFiles, outputSeriesUIDs, autoBatch);
		for(VavBatchJob job : jobs){
			job.getModel().setTarget(port);
		}

		logger.log(Level.INFO, "create jobs end");

		batchSessions.add(session);

		return session;
	}


	public synchronized VavBatchJobContainer addBatchJobs(VavBatchModel[] batchModels, String[] outputSeriesUIDs, String inputSeriesUID, int startImgNum, int endImgNum)
	throws VavException
	{
		if(batchModels == null || (batchModels.length == 0))
		{
			logger.log(Level.INFO, "VavBatchManager.addBatchJobs() ..... no valid batch model found");
			throw new VavException(VAV_INVALID_BATCH_PROTOCOL);
		}

		if(inputSeriesUID == null) {
			logger.log(Level.INFO, "VavBatchManager.addBatchJobs() ..... no input series UID found");
			throw new VavException(VAV_INVALID_VOLUME);
		}

		logger.log(Level.INFO, "create batch session begin");
		VavBatchSession session = new VavBatchSession();
		session.setVolume(inputSeriesUID, startImgNum, endImgNum);
		session.addBatchJobs(batchModels, outputSeriesUIDs);

		logger.log(Level.INFO, "create jobs end");

		batchSessions.add(session);

		return session;
	}

	public synchronized VavBatchJobContainer addBatchJobs(VavBatchModel[] batchModels, String[] outputSeriesUIDs, XjVolumeInfo inputVolInfo)
	throws VavException
	{
		if(batchModels == null || (batchModels.length == 0))
		{
			logger.log(Level.INFO, "VavBatchManager.addBatchJobs() ..... no valid batch model found");
			throw new VavException(VAV_INVALID_BATCH_PROTOCOL);
		}

		if(inputVolInfo == null) {
			logger.log(Level.INFO, "VavBatchManager.addBatchJobs() ..... no input Volume Info found");
			throw new VavException(VAV_INVALID_VOLUME);
		}

		logger.log(Level.INFO, "create batch session begin");
		VavBatchSession session = new VavBatchSession();
		session.setVolume(inputVolInfo);
		session.addBatchJobs(batchModels, outputSeriesUIDs);

		logger.log(Level.INFO, "create jobs end");

		batchSessions.add(session);

		return session;
	}

	/**
	 * No throws clause is declared, yet VavException is thrown, which compiles only because that
	 * type is unchecked.
	 */
	public synchronized VavBatchJobContainer addBatchJobs(VavBatchModel[] batchModels, String[] outputSeriesUIDs, XjVolumeModel inputVolModel)
	{
		if(batchModels == null || (batchModels.length == 0))
		{
			logger.log(Level.INFO, "VavBatchManager.addBatchJobs() ..... no valid batch model found");
			throw new VavException(VAV_INVALID_BATCH_PROTOCOL);
		}

		if(inputVolModel == null) {
			logger.log(Level.INFO, "VavBatchManager.addBatchJobs() ..... no input Volume Modwl found");
			throw new VavException(VAV_INVALID_VOLUME);
		}

		logger.log(Level.INFO, "create batch session begin");
		VavBatchSession session = new VavBatchSession();
		session.setVolume(inputVolModel);
		session.addBatchJobs(batchModels, outputSeriesUIDs);

		logger.log(Level.INFO, "create jobs end");

		batchSessions.add(session);

		return session;
	}

	public synchronized VavBatchJobContainer addBatchJobs(VavBatchModel[] batchModels, String[] outputSeriesUIDs, T3DViewport port)
	{
		if(batchModels == null || (batchModels.length == 0))
		{
			logger.log(Level.INFO, "VavBatchManager.addBatchJobs() ..... no valid batch model found");
			throw new VavException(VAV_INVALID_BATCH_PROTOCOL);
		}

		if(port == null) {
			logger.log(Level.INFO, "VavBatchManager.addBatchJobs() ..... no 3D port found");
			throw new VavException(VAV_INVALID_VOLUME);
		}

		logger.log(Level.INFO, "create batch session begin");
		VavBatchSession session = new VavBatchSession();
		session.setVolume(port.getVolumeModel());
		VavBatchJob[] jobs = session.addBatchJobs(batchModels, outputSeriesUIDs);
		for(VavBatchJob job : jobs){
			job.getModel().setTarget(port);
		}

		logger.log(Level.INFO, "create jobs end");

		batchSessions.add(session);

		return session;
	}
	
	
	
	/**
	 * Events arrive from the sessions themselves, with the session as source. Completion and abort
	 * end its tracking; a start error drops it from the active list and may requeue it; a runtime
	 * error drops it from the active list.
	 */
	private PropertyChangeListener sessionLsnr = new PropertyChangeListener() {
		
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
			
				VavBatchSession session = (VavBatchSession)evt.getSource();
				
				if("session_aborted_property".equals(evt.getPropertyName())
					|| "session_completed_property".equals(evt.getPropertyName())
						) {
					
					logger.log(Level.INFO,"Batch Session [" + session.getID() + "] complete or aborted");
	
					
					// Detaching here pairs with the attach done when the worker started the
					// session.
					session.removePropertyChangeListener(this);
					activebatchSessions.remove(session);
					
				} else if("session_started_property".equals(evt.getPropertyName())) {
					logger.log(Level.INFO,"Batch Session [" + session.getID() + "] started");
				}
				else if("session_start_error".equals(evt.getPropertyName())) {
					// For this event, the new value carries the VavErrorCodes entry describing why
					// the start failed.
					VavErrorCodes error = (VavErrorCodes)evt.getNewValue();
					logger.log(Level.INFO,"Batch Session [" + session.getID() + "] start error : " + error.getMessage());
					
					//Session failed to start: drop it from the active list; for these errors put it back to the pending list if reconfirmed
					activebatchSessions.remove(session);
					
					// Only these three start errors allow a retry; for any other start error, the
					// session is dropped from the active list and not requeued.
					if(VAV_RESERVE_SPACE_FAILED.equals(error)
							|| VAV_LOAD_VOLUME_FAILED.equals(error)
								|| VAV_VOLUME_SIZE_TOO_BIG.equals(error)) {
						
						session.removePropertyChangeListener(this);
						
						// If reconfirm returns true, the session goes back to the pending list,
						// and the worker attaches the listener again when it picks the session.
						if(session.reconfirm()){
							batchSessions.add(session);
						}
					}
				}
				else if("session_error_property".equals(evt.getPropertyName())) {
					
					activebatchSessions.remove(session);
					
					VavErrorCodes error = (VavErrorCodes)evt.getNewValue();
					logger.log(Level.WARNING,"Batch Session [" + session.getID() + "] error : " + error.getMessage());
				}
			}
		}; 

	/**
	 * Static, so it needs no manager instance; it returns whatever VVBatchProtocol lists.
	 */
	public static String[] getDefaultBatchProtocols()
	{
		return VVBatchProtocol.getBatchProtocolFileList();
	}



}
