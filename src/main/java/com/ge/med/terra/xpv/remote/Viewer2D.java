/*
 * Shows the images of a data object one at a time. setDataset loads the images and resets the
 * slider, each slider change calls show, and the view's paint scales the chosen image to fit.
 */
package com.ge.med.terra.xpv.remote;

import com.ge.med.terra.tap.dm.DMImage;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.util.clientServer.XmSession;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;

/**
 * A simple 2D viewer of the images of a data object: one image at a time, fitted to the panel,
 * with a slider to page through them.
 */
public class Viewer2D extends JPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Never null (empty without an object), so show can test the index against its length.
     */
    private DMImage[] images_ = new DMImage[0];
    private Image shown_ = null;
    private final JSlider slider_ = new JSlider(0, 0);
    private final JLabel status_ = new JLabel(" ");

    private final JComponent view_ = new JComponent() {
        private static final long serialVersionUID = 1L;

        protected void paintComponent(Graphics g) {
            g.setColor(Color.black);
            g.fillRect(0, 0, getWidth(), getHeight());
            if (shown_ != null) {
                int w = shown_.getWidth(null);
                int h = shown_.getHeight(null);
                if (w > 0 && h > 0) {
                    // One scale for both axes keeps the aspect ratio; a 512x512 image in a 400x300
                    // view gives s = 300/512, drawn 300x300 at offset (50, 0).
                    double s = Math.min((double) getWidth() / w, (double) getHeight() / h);
                    int dw = (int) (w * s);
                    int dh = (int) (h * s);
                    g.drawImage(shown_, (getWidth() - dw) / 2, (getHeight() - dh) / 2, dw, dh, null);
                }
            }
        }
    };

    public Viewer2D() {
        setLayout(new BorderLayout());
        add(view_, BorderLayout.CENTER);
        JPanel south = new JPanel(new BorderLayout());
        south.add(slider_, BorderLayout.CENTER);
        south.add(status_, BorderLayout.EAST);
        add(south, BorderLayout.SOUTH);
        // Each slider value change, by the user or by setDataset, shows that image.
        slider_.addChangeListener(e -> show(slider_.getValue()));
    }

    /**
     * Shows the images of dmo.
     *
     * @param session the session dmo was found in; the images are read through dmo itself.
     */
    public void setDataset(XmSession session, DMObject dmo) {
        images_ = (dmo != null) ? dmo.getImages() : new DMImage[0];
        // With no images the range stays 0..0 and show(0) reports "no image".
        slider_.setMaximum(Math.max(0, images_.length - 1));
        slider_.setValue(0);
        // Called directly because setValue(0) fires no change event when the value is already 0.
        show(0);
    }

    private void show(int i) {
        // Cleared first so an index out of range paints only the black background.
        shown_ = null;
        if (i >= 0 && i < images_.length) {
            BufferedImage bi = images_[i].getPixelData();
            shown_ = bi;
            status_.setText((i + 1) + "/" + images_.length);
        } else {
            status_.setText("no image");
        }
        view_.repaint();
    }
}
