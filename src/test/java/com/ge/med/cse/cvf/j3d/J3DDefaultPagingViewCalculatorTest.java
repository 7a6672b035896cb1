/*
 * Checks that the default paging view calculator, built from a viewport's camera and a volume
 * geometry, pages one slice per frame along the view direction. It keeps the in-plane look point
 * and the eye-to-look distance, and it maps a camera back to its frame index.
 */
package com.ge.med.cse.cvf.j3d;

import static org.junit.Assert.assertEquals;

import com.ge.med.cse.cvf.j3d.utils.J3DGeomUtilsTest;
import com.ge.med.idc.XjVolumeGeometry;
import com.ge.med.terra.jami.j3d.T3DViewport;

import org.junit.Test;

public class J3DDefaultPagingViewCalculatorTest {

    @Test
    public void axialPagingStepsOneSliceThroughTheVolume() {
        T3DViewport port = new T3DViewport();
        port.setCamera(new double[] { 3, 4, -1 }, new double[] { 3, 4, 0 }, new double[] { 0, 1, 0 });
        // slices at z = 0, 2, ..., 18: the box runs from z = -1 to 19
        XjVolumeGeometry vol = J3DGeomUtilsTest.box(1, 1, 2, 8, 8, 10);
        J3DDefaultPagingViewCalculator pc = new J3DDefaultPagingViewCalculator(port, vol, false);
        // The camera looks along +z, so the spacing is the 2 mm z voxel size and there is one
        // frame for each of the 10 slices.
        assertEquals(2.0, pc.getSpacing(), 1e-9);
        assertEquals(10, pc.getNumFrames());
        double[] eye = new double[3], look = new double[3], up = new double[3];
        pc.getView(0, eye, look, up);
        assertEquals(0, look[2], 1e-9);
        // the in-plane look point and the eye distance stay
        assertEquals(3, look[0], 1e-9);
        assertEquals(1, look[2] - eye[2], 1e-9);
        // Frame 9 puts the look point at 9 * 2 = 18 mm; giving the port that camera makes
        // getFrameIndex report 9 again.
        pc.getView(9, eye, look, up);
        assertEquals(18, look[2], 1e-9);
        port.setCamera(eye, look, up);
        assertEquals(9, pc.getFrameIndex());
    }
}
