package com.ge.med.cse.cvf.j3d.vav;

import com.ge.med.cse.cvf.util.CvPropertiesManager;

import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs batch tasks on worker threads: automatic tasks wait in a queue that pause() holds back,
 * and are run by vav.batch.parallelTasks workers (default 1); manual tasks, started by the user,
 * run at once on a worker of their own.
 */
public class BatchParallelTaskManager {

    private static final Logger logger = Logger.getLogger(BatchParallelTaskManager.class.getName());

    private final LinkedList<Runnable> queue = new LinkedList<Runnable>();
    private final Thread[] workers;
    private boolean paused = false;
    private boolean shutdown = false;

    public BatchParallelTaskManager() {
        int n = 1;
        try {
            // A value that isn't a number gives 1 worker, and zero or a negative value is raised
            // to 1.
            n = Math.max(1, Integer.parseInt(CvPropertiesManager.getProperty("vav.batch.parallelTasks", "1").trim()));
        } catch (NumberFormatException e) {
            n = 1;
        }
        workers = new Thread[n];
        for (int i = 0; i < n; i++) {
            workers[i] = new Thread(new Runnable() {
                public void run() {
                    work();
                }
            }, "VavBatchWorker-" + i);
            // Daemon workers don't keep the JVM running after the rest of the program ends.
            workers[i].setDaemon(true);
            workers[i].start();
        }
    }

    private void work() {
        while (true) {
            Runnable task;
            synchronized (this) {
                // The loop re-checks after every wake-up, so a worker takes a task only when the
                // queue is not paused and not empty. Shutdown overrides both.
                while (!shutdown && (paused || queue.isEmpty())) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        // An interrupt ends this worker for good, and the other workers go on.
                        return;
                    }
                }
                if (shutdown) {
                    return;
                }
                task = queue.removeFirst();
            }
            // The task runs outside the lock, so queueing, pause, resume and the other workers
            // aren't held up while it runs.
            runSafely(task);
        }
    }

    private static void runSafely(Runnable task) {
        try {
            task.run();
        } catch (Throwable t) {
            logger.log(Level.WARNING, "Batch task failed", t);
        }
    }

    /** Queues an automatic task. */
    public synchronized void addBatchTask(BatchTask task) {
        if (shutdown) {
            return;
        }
        queue.add(task);
        notifyAll();
    }

    /** Runs a task the user started, without waiting for the queue. */
    public void addManualTask(final BatchTask task) {
        if (shutdown) {
            return;
        }
        // Manual tasks bypass the queue, so pause and the worker count don't apply to them.
        Thread t = new Thread(new Runnable() {
            public void run() {
                runSafely(task);
            }
        }, "VavBatchManualTask");
        t.setDaemon(true);
        t.start();
    }

    /** Holds back queued tasks; running ones go on. */
    public synchronized void pause() {
        paused = true;
    }

    public synchronized void resume() {
        paused = false;
        notifyAll();
    }

    /** Drops the queued tasks and stops the workers once their running task ends. */
    public synchronized void shutdown() {
        shutdown = true;
        // Tasks dropped here never run.
        queue.clear();
        notifyAll();
    }
}
