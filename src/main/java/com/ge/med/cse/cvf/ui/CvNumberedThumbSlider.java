/*
 * A slider that takes its UI from the look-and-feel factory's numbered-thumb type and repaints on
 * every value change. updateUI builds a new UI instance on each call, passing this slider to its
 * constructor. getThumbRect reads the thumb bounds from that UI, so callers can place drawing on
 * the thumb.
 */
package com.ge.med.cse.cvf.ui;

import com.ge.med.cse.cvf.laf.AbstractNumberedThumSliderUI;
import com.ge.med.cse.cvf.laf.LookAndFeelFactory;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.lang.reflect.InvocationTargetException;

import javax.swing.BoundedRangeModel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.SliderUI;

public class CvNumberedThumbSlider extends JSlider {
    public static final String SLIDERUI_NAME = "NumberSlider.uitype";
    public CvNumberedThumbSlider() {
        super();
        init();
    }

    /**
     * Repainting on each change keeps the number drawn on the thumb in step with the value.
     */
    private void init() {
        addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                repaint();
            }
        });

    }

    public CvNumberedThumbSlider(BoundedRangeModel brm) {
        super(brm);
        init();
    }

    public CvNumberedThumbSlider(int orientation, int min, int max, int value) {
        super(orientation, min, max, value);
        init();
    }

    public CvNumberedThumbSlider(int min, int max, int value) {
        super(min, max, value);
        init();
    }

    public CvNumberedThumbSlider(int min, int max) {
        super(min, max);
        init();
    }

    public CvNumberedThumbSlider(int orientation) {
        super(orientation);
        init();
    }

    public void updateUI() {
        AbstractNumberedThumSliderUI sliderUILnfClass = null;
        // Unlike CVCineRateSlider, no instance is cached, so every look-and-feel update builds a
        // new UI. If the lookup or construction fails, setUI receives null.
        Class sliderClass = LookAndFeelFactory.getClass(SLIDERUI_NAME);
        try {
            if (sliderClass != null) {
                sliderUILnfClass =(AbstractNumberedThumSliderUI) sliderClass.getConstructor(JSlider.class).newInstance(this);
            }
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        setUI( (SliderUI)sliderUILnfClass);

        updateLabelUIs();
    }

    public Rectangle getThumbRect() {
        // Returns null whenever the installed UI is not the numbered-thumb type, including before
        // any UI is set.
        if (getUI() != null&& getUI() instanceof AbstractNumberedThumSliderUI) {
            return ((AbstractNumberedThumSliderUI) getUI()).getThumbRect();
        }
        return null;
    }

    public Dimension getPreferredSize() {
        return super.getPreferredSize();
    }

    public Dimension getMininumSize() {
        return getPreferredSize();
    }
}
