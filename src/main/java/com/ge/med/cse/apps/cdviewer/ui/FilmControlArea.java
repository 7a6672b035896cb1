package com.ge.med.cse.apps.cdviewer.ui;

import com.ge.med.cse.cvf.cpanels.XpCinePanel;
import com.ge.med.cse.cvf.cpanels.XpFilmPanel;
import com.ge.med.terra.xpv.base.CapableListener;
import com.ge.med.terra.xpv.base.XPcontrolArea;
import com.ge.med.terra.xpv.base.XPscreen;

import java.util.Properties;

/**
 * The viewer's control area for the film panel (F4, print series): the panel shows in a window of
 * its own beside the screen while it is selected; closing that window deselects it.
 */
public class FilmControlArea extends XPcontrolArea {

	private static final long serialVersionUID = 1L;

	private final XpFilmPanel filmPanel;
	/** The cine panel (range, speed, loop, skip) that XpCineAction selects. */
	private final XpCinePanel cinePanel = new XpCinePanel();

	public FilmControlArea(XPscreen screen) {
		setScreen(screen);
		// The panels get an empty set of properties.
		setProperties(new Properties());
		filmPanel = new XpFilmPanel();
		// The film panel acts on this screen.
		filmPanel.setCapable(screen);
		getSelector().addElement(filmPanel, XpFilmPanel.class.getName(), null, null);
		// The panels are indexed in the order added: 0 for the film panel, 1 for the cine panel.
		getSelector().addElement(cinePanel, XpCinePanel.class.getName(), null, null);
		// adding the first panel selects it; the panel shows only when an action asks for it
		showInWindow(0);
	}

	public XpFilmPanel getFilmPanel() {
		return filmPanel;
	}

	/** Gives this control area to the action when it is a CapableListener (XpF4FilmAction, XpPrintSeriesAction). */
	public void bind(Object action) {
		// An action that is not a CapableListener is left alone.
		if (action instanceof CapableListener) {
			((CapableListener) action).setControlArea(this);
		}
	}
}
