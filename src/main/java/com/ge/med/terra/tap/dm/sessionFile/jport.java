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
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        final JSlider slider = new JSlider(0, imgs.length - 1, 0);
        final JComponent view = new JComponent() {
          private static final long serialVersionUID = 1L;

          protected void paintComponent(Graphics g) {
            BufferedImage im = imgs[slider.getValue()];
            if (im != null) {
              g.drawImage(im, 0, 0, getWidth(), getHeight(), this);
            }
          }
        };
        slider.addChangeListener(e -> view.repaint());
        BufferedImage first = imgs[0];
        view.setPreferredSize(new java.awt.Dimension(Math.max(first.getWidth(), 256), Math.max(first.getHeight(), 256)));
        JFrame f = new JFrame("Frames: " + imgs.length);
        f.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        f.getContentPane().add(view, BorderLayout.CENTER);
        if (imgs.length > 1) {
          f.getContentPane().add(slider, BorderLayout.SOUTH);
        }
        f.pack();
        f.setVisible(true);
      }
    });
  }
}
