package com.ge.med.idc;

/**
 * This interface defines methods for pan and zoom type of operations. These
 * operations can be implemented by any class. 
 * 
 */
public interface PanZoomCapable extends Capable{
	
	/**
	 * Interpolation codes start at 10001 and can be compared as plain ints.
	 */
	public static final int INTERPOLATION_NEARESTNEIGHBOR =    10001;
	
	public static final int INTERPOLATION_BILINEAR =           10002;
	
	public static final int INTERPOLATION_BICUBIC =            10003;
	
	/**
	 * Key strings that name the zoom, pan and orientation operations.
	 */
	public static final String ZOOM = "zoom";
	
	public static final String PAN = "pan";
	
	public static final String IMAGE_ORIENTATION = "IMAGE_ORIENTATION";
	
	
	
	/**
	 * Units of the argument are left to implementations; the name suggests a percentage.
	 */
	public void setZoom(double zoompercent);
	
	public  double getZoom() ;
	
	public void setRotate(double angle);
	
	public double getRotate();
	
	public void setPan(double x,double y);
	
	public void setPanY(double y);
	
	public double getPanY();
	
	public void setPanX(double x);
	
	public double getPanX();
	
	public void flipVertical();
	
	public void flipHorizontal();
	
	/**
	 * Restores the pan and zoom state to the implementation's default.
	 */
	public void resetPanZoom();
	
}
