/*
 * Loads the viewer's texts once into a properties table shared by every instance; entries in the
 * language file replace those of the base file with the same key, and both lookup and key listing
 * read that shared table.
 */
package com.ge.med.cse.cvf.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * The viewer's texts. They are read (UTF-8) from CvResource.properties beside this class, then
 * from CvResource_LANG.properties for the default locale's language when it exists.
 */
public class CvResourceBundle extends ResourceBundle {

	private static Properties texts = null;

	public CvResourceBundle() {
		// The class lock lets only the first constructor load the files; a missing file is skipped
		// because getResourceAsStream gives null, and a read error is printed while the texts
		// loaded so far are kept.
		synchronized (CvResourceBundle.class) {
			if (texts == null) {
				Properties p = new Properties();
				load(p, "CvResource.properties");
				load(p, "CvResource_" + Locale.getDefault().getLanguage() + ".properties");
				texts = p;
			}
		}
	}

	private static void load(Properties p, String name) {
		try (InputStream in = CvResourceBundle.class.getResourceAsStream(name)) {
			if (in != null) {
				p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected Object handleGetObject(String key) {
		return texts.getProperty(key);
	}

	@Override
	@SuppressWarnings("unchecked")
	public Enumeration<String> getKeys() {
		// The double cast presents the Object keys of the table as Strings.
		return (Enumeration<String>) (Enumeration<?>) Collections.enumeration(texts.keySet());
	}
}
