/*
 * Shows a pop-up panel on a port holding a thickness scroll bar backed by a slab-location range
 * model. The panel passes each capable, listened component and port on to the bar, and isSupported
 * accepts only capables that expose T3DCapable.
 */
package com.ge.med.cse.cvf.j3d.cpanels;

import com.ge.med.cse.cvf.j3d.J3DDefaultSlabLocationRangeModel;
import com.ge.med.cse.cvf.j3d.ui.J3DThickScrollBar;
import com.ge.med.idc.Capable;
import com.ge.med.idc.T3DCapable;
import com.ge.med.terra.xpv.onport.XPopPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JComponent;

public class J3DThkPagingPopPanel extends XPopPanel {
    protected J3DThickScrollBar pagingBar = null;

    public J3DThkPagingPopPanel() {
        // The bar must exist before it is added and given its model; a subclass can override
        // createScrollBar to supply a different bar.
        createScrollBar();
        setLayout(new BorderLayout());
        add(pagingBar, BorderLayout.CENTER);
        setPreferredSize(new Dimension(30, 512));
        setMinimumSize(new Dimension(30, 512));
        setOpaque(false);
        setStayOnMouseEnter(true);
        J3DDefaultSlabLocationRangeModel rangeModel = new J3DDefaultSlabLocationRangeModel();
        pagingBar.setModel(rangeModel);

    }

    protected void createScrollBar() {
        pagingBar = new J3DThickScrollBar();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ge.med.terra.xpv.onport.XPopPanel#isSupported(com.ge.med.idc.
     * Capable)
     */
    @Override
    public boolean isSupported(Capable capable) {
        return capable.getCapable(T3DCapable.class.getName()) != null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.ge.med.terra.xpv.onport.XPopPanel#setCapable(com.ge.med.idc.Capable)
     */
    @Override
    public void setCapable(Capable capable) {
        super.setCapable(capable);
        pagingBar.setCapable(capable);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ge.med.terra.xpv.onport.XPopPanel#listenTo(java.awt.Component)
     */
    @Override
    public void listenTo(Component c) {
        super.listenTo(c);
        pagingBar.listenTo(c);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.ge.med.terra.xpv.onport.XPopPanel#setPort(javax.swing.JComponent)
     */
    @Override
    public void setPort(JComponent c) {
        super.setPort(c);
        // Setting the port also makes the bar listen to it, just as listenTo does.
        pagingBar.listenTo(c);
    }

    public void setThicknessControlEnabled(boolean state) {
        pagingBar.setThicknessControlEnabled(state);
    }

}
