/*
 * Builds the application's main screen and control area from configured class names, binds
 * control-area plugins to the screen, and wires configured keyboard actions onto both. The static
 * block runs at class loading, before any instance exists, and copies the selection manager and
 * swing tooltip settings into the framework properties. The constructor creates screen and control
 * area and, when plugins load eagerly, adds each plugin's class name to the ControlAreas property;
 * init then pushes all properties into screen and control area, binds them, picks the default
 * application and registers keystrokes. The command shell and user message UI are built lazily on
 * first request, and dispose tears down shell, layout helper, text pages, image loader, screen and
 * plugins.
 */
package com.ge.med.cse.cvf.base;

import com.ge.med.cse.cvf.commands.TclShell;
import com.ge.med.cse.cvf.log.SimpleUsrMsgUI;
import com.ge.med.cse.cvf.log.UserMsgUI;
import com.ge.med.cse.cvf.plugins.CvPlugInManager;
import com.ge.med.cse.cvf.plugins.CvPlugin;
import com.ge.med.cse.cvf.textpage.TextPageManager;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.cse.cvf.util.ScreenLayoutHelper;
import com.ge.med.terra.jami.XpPropertiesManager;
import com.ge.med.terra.xpv.base.CapableListener;
import com.ge.med.terra.xpv.base.PlasmaControl;
import com.ge.med.terra.xpv.base.XPcontrolArea;
import com.ge.med.terra.xpv.base.XPscreen;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * This class is basically responsible for creating the inital screen for
 * application. It will create all the must have components for the application,
 * i.e. screen , control area , user message component, tcl shell.
 */
public class XPVApp {

    /**
     * Class name comes from the "XPControlArea" property; init later binds it to the screen with
     * setScreen.
     */
    private XPcontrolArea ctrl;

    private XPscreen screen;

    private TclShell commandLine;

    private UserMsgUI userMessage;

    /**
     * The plain key holds the number of keyboard actions, and keys "KeyBoardAction.0",
     * "KeyBoardAction.1" and so on hold one entry each.
     */
    public final static String KEYBOARDACTION = "KeyBoardAction";

    /**
     * Paired "TID=... begin/end" messages bracket each stage of init and of shell creation.
     */
    Logger logger = Logger.getLogger(this.getClass().getName());

    static {
        // When the Cv property is absent, the given default is copied, so the framework always
        // receives a value for these two keys.
        XpPropertiesManager.setProperty("jami.selectionmanager", CvPropertiesManager.getProperty(
                "jami.selectionmanager", "com.ge.med.cse.cvf.base.CVSelectionManager"));
        XpPropertiesManager.setProperty("jami.annotation.swingtooltips", CvPropertiesManager.getProperty(
                "jami.annotation.swingtooltips", "false"));

    }

    public XPVApp() {

        // Screen class comes from the "XPScreen" property, default BaseScreen; it is handed to the
        // image loader before the control area is created.
        screen = (XPscreen) CvUtils.createInstance(CvPropertiesManager.getProperty("XPScreen",
                BaseScreen.class.getName()));
        CvImageLoader.getInstance().setScreen(screen);
        ctrl = (XPcontrolArea) CvUtils.createInstance(CvPropertiesManager.getProperty("XPControlArea",
                XPcontrolArea.class.getName()));

        // When plugin loading is off, the ControlAreas property is left as configured.
        boolean loadPlugins = CvUtils.isPluginLoad();

        if (loadPlugins) {
			// creating the plugin manager instance
			CvPlugInManager.getInstace().getPlugins();
			
			// Boolean.parseBoolean returns false for a null string, so an absent property means
			// plugins are loaded here, eagerly.
			boolean isOnDemanPluginLoad = Boolean.parseBoolean(CvPropertiesManager
					.getProperty("cvf.plugin.OnDemandPluginLoad"));
			if (!isOnDemanPluginLoad) {
				// get all the ControlArea extensions
				String[] allPlugin = CvPlugInManager.getInstace().getPluginNameForExtension("ControlArea");

                // load all the plugins here
                if (allPlugin != null && allPlugin.length > 0) {

                    // Each plugin is appended in the order returned for the "ControlArea"
                    // extension.
                    int size = allPlugin.length;
                    for (int i = 0; i < size; i++) {
                        String plugin = allPlugin[i];
                        // Each plugin is bound to the screen and its class name is appended to
                        // the "ControlAreas" property.
                        String area = CvPropertiesManager.getProperty("ControlAreas");

                        // A null instance leaves the area string unchanged, though it is still
                        // written back.
                        CvPlugin pluginInst = CvPlugInManager.getInstace().getPluginInstance(plugin);
                        if (pluginInst != null) {
                            pluginInst.setCapable(screen);
                            area = area + "," + pluginInst.getClass().getName();
                        }

                        // Written back on every pass so the next pass reads the grown list; with
                        // ControlAreas "A" and plugins P1, P2 the result is "A,<P1 class>,<P2
                        // class>".
                        CvPropertiesManager.setProperty("ControlAreas", area);
                    }
                }
            }
        }
	}

