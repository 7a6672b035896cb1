/*
 * Loads named screens from a Properties configuration when they are first shown and shows one at a
 * time on a single XPscreen, and also switches the selected port in and out of full screen. The
 * constructor reads the comma-separated "screens" list. showScreen(String) builds a VScreen
 * against one shared port map, and showScreen(VScreen) draws it and fires SCREEN_DISPLAYED.
 * Full-screen changes travel as FULL_SCREEN_PROP events on the XPscreen itself: setFullScreenMode
 * fires them and fullScreenListener handles them, saving and restoring the selected port. After
 * dispose the loader's fields are null, so it cannot be used again.
 */
package com.ge.med.cse.cvf.screenbuilder;

import com.ge.med.cse.cvf.j3d.J3DPortLinkingManager;
import com.ge.med.terra.jami.XpViewport;
import com.ge.med.terra.xpv.base.XPscreen;
import com.ge.med.terra.xpv.base.XPscreenLayout;

import java.awt.Container;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.JComponent;

public class ScreenLoader { 

    //screen event
    public static final String SCREEN_DISPLAYED = "ScreenDisplayed";
    /**
     * Fired on the XPscreen, not on propMgr, so listeners for it must register on the screen.
     */
    public static final String FULL_SCREEN_PROP = "FullScreenChanged";
    public static final String SCREEN_ADDED = "SCREEN_ADDED";
    public static final String SCREEN_REMOVED = "SCREEN_REMOVED";
    public static final String INPUT_SCREEN_ADDED = "INPUT_SCREEN_ADDED";
    public static final String INPUT_SCREEN_REMOVED = "INPUT_SCREEN_REMOVED";

    // screens property name. should match with the one used at its creation
    public static final String SCREENS = "screens";

    // fullscreen handling
    private final FullScreenPortState originalPortState = new FullScreenPortState();

    /**
     * The one XPscreen that every VScreen from this loader is drawn into.
     */
    protected XPscreen scrn;
    protected Properties prop;
    /**
     * Filled in the constructor in configured order and spelling; entries are not trimmed, so "a,
     * b" yields " b".
     */
    protected String[] vscreenNames;
    private String appIdentifier;

    /**
     * Every put and remove notifies listeners: add passes the new screen, remove passes the
     * removed one (null if the key was absent). clear() is not overridden and fires nothing.
     */
    protected Hashtable<String, VScreen> vscreens = new Hashtable<String, VScreen>() {
        @Override
        public synchronized  VScreen put(String key, VScreen value) {
            VScreen screen = super.put(key, value);
            propMgr.firePropertyChange(SCREEN_ADDED, null, value);
            return screen;
        }
        @Override
        public synchronized VScreen remove(Object key) {
            VScreen screen = super.remove(key);
            propMgr.firePropertyChange(SCREEN_REMOVED, null, screen);
            return screen;
        }
    };

    /**
     * Shared with every VScreen built here and keyed by port name, so a port that several screens
     * list is created once and reused.
     */
    protected Hashtable<String, JComponent> ports = new Hashtable<>(20);
    protected VScreen currentScreen = null;
    protected PropertyChangeSupport propMgr = new PropertyChangeSupport(this);
    private boolean fullScreenMode = false;
    private J3DPortLinkingManager linkportmgr = null;

    /**
     * Throws InstantiationException when the "screens" property is missing; the XPscreen's
     * APP_IDENTIFIER client property is copied into prop so VScreen can find its data context.
     */
    public ScreenLoader(XPscreen scrn, Properties prop) throws InstantiationException, IllegalAccessException, ClassNotFoundException  {

        this.scrn = scrn;
        this.prop = prop;
        this.appIdentifier = (String)scrn.getClientProperty("APP_IDENTIFIER");

        if (appIdentifier != null) {
            this.prop.setProperty("APP_IDENTIFIER", appIdentifier);
        }

        String screens = prop.getProperty(SCREENS);
        if (screens == null) {
            throw new  InstantiationException("no screens defined in property file");
        }

        vscreenNames = screens.split(",");
        // Registered by property name, which dispose must match to unregister it.
        scrn.addPropertyChangeListener(FULL_SCREEN_PROP, fullScreenListener);
    }

