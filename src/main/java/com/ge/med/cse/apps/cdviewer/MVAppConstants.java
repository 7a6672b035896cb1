package com.ge.med.cse.apps.cdviewer;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Constants of the viewer: the 3D screen names behind the layout box, and the texts of its
 * panels.
 */
public final class MVAppConstants {

	/**
	 * Screen names in the order of the layout box entries (ControlPanel.layoubox): default
	 * fused, PET, CT, then the five fused layouts.
	 */
	public static final String[] SCREEN_LAYOUTS = { "DefaultFused", "PETLayout", "CTLayout", "FusedLayout1",
			"FusedLayout2", "FusedLayout3", "FusedLayout4", "FusedLayout5" };

	private MVAppConstants() {
	}

	/** Texts from MvResource. */
	public static final class I18N {
		/**
		 * This must stay declared above the text fields, because static fields are set in order
		 * and get reads it. If the bundle cannot be found, getBundle throws and the class fails to
		 * load.
		 */
		private static final ResourceBundle res = ResourceBundle.getBundle("com.ge.med.cse.apps.cdviewer.MvResource");

		public static final String DATA_SELECTOR_NAME = get("DATA_SELECTOR_NAME");
		public static final String HIDE_TOOLBAR = get("HIDE_TOOLBAR");
		public static final String SHOW_TOOLBAR = get("SHOW_TOOLBAR");
		public static final String PARTIAL = get("PARTIAL");
		public static final String FULL = get("FULL");
		public static final String NONE = get("NONE");
		public static final String ANNOTATION_LEVEL = get("ANNOTATION_LEVEL");
		public static final String SELECT_DISPLAY_MODE = get("SELECT_DISPLAY_MODE");
		public static final String DEFAULTFUSED = get("DEFAULTFUSED");
		public static final String PET_LAYOUT = get("PET_LAYOUT");
		public static final String CT_LAYOUT = get("CT_LAYOUT");
		public static final String FUSED_LAYOUT_1 = get("FUSED_LAYOUT_1");
		public static final String FUSED_LAYOUT_2 = get("FUSED_LAYOUT_2");
		public static final String FUSED_LAYOUT_3 = get("FUSED_LAYOUT_3");
		public static final String FUSED_LAYOUT_4 = get("FUSED_LAYOUT_4");
		public static final String FUSED_LAYOUT_5 = get("FUSED_LAYOUT_5");
		public static final String TRIG_TIME = get("TRIG_TIME");
		public static final String PHASE_ = get("PHASE_");
		public static final String PATIENT_ = get("PATIENT_");
		public static final String STUDY_ = get("STUDY_");
		public static final String SERIES_ = get("SERIES_");

		private I18N() {
		}

		/** The text of the key; the key itself when it is missing. */
		private static String get(String key) {
			try {
				return res.getString(key);
			} catch (MissingResourceException e) {
				// A missing key shows as its own name rather than failing the class load.
				return key;
			}
		}
	}
}
