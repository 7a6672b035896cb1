/*
 * Restores the system default mouse modes on the selected port. It passes the port's mouse
 * controller, the application name and the full property set to CvMouseControllerUtil, which does
 * the lookup and assignment.
 */
package com.ge.med.cse.cvf.action;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.controls.CvMouseControllerUtil;
import com.ge.med.cse.cvf.idc.MouseModeCapable;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.terra.jami.XpSingularPort;

import java.awt.event.ActionEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;

/**
 * This action takes back to default settings .
 */
public class XpMouseModeDefaultSettingsAction extends BaseAction{

	private static final Logger logger = Logger.getLogger(XpMouseModeDefaultSettingsAction.class.getName());

	protected String appName="";

	// kept from the last selected port between calls
	protected MouseModeCapable mouseModeCapable=null;   

	@Override
	protected String getName() {
		return "XP_MOUSEMODE_DEFAULT_SETTINGS"; //$NON-NLS-1$
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		logger.log(Level.INFO, "XpMouseModeDefaultSettingsAction.actionPerformed()"); //$NON-NLS-1$
		try{
			JComponent viewport = getSelectedViewport();
			// When the selected viewport is not an XpSingularPort, the controller from an earlier
			// call, or null before any, is passed on unchanged.
			if( viewport instanceof XpSingularPort ){
				mouseModeCapable =(MouseModeCapable)((XpSingularPort)viewport).getMouseController();
			}
			CvMouseControllerUtil.setSystemDefaultMouseMode(mouseModeCapable,this.appName,CvPropertiesManager.getProperties());	    			
		}
		catch(Exception exp){
			this.getLogger().log(Level.WARNING, "Exception during mouse mode default settings operation, stack trace {0}", new Object[]{exp}); //$NON-NLS-1$
		}
	}
}
