/*
 * Installs two things on each viewport passed to createViewportCB: a click listener that makes the
 * clicked viewport the selection of its enclosing SelectionCapable, and a mouse controller whose
 * class name is read from properties. Each controller that is MouseModeCapable is added to a
 * mouse-mode sync handler fetched with this manager's hash code as key. Whether an application
 * name was given decides both the property key and the constructor used.
 */
package com.ge.med.cse.cvf.base;

import com.ge.med.cse.cvf.controls.CvMouseControllerUtil;
import com.ge.med.cse.cvf.idc.MouseModeCapable;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.idc.SelectionCapable;
import com.ge.med.terra.jami.XpFrameVisualizer;
import com.ge.med.terra.jami.XpMouseController;
import com.ge.med.terra.jami.XpViewportManager;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.lang.reflect.Constructor;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * Viewport manager that installs a selection listener and a mouse controller
 * on every created viewport.
 */
public class CVViewPortManager implements XpViewportManager {
	protected final static Logger logger = Logger.getLogger(CVViewPortManager.class.getName());
	/**
	 * One listener instance is shared by every viewport this manager sets up.
	 */
	protected MouseListener viewportSelector; 
	private String appName="";
	private static final String DOT = ".";
	
	public CVViewPortManager(){
		viewportSelector = new ViewPortSelector();
	}
	
	public CVViewPortManager(String applicaitonName){
		viewportSelector = new ViewPortSelector();
		appName = applicaitonName;
	}
	
	@Override
	public void createViewportCB(XpFrameVisualizer fv) {
		//Clicking on the annotation view selects its viewport
		fv.getMedicalImageVc().getAnnotationVc().removeMouseListener(viewportSelector);
		// Removing first keeps a single registration when the same visualizer is passed here more
		// than once.
		fv.getMedicalImageVc().getAnnotationVc().addMouseListener(viewportSelector);

		//Synchronize mouse mode across viewports
		CvMouseControllerUtil.MouseModeSyncHandler msHandler = CvMouseControllerUtil.getMouseModeSyncHandler(String.valueOf(this.hashCode()));

		//Create the mouse controller for this viewport
		XpMouseController mouseController = createMouseController();
		// A null controller from a failed creation fails this test, so it never joins the sync
		// handler.
		if (mouseController instanceof MouseModeCapable) {
			MouseModeCapable modeCapable = (MouseModeCapable) mouseController;
			msHandler.addMouseModeChangeListener(modeCapable);
		}

		// The controller can be null here when createMouseController failed.
		fv.setMouseController(mouseController);
		logger.log(Level.FINE, "Viewport selection listener and mouse controller added sucessfully");
	}

	/**
	 * Create proxy mouse controller for the viewport
	 * @return mouse controller or null
	 */
	protected XpMouseController createMouseController(){
		// The property key gets the application name as prefix, e.g. "CT" gives
		// "CT.MouseController" and no name gives "MouseController"; an unset key falls back to
		// CvMouseController.
		String mc = "MouseController";
		boolean hasAppName =  appName != null  && appName.length() > 0;
		if(hasAppName){
			mc = appName + DOT;
			mc = mc + "MouseController";
		}
		String mcclassname = CvPropertiesManager.getProperty(mc,"com.ge.med.cse.cvf.controls.CvMouseController");
		try { 
			if(appName != null && appName.length() > 0){
				// With an application name, the class needs a (String, Properties) constructor and
				// is given null for the Properties; without one, its no-argument constructor is
				// used.
				Constructor c = ((CvUtils.getClass(mcclassname).getConstructor(String.class, Properties.class)));
				return (XpMouseController)c.newInstance(appName,null);
			}
			else
				return (XpMouseController) CvUtils.getClass(mcclassname).newInstance();
		} catch (Exception e) {
			// Any failure, such as a missing class, no matching constructor or a failed cast, is
			// logged at FINE and ends with null.
			e.printStackTrace();
			logger.log(Level.FINE, "Could not create MouseController " + e);
		}
		return null;
	}


	class ViewPortSelector extends MouseAdapter{
		@Override
		public void mouseClicked(MouseEvent e){
			// Expects the clicked component to sit inside a frame visualizer that itself sits
			// inside a SelectionCapable.
			XpFrameVisualizer fv = (XpFrameVisualizer)
				SwingUtilities.getAncestorOfClass(XpFrameVisualizer.class,e.getComponent());
			SelectionCapable sel = (SelectionCapable)SwingUtilities.getAncestorOfClass(SelectionCapable.class,fv);
			int numberofSel = sel.getNumComponents();
			//Linear search for the clicked viewport
			for(int i = 0; i < numberofSel; i++){
				// Compares each viewport component with equals and selects the index of the one
				// that matches.
				if(sel.getViewportComponent(i).equals(fv)) sel.setComponentSelection(i);
			}
			
		}
	}
}
