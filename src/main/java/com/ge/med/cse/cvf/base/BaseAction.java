package com.ge.med.cse.cvf.base;

import com.ge.med.cse.cvf.commands.CommandControl;
import com.ge.med.cse.cvf.crossref.XpReferenceImageApp;
import com.ge.med.cse.cvf.idc.XpCPICapable;
import com.ge.med.cse.cvf.idc.XpPropagationCapable;
import com.ge.med.cse.cvf.idc.XpReportCursorCapable;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.idc.Capable;
import com.ge.med.idc.CineCapable;
import com.ge.med.idc.ColorMapCapable;
import com.ge.med.idc.ComponentCapable;
import com.ge.med.idc.PanZoomCapable;
import com.ge.med.idc.RowColCapable;
import com.ge.med.idc.SelectionCapable;
import com.ge.med.idc.WindowLevelCapable;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.XpViewport;
import com.ge.med.terra.jami.capable.AnnotCapable;
import com.ge.med.terra.jami.capable.CPICapable;
import com.ge.med.terra.jami.capable.FrameCapable;
import com.ge.med.terra.jami.capable.FrameOwner;
import com.ge.med.terra.jami.capable.ImageOpCapable;
import com.ge.med.terra.jami.capable.ROICapable;
import com.ge.med.terra.jami.capable.UserAnnoCapable;

import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;

/***********************************************************************************
 * BaseAction serves as base for all the Actions classes in the application. 
 * This class implements the Action interface and provides utility functions for all classes inheriting from it.
 * Subclasses not inheriting from BaseAction will not get immediate access to utility functions and will need to implement
 * all of the Action interface methods themselves.
 * 
 ************************************************************************************/
public abstract class BaseAction extends AbstractAction implements CommandControl {
    /**
     * Every getXxxCapable helper below dereferences this without a null check, so setCapable must
     * be given a non-null value first. The viewport lookups instead return null while it is unset.
     */
    protected Capable cap_ = null;
    private String[] cmdparams_ = null;
    private static final Logger logger_ = Logger
	    .getLogger(BaseAction.class.getName());
    /**
     * These suffixes are appended to getName() to build resource bundle keys in configure(). For a
     * name "ZOOM", the tooltip key is "ZOOM_TOOLTIP".
     */
    protected static final String TOOLTIP_SUFFIX = "_TOOLTIP";
    protected static final String NAME_SUFFIX = "_NAME";
    protected static final String ICON_SUFFIX = "_ICON";
    protected static final String SHORT_COMMAND_SUFFIX = "_SHORT_COMMAND";
    protected static final String ACTION_COMMAND_SUFFIX = "_ACTION_COMMAND_KEY";
    protected static final String COMMAND_SYNTAX_SUFFIX = "_COMMAND_SYNTAX";
    protected static final String LONG_DESCRIPTION_SUFFIX = "_LONG_DESCRIPTION";

    /** WW/WL increment cached for the last image **/

    private double prevIncr = 0.0;
    /**
     * This is the image prevIncr was computed for. It is compared by reference, so a different
     * image object forces a recompute.
     */
    private XpImage xiPrev = null;

    public static final String SHORT_COMMAND = "SHORT_COMMAND";

    public static final String COMMAND_SYNTAX = "COMMAND_SYNTAX";

    public static final String SELECTED_KEY = "SwingSelectedKey";

    /***
     * Default constructor. All the constants needed for the action class are initialized.
     */
    public BaseAction() {
	super();
	// configure() runs inside this constructor, before any subclass field initializers. A subclass
	// getName() must not rely on its own instance fields.
	configure();
    }

    /***
     * Sets the capable argument as an Capable container for this class
     * @param cap	Capable to be added
     */
    public void setCapable(Capable cap) {
	cap_ = cap;
    }

    /***
     * Returns the Capable added into this class
     * @return
     */
    protected Capable getCapable() {
	return cap_;
    }

    /***
     * Stores the params obtained from the command line
     * @param params	 obtained from the command line
     */
    public void setParams(String[] params) {
	if (params != null) {
	    // The array is copied, so later changes to the caller's array do not alter the stored
	    // parameters.
	    cmdparams_ = Arrays.copyOf(params, params.length);
	} else {
	    cmdparams_ = null;
	}
    }

