/*
 * Drives a cine playback rate from a slider whose value is read as frames per second. Each value
 * change is turned into a millisecond period and sent to the CineCapable port that panelSeek
 * finds; a second listener repaints. paint double-buffers the whole slider into an image and
 * writes the current value next to the thumb. While cine is on, paintComponent also marks the
 * no-skip frame rate on the track. Both drawing steps need the numbered-thumb UI that updateUI
 * installs.
 */
package com.ge.med.cse.cvf.ui;

import com.ge.med.cse.cvf.laf.AbstractNumberedThumSliderUI;
import com.ge.med.cse.cvf.laf.LookAndFeelFactory;
import com.ge.med.idc.CineCapable;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.util.log.Tid;
import com.ge.med.terra.xpv.autoControls.AutoControlPanelSeek;
import com.ge.med.terra.xpv.autoControls.AutoControlResources;
import com.ge.med.terra.xpv.base.CapableListener;
import com.ge.med.terra.xpv.base.XPcontrolArea;
import com.ge.med.terra.xpv.base.XPscreen;
import com.ge.med.terra.xpv.util.XPutil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.lang.reflect.InvocationTargetException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.swing.BoundedRangeModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.SliderUI;

public class CVCineRateSlider extends JSlider implements CapableListener {
    /**
     * Shared resource bundle that supplies the tooltip text.
     */
    static ResourceBundle res = AutoControlResources.STRING_RESOURCES;
    /**
     * Created in myinit and registered as an ancestor listener; this_stateChanged and getCineRate
     * look up the CineCapable port through it on every call.
     */
    AutoControlPanelSeek panelSeek = null;
    private final String SLIDERUI_NAME = "NumberSlider.uitype";
    private final String skipFrameRateColor = "SkipFrameRate.Color";
    private final String foregroundColor = "foreground.color";
    /**
     * Holds the one numbered-thumb UI instance; updateUI reuses it once created, and
     * paintComponent, getTrackRect and getThumbRect depend on it being non-null.
     */
    private AbstractNumberedThumSliderUI sliderUILnfClass = null;
    private int noSkipFrameRate;
    public CVCineRateSlider() {
        super();
        myinit();
    }
    /**
     * Shared by every constructor, so the range, value and listeners set here replace any range
     * the constructor was given.
     */
    private void myinit() {
        panelSeek = new AutoControlPanelSeek(this);
        addAncestorListener(panelSeek);
        // The range becomes 1 to 50. The maximum is set before the value so that 10 falls inside
        // the range, and a minimum of 1 keeps the divisor in this_stateChanged above zero.
        setMaximum(50);
        setValue(10);
        setMinimum(1);
        setToolTipText(res.getString("Cine_Rate_Control_"));
        addChangeListener(new javax.swing.event.ChangeListener() {public void stateChanged(javax.swing.event.
                ChangeEvent e) {
                this_stateChanged(e);
            }
            });
        addChangeListener(new javax.swing.event.ChangeListener() {
               public void stateChanged(javax.swing.event.ChangeEvent e) {
                   repaint();
               }
           });
        
        // JSlider's constructor already calls updateUI before this class's field initializers run,
        // and the null initializer of sliderUILnfClass then clears that instance, so this call
        // installs the UI that is kept.
        updateUI();
    }

    public CVCineRateSlider(BoundedRangeModel brm) {
        super(brm);
        myinit();
    }

    public CVCineRateSlider(int orientation, int min, int max, int value) {
        super(orientation, min, max, value);
        myinit();
    }

    public CVCineRateSlider(int min, int max, int value) {
        super(min, max, value);
        myinit();
    }

    public CVCineRateSlider(int min, int max) {
        super(min, max);
        myinit();
    }

    public CVCineRateSlider(int orientation) {
        super(orientation);
        myinit();
    }
    
    private boolean isCineOn = false;

    /**
     * Off-screen buffer for paint, rebuilt only when the component size changes.
     */
    BufferedImage im;
    public void setNoSkipFrameRate(int rate) {
        noSkipFrameRate = rate;
        repaint(); 
    }
    
    public void setCineOn(boolean onOff) {
        isCineOn = onOff;
        repaint(); 
    }
    
