/*
 * A fixed 50x25 combo button whose menu entries are Action objects built by reflection from
 * configuration properties under the "MouseMenu.1.1." prefix. Each entry can be given
 * comma-separated parameters and a localized label.
 */
package com.ge.med.cse.apps.cdviewer;

import com.ge.med.cse.cvf.commands.CommandControl;
import com.ge.med.cse.cvf.ui.XpComboButton;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.idc.ColorMapCapable;

import java.awt.Dimension;
import java.util.Properties;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.Icon;

/////////////////////////////////////////////////////////////////////////////
// PUBLIC CLASSES
/////////////////////////////////////////////////////////////////////////////
public class ColorMapAction extends XpComboButton {

	static Properties prop = null;
	static String  mouseMenu ="MouseMenu.1.1.";
	Dimension dim = new Dimension(40, 10);
	Icon images []; 
	static int subCount = 1;
	
    String [] names; 
	ColorMapCapable colorMapcap = null;
	
	/** Creates a new instance of ColorMapAction */
	public ColorMapAction() {
		// init is static because it must run before the superclass constructor, so it cannot touch
		// instance fields.
		super (init());
		this.setPreferredSize(new java.awt.Dimension(50, 25));
		this.setMinimumSize(new java.awt.Dimension(50, 25));
		this.setMaximumSize(new java.awt.Dimension(50, 25));
		this.setToolTipText("Select ColorMap");
	}

	private static Action[] init() 
	{
		
   		Vector<Action> vector = new Vector<Action>();				
		try{			
    		String  mouseMenu ="MouseMenu.1.1.";
    	    prop = CvPropertiesManager.getProperties();
    	    // With a count of "2", class names are read from keys MouseMenu.1.1.0 and
    	    // MouseMenu.1.1.1, and each class needs a public no-argument constructor.
    	    String subCountStr = prop.getProperty(mouseMenu+"count");
    	    if(subCountStr != null){
	    	    int subCount = Integer.parseInt(subCountStr);
				for(int k=0;k<subCount;k++){
					String classname = prop.getProperty(mouseMenu+""+k);
					Action subAct = (Action)(Class.forName(classname).newInstance ());	
					String param = prop.getProperty(mouseMenu+""+k+".param");
					if( subAct instanceof CommandControl && param !=null){
						CommandControl ctrl = (CommandControl ) subAct;
						// A param of "a,b" is passed on as {"a","b"}; the label is looked up under
						// the whole string plus "_NAME", here "a,b_NAME".
						String [] params = param.split(",");
						ctrl.setParams(params);
					}
					subAct.putValue("showActionText",CvUtils.getResourceBundle().getString(param+"_NAME"));
					vector.add (subAct);										
				}
			}
		}	
		catch(Exception e)
		{
			// Any failure stops the loop, but the actions added before it are still returned; a
			// missing count yields an empty menu.
			e.printStackTrace();
		}
		
        return vector.toArray (new Action[0]);	
	}

}
