/*
 * Models one named screen, a layout plus an ordered array of ports, built either from
 * "screen.<name>.*" properties or from given values, and draws it into an XPscreen. The property
 * constructor uses a layout generator shared by all instances, registers the screen's datasets
 * with the app's DataContext, parses the layout, and resolves each port name through a shared map.
 * Ports not yet in the map are loaded with a PortLoaderBase and stored there. display() clears the
 * target and adds ports in order, restoreLayout() returns to the construction-time layout and
 * ports, and dispose() releases 3D viewports and listeners.
 */
package com.ge.med.cse.cvf.screenbuilder;

import com.ge.med.cse.cvf.appframework.ContextProvider;
import com.ge.med.cse.cvf.appframework.DataContext;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.idc.SelectionCapable;
import com.ge.med.terra.jami.j3d.T3DViewport;
import com.ge.med.terra.xpv.base.XPscreen;
import com.ge.med.terra.xpv.base.XPscreenLayout;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.JComponent;

public class VScreen {

    // screen properties 
    public static final String DISPLAY_NAME_PROP = ".displayName";
    public static final String SCREEN_PROP = "screen.";
    public static final String PORTS_PROP = ".ports";
    public static final String LAYOUT_PROP = ".layout";
    public static final String CUSTOM = ".custom";

    // attribute for Screen element in  app-data config 
    private static final String SCREENS =  "screens";
    private static final String LAYOUT_GENERATOR = ".layoutGenerator";
    private static final String COMMA = ",";
    private static final String DATASETS = ".datasets";

    /**
     * Static, so it is built by the first property-based VScreen and reused by later ones until
     * some dispose() clears it.
     */
    private static LayoutGenerator lg = null;

    private final String name;
    private String displayName;
    /**
     * origLayout and origPorts stay fixed; layout and ports are what display() draws and
     * restoreLayout() resets.
     */
    private final XPscreenLayout origLayout;
    private XPscreenLayout layout = null;
    private final JComponent[] origPorts;
    private JComponent[] ports = null;
    private  PropertyChangeSupport pcs = new PropertyChangeSupport(this);

    public VScreen(String name, Properties prop, Hashtable<String, JComponent> portMap)  throws InstantiationException, ClassNotFoundException, IllegalAccessException {

        this.name = name;
        if (lg == null) {

            String lgClassName = prop.getProperty(SCREENS + LAYOUT_GENERATOR);
            if ( lgClassName != null) {
                // Created reflectively through its no-argument constructor; a class that is not a
                // LayoutGenerator fails with ClassCastException.
                Class lc = CvUtils.getClass(lgClassName);
                lg = (LayoutGenerator) lc.newInstance();
            } else {

                lgClassName = prop.getProperty(SCREENS + LAYOUT_GENERATOR);
                if ( lgClassName != null) {
                    Class lc = CvUtils.getClass(lgClassName);
                    lg = (LayoutGenerator) lc.newInstance();
                } else {
                    lg = new LayoutGenerator();
                }
            }
        }

        String datasets = prop.getProperty(SCREEN_PROP + name + DATASETS);

        // The datasets key must be present, since a null string makes the StringTokenizer
        // constructor throw NullPointerException; an empty value adds no datasets.
        StringTokenizer tokenizer = new StringTokenizer(datasets,COMMA);

        // Uses the value ScreenLoader copied into the properties, falling back to the JVM system
        // property.
        String appId = prop.getProperty("APP_IDENTIFIER");

        if (appId == null) {
            appId = System.getProperty("APP_IDENTIFIER");
        }
        DataContext dataContext = ContextProvider.getDataContext(appId);

        // StringTokenizer skips empty tokens, so "ds1,,ds2" registers two datasets, as "ds1,ds2"
        // does.
        while(tokenizer.hasMoreTokens()){
            dataContext.addDatasetForScreen(name, tokenizer.nextToken());
        }


        // May stay null when no display name is configured.
        this.displayName = prop.getProperty( SCREEN_PROP + name + DISPLAY_NAME_PROP );

        if ( displayName == null ) {
            this.displayName = prop.getProperty( SCREEN_PROP + name + DISPLAY_NAME_PROP );
        }
        String layoutStr = prop.getProperty( SCREEN_PROP + name + LAYOUT_PROP);
        if (layoutStr == null) {
            layoutStr = prop.getProperty( SCREEN_PROP + name + LAYOUT_PROP);
            // A layout is required; without it construction fails with InstantiationException.
            if ( layoutStr == null ) {
                throw new InstantiationException("Screen "+name+" has no layout in the property file");
            }
        }

        origLayout = lg.build(layoutStr);
        layout = origLayout;

        String portNames = prop.getProperty( SCREEN_PROP + name + PORTS_PROP );
        if ( portNames == null ) {
            portNames = prop.getProperty( SCREEN_PROP + name + PORTS_PROP );

            if ( portNames == null ) {
                throw new InstantiationException( "Screen " + name + " has no defined ports in the property file" );
            }
        }

        // Empty entries become placeholder ports, but split drops trailing empties: "a,,b" gives
        // three ports with an empty middle one, while "a,b," gives two.
        String[] names = portNames.split(",");
        origPorts = new JComponent[names.length];

        for ( int i=0; i<names.length; ++i ) {

            JComponent comp;

            // an empty name or "Empty" stands for a placeholder port
            if ( names[i].length()==0 || names[i].equalsIgnoreCase("Empty") ) {
                comp = new XPscreen.EmptyPort();
            } else {
                comp = portMap.get( names[i] );
            }

            if ( comp == null ) {

                // A port missing from the map is loaded by the class named in "<port>.loader", or
                // by HelperPortLoader when none is set, and then stored in the map for later
                // screens.
                String loaderName = prop.getProperty(names[i]+".loader");
                final PortLoaderBase pl;

                if ( loaderName == null ) {
                    pl = new HelperPortLoader();
                } else {
                    Class lc = CvUtils.getClass(loaderName);
                    pl = (PortLoaderBase)lc.newInstance();
                }

                comp = pl.loadPort( names[i], prop );
                portMap.put( names[ i ], comp );
            }

            origPorts[i] = comp;
        }
        ports = origPorts;
    }

