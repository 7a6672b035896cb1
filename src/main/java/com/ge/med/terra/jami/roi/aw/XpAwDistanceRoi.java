/*
 * Implements a two-point distance measurement on an image, drawn as a line with an arrowhead at
 * each end and labelled with its length in mm and its angle in degrees. The ends live in points in
 * image coordinates; generateModelPolygon and generateDrawPolygon rebuild the model path, the
 * display path with arrows, the thinned hit-test list and the bounding box from them, and must run
 * again after any end moves. Whole-ROI drags go through dragMouse and translate, while single-end
 * drags go through anchorPressed then anchorDragged. The handles sit handleGap units beyond each
 * end, at positions kept in handle_points by setGapHandle and updateGapHandle. Two nested creators
 * build new ROIs from mouse input, and writeObject and readObject carry the point coordinates by
 * hand because the lists are transient.
 */
package com.ge.med.terra.jami.roi.aw;

import com.ge.med.idc.ComponentCapable;
import com.ge.med.idc.ComponentCreator;
import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.jami.GSPSGraphic;
import com.ge.med.terra.jami.RoiActor;
import com.ge.med.terra.jami.XpGeomUtils;
import com.ge.med.terra.jami.XpHandle;
import com.ge.med.terra.jami.XpHandleVc;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.XpPixelStatistics;
import com.ge.med.terra.jami.XpPropertiesManager;
import com.ge.med.terra.jami.XpRoiComponentCreator;
import com.ge.med.terra.jami.XpVisualComponent;
import com.ge.med.terra.jami.roi.RoiShapeModel;
import com.ge.med.terra.jami.roi.XpRoiHandleContainer;
import com.ge.med.terra.jami.roi.XpStatisticsRoi;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * clone rebuilds a fresh instance from copied points instead of using Object.clone, so the
 * transient lists and handles are never shared.
 */
@SuppressWarnings("serial")
public class XpAwDistanceRoi extends XpStatisticsRoi implements Cloneable, Serializable
{
	/**
	 * Degree sign appended after the angle in the statistics label.
	 */
	private static final String DEG_SYMBOL;

	static {
		DEG_SYMBOL = new String (new char [] {'\u00B0'});
	}
	/**
	 * Hit tolerance for containsROI, set once by the static block below.
	 */
	private static int LINE_SENSITIVITY;
	/**
	 * Model shape fetched from the superclass in init, holding the line in image coordinates; both
	 * generate methods reset and refill it.
	 */
	private transient GeneralPath polygon = null;
	/**
	 * Path returned by getDrawShape, holding the line plus both arrowheads after conversion
	 * through getDisplayPoint.
	 */
	private transient GeneralPath drawPolygon = new GeneralPath();
	private transient List <Point2D> points = new ArrayList <Point2D> ();
	/**
	 * Scratch targets for translate, one per point, so a move can be checked for every end before
	 * any end changes.
	 */
	private transient List <Point2D> txpoints = new ArrayList <Point2D> ();


	/**
	 * Handle positions beyond each end; updateHandles puts handle i at entry i.
	 */
	private transient List <Point2D> handle_points = new ArrayList <Point2D> ();
	private transient Point2D tmpPoint1 = new Point2D.Double();

	private transient Point2D tmpPoint2 = new Point2D.Double();
	private transient Point2D containsTemp = new Point2D.Double();
	private transient Point2D clipPt = new Point2D.Double();
	private transient List <Point2D> approxPts = new ArrayList <Point2D>();
	/**
	 * Bounding box of points, refreshed only by generateDrawPolygon and used by containsROI as a
	 * quick reject; being non-transient, it is serialized.
	 */
	private double minX = 0;
	private double maxX = 0;
	private double minY = 0;
	private double maxY = 0;

	/**
	 * Unclipped running position of the dragged end, seeded by anchorPressed and advanced by each
	 * anchorDragged delta.
	 */
	private transient Point2D accumPoint = new Point2D.Double();

	/**
	 * Display position for the ROI id label, as of the last generateDrawPolygon call.
	 */
	private transient Point2D firstPtOffset = new Point2D.Double();
	/**
	 * Closing takes effect only with more than two points.
	 */
	private boolean closed = false;
	private boolean idealMetrics = true;
	private boolean doHandles = true;
	private int handleGap = 10;

