/*
 * Shows an array of images in a Swing window, one at a time, with a slider choosing the index.
 * display builds the window on the event thread. On each repaint the component reads the slider
 * value, scales that frame to fit while keeping its aspect ratio, and passes it through viewOf,
 * which maps single-band 16-bit frames to 8-bit grey.
 */
package com.ge.med.terra.tap.dm.sessionFile;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

/** A plain window showing a set of frames, one at a time, chosen with a slider. */
public final class jport {
  private jport() {
  }

  /** Opens a window on the frames (nothing happens for none). */
  public static void display(final BufferedImage[] imgs) {
    if (imgs == null || imgs.length == 0) {
      return;
    }
    // The components are made and shown on the event thread, where Swing components belong;
    // display itself returns at once.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        final JSlider slider = new JSlider(0, imgs.length - 1, 0);
        final JComponent view = new JComponent() {
          private static final long serialVersionUID = 1L;

          protected void paintComponent(Graphics g) {
            BufferedImage im = imgs[slider.getValue()];
            if (im != null) {
              // The smaller ratio fits the whole frame inside the component; e.g. a 512x256 frame
              // in a 300x300 view gives s = min(0.586, 1.17) = 0.586 and is drawn 300x150.
              double s = Math.min(getWidth() / (double) im.getWidth(), getHeight() / (double) im.getHeight());
              g.drawImage(viewOf(im), 0, 0, (int) (im.getWidth() * s), (int) (im.getHeight() * s), this);
            }
          }
        };
        slider.addChangeListener(e -> view.repaint());
        BufferedImage first = imgs[0];
        // Frames under 256 pixels on their longest side are enlarged to reach it, while larger
        // ones keep their size; e.g. 64x32 gives s = 4 and a 256x128 preferred size.
        double s = Math.max(1, 256.0 / Math.max(first.getWidth(), first.getHeight()));
        view.setPreferredSize(new java.awt.Dimension((int) (first.getWidth() * s), (int) (first.getHeight() * s)));
        JFrame f = new JFrame("Frames: " + imgs.length);
        f.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        f.getContentPane().add(view, BorderLayout.CENTER);
        // A single frame gets no slider, so the window shows only the image.
        if (imgs.length > 1) {
          f.getContentPane().add(slider, BorderLayout.SOUTH);
        }
        f.pack();
        f.setVisible(true);
      }
    });
  }

  /** A 16-bit grey frame stretched over its own value range to 8 bits; other frames as they are. */
  static BufferedImage viewOf(BufferedImage im) {
    java.awt.image.Raster r = im.getRaster();
    if (r.getNumBands() != 1 || r.getDataBuffer().getDataType() != java.awt.image.DataBuffer.TYPE_USHORT) {
      return im;
    }
    int w = r.getWidth(), h = r.getHeight();
    int[] px = r.getSamples(0, 0, w, h, 0, (int[]) null);
    int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
    for (int v : px) {
      min = Math.min(min, v);
      max = Math.max(max, v);
    }
    BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
    for (int i = 0; i < px.length; i++) {
      // Linear stretch: with min 100 and max 1100, the value 600 maps to 500*255/1000 = 127; a
      // flat frame (max == min) becomes all black.
      px[i] = max > min ? (px[i] - min) * 255 / (max - min) : 0;
    }
    out.getRaster().setSamples(0, 0, w, h, 0, px);
    return out;
  }
}
