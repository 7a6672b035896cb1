/*
 * Runs submitted Runnables one at a time, in submission order, on one daemon worker thread per
 * name, and getBackgroundThread hands back the same instance whenever a name repeats. The jobs
 * list is both the queue and the monitor: submit appends and notifies, the worker takes the head
 * and records it as currentJob, and each change calls notifyAll so waiting callers recheck. A
 * failing job's exception goes to the ExceptionListener it was submitted with, if any, and the
 * worker moves on to the next job.
 */
package com.ge.med.cse.apps.cdviewer.sync;

import java.beans.ExceptionListener;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public final class BackgroundThread {

	private static final Logger logger = Logger.getLogger(BackgroundThread.class.getName());
	private transient Thread worker;
	private transient List jobs = new LinkedList();
	
	/**
	 * Shared by every caller and guarded by synchronizing on the map itself; nothing here removes
	 * an entry, so a named instance and its thread stay for the life of the process.
	 */
	private static Map map = new HashMap();
 	
	private class Job {
		Runnable runnable;
		ExceptionListener listener = null;
		Job(Runnable r) { 
			runnable = r; 
		}
		Job(Runnable r, ExceptionListener l) { 
			this(r); 
			listener = l;
		}
	}
	
	/**
	 * Read and written only while holding the jobs lock; it is null between jobs.
	 */
	private Job currentJob = null;
	
	private BackgroundThread(String name) {
		worker = new Thread() {
			public void run() {
				try {
					workerRun();
				} catch (InterruptedException e) {
					logger.fine("background thread interrupted");
				}
			}
		};
		worker.setName(name + " (" + this.getClass().getName() + ")");
		// A daemon thread, so an idle worker never keeps the JVM running.
		worker.setDaemon(true);
		worker.start();
	}
	
	public static BackgroundThread getBackgroundThread(String name) {
		synchronized(map) {
			Object obj = map.get(name);
			if(obj==null) {
				obj = new BackgroundThread(name);
				map.put(name, obj);
			}
			return (BackgroundThread)obj;
		}
	}

	/**
	 * Returns the shared background thread named "default".
	 */
	public static BackgroundThread getDefaultBackgroundThread() {
		return getBackgroundThread("default");
	}
	
	/**
	 * Matches by identity, not equals, and returns the first match if the same Runnable was queued
	 * twice; callers must already hold the jobs lock.
	 */
	private Job find(Runnable r) {
		for(int i = 0; i < jobs.size(); i++) {
			Job j=(Job)jobs.get(i);
			if(j.runnable == r) return j;
		}
		return null;
	}
	
	/**
	 * return true if and only if the indicated job never ran
	 * @param r
	 * @return
	 */
	public boolean unsubmit(Runnable r) {
		synchronized(jobs) {
			Job j = find(r);
			if(j!=null) {
				boolean found = jobs.remove(j);
				jobs.notifyAll();
				return found;
			}
			return false;
		}
	}
	
	/**
	 * Blocks until r is neither running nor queued, so a Runnable that was never submitted, or has
	 * already finished, returns at once.
	 */
	public void waitForJob(Runnable r) throws InterruptedException {
		if(r==null) return;
		synchronized(jobs) {
			while(true) {
				Job j=null;
				if(currentJob != null && currentJob.runnable == r) {
					j = currentJob;
				} else {
					j=find(r);
				}
				if(j==null) return;
				jobs.wait();
			}
		}
	}
	
	/**
	 * Returns the number of remaining jobs 
	 */
	public int getNumberRemaining() {
		synchronized(jobs) {
			return jobs.size();
		}
	}
	
	public void submit(Runnable job) {
		Job j = new Job(job);
		synchronized(jobs) {
			jobs.add(j);
			jobs.notifyAll();
		}
	}
	
	public void submit(Runnable job, ExceptionListener listener) {
		Job j = new Job(job, listener);
		synchronized(jobs) {
			jobs.add(j);
			jobs.notifyAll();
		}
	}
	
	public void setPriority(int p) {
		worker.setPriority(p);
	}
	
	public int getPriority() {
		return worker.getPriority();
	}
	
	private void workerRun() throws InterruptedException {
		while(true) {
			
			Job job = null;
			
			/* Wait for a job to be available */
			synchronized(jobs) {
				// Rechecked in a loop because a wakeup does not guarantee a job is waiting.
				while(jobs.size() < 1) {
					jobs.wait();
				}
				job = (Job)jobs.remove(0);
				currentJob = job;
				jobs.notifyAll();
			}
			/* Run the job outside the lock */
			if ( job != null ) {
				try {
					job.runnable.run();
				} catch (Exception e) {
					// an interruption stops the worker
					if(e instanceof InterruptedException)
						throw (InterruptedException)e;
					
					// hand all the rest to the listener
					if ( e instanceof Exception && job.listener != null )  {
						job.listener.exceptionThrown(e);
					}
				} finally {
					// Clearing currentJob and notifying lets waitForJob callers see that the job
					// has finished.
					synchronized(jobs) {
						currentJob = null;
						jobs.notifyAll();		
					}
				}
			}
		}
	}

}
