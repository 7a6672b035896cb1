/*
 * Shows a frame-paging slider on a viewing port, with buttons on either side that jump to the
 * first and last frame and are labelled with the frame range. setCapable finds the port's
 * FramePositioningCapable and listens to it for content and frame-index changes. Each such event
 * calls updateSliderButtons, which stores the frame count in startValue and endValue, and then
 * updateSlider, which moves the slider to the current frame. A slider move goes the other way
 * through updatePort, which turns the slider value back into a frame index. updateSliderButtons
 * must run before updateSlider, because updateSlider reads endValue but never sets it.
 */
package com.ge.med.cse.cvf.ui;

import com.ge.med.cse.cvf.idc.PagingCapable;
import com.ge.med.cse.cvf.laf.LookAndFeelFactory;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.idc.Capable;
import com.ge.med.idc.CineCapable;
import com.ge.med.idc.FramePositioningCapable;
import com.ge.med.terra.xpv.onport.XPopPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Properties;

import javax.swing.BoundedRangeModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.MouseInputListener;

public class XpOnportPagingSlider extends XPopPanel {

    public static final String NO_SKIP_MODE = "NO_SKIP_MODE";
    public static final String SCROLL_VALUE = "SCROLL_VALUE";
    
    /**
     * Keys passed to LookAndFeelFactory in jbInit to get the two buttons, their font and their
     * border.
     */
    public final String BUTTON_NAME = "PagingSlider.button";
    public final String BUTTON_FONT = "Slider.button.font";
    public final String BUTTON_BORDER = "Slider.button.border";
    /**
     * setCapable sets this to the same object as fCap. The button handlers, updateSlider,
     * updatePort and updateSliderButtons all reach the frames through it, and updateSlider returns
     * early while it is null.
     */
    public FramePositioningCapable port;
    private FramePositioningCapable fCap = null;
    private PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    /**
     * Follows the last setEnabled value so that fire can be suppressed while the slider is
     * disabled.
     */
    boolean enabled = true;
    
    private Properties properties = null;
    private JPanel minpanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
    private JPanel maxpanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
    /**
     * The slider value runs from startValue to endValue and equals endValue minus the frame index,
     * so the highest value stands for frame 0.
     */
    private JSlider pagingSlider = new CvNumberedThumbSlider();
    private JButton minbutton = null;
    private JButton maxbutton = null;
    /**
     * endValue is the frame count, and startValue is 1 when there are frames and 0 otherwise. Only
     * updateSliderButtons refreshes them, and it also uses them as the button labels.
     */
    private int startValue = 0;
    private int endValue = 0;
    private Capable cap = null;
        
