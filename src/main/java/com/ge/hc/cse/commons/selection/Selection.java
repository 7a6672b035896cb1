package com.ge.hc.cse.commons.selection;

/**
 * A selection handed over by another application: the level selected ("patient", "exam",
 * "series" or "image"), the files of the selected objects and which of them is the first image.
 */
public class Selection {

	private final String level;
	private final String[] paths;
	private final int indexOfFirstImage;

	/**
	 * The array is kept as given, not copied, and getSelectionFilePaths returns that same array.
	 * Only SelectionReader is shown keeping indexOfFirstImage within paths.
	 */
	public Selection(String level, String[] paths, int indexOfFirstImage) {
		this.level = level;
		this.paths = paths;
		this.indexOfFirstImage = indexOfFirstImage;
	}

	public String getLevel() {
		return level;
	}

	public String[] getSelectionFilePaths() {
		return paths;
	}

	public int getIndexOfFirstImage() {
		return indexOfFirstImage;
	}
}
