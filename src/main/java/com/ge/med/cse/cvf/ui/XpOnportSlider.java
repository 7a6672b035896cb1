/*
 * Shows a bare frame-paging slider on a viewing port, with no first or last buttons. setCapable
 * finds the port's FramePositioningCapable and listens to it for content and frame-index changes.
 * Each such event calls updateSlider, which reads the frame count itself and moves the slider to
 * the current frame. A slider move goes back through updatePort, which turns the slider value into
 * a frame index using the endValue stored by the last updateSlider call.
 */
package com.ge.med.cse.cvf.ui;

import com.ge.med.cse.cvf.idc.PagingCapable;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.idc.Capable;
import com.ge.med.idc.CineCapable;
import com.ge.med.idc.FramePositioningCapable;
import com.ge.med.terra.xpv.onport.XPopPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Properties;

import javax.swing.BoundedRangeModel;
import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class XpOnportSlider extends XPopPanel {

    /**
     * setCapable sets this to the same object as fCap, and updateSlider returns early while it is
     * null.
     */
    public FramePositioningCapable port;
    private FramePositioningCapable fCap = null;
    private PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    /**
     * Follows setEnabled so that fire is skipped while the slider is disabled.
     */
    boolean enabled = true;
    private Properties properties = null;
    private JSlider pagingSlider = new JSlider();
    private Capable cap = null;
    /**
     * Set by each updateSlider call: endValue is the frame count, and startValue is 1 when there
     * are frames and 0 otherwise.
     */
    private int startValue = 0;
    private int endValue = 0;

    public XpOnportSlider() {
        this.setName("XP_ONPORT_SLIDER");
        Properties prop = new Properties();
        prop.setProperty("backGroundR", "0");
        prop.setProperty("backGroundG", "0");
        prop.setProperty("backGroundB", "0");
        setProperties(prop);

        this.setLayout(new BorderLayout());

        // If jbInit throws, the stack trace is printed and setFocusable(false) is skipped.
        try {
            jbInit();
            setFocusable(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        setStayOnMouseEnter(true);
    }

    private void jbInit() throws Exception {
        properties = CvPropertiesManager.getProperties();
        pagingSlider.setName("XP_Slider");
        pagingSlider.setOpaque(false);

        setSliderOrientation(JSlider.VERTICAL);
        setOpaque(false);

        // Slider changes go to updatePort, including those fired by setRangeProperties in
        // updateSlider. The equality check in updatePort ends that round trip.
        pagingSlider.addChangeListener(new ChangeListener() {

            public void stateChanged(ChangeEvent e) {
                if (e.getSource() == pagingSlider) {
                    updatePort();
                }
            }
        });
    }

    @Override
    public Dimension getPreferredSize() {
        // Along the slider axis the size is 70% of the listened component, truncated, and 50
        // pixels across it. For example, a width of 500 gives 500 - 150 = 350.
        if (port != null && listenTo != null) {
            if (pagingSlider.getOrientation() == JSlider.VERTICAL) {
                JComponent c = (JComponent) listenTo;
                int h = c.getHeight();
                int sliderHt = (h - (int) (h * 0.3));
                return new Dimension(50, sliderHt);
            } else {
                JComponent c = (JComponent) listenTo;
                int w = c.getWidth();
                int sliderWidth = (w - (int) (w * 0.3));
                return new Dimension(sliderWidth, 50);
            }
        } else {
            return super.getPreferredSize();
        }
    }

    /**
     * Any value other than HORIZONTAL gives a vertical slider. Horizontal inverts the slider so
     * that the value for frame 0 sits at the left, just as it sits at the top when vertical.
     */
    public void setSliderOrientation(int ornt) {
        pagingSlider.setOrientation(ornt == JSlider.HORIZONTAL ? JSlider.HORIZONTAL : JSlider.VERTICAL);
        if (ornt == JSlider.HORIZONTAL) {
            add(pagingSlider, BorderLayout.CENTER);
            setPreferredSize(new Dimension(350, 40));
            setMinimumSize(new Dimension(150, 30));
            pagingSlider.setInverted(true);
        } else {
            add(pagingSlider, BorderLayout.CENTER);
            setPreferredSize(new Dimension(40, 350));
            setMinimumSize(new Dimension(30, 150));
        }
    }

    @Override
    public void setEnabled(boolean b) {
        super.setEnabled(b);
        enabled = b;
    }

    /**
     * Skips the popup's fire while disabled, which the view listener sets when the frame count is
     * zero.
     */
    @Override
    public void fire() {
        if (enabled) {
            super.fire();
        }
    }

   private transient PropertyChangeListener viewPortListener = new PropertyChangeListener() {

        public void propertyChange(PropertyChangeEvent evt) {
            String pname = evt.getPropertyName();
            if (("data_changed".equals(pname)) || ("CONTENT_CHANGED".equals(pname))
                            || ("CONTENT_UPDATED".equals(pname))
                            || ("FrameIndex".equals(pname))) {
                // Only a view with frames re-enables the slider; a drop to zero frames disables
                // it and resets the range.
                if (fCap != null) {
                    if (fCap.getNumFrames() > 0) {
                        setEnabled(true);
                        updateSlider();
                        ((JComponent) fCap).updateUI();
                    } else {
                        setEnabled(false);
                        updateSlider();
                    }

                }
            }
        }
    };
    
    /**
     * Finds cap's FramePositioningCapable, uses it as port and registers the view listener on it.
     * With no frames the slider starts disabled; otherwise it is loaded at once.
     */
    public void setCapable(Capable cap) {
        this.cap = cap;
        this.fCap = (FramePositioningCapable) cap.getCapable(FramePositioningCapable.class.getName());
        if (fCap != null) {
            port = fCap;
            port.addPropertyChangeListener(viewPortListener);
            if (fCap.getNumFrames() < 1) {
                setEnabled(false);
            } else {
                this.updateSlider();
            }
        }
    }

    /**
     * Level 0 is forced while paging is off on a PagingCapable cap or while cine runs; otherwise l
     * passes through.
     */
    protected void displayLevel(int l) {
        if (this.cap != null) {
            if (cap instanceof PagingCapable) {
                if (!((PagingCapable) cap).isPagingOn()) {
                    super.displayLevel(0);
                    return;
                }

            }
            CineCapable ccap = (CineCapable) this.cap.getCapable(CineCapable.class.getName());
            if (null != ccap) {
                boolean cine = ccap.getCine();
                if (cine) {
                    super.displayLevel(0);
                    return;
                }
                super.displayLevel(l);

            } else {
                super.displayLevel(l);
            }
        } else {
            super.displayLevel(l);
        }
    }

    /**
     * Refreshes the range from the frame count on every call, then sets the value to endValue
     * minus the frame index. For example, 8 frames at index 2 give value 6 in range 1..8, and no
     * frames give a range and value of 0.
     */
    public void updateSlider() {
        if (port == null) {
            return;
        }
        endValue = port.getNumFrames();
        startValue = (endValue > 0) ? 1 : endValue;
        BoundedRangeModel model = pagingSlider.getModel();
        // The slider value runs opposite to the frame index
        int newSliderValue = endValue;
        if (endValue > 0) {
            newSliderValue = (endValue - port.getFrameIndex());
        }
        BoundedRangeModel old = pagingSlider.getModel();
        // Keeps the model's adjusting flag so that a drag in progress is not ended.
        old.setRangeProperties(newSliderValue, 0, startValue, endValue, model.getValueIsAdjusting());

        ((JComponent) port).updateUI();
    }

    /**
     * Value 6 with endValue 8 selects frame 2. The port is set only when that differs from its
     * current frame.
     */
    private void updatePort() {
        int id = pagingSlider.getValue();
        if (id != (endValue - port.getFrameIndex())) {
            port.setFrameIndex(endValue - id);
        }
        ((JComponent) port).updateUI();
    }

    /**
     * True only when cap is itself a FramePositioningCapable.
     */
    public boolean isSupported(Capable cap) {
        if (cap instanceof FramePositioningCapable) {
            return true;
        }
        return false;
    }

    @Override
    public void setPort(JComponent port) {
        if (port == null) {
            if (this.fCap != null) {
                // The listener is removed from the FramePositioningCapable found through cap,
                // where it was added.
                this.fCap.removePropertyChangeListener(viewPortListener);
            }
            listenTo = port;
        } else {
            super.setPort(port);
        }
    }

    @Override
    public void listenTo(Component c) {
        // Detaching removes the view listener from fCap and clears listenTo without calling super.
        if (c == null) {
            if (this.fCap != null) {
                this.fCap.removePropertyChangeListener(viewPortListener);
            }
            listenTo = c;
        } else {
            super.listenTo(c);
        }
    }
}
