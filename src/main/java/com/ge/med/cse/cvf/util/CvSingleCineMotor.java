package com.ge.med.cse.cvf.util;

import com.ge.med.idc.CineCapable;
import com.ge.med.terra.jami.PaintListener;
import com.ge.med.terra.jami.XpViewport;
import com.ge.med.terra.jami.capable.FrameOwner;
import com.ge.med.terra.xpv.base.XPscreen;
import com.ge.med.terra.xpv.cuiPanels.TransactionLogName;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * CvSingleCineMotor used for Xpv viewer cine mode for playing framewise.
 */
public class CvSingleCineMotor {

    /**
     * Constructor
     * 
     * initialize the noskip property from the cvf properties
     */
    public CvSingleCineMotor() {
        // Any value other than "true", ignoring case, turns noskip off, overriding the field
        // default of true.
        String val = CvPropertiesManager.getProperty("cvf.cine.noskip", "false");
        noskip = "true".equalsIgnoreCase(val);
    }

    /**
     * Current fps set for cine clip compared to xpv viewer base fps.
     */
    private int origfps = 10;

    /**
     * actualfps : actual fps for display
     * 
     * noskip : true when need to display all the frames in specified cine delay time, flase for
     * displays the frames in MAX coverage time
     * 
     * cineon : true for cine mode of clip is ON , false for cine mode of clip is OF
     * 
     * pausecine : false on start, set as true on pause and false for resume
     * 
     */
    private int actualfps = -1;

    /** The noskip. */
    private boolean noskip = true;

    /** The cineon. */
    private boolean cineon = false;

    /** The pause cine. */
    private boolean pauseCine = false;

    /** The cine thread. */
    private Timer cineThread = null;

    /** The cine rate update thread. */
    private Timer cineRateUpdateThread = null;

    /** The rate update freq. */
    private int rateUpdateFreq = 2;

    /** The cine thread delay. */
    private int cineThreadDelay = -1;
    /**
     * Start time of the current fps measurement.
     */
    private long startTime = 0;

    /** The end time. */
    private long endTime = 0;

    /**
     * viewer portal
     */
    private XPscreen screen = null;
    private XpViewport viewer = null;

    private int frame;
    private int[] offsetMap;
    private int[] nextOffsetMap;
    /**
     * These values are read once per instance; a non-integer value makes construction throw
     * NumberFormatException. refreshTime is in seconds converted to ms, 10 gives 10000.
     */
    private final int avgPaintTimePerFrame = Integer.parseInt(CvPropertiesManager.getProperty("cvf.cine.avgPaintTimePerFrame", "20").trim());
    private int paintTimePerFrame = avgPaintTimePerFrame;
    private final long refreshTime = Integer.parseInt(CvPropertiesManager.getProperty("cvf.cine.fpsRefreshTime", "10").trim()) * 1000;

    private static final Logger logger = Logger.getLogger(CvSingleCineMotor.class.getName());

    private static final TransactionLogName tln = new TransactionLogName("TID=CV_cine");

    /**
     * Attach viewer for cineMode
     * 
     * @param vp
     */
    public synchronized void attachViewer(XpViewport vp) throws UnsupportedOperationException {
        // The paint listener is removed from the previous viewer before switching, so paints there
        // no longer reach this motor.
        if (viewer != null) {
            viewer.removePaintListener(plsnr);
        }
        if (vp instanceof CineCapable) {
            viewer = vp;
            // The enclosing XPscreen, if any, receives property listeners and rate events instead
            // of the viewport.
            screen = (XPscreen) SwingUtilities.getAncestorOfClass(XPscreen.class, vp);
        } else {
            throw new UnsupportedOperationException("Cine not supported on this Viewport");
        }
    }

    /**
     * Detach viewer when switch between viewports
     */
    public synchronized void detachViewer() {
        if (viewer != null) {
            viewer.removePaintListener(plsnr);
        }
        viewer = null;
        screen = null;
    }

