package com.ge.med.cse.cvf.j3d.cpanels;

import com.ge.med.cse.cvf.j3d.vav.VVBatchProtocol;
import com.ge.med.cse.cvf.j3d.vav.VavBatchModel;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.terra.jami.j3d.T3DViewport;

import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JPanel;

/**
 * Base class for the VAV batch prescription panels; also creates the panel
 * implementation registered for a given batch type.
 *
 */
public abstract class VavBatchRxPanelUI extends JPanel implements PropertyChangeListener
{

	/**
	 * Maps a batch type identifier to the fully qualified class name of its panel; getBatchUI
	 * falls back to treating the type itself as a class name when it has no entry.
	 */
	private static Map<String,String> panelsList = new HashMap<String,String>();

	
    /**
     * The locale specific label for Number of Images.
     */
    protected static final String NUM_IMAGES = CvUtils.getResourceBundle().getString("XP_VAV_NUM_IMAGES"); //$NON-NLS-1$

    /**
     * The locale specific label for spacing between slices.
     */
    protected static final String SPACING = CvUtils.getResourceBundle().getString("XP_VAV_SPACING"); //$NON-NLS-1$

    /**
     * The locale specific label for slice thickness.
     */
    protected static final String THICKNESS =CvUtils.getResourceBundle().getString("XP_VAV_THCK"); //$NON-NLS-1$

    /**
     * The locale specific label for slicing mode
     */
    protected static final String MODE = CvUtils.getResourceBundle().getString("XP_VAV_MODE"); //$NON-NLS-1$

    /**
     * The locale specific label FOV.
     */
    protected static final String FOV = CvUtils.getResourceBundle().getString("XP_VAV_FOV"); //$NON-NLS-1$

    /**
     * The locale specific label for Average
     */
    protected static final String AVG =CvUtils.getResourceBundle().getString("XP_VAV_AVG"); //$NON-NLS-1$

    /**
     * The locale specific label for Maximum Intensity Projection
     */
    protected static final String MIP =CvUtils.getResourceBundle().getString("XP_VAV_MIP"); //$NON-NLS-1$

    /**
     * The locale specific label for Minimum Intensity Projection
     */
    protected static final String MINIP = CvUtils.getResourceBundle().getString("XP_VAV_MINIP"); //$NON-NLS-1$

    /**
     * The locale specific label for VR
     */
    protected static final String VR =CvUtils.getResourceBundle().getString("XP_VAV_VR"); //$NON-NLS-1$

    /** The number format for printing numbers */
    protected static final DecimalFormat formatter = new DecimalFormat("###0.00"); //$NON-NLS-1$

    /** The type identifier of the loop batch panel */
    protected static final String LOOP_ID = "LOOP"; //$NON-NLS-1$

    /** The type identifier of the oblique batch panel */
    protected static final String OBLIQUE_ID = "OBLIQUE"; //$NON-NLS-1$

    /** The type identifier of the rotation batch panel */
    protected static final String ROTATE_ID = "ROTATION"; //$NON-NLS-1$

    /** The type identifier of the fan batch panel */
    protected static final String FAN_ID = "FAN"; //$NON-NLS-1$

    /**
     * Holds the panel most recently created by getBatchUI; each successful call replaces it, so it
     * is not a per-type singleton.
     */
    private static VavBatchRxPanelUI instance = null;

    static {
        // Built-in registrations; FAN_ID is declared but has no entry, so a "FAN" request is
        // looked up as a class name.
        panelsList.put(OBLIQUE_ID, "com.ge.med.cse.cvf.j3d.cpanels.VavObliqueBatchUI");
        panelsList.put(ROTATE_ID, "com.ge.med.cse.cvf.j3d.cpanels.VavRotateBatchUI");
        panelsList.put(LOOP_ID, "com.ge.med.cse.cvf.j3d.cpanels.VavLoopBatchUI");
    }

    /**
     * Registering an existing type replaces its class name, and later getBatchUI calls create the
     * new class. The map is a plain HashMap with no synchronization.
     */
    public static void addNewUIImplementation(String type, String classname) {
        panelsList.put(type, classname);
    }

    public abstract void setTarget(T3DViewport port);

    public abstract void loadProtocolSelection(VVBatchProtocol protocol);

    public abstract VavBatchModel getBatchModel();

    public abstract void setSeriesDescription(String desc);

    public abstract void panelStart();

    public abstract void panelStop();

    /**
     * Returns an instance of the controller for processing Batch display
     * of VAV
     *
     * @param type The registered type, or a class name, for which to get the controller
     * @return The VavBatchRxPanel for the given type, or null if it cannot be created
     */
    public static VavBatchRxPanelUI getBatchUI(String type)
    {
    	// An unregistered type is used as a class name, so callers may pass either a registered
    	// identifier or a fully qualified class name.
    	String className = panelsList.get(type);
    	if (className == null)
    		className = type;
    	
        try {
            // The class is created through its public no-argument constructor; a class that is not
            // a VavBatchRxPanelUI fails the cast and ends in the catch.
            Class cla = CvUtils.getClass(className);
            if (cla == null)
                return null;

            instance = (VavBatchRxPanelUI) cla.newInstance();

        } catch (Exception ex) {
            ex.printStackTrace();
            // Any failure during loading, construction or the cast is printed and turned into
            // null, so callers must check for null.
            return null;
        }
        // Every successful call returns a new panel, even for the same type.
        return instance;
    }
    
}