    /***
     * Returns the cmdparams.
     */
    public String[] getParams() {
	// Returns the stored array itself, so callers share it.
	return cmdparams_;
    }

    protected Logger getLogger() {
	return logger_;
    }

    protected ROICapable getROICapable() {
	// Each helper looks up the capable registered under the interface's fully qualified name and
	// casts it. An object of another type there throws ClassCastException.
	return (ROICapable) cap_.getCapable(ROICapable.class.getName());
    }

    protected CineCapable getCineCapable() {
	return (CineCapable) cap_.getCapable(CineCapable.class.getName());
    }

    protected PanZoomCapable getPanZoomCapable() {
	return (PanZoomCapable) cap_.getCapable(PanZoomCapable.class.getName());
    }

    protected WindowLevelCapable getWindowLevelCapable() {
	return (WindowLevelCapable) cap_.getCapable(WindowLevelCapable.class
		.getName());
    }

    protected FrameCapable getFrameCapable() {
	return (FrameCapable) cap_.getCapable(FrameCapable.class.getName());
    }

    protected CPICapable getCPICapable() {
	return (CPICapable)cap_.getCapable(CPICapable.class.getName());
    }
    
    protected XpCPICapable getXpCPICapable() {
    	return (XpCPICapable)cap_.getCapable(XpCPICapable.class.getName());
    }
    
    
    protected AnnotCapable getAnnotCapable() {
	return (AnnotCapable) cap_.getCapable(AnnotCapable.class.getName());
    }

    protected RowColCapable getRowColCapable() {
	return (RowColCapable) cap_.getCapable(RowColCapable.class.getName());
    }

    protected SelectionCapable getSelectionCapable() {
	return (SelectionCapable) cap_.getCapable(SelectionCapable.class
		.getName());
    }

    protected UserAnnoCapable getUserAnnotationCapable() {
	return (UserAnnoCapable) cap_.getCapable(UserAnnoCapable.class
		.getName());
    }

    protected ComponentCapable getComponentCapable() {
	return (ComponentCapable) cap_
		.getCapable(ComponentCapable.class.getName());
    }

    protected ImageOpCapable getImageOpCapable() {
	return (ImageOpCapable) cap_.getCapable(ImageOpCapable.class.getName());
    }
    
    protected ColorMapCapable getColorMapCapable() {
    	return (ColorMapCapable) cap_.getCapable(ColorMapCapable.class
    			.getName());
    }

    protected XpPropagationCapable getPropagationCapable(){
    	return (XpPropagationCapable) cap_.getCapable(XpPropagationCapable.class
    			.getName());
    }
    protected XpReportCursorCapable getXpReportCursorCapable(){
        return (XpReportCursorCapable) cap_.getCapable(XpReportCursorCapable.class
                .getName());
    }
    /**
     * Returns the selected viewport from the SelectionCapable as JComponent.
     * 
     * @return JComponent component of the selected viewport
     */
    protected JComponent getSelectedViewport() {
	if (cap_ == null) {
	    return null;
	}
	SelectionCapable selCap = (SelectionCapable) cap_
		.getCapable(SelectionCapable.class.getName());
	if (selCap == null) {
	    // With no selection container, cap_ itself is returned only if it is a viewport.
	    return ((cap_ instanceof XpViewport) ? (XpViewport) cap_ : null);
	} else {
	    JComponent comp = null;
	    // Descends through nested selection containers. A selected component that is itself
	    // SelectionCapable is asked for its own selection, until a leaf or null is reached.
	    do {
		comp = selCap.getViewportComponent(selCap
			.getComponentSelection());
		selCap = ((comp instanceof SelectionCapable) ? (SelectionCapable) comp
			: null);
	    } while ((comp != null) && (selCap != null));
	    return comp;
	}
    }

    public boolean isApplied() {
	return false;
    }

    /**
     * Returns the default window width for the selected image
     * From XpImage Interface
     * @return		Default Window Width
     */
    
