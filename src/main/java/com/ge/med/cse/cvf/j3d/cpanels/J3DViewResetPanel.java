/*
 * Builds a strip of six view reset buttons, one for each J3DViewResetAction subclass S, I, A, P, R
 * and L, laid out in a single GridBag row. The actions sit in a static list that is filled once
 * when the class loads. Each panel instance therefore wraps those same action objects in buttons
 * of its own. Hovering over a button paints it with the look-and-feel colour "P9", and leaving it
 * restores the inherited background.
 */
package com.ge.med.cse.cvf.j3d.cpanels;

import com.ge.med.cse.cvf.j3d.action.J3DViewResetAction;
import com.ge.med.terra.xpv.autoControls.XPcaAutoControlPanel;
import com.ge.med.terra.xpv.base.XPscreen;
import com.ge.med.terra.xpv.cuiPanels.TransactionLogName;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * j3d the view reset control panel
 * 
 */
public class J3DViewResetPanel extends XPcaAutoControlPanel {

	private static final Logger logger =  Logger.getLogger("com.ge.med.cse.cvf.cpanels");
	private final int ICON_SIZE = 27;

	// Static so the Actions will be shared across all CPanel objects!
	static private List<J3DViewResetAction> orientations = null;
	static {
		// The list order S, I, A, P, R, L is the left-to-right button order, because initUI
		// assigns grid columns in iteration order.
		orientations = new ArrayList<J3DViewResetAction>();
		orientations.add(new J3DViewResetAction.S());
		orientations.add(new J3DViewResetAction.I());
		orientations.add(new J3DViewResetAction.A());
		orientations.add(new J3DViewResetAction.P());
		orientations.add(new J3DViewResetAction.R());
		orientations.add(new J3DViewResetAction.L());
	}

	/**
	 * Constructor.
	 */
	public J3DViewResetPanel() {
		super();
		TransactionLogName tid = new TransactionLogName("TID=J3DViewResetPanel");
		logger.log(Level.FINE, "{0} begin, Creating J3DViewReset panel", tid);
		initUI();
		logger.log(Level.FINE, "{0} end, Creating J3DViewReset panel", tid);
	}

	/**
	 * Initializes the UI for the view reset control panel.
	 */
	private void initUI() {
		// A null background makes the panel take its parent's background.
		setBackground(null);
		this.setLayout(new GridBagLayout());
		this.setName("J3DViewResetPanel");
		JPanel orienPanel = new JPanel();
		orienPanel.setLayout(new GridBagLayout());

		// The orientation strip is recoloured only when the look and feel defines "P8"; otherwise
		// it keeps the default panel colour.
		if (null != UIManager.getColor("P8")) {
			orienPanel.setBackground(UIManager.getColor("P8"));
		}
		ButtonGroup bg = new ButtonGroup();
		int position = 0;
		for (J3DViewResetAction type : orientations) {
			final JButton view = new JButton(type);
			// Each button is 20 pixels wide and ICON_SIZE (27) pixels high.
			view.setPreferredSize(new Dimension(20, ICON_SIZE));
			view.setFocusPainted(false);
			view.setFocusable(false);
			view.addMouseListener(new MouseAdapter() {
				public void mouseEntered(MouseEvent e) {
					super.mouseEntered(e);

					if (null != UIManager.getColor("P9")) {
						view.setBackground(UIManager.getColor("P9"));
					}
				}

				public void mouseExited(MouseEvent e) {
					super.mouseExited(e);
					// Null brings back the inherited background, undoing the "P9" hover colour set
					// on entry.
					view.setBackground(null);
				}
			});

			// Using the action's class name gives each of the six buttons a distinct component
			// name.
			view.setName(type.getClass().getName());
			view.setBorder(null);
			bg.add(view);
			orienPanel.add(view, new GridBagConstraints(position++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 5, 3, 5), 0, 0));
		}
		this.add(orienPanel, new GridBagConstraints(0,0,1,1,1.0,1.0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),0,0));
	}

	@Override
	public void setScreen(XPscreen screen) {
		super.setScreen(screen);
		// Because the list is static, setScreen on any panel reaches the same six action objects
		// that every other panel's buttons use.
		for(J3DViewResetAction type : orientations) {
                    type.setCapable(screen); 
        }
	}

}
