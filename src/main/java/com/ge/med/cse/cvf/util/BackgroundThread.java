package com.ge.med.cse.cvf.util;

import java.beans.ExceptionListener;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A named worker thread that runs submitted jobs one after another. One worker exists per name.
 */
public final class BackgroundThread {

	private static final Logger logger = Logger.getLogger(BackgroundThread.class.getName());
	private static final HashMap<String, BackgroundThread> threads = new HashMap<String, BackgroundThread>();

	private final ExecutorService executor;
	private final HashMap<Runnable, Future<?>> jobs = new HashMap<Runnable, Future<?>>();

	private BackgroundThread(final String name) {
		executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, name);
				// A daemon thread, so queued jobs do not keep the JVM running.
				t.setDaemon(true);
				return t;
			}
		});
	}

	/** The worker of the name, created on first use. */
	public static synchronized BackgroundThread getBackgroundThread(String name) {
		// Synchronized, so callers using the same name always share one worker and one queue.
		BackgroundThread bt = threads.get(name);
		if (bt == null) {
			bt = new BackgroundThread(name);
			threads.put(name, bt);
		}
		return bt;
	}

	/** Queues the job; an exception it throws goes to the listener (may be null). */
	public synchronized void submit(final Runnable job, final ExceptionListener listener) {
		// The holder lets the wrapper find its own Future. submit holds the lock until the Future
		// is stored and put in the map, so the wrapper's finally cannot check the map before then.
		final Future<?>[] self = new Future<?>[1];
		self[0] = executor.submit(new Runnable() {
			public void run() {
				try {
					job.run();
				} catch (Exception e) {
					logger.log(Level.WARNING, "background job failed", e);
					if (listener != null) {
						listener.exceptionThrown(e);
					}
				} finally {
					synchronized (BackgroundThread.this) {
						// Resubmitting the same Runnable replaces its entry. A finishing earlier
						// run must not remove the later run's Future.
						if (jobs.get(job) == self[0]) {
							jobs.remove(job);
						}
					}
				}
			}
		});
		jobs.put(job, self[0]);
	}

	/** Waits until the submitted job has run; returns at once for an unknown job. */
	public void waitForJob(Runnable job) throws InterruptedException {
		Future<?> f;
		synchronized (this) {
			f = jobs.get(job);
		}
		// A job that was never submitted, or has already finished and been removed, returns at
		// once.
		if (f == null) {
			return;
		}
		try {
			f.get();
		} catch (java.util.concurrent.ExecutionException e) {
			// Only an Error thrown by the job reaches here, since the wrapper catches Exceptions.
			// It is logged, not rethrown.
			logger.log(Level.WARNING, "background job failed", e);
		} finally {
			synchronized (this) {
				jobs.remove(job);
			}
		}
	}
}