	/**
	 * Arrowhead length and half width, in the same units as points.
	 */
	public static int ARROWLENGTH = 8;
	public static int ARROWHALFWIDTH = 4;


	// line hit sensitivity may be overridden by a property; non-positive values fall back to 4
	static
	{
		String ls = XpPropertiesManager.getProperty("jami.roi.polygon.linesensitivity");
		int ils = 4;
		if (ls != null)
		{
			// A non-numeric value makes parseInt throw during class initialization.
			ils = Integer.parseInt(ls);
			if (ils <= 0)
				ils = 4;
		}
		LINE_SENSITIVITY = ils;
	}

	public XpAwDistanceRoi(Point2D [] pts)
	{
		// The empty path becomes the model shape that init fetches back as polygon.
		super(new GeneralPath());
		init(pts, false, true);
	}

	public XpAwDistanceRoi(Point2D [] pts, boolean calcPixelStatistics)
	{
		super(new GeneralPath());
		init(pts, calcPixelStatistics, true);
	}

	public XpAwDistanceRoi(Point2D [] pts, boolean calcPixelStatistics, boolean doHandles)
	{
		super(new GeneralPath());
		init(pts, calcPixelStatistics, doHandles);
	}

	/**
	 * Anything but exactly two points returns early, leaving the shape empty and no handles.
	 * Otherwise each point gets a filled handle with index i and a scratch entry in txpoints.
	 * setGapHandle has to follow the loop because it reads points 0 and 1.
	 */
	private void init(Point2D[] pts, boolean pixStats, boolean doHandles)
	{
		this.polygon = (GeneralPath) this.getModelShape();
		this.setCalcPixelStats(pixStats);
		this.doHandles = doHandles;
		XpHandle handle;
		if ((pts == null) || (pts.length <= 0) || (pts.length != 2))
			return;
		for (int i = 0; i < pts.length; ++i)
		{
			points.add(pts[i]);
			txpoints.add(new Point2D.Double());
			handle = new XpHandle(this, i, 16);
			handle.setFilled(true);
			add(handle);
		}
		setGapHandle(handleGap);
		generateModelPolygon();
	}

	/**
	 * Perform a cloning.
	 *
	 * @return an <code>Object</code> value
	 */
	@Override
	public Object clone()
	{
		// Points are cloned so the two ROIs never move each other's ends. The one-argument
		// constructor starts pixel statistics off, and copyObject then copies the superclass state
		// and the three flags.
		int len = points.size();
		Point2D[] ptarray = new Point2D[len];
		for (int i = 0; i < len; ++i)
		{
			Point2D thept = points.get(i);
			ptarray[i] = (Point2D) thept.clone();
		}
		XpAwDistanceRoi ccr = new XpAwDistanceRoi(ptarray);
		copyObject(ccr);
		return ccr;
	}

	/**
	 * Copy the fields of this object into the specified object.
	 * This should only be called after a new object has been created.
	 *
	 * @param o a <code>XpAwDistanceRoi</code> value
	 */
	@Override
	protected void copyObject(Object o)
	{
		XpAwDistanceRoi pr = (XpAwDistanceRoi) o;
		super.copyObject(pr);
		pr.closed = this.closed;
		pr.idealMetrics = this.idealMetrics;
		pr.doHandles = this.doHandles;
	}

	/**
	 * Return a shape representing the entire ROI.
	 *
	 * @return a <code>Shape</code> value
	 */
	@Override
	public final Shape getDrawShape()
	{
		// The path is rebuilt on every call, so it follows the current points.
		generateDrawPolygon();
		return drawPolygon;
	}

	public final double getLineAngle()
	{
		return getLineAngle(0);
	}

	/**
	 * With absolute deltas and dx as atan2's first argument, the result is measured from the
	 * vertical axis and lies between 0 and pi/2. Ends (0,0),(3,3) give 45 degrees, (0,0),(10,0)
	 * give 90 and (0,0),(0,10) give 0. Any count other than two gives 0.
	 */
	public final double getLineAngle(int pairIdx)
	{
		int len = points.size();
		if (len == 2)
		{
			Point2D p1 = points.get(0);
			Point2D p2 = points.get(1);
			double dy = Math.abs(p2.getY() - p1.getY());
			double dx = Math.abs(p2.getX() - p1.getX());
			return Math.atan2(dx, dy);
		}
		else return 0;
	}