    protected double getImageDefaultWindowWidth() {
	// Returns 0.0 when there is no window level capable or no current frame.
	double windowLevel = 0.0;
	WindowLevelCapable winLevelCapable = getWindowLevelCapable();

	if (winLevelCapable != null) {
	    // Assumes the window level capable also implements FrameOwner; otherwise this throws
	    // ClassCastException.
	    XpImage xi = ((FrameOwner) winLevelCapable).getFrame();

	    if (xi != null) {
		windowLevel = xi.getDefaultWindowWidth();
	    }
	}

	return windowLevel;
    }


    /**
     * Returns the window/level increment based on the percentage that is read from Configuration File
     * @return  Window Level Increment Value
     */
    protected double getImageWWWLIncrement() {
	double winWidth = 0.0, fraction;
	WindowLevelCapable windowLevelCapable = getWindowLevelCapable();

	if (windowLevelCapable != null) {
	    XpImage xi = ((FrameOwner) windowLevelCapable).getFrame();

	    // Recomputes only when the frame object changed. The same image, or a null frame, returns
	    // the cached prevIncr.
	    if (xi != null && xi != xiPrev) {
		
	    
	    winWidth = xi.getDefaultWindowWidth();

	    // Get the fraction from the configuration
	    fraction = Double.parseDouble(CvPropertiesManager.getProperty("cvf.WWWLKeyIncrement.Percentage", "10"));

	    // Scale the window width by percentage
	    prevIncr = (winWidth * fraction) / 100.0 ;
	    // Caches the result for the next call. For example, a value of 400 with the default
	    // property "10" gives an increment of 40. A non-numeric property throws
	    // NumberFormatException.
	    xiPrev = xi ;
	    return prevIncr ;
	}else
	    return prevIncr ;
	}

	// If we reach here then returning zero as windowLevel Capable
	// is null.
	return 0.0;
    }

    /**
     * Returns the selected viewport from the SelectionCapable as JComponent.
     * <p>
     * Note: If a reference viewport is selected, the selected reference
     * viewport component is followed instead.
     * @return
     */
    protected JComponent getSelectedMainViewport() {
	if (cap_ == null) {
	    return null;
	}
	SelectionCapable selCap = (SelectionCapable) cap_
		.getCapable(SelectionCapable.class.getName());
	if (selCap == null) {
	    return ((cap_ instanceof XpViewport) ? (XpViewport) cap_ : null);
	} else {
	    JComponent comp = null;
	    do {
		comp = selCap.getViewportComponent(selCap
			.getComponentSelection());
		// At each level, a selected reference port overrides the normal component selection.
		if ((selCap instanceof XpViewport)
			&& (XpReferenceImageApp
				.isRefPortSelected((XpViewport) selCap))) {
		    int index = XpReferenceImageApp
			    .getSelectedRefPortIndex((XpViewport) selCap);
		    comp = selCap.getViewportComponent(index);
		}
		selCap = ((comp instanceof SelectionCapable) ? (SelectionCapable) comp
			: null);
	    } while ((comp != null) && (selCap != null));
	    return comp;
	}
    }

    /**
     * Return first found selected viewport matching the class
     * 
     * @see findViewportsByClass
     * 
     * @param c
     * @return first Viewport that matches class.
     */
    protected XpViewport findSelectedViewportByClass(Class c) {
	return (CvUtils.findSelectedViewportByClass(cap_, c));
    }

