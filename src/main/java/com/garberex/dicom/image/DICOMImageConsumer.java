/*
 * Acts as an AWT ImageConsumer that collects the pixels it is sent as packed ARGB ints. When
 * production finishes, it writes them as 8 bit RGB triples, with the image attributes, into the
 * DicomImage that the ImageIO returns from getSource(). The producer calls setDimensions first,
 * then setPixels any number of times, then imageComplete. imageComplete sets ready and wakes every
 * thread waiting on the ImageIO monitor.
 */
package com.garberex.dicom.image;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.Jdt;
import com.garberex.log.JdtLogger;

import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.util.Hashtable;

/**
 * Receives the pixels of an AWT image and stores them in the DicomImage of an ImageIO as 8 bit
 * RGB pixel data (color-by-pixel). ready turns true, and the ImageIO is notified, when the image
 * is complete.
 */
public class DICOMImageConsumer implements ImageConsumer {

    private final JdtLogger log = Jdt.getJdtLoggerFactory().getJdtLogger(DICOMImageConsumer.class);

    private final ImageIO imageIO;

    private int width;

    private int height;

    private int[] rgb;

    /**
     * Volatile so that a thread waiting on imageIO sees the flag set by the producer thread. It is
     * set whether the image was stored or not.
     */
    volatile boolean ready = false;

    public DICOMImageConsumer(ImageIO imageIO) {
        this.imageIO = imageIO;
    }

    /**
     * Must come before setPixels, which writes into the rgb array allocated here.
     */
    public void setDimensions(int width, int height) {
        this.width = width;
        this.height = height;
        rgb = new int[width * height];
    }

    public void setProperties(Hashtable<?, ?> props) {
    }

    public void setColorModel(ColorModel model) {
    }

    public void setHints(int hintflags) {
    }

    /**
     * Each index byte is read unsigned and converted through the given model. A row starts at off
     * + j*scansize in the source and at (y+j)*width + x in rgb.
     */
    public void setPixels(int x, int y, int w, int h, ColorModel model, byte[] pixels, int off, int scansize) {
        for (int j = 0; j < h; j++)
            for (int i = 0; i < w; i++)
                rgb[(y + j) * width + x + i] = model.getRGB(pixels[off + j * scansize + i] & 0xff);
    }

    /**
     * Same placement as the byte version; int pixels go to the model unmasked.
     */
    public void setPixels(int x, int y, int w, int h, ColorModel model, int[] pixels, int off, int scansize) {
        for (int j = 0; j < h; j++)
            for (int i = 0; i < w; i++)
                rgb[(y + j) * width + x + i] = model.getRGB(pixels[off + j * scansize + i]);
    }

    public void imageComplete(int status) {
        // An aborted or failed production, or one that never received dimensions, stores nothing.
        if (status != IMAGEABORTED && status != IMAGEERROR && rgb != null) {
            byte[] data = new byte[width * height * 3];
            for (int i = 0; i < rgb.length; i++) {
                // 0x00FF8040 splits into 0xFF, 0x80, 0x40, the alpha byte being dropped.
                data[3 * i] = (byte) (rgb[i] >> 16);
                data[3 * i + 1] = (byte) (rgb[i] >> 8);
                data[3 * i + 2] = (byte) rgb[i];
            }
            DicomImage dcm = imageIO.getSource();
            try {
                // Stores height, width, sample count, "RGB" and the remaining integer values under
                // these keys, and the byte array last under 1184.
                dcm.set(466, Integer.valueOf(height));
                dcm.set(467, Integer.valueOf(width));
                dcm.set(461, Integer.valueOf(3));
                dcm.set(462, "RGB");
                dcm.set(463, Integer.valueOf(0));
                dcm.set(475, Integer.valueOf(8));
                dcm.set(476, Integer.valueOf(8));
                dcm.set(477, Integer.valueOf(7));
                dcm.set(478, Integer.valueOf(0));
                dcm.set(1184, data);
            } catch (DicomException ex) {
                // A failed set is logged and does not stop the notification below, so waiters are
                // still released.
                log.error("unable to store the image in the DicomImage", ex);
            }
        } else {
            log.error("image production failed, status " + status);
        }
        ready = true;
        // notifyAll requires holding the imageIO monitor, otherwise it throws
        // IllegalMonitorStateException.
        synchronized (imageIO) {
            imageIO.notifyAll();
        }
    }
}
