package com.ge.med.cse.cvf.screenbuilder.helper;

import com.ge.med.cse.cvf.idc.ViewTypeCapable;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.idc.Capable;
import com.ge.med.idc.XjDynamicVolume;
import com.ge.med.terra.jami.j3d.T3DViewport;
import com.ge.med.terra.xpv.onport.XPopPanel;
import com.ge.med.terra.xpv.ui.FadeAwayOverLay;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;

/**
 * Creates the on-port pop-up controls of a port from properties and rebuilds them when the
 * dataset, volume or view type changes.
 */
public class OnPortControlHelper implements Helper {
	/**
	 * The only accepted positions; matching ignores case and yields the spelling written here.
	 */
	public static final String [] POSITIONS = new String[]{
												"West","East","North","South"};
	
	private static final String COMMA = ",";
	private static final String FADEAWAY_OVERLAY = "FadeAwayOverLay";
	private static final String PORT_CONTROLS = ".portControls";
	private static final String DATASET = ".defaultDataset";
	private static final Logger logger = Logger.getLogger(OnPortControlHelper.class.getName());
	
	/**
	 * Position mapped to control; a second control at the same position replaces the first.
	 */
	private HashMap <String, XPopPanel> currentPortControls = new HashMap<String, XPopPanel>();
	// Control is a on-port component/widget. ( bubble type window )
	// used in to display Second port controls on a first port.
	private FadeAwayOverLay fadeAwayOverLay = null;
	private JComponent viewport = null;
	private Properties prop = null;
	private String currentDatasetName=null;
	
	@Override
	public void config(JComponent port, String portName, Properties prop)
			throws Exception {

		if ( port != null && portName != null && portName != "" && prop != null) {
			viewport = port;
			this.prop = prop;
			// One overlay is shared per port through a client property, so configuring again
			// reuses it rather than stacking overlays.
			if(port.getClientProperty(FADEAWAY_OVERLAY)!=null)	{
				// Reuse the overlay already kept on the port and clear its controls
				fadeAwayOverLay = (FadeAwayOverLay) port.getClientProperty(FADEAWAY_OVERLAY);
				removeControls (fadeAwayOverLay);
			} else {
				fadeAwayOverLay = new FadeAwayOverLay();
						fadeAwayOverLay.addBase(port);
				
				// Keep the overlay as client property of the port, so that it can be reused.
				port.putClientProperty(FADEAWAY_OVERLAY, fadeAwayOverLay);		
			}
			
			//defaultDataset currently fixed to portname + ".defaultDataset".
			currentDatasetName = port.getName()+DATASET;	
			// Only fills currentPortControls; the controls are put on the overlay later by
			// addPopControls when a volume or view change fires.
			startConfig();
			
			// Call back registration for XJ dynamic volume
			port.removePropertyChangeListener("VOLUME_PROPERTY", volumeChangeListener);
			// Removing first keeps a second config call from adding the same listener twice.
			port.addPropertyChangeListener("VOLUME_PROPERTY", volumeChangeListener);
	
			// Call back registration for dataset change
			port.removePropertyChangeListener("datasetChange", dataChangeListener);
			port.addPropertyChangeListener("datasetChange", dataChangeListener);
			
			// When viewType changes to or from batch preview
			if(viewport instanceof ViewTypeCapable){
				((ViewTypeCapable)viewport).addPropertyChangeListener("viewType", new PropertyChangeListener() {
					
					@Override
					public void propertyChange(PropertyChangeEvent evt) {
						// Batch preview removes the controls without rebuilding them; any other
						// view type rebuilds. A null new value throws a NullPointerException.
						if(evt.getNewValue().equals("Batch_Preview")){
							if(port.getClientProperty( FADEAWAY_OVERLAY ) !=null) {
								fadeAwayOverLay = (FadeAwayOverLay) port.getClientProperty( FADEAWAY_OVERLAY );
								removeControls (fadeAwayOverLay);
							}
						} else{
							reConfig();
						}
					}
				});

			}
		} else {
			logger.log(Level.WARNING, "Either viewport or its name or property is null");
			throw new Exception("Either viewport or its name or property is null");
		}
	}

	private void removeControls (FadeAwayOverLay f) {
		if ( f != null ) {
			Component[] portCntr = f.getOnPortComponents();
			if ( portCntr != null ) {
				for (Component comp: portCntr) {
					if ( comp instanceof XPopPanel) {
						f.removeOnPortCtl((XPopPanel)comp);
					}
				}
			}
		}
	}

