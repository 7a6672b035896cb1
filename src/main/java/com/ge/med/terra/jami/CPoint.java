package com.ge.med.terra.jami;

import com.ge.med.jnu.geom.JnPoint2D;

import java.awt.Point;
import java.awt.geom.Point2D;

/**
 * Point with a coordinate system tag.
 * 
 */
 public class CPoint extends CPointBase
{

	// default constructor
	public CPoint()
	{
		super();
	}



	// empty constructor
	public CPoint(byte csystem)
	{
		super(csystem);
	} // CPoint



	// value constructor
	public CPoint(double [] coords, byte csystem)
	{
        super(coords, csystem);
	} // CPoint



	// value constructor
	public CPoint(double x, double y, double z, byte csystem)
	{
        super(x, y, z, csystem);
	} // CPoint



    // value constructor
    public CPoint(Point2D point, byte csystem)
    {
        this(point.getX(), point.getY(), 0.0, csystem);
    } //CPoint



	// value constructor
	public CPoint(int x, int y, int z, byte csystem)
	{
        super(x, y, z, csystem);
	} // CPoint



	// copy constructor used for cloning
	public CPoint(CPoint p)
	{
        super(p.x, p.y, p.z, p.csystem);

	} // CPoint



	// difference vector from start to end
	public CPoint(CPoint start, CPoint end)
	{
		// Copies end first and then subtracts start, so the result is end minus start and carries
		// end's coordinate system tag.
		this(end);
        this.subtract(start);

	} // CPoint



	// difference vector from start to end, coordinate system 1
	public CPoint(Point start, Point end)
	{
        // The vector lies in the plane (z = 0) and is tagged coordinate system 1, like the Point
        // constructor below.
        super(end.getX() - start.getX(), 
              end.getY() - start.getY(), 
              0.0, (byte) 1);
	} // CPoint


    
	// point in coordinate system 1
	public CPoint(Point point)
	{
        super(point.getX(), point.getY(), 0.0, (byte) 1);
	} // CPoint



	// clone
	public Object clone()      // Shallow copy is fine.
	{
		return new CPoint(this);
	} // clone



    public final boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj instanceof CPoint) {
            // Equal coordinates in different coordinate systems do not count as equal points.
            if (((CPoint)obj).csystem != csystem) {
                return false;
            }
            
            return super.equals(obj);
        }
        else {
            return false;
        }
    } // equals



    public int hashCode()
    {
        // csystem is mixed into the hash so that points that equals() separates by their tag also
        // tend to hash apart.
        int result = 31 * super.hashCode() + csystem;
        return result;
    } // hashCode
    


    public final CPoint cross (CPoint p, CPoint cross)
    {
		// The result takes this point's tag, and p's tag is not checked. The output must not be
		// this or p, because x is overwritten while it is still needed to compute y and z.
		cross.csystem = this.csystem;
        cross.x = this.y * p.z - p.y * this.z;
        cross.y = -this.x * p.z + this.z * p.x;
        cross.z = this.x * p.y - this.y * p.x;

		return cross;
    } // cross



    public final CPoint cross (CPoint p)
    {
		// Writes into a fresh point, so neither operand is changed.
		CPoint r = new CPoint(this.csystem);
		return this.cross(p,r);
    } // cross



    public final void setPoint(Point start, Point end) {
        x = end.getX() - start.getX();
        y = end.getY() - start.getY();
        z = 0.0;
        // Same result as the CPoint(Point, Point) constructor, but reuses this object.
        csystem = 1;
    } // setPoint



    public CPoint(JnPoint2D start, JnPoint2D end)
    {
        super(end.getX() - start.getX(), 
              end.getY() - start.getY(),
              0.0,
              (byte) 1);
    }

} // CPoint
