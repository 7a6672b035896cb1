/*
 * Shows a batch job's progress as an overlay on a port, fed through the task monitor callbacks.
 * taskBegin resets the counts and thumbnail. Each taskProgress updates the count and, when an
 * image comes with it, replaces the thumbnail. taskDone or taskFailed clears the task, so nothing
 * is painted. The callbacks only store state in volatile fields and post a repaint to the Swing
 * event thread, where paintComponent reads that state.
 */
package com.ge.med.cse.cvf.j3d.vav.ui;

import com.ge.med.cse.cvf.j3d.vav.VavBatchJob;
import com.ge.med.cse.cvf.j3d.vav.VavImageGenerationMonitor;
import com.ge.med.terra.jami.XpVisualComponent;
import com.ge.med.terra.jami.image.XpBufferedImage;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;

import javax.swing.SwingUtilities;

/**
 * Shows a batch job's progress on a port: a small copy of the image just made in the upper
 * right corner, with a bar of the images done, while the job runs.
 */
public class VavImageProgressVc extends XpVisualComponent implements VavImageGenerationMonitor {

    private static final int THUMB = 96;

    /**
     * Volatile because the callbacks may run off the event thread while paintComponent reads these
     * fields on it.
     */
    private volatile String task = null;
    private volatile int total = 0;
    private volatile int done = 0;
    private volatile BufferedImage thumb = null;

    public VavImageProgressVc() {
        setOpaque(false);
    }

    public boolean contains(int x, int y) {
        return false;
    }

    public void taskBegin(String taskName, int totalWork) {
        task = taskName;
        total = totalWork;
        done = 0;
        thumb = null;
        repaintLater();
    }

    public void taskProgress(String taskName, int units) {
        done = units;
        repaintLater();
    }

    public void taskProgress(String taskName, int units, VavBatchJob job, XpBufferedImage image) {
        done = units;
        if (image != null) {
            thumb = makeThumb(image.getPixelData());
        }
        repaintLater();
    }

    public void taskDone(String taskName) {
        done = total;
        task = null;
        repaintLater();
    }

    public void taskFailed(String taskName, String reason, Exception e) {
        task = null;
        repaintLater();
    }

    private void repaintLater() {
        // The repaint is queued on the event thread, so callers need not be on it.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                repaint();
            }
        });
    }

    /** A gray copy of the image scaled to the thumbnail, stretched over its value range. */
    private static BufferedImage makeThumb(RenderedImage ri) {
        if (ri == null || ri.getWidth() <= 0 || ri.getHeight() <= 0) {
            return null;
        }
        java.awt.image.Raster r = ri.getData();
        int w = ri.getWidth(), h = ri.getHeight();
        // The thumbnail is 96 wide, keeps the image's aspect and has at least one row: a 512x256
        // image gives 96x48.
        int tw = THUMB, th = Math.max(1, THUMB * h / w);
        int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
        int[] px = new int[tw * th];
        for (int y = 0; y < th; y++) {
            for (int x = 0; x < tw; x++) {
                // Nearest-neighbour sampling of band 0, offset by the raster's origin: thumbnail
                // column 95 reads source column 95*512/96 = 506.
                int v = r.getSample(r.getMinX() + x * w / tw, r.getMinY() + y * h / th, 0);
                px[y * tw + x] = v;
                min = Math.min(min, v);
                max = Math.max(max, v);
            }
        }
        BufferedImage out = new BufferedImage(tw, th, BufferedImage.TYPE_BYTE_GRAY);
        // A linear stretch of min..max onto 0..255; a flat image gets scale 0 and turns black.
        // With min -1000 and max 1000, a value of 0 maps to 127.
        double scale = (max > min) ? 255.0 / (max - min) : 0;
        for (int i = 0; i < px.length; i++) {
            out.getRaster().setSample(i % tw, i / tw, 0, (int) ((px[i] - min) * scale));
        }
        return out;
    }

    protected void paintComponent(Graphics g) {
        // a finished job's overlay may stay on the port: it draws nothing over the next job's
        if (task == null) {
            return;
        }
        Graphics2D g2 = (Graphics2D) g;
        int x = getWidth() - THUMB - 8;
        int y = 8;
        // The local copy keeps a thumbnail replaced mid-paint from differing between the height
        // used and the image drawn.
        BufferedImage t = thumb;
        // Until a thumbnail arrives, the frame is a 96-pixel square.
        int th = (t != null) ? t.getHeight() : THUMB;
        if (t != null) {
            g2.drawImage(t, x, y, null);
        }
        g2.setColor(Color.YELLOW);
        g2.drawRect(x, y, THUMB, th);
        if (total > 0) {
            // Long arithmetic keeps 96*done from overflowing, and done is capped at total: 30 of
            // 120 gives a 24-pixel bar.
            int bw = (int) ((long) THUMB * Math.min(done, total) / total);
            g2.fillRect(x, y + th + 3, bw, 4);
            g2.drawString(done + "/" + total, x, y + th + 20);
        }
    }
}
