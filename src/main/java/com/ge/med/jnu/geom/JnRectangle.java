package com.ge.med.jnu.geom;

/**
 * A rectangle with integer origin (x, y) and size (width, height).
 */
public class JnRectangle {

	public int x;
	public int y;
	public int width;
	public int height;

	public JnRectangle() {
	}

	public JnRectangle(int x, int y, int width, int height) {
		setBounds(x, y, width, height);
	}

	public void setBounds(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}
}
