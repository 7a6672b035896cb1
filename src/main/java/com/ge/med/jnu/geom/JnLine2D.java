package com.ge.med.jnu.geom;

/**
 * A line segment from (x1, y1) to (x2, y2).
 */
public class JnLine2D {

	public double x1;
	public double y1;
	public double x2;
	public double y2;

	public JnLine2D() {
	}

	public JnLine2D(double x1, double y1, double x2, double y2) {
		setLine(x1, y1, x2, y2);
	}

	public JnLine2D(JnPoint2D p1, JnPoint2D p2) {
		setLine(p1.getX(), p1.getY(), p2.getX(), p2.getY());
	}

	public void setLine(double x1, double y1, double x2, double y2) {
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
	}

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
		return new JnPoint2D.Double(x1, y1);
	}

	/** A new point at the end. */
	public JnPoint2D getP2() {
		return new JnPoint2D.Double(x2, y2);
	}

	/** The distance from p to the nearest point of the segment. */
	public double ptSegDist(JnPoint2D p) {
		double dx = x2 - x1;
		double dy = y2 - y1;
		double len2 = dx * dx + dy * dy;
		double t = 0.0;
		if (len2 > 0.0) {
			t = ((p.getX() - x1) * dx + (p.getY() - y1) * dy) / len2;
			t = Math.max(0.0, Math.min(1.0, t));
		}
		double cx = x1 + t * dx - p.getX();
		double cy = y1 + t * dy - p.getY();
		return Math.sqrt(cx * cx + cy * cy);
	}

	/** True when this segment and l share at least one point. */
	public boolean intersectsLine(JnLine2D l) {
		int o1 = orientation(x1, y1, x2, y2, l.x1, l.y1);
		int o2 = orientation(x1, y1, x2, y2, l.x2, l.y2);
		int o3 = orientation(l.x1, l.y1, l.x2, l.y2, x1, y1);
		int o4 = orientation(l.x1, l.y1, l.x2, l.y2, x2, y2);
		if (o1 != o2 && o3 != o4) {
			return true;
		}
		return (o1 == 0 && onSegment(x1, y1, x2, y2, l.x1, l.y1))
			|| (o2 == 0 && onSegment(x1, y1, x2, y2, l.x2, l.y2))
			|| (o3 == 0 && onSegment(l.x1, l.y1, l.x2, l.y2, x1, y1))
			|| (o4 == 0 && onSegment(l.x1, l.y1, l.x2, l.y2, x2, y2));
	}

	/** Sign of the turn a->b->c: 1 counter-clockwise, -1 clockwise, 0 collinear. */
	private static int orientation(double ax, double ay, double bx, double by, double cx, double cy) {
		double v = (bx - ax) * (cy - ay) - (by - ay) * (cx - ax);
		return (v > 0.0) ? 1 : ((v < 0.0) ? -1 : 0);
	}

	/** For c collinear with a-b: true when c lies within the segment's bounds. */
	private static boolean onSegment(double ax, double ay, double bx, double by, double cx, double cy) {
		return cx >= Math.min(ax, bx) && cx <= Math.max(ax, bx)
			&& cy >= Math.min(ay, by) && cy <= Math.max(ay, by);
	}
}