	@Override
	public final String createRoiStatLabel(XpPixelStatistics ps)
	{
		double angle = Math.toDegrees(getLineAngle());
		double distance = getLength();
		int len = points.size();
		String roiStat = getRoiLabel() + ": ";
		// With any other point count, the label holds only the ROI name and colon.
		if (len == 2) {
			roiStat += "distance "+statFormat0(distance)+" mm";
			roiStat += ", angle "+statFormat(angle)+DEG_SYMBOL;
		}

		return roiStat;
	}

	@Override
	public final void render(XpVisualComponent vc, Graphics2D g)
	{
		// The id is drawn after the superclass render, at firstPtOffset.
		super.render(vc, g);
		g.setColor(XpHandleVc.getHandleColor());
		drawRoiId(g, firstPtOffset.getX(), firstPtOffset.getY());
	}

	/**
	 * The new handle's index is the current handle count, which matches the point's index only
	 * while each point has exactly one handle.
	 */
	public final void addPoint(Point2D p)
	{
		points.add(p);
		txpoints.add(new Point2D.Double());
		int new_id = getNumHandles();
		XpHandle handle = new XpHandle(this, new_id, 16);
		handle.setFilled(false);
		add(handle);
		generateModelPolygon();
		syncModel();
	}

	/**
	 * Returns the live point, so a caller that moves it must regenerate the paths and sync the
	 * model.
	 */
	public final Point2D getPoint(int i)
	{
		return points.get(i);
	}

	public final int getNumPoints()
	{
		return points.size();
	}

	/**
	 * Rebuilds polygon and approxPts only; drawPolygon and the bounding box are untouched.
	 */
	private final void generateModelPolygon()
	{
		float x;
		float y;
		Point2D p;
		Point2D prev;
		polygon.reset();
		approxPts.clear();
		int nPts = points.size();
		if (nPts > 0)
		{
			p = points.get(0);
			prev = p;
			approxPts.add(p);
			x = (float) p.getX();
			y = (float) p.getY();
			polygon.moveTo(x, y);
			for (int i = 1; i < nPts; ++i)
			{
				p = points.get(i);
				x = (float) p.getX();
				y = (float) p.getY();
				polygon.lineTo(x, y);
				// A point is kept when its squared distance from the last kept point exceeds 6, or
				// when there are fewer than 100 points. So both usual ends are kept, while in a
				// long trace a point 2 units from the last kept one (squared 4) is skipped.
				double distance = p.distanceSq(prev);
				if ((distance > 6) || (nPts < 100))
				{
					approxPts.add(p);
					prev = p;
				}
			}
			if (closed && (nPts > 2))
			{
				polygon.closePath();
			}
		}
	}

