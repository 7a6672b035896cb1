package com.ge.med.cse.cvf.util;

import com.ge.med.cse.cvf.screenbuilder.LayoutGenerator;
import com.ge.med.terra.xpv.base.XPscreen;
import com.ge.med.terra.xpv.base.XPscreenLayout;

import java.util.HashMap;

/**
 * The screen layouts the user may choose, from the comma list in "cvf.screen.layouts" (for
 * example "1x1,1x2,2x2"), built once.
 */
public final class ScreenLayoutHelper {

	private static final ScreenLayoutHelper instance = new ScreenLayoutHelper();

	private XPscreen screen = null;
	private HashMap<String, XPscreenLayout> layouts = null;

	private ScreenLayoutHelper() {
	}

	public static ScreenLayoutHelper getInstance() {
		return instance;
	}

	public synchronized void setScreen(XPscreen screen) {
		this.screen = screen;
	}


	/** Layouts by name. */
	public synchronized HashMap<String, XPscreenLayout> getConfiguredLayouts() {
		// The map is built on the first call, from the property as it is then; removeAll makes the
		// next call rebuild it.
		if (layouts == null) {
			layouts = new HashMap<String, XPscreenLayout>();
			LayoutGenerator lg = new LayoutGenerator();
			for (String name : CvPropertiesManager.getProperty("cvf.screen.layouts", "1x1,1x2,2x2").split(",")) {
				// Blank entries, as in "1x1,,2x2", are skipped, and a repeated name keeps its last
				// build.
				if (name.trim().length() > 0) {
					layouts.put(name.trim(), lg.build(name.trim()));
				}
			}
		}
		// This is the stored map itself, shared by all callers.
		return layouts;
	}

	/** Forgets the screen and the built layouts. */
	public synchronized void removeAll() {
		screen = null;
		layouts = null;
	}
}
