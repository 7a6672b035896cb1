package com.ge.med.jnu.geom;

/**
 * A line segment from (x1, y1) to (x2, y2).
 */
public class JnLine2D {

	public double x1;
	public double y1;
	public double x2;
	public double y2;

	public double getX1() {
		return x1;
	}

	public double getY1() {
		return y1;
	}

	public double getX2() {
		return x2;
	}

	public double getY2() {
		return y2;
	}

	/** A new point at the start. */
	public JnPoint2D getP1() {
		// Returns a new point; changing it does not move the line.
		return new JnPoint2D.Double(x1, y1);
	}
}
