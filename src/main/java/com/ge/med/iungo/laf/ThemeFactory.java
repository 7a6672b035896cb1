package com.ge.med.iungo.laf;

import com.ge.med.iungo.util.Configuration;

import java.awt.Color;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.plaf.metal.MetalTheme;
import javax.swing.plaf.metal.OceanTheme;

/**
 * A factory class to provide a MetalTheme.. Supports the Ocean an Steel (aka
 * Metal) theme for now by subclassing these and overwriting the specialColor.
 * <br>
 * Color should be provided in a format accepted by Color.decode, e.g. with a
 * '#' or '0x' prefix (eg. #6D93BE)
 * 
 * 
 */
public class ThemeFactory {

	private static MetalTheme instance = null;
	private final static Logger logger_ = Logger.getLogger(ThemeFactory.class.getName());

	/**
	 * Read once when the class loads, so changing the configuration later has no effect.
	 */
	private static String secondary3color = Configuration.get("secondary3.color", null);
	private static ColorUIResource secondary3 = null;

	/**
	 * Constructed only to parse the configured color into the static field; an invalid value is
	 * logged and leaves the theme default in use.
	 */
	private ThemeFactory() {
		if (secondary3color != null) {
			try {
				final Color c = Color.decode(secondary3color);
				secondary3 = new ColorUIResource(c);
			} catch (final Exception e) {
				logger_.log(Level.INFO, "secondary3 color is not a proper hexadecimal : " + e);
			}
		}
	}

	/**
	 *
	 * @return an MetalTheme
	 */
	public static synchronized MetalTheme getThemeInstance() {
		if (instance == null) {
			// Constructed only for its effect on the static field.
			new ThemeFactory();

			// MetalTheme appears only for MetalLookAndFeel
			final LookAndFeel laf = UIManager.getLookAndFeel();
			// Anything other than Metal, or a Metal theme other than Steel or Ocean, leaves
			// instance null; the lookup is then repeated on the next call.
			if (laf instanceof MetalLookAndFeel) {
				final MetalTheme t = MetalLookAndFeel.getCurrentTheme();
				if ("Steel".equalsIgnoreCase(t.getName())) {
					instance = new HDxMetal();
				} else if ("Ocean".equalsIgnoreCase(t.getName())) {
					instance = new HDxOcean();
				}
			}
		}
		return instance;
	}

	/**
	 * Class to change the special colour (secondary3 from config) for the
	 * OceanTheme
	 *
	 */
	private static class HDxOcean extends OceanTheme {
		@Override
		protected synchronized ColorUIResource getSecondary3() {
			// A missing or invalid configured color falls back to the Ocean default.
			return secondary3 != null ? secondary3 : super.getSecondary3();
		}
	}

	/**
	 * Class to change the special colour (secondary3 from config) for the
	 * DefaultMetalTheme (Steel)
	 *
	 */
	private static class HDxMetal extends DefaultMetalTheme {
		@Override
		protected synchronized ColorUIResource getSecondary3() {
			// A missing or invalid configured color falls back to the Steel default.
			return secondary3 != null ? secondary3 : super.getSecondary3();
		}
	}

}
