package com.ge.med.cse.cvf.j3d;

/**
 * The cameras of a port's frames: frame i of getNumFrames() is seen from eye towards look with
 * the up vector up.
 */
public interface ViewCalculator {

    /**
     * getView takes indexes 0 to getNumFrames() - 1.
     */
    public int getNumFrames();

    /** Fills eye, look and up (three values each) with the camera of frame index. */
    public void getView(int index, double[] eye, double[] look, double[] up);
}
