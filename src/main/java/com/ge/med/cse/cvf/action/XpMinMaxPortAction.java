/*
 * Toolbar action that asks the row/column capability to maximize or restore the layout, and
 * mirrors the result in its icon, tooltip and selection. setCapable moves min/max, port change and
 * cine listeners onto the new capability and recomputes the enabled state. A click is ignored
 * while cine is playing. On a screen, the action is enabled only when at most one Capable port is
 * present.
 */
package com.ge.med.cse.cvf.action;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.idc.XpRowColCapable;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.idc.Capable;
import com.ge.med.idc.CineCapable;
import com.ge.med.idc.SelectionCapable;
import com.ge.med.terra.xpv.base.XPscreen;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * The name and default look are the maximize ones; the icon switches to the minimize one once the
 * layout is maximized.
 */
public class XpMinMaxPortAction extends BaseAction {

	
	private Icon min_icon=null;
	private Icon max_icon=null;
	private String min_tooltip;
	private String max_tooltip;
	
	
	@Override
	protected void configure()
	{
		min_icon=CvUtils.getIcon("XP_MIN_PORT_ICON");
		max_icon=CvUtils.getIcon("XP_MAX_PORT_ICON");
		
		min_tooltip=getI18NString("XP_MIN_PORT_TOOLTIP");
		max_tooltip=getI18NString("XP_MAX_PORT_TOOLTIP");
		
		this.setToolTip(max_tooltip);
		this.setIcon(max_icon);
	}	
		
	
	@Override
	protected String getName() {
		return "XP_MIN_PORT";
	}

	
	/**
	 * Old listeners are removed before the capability is replaced, so events from a previous
	 * capability stop updating this action; updateState then runs at once to set the initial
	 * enabled state.
	 */
	@Override
	public void setCapable(Capable cap){
		if(getCapable() != null)
		{
			getCapable().removePropertyChangeListener("minmax_property",minmaxListener);
			getCapable().removePropertyChangeListener("port_change_property",portChangeListener);
			getCapable().removePropertyChangeListener("Cine",cineListener);
		}
		
		super.setCapable(cap);
		
		getCapable().addPropertyChangeListener("minmax_property",minmaxListener);
		getCapable().addPropertyChangeListener("port_change_property",portChangeListener);
		getCapable().addPropertyChangeListener("Cine",cineListener);
		
		updateState();
	}

	
	@Override
	public void actionPerformed(ActionEvent e) {
		if(getCapable() != null)
		{
			// Checks the cine state on each click as well as through the cine listener, so a click
			// that arrives while cine runs leaves the layout unchanged.
			CineCapable cc = (CineCapable)getCapable().getCapable(CineCapable.class.getName());
			if(cc != null && cc.getCine()) {
				// disable min/max if cine is running
				return;
			}
			XpRowColCapable rccap=(XpRowColCapable)getCapable().getCapable(XpRowColCapable.class.getName());
			if(rccap!=null)
			{
				if(rccap.isMaximized())
				{
					rccap.minimize();					
				}
				else
				{
					rccap.maximize();					
				}
			}			
		}
	}
	
	transient PropertyChangeListener minmaxListener=new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
			XpRowColCapable lpcap = (XpRowColCapable)getCapable().getCapable(XpRowColCapable.class.getName());
			if(lpcap != null)
			{
				//Force reconfigure
				configure();
				// Must follow configure(), which resets to the maximize look. A maximized layout
				// then shows the minimize icon and tooltip and marks the action selected.
				if(lpcap.isMaximized())
				{
					setSelected(true);
					setIcon(min_icon);
					setToolTip(min_tooltip);
				}
				else 
				{
					setSelected(false);
					setIcon(max_icon);
					setToolTip(max_tooltip);		
				}
			}
		}
	
	};
	
	transient PropertyChangeListener cineListener=new PropertyChangeListener() 
	{
		public void propertyChange(PropertyChangeEvent evt) 
		{
			Capable cap=XpMinMaxPortAction.this.getCapable();
			XpRowColCapable rcc = (XpRowColCapable)cap.getCapable(XpRowColCapable.class.getName());
			
			if(rcc!=null)
			{
				// Cine state is read only when the row/column capability is itself CineCapable;
				// otherwise the action is re-enabled without rechecking the port count.
				if( (rcc instanceof CineCapable) && ((CineCapable)rcc).getCine())
				{
					setEnabled(false);					
				}
				else
				{
					setEnabled(true);
				}
			}
			else
			{
				//XpRowColCapable is null				
				setEnabled(false);
			}			
		}
	};
	
	
	transient PropertyChangeListener portChangeListener= new PropertyChangeListener() 
	{	
		public void propertyChange(PropertyChangeEvent evt) {
			updateState();
		}
	};
		
	
	
	/**
	 * Updates the enabled status of the action, disabled if more than one port is visible
	 */
	private void updateState()
	{
		Capable cap=getCapable();
		XpRowColCapable rcc=(XpRowColCapable)cap.getCapable(XpRowColCapable.class.getName());
									
		if(rcc!=null) {							
			// This is the reverse of the linking rule. Counting only Capable ports, a count of 1
			// leaves the action enabled, while four Capable ports give a count of 4 and disable
			// it.
			if(cap instanceof XPscreen) {
				int capablePortCount=0;
				JComponent[] ports=((XPscreen)cap).getAllPorts();
				for (int i = 0; i < ports.length; i++) {
					if(ports[i] instanceof Capable) {
						capablePortCount++;
					}
				}
					
				if(capablePortCount>1) {
					setEnabled(false);
				}
				else {
					setEnabled(true);
				}
			}
			else {										
				if(rcc!=null) {
					// Outside a screen, a SelectionCapable with more than one component disables
					// the action; anything else enables it.
					if((rcc instanceof SelectionCapable) && ((SelectionCapable)rcc).getNumComponents()>1) {
						setEnabled(false);
					}
					else {
						setEnabled(true);
					}
				}
				else {
					setEnabled(true);
				}
			}				
		}
		else
		{
			//XpRowColCapable is null				
			setEnabled(false);
		}			
	}

}
