package com.ge.med.cse.cvf.textpage;

/**
 * One row of the ROI text page: the measurements of one ROI.
 */
public class ROIElement {

    /** ROI label */
    public String R = "";

    /** mean pixel value */
    public double Mean;

    /** standard deviation of the pixel values */
    public double Sdv;

    /** smallest pixel value, below 0 when not measured */
    public double MinPxl;

    /** largest pixel value, below 0 when not measured */
    public double MaxPxl;

    /** patient position of the centre */
    public String Center = "";

    /** dimensions (width and height, or length) in mm */
    public String Dim = "";

    /** area in mm2 */
    public double Area;

    /** angle in degrees */
    public double Ang;

    /** number of pixels */
    public int Pxls;
}
