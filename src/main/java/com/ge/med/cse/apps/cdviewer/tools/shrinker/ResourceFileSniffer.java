package com.ge.med.cse.apps.cdviewer.tools.shrinker;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Finds the resource files (anything but classes) that sit in the packages of the loaded
 * classes, on the class path the program started with.
 */
public final class ResourceFileSniffer {

	/**
	 * This is read at first use if startSniff was never called.
	 */
	private static String[] classPath = null;

	private ResourceFileSniffer() {
	}

	/** Remembers the class path to search when the program ends. */
	public static synchronized void startSniff() {
		// The class path is taken when this is called, so later changes to the property are not
		// seen.
		classPath = System.getProperty("java.class.path", "").split(File.pathSeparator);
	}

	/** Resource paths ("a/b/x.properties") in the given package folders ("a/b"), sorted. */
	public static synchronized List<String> getResources(Set<String> packageDirs) {
		TreeSet<String> out = new TreeSet<String>();
		if (classPath == null) {
			startSniff();
		}
		for (String entry : classPath) {
			File f = new File(entry);
			if (f.isDirectory()) {
				for (String dir : packageDirs) {
					// Only files directly in the package folder are taken; subfolders are not
					// searched.
					File[] files = new File(f, dir).listFiles();
					for (int i = 0; files != null && i < files.length; i++) {
						if (files[i].isFile() && !files[i].getName().endsWith(".class")) {
							out.add(dir + "/" + files[i].getName());
						}
					}
				}
			} else if (f.isFile() && entry.endsWith(".jar")) {
				try (JarFile jar = new JarFile(f)) {
					for (Enumeration<JarEntry> en = jar.entries(); en.hasMoreElements();) {
						String name = en.nextElement().getName();
						int slash = name.lastIndexOf('/');
						// The entry's folder must equal a package folder exactly. Folder entries,
						// class files and entries at the jar's top level are skipped.
						if (!name.endsWith("/") && !name.endsWith(".class") && slash > 0
								&& packageDirs.contains(name.substring(0, slash))) {
							out.add(name);
						}
					}
				} catch (Exception e) {
					// A jar that cannot be read is skipped, and the rest of the class path is
					// still searched.
					e.printStackTrace();
				}
			}
		}
		return new ArrayList<String>(out);
	}
}
