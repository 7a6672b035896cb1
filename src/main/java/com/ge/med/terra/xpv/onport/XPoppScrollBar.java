/*
 * Shows a vertical slider that both drives and follows the frame index of a frame-positioning
 * port. setCapable must run first: it stores the port, syncs the slider to it and listens for
 * "FrameIndex" changes, while slider changes flow back through updatePort. The slider value is
 * inverted (frame count minus frame index), so the top of the slider is frame 0. A toggle button
 * sets the port's NO_SKIP_MODE client property; in that mode each slider change moves the port by
 * one frame and calls fire(). After a release, a one-shot timer snaps the slider back to the
 * port's frame.
 */
package com.ge.med.terra.xpv.onport;

import com.ge.med.idc.Capable;
import com.ge.med.idc.CineCapable;
import com.ge.med.idc.FramePositioningCapable;
import com.ge.med.terra.xpv.laf.LafUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.BoundedRangeModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class XPoppScrollBar extends XPopPanel implements ActionListener{

	/**
	 * If jbInit throws, the trace is printed and construction continues with a partly built panel.
	 */
	public XPoppScrollBar() {
		try {
			jbInit();	
		} catch (Exception e) {
			e.printStackTrace();
		}
		// One-shot: each restart in mouseReleased schedules a single resync 100 ms later, not a
		// repeating one.
		adjustScrollBar.setRepeats(false);
        setStayOnMouseEnter(true);
	}

	public static final String NO_SKIP_MODE = "NO_SKIP_MODE";
	public static final String SCROLL_VALUE = "SCROLL_VALUE";
	/**
	 * Stays null until setCapable receives a FramePositioningCapable; the mouse handlers cast it
	 * to JComponent, so it must be one before the slider is pressed.
	 */
	public          FramePositioningCapable     port;	
    
	private PropertyChangeSupport pcs = new PropertyChangeSupport(this);
	/**
	 * Mirrors setEnabled so that fire() can be suppressed while cine playback has disabled the
	 * panel.
	 */
	boolean enabled = true;
	
	Timer adjustScrollBar = new Timer(100,this);
    JPanel       panel    = new JPanel(new FlowLayout(FlowLayout.CENTER));
    JSlider      frameCtl = new JSlider();
    Icon         noSkipIcon = new ImageIcon(XPoppScrollBar.class.getResource("no_skip.png"));
    /**
     * A zero margin lets the icon fill the square size set in jbInit.
     */
    JToggleButton noSkipBtn = new JToggleButton(noSkipIcon){
        public Insets getMargin() { return new Insets(0,0,0,0);}
    };      
	
	private void jbInit() throws Exception {		
		setLayout(new BorderLayout());
		
		frameCtl.setOrientation(JSlider.VERTICAL);
		frameCtl.setOpaque(false);
		
        // The button is square around the larger icon side plus 2, so a 16x12 icon gives an 18x18
        // button.
        int size = Math.max(noSkipIcon.getIconWidth(), noSkipIcon.getIconHeight());
		noSkipBtn.setPreferredSize(new Dimension(size+2,size+2));
		Border b = LafUtils.createRaisedBorder();
        if(b != null)
            noSkipBtn.setBorder(b);
		noSkipBtn.setToolTipText("Turn on No-Skip");
		noSkipBtn.setFocusPainted(false);
		panel.add(noSkipBtn);
		panel.setOpaque(false);
	
		add(frameCtl, BorderLayout.CENTER);		
		add(panel,BorderLayout.NORTH);
		
		setPreferredSize(new Dimension(30,300));	
		setMinimumSize(new Dimension(20,150));	
		
		setOpaque(false);
		
		// This also fires for changes made by updateSlider; those already match the port, so
		// updatePort finds no difference and leaves the port alone.
		frameCtl.addChangeListener(
			new ChangeListener(){
				public void stateChanged(ChangeEvent e) {
					if(e.getSource() == frameCtl)
						updatePort();				
				}	
			});
		
		frameCtl.addMouseListener(
	    	new MouseAdapter(){
				// continousPlay is true only while the slider is held down.
				public void mousePressed(MouseEvent e){
					((JComponent)port).putClientProperty("continousPlay", Boolean.TRUE);
				}
				public void mouseReleased(MouseEvent e){
					((JComponent)port).putClientProperty("continousPlay", Boolean.FALSE);

                    // In no-skip mode the thumb can run ahead of the port, so the timer later
                    // resets it to the port's actual frame.
                    if(noSkipBtn.isSelected())
                        adjustScrollBar.restart();
                    port.repaint();
				}
			}
	    );
         
        noSkipBtn.addActionListener(
            new ActionListener(){
                public void actionPerformed(ActionEvent e) {
                    boolean isSelected = ((JToggleButton)e.getSource()).isSelected();
                    ((JComponent)port).putClientProperty(NO_SKIP_MODE, isSelected);
                    
                    if(isSelected){
                        Border b = LafUtils.createLoweredBorder();
                        if(b != null)
                            noSkipBtn.setBorder(b);
                        noSkipBtn.setToolTipText("Turn off No-Skip");                         
                    } else{
                        Border b = LafUtils.createRaisedBorder();
                        if(b != null)
                            noSkipBtn.setBorder(b);
                        noSkipBtn.setToolTipText("Turn on No-Skip");                        
                    }
                }
            }
      );
	}
    
    public void setEnabled(boolean flag){
        super.setEnabled(flag);
        enabled = flag;
    }
	
	/**
	 * While cine is playing, setEnabled(false) has cleared enabled, so no-skip steps do not fire.
	 */
	public void fire(){
		if(enabled)
			super.fire();
	}

    public final void removePropertyChangeListener(String propName, PropertyChangeListener pcl){
    	super.removePropertyChangeListener(propName, pcl);
    }

    public final void addPropertyChangeListener(String propName, PropertyChangeListener pcl){
    	super.addPropertyChangeListener(propName, pcl);
    }
    
	/**
	 * Keeps the slider in step when the port's frame changes from elsewhere.
	 */
	private PropertyChangeListener viewPortListener = new PropertyChangeListener(){
		public void propertyChange(PropertyChangeEvent evt) {
			if(evt.getPropertyName() == "FrameIndex")
				updateSlider();
		}	
	};	
	
	
	public void setCapable(Capable capable){	
		if(capable instanceof FramePositioningCapable){
			this.port = (FramePositioningCapable)capable;
			updateSlider();	
			port.addPropertyChangeListener(viewPortListener);
		}
		// The cine lookup is done for any capable, even one that supplied no port.
		CineCapable cine = (CineCapable)capable.getCapable("com.ge.med.idc.CineCapable");
		if(cine != null){
			// the slider is disabled while cine is playing
			cine.addPropertyChangeListener("Cine", 
				new PropertyChangeListener(){
					public void propertyChange(PropertyChangeEvent evt) {	
						// A new value of true (playing) disables the panel, and false enables it
						// again.
						XPoppScrollBar.this.setEnabled(!((Boolean)evt.getNewValue()).booleanValue());			
					}
				}
			);			
		}
			
	}
	
	/**
	 * Example: with 10 frames and frame index 3 the value becomes 7 within 1..10; index 0 maps to
	 * 10 and index 9 maps to 1. The current valueIsAdjusting flag is passed through so that a drag
	 * in progress is not ended.
	 */
	void updateSlider(){
		if(port == null)
			return;		

		int n = port.getNumFrames();	

		BoundedRangeModel model = frameCtl.getModel();
	
		// the slider is vertical, so the frame index is inverted
		int newSliderValue = n-port.getFrameIndex();	
		frameCtl.getModel().setRangeProperties(
			newSliderValue, 0, 1, n,
			model.getValueIsAdjusting()
		);		
	}
	
	void updatePort(){
		// Inverse of updateSlider: with 10 frames a slider value of 7 selects frame 3.
		int id = port.getNumFrames() - frameCtl.getValue();
		if(noSkipBtn.isSelected()){
			// in no-skip mode the port advances by one frame at a time
			int diff = id - port.getFrameIndex();
			if(diff != 0){
				int newFrameIndex = port.getFrameIndex() + (diff > 0 ?1:-1);
				port.setFrameIndex(newFrameIndex);
			    fire();		
            }
               
		} else
			if(id != port.getFrameIndex())
				port.setFrameIndex(id);		
	}
	
	/**
	 * Only the frame-positioning capability is required; cine support is optional.
	 */
	public boolean isSupported(Capable capable) {
		if(capable instanceof FramePositioningCapable)
			return true;
		return false;
	}


	/**
	 * Runs once per timer shot. updateUI reinstalls the slider's UI delegate so it is redrawn from
	 * the resynced model.
	 */
	public void actionPerformed(ActionEvent e) {
		updateSlider();		
		adjustScrollBar.stop();
		frameCtl.updateUI();
	}	
	
}
