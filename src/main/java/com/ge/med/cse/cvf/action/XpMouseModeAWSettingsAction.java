/*
 * Resets the three mouse buttons of the selected port to their configured defaults for one set of
 * bindings. For each button it builds a property key from the optional application name, a fixed
 * controller prefix, the button's default constant and the suffix ".aw". It then applies the
 * stored integer mode to the port's mouse controller.
 */
package com.ge.med.cse.cvf.action;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.controls.CvMouseControllerUtil;
import com.ge.med.cse.cvf.idc.MouseModeCapable;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.terra.jami.XpSingularPort;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;

/**
 * This action takes back to Autowindock default mouse binding mode .
 */
public class XpMouseModeAWSettingsAction extends BaseAction{

	private static final Logger logger = Logger.getLogger(XpMouseModeAWSettingsAction.class.getName());

	/**
	 * When non-empty, this name and a dot are put in front of every property key, so each
	 * application can keep its own bindings.
	 */
	protected String appName="";

	// kept from the last selected port between calls
	protected MouseModeCapable mouseModeCapable=null;   

	@Override
	protected String getName() {
		return "XP_MOUSEMODE_AW_SETTINGS"; //$NON-NLS-1$
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		logger.log(Level.INFO, "XpMouseModeAWSettingsAction.actionPerformed()"); //$NON-NLS-1$
		try{

			JComponent viewport = getSelectedViewport();
			// If the selected viewport is not an XpSingularPort, the field keeps the controller
			// from an earlier call, so the defaults go to that earlier port.
			if( viewport instanceof XpSingularPort ){
				mouseModeCapable =(MouseModeCapable)((XpSingularPort)viewport).getMouseController();
			}

			if(mouseModeCapable != null){
				// With appName "viewer", the first key is viewer.MouseMenu.Controller followed by
				// the button 1 constant and .aw; an empty or null appName drops the leading part.
				String prefix = (this.appName!=null && this.appName.length()>0)? this.appName+".":"";
				prefix += "MouseMenu.Controller";

				String modeProp= prefix+CvMouseControllerUtil.getMouseButtonDefaultConstant(MouseEvent.BUTTON1_DOWN_MASK)+".aw"; //$NON-NLS-1$
				String defaultMouseModeStr=CvPropertiesManager.getProperty(modeProp);
				// A missing key leaves that button's mode unchanged. A value that is not an
				// integer throws, and the outer catch then skips the remaining buttons.
				if (defaultMouseModeStr!=null){
					mouseModeCapable.setMouseMode(Integer.parseInt(defaultMouseModeStr), MouseEvent.BUTTON1_DOWN_MASK);    //$NON-NLS-1$	    			
				}

				modeProp=prefix+CvMouseControllerUtil.getMouseButtonDefaultConstant(MouseEvent.BUTTON2_DOWN_MASK)+".aw"; //$NON-NLS-1$
				defaultMouseModeStr=CvPropertiesManager.getProperty(modeProp);
				if (defaultMouseModeStr!=null){
					mouseModeCapable.setMouseMode(Integer.parseInt(defaultMouseModeStr), MouseEvent.BUTTON2_DOWN_MASK);    //$NON-NLS-1$	    			
				}

				modeProp=prefix+CvMouseControllerUtil.getMouseButtonDefaultConstant(MouseEvent.BUTTON3_DOWN_MASK)+".aw"; //$NON-NLS-1$
				defaultMouseModeStr=CvPropertiesManager.getProperty(modeProp);
				if (defaultMouseModeStr!=null){
					mouseModeCapable.setMouseMode(Integer.parseInt(defaultMouseModeStr), MouseEvent.BUTTON3_DOWN_MASK);    //$NON-NLS-1$	    			
				}	    			
			}else{
				this.getLogger().log(Level.INFO, "Viewport is not mouseModeCapable capable. so this action can not be performed on this viewport"); //$NON-NLS-1$
			}
		}
		catch(Exception exp)
		{
			this.getLogger().log(Level.WARNING, "Exception during mouse mode AW default settings operation, stack trace {0}", new Object[]{exp}); //$NON-NLS-1$
		}
	}
}