    public void updateUI() {

        // The UI is built reflectively with this slider as its constructor argument. Any failure
        // is printed and leaves the field null, so setUI then receives null.
        if (null == sliderUILnfClass) {
            Class sliderClass = LookAndFeelFactory.getClass(SLIDERUI_NAME);
            try {
                if (sliderClass != null) {
                    sliderUILnfClass =(AbstractNumberedThumSliderUI) sliderClass.getConstructor(JSlider.class).newInstance(this);
                    sliderUILnfClass.enableCineSlider(true);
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
        }

        setUI( (SliderUI)sliderUILnfClass);

        updateLabelUIs();
    }
    public void paintComponent(Graphics g) {
        
        super.paintComponent(g);

            // The no-skip rate marker is drawn only while cine runs and a positive rate has been
            // set, and only with a numbered-thumb UI.
            if (isCineOn && noSkipFrameRate > 0 && sliderUILnfClass != null) {

                Graphics2D g2 = (Graphics2D)g;
                Rectangle rect = getThumbRect();

                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

                FontMetrics fm = g2.getFontMetrics();
                String valString = "" + noSkipFrameRate;

                int sw = fm.stringWidth(valString);

                Rectangle track = getTrackRect();

                // Example: with a track at x 10 and 200 wide, min 1, max 50 and a rate of 25,
                // 200*25/49 = 102.04, truncated to 102, gives x = 112.
                int x = track.x +
                    (int)((double)(track.width * noSkipFrameRate) / (getMaximum() -
                            getMinimum()));
                Color paintColor = LookAndFeelFactory.getColor(skipFrameRateColor, null);
                if (null != paintColor) {
                    g2.setColor(paintColor);
                }

                // The text is centred on x with its baseline at the top of the thumb, and a 3 by 5
                // tick is centred vertically in the thumb's band.
                g2.drawString(valString, x - (sw / 2), rect.y);
                g2.fillRect(x - 2,
                    rect.y + ((rect.height - 4) / 2), 3, 5);
            }
    }
    
    public Rectangle getTrackRect() {
        if (sliderUILnfClass != null) {
            return sliderUILnfClass.getTrackRect();
        }
        return null;
    }

    public Rectangle getThumbRect() {
        if (sliderUILnfClass != null) {
            return sliderUILnfClass.getThumbRect();
        }
        return null;
    }

    public void paint(Graphics g) {
        int w = this.getWidth();
        int h = this.getHeight();
        // A fresh ARGB image is made on the first paint or after a resize; otherwise the old
        // buffer is drawn over again.
        if( im==null || im.getWidth()!=w || im.getHeight()!=h ) {
          im = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        }

        Graphics2D g2 = im.createGraphics();
        super.paint(g2);
        
        Rectangle rect = getThumbRect();
        
        Color borderColor = LookAndFeelFactory.getColor(foregroundColor, null);
        FontMetrics fm = g2.getFontMetrics();
        String valString = "" + getValue();
        
        int sw = fm.stringWidth(valString);  
        //draw value
        g2.setColor(borderColor);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
            RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        // Horizontal: the value is centred over the thumb with its baseline at the thumb's top;
        // e.g. thumb x 100, width 11, text width 9 gives x = 102. Vertical: it sits right of the
        // thumb, centred on the thumb's height.
        if (rect != null && orientation == JSlider.HORIZONTAL) {
            g2.drawString(valString,rect.x+((rect.width - sw)>>1)+1, rect.y);
        }
        else if (rect != null) {
            g2.drawString(valString,rect.x+rect.width+1,
                        rect.y + rect.height - 1 - ((rect.height - fm.getHeight()) >> 1));
        }
        // The buffer's graphics are released before the finished image is copied to the real
        // graphics in one step.
        g2.dispose();

        g.drawImage(im,0,0,null);
    }

    public Dimension getPreferredSize() {
        // Adds the size of a label showing the current value, plus 5 pixels, in each direction, so
        // the painted value has room.
        Dimension dim = super.getPreferredSize();
        JLabel l = new JLabel(""+getValue());
        dim.height += l.getPreferredSize().height + 5;
        dim.width += l.getPreferredSize().width + 5;
        return dim;
    }

    public Dimension getMininumSize() {
        return getPreferredSize();
    }

    /**
     * These CapableListener callbacks do nothing here; the port is looked up from panelSeek on
     * each change instead.
     */
    public void setData(DMObject[] objs) {
    }

    public void setProperties(Properties properties) {
    }

    public void selectionChanged(JComponent oldPort, JComponent newPort) {
    }

    public void setScreen(XPscreen screen) {
    }

    public void setControlArea(XPcontrolArea ca) {
    }

    /**
     * Converts the value to a period in milliseconds: 10 gives 100 and 3 gives 333, after
     * truncation. The TID pushed for the log line is popped on both paths.
     */
    void this_stateChanged(ChangeEvent e) {
        XPutil.getLogger().log(Level.FINEST,
                               "Start <XPwCineRateSlider2>  " + Tid.newTid());
        CineCapable port = null;
        port = (CineCapable)panelSeek.getCapable(CineCapable.class.getName());
        if (port == null) {
            Tid.popTID();
            return;
        } else {
            port.setCineRate((int) (1000.0/getValue()));
        }
        Tid.popTID();
    }

    /**
     * Returns null when panelSeek finds no CineCapable port; otherwise returns the port's rate,
     * not the slider value.
     */
    public Integer getCineRate() {
        CineCapable port = null;
        port = (CineCapable)panelSeek.getCapable(CineCapable.class.getName());
        if (port == null) {
            return null;
        } else {
            return new Integer(port.getCineRate());
        }
    }

}