    /**
     * On "true", with a current screen and not already full screen, saves the selected port and
     * index, clears the XPscreen and shows only that port in a 1x1 layout. On any other value
     * while in full screen, redraws the current screen from its original layout and ports, then
     * restores the saved index.
     */
    PropertyChangeListener fullScreenListener = new PropertyChangeListener() {

        @Override
        public void propertyChange( PropertyChangeEvent evt ) {

            // setFullScreenMode passes a boxed Boolean, so toString() yields "true" or "false".
            if (evt.getNewValue().toString().equals("true"))  {
                if ( !fullScreenMode &&  currentScreen != null) {

                    // remember current state
                    originalPortState.port = scrn.getSelectedPort();
                    originalPortState.selectionIndex = scrn.getSelectedPortNumber();

                    scrn.clearScreen();
                    scrn.setLayout(XPscreenLayout.layout1x1());
                    scrn.addPort(originalPortState.port, 0);
                    scrn.setSelectedPortNumber(0);
                    scrn.updateSelection();
                    fullScreenMode = true;

                }
            } else {
                if (fullScreenMode) {

                    currentScreen.restoreLayout();
                    currentScreen.display(scrn);

                    // restore the previous selection state
                    scrn.setSelectedPortNumber(originalPortState.selectionIndex);
                    scrn.updateSelection();

                    // Ports were pulled off the XPscreen while in full screen, so each is
                    // revalidated, and viewports also refresh their contents.
                    for ( JComponent comp : currentScreen.getPorts() ) {
                        if ( comp instanceof XpViewport ) {
                            ((XpViewport)comp).refreshContents();
                        }
                        comp.revalidate();
                    }

                    fullScreenMode = false;
                }
            }
        }
    };

    /**
     * A screen not yet built is created for each configured name matching case-insensitively and
     * stored under the configured spelling. An unknown name leaves get() returning null, which the
     * other overload rejects.
     */
    public void showScreen(String name) throws InstantiationException, IllegalAccessException, ClassNotFoundException {

        if (!vscreens.containsKey(name)) {
            for (int i = 0; i < vscreenNames.length; i++) {
                if (name.equalsIgnoreCase(vscreenNames[i])) {
                    vscreens.put(vscreenNames[i], new VScreen(vscreenNames[i], prop, ports));
                }
            }
        }
        showScreen(vscreens.get(name));
    }


    /**
     * Does nothing if the screen is already current. Otherwise it fires SCREEN_DISPLAYED with the
     * old name, or "" when there was none, and the new name.
     */
    public void showScreen(VScreen screen) throws  ClassNotFoundException {

        if (screen == null)  {
            throw new IllegalArgumentException("Screen does not exist");
        }

        if (screen != currentScreen) {

            if (fullScreenMode) {
                // Must run before currentScreen changes, because the listener redraws
                // currentScreen when leaving full screen.
                setFullScreenMode(false, scrn);
            }

            VScreen oldScreen = currentScreen;
            currentScreen = screen;

            if (linkportmgr == null) {
                // Fetched once and told about this loader on first display.
                linkportmgr = J3DPortLinkingManager.getInstance();
                linkportmgr.setScreenLoader( this );
            }

            // Links are off while ports are placed and permanent links are turned back on
            // afterwards; ordinary port links stay off after a switch.
            linkportmgr.setPortsLinked(false);
            linkportmgr.setPermanentPortsLinked(false);

            currentScreen.display( scrn );

            linkportmgr.setPermanentPortsLinked(true);
            propMgr.firePropertyChange(ScreenLoader.SCREEN_DISPLAYED,  (oldScreen != null ? oldScreen.getName() : ""), screen.getName());
        }
    }

    /**
     * If no screen was shown, old and new values are both "", and PropertyChangeSupport skips
     * events whose old and new values are equal, so nothing fires.
     */
    public void clearScreen() {

        if (fullScreenMode) {
            setFullScreenMode(false, scrn);
        }

        VScreen oldScreen = currentScreen;
        currentScreen = null;
        scrn.clearScreen();
        scrn.setName("");
        propMgr.firePropertyChange(ScreenLoader.SCREEN_DISPLAYED, (oldScreen != null ? oldScreen.getName() : ""), "");
    }

    /**
     * Returns the internal array itself, so callers' changes alter this loader's list.
     */
    public String[] getScreenDisplayNames() {
        return vscreenNames;
    }