    /**
     * Builds a screen without properties; the layout is both current and original, the port array
     * is copied, and null ports make display() add none.
     */
    public VScreen( String name, String displayName, XPscreenLayout screenLayout, JComponent[] ports ) {
        this.name = name;
        this.displayName =  displayName;
        this.layout = screenLayout;
        this.origLayout = screenLayout;

        if ( ports != null ) {
            this.origPorts  = this.ports = Arrays.copyOf( ports, ports.length );
        } else {
            this.ports = null;
            this.origPorts = null;
        }
    }

    /**
     * Clears the target, names it after this screen, sets the layout when non-null and adds each
     * port at its index.
     */
    public void display(XPscreen xpscrn) {

        xpscrn.clearScreen();
        xpscrn.setName(name);

        if ( layout!= null ) {
            xpscrn.setLayout(layout);
        }

        for ( int i = 0; ports != null  && i < ports.length; ++i) {
            xpscrn.addPort(ports[i], i);
        }

        // With one port the selected number goes to -1 and then to 0, so it always takes another
        // value before settling on the first port.
        if (ports!=null && ports.length==1) xpscrn.setSelectedPortNumber(-1);
        xpscrn.setSelectedPortNumber(0);
        
        // If the first port supports selection, its own component selection is also set to 0.
        if(ports!=null && ports.length>=1) {
        	if(ports[0] != null && (ports[0] instanceof SelectionCapable)){
	        	 SelectionCapable portSelection = (SelectionCapable)ports[0];
	        	 portSelection.setComponentSelection(0);
        	}
        }
        
        xpscrn.updateSelection();
    }

    /**
     * Resets the layout and ports display() uses to those fixed at construction; the full-screen
     * listener calls this before redrawing.
     */
    public void restoreLayout() {
        layout = origLayout;
        ports = origPorts;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;

    }

    public XPscreenLayout getOriginalLayout() {
        return origLayout;
    }

    public XPscreenLayout getLayout () {
        return layout;
    }

    /**
     * Returns the internal array, not a copy.
     */
    public JComponent[] getPorts() {
        return ports;
    }

    /**
     * Gives null when the screen has no displayName key.
     */
    public static String getScreenDisplayName(Properties props, String vscreenName) {
        return props.getProperty( SCREEN_PROP + vscreenName  + DISPLAY_NAME_PROP );
    }

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(propertyName, listener);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(propertyName, listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(listener);
    }

    /**
     * Disposes 3D viewports among the current ports; these may be the same instances other screens
     * hold, since ports come from the shared map.
     */
    public void dispose() {

        for(int i = 0; (ports != null) && (i < ports.length); i++){
        	if(ports[i] instanceof T3DViewport){
        		((T3DViewport)ports[i]).dispose();
        	}
        }

        // Clears the shared generator, so the next property-built VScreen reads its class from the
        // properties again.
        lg = null;
        displayName = null;
        layout = null;
        ports = null;

        PropertyChangeListener[] lsnrs = pcs.getPropertyChangeListeners();

        for(int i=0, n = lsnrs.length; i < n; i++ ){
        	pcs.removePropertyChangeListener(lsnrs[i]);
        }

        pcs = null;
    }
}
