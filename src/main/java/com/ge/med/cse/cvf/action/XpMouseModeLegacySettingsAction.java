/*
 * Applies modality-specific default mouse modes to the three buttons of the selected port. The
 * current modality from the capability is lowercased and used as the key suffix, so a modality of
 * CT reads keys ending in ".ct". Each key sits under the optional application prefix and the
 * MouseMenu.Controller part, and each gives an integer mode for one button.
 */
package com.ge.med.cse.cvf.action;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.controls.CvMouseControllerUtil;
import com.ge.med.cse.cvf.idc.MouseModeCapable;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.terra.jami.XpSingularPort;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;

/**
 * This action takes back to legacy default mouse binding mode .
 */
public class XpMouseModeLegacySettingsAction extends BaseAction{
	
	private static final Logger logger = Logger.getLogger(XpMouseModeLegacySettingsAction.class.getName());
	
	protected String appName="";
	
	// kept from the last selected port between calls
	protected MouseModeCapable mouseModeCapable=null;    
    
    @Override
	protected String getName() {
		return "XP_MOUSEMODE_LEGACY_SETTINGS"; //$NON-NLS-1$
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		logger.log(Level.INFO, "XpMouseModeLegacySettingsAction.actionPerformed()"); //$NON-NLS-1$
		try{

			JComponent viewport = getSelectedViewport();
			if( viewport instanceof XpSingularPort ){
				// A viewport that is not an XpSingularPort leaves the controller from the previous
				// call in use. If none was ever found, the first key that is present makes
				// setMouseMode throw, and the catch logs it.
				mouseModeCapable =(MouseModeCapable)((XpSingularPort)viewport).getMouseController();
			}
			
			// The modality is needed before any key is built; a null result throws on toLowerCase
			// and no button is changed.
			String modality = CvUtils.getCurrentModality(getCapable());
			
			String prefix = (this.appName!=null && this.appName.length()>0)? this.appName+".":"";
			prefix += "MouseMenu.Controller";
			
			String modeProp= prefix+CvMouseControllerUtil.getMouseButtonDefaultConstant(MouseEvent.BUTTON1_DOWN_MASK)+"."+modality.toLowerCase(); //$NON-NLS-1$
			String defaultMouseModeStr=CvPropertiesManager.getProperty(modeProp);
			// Buttons without a key keep their current mode; a non-integer value throws and,
			// through the catch, skips the remaining buttons.
			if (defaultMouseModeStr!=null){
				mouseModeCapable.setMouseMode(Integer.parseInt(defaultMouseModeStr), MouseEvent.BUTTON1_DOWN_MASK);    //$NON-NLS-1$	    			
			}
			
			modeProp=prefix+CvMouseControllerUtil.getMouseButtonDefaultConstant(MouseEvent.BUTTON2_DOWN_MASK)+"."+modality.toLowerCase(); //$NON-NLS-1$
			defaultMouseModeStr=CvPropertiesManager.getProperty(modeProp);
			if (defaultMouseModeStr!=null){
				mouseModeCapable.setMouseMode(Integer.parseInt(defaultMouseModeStr), MouseEvent.BUTTON2_DOWN_MASK);    //$NON-NLS-1$	    			
			}
			
			modeProp=prefix+CvMouseControllerUtil.getMouseButtonDefaultConstant(MouseEvent.BUTTON3_DOWN_MASK)+"."+modality.toLowerCase(); //$NON-NLS-1$
			defaultMouseModeStr=CvPropertiesManager.getProperty(modeProp);
			if (defaultMouseModeStr!=null){
				mouseModeCapable.setMouseMode(Integer.parseInt(defaultMouseModeStr), MouseEvent.BUTTON3_DOWN_MASK);    //$NON-NLS-1$	    			
			}
		}
		catch(Exception exp)
		{
			this.getLogger().log(Level.WARNING, "Exception during mouse mode Legacy default settings operation, stack trace {0}", new Object[]{exp}); //$NON-NLS-1$
		}
    }
}