    public void init() {

		// initialized becomes true only at the end of a successful try, so after an exception a
		// later call runs every step again.
		if (initialized) {
			return;
		}
        try {
            logger.log(Level.INFO, "TID=ScreenSetProperties begin, creating control panel");
            screen.setProperties(CvPropertiesManager.getProperties());
            // The layout helper is bound only when EnableScreenLayoutLogic is "true"; by default
            // it is not.
            if (Boolean.valueOf(CvPropertiesManager.getProperty("EnableScreenLayoutLogic", "false"))) {
                ScreenLayoutHelper.getInstance().setScreen(screen);
            }
            logger.log(Level.INFO, "TID=ScreenSetProperties end, creating control panel");
            logger.log(Level.INFO, "TID=CreateControlPanel begin, creating control panel");

            //set properties before setscreen
            ctrl.setProperties(CvPropertiesManager.getProperties());
            logger.log(Level.INFO, "TID=CreateControlPanel end, creating control panel");
            logger.log(Level.INFO, "TID=CASetScreen begin, creating control panel");
            ctrl.setScreen(screen);
            logger.log(Level.INFO, "TID=CASetScreen end, creating control panel");

            // An empty property splits into one empty element, so the selector is touched only
            // when two or more areas are listed, such as "A,B", giving 2.
            String[] capanels = CvPropertiesManager.getProperty("ControlAreas", "").split(",");

            if (capanels.length > 1) {
                if (getControlArea().getSelector() != null) {
                    getControlArea().getSelector().setSelectedApplication(
                            CvPropertiesManager.getProperty("DefaultApp", "2DReview"));
                }
            }

            logger.log(Level.INFO, "TID=KBConfig begin, creating control panel");
            // Runs after ctrl.setScreen, so actions bound to the control area and screen see the
            // bound pair.
            configureKeyBoardAction();
            logger.log(Level.INFO, "TID=KBConfig end, creating control panel");

            initialized = true;
        } catch (Exception e) {
            // Any failure is printed and swallowed; init returns normally with initialized still
            // false.
            e.printStackTrace();
        }
    }