	/**
	 * Clears the remembered and displayed controls, then loads the defaults first and the
	 * dataset-specific ones second, so a dataset control wins at a shared position.
	 */
	private void startConfig(){
		currentPortControls.clear();
		
		// Remove controls
		removeControls(fadeAwayOverLay);
		
		// If it is dynamic volume, we will not add on-port controls.
		// It is a 2D view, (CPR, Thin slice etc). 
		if(viewport instanceof ViewTypeCapable && viewport instanceof T3DViewport){
			if(((T3DViewport)viewport).getVolume() instanceof XjDynamicVolume && 
					((ViewTypeCapable)viewport).getViewType().equals("2D")){
				// A dynamic volume in 2D view gets no controls.
				return;
			}
		}
		
		//Add default on-port controls
		String defaultcontrol = prop.getProperty("PortControls");
		createPortControls(defaultcontrol);
		
		//Add dataset specific on-port controls
		String datasetcontrol = prop.getProperty(currentDatasetName+PORT_CONTROLS);
		createPortControls(datasetcontrol);
	}
	
	/**
	 * Controls are created only for ports that are Capable, as addPopControls casts the viewport
	 * to Capable.
	 */
	private void createPortControls(String controlprop){
		String[] controls = null;
		
		if (controlprop != null) {
			controls = controlprop.split(COMMA);
			
			if ( controls != null && controls.length > 0
					&& viewport instanceof Capable ) {
				for ( int i =0; i < controls.length; i++ ) {
					if ( fadeAwayOverLay != null ) {
						createPopControl(fadeAwayOverLay, viewport, controls[i]);
					}
				}
			}
		}
	}
	
	/**
	 * Create the pop on control and remember it for its position.
	 */
	private void createPopControl (FadeAwayOverLay f, JComponent target, String control) {
		String[] comp = control.split( "@" );
		
		// Each control must be written as "class@position".
		if ( comp.length != 2 ) {
			throw new IllegalArgumentException("Cannot parse onport control " + control );
		}
		XPopPanel op = null;
		try {
			Class c = CvUtils.getClass( comp[0] );
			// An uncaught ClassCastException or class lookup error escapes to the caller; reConfig
			// catches it, but config does not.
			op = (XPopPanel)c.newInstance();
		} catch (InstantiationException e) {
			logger.log(Level.WARNING, "Class " + comp[0] + " not able to instantiate" + e.getLocalizedMessage());
		} catch (IllegalAccessException e) {
			logger.log(Level.WARNING, "Class " + comp[0] + " access is illegal" + e.getLocalizedMessage());
		}

		try {
			if ( op != null ) {
				op.setName(target.getName()+""+op.getClass().getSimpleName());
				String position = null;
				// Validation : POSITION can only be one of the above values
				for (int i=0; i< POSITIONS.length; i++) {
					if ( comp[1].equalsIgnoreCase(POSITIONS[i])) {
						position = POSITIONS[i];
						break;
					}
				}
				// A position not in POSITIONS leaves the control unused without a log entry.
				if ( position != null ) {
					currentPortControls.put (position , op);
				}
			} 
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Problem in setting name for the port control. " + ex.getLocalizedMessage());
		}		
	}

	/**
	 * Order matters: controls are recreated before being added, then the UI is refreshed.
	 */
	private void reConfig(){
		try {
			startConfig();
			addPopControls();
			viewport.updateUI();
		}catch(Exception e){
			logger.log(Level.WARNING, "Unable to start the image load re-configuration. " + e.getLocalizedMessage());
		}
	}
	
	/**
	 * Call back for Dynamic Volume changes from XJ 
	 * This will be used to recreate the on-port ctls
	 */
	private PropertyChangeListener volumeChangeListener = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			addPopControls();
		}
	};

	/**
	 * Add the configured pop on controls
	 */
	private void addPopControls () {
		// Needs config to have run, since fadeAwayOverLay is null before that.
		Component [] addedControls = fadeAwayOverLay.getOnPortComponents();
		// If already added, do not add again. Otherwise, we will endup duplicates
		Iterator iterator = currentPortControls.keySet().iterator();
		while ( iterator.hasNext() ) {
			String position = (String)iterator.next();
			XPopPanel control = currentPortControls.get(position);
			boolean exist = false;
			
			for ( int i = 0; i < addedControls.length; i++ ) {
				if ( addedControls[i].equals(control) ) {
					exist = true;
					break;
				}
			}
			// A control already on the overlay is not added twice; an unsupported one is skipped.
			if ( !exist && control.isSupported((Capable)viewport) ) {
				fadeAwayOverLay.addOnPortCtl( control, position );
				control.setPort(viewport);
			}
		}
	}
	
	/**
	 * Call back for Data Set change, so that the ports can be reconfigured if necessary
	 */
	PropertyChangeListener dataChangeListener = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			try {
				// Only a String value is used, taken as the new dataset name whose ".portControls"
				// entry is looked up.
				if(evt.getNewValue() instanceof String){
					currentDatasetName = (String)evt.getNewValue();
					reConfig();
				}
			}catch(Exception e){
				logger.log(Level.WARNING, "Unable to start the image load configuration. " + e.getLocalizedMessage());
			}
		}
	};
}
