package com.ge.med.cse.apps.cdviewer.tools.shrinker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Set;
import java.util.TreeSet;

/**
 * Turns the list of loaded classes (ClassLoaderInstrument's dump) into an Ant fileset,
 * LoadedResources.xml beside the dump: each class with its inner classes, and the resource files
 * of their packages. A build can copy just that set to make a smaller program.
 */
public final class AntFileSetCreator {

	/**
	 * This is written in the same folder as the dump it reads.
	 */
	public static final File antFileSet = new File(ClassLoaderInstrument.toDumpInfo.getParentFile(), "LoadedResources.xml");

	private AntFileSetCreator() {
	}

	public static void createAntFileSet() throws IOException {
		// TreeSets sort the names and drop duplicates, so each class and package is written once.
		Set<String> classes = new TreeSet<String>();
		Set<String> packages = new TreeSet<String>();
		try (BufferedReader in = new BufferedReader(new FileReader(ClassLoaderInstrument.toDumpInfo))) {
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty()) {
					continue;
				}
				int dollar = line.indexOf('$');
				// An inner class name reduces to its outer class; the "$*" include below brings
				// back all its inner classes.
				String outer = (dollar >= 0) ? line.substring(0, dollar) : line;
				String path = outer.replace('.', '/');
				classes.add(path);
				int slash = path.lastIndexOf('/');
				// A class in the default package adds no package folder to search.
				if (slash > 0) {
					packages.add(path.substring(0, slash));
				}
			}
		}
		try (PrintWriter out = new PrintWriter(new FileWriter(antFileSet))) {
			out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			// "${classes.dir}" is left for Ant to fill in from its own property.
			out.println("<fileset id=\"loaded.resources\" dir=\"${classes.dir}\">");
			for (String c : classes) {
				out.println("  <include name=\"" + c + ".class\"/>");
				// In Ant patterns "*" matches any name, so every inner class file of the class is
				// included.
				out.println("  <include name=\"" + c + "$*.class\"/>");
			}
			for (String r : ResourceFileSniffer.getResources(packages)) {
				out.println("  <include name=\"" + r + "\"/>");
			}
			out.println("</fileset>");
		}
	}
}
