package com.ge.med.cse.apps.cdviewer.lnf;

import com.ge.med.cse.cvf.laf.LookAndFeelFactory;
import com.ge.med.cse.cvf.util.CvPropertiesManager;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JMenuBar;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.MenuBarUI;
import javax.swing.plaf.SliderUI;
import javax.swing.plaf.TableUI;
import javax.swing.plaf.basic.BasicTextAreaUI;
import javax.swing.plaf.basic.BasicToolBarUI;
import javax.swing.plaf.basic.BasicTreeUI;

/**
 * Static helpers that install a Look-and-Feel, load the property file matching it, and attach
 * per-component UI delegates named by class keys.
 */
public class LookAndFeelUtil {

	private static String DEFAULT_PROP_FILE = "Default_LNFProps.properties";
	private static String LNFNAMELOOKUP_FILE = "LNFNameLookUp.properties";
	private static String DEFAULT_LNF_NAME = "defaultLNF";
	
	
	/**
	 * Sets up a Look-and-Feel either by a user-defined or default Look-and-Feel class.
	 */
	public static final void setupLAF()
	{
		System.err.println("LAF set up ....");
		
		// first, apply the default
		String defaultLaf = System.getProperty("swing.defaultlaf");
		// The system property swing.defaultlaf takes precedence; the viewer's own
		// MediaViewer.lookandfeel setting is read only when it is absent.
		String lookAndFeel =  defaultLaf;
		if ( defaultLaf == null )
		{
			lookAndFeel = CvPropertiesManager.getProperty("MediaViewer.lookandfeel");
			System.err.println("Look and Feel set to IUNGO HDx");
		}
		// A null name or a failed setup leaves the current Look-and-Feel in place, and the
		// property file below is still chosen from whatever UIManager reports.
		if ( lookAndFeel != null && LookAndFeelFactory.setupLAFclass(lookAndFeel))
		{
			System.err.println("Look and Feel set to " + lookAndFeel );
		}
		
		/**** load prop file with name of current lnf  ****/
		//get properties  file name
		String LnFFilePropName = getPropFileName();
		if (null != LnFFilePropName) {
			//load matching properties
			InputStream in  = null;
			try {
				in = LookAndFeelUtil.class.getResourceAsStream(LnFFilePropName);
				// If the resource is missing the stream is null and is passed on as is; any
				// exception from either load is printed and setup continues.
				LookAndFeelFactory.loadPropertyValues(in);
				LookAndFeelFactory.loadAndPopulate_LNFExtPropFile_Properties();
				
			} catch (Exception e) {
				e.printStackTrace();
			} finally {

				// cleanup our stream
					try {
						if (in != null) {
							in.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}

			
			}
		}
	}
	
	
	/**
	 * Applies a component CSS class specified in the Look-and-Feel properties file. 
	 * 
	 */
	public static void apply_LnF_CSS_onComp (JComponent comp, String css_class) {

			// A property with no value leaves the component's css_class client property untouched
			// rather than clearing it.
			String css_class_value = LookAndFeelFactory.getPropertyValue(css_class);
			if (css_class_value != null) {
				comp.putClientProperty("css_class", css_class_value);
			}
	}

	
	public static void set_LnF_UI_onTree(JTree comp, String hdx_class) {

		// The cast below assumes the resolved class builds a BasicTreeUI; any other UI type fails
		// with ClassCastException at the cast, not here.
		ComponentUI uiClass = get_LnF_UI_class ( comp, hdx_class );

		if ( uiClass != null)
		{
			// now assign it
			BasicTreeUI treeUI = (BasicTreeUI) uiClass;
			comp.setUI(treeUI);
		}
	}
	
	
	public static void set_LnF_UI_onLicense(JTextArea comp, String hdx_class) {

		// The resolved class must build a BasicTextAreaUI or the cast below throws
		// ClassCastException.
		ComponentUI uiClass = get_LnF_UI_class ( comp, hdx_class );

		if ( uiClass != null)
		{
			// now assign it
			BasicTextAreaUI licUI = (BasicTextAreaUI) uiClass;
			comp.setUI(licUI);
		}
	}

	public static void set_LnF_UI_onToolbar(JToolBar comp, String hdx_class) {

		// The resolved class must build a BasicToolBarUI or the cast below throws
		// ClassCastException.
		ComponentUI uiClass = get_LnF_UI_class ( comp, hdx_class );
		
		if ( uiClass != null)
		{
			// now assign it
			BasicToolBarUI tbarUI = (BasicToolBarUI) uiClass;
			comp.setUI(tbarUI);
		}
	}
	
	public static void set_LnF_UI_onMenuBar(JMenuBar comp, String hdx_class) {

		ComponentUI uiClass = get_LnF_UI_class ( comp, hdx_class );

		if ( uiClass != null)
		{
			// now assign it
			MenuBarUI menuBarUI = (MenuBarUI) uiClass;
			comp.setUI(menuBarUI);
		}
	}

	public static void set_LnF_UI_onSlider(JSlider comp, String hdx_class) {

		ComponentUI uiClass = get_LnF_UI_class ( comp, hdx_class );

		if ( uiClass != null)
		{
			// now assign it
			SliderUI sliderUI = (SliderUI) uiClass;
			comp.setUI(sliderUI);
		}
	}

	
	public static void set_LnF_UI_onTable(JTable comp, String hdx_class) {

		ComponentUI uiClass = get_LnF_UI_class ( comp, hdx_class );
		
		if ( uiClass != null)
		{
			// now assign it
			TableUI tableUI = (TableUI) uiClass;
			comp.setUI(tableUI);
		}
	}
	
	/**
	 * Retrieves the appropriate UI class for the specific Look-and-Feel setup.
	 * 
	 * @param comp
	 * @param hdx_class
	 */
	public static ComponentUI get_LnF_UI_class( JComponent comp, String hdx_class) {
		
		ComponentUI uiClass = null;
		Method method = null;
		
		try {
			Class classobject = LookAndFeelFactory.getClass(hdx_class);
			if ( classobject != null )
			{
				// Only a public method with exactly one JComponent parameter matches; an overload
				// taking a subtype is not found.
				method = classobject.getMethod("createUI", JComponent.class);
			
				// invoke the method with argument being the component
				uiClass = (ComponentUI) method.invoke(null, comp);
			}
		} catch (IllegalAccessException | IllegalArgumentException
				| InvocationTargetException e) {
			
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			
			e.printStackTrace();
		} catch (SecurityException e) {
			
			e.printStackTrace();
		}
		
		return uiClass;
	}
	
		
	/**helper function to return the appropriate lf prop filename
	 */
	private static String getPropFileName(){

		// Resolves the property file name: the simple class name of the installed Look-and-Feel is
		// looked up in the name table, and "X" maps to "X_props.properties". An unreadable table
		// or a missing entry yields the default file.
		String lnfClass = getLnfClass();
		String lnfClassName = null;

		Properties lnfFileNameMap = new Properties();
		InputStream in = LookAndFeelUtil.class.getResourceAsStream(LNFNAMELOOKUP_FILE);

		if (null !=  in ) {   
			try {
				lnfFileNameMap.load(in);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// cleanup our stream
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}

		//workflow for getting the propFileName to load
		// 1. get the lnf class name
		// 2. get the corresponding file from the lookup table/properties file
		// 3. form the props file name using the lnf lookup file entry
		// 4. otherwise fall back to the default props file

		if ( lnfFileNameMap.size() > 0){
			// The key is the simple class name, so two Look-and-Feel classes with the same simple
			// name in different packages share one entry.
			lnfClassName = (String) lnfFileNameMap.get(lnfClass);
		}

		if (null != lnfClassName) {
			//construct file name from lnf name
			String lnfClassPropFileName = lnfClassName + "_props.properties";
			return lnfClassPropFileName;
		} else {
			return DEFAULT_PROP_FILE;
		}
		 
	}
		
	

	private static String getLnfClass(){
		
		//get lnf class name
		if ( null != UIManager.getLookAndFeel().getClass().getSimpleName() ) {
			return UIManager.getLookAndFeel().getClass().getSimpleName();
		} else {
			return DEFAULT_LNF_NAME;
		}
		
	}
	
}
