package com.ge.hc.cse.commons.selection;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads a selection file, a properties file such as:
 * <pre>
 * level=series
 * firstImage=0
 * path.0=/cd/DICOM/IM0001
 * path.1=/cd/DICOM/IM0002
 * </pre>
 * Paths are read from path.0 on until the first missing index.
 */
public class SelectionReader {

	private static final Logger logger = Logger.getLogger(SelectionReader.class.getName());

	public SelectionReader() {
	}

	/**
	 * Returns the selection of the file, or null when it cannot be read or names no path.
	 */
	public Selection readSelection(String fileName) {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(fileName)) {
			p.load(in);
		} catch (IOException e) {
			logger.log(Level.WARNING, "Cannot read selection file " + fileName, e);
			return null;
		}
		List<String> paths = new ArrayList<String>();
		// Indexes must run without gaps: with path.0 and path.2 only path.0 is read.
		for (int i = 0; p.getProperty("path." + i) != null; i++) {
			paths.add(p.getProperty("path." + i).trim());
		}
		if (paths.isEmpty()) {
			return null;
		}
		int first = 0;
		try {
			// A value that is not a number leaves first at 0 after the warning.
			first = Integer.parseInt(p.getProperty("firstImage", "0").trim());
		} catch (NumberFormatException e) {
			logger.log(Level.WARNING, "Bad firstImage in selection file " + fileName);
		}
		// A negative index or one past the last path falls back to the first path, so the index
		// always points into paths.
		if (first < 0 || first >= paths.size()) {
			first = 0;
		}
		// A file without a level counts as an image selection.
		String level = p.getProperty("level", "image").trim();
		return new Selection(level, paths.toArray(new String[0]), first);
	}
}
