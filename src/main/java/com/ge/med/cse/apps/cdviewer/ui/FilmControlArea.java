package com.ge.med.cse.apps.cdviewer.ui;

import com.ge.med.cse.cvf.cpanels.XpCinePanel;
import com.ge.med.cse.cvf.cpanels.XpFilmPanel;
import com.ge.med.terra.xpv.base.CapableListener;
import com.ge.med.terra.xpv.base.XPcontrolArea;
import com.ge.med.terra.xpv.base.XPscreen;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * The viewer's control area for the film panel (F4, print series): the panel shows in a window of
 * its own beside the screen while it is selected; closing that window deselects it.
 */
public class FilmControlArea extends XPcontrolArea {

	private static final long serialVersionUID = 1L;

	private final XPscreen screen;
	private final XpFilmPanel filmPanel;
	/** The cine panel (range, speed, loop, skip) that XpCineAction selects. */
	private final XpCinePanel cinePanel = new XpCinePanel();
	private JDialog dialog = null;

	public FilmControlArea(XPscreen screen) {
		this.screen = screen;
		setScreen(screen);
		setProperties(new Properties());
		filmPanel = new XpFilmPanel();
		filmPanel.setCapable(screen);
		getSelector().addElement(filmPanel, XpFilmPanel.class.getName(), null, null);
		getSelector().addElement(cinePanel, XpCinePanel.class.getName(), null, null);
		// adding the first panel selects it; the panel shows only when an action asks for it
		getSelector().setSelectedItem(null);
		getSelector().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showSelected();
			}
		});
	}

	public XpFilmPanel getFilmPanel() {
		return filmPanel;
	}

	/** Gives this control area to the action when it is a CapableListener (XpF4FilmAction, XpPrintSeriesAction). */
	public void bind(Object action) {
		if (action instanceof CapableListener) {
			((CapableListener) action).setControlArea(this);
		}
	}

	private void showSelected() {
		boolean show = getSelector().getSelectedItem() != null;
		if (show && dialog == null) {
			Window owner = SwingUtilities.getWindowAncestor(screen);
			dialog = new JDialog(owner, filmPanel.getTitle());
			dialog.getContentPane().add(this, BorderLayout.CENTER);
			dialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
			dialog.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					getSelector().setSelectedItem(null);
				}
			});
			dialog.pack();
			if (owner != null) {
				dialog.setLocation(owner.getX() + owner.getWidth() - dialog.getWidth() - 20, owner.getY() + 80);
			}
		}
		if (show) {
			dialog.setTitle(XpCinePanel.class.getName().equals(getSelector().getSelectedItem()) ? cinePanel.getTitle()
					: filmPanel.getTitle());
			dialog.pack();
		}
		if (dialog != null && dialog.isVisible() != show) {
			dialog.setVisible(show);
		}
	}
}
