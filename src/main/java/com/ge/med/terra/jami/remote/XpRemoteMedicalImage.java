package com.ge.med.terra.jami.remote;

import com.ge.med.terra.jami.XpMedicalImage;

import java.awt.Shape;

/**
 * A medical image whose pixels live on a server: statistics and pixels are asked for there.
 */
public interface XpRemoteMedicalImage extends XpMedicalImage {

    String getRemoteDescriptor();

    /** Statistics of the pixels inside s (image coordinates) at rotation angle. */
    double[] getStatistics(Shape s, double angle);

    /** The w x h pixels at (x, y), into pixels when large enough. */
    int[] getPixels(int x, int y, int w, int h, int[] pixels);
}
