/*
 * Swing tree UI that moves the clickable expand-control area right by an offset that is read when
 * the UI is installed.
 */
package com.ge.med.cse.apps.cdviewer.treetable;

import com.ge.med.cse.cvf.util.CvPropertiesManager;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalTreeUI;
import javax.swing.tree.TreePath;

/**
 * The TreeUI to match both MediaViewer image and PhaseTree layout
 *
 */
public class MediaViewerTreeUI extends MetalTreeUI
{

   
    /**
     * Swing's UIManager calls this static factory by reflection, and each tree gets its own
     * instance.
     */
    public static ComponentUI createUI(JComponent c) { return new MediaViewerTreeUI(); }
 
    /**
     * Offset from the left of the expand control.
     */
    protected int expandControlOffset_ = 0;

    @Override
    public void installUI(JComponent c) {
        super.installUI(c);
        try
        {
            // EXPAND_OFFSET defaults to 22; if it cannot be read or parsed, the offset keeps its
            // previous value, which is 0 on first install.
            expandControlOffset_ = Integer.parseInt(CvPropertiesManager.getProperty("EXPAND_OFFSET", "22"));
        }
        catch(Exception e)
        {
        }
    }
    
    @Override
    public void uninstallUI(JComponent c) {
        super.uninstallUI(c);
    }

    @Override
    protected boolean isLocationInExpandControl(TreePath path, int mouseX,int mouseY)
    {
        // With an offset of 22, a click at x=40 is tested as x=18.
        return super.isLocationInExpandControl(path, mouseX - expandControlOffset_, mouseY);
    }
}