    /**
     * Returns all viewports matching a class in a viewport array
     * 
     * @see findSelectedViewportByClass
     * 
     * @param c
     * @return viewport components matching class
     */
    protected XpViewport[] findViewportsByClass(Class c) {
	if (cap_ == null) {
	    return null;
	}
	SelectionCapable selCap = (SelectionCapable) cap_
		.getCapable(SelectionCapable.class.getName());
	if (selCap == null) {
	    return ((c.isInstance(cap_) && (cap_ instanceof XpViewport)) ? new XpViewport[] { (XpViewport) cap_ }
		    : null);
	} else {
	    JComponent comp = null;
	    // The array is sized by the component count. Slots whose component does not match c stay
	    // null.
	    XpViewport[] comps = new XpViewport[selCap.getNumComponents()];
	    do {
		comp = selCap.getViewportComponent(selCap
			.getComponentSelection());
		// At the first level whose selected component matches c, every component of that level is
		// scanned, not only the selected one.
		if ((c.isInstance(comp) && (comp instanceof XpViewport))) {
		    comps = new XpViewport[selCap.getNumComponents()];
		    for (int i = 0; i < comps.length; i++) {
			comp = selCap.getViewportComponent(i);
			if ((c.isInstance(comp) && (comp instanceof XpViewport))) {
			    comps[i] = (XpViewport) comp;
			}
		    }
		    return comps;
		}

		selCap = ((comp instanceof SelectionCapable) ? (SelectionCapable) comp
			: null);
	    } while ((comp != null) && (selCap != null));
	    // If no level matched, falls back to cap_ itself when it is a viewport of class c.
	    return ((c.isInstance(cap_) && (cap_ instanceof XpViewport)) ? new XpViewport[] { (XpViewport) cap_ }
		    : null);
	}
    }

    /**
     * The modality of the currently selected viewport is returned
     * 
     * @return
     */
    protected String getCurrentModality() {
	if (cap_ == null) {
	    return null;
	} else {
	    return (CvUtils.getCurrentModality(cap_));
	}
    }

    protected ResourceBundle getResourceBundle() {
	return CvUtils.getResourceBundle();
    }

    protected void configure() {
	String namePrefix = getName();
	// Missing or empty keys yield null, and those nulls are stored as the action values.
	String strName = getI18NString(namePrefix + NAME_SUFFIX);
	String strShortName = getI18NString(namePrefix + SHORT_COMMAND_SUFFIX);
	String strActCmd = getI18NString(namePrefix + ACTION_COMMAND_SUFFIX);
	String strLongDesc = getI18NString(namePrefix
		+ LONG_DESCRIPTION_SUFFIX);
	String strCmdSntx = getI18NString(namePrefix + COMMAND_SYNTAX_SUFFIX);
	String strToolTip = getI18NString(namePrefix + TOOLTIP_SUFFIX);
	Icon icon = CvUtils.getIcon(getName() + ICON_SUFFIX);
	putValue(NAME, strName);
	putValue(SHORT_COMMAND, strShortName);
	putValue(ACTION_COMMAND_KEY, strActCmd);
	putValue(LONG_DESCRIPTION, strLongDesc);
	putValue(COMMAND_SYNTAX, strCmdSntx);
	putValue(SHORT_DESCRIPTION, strToolTip);
	// A null icon leaves any existing SMALL_ICON untouched.
	if (icon != null) {
	    putValue(SMALL_ICON, icon);
	}
    }

    protected String getI18NString(String s) {
	String istr = null;
	try {
	    istr = getResourceBundle().getString(s);
	    // An empty string is treated like a missing key, so callers only see null or text.
	    if (istr.equals("")) {
		istr = null;
	    }
	} catch (Exception e) {
	    // do nothing just return null
	}
	// Any lookup failure, including a missing key or bundle, is swallowed and gives null.
	return istr;
    }

    protected abstract String getName();

    protected void setName(String name) {
	putValue(NAME, name);
    }

    protected void setToolTip(String toolTip) {
	putValue(SHORT_DESCRIPTION, toolTip);
    }

    protected void setIcon(Icon icon) {
	putValue(SMALL_ICON, icon);
    }

    protected void setMenonicKey(int key) {
	putValue(MNEMONIC_KEY, new Integer(key));
    }

    protected void setActionCommand(String command) {
	putValue(ACTION_COMMAND_KEY, command);
    }

    protected void setSelected(boolean selected) {
	// This key string matches Swing's Action.SELECTED_KEY, so toggle buttons bound to the action
	// follow it.
	putValue(SELECTED_KEY, new Boolean(selected));
    }

    protected void setShortCommand(String shortCmd) {
	putValue(SHORT_COMMAND, shortCmd);
    }

    protected void setCommandSyntax(String cmdSyntax) {
	putValue(COMMAND_SYNTAX, cmdSyntax);
    }

    protected void setDescription(String desc) {
	putValue(LONG_DESCRIPTION, desc);
    }
}
