package com.ge.med.cse.apps.cdviewer.lnf.hdx;

import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.iungo.laf.CSSTreeUI;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.tree.TreePath;

/**
 * Tree UI that shifts the hit area of the expand control horizontally by a configurable offset.
 */
public class MediaViewerHDxTreeUI extends CSSTreeUI {
	
	/* Horizontal offset applied to the mouse x position when hit-testing the expand control */
	protected int expandControlOffset_;
	
	
	public MediaViewerHDxTreeUI (JComponent component) {
		
		super(component);
		
		
	}

	public static ComponentUI createUI(JComponent c) {
		return new MediaViewerHDxTreeUI(c);
	}
	
	
	/**
	 * Installs the UI and reads the expand control offset
	 * from the EXPAND_OFFSET property
	 */
    public void installUI(JComponent c) {
    	
    	super.installUI(c);
    	        
        try {
        	// The default is 22 pixels; a non-numeric value is printed and leaves the offset at
        	// its previous value, 0 on first install.
        	expandControlOffset_ = Integer.parseInt(CvPropertiesManager.getProperty("EXPAND_OFFSET", "22"));
        }catch (Exception e) {
        	e.printStackTrace();
        }
     
    }
       
    public void uninstallUI(JComponent c) {
    	super.uninstallUI(c);
    }
	
	 protected boolean isLocationInExpandControl(TreePath path, int mouseX, int mouseY) {
		// Example: with offset 22, a click at x=40 is tested as if at x=18, moving the clickable
		// area 22 pixels right of where the base class expects it.
		return super.isLocationInExpandControl(path, mouseX - expandControlOffset_, mouseY);
	}

	

}
