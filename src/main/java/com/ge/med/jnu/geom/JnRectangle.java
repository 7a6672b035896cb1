package com.ge.med.jnu.geom;

/**
 * A rectangle with integer origin (x, y) and size (width, height).
 */
public class JnRectangle {

	public int x;
	public int y;
	public int width;
	public int height;

	/**
	 * Widens the int field to double; getHeight does the same.
	 */
	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}
}