	/**
	 * generateDrawPolygon
	 * 		- Redraw all entire polygon
	 * 		- The points in points are transferred to real time coord of display image
	 * 		- Arrow is drawn
	 */
	private final void generateDrawPolygon()
	{
		float x;
		float y;
		Point2D p;
		float t_x;
		float t_y;
		// Both paths are rebuilt from the same points in one pass, and the bounding box is
		// recomputed alongside them.
		polygon.reset();
		drawPolygon.reset();
		int nPts = points.size();

		if (nPts > 0) {

			p = points.get(0);
			x = (float) p.getX();
			y = (float) p.getY();
			getDisplayPoint(p, tmpPoint1);
			t_x = (float) tmpPoint1.getX();
			t_y = (float) tmpPoint1.getY();
			polygon.moveTo(x, y);
			drawPolygon.moveTo(t_x, t_y);
			// Label anchor used by render: 4 right of and 2 above the first end, in display space.
			firstPtOffset.setLocation(t_x + 4, t_y -2);
			minX = maxX = x;
			minY = maxY = y;
			for (int i = 1; i < nPts; ++i)
			{
				p = points.get(i);
				x = (float) p.getX();
				y = (float) p.getY();

				getDisplayPoint(p, tmpPoint1);
				t_x = (float) tmpPoint1.getX();
				t_y = (float) tmpPoint1.getY();

				polygon.lineTo(x, y);
				drawPolygon.lineTo(t_x, t_y);

				if (x < minX)
					minX = x;
				if (x > maxX)
					maxX = x;
				if (y < minY)
					minY = y;
				if (y > maxY)
					maxY = y;
			}

			// Reading index 1 requires at least two points.
			Point2D firstp = points.get(0);
			Point2D secondp = points.get(1);

			// The first call puts an arrowhead at the first end and the second call one at the
			// second end. Each tip is shifted half a unit, along x for the first and along y for
			// the second.
			drawArrow(secondp.getX() + .5, secondp.getY(), firstp.getX() + .5, firstp.getY());
			drawArrow(firstp.getX(), firstp.getY() + .5, secondp.getX(), secondp.getY() + .5);

			if (closed && (nPts > 2))
			{
				polygon.closePath();
				drawPolygon.closePath();
			}
		}

	}
	/**
	 * Offsets the handles handleGap units outward along the line: ends (0,0),(20,0) with gap 10
	 * give (-10,0) and (30,0). Each call appends two entries, while updateGapHandle rewrites only
	 * entries 0 and 1.
	 */
	public void setGapHandle(int gap)
	{
		Point2D p1 = points.get(0);
		Point2D p2 = points.get(1);
		Point2D.Double v = getVector(p1, p2);
		Point2D.Double multH = new Point2D.Double(v.getX() * gap, v.getY() * gap);
		double hx = p1.getX() - multH.getX();
		double hy = p1.getY() - multH.getY();
		double hx1 = p2.getX() + multH.getX();
		double hy1 = p2.getY() + multH.getY();
		handle_points.add(new Point2D.Double(hx, hy));
		handle_points.add(new Point2D.Double(hx1, hy1));
	}

	/**
	 * Same offsets as setGapHandle, written into entries that must already exist.
	 */
	public void updateGapHandle(int gap)
	{
		Point2D p1 = points.get(0);
		Point2D p2 = points.get(1);
		Point2D.Double v = getVector(p1, p2);
		Point2D.Double hp1 = new Point2D.Double(0, 0);
		Point2D.Double hp2 = new Point2D.Double(0, 0);
		Point2D.Double multH = new Point2D.Double(v.getX() * gap, v.getY() * gap);
		double hx = p1.getX() - multH.getX();
		double hy = p1.getY() - multH.getY();
		double hx1 = p2.getX() + multH.getX();
		double hy1 = p2.getY() + multH.getY();
		handle_points.get(0).setLocation(new Point2D.Double(hx, hy));
		handle_points.get(1).setLocation(new Point2D.Double(hx1, hy1));
	}


	/**
	 * Coincident points give (1,0), so the handles then sit handleGap units left and right of the
	 * shared point rather than dividing by zero.
	 */
	public Point2D.Double getVector(Point2D p1, Point2D p2)
	{
		Point2D.Double v = new Point2D.Double(p2.getX() - p1.getX(), p2.getY() - p1.getY());
		// normalize
		double nv = XpGeomUtils.norm(v);
		if (nv == 0)
		{
			v.setLocation(1.0, 0.0);
		}
		else
		{
			double vx = v.x / nv;
			double vy = v.y / nv;
			v.setLocation(vx, vy);
		}
		return v;
	}


	@Override
	public void roiDragged(MouseEvent e)
	{
		// After a whole-ROI drag, the handle positions follow the moved ends.
		super.roiDragged(e);
		updateGapHandle(handleGap);
	}