    public String getScreenDisplayName(String name) {
        return VScreen.getScreenDisplayName(prop, name);
    }

    /**
     * Finds only screens already built, for example by showScreen; configured but never-shown
     * names throw.
     */
    public VScreen getScreen(String name) {

        VScreen vscr = vscreens.get(name);
        if (vscr == null) {
            throw new IllegalArgumentException("Screen [" + name + "] does not exists");
        }

        return vscr;
    }

    public VScreen getVScreen() {
        return currentScreen;
    }

    public Collection<VScreen> getScreens() {
        return vscreens.values(); 
    }

    public XPscreen getScreen() {
        return scrn;
    }

    /**
     * Climbs from the selected port to its nearest XPscreen ancestor; gives null if there is none.
     */
    public XPscreen getSelectedXPscreen() {
        return getComponentScreen(scrn.getSelectedPort());
    }

    public Icon getScreenIcon(String name) {

        VScreen vscr = vscreens.get(name);
        if (vscr == null) {
            throw new IllegalArgumentException("Screen [" + name + "] does not exists");
        }

        // The original layout serves as the screen's icon.
        return vscr.getOriginalLayout();
    }

    /**
     * Old value is the negation of the new one, so the event always fires; every loader listening
     * on that XPscreen reacts.
     */
    public static void setFullScreenMode(boolean fullscreen, XPscreen screen) {
        screen.firePropertyChange(ScreenLoader.FULL_SCREEN_PROP, !fullscreen, fullscreen);
    }

    public XPscreen getComponentScreen(JComponent comp) {

        Container cont =  comp.getParent();
        while ( cont != null &&  !(cont instanceof XPscreen)) {
            cont = cont.getParent();
        }
        return (XPscreen)cont;
    }

    public boolean isFullScreenMode() {
        return fullScreenMode;
    }

    /**
     * Compares case-insensitively against built screens only.
     */
    public boolean isDisplayNamePresent(String displayName) {

        for(Iterator<VScreen> itr = vscreens.values().iterator(); itr.hasNext();) {

            if (itr.next().getDisplayName().equalsIgnoreCase(displayName)) {
                return true; 
            }
        }
        return false;
    }


    /**
     * Fires SCREEN_REMOVED through the map override but does not take the screen off the display
     * if it is current.
     */
    public void removeScreen(VScreen screen) {
		vscreens.remove(screen.getName());
	}

    public void addPropertyChangeListener(String prop, PropertyChangeListener l) {
        propMgr.addPropertyChangeListener( prop, l );
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        propMgr.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(String prop, PropertyChangeListener l) {
        propMgr.removePropertyChangeListener( prop, l );
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        propMgr.removePropertyChangeListener(l);
    }

    public void dispose(){
    	// Runs first, while scrn and propMgr are still set, so leaving full screen and the final
    	// SCREEN_DISPLAYED still work.
    	clearScreen();

        final Iterator iterator = getScreens().iterator();
    	while(iterator.hasNext()){
    		final VScreen vscreen = (VScreen)iterator.next();
    		vscreen.dispose();
    	}

        // clear() fires no SCREEN_REMOVED events.
        vscreens.clear();
        vscreens = null;

        ports.clear();
        ports = null;

        originalPortState.dispose();

        // registered under the property name, so it must be removed the same way
        scrn.removePropertyChangeListener(FULL_SCREEN_PROP, fullScreenListener);
        scrn = null;

        fullScreenMode = false;
        prop.clear();
        prop = null;
        vscreenNames = null;
        currentScreen = null;

        // Named listeners come back as PropertyChangeListenerProxy entries, which
        // removePropertyChangeListener unwraps, so this removes all of them.
        PropertyChangeListener[] lsnrs = propMgr.getPropertyChangeListeners();
        for(int i=0, n=lsnrs.length; i < n; i++){
        	propMgr.removePropertyChangeListener(lsnrs[i]);
        }
        propMgr = null;

   	}

    /**
     * Holds the port and selection index saved on entering full screen, which are read back on
     * leaving it.
     */
    private static class FullScreenPortState {
        Dimension gridSize = null;
        int selectionIndex = 0;
        JComponent port = null;

        public void dispose(){
        	gridSize = null;
        	selectionIndex = 0;
        	port = null;
        }
    }
 }
