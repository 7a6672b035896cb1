package com.ge.med.terra.jami.remote;

import com.ge.med.idc.XjDicomObject;
import com.ge.med.idc.XjImage;
import com.ge.med.idc.XjTagValue;
import com.ge.med.jnu.JnVector3d;
import com.ge.med.terra.jami.XpImageUtils;
import com.ge.med.terra.jami.XpMedicalImage;
import com.ge.med.terra.jami.image.XjMedicalImage;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class ServerImageSet implements XjDicomObject {
    private XjImage[] imgs = null;

    public ServerImageSet(XjImage[] imgs) {
        this.imgs = imgs;
    }

    public XjImage getImage(int sliceIdx) {
        return imgs[sliceIdx];
    }

    private XpMedicalImage[] medimgs = null;

    public XpMedicalImage[] getMedicalImages() {
        if (medimgs == null) {
            // Built once on first call and then the same array is returned; the wrappers are made
            // in the order of imgs.
            medimgs = new XpMedicalImage[imgs.length];
            for (int i = 0; i < medimgs.length; i++)
                medimgs[i] = new XjMedicalImage(imgs[i]);
        }
        return medimgs;
    }

    public int getNumImages() {
        return imgs.length;
    }

    private int width = -1;
    private int height = -1;

    public int getWidth() {
        if (width < 0)
            width = Integer.parseInt(""
                    + imgs[0].getValue(0x28, 0x0011)); // 40, 17
        return width;
    }

    public int getHeight() {
        if (height < 0)
            height = Integer.parseInt(""
                    + imgs[0].getValue(0x28, 0x0010)); // 40, 16
        return height;
    }

    public double[] getPixelSpacing(int idx) {

        // Returns null when the tag is missing or any entry is not a number; callers index it
        // directly.
        double[] spacing = getDoubleArrayValue(idx, 0x28, 0x30); // 40,48
        return spacing;
    }

    // returns a vector for the Upper Left hand corner of the idx-th image
    // in *RAS* coordinates.
    public double[] getULHC(int idx) {
        // Image Position (Patient); the returned array is freshly parsed, so negating it in place
        // touches no shared state.
        double[] ulhc = getDoubleArrayValue(idx, 0x20, 0x32);

        // switch from LPS to RAS, since component values is {x:L-R, y:P-A,
        // z:S-I}
        ulhc[0] = -ulhc[0];
        ulhc[1] = -ulhc[1];
        return ulhc;
    }

    // returns a vector in the x-axis direction (ie, the average
    // direction
    // of the columns in the original image data) for the idx-th image
    // in *RAS* coordinates, scaled by the horizontal pixel size.
    //
    // Note that if you are also thinking of using the value returned
    // by this method to figure out _which_ column of pixel data you
    // are dealing with, you should either normalize the returned vector
    // or divide by the x value returned by getPixelSpacing - i.e., the
    // horizontal pixel size.

    public double[] getXDir(int idx) {
        // Image Orientation (Patient): entries 0-2 are the row direction cosines, 3-5 the column
        // cosines.
        double[] vals = getDoubleArrayValue(idx, 0x20, 0x37);

        double[] xdir = new double[3];

        // switch from LPS to RAS
        xdir[0] = -vals[0];
        xdir[1] = -vals[1];
        xdir[2] = vals[2];

        // scale
        double[] spacing = getPixelSpacing(idx);
        // Normalized before scaling so the length is exactly the pixel spacing even if the stored
        // cosines are not unit length, e.g. spacing 0.7 gives a vector of length 0.7.
        JnVector3d.normalize(xdir);
        JnVector3d.scale(xdir, spacing[1]); // column spacing
        return xdir;
    }

    // returns a vector in the y-axis direction (ie, the average
    // direction
    // of the rows in the original image data - same as N->Down) for the
    // idx-th image
    // in *RAS* coordinates, scaled by the vertical pixel size.
    //
    // Note that if you are also thinking of using the value returned
    // by this method to figure out _which_ row of pixel data you
    // are dealing with, you should either normalize the returned vector
    // or divide by the y value returned by getPixelSpacing - i.e., the
    // vertical pixel size.

    public double[] getYDir(int idx) {
        double[] vals = getDoubleArrayValue(idx, 0x20, 0x37);

        double[] ydir = new double[3];

        // switch from LPS to RAS
        ydir[0] = -vals[3];
        ydir[1] = -vals[4];
        ydir[2] = vals[5];

        // scale
        double[] spacing = getPixelSpacing(idx);
        JnVector3d.normalize(ydir);
        JnVector3d.scale(ydir, spacing[0]); // row spacing

        return ydir;
    }

    public int getBitsPerPixel() {
        int bpp = Integer.parseInt(""
                + imgs[0].getValue(0x28, 0x101)); // 40, 257
        return bpp;
    }

    public int getPixelRepresentation() {
        return XpImageUtils.getPixelRepresentation(imgs[0]);
    }

    @Override
    public Object getValue(int group, int element) {
        return getValue(0, group, element);
    }

    @Override
    public int getValues(XjTagValue[] tv) {
        return getValues(0, tv);
    }

    public Object getValue(int sliceIdx, int group, int element) {
        return imgs[sliceIdx].getValue(group, element);
    }

    public int getValues(int sliceIdx, XjTagValue[] tv) {
        return imgs[sliceIdx].getValues(tv);
    }

    private double[] getDoubleArrayValue(int idx, int group, int element) {
        Object value = imgs[idx].getValue(group, element);
        if (value != null) {
            String s = value.toString();
            List<String> l = new ArrayList<String>();
            StringTokenizer st = new StringTokenizer(s,
                    " ,\\\t\n");
            while (st.hasMoreTokens())
                l.add(st.nextToken());

            // Any of space, comma, backslash, tab or newline separates values, so "0.5\0.5" gives
            // {0.5, 0.5}.
            double[] result = new double[l.size()];
            for (int i = 0; i < l.size(); i++) {
                try {
                    result[i] = Double.parseDouble(l.get(i));
                } catch (NumberFormatException e) {
                    // One bad token makes the whole result null, not a partial array.
                    return null; // punt, array is not predominantly floating
                                 // point.
                }
            }
            return result;
        } else
            return null;
    }
}