    /**
     * Delay is the frame period minus the expected paint time, e.g. setfps 10 and 20 ms paint
     * gives (1000 - 200) / 10 = 80 ms.
     */
    private int calculateCineDelay(int setfps, int actualfps) {
        // setdelay in milli second
        int delay = (int) ((1000.0 - setfps * paintTimePerFrame) / setfps);

        // When the measured rate differs, paint time is re-estimated from it, e.g. delay 80 at
        // actualfps 8 gives (1000 - 640) / 8 = 45 ms, then delay (1000 - 450) / 10 = 55 ms. setfps
        // or actualfps of 0 would divide by zero.
        if (((actualfps < setfps) && (delay > 0)) || (actualfps > setfps)) {
            // modifying repaint paintTimePerFrameper frame
            paintTimePerFrame = (int) ((1000.0 - delay * actualfps) / actualfps);
            if (paintTimePerFrame > 0) {
                delay = (int) ((1000.0 - setfps * paintTimePerFrame) / setfps);
            }
        }
        // Clamped at 0 because a paint time longer than the frame period gives a negative delay.
        if (delay < 0) {
            delay = 0;
        }
        return delay;
    }

    /**
     * Sets the cine rate.
     * 
     * @param fps the new cine rate
     */
    public void setCineRate(int fps) {
        // Ignore repeated request to change rate
        if (origfps == fps) {
            return;
        }
        origfps = fps;
        if (cineThread != null) {
            // With noskip the next tick is started by the paint listener via restart, which uses
            // the initial delay; otherwise the repeating delay is changed.
            cineThreadDelay = calculateCineDelay(origfps, origfps);
            if (noskip) {
                cineThread.setInitialDelay(cineThreadDelay);
            } else {
                cineThread.setDelay(cineThreadDelay);
            }
        }
        // TODO need to restart the timer also
        paintCount = 0;
        expectedpaintCount = 0;
        startTime = System.currentTimeMillis();
        endTime = 0;
    }

    /**
     * @return the measured fps of the running cine
     */
    public int getActualFps() {
        if (cineon) {
            long eTime = System.currentTimeMillis();
            double timediff = eTime - startTime;
            if (timediff != 0) {
                // Measured rate is paints per elapsed ms times 1000, e.g. 50 paints in 5000 ms
                // gives 10 fps.
                actualfps = (int) Math.round((paintCount * 1000) / timediff);
                // After the refresh window the counters restart, carrying over the unpainted
                // backlog so skipped frames stay counted.
                if (timediff > refreshTime) {
                    long epc = (expectedpaintCount > paintCount) ? (expectedpaintCount - paintCount) : 0;
                    reset();
                    expectedpaintCount = epc;
                    startTime = System.currentTimeMillis();
                }
            }
            return actualfps;
        }
        return actualfps;
    }

    /**
     * @return the number of expected frames that were not painted
     */
    public int getFramesSkipped() {
        return (int) (expectedpaintCount - paintCount);
    }

    /**
     * Checks if is cine on.
     * 
     * @return true, if is cine on
     */
    public boolean isCineOn() {
        return cineon;
    }

