package com.ge.med.cse.cvf.saveimage;

import com.ge.med.jnu.JnVector3d;
import com.ge.med.terra.jami.XpImage;

import java.awt.image.BufferedImage;
import java.util.Hashtable;

/**
 * Plain holder passed to composite constructors; a value of -1 or null marks a field that was not
 * set.
 */
public class XpSaveParameters {
	/**
	 * The input XpImage used to generate this composite.
	 */
	public XpImage image = null;

	/**
	 * Reformat image actual thickness
	 */
	public double imageThickness = -1.0;

	/**
	 * Reformat image spacing create while saving the image
	 */
	public double sliceSpacing = -1.0;

	/**
	 * Rendering style of the image
	 */
	public String renderStyle = null;

	/**
	 * Default window width and level of the input dicom data
	 */
	public double[] defaultWindowWidthLevel = null;

	/**
	 * Is gray scale images inverted
	 */
	public boolean grayScaleInverted = false;

	/**
	 * Series number info
	 */
	public int seriesNum = -1;

	/**
	 * Series UID info
	 */
	public String seriesUID = null;
	
	/**
	 * Series Description info
	 */
	public String seriesDescription = null;

	/**
	 * Series date
	 */
	public long seriesDate = -1;

	/**
	 * Image number
	 */
	public int imageNum = -1;

	/**
	 * The input slice I axis vector
	 */
	public JnVector3d inputSliceI = null;

	/**
	 * The input slice J axis vector
	 */
	public JnVector3d inputSliceJ = null;

	/**
	 * The input slice normal
	 */
	public JnVector3d inputSliceN = null;

	/**
	 * The color composited image
	 */
	public BufferedImage coloredImage = null;

	/**
	 * Hashtable to store custom properties
	 */
	private Hashtable<Object, Object> clientProps = new Hashtable<Object, Object>();

	/**
	 * Add a property/value pair to the client param object. The properties are
	 * typically used for passing info that is not covered by other member
	 * variables in this object.
	 * 
	 * @param key
	 *            the property name
	 * @param value
	 *            the value for this property
	 */
	public void putClientProperty(Object key, Object value) {
		// Hashtable rejects a null key or value, so passing either throws NullPointerException.
		clientProps.put(key, value);
	}

	/**
	 * Get the object that was put into this client param object.
	 * 
	 * @param key
	 *            key of the object to get
	 */
	public Object getClientProperty(Object key) {
		// Returns null both for a missing key and when no properties were stored.
		return clientProps.get(key);
	}

}
