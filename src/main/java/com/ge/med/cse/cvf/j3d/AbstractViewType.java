/*
 * Base for view-type actors that drive a T3DViewport. It builds a configurable mouse controller
 * and attaches to a port. It also gives subclasses shared helpers: reset the field of view and 3D
 * cursor, show or hide the cube trackball, and turn the camera to a standard anatomical direction.
 * setPort runs syncPort, which subclasses supply, then resetDFOV, then refreshPort. Most helpers
 * do nothing while no port is attached.
 */
package com.ge.med.cse.cvf.j3d;

import com.ge.med.cse.cvf.controls.CvMouseController;
import com.ge.med.cse.cvf.controls.CvMouseControllerUtil;
import com.ge.med.cse.cvf.idc.MouseModeCapable;
import com.ge.med.cse.cvf.idc.ViewTypeCapable;
import com.ge.med.cse.cvf.j3d.action.J3DResetCursorAction;
import com.ge.med.cse.cvf.j3d.action.J3DViewResetAction;
import com.ge.med.cse.cvf.j3d.utils.J3DGeomUtils;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.jami.XpMouseController;
import com.ge.med.terra.jami.j3d.CubeTrackball;
import com.ge.med.terra.jami.j3d.Cursor3DVc;
import com.ge.med.terra.jami.j3d.T3DViewport;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.lang.reflect.Constructor;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractViewType implements ViewTypeCapable.ViewTypeActor {

	protected T3DViewport t3dport=null;
	protected XpMouseController mouseController=null;
	protected static final Logger logger = Logger.getLogger(AbstractViewType.class.getName());
	/**
	 * Read once when the class loads; defaults to the CvMouseController class name.
	 */
	private static final String mouseControllerClass = CvPropertiesManager.getProperty("J3D.MouseController",CvMouseController.class.getName());
	
	public AbstractViewType() {
		// The mouse controller class is configurable through the J3D.MouseController property
		mouseController = createMouseController(CvPropertiesManager.getProperties());
		
        // Registering with the "J3D" sync handler ties this controller's mouse modes to the shared
        // J3D mode changes. A controller that is not MouseModeCapable is skipped, as is a null one
        // left by failed creation.
        CvMouseControllerUtil.MouseModeSyncHandler msHandler =
            CvMouseControllerUtil.getMouseModeSyncHandler("J3D");
        if (mouseController instanceof MouseModeCapable) {
            MouseModeCapable modeCapable = (MouseModeCapable) mouseController;
            msHandler.addMouseModeChangeListener(modeCapable);
        }

	}

	@SuppressWarnings("unchecked")
    protected XpMouseController createMouseController(Properties prop) {
        XpMouseController mc = null;
		// The controller is built reflectively with the name "J3D" and the given properties; any
		// failure is logged and null is returned.
		try {
 		    Class mcClass = CvUtils.getClass(mouseControllerClass);
			Constructor cons = mcClass.getConstructor(new Class[] { String.class, Properties.class });
			if (cons != null)
			    mc = (XpMouseController)cons.newInstance(new Object[] {"J3D", prop});
			else {
					cons = mcClass.getConstructor(new Class[] { String.class });
					mc = (XpMouseController)cons.newInstance(new Object[] {  });
			}
		} catch (Exception e) {
			e.printStackTrace(); 
			logger.log(Level.SEVERE,"Exception in mouse controller creation",e);
		}
		return mc;
    }

	public void setPort(T3DViewport viewport) {
		// Reassigning the same port does nothing, so the view is not reset again.
		if(viewport == t3dport)return;
		t3dport = viewport;
		syncPort();
		// The view height is recomputed from the port's bounds and camera after syncPort has run;
		// the port is then redrawn.
		resetDFOV();
		refreshPort();
	}
	protected abstract void syncPort();

	public boolean isObliqueControllable(){return false;}
	public boolean is3DViewType(){return false;};
	public boolean isVolumeLayersAllowed(){return true;} 
	public boolean isViewLinkable(){return true;} 
	
	public void refreshPort(){
		if(t3dport!=null) {
		  t3dport.refreshContents();
		  t3dport.repaint();
		}
	}

	/**
	 * Restores the default field of view and the 3D cursor, then redraws.
	 */
	public void reset(){
		resetDFOV();
		reset3dCursor();
		refreshPort();
	};
	
	
	/**
	 * Returns the point of the first Cursor3DVc child of the port's 3D component. Returns null
	 * with no port, no children or no such child.
	 */
	protected CPoint getCursorLocation(){
	  if(t3dport==null) return null;
	  Component[] comps = t3dport.getT3DComponent().getComponents();
	  if(comps==null || comps.length==0) return null;
	  for(int i=0; i<comps.length; i++){
		 if(comps[i] instanceof Cursor3DVc) return ((Cursor3DVc)comps[i]).getCursorModel().getPoint(null);  
	  }
	  return null;
	}

	/**
	 * On the first show a new trackball is created and added. Later calls make an existing
	 * trackball child visible again.
	 */
	public void showTrackBall(){
		if(t3dport==null) return;
		Component[] comps = t3dport.getT3DComponent().getComponents();
		
		CubeTrackball trackBall = null;
		for(int i=0; i<comps.length; i++){
			if(comps[i] instanceof CubeTrackball){
				trackBall = (CubeTrackball)comps[i];
				break;
			}
		}
		if(trackBall==null){
			CubeTrackball tb = new CubeTrackball();
			tb.setT3DCapable(t3dport);
			t3dport.getT3DComponent().add(tb);
		}
		else{
			trackBall.setVisible(true);
		}
		t3dport.repaint();
		t3dport.validate();
	}

	/**
	 * Hiding removes the trackball child rather than making it invisible, so the next
	 * showTrackBall creates a new one.
	 */
	public void hideTrackBall(){
		if(t3dport==null) return;
		Component[] comps = t3dport.getT3DComponent().getComponents();
		
		CubeTrackball trackBall = null;
		for(int i=0; i<comps.length; i++){
			if(comps[i] instanceof CubeTrackball){
				trackBall = (CubeTrackball)comps[i];
				break;
			}
		}
		if(trackBall!=null){
			t3dport.getT3DComponent().remove(trackBall);
			t3dport.repaint();
			t3dport.validate();
		}
		
	}

	
	/**
	 * Scratch arrays filled by getWorldBounds on every resetDFOV call; they are per-instance state
	 * reused across calls.
	 */
	private double[] ulc=new double[3];private double[] xside=new double[3]; private double[] yside=new double[3]; private double[] zside=new double[3];
	protected void resetDFOV(){
		if(t3dport==null) return;
		t3dport.getWorldBounds(ulc, xside, yside, zside);
		// The default field of view comes from the volume's corner and three side vectors plus the
		// port's current look, up and eye points. It becomes the port's view height.
		double dfov = J3DGeomUtils.getDefaultDFOV(ulc, xside, yside, zside, t3dport.getLookPoint(null), t3dport.getUp(null), t3dport.getEyePoint(null));
		t3dport.setViewHeight(dfov);
	}
	
	/**
	 * One cursor-reset action per instance, pointed at the current port before each use.
	 */
	private J3DResetCursorAction cra = new J3DResetCursorAction();
	protected void reset3dCursor(){
		cra.setCapable(t3dport);
		cra.actionPerformed(new ActionEvent(t3dport, 0 , null));
	}
	
	/**
	 * These six actions are static and shared by every view type, so each use below sets the
	 * target and centering flags again before acting.
	 */
	private static J3DViewResetAction sAction = new J3DViewResetAction.S();
	private static J3DViewResetAction iAction = new J3DViewResetAction.I();
	private static J3DViewResetAction aAction = new J3DViewResetAction.A();
	private static J3DViewResetAction pAction = new J3DViewResetAction.P();
	private static J3DViewResetAction rAction = new J3DViewResetAction.R();
	private static J3DViewResetAction lAction = new J3DViewResetAction.L();
	/**
	 * Turns the port to face a, p, s, i, l or r, compared case-insensitively; any other string is
	 * ignored. Nothing happens without a port or a volume. With a null look point the action
	 * centers on the volume. Otherwise the given point becomes the look point first and the view
	 * centers on it.
	 */
	protected static void setViewOrientation(T3DViewport port, String viewOrientation, CPoint look_ras){
		if(port==null || port.getVolume()==null) return;
		String v = viewOrientation.toLowerCase();
		boolean centerOnVolume = (look_ras==null);
		if(look_ras!=null)port.setLookPoint(look_ras.generateArray());
		
		ActionEvent ev=new ActionEvent(port, 0, v);
		if(v.equals("a")){aAction.setTarget(port);aAction.setCenterOnVolume(centerOnVolume); aAction.setCenterOnFOV(true);aAction.actionPerformed(ev);}
		else if(v.equals("p")){pAction.setTarget(port);pAction.setCenterOnVolume(centerOnVolume); pAction.setCenterOnFOV(true);pAction.actionPerformed(ev);}
		else if(v.equals("s")){sAction.setTarget(port);sAction.setCenterOnVolume(centerOnVolume); sAction.setCenterOnFOV(true);sAction.actionPerformed(ev);}
		else if(v.equals("i")){iAction.setTarget(port);iAction.setCenterOnVolume(centerOnVolume); iAction.setCenterOnFOV(true);iAction.actionPerformed(ev);}
		else if(v.equals("l")){lAction.setTarget(port);lAction.setCenterOnVolume(centerOnVolume); lAction.setCenterOnFOV(true);lAction.actionPerformed(ev);}
		else if(v.equals("r")){rAction.setTarget(port);rAction.setCenterOnVolume(centerOnVolume); rAction.setCenterOnFOV(true);rAction.actionPerformed(ev);}
	}

}
