/*
 * Shows a slider's current value as text beside its thumb, redrawn whenever the value changes.
 * Each constructor calls myinit, which adds a listener that repaints on every model change. paint
 * renders the slider into a reused off-screen image and asks the look-and-feel UI for the thumb
 * rectangle. It then draws the value text above the thumb (horizontal) or to its right (vertical),
 * and copies the image to the screen. getPreferredSize adds room for that text.
 */
package com.ge.med.terra.xpv.ui;

import com.ge.med.terra.xpv.laf.AbstractNumberedThumSliderUI;
import com.ge.med.terra.xpv.laf.LafUtils;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.BoundedRangeModel;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.SliderUI;

/**
 * A JSlider that displays its current value as text on it's thumb.
 */
public class NumberedThumbSlider extends JSlider {
    /**
     * Off-screen buffer reused across paints, replaced only when the component's width or height
     * changes.
     */
    BufferedImage im;

    public NumberedThumbSlider() {
        super();
        myinit();
    }

    /**
     * The value text is produced only in paint, so without this repaint-on-change listener the
     * number would go stale while dragging.
     */
    private void myinit() {
        addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                repaint();
            }
        });
    }

    public NumberedThumbSlider(BoundedRangeModel brm) {
        super(brm);
        myinit();
    }

    public NumberedThumbSlider(int orientation, int min, int max, int value) {
        super(orientation, min, max , value);
        myinit();
    }

    public NumberedThumbSlider(int min, int max, int value) {
        super(min, max, value);
        myinit();
    }

    public NumberedThumbSlider(int min, int max) {
        super(min, max);
        myinit();
    }

    public NumberedThumbSlider(int orientation) {
        super(orientation);
        myinit();
    }

    /**
     * @see javax.swing.JComponent#updateUI()
     */
    public void updateUI() {
        // If LafUtils returns null, the current UI is kept; label UIs are refreshed either way.
        SliderUI ui = (SliderUI)LafUtils.getNumberedThumbSliderUI();
        if (ui != null) setUI(ui);
        updateLabelUIs();
    }

    /**
     * @return a <code>Rectangle</code> object that specifies the current location and size of the
     * slider's thumb. This returns null if there is no current Laf or it does not 
     * implemnent AbstractNumberedThumSlider .
     */
    public Rectangle getThumbRect() {
        SliderUI ui = getUI();
        if (ui instanceof AbstractNumberedThumSliderUI) {
            return ((AbstractNumberedThumSliderUI)ui).getThumbRect();
        } 
        return null;
    }

    public void paint(Graphics g) {
        int w = getWidth(); int h = getHeight(); 
        if (im == null || im.getWidth() != w || im.getHeight() != h)
            im  = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = im.createGraphics();
        super.paint(g2);

        // Null when the UI is not an AbstractNumberedThumSliderUI, in which case no value text
        // is drawn.
        Rectangle rect = getThumbRect();

        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        FontMetrics fm = g2.getFontMetrics();

        String valString = "" + this.getValue();
        int sw = fm.stringWidth(valString);

        // Horizontal: centred over the thumb, baseline at its top edge; e.g. rect.x=50, width=11,
        // text width 7 gives x=50+2+1=53. Vertical: one pixel right of the thumb, centred on it;
        // e.g. rect.y=100, height=11, font height 15 gives 100+10-(-2)=112.
        if (rect != null && orientation == HORIZONTAL)
            g2.drawString(
                    valString, 
                    rect.x + ( (rect.width-sw) >> 1) + 1, 
                    rect.y);
        else if (rect != null)
            g2.drawString(
                    valString, 
                    rect.x+rect.width+1, 
                    rect.y + rect.height - 1 - ((rect.height - fm.getHeight()) >> 1)
                );
        g2.dispose();
        g.drawImage(im, 0, 0, null);
    }

    public Dimension getPreferredSize() {
        // Grows both dimensions by the size of a label holding the current value plus 5 pixels, so
        // the drawn number has room.
        Dimension dim = super.getPreferredSize();
        JLabel label = new JLabel(""+getValue());
		dim.height += label.getPreferredSize().height + 5;
        dim.width += label.getPreferredSize().width + 5;
        return dim;
    }

    public Dimension getMininumSize() {
        return getPreferredSize();
    }

    public static void main(String[] args) {
        // simple test...
        SwingUtilities.invokeLater(
            new Runnable() {
                public void run() {
                	LafUtils.setupLAF();
                    JFrame frame = new JFrame();
                    frame.setContentPane(new NumberedThumbSlider(JSlider.HORIZONTAL));
                    frame.pack();
                    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                    frame.setVisible(true);
                }
            }
        );
    }
}