    /**
     * Adds a keystroke to the specified component of the XPScreen using the
     * defined action. A ketstoke is a combination of the keys that should be
     * pressed for the action to be performed. Keystrokes with the same keys can
     * have different actions when the componets are different.
     * Each entry is read as component,action class,keystroke[,input policy].
     */
    public void configureKeyBoardAction() {

		// Default "0" registers nothing; a count of 2 reads entries KeyBoardAction.0 and
		// KeyBoardAction.1.
		int kbActionCount = Integer.parseInt(CvPropertiesManager.getProperty(KEYBOARDACTION, "0"));
		for (int i = 0; i < kbActionCount; i++) {
			String[] keyBoardActions = CvPropertiesManager.getProperty(KEYBOARDACTION + "." + i).split(",");
            String strCompToAdd = keyBoardActions[0];
            Action action = (Action)CvUtils.createInstance(keyBoardActions[1]);
            // The action's NAME, or else its class name, is the key joining InputMap and
            // ActionMap, so two actions with the same name on one component overwrite each other's
            // ActionMap entry.
            String strActionName = (action.getValue(Action.NAME) != null) ? action.getValue(Action.NAME).toString() : action.getClass().getName();
            KeyStroke ks = KeyStroke.getKeyStroke(keyBoardActions[2]);
            // The fourth field is a JComponent condition number: 0 WHEN_FOCUSED, 1
            // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, 2 WHEN_IN_FOCUSED_WINDOW.
            int inputPolicy;
            // The fourth field is parsed when present; entries without it fall back to
            // WHEN_IN_FOCUSED_WINDOW.
            inputPolicy = (keyBoardActions.length > 3) ? Integer.parseInt(keyBoardActions[3]) : (JComponent.WHEN_IN_FOCUSED_WINDOW);
            // Component names match case-insensitively; any other name binds no key, yet the
            // action still gets the screen or control-area hooks below.
            if (strCompToAdd.equalsIgnoreCase("XPScreen")) {
                getScreen().getInputMap(inputPolicy).put(ks, strActionName);
                getScreen().getActionMap().put(strActionName, action);
            } else if (strCompToAdd.equalsIgnoreCase("XPControlArea")) {
                getControlArea().getInputMap(inputPolicy).put(ks, strActionName);
                getControlArea().getActionMap().put(strActionName, action);
            }
            if (action instanceof PlasmaControl) {
                ((PlasmaControl) action).setCapable(getScreen());
            }

            // i want to set the control area to the control listener so added
            // the conditions
            if (action instanceof CapableListener) {
                ((CapableListener) action).setControlArea(ctrl);
            }
        }
    }

    public XPcontrolArea getControlArea() {
        return ctrl;
    }

    public XPscreen getScreen() {
        return screen;
    }

    /**
     * Class comes from the "UserMsg" property; if loading or instantiating it fails, a
     * SimpleUsrMsgUI is used and kept.
     */
    public UserMsgUI getUserMessageUI() {

        if (userMessage == null) {
            try {
                String name = CvPropertiesManager.getProperty("UserMsg", SimpleUsrMsgUI.class.getName());
                userMessage = ((UserMsgUI)CvUtils.getClass(name).newInstance());
            } catch (Exception e) {
                userMessage = new SimpleUsrMsgUI();
                e.printStackTrace();
            }
        }
        return userMessage;
    }

    /**
     * Built on first request and bound to the same control area and screen as the rest of the app.
     */
    public TclShell getCommandLine() {

        if (commandLine == null) {
            logger.log(Level.INFO, "TID=CreateTCLShell begin, creating and showing tcl frame");
            commandLine = new TclShell();
            commandLine.setControlArea(getControlArea());
            commandLine.setScreen(getScreen());
            logger.log(Level.INFO, "TID=CreateTCLShell end, creating and showing tcl frame");
        }
        return commandLine;
    }
    
    public JFrame getControlFrame() {
		// getWindowAncestor is null until the component sits in a window; the new frame is not
		// shown, and once the component is in it, later calls find this same frame.
		JFrame frm = ((JFrame) SwingUtilities.getWindowAncestor(getControlArea()));
		if (frm == null) {
			frm = new JFrame();
			frm.getContentPane().add(getControlArea());
		}
		return frm;
	}
    
    /**
     * Same as for the control area: an unshown frame is created only while the screen has no
     * window ancestor.
     */
    public JFrame getScreenFrame() {
		JFrame frm = ((JFrame) SwingUtilities.getWindowAncestor(getScreen()));
		if (frm == null) {
			frm = new JFrame();
			frm.getContentPane().add(getScreen());
		}
		return frm;
	}

	/**
	 * Guards init against repeating its setup.
	 */
	private boolean initialized = false;
	
    public void dispose() {

        // getCommandLine builds a shell if none was requested yet, so a shell always exists here
        // to dispose.
        getCommandLine().dispose();
        ScreenLayoutHelper.getInstance().removeAll();
        TextPageManager.getInstance().dispose();
        CvImageLoader.getInstance().dispose();

        // A BaseScreen gets its own dispose; any other screen is only cleared.
        if (getScreen() instanceof BaseScreen) {
            ((BaseScreen) getScreen()).dispose();
        } else {
            getScreen().clearScreen();
        }
        CvPlugInManager.getInstace().removeAllPlugins();
    }

}