	/**
	 * Tip is (x2,y2), and the barbs lie ARROWLENGTH further along the direction from (x1,y1) to
	 * the tip, ARROWHALFWIDTH to each side. From (0,0) to (10,0): angle 0, v1 (8,0), v2 (0,-4),
	 * corners (18,-4) and (18,4). Math.floor rounds negatives down, so 8*cos(135 degrees), about
	 * -5.66, becomes -6.
	 */
	public void drawArrow(double x1, double y1, double x2, double y2)
	{
		double angle = Math.atan2(y2 - y1, x2 - x1);
		// arrow.vector from end to corner
		Point2D.Double v1 = new Point2D.Double(
				(int) Math.floor(ARROWLENGTH * Math.cos(angle)),
				(int) Math.floor(ARROWLENGTH * Math.sin(angle)));
		// arrow.vector along the corner
		Point2D.Double v2 = new Point2D.Double(
				(int) Math.floor(ARROWHALFWIDTH * Math.sin(angle)),
				-(int) Math.floor(ARROWHALFWIDTH * Math.cos(angle)));
		// get the corner1
		Point2D.Double p1 = new Point2D.Double(x2, y2);
		p1.x += v1.x;
		p1.y += v1.y;
		p1.x += v2.x;
		p1.y += v2.y;
		// get the corner 2
		Point2D.Double p2 = new Point2D.Double(x2, y2);
		p2.x += v1.x;
		p2.y += v1.y;
		p2.x -= v2.x;
		p2.y -= v2.y;

		Point2D.Double p1Disp = new Point2D.Double(0, 0);
		Point2D.Double p2Disp = new Point2D.Double(0, 0);
		Point2D.Double x2Disp = new Point2D.Double(0, 0);

		// Geometry is finished before mapping, so arrow sizes are in the units of points rather
		// than display pixels.
		getDisplayPoint(p1, p1Disp);
		getDisplayPoint(p2, p2Disp);
		getDisplayPoint(new Point2D.Double(x2, y2), x2Disp);

		// Each barb is its own subpath into the tip, giving two open strokes appended after the
		// line.
		drawPolygon.moveTo((float) p1Disp.getX(), (float)p1Disp.getY());
		drawPolygon.lineTo((float)x2Disp.getX(), (float)x2Disp.getY());
		drawPolygon.moveTo((float)p2Disp.x, (float)p2Disp.y);
		drawPolygon.lineTo((float)x2Disp.getX(),(float) x2Disp.getY());
	}

	@Override
	public void anchorPressed(MouseEvent e, Object source)
	{
		super.anchorPressed(e, source);
		XpHandle xph = (XpHandle) source;
		// The handle's anchor index picks the end; its start position is copied so later deltas
		// accumulate without moving the point yet.
		int i = xph.getAnchorPointIndex();
		Point2D p = points.get(i);
		accumPoint.setLocation(p);
	}

	@Override
	public void anchorDragged(MouseEvent e, CPoint drag, Object source)
	{
		super.anchorDragged(e, drag, source);
		XpHandle xph = (XpHandle) source;
		int i = xph.getAnchorPointIndex();
		Point2D p = points.get(i);
		// Deltas keep accumulating while the end is held back, so the end waits while the pointer
		// is outside the clip region and resumes once the running position is inside again.
		accumPoint.setLocation(accumPoint.getX() + drag.x, accumPoint.getY()
				+ drag.y);
		double x = accumPoint.getX();
		double y = accumPoint.getY();
		clipPoint(x, y, clipPt);
		// The end moves only when clipPoint left the position unchanged; a clipped position is
		// never applied.
		if (x == clipPt.getX() && y == clipPt.getY()) {
			p.setLocation(clipPt);
			updateGapHandle(handleGap);
		}
		syncModel();
	}