    /**
     * Start method for cine motor to start cine operation on clip
     */
    public void start() {
        logger.log(Level.INFO, "{0} begin", tln);
        if (viewer == null) {
            return;
        }
        reset();
        CineCapable port = (CineCapable) viewer;
        if (cineThread == null) {

            // .........................>>> make cine offset array >>>...........................
            int totalframes = (port.getEndOffset() - port.getStartOffset());
            int result = 1;
            int cineInterval = port.getCineSkip();
            int curFrame = cineInterval < 0 ? port.getEndOffset() : port.getStartOffset();
            int size = 0;
            // Offsets are built only when the clip spans at least one cine step; otherwise size
            // stays 0 and start returns without starting cine.
            if ((totalframes > 0) && (totalframes >= Math.abs(cineInterval))) {
                result = (totalframes / Math.abs(cineInterval));
                if (port.getCineMode() == 0) {
                    size = result + 1;
                } else {
                    // Nonzero cine mode plays forward then back, e.g. result 4 gives size 8: steps
                    // 0..4 and then 3, 2, 1 on the way back.
                    size = (result > 1) ? result * 2 : result + 1;
                }
            }
            if (size <= 0) {
                return;
            }
            // for motor
            if (noskip) {
                // can get client notification for paint complete on this component
                viewer.addPaintListener(plsnr);
            }
            offsetMap = new int[size];
            nextOffsetMap = new int[size];
            for (int j = 0; j < size; j++) {
                nextOffsetMap[j] = j + 1;
                offsetMap[j] = (j <= result) ? (curFrame + (j * cineInterval)) : (curFrame + ((--result) * cineInterval));
            }
            // The last entry points back to index 0 so playback loops.
            nextOffsetMap[size - 1] = 0;
            frame = 0;
            port.setOffset(offsetMap[frame]);
            // ..................................................................
            cineon = true;

            // With noskip the timer fires once and is re-armed by paint completion, so its first
            // delay is 0.
            int delay = noskip ? 0 : ((cineThreadDelay < 0) ? calculateCineDelay(origfps, origfps) : cineThreadDelay);
            cineThread = new Timer(delay, new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    start = System.currentTimeMillis();
                    // Runs on the event thread; the offset is applied in a later runnable, which
                    // reads frame then, so several ticks before it runs can skip frames.
                    frame = nextOffsetMap[frame];
                    expectedpaintCount++;
                    SwingUtilities.invokeLater(new Runnable() {

                        public void run() {
                            // a tick queued before stop() arrives after the offsets are cleared
                            if (offsetMap == null) {
                                return;
                            }
                            paintStartTime = System.currentTimeMillis();
                            ((CineCapable) viewer).setOffset(offsetMap[frame]);
                            viewer.repaint();
                        }
                    });
                }
            });
            // Without noskip the timer repeats and coalesces late events so frames are dropped
            // rather than queued.
            cineThread.setCoalesce(!noskip);
            cineThread.setRepeats(!noskip);
            cineThread.start();
            cineThreadDelay = calculateCineDelay(origfps, origfps);
            if (noskip) {
                restartCineRateUpdate();
                cineThread.setInitialDelay(cineThreadDelay);
            } else {
                cineThread.setDelay(cineThreadDelay);
            }
            if (screen != null) {
                screen.addPropertyChangeListener(portListener);
            } else {
                viewer.addPropertyChangeListener(portListener);
            }
            startTime = System.currentTimeMillis();
        } else {
            if (noskip) {
                restartCineRateUpdate();
            }
            // Resuming reuses the existing offsets and timer instead of rebuilding them.
            cineThread.restart();
        }
    }

    /**
     * Stops the cine operation and resets the cine motor
     */
    public void stop() {
        if (viewer == null) {
            return;
        }
        if (screen != null) {
            screen.removePropertyChangeListener(portListener);
        } else {
            viewer.removePropertyChangeListener(portListener);
        }
        cineon = false;
        pauseCine = false;
        if (cineThread != null) {
            cineThread.stop();
            viewer.repaint();
        }
        cineThread = null;
        cineThreadDelay = -1;

        // Removed unconditionally, since it is added only in noskip mode but removal of an absent
        // listener is expected to be harmless.
        viewer.removePaintListener(plsnr);

        frame = 0;
        offsetMap = null;
        nextOffsetMap = null;

        if (pauseThread != null) {
            pauseThread.interrupt();
        }
        pauseThread = null;

        if (cineRateUpdateThread != null) {
            cineRateUpdateThread.stop();
            cineRateUpdateThread = null;
        }

        endTime = System.currentTimeMillis();
        double timediff = endTime - startTime;
        if (timediff != 0) {
            actualfps = (int) Math.round((paintCount * 1000) / timediff);
        }

        int width = 0;
        int height = 0;
        int numFrames = 0;
        if (viewer instanceof FrameOwner) {
            width = ((FrameOwner) viewer).getFrame().getSlice().width;
            height = ((FrameOwner) viewer).getFrame().getSlice().height;
        }
        if (viewer instanceof CineCapable) {
            // Logged frame count is the span plus one divided by the cine step; a cine step of 0
            // throws ArithmeticException.
            numFrames = Math.abs(((((CineCapable) viewer).getEndOffset() - ((CineCapable) viewer).getStartOffset()) + 1) / ((CineCapable) viewer).getCineSkip());
        }
        logger.log(Level.INFO, "{0} end , NUMIMAGES=" + numFrames + " IMAGESIZE=" + width + "x" + height + " SETFRAMERATE=" + origfps + " ACTUALFRAMERATE=" + getActualFps() + " FRAMESSKIPPED="
                        + getFramesSkipped(), tln);
    	logger.info("AVERAGEFPS;" + getActualFps());

    }

    /**
     * Disables thred on which cine mode is running for specified View Pause Cine time
     */
    public void pause() {
        if (viewer == null) {
            return;
        }
        pauseCine = true;
        // Pause stops the timers; the pause thread only idles while paused and cine is on, and
        // resume interrupts it.
        startPauseThread();
    }

    /**
     * Re-enabling cine thread for vieport into cine mode i.e. play cine clip
     */
    public void resume() {
        if (viewer == null) {
            return;
        }
        pauseCine = false;
        if (pauseThread != null) {
            pauseThread.interrupt();
        }
        pauseThread = null;
        if (cineon) {
            start();
        }
    }

    /**
     * Resets paintCount, startTime, endTime.
     */
    private void reset() {
        paintCount = 0;
        expectedpaintCount = 0;
        paintFor = -1;
        startTime = 0;
        endTime = 0;
    }

    /**
     * Checks if is paused.
     * 
     * @return true, if is paused
     */
    public boolean isPaused() {
        return pauseCine;
    }

    /**
     * Pause Time Implementation
     */
    private Thread pauseThread = null;

    /**
     * Start pause thread.
     */
    private void startPauseThread() {
        if (viewer == null) {
            return;
        }
        if (pauseThread == null) {
            if (cineThread != null) {
                cineThread.stop();
            }

            if (cineRateUpdateThread != null) {
                cineRateUpdateThread.stop();
            }
            pauseThread = new Thread(new Runnable() {

                public void run() {
                    while (pauseCine && cineon) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ex) {
                        }
                    }
                }
            });
            pauseThread.start();
        }
    }

    /**
     * Restart cine rate update.
     */
    public void restartCineRateUpdate() {
        if (cineRateUpdateThread != null) {
            cineRateUpdateThread.restart();
        } else {
            cineRateUpdateThread = new Timer(rateUpdateFreq * 1000, new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    int fps = getActualFps();
                    System.err.println(">>---------------->> actual fps : " + fps);

                    // Report the measured rate only when it deviates from the set rate by more than one fps
                    fps = ((fps > 0) && ((fps < (origfps - 1)) || (fps > (origfps + 1)))) ? fps : -1;
                    if (screen != null) {
                        screen.firePropertyChange("NO_SKIP_RATE", origfps, fps);
                    } else {
                        viewer.firePropertyChange("NO_SKIP_RATE", origfps, fps);
                    }

                    // Delay is recalculated only when the new reading stays within 5 fps of the
                    // previous one, to avoid reacting to single outliers.
                    if ((fps > 0) && (Math.abs(actualfps - fps) < 5)) {
                        cineThreadDelay = calculateCineDelay(origfps, fps);

                        if (noskip) {
                            cineThread.setInitialDelay(cineThreadDelay);
                        }
                    }
                }
            });
            cineRateUpdateThread.start();
        }
    }

    // ---------------------------
    // TODO need to delay during repaint
    private long expectedpaintCount = 0;
    private long paintCount = 0;
    private int paintFor = -1;
    private long paintStartTime;
    private PaintListener plsnr = new PaintListener() {

        @Override
        public void paintComplete(JComponent source) {
            if (cineon) {
                CineCapable port = (CineCapable) viewer;
                // A new offset counts as one painted frame and, with noskip, arms the next tick.
                if (paintFor != port.getOffset()) {
                    paintCount++;
                    paintFor = port.getOffset();
                    if (!pauseCine && noskip) {
                        cineThread.restart();
                    }
                } else if (offsetMap[frame] != port.getOffset()) {
                    // TODO::frame algo may require optimization
                    int index = ((frame - 1) >= 0) ? frame - 1 : 0;
                    frame = nextOffsetMap[index];
                    expectedpaintCount--;
                    if (!pauseCine && noskip) {
                        cineThread.restart();
                    }
                }

                CvSingleCineMotor.this.end = System.currentTimeMillis();
                Long paintTime = CvSingleCineMotor.this.end - paintStartTime;
                Long cineTime = CvSingleCineMotor.this.end - start;
                logger.info("PAINTTIME;" + paintTime);
                logger.info("CINETIME;" + cineTime);
            }
        }
    };

    private long start = 0;
    private long end = 0;

    private PropertyChangeListener portListener = new PropertyChangeListener() {

        public void propertyChange(PropertyChangeEvent evt) {
            if ("CineRate".equals(evt.getPropertyName())) {
                if (evt.getSource() instanceof CineCapable) {
                    int rate = ((CineCapable) evt.getSource()).getCineRate();
                    // CineRate is taken as milliseconds per frame, e.g. 100 gives 10 fps; a rate
                    // of 0 throws ArithmeticException.
                    setCineRate(1000 / (rate));
                }
            }
        }
    };
}