    public XpOnportPagingSlider() {
        this.setName("XP_POP_SLIDER");
        Properties prop = new Properties();
        prop.setProperty("backGroundR", "0");
        prop.setProperty("backGroundG", "0");
        prop.setProperty("backGroundB", "0");
        setProperties(prop);

        this.setLayout(new BorderLayout());

        // If jbInit throws, the stack trace is printed and construction goes on, but
        // setFocusable(false) is skipped.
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
        minbutton = LookAndFeelFactory.getButton(BUTTON_NAME);
        // When the look and feel supplies no button, a plain non-focusable JButton is used
        // instead.
        if (null == minbutton) {
            minbutton = new JButton();
            minbutton.setFocusable(false);
        }

        maxbutton = LookAndFeelFactory.getButton(BUTTON_NAME);
        if (null == maxbutton) {
            maxbutton = new JButton();
            maxbutton.setFocusable(false);
        }
        // Set styles from LAF
        Font buttonFont = LookAndFeelFactory.getFont(BUTTON_FONT, "Button.font");
        // A null font or border from the look and feel leaves the button's own default in place.
        if (null != buttonFont) {
            minbutton.setFont(buttonFont);
            maxbutton.setFont(buttonFont);
        }
        Border buttonBorder = LookAndFeelFactory.getBorder(BUTTON_BORDER, null);
        if (null != buttonBorder) {
            minbutton.setBorder(buttonBorder);
            maxbutton.setBorder(buttonBorder);
        }

        minbutton.setPreferredSize(new Dimension(60, 20));
        minpanel.add(minbutton);
        minpanel.setOpaque(false);
        minpanel.setPreferredSize(new Dimension(35, 35));

        maxbutton.setPreferredSize(new Dimension(60, 20));
        maxpanel.setPreferredSize(new Dimension(35, 35));
        maxpanel.add(maxbutton);
        maxpanel.setOpaque(false);

        setSliderOrientation(JSlider.VERTICAL);
        setOpaque(false);

        maxbutton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // The max button jumps to the last frame, index endValue - 1. With no frames the
                // index is left alone, but the slider is still resynced.
                if (endValue > 0) {
                    port.setFrameIndex(endValue - 1);
                }
                updateSlider();
            }
        });
        minbutton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                if (endValue > 0) {
                    port.setFrameIndex(0);
                }
                updateSlider();
            }
        });
        pagingSlider.addChangeListener(new ChangeListener() {

            // Every slider change goes through updatePort, including the one fired by
            // setRangeProperties in updateSlider. The equality check in updatePort ends that round
            // trip.
            public void stateChanged(ChangeEvent e) {
                if (e.getSource() == pagingSlider) {
                    updatePort();
                }
            }
        });
        // One adapter serves as both mouse and motion listener: entering refreshes the range,
        // dragging hides the buttons and releasing restores them.
        pagingSlider.addMouseListener(mouseChangeAdapter);
        pagingSlider.addMouseMotionListener(mouseChangeAdapter);
    }

    @Override
    public Dimension getPreferredSize() {
        // Along the slider axis the size is 70% of the listened component, truncated, and 50
        // pixels across it. For example, a height of 401 gives 401 - (int) 120.3 = 281.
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
     * Any value other than JSlider.HORIZONTAL is treated as vertical. In both layouts the min
     * button sits at the end of the slider that holds its highest value, which maps to frame 0.
     * That end is the top when vertical, and the left when horizontal because of
     * setInverted(true).
     */
    public void setSliderOrientation(int ornt) {
        pagingSlider.setOrientation(ornt == JSlider.HORIZONTAL ? JSlider.HORIZONTAL : JSlider.VERTICAL);
        if (ornt == JSlider.HORIZONTAL) {
            add(minpanel, BorderLayout.WEST);
            add(pagingSlider, BorderLayout.CENTER);
            add(maxpanel, BorderLayout.EAST);
            setPreferredSize(new Dimension(350, 40));
            setMinimumSize(new Dimension(150, 30));
            pagingSlider.setInverted(true);
        } else {
            add(minpanel, BorderLayout.NORTH);
            add(pagingSlider, BorderLayout.CENTER);
            add(maxpanel, BorderLayout.SOUTH);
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
     * Suppresses the popup's fire while setEnabled(false) is in effect, which the view listener
     * sets when the frame count drops to zero.
     */
    @Override
    public void fire() {
        if (enabled) {
            super.fire();
        }
    }

    /**
     * Removes a PropertyChangeListener for the given property. This method is thread-safe.
     *
     * @param property The name of the property.
     * @param p The PropertyChangeListener to be removed.
     */
    public final void removePropertyChangeListener(final String property, final PropertyChangeListener p) {
        super.removePropertyChangeListener(property, p);
    }

    /**
     * Adds a PropertyChangeListener for the given property. This method is thread-safe.
     *
     * @param property The name of the property.
     * @param p The PropertyChangeListener to be added.
     */
    public final void addPropertyChangeListener(final String property, final PropertyChangeListener p) {
        super.addPropertyChangeListener(property, p);
    }

    /**
     * Property-change form of the max button's action: go to the last frame when there are frames,
     * then resync the slider.
     */
    private transient PropertyChangeListener MaxButtonListener = new PropertyChangeListener() {

        public void propertyChange(PropertyChangeEvent evt) {
            if (endValue > 0) {
                port.setFrameIndex(endValue - 1);
            }
            updateSlider();
        }
    };

    /**
     * Property-change form of the min button's action: go to frame 0 when there are frames, then
     * resync the slider.
     */
    private transient PropertyChangeListener MinButtonListener = new PropertyChangeListener() {

        public void propertyChange(PropertyChangeEvent evt) {
            if (endValue > 0) {
                port.setFrameIndex(0);
            }
            updateSlider();
        }
    };

    private transient PropertyChangeListener viewPortListener = new PropertyChangeListener() {

        public void propertyChange(PropertyChangeEvent evt) {
            String pname = evt.getPropertyName();
            if (("data_changed".equals(pname)) || ("CONTENT_CHANGED".equals(pname))
                            || ("CONTENT_UPDATED".equals(pname))
                            || ("FrameIndex".equals(pname))) {
                // Only a view with at least one frame re-enables the slider; a view that drops to
                // zero frames disables it and resets the range.
                if (fCap != null) {
                    if (fCap.getNumFrames() > 0) {
                        setEnabled(true);
                        // updateSliderButtons comes first because updateSlider uses the endValue
                        // it stores.
                        updateSliderButtons();
                        updateSlider();
                        ((JComponent) fCap).updateUI();
                    } else {
                        setEnabled(false);
                        updateSliderButtons();
                        updateSlider();
                    }

                }
            }
        }
    };

    /**
     * Looks up the FramePositioningCapable view of cap, keeps it as both fCap and port, and
     * registers the view listener on it. A view with no frames starts disabled; otherwise the
     * range and position are loaded at once. If cap has no such view, fCap becomes null while port
     * keeps any earlier value.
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
                this.updateSliderButtons();
                this.updateSlider();
            }
        }
    }

    /**
     * Passes level 0 instead of l while paging is off on a PagingCapable cap or while cine is
     * running. Otherwise, and when no cap is set, l passes through.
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
     * Moves the slider to the port's current frame using the stored startValue and endValue,
     * without re-reading the frame count. With 10 frames at index 3 the value becomes 10 - 3 = 7
     * in range 1..10. With no frames the range and value are all 0.
     */
    public void updateSlider() {
        if (port == null) {
            return;
        }

        BoundedRangeModel model = pagingSlider.getModel();
        // The slider value runs opposite to the frame index
        int newSliderValue = endValue;
        if (endValue > 0) {
            newSliderValue = (endValue - port.getFrameIndex());
        }
        BoundedRangeModel old = pagingSlider.getModel();
        // Keeping the model's valueIsAdjusting flag avoids ending a drag in progress. The change
        // event this fires reaches updatePort, which finds the frame already matches.
        old.setRangeProperties(newSliderValue, 0, startValue, endValue, model.getValueIsAdjusting());

        ((JComponent) port).updateUI();
    }

    /**
     * Turns the slider value back into a frame index: value 7 with endValue 10 selects frame 3.
     * The port is set only when that differs from its current frame, so a change made by
     * updateSlider does not set the frame again.
     */
    public void updatePort() {
        int id = pagingSlider.getValue();
        if (id != (endValue - port.getFrameIndex())) {
            port.setFrameIndex(endValue - id);
        }
        ((JComponent) port).updateUI();
    }

    /**
     * Accepts only a cap that is itself a FramePositioningCapable, whereas setCapable looks one up
     * through getCapable.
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
                // On detach the listener is removed from the FramePositioningCapable found
                // through cap, where setCapable added it.
                this.fCap.removePropertyChangeListener(viewPortListener);
            }
            listenTo = port;
        } else {
            super.setPort(port);
        }
    }

    @Override
    public void listenTo(Component c) {
        // Detaching works as in setPort(null): the view listener is removed from fCap and listenTo
        // is cleared without calling super.
        if (c == null) {
            if (this.fCap != null) {
                this.fCap.removePropertyChangeListener(viewPortListener);
            }
            listenTo = c;
        } else {
            super.listenTo(c);
        }
    }

    /**
     * Reads the frame count into endValue and labels the buttons. For example, 10 frames give
     * labels 1 and 10, and no frames give 0 and 0.
     */
    public void updateSliderButtons() {
        endValue = port.getNumFrames();
        startValue = (endValue > 0) ? 1 : endValue;
        minbutton.setText("" + startValue);
        maxbutton.setText("" + endValue);

        ((JComponent) port).updateUI();
    }

    /**
     * Runs when the mouse enters the slider, so the range and position are current before a drag
     * even if no view event has arrived.
     */
    void updateSliderOnMouseEnter(MouseEvent me) {
        updateSliderButtons();
        updateSlider();
    }

    transient MouseInputListener mouseChangeAdapter = new MouseInputAdapter() {

        public void mouseEntered(MouseEvent me) {
            updateSliderOnMouseEnter(me);
        }

        // The buttons are removed from their panels while dragging and added back on release. Each
        // step calls updateUI so the panel redraws.
        public void mouseDragged(MouseEvent e) {
            maxpanel.removeAll();
            minpanel.removeAll();
            updateUI();
        }

        public void mouseReleased(MouseEvent e) {
            maxpanel.add(maxbutton);
            minpanel.add(minbutton);
            updateUI();
        }
    };

}
