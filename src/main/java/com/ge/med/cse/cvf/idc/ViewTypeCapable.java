package com.ge.med.cse.cvf.idc;

import com.ge.med.cse.cvf.j3d.ViewCalculator;
import com.ge.med.idc.Capable;
import com.ge.med.terra.jami.j3d.T3DViewport;

public interface ViewTypeCapable extends Capable
{
	/**The property for view type */
	static final String VIEW_TYPE_PROPERTY = "viewType";
	/**The property for locking view type */
	static final String VIEW_LOCKED_PROPERTY = "viewTypeLocked";
	/**view name const */
	static final String VIEW_A = "A";
	/**view name const */
	static final String VIEW_P = "P";
	/**view name const */
	static final String VIEW_R = "R";
	/**view name const */
	static final String VIEW_L = "L";
	/**view name const */
	static final String VIEW_S = "S";
	/**view name const */	
	static final String VIEW_I = "I";	
	
	/**The view type const for slice stacking */
	static final String VIEW_TYPE_AXIAL = "AXIAL";
	/**The view type const for slice stacking */
	static final String VIEW_TYPE_CORONAL= "CORONAL";
	/**The view type const for slice stacking */
	static final String VIEW_TYPE_SAGITTAL = "SAGITTAL";
	/**The view type const for slice stacking */
	static final String VIEW_TYPE_OBLIQUE = "OBLIQUE";
	/**The view type const for 3D volume rendering */
	static final String VIEW_TYPE_3D = "3D";
	/**The view type const for VR volume rendering */
	static final String VIEW_TYPE_VR = "VR";
	/**The view type const for 2D image stack */
	static final String VIEW_TYPE_2D = "2D";
	/**The view type const for batch preview */
	static final String VIEW_TYPE_BATCH_PREVIEW = "Batch_Preview";
	/**The view type const for plot */
	static final String VIEW_TYPE_PLOT = "Plot";

	/**
	 * Set the supported view types that are managable by this port.
	 * @param viewtypes All the view types available int he port.
	 */
	public void setSupportedViewTypes(String[] viewtypes);

	/**
	 * Get the supported view types that are managable by this port.
	 * @return All the view types available int he port.
	 */
	public String[] getSupportedViewTypes();
	
	/**
	 * Set the view type of the port to switch to the specified view.  
	 * The view type must be one of the supported view types.
	 * @param viewtype the view type to switch to
	 */
	public void setViewType(String viewtype);
	
	/**
	 * Return the view type which is the current view type of this port.
	 * @return the view type which is the current view type of this port.
	 */
	public String getViewType();
	
	/**
	 * Return the ViewTypeActor object for the specified view type.
	 * @return the ViewTypeActor object for the specified view type.
	 */
	public ViewTypeActor getViewType(String viewtype);
	
	/**
	 * Lock or unlock the current view type.  If locked, the port cannot change view from the view.  
	 * Otherwise, the port can be changed to other view types.
	 * @param lock true locks the port in the current view type.  false unlocks the port's view type to enable switching view types.
	 */
	public void lockViewType(boolean lock);
	
	/**
	 * Returns true if the view type is locked for the port.  False otherwise.
	 * @return return true if the view type is locked for the port.  False otherwise.
	 */
	public boolean isViewTypeLocked();

	/**
	 * View type to be implemented for building controllers that enable switching of view types for the port.
	 *
	 */
	public static interface ViewTypeActor
	{
		/**
		 * The actor is bound to one viewport at a time.
		 */
		public void setPort(T3DViewport port);
		public String getName();
		public boolean isObliqueControllable();
		public boolean is3DViewType();
		public boolean isViewLinkable();
		public boolean isVolumeLayersAllowed();
		public ViewCalculator getViewCalculator();
		public void refreshPort();
		public void reset();
		/**
		 * A grouped view type lists its sub types here, which are resolved with
		 * getViewType(String).
		 */
		public String[] getSubViewTypes();
		
		/**
		 * Returns the sub view type in the view type group. Returns null if no subViewType exists.
		 */
		public ViewTypeActor getViewType(String viewType);
		
	}
}
