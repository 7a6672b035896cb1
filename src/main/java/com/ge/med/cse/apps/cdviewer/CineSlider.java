/*
 * A horizontal slider from 1 to 10 that drives a viewer's cine playback. Moving the slider sets
 * the port's cine rate to 1000 divided by the slider value. setCapable binds the port and
 * re-applies that rate whenever the viewer reports a "Cine" property change. A second listener
 * maps a reported "CineRate" back onto the slider.
 */
package com.ge.med.cse.apps.cdviewer;

import com.ge.med.cse.apps.cdviewer.lnf.LookAndFeelUtil;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.idc.Capable;
import com.ge.med.idc.CineCapable;
import com.ge.med.terra.xpv.base.PlasmaControl;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ResourceBundle;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class CineSlider extends JSlider implements PlasmaControl{
	private static final long serialVersionUID = 1L;
	private ResourceBundle bundle = CvUtils.getResourceBundle();
		
	public CineSlider() {
		// The slider starts at 3, so the first rate pushed is 1000/3 = 333 with integer division;
		// a value of 10 gives 100.
		super(JSlider.HORIZONTAL,1,10,3);
		this.setToolTipText(bundle.getString("CINE_SLIDER_TOOLTIP"));
		setName("Cine_Slider");
		this.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent arg0) {
				// Until setCapable has bound a CineCapable, moving the slider changes nothing.
				if(port != null)
					port.setCineRate(1000/CineSlider.this.getValue());				
			}
		});
		LookAndFeelUtil.set_LnF_UI_onSlider (this, "slider.ui");
	}
	public CineCapable port = null;
	boolean enabled = false;
	boolean internal = false;
	// To listen for cine options properties on viewer and set UI controls
	transient PropertyChangeListener viewPortListner = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent e) {
			// This is the inverse of the slider mapping: a rate of 200 sets the slider to 5. The
			// internal flag is true only while setValue runs.
			if (e.getPropertyName() == "CineRate" && (port instanceof CineCapable)) {
				CineCapable pz = port;
				internal = true;
				setValue(1000/pz.getCineRate());
				internal = false;
			}
		}
	};
	@Override
	public void setCapable(Capable capable) {
		// A capable that is not cine-capable leaves port as it was, but the listener below is
		// still registered on it.
		if(capable instanceof CineCapable) {
			port = (CineCapable) capable;
		}
		capable.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				if( evt.getPropertyName().equals("Cine")){
					// The slider's current rate is applied on every Cine change, and then enabled
					// records whether cine is now on.
					port.setCineRate(1000/CineSlider.this.getValue());
					enabled = port.getCine();
					if(enabled)
						port.setCineRate(1000/CineSlider.this.getValue());
					else if(evt.getPropertyName().equals("CineRate") && evt.getNewValue() instanceof Integer) {
						Integer newVal = (Integer) evt.getNewValue();
						int rate = newVal;						
						if(rate != 1000/CineSlider.this.getValue()) {
							port.setCineRate(1000/CineSlider.this.getValue());
						}
					}
				}				
			}
		});
	}	
}
