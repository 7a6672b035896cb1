package com.ge.med.cse.cvf.j3d;

import javax.swing.BoundedRangeModel;

/**
 * The range model of a 3D paging bar: the int value is the frame, the double value its exact
 * position, and a slab thickness (in mm) with its maximum; marker indices mark frames of note.
 */
public interface J3DSlabLocationRangeModel extends BoundedRangeModel {

    public double getThickness();

    public void setThickness(double thickness);

    /**
     * The exact frame position, in frames. getValue is the frame number.
     */
    public double getDoubleValue();

    public void setDoubleValue(double val);

    public double getMaxThickness();

    public void setMaxThickness(double mm);

    public void setThicknessControlEnabled(boolean enabled);

    public boolean isThicknessControlEnabled();

    /**
     * Frames to mark, as possibly fractional frame positions.
     */
    public double[] getMarkerIndices();

    public void setMarkerIndices(double[] indices);
}
