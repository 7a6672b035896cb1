package com.ge.med.cse.cvf.model;

import com.ge.med.cse.cvf.util.CvPropertiesManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Window width/level presets of one modality. The defaults come from the properties
 * (cvf.wwwl.MOD.presets, and cvf.wwwl.MOD.PRESET.title/.key/.ww/.wl); values the user saves
 * persist in WWWL_MOD.properties under the folder named by cvf.wwwl.dir (default
 * ~/.mediaviewer) and override the defaults. A modality without presets of its own starts from
 * those of "DEFAULT".
 */
public class WWWLModel {

	private static final Logger logger = Logger.getLogger(WWWLModel.class.getName());
	/**
	 * One model per upper-case modality; the map is guarded by getModel's lock.
	 */
	private static final HashMap<String, WWWLModel> models = new HashMap<String, WWWLModel>();
	private static final String DEFAULT = "DEFAULT";

	private final String modality;
	private final String[] presets;
	private final Properties saved = new Properties();

	private WWWLModel(String modality) {
		this.modality = modality;
		// The preset list comes from the modality's own list, otherwise from DEFAULT's, otherwise
		// from six built-in names.
		String list = CvPropertiesManager.getProperty("cvf.wwwl." + modality + ".presets", CvPropertiesManager
				.getProperty("cvf.wwwl." + DEFAULT + ".presets", "Predef1,Predef2,Predef3,Predef4,Predef5,Predef6"));
		presets = list.split(",");
		for (int i = 0; i < presets.length; i++) {
			presets[i] = presets[i].trim();
		}
		File f = getFile();
		if (f.exists()) {
			try (InputStream in = new FileInputStream(f)) {
				saved.load(in);
			} catch (Exception e) {
				// An unreadable file is logged, and the model starts with no saved values.
				logger.log(Level.WARNING, "cannot read presets " + f, e);
			}
		}
	}

	/** The model of the modality, created once. */
	public static synchronized WWWLModel getModel(String modality) {
		// Null or blank maps to DEFAULT, so " ct" and "CT" share one model.
		String mod = (modality == null || modality.trim().isEmpty()) ? DEFAULT : modality.trim().toUpperCase();
		WWWLModel m = models.get(mod);
		if (m == null) {
			m = new WWWLModel(mod);
			models.put(mod, m);
		}
		return m;
	}

	public String getModality() {
		return modality;
	}

	public String[] getPresets() {
		// Returns a copy, so callers cannot change the order that decides the shortcut keys.
		return presets.clone();
	}

	public String getTitle(String preset) {
		return get(preset, "title", preset);
	}

	/** Shortcut key of the preset: F6 for the first preset up to F11 for the sixth. */
	public String getShortCutKey(String preset) {
		int i = indexOf(preset);
		// The default is F plus 6 plus the index, so the third preset gets F8. A name not in the
		// list gets "".
		return get(preset, "key", (i >= 0) ? "F" + (6 + i) : "");
	}

	/** The preset whose shortcut is the key; null when none. */
	public String getPresetForKey(String key) {
		for (String p : presets) {
			// A null key matches no preset.
			if (getShortCutKey(p).equalsIgnoreCase(key)) {
				return p;
			}
		}
		return null;
	}

	/** {width, level}; null when the preset has no values. */
	public synchronized double[] getWWWL(String preset) {
		try {
			String ww = get(preset, "ww", null);
			String wl = get(preset, "wl", null);
			// Returns null when either value is missing or is not a number.
			if (ww == null || wl == null) {
				return null;
			}
			return new double[] { Double.parseDouble(ww.trim()), Double.parseDouble(wl.trim()) };
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** Stores {width, level} for the preset and writes the saved presets of the modality. */
	public synchronized void setWWWL(String preset, double[] wwwl) {
		if (preset == null || wwwl == null || wwwl.length < 2) {
			return;
		}
		// Only the saved properties are written, so the file holds every value the user saved for
		// this modality.
		saved.setProperty(preset + ".ww", Double.toString(wwwl[0]));
		saved.setProperty(preset + ".wl", Double.toString(wwwl[1]));
		File f = getFile();
		f.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(f)) {
			saved.store(out, "window presets " + modality);
		} catch (Exception e) {
			// When writing fails, the new values still hold in memory for this run.
			logger.log(Level.WARNING, "cannot save presets " + f, e);
		}
	}

	private String get(String preset, String what, String def) {
		// Lookup order: saved value, then the modality's property, then DEFAULT's property, then
		// def.
		String v = saved.getProperty(preset + "." + what);
		if (v == null) {
			v = CvPropertiesManager.getProperty("cvf.wwwl." + modality + "." + preset + "." + what,
					CvPropertiesManager.getProperty("cvf.wwwl." + DEFAULT + "." + preset + "." + what, def));
		}
		return v;
	}

	private int indexOf(String preset) {
		for (int i = 0; i < presets.length; i++) {
			if (presets[i].equals(preset)) {
				return i;
			}
		}
		return -1;
	}

	private File getFile() {
		String dir = CvPropertiesManager.getProperty("cvf.wwwl.dir",
				System.getProperty("user.home") + File.separator + ".mediaviewer");
		// For example WWWL_CT.properties.
		return new File(dir, "WWWL_" + modality + ".properties");
	}
}
