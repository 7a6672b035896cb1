/*
 * Builds a panel holding one row of three film buttons, each bound to its own film action, under a
 * titled border at the top. Whether the buttons exist depends on the isLazyLoading property: when
 * it is false or unset, the constructor builds them; when it is true, the first panelStart call
 * builds them. uiIntiated records whether they have been built. Once they exist, each button's
 * action receives the current screen, both in setScreen and right after lazy construction.
 */
package com.ge.med.cse.cvf.j3d.cpanels;

import com.ge.med.cse.cvf.action.XpF1FilmAction;
import com.ge.med.cse.cvf.action.XpF2FilmAction;
import com.ge.med.cse.cvf.action.XpF3FilmAction;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.terra.xpv.autoControls.XPcaAutoControlPanel;
import com.ge.med.terra.xpv.base.PlasmaControl;
import com.ge.med.terra.xpv.base.XPscreen;
import com.ge.med.terra.xpv.cuiPanels.TransactionLogName;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagLayout;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class J3DFilmPanel extends XPcaAutoControlPanel {
	
    private JButton flmImg;
    private JButton flmPage;
    private JButton flmMid;
    
    private Logger logger = Logger.getLogger("com.ge.med.cse.cvf.cpanels");
	/**
	 * Stops the UI from being built twice and tells setScreen whether the buttons exist; while it
	 * is false, the three button fields are null.
	 */
	private boolean uiIntiated = false;

	private static String FILM_IMAGE = "FilmImage";
	private static String FILM_PAGE = "FilmPage";
	private static String FILM_MID = "FilmMid";

   
    public J3DFilmPanel() {
        super();
        setIcon(CvUtils.getIcon("XP_FILM_ICON"));
        setBackground(null);
        setName("J3DFilmControlPanel");
        
        TransactionLogName tln = new TransactionLogName("TID=CreateJ3DFilmPanel");
        logger.log(Level.FINE, "{0} begin Creating Film Panel", tln);
		
		// The property defaults to false, so when it is unset the UI is built here, eagerly.
		if(CvPropertiesManager.getBoolean("isLazyLoading", false) == false){
			initUI();
			uiIntiated = true;
		}		
		logger.log(Level.FINE, "{0} end Creating Film Panel", tln);
    }

	public void panelStart() {
		super.panelStart();
		// On the lazy path, an earlier setScreen call skipped the null buttons, so their actions
		// get the screen here, after they are built.
		if (CvPropertiesManager.getBoolean("isLazyLoading", false) && !uiIntiated) {
			initUI();
			CvUtils.updateBackground(this, UIManager.getColor("P9"));
			setActionCapable(flmImg);
			setActionCapable(flmPage);
			setActionCapable(flmMid);
			uiIntiated=true;
		}
	}

	private void initUI(){
		
		// Replaces whatever layout the superclass set, so that the button row can sit in NORTH.
		setLayout(new BorderLayout());
		
        flmImg = new JButton();
        flmImg.setName(FILM_IMAGE);
        flmImg.setAction(new XpF1FilmAction());
        flmImg.setFocusable(false);

        flmPage = new JButton();
        flmPage.setName(FILM_PAGE);
        flmPage.setAction(new XpF2FilmAction());
        flmPage.setFocusable(false);
        
        flmMid = new JButton();
        flmMid.setName(FILM_MID);
        flmMid.setAction(new XpF3FilmAction());
        flmMid.setFocusable(false);
        
        JPanel topbpanel = new JPanel();
        topbpanel.setLayout(new GridBagLayout());
        topbpanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black), CvUtils.getResourceBundle().getString("XP_FILM_NOW")));
        // The buttons take columns 0, 1 and 2 of row 0 and have zero weights, so they keep their
        // preferred widths, with 10 pixels of space below and 20 to the right.
        topbpanel.add(flmImg,new java.awt.GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,java.awt.GridBagConstraints.NORTH,java.awt.GridBagConstraints.HORIZONTAL,new java.awt.Insets(0, 0, 10, 20), 0, 0));
        topbpanel.add(flmPage,new java.awt.GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,java.awt.GridBagConstraints.NORTH,java.awt.GridBagConstraints.HORIZONTAL,new java.awt.Insets(0, 0, 10, 20), 0, 0));
        topbpanel.add(flmMid,  new java.awt.GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,java.awt.GridBagConstraints.NORTH,java.awt.GridBagConstraints.HORIZONTAL,new java.awt.Insets(0, 0, 10, 20), 0, 0));
        
        add(topbpanel,BorderLayout.NORTH);
	}
	
    public void setScreen(XPscreen screen){
		super.setScreen(screen);
		// Before initUI has run, the buttons are null, so this step waits for panelStart.
		if (uiIntiated) {
			setActionCapable(flmImg);
			setActionCapable(flmPage);
			setActionCapable(flmMid);
		}
    }

    private void setActionCapable(JButton button) {
		// Only actions that implement PlasmaControl receive screen_, which super.setScreen has
		// just set.
		if (button.getAction() instanceof PlasmaControl) {
			((PlasmaControl) button.getAction()).setCapable(screen_);
		}
	}
    
	public String getTitle() {
		return CvUtils.getResourceBundle().getString("XP_FILM_PA_TOOLTIP");
	}
}
