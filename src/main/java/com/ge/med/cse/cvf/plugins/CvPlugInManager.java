package com.ge.med.cse.cvf.plugins;

import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.cse.cvf.util.CvUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;

/**
 * Finds the plugins named in "cvf.plugins" (comma list). Each name N is described by
 * cvf.plugin.N.class, .extension (where it goes, e.g. ControlArea), .name, .description and
 * .icon (an icon key). Instances are created on first request and kept.
 */
public final class CvPlugInManager {

	private static final Logger logger = Logger.getLogger(CvPlugInManager.class.getName());
	private static final CvPlugInManager instance = new CvPlugInManager();

	/**
	 * Stays null until getPlugins reads the properties; removeAllPlugins sets it back to null so
	 * the next call reads them again.
	 */
	private LinkedHashMap<String, String> plugins = null;
	private final HashMap<String, CvPlugin> instances = new HashMap<String, CvPlugin>();

	private CvPlugInManager() {
	}

	public static CvPlugInManager getInstace() {
		return instance;
	}

	/** Plugin names and their classes, read once from the properties. */
	public synchronized LinkedHashMap<String, String> getPlugins() {
		if (plugins == null) {
			plugins = new LinkedHashMap<String, String>();
			// An empty "cvf.plugins" splits into one empty name, which the length check drops.
			// Names without a .class property are skipped.
			for (String n : CvPropertiesManager.getProperty("cvf.plugins", "").split(",")) {
				String name = n.trim();
				String cls = CvPropertiesManager.getProperty("cvf.plugin." + name + ".class");
				if (name.length() > 0 && cls != null) {
					// LinkedHashMap keeps the listed order, so names for an extension come back in
					// that order. A name listed twice is stored once.
					plugins.put(name, cls.trim());
				}
			}
		}
		return plugins;
	}

	/** Names of the plugins for the extension; null when there are none. */
	public synchronized String[] getPluginNameForExtension(String extension) {
		ArrayList<String> l = new ArrayList<String>();
		for (String name : getPlugins().keySet()) {
			// Case is ignored. A plugin with no .extension property is compared as the empty
			// string.
			if (extension.equalsIgnoreCase(CvPropertiesManager.getProperty("cvf.plugin." + name + ".extension", ""))) {
				l.add(name);
			}
		}
		// Returns null, not an empty array, when nothing matches.
		return l.isEmpty() ? null : l.toArray(new String[l.size()]);
	}

	/** The plugin's instance; null when it cannot be created. */
	public synchronized CvPlugin getPluginInstance(String name) {
		CvPlugin p = instances.get(name);
		// A failed creation is not cached, so every later call tries again and logs again.
		if (p == null && getPlugins().containsKey(name)) {
			try {
				// The class needs an accessible no-argument constructor. A class that is not a
				// CvPlugin fails the cast and is logged like any other creation error.
				p = (CvPlugin) CvUtils.getClass(getPlugins().get(name)).newInstance();
				instances.put(name, p);
			} catch (Exception e) {
				logger.log(Level.WARNING, "cannot create plugin " + name, e);
			}
		}
		return p;
	}

	public Icon getIconFromPlugin(String name) {
		String key = CvPropertiesManager.getProperty("cvf.plugin." + name + ".icon");
		return (key == null) ? null : CvUtils.getIcon(key);
	}

	public String getPluigin18NName(String name) {
		// The .name property is a resource key that defaults to the plugin name. When the bundle
		// lacks the key, the key itself is shown.
		String key = CvPropertiesManager.getProperty("cvf.plugin." + name + ".name", name);
		try {
			return CvUtils.getResourceBundle().getString(key);
		} catch (Exception e) {
			return key;
		}
	}

	public String getPluginDescription(String name) {
		return CvPropertiesManager.getProperty("cvf.plugin." + name + ".description");
	}

	/** Forgets the plugins and their instances. */
	public synchronized void removeAllPlugins() {
		// The instances are dropped without being told.
		instances.clear();
		plugins = null;
	}
}
