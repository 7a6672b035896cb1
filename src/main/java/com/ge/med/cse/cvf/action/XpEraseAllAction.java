package com.ge.med.cse.cvf.action;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.idc.XpCPICapable;
import com.ge.med.cse.cvf.log.UserMessageLevel;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.terra.jami.RoiActor;
import com.ge.med.terra.jami.XpUserAnnotationModel;
import com.ge.med.terra.jami.capable.ROICapable;
import com.ge.med.terra.jami.capable.UserAnnoCapable;

import java.awt.event.ActionEvent;
import java.util.logging.Level;

import javax.swing.JComponent;

/** Action to erase all graphics from a view port. This action will check the capabilities of
 *  view port to see what it supports delete and 'clear'.
 *  <p>
 *  This Action class will look for a {@link XpCPICapable} capability in the view port associated
 *  with this action. If the capability is found, all graphics previously added to the view
 *  port using the CPI interface will be removed using an CPICapable clearGraphics call.
 *  <p>
 *  If the CPI capability is not present, it will attempt to call {@link ROICapable#remove(com.ge.med.terra.jami.RoiActor)} 
 *  on the first {@link ROICapable} of the associated view port. This will cause
 *  all graphics managed by the ROICapable to be removed, including those added using the CPI
 *  interface.
 *  <p>
 *  
 * 
 */
public class XpEraseAllAction extends BaseAction {

	private static final long serialVersionUID = 1L;
	/**
	 * Retrieve the name of the action.
	 * @return Name with which the action is identified
	 */
	protected String getName() {
		return "XP_ERASE_ALL";
	}

	public void actionPerformed(ActionEvent e) {
		String []params = getParams();
		try{
			// Any parameter is rejected; the erase only runs when the action was invoked with
			// none.
			if(params != null && params.length > 0){
				getLogger().log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("INV_PARAM"));
				setParams(null);
			}else{
				// When the selected viewport offers the CPI capability, only its clearGraphics is
				// used and ROIs and annotations are not walked below.
				JComponent comp = findSelectedViewportByClass(XpCPICapable.class);
				if (comp != null) {
					((XpCPICapable)comp).clearGraphics();
				}
				else
				{
					ROICapable rcap = getROICapable();
					if(rcap!=null)
					{
						// The ROIs are copied to an array first so removing them does not change
						// the list being iterated.
						RoiActor ras[] = (RoiActor[]) rcap.getRois().toArray(new RoiActor[0] );
						for(int i=0;i<ras.length; i++)
						{
							rcap.remove(ras[i]);
						}
					}
					UserAnnoCapable ucap = getUserAnnotationCapable();
					if(ucap!=null)
					{
						XpUserAnnotationModel uams[] = (XpUserAnnotationModel[])ucap.getUserAnnos().toArray(new XpUserAnnotationModel[0]);
						for(int i=0;i<uams.length; i++)
						{
							ucap.remove(uams[i]);
						}
					}
					// Without a CPI viewport the action's own capable is updated; it must be a
					// JComponent or the cast throws into the catch below.
					comp = (JComponent)getCapable();
				}
				// If no CPI viewport was found and the capable is null, this throws and nothing is
				// repainted, although the removals already happened.
				comp.updateUI(); //repaint ROIs.
				// Listeners are told of the clear through this event in both branches.
				comp.firePropertyChange("graphics_cleared", false, true);
			}
		// TODO: Eventually, put in exception types and error message that might
		//       make sense to user.
		}catch(Exception exp){
			getLogger().log(Level.WARNING,"Exception during erase all graphics, {0}", exp);
			exp.printStackTrace();
		}
	}
}