	/**
	 * Detects when the given display point is near one of the ROI's line segments.
	 */
	@Override
	public boolean containsROI(XpVisualComponent vc, int x, int y)
	{
		Point2D prev;
		Point2D first;
		// The display point is converted to image coordinates to compare with the bounding box and
		// approxPts.
		getImagePoint(x, y, containsTemp);
		double xx = containsTemp.getX();
		double yy = containsTemp.getY();
		// iterate over all lines
		if ((xx >= minX - LINE_SENSITIVITY) && (xx <= maxX + LINE_SENSITIVITY)
				&& (yy >= minY - LINE_SENSITIVITY) && (yy <= maxY + LINE_SENSITIVITY))
		{
			// Reached only inside the box widened by LINE_SENSITIVITY: with x range 10..30 and
			// sensitivity 4, x must be 6..34. Segment tests then truncate the coordinates to ints.
			first = approxPts.get(0);
			prev = first;
			int len = approxPts.size();
			for (int i = 1; i < len; ++i)
			{
				Point2D p = approxPts.get(i);
				if (XpGeomUtils.containsCoord((int) xx, (int) yy, prev, p, LINE_SENSITIVITY))
				{
					return true;
				}
				prev = p;
			}
			// The closing segment back to the first point is tested only when closed.
			if (closed)
			{
				if (XpGeomUtils.containsCoord((int) xx, (int) yy, prev, first, LINE_SENSITIVITY))
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Only id 0 is supported; its creator allows a single segment.
	 */
	public static ComponentCreator getLineComponentCreator(int ccid)
	{
		if (ccid == 0)
			return new PolygonComponentCreator(1);
		return null;
	}

	/**
	 * Presses add points until nSegments is reached, with -1 meaning unlimited. Button-1 drags
	 * move the last point, and release ends placement. One pm field means one ROI is built at a
	 * time.
	 */
	private static class PolygonComponentCreator extends XpRoiComponentCreator
	{

		private XpAwDistanceRoi pm = null;

		/**
		 * getRoiActor sets segments to 1 because its two seed points already form one segment.
		 */
		private int nSegments = -1;
		private int segments = 0;

		public PolygonComponentCreator(int nSegments)
		{
			this.nSegments = nSegments;
		}

		public PolygonComponentCreator()
		{

		}

		/**
		 * The seed ends are one unit apart, ending at (x,y), which keeps them out of the
		 * coincident case.
		 */
		public RoiActor getRoiActor(double x, double y)
		{
			Point2D[] pts = new Point2D[2];

			pts[0] = new Point2D.Double(x - 1, y);
			pts[1] = new Point2D.Double(x, y);

			pm = new XpAwDistanceRoi(pts);
			segments = 1;

			return pm;
		}

		public void mouseDragged(MouseEvent me)
		{
			XpVisualComponent jc = (XpVisualComponent) me.getSource();
			int modifiers = me.getModifiers();
			final int mbutton1 = modifiers & MouseEvent.BUTTON1_MASK;
			final int mbutton2 = modifiers & MouseEvent.BUTTON2_MASK;
			int x = me.getX();
			int y = me.getY();
			if (mbutton1 != 0)
			{
				if (pm != null)
				{
					int nPts = pm.getNumPoints();
					// getPoint returns the live object, so setLocation moves the ROI directly.
					Point2D p = pm.getPoint(nPts - 1);

					CPoint img_pt = getImgPt(jc, x, y);

					double xx = img_pt.x;
					double yy = img_pt.y;
					p.setLocation(xx, yy);
					pm.generateDrawPolygon();
					pm.syncModel();
					jc.repaint();
				}
			}
		}

		public void mouseClicked(MouseEvent me)
		{
		}

		public void mousePressed(MouseEvent me)
		{
			XpVisualComponent vc = (XpVisualComponent) me.getSource();
			int modifiers = me.getModifiers();
			final int mbutton1 = modifiers & MouseEvent.BUTTON1_MASK;
			final int mbutton2 = modifiers & MouseEvent.BUTTON2_MASK;
			int x = me.getX();
			int y = me.getY();
			if (mbutton1 != 0)
			{
				// The first press creates the ROI through dropRoi; later presses may add points.
				if (pm == null)
				{
					dropRoi(me);
				}
				else if ((nSegments == -1) || (segments < nSegments))
				{
					CPoint img_pt = getImgPt(vc, x, y);
					// Coordinates are truncated to whole pixels. When segments is already 1 and
					// nSegments is 1, this branch does not run.
					int xx = (int) img_pt.x;
					int yy = (int) img_pt.y;
					pm.addPoint(new Point2D.Double(xx, yy));
					segments += 1;
					pm.setSelected(true);
				}
				vc.repaint();
			}
		}

		public void mouseReleased(MouseEvent me)
		{
			XpVisualComponent jc = (XpVisualComponent) me.getSource();
			int modifiers = me.getModifiers();
			final int mbutton1 = modifiers & MouseEvent.BUTTON1_MASK;
			final int mbutton2 = modifiers & MouseEvent.BUTTON2_MASK;
			int x = me.getX();
			int y = me.getY();
			// pm must be set here.
			pm.generateDrawPolygon();

			jc.repaint();
			// Placement ends on a release without button 1, or with it once the cap is reached, so
			// nSegments 1 with segments 1 ends on any release. A perpetual creator instead forgets
			// the ROI so the next press starts anew.
			if ((mbutton1 == 0)
					|| ((mbutton1 != 0) && (segments == nSegments)))
			{
				if (!isPerpetual())
				{
					ComponentCapable cc = getComponentCapable(jc);
					shutdown(cc);
				}
				else
				{
					pm = null;
					segments = 0;
				}
			}
		}
	}

	/**
	 * The first pass clips every target into txpoints. In clip mode it abandons the whole move if
	 * any end would be clipped, keeping length and angle. The second pass copies the targets into
	 * points. Outside clip mode, each end is clamped on its own.
	 */
	private void translate(double tx, double ty)
	{
		double x;
		double y;
		double cx;
		double cy;
		Point2D p;
		Point2D txp;
		int len = points.size();
		boolean dotranslate = true;
		for (int i = 0; i < len; ++i)
		{
			p = points.get(i);
			txp = txpoints.get(i);
			x = p.getX() + tx;
			y = p.getY() + ty;
			clipPoint(x, y, clipPt);
			cx = clipPt.getX();
			cy = clipPt.getY();
			if (((x != cx) || (y != cy)) && isClipRoi())
			{
				dotranslate = false;
				break;
			}
			txp.setLocation(cx, cy);
		}
		if (dotranslate)
		{
			for (int i = 0; i < len; ++i)
			{
				p = points.get(i);
				txp = txpoints.get(i);
				p.setLocation(txp);
			}
			// This also refreshes the bounding box used by containsROI.
			generateDrawPolygon();
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected final void dragMouse(CPoint drag)
	{
		// The model is synced even when translate declined the move.
		translate(drag.x, drag.y);
		syncModel();
	}

	@Override
	protected void updateHandles()
	{
		// Handles go to the gap positions beyond the ends, not onto the ends, reading one
		// handle_points entry per point.
		int len = points.size();
		for (int i = 0; i < len; ++i)
		{
			XpHandle h = get(i);
			Point2D p = handle_points.get(i);
			h.setLocation(p);
		}
	}

	/**
	 * Method used to determine whether this polygon is closed.
	 *
	 * @return      true if the polygon should be closed.
	 */
	public final boolean isClosed() {
		return closed;
	}
	/**
	 * Method used to determine whether this polygon is should be closed.
	 *
	 * @param       closed true if the polygon should be closed.
	 */
	public final void setClosed(boolean closed) {
		this.closed = closed;
	}

	@Override
	public GSPSGraphic gspsDescription()
	{
		// Points are copied into new objects, so the descriptor does not change with later edits.
		int len = points.size();
		Point2D[] pts = new Point2D[len];
		for (int i = 0; i < len; ++i)
		{
			Point2D p = points.get(i);
			pts[i] = new Point2D.Double(p.getX(), p.getY());
		}
		return new XpRoiHandleContainer.GraphicDescriptor("POLYLINE", pts);
	}

	/**
	 * Determines whether this polygon should report it's length in terms of ideal
	 * image metrics (translated by pixel dimensions) or raw pixel values.  ex:
	 * if the pixel dimension is 2mm, a raw pixel length of 10 would yield an ideal
	 * length of 20mm.
	 *
	 * @param       idealMetric    a <code>boolean</code> the flag to set.
	 */
	public void setIdealMetrics(boolean idealMetric)
	{
		this.idealMetrics = idealMetric;
	}

	/**
	 * Determines whether this polygon is set to report it's length in terms of
	 * ideal image metrics (translated by pixel dimensions).
	 *
	 * @return      boolean a <code>boolean</code> the flag to get.
	 */
	public boolean isIdealMetrics()
	{
		return this.idealMetrics;
	}

	/**
	 * Return the length property for the polygon.
	 *
	 * @return a <code>double</code> value
	 */
	@Override
	public double getLength()
	{
		// Without ideal metrics, the superclass length is returned unchanged.
		if (!idealMetrics) return super.getLength();
		XpImage img = getImage();
		int size = points.size();
		Point2D p1, p0;
		double len = 0;
		double x1, y1, x0, y0, dx, dy, l;
		// With no image the length is 0. Otherwise each coordinate is scaled by its axis pixel
		// size before segment lengths are summed: sizes 0.5 and 0.5 with ends (0,0),(30,40) give
		// 0.5*50 = 25.
		if (img != null)
		{
			double pdx = img.getPixelDimensionX();
			double pdy = img.getPixelDimensionY();
			for (int i = 1; i < size; ++i)
			{
				p1 = points.get(i);
				p0 = points.get(i - 1);
				x1 = p1.getX()*pdx;
				y1 = p1.getY()*pdy;
				x0 = p0.getX()*pdx;
				y0 = p0.getY()*pdy;
				dx  = x1 - x0;
				dy  = y1 - y0;
				l = Math.sqrt(dx*dx + dy*dy);
				len += l;
			}
		}
		return len;
	}

	/**
	 * Id 0 yields a creator that drops a 50-unit horizontal line starting at the click; other ids
	 * give null.
	 */
	public static ComponentCreator getComponentCreator(int ccid)
	{
		if (ccid == 0)
			return new XpDistanceComponentCreator();
		else return null;
	}

	/**
	 * Creates the component used to place a distance ROI.
	 */
	private static class XpDistanceComponentCreator extends XpRoiComponentCreator
	{

		public XpDistanceComponentCreator()
		{
		}

		public RoiActor getRoiActor(double x, double y)
		{
			Point2D[] pts1 = new Point2D[2];
			pts1[0] = new Point2D.Double(x, y);
			pts1[1] = new Point2D.Double(x+50, y);
			return new XpAwDistanceRoi(pts1);
		}
	}

	/**
	 * defaultWriteObject covers the box, flags and handleGap. Point count and x,y pairs follow by
	 * hand, then approxPts in the same form, and readObject reads them in this order. With no
	 * points, the point count is not written.
	 */
	private void writeObject (ObjectOutputStream s) throws IOException {
		// Write out element count, and any hidden stuff
		s.defaultWriteObject();
		if (points!=null && points.size()>0) {
			s.writeInt(points.size());
			for (int i=0;i<points.size();i++) {
				s.writeDouble(points.get(i).getX());
				s.writeDouble(points.get(i).getY());
			}
		}
		s.writeInt(approxPts.size());
		for (int i=0;i<approxPts.size();i++) {
			s.writeDouble(approxPts.get(i).getX());
			s.writeDouble(approxPts.get(i).getY());
		}
	}

	/**
	 * Deserialization skips this class's constructors and field initializers, so each transient
	 * field is null until set here. They must be rebuilt before init, which uses points, txpoints
	 * and approxPts.
	 */
	private void readObject (ObjectInputStream s) throws IOException {
		try {
			s.defaultReadObject();
			int size = s.readInt();
			List<Point2D> ds_points = new ArrayList<Point2D>();
			List<Point2D> ds_txpoints = new ArrayList<Point2D>();
			List<Point2D> ds_approxPts = new ArrayList<Point2D>();
			Point2D [] pts = new Point2D[size];
			for (int i=0;i<size;i++) {
				double x = s.readDouble();
				double y = s.readDouble();
				pts[i] = new Point2D.Double(x,y);
			}

			size = s.readInt();
			for (int i=0;i<size;i++) {

				// Java evaluates the two reads left to right, x before y. These values keep the
				// stream in step, but init clears and rebuilds approxPts from points.
				ds_approxPts.add(new Point2D.Double(s.readDouble(),s.readDouble()));
			}
			// points starts empty; init refills it from pts.
			points = ds_points;
			txpoints = ds_txpoints;
			approxPts = ds_approxPts;
			handle_points = new ArrayList<Point2D>();
			drawPolygon = new GeneralPath();
			tmpPoint1 = new Point2D.Double();
			tmpPoint2 = new Point2D.Double();
			containsTemp = new Point2D.Double();
			clipPt = new Point2D.Double();
			accumPoint = new Point2D.Double();
			firstPtOffset = new Point2D.Double();

			// A fresh model shape is installed so init can fetch it back as polygon.
			this.setRoiShapeModel(new RoiShapeModel(new GeneralPath()));
			// Pixel statistics and handles are passed as true here, whatever doHandles held when
			// written.
			init(pts, true, true);
		} catch (ClassNotFoundException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		}

	}
}
