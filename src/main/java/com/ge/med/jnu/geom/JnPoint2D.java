/*
 * Abstract 2D point whose equality and hashing go only through getX and getY, so any subclass
 * compares by coordinates, while Double keeps them in public fields.
 */
package com.ge.med.jnu.geom;

/**
 * A point in 2D; Double holds the coordinates.
 */
public abstract class JnPoint2D {

	/**
	 * A point with double coordinates.
	 */
	public static class Double extends JnPoint2D {

		public double x;
		public double y;

		public Double() {
		}

		public Double(double x, double y) {
			this.x = x;
			this.y = y;
		}

		public double getX() {
			return x;
		}

		public double getY() {
			return y;
		}

		public void setLocation(double x, double y) {
			this.x = x;
			this.y = y;
		}

		public String toString() {
			return "JnPoint2D.Double[" + x + ", " + y + "]";
		}
	}

	protected JnPoint2D() {
	}

	public abstract double getX();

	public abstract double getY();

	public abstract void setLocation(double x, double y);

	public void setLocation(JnPoint2D p) {
		setLocation(p.getX(), p.getY());
	}

	public boolean equals(Object o) {
		if (!(o instanceof JnPoint2D)) {
			return false;
		}
		JnPoint2D p = (JnPoint2D) o;
		return getX() == p.getX() && getY() == p.getY();
	}

	public int hashCode() {
		long b = java.lang.Double.doubleToLongBits(getX());
		// The y bits are multiplied by 31 before the XOR, so swapping x and y usually changes the
		// hash; the high and low 32 bits are then folded together.
		b ^= java.lang.Double.doubleToLongBits(getY()) * 31;
		return (int) b ^ (int) (b >> 32);
	}
}
