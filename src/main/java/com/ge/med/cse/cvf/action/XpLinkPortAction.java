/*
 * Toolbar action that toggles whether the viewports of a screen are linked, and keeps its own
 * icon, tooltip, selected and enabled state in step with the capability. setCapable moves three
 * property change listeners onto the new capability. Link changes swap between the linked and
 * unlinked look, port changes recompute whether enough ports exist to link, and cine changes
 * disable the action while cine runs. actionPerformed only flips the linked flag on the
 * XpLinkPortCapable.
 */
package com.ge.med.cse.cvf.action;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.idc.XpLinkPortCapable;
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
 * This action is used to link and unlink different kinds of viewports in
 * the current managed implementations.
 */


public class XpLinkPortAction extends BaseAction {

	/**
	 * The icons and tooltips are filled in by configure(); the tooltip literals only serve until
	 * it runs.
	 */
	private Icon link_icon=null;
	private Icon unlink_icon=null;
	private String link_tooltip="Click to unlink ports";
	private String unlink_tooltip="Click to link ports";
	
	@Override
	protected void configure()
	{
		link_icon=CvUtils.getIcon("XP_LINK_PORT_ICON");
		unlink_icon=CvUtils.getIcon("XP_UNLINK_PORT_ICON");
		
		//Get image tooltips from i18n properties file
		link_tooltip=getI18NString("XP_LINK_PORT_TOOLTIP");
		
		unlink_tooltip=getI18NString("XP_UNLINK_PORT_TOOLTIP");

		//Set default icon and tooltip (unlinked)
		this.setToolTip(unlink_tooltip);
		this.setIcon(unlink_icon);
	}	
	
	@Override
	protected String getName() {
		return "XP_LINK_PORT";
	}
	
	@Override
	public void setCapable(Capable cap){
		
		// Listeners are detached from the previous capability first, so a capability that is no
		// longer current cannot keep driving this action's state.
		if(getCapable() != null)
		{
			getCapable().removePropertyChangeListener("link_ports",linkListener);
			getCapable().removePropertyChangeListener("port_change_property",portChangeListener);
			getCapable().removePropertyChangeListener("Cine",cineListener);
		}
		
		super.setCapable(cap);

		getCapable().addPropertyChangeListener("link_ports",linkListener);
		getCapable().addPropertyChangeListener("port_change_property",portChangeListener);		
		getCapable().addPropertyChangeListener("Cine",cineListener);
		
        // Computes the enabled state immediately instead of waiting for the first port change
        // event.
        updateState();
    }


	@Override
	public void actionPerformed(ActionEvent e) {
		if(getCapable() != null)
		{
			XpLinkPortCapable lpcap = (XpLinkPortCapable)getCapable().getCapable(XpLinkPortCapable.class.getName());
			if(lpcap != null)
			{
				lpcap.setPortsLinked(!lpcap.getPortsLinked());
			}
		}
	}

	transient PropertyChangeListener linkListener=new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
			XpLinkPortCapable lpcap = (XpLinkPortCapable)getCapable().getCapable(XpLinkPortCapable.class.getName());
			if(lpcap != null)
			{
				//Force reconfigure
				configure();
				// configure() has just reset the icon and tooltip to the unlinked look, so this
				// branch must run after it to apply the real state.
				if(lpcap.getPortsLinked())
				{
					setIcon(link_icon);
					setToolTip(link_tooltip);
					setSelected(true);
				}
				else
				{
					setIcon(unlink_icon);
					setToolTip(unlink_tooltip);
					setSelected(false);
				}
			}
		}
	
	};
	
	transient PropertyChangeListener cineListener=new PropertyChangeListener() 
	{
		public void propertyChange(PropertyChangeEvent evt) 
		{
			Capable cap=XpLinkPortAction.this.getCapable();
			XpLinkPortCapable lpc=(XpLinkPortCapable)cap.getCapable(XpLinkPortCapable.class.getName());
			
			if(lpc!=null)
			{
				// Enabling here does not recheck the port count from updateState, so whichever of
				// the two listeners ran last decides the enabled state.
				if( (lpc instanceof CineCapable) && ((CineCapable)lpc).getCine())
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
				//XpLinkPortCapable is null				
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
	 * Updates the enabled status of the action, disabled if no linkable ports are visible
	 */
	private void updateState()
	{
		Capable cap=XpLinkPortAction.this.getCapable();
		XpLinkPortCapable lpc=(XpLinkPortCapable)cap.getCapable(XpLinkPortCapable.class.getName());
									
		if(lpc!=null) {							
			// On a screen, only ports that are themselves Capable count. With three ports of which
			// two are Capable, the count is 2 and the action is enabled; with a single Capable
			// port it is disabled.
			if(cap instanceof XPscreen)
			{
				int capablePortCount=0;
				JComponent[] ports=((XPscreen)cap).getAllPorts();
				for (int i = 0; i < ports.length; i++) {
					if(ports[i] instanceof Capable)
					{
						capablePortCount++;
					}
				}
					
				if(capablePortCount>1)
				{
					setEnabled(true);
				}
				else
				{
					setEnabled(false);
				}
			}
			else
			{				
				if(lpc!=null)
				{
					// Outside a screen, the component count of a SelectionCapable decides, with
					// the same more-than-one rule; any other capability leaves the action
					// disabled.
					if(lpc instanceof SelectionCapable)
					{
						if(((SelectionCapable)lpc).getNumComponents()>1)
						{
							setEnabled(true);
						}
						else
						{
							setEnabled(false);	
						}
					}
					else
					{
						setEnabled(false);
					}
				}
				else
				{
					setEnabled(false);
				}
			}				
		}
		else
		{
			//XpLinkPortCapable is null				
			setEnabled(false);
		}			
	}	
}
