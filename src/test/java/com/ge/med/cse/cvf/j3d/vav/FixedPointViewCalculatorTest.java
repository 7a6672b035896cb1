/*
 * Checks the fixed-point view calculator's loop modes. PAGE moves the camera evenly from a start
 * view to an end view captured from a port, and ROTATE turns the eye about the up vector by a
 * fixed angle per image.
 */
package com.ge.med.cse.cvf.j3d.vav;

import static org.junit.Assert.assertEquals;

import com.ge.med.terra.jami.j3d.T3DViewport;

import org.junit.Test;

public class FixedPointViewCalculatorTest {

    @Test
    public void loopPagesFromStartToEnd() {
        T3DViewport port = new T3DViewport();
        FixedPointViewCalculator vc = new FixedPointViewCalculator(null);
        vc.setT3DCapable(port);
        vc.setMode(LoopMode.PAGE);
        vc.setNumberOfImages(5);
        // setStart and setEnd capture the port's camera at the time of the call, so the camera is
        // set just before each one.
        port.setCamera(new double[] { 0, 0, -1 }, new double[] { 0, 0, 0 }, new double[] { 0, 1, 0 });
        vc.setStart();
        port.setCamera(new double[] { 0, 0, 9 }, new double[] { 0, 0, 10 }, new double[] { 0, 1, 0 });
        vc.setEnd();
        // The look point moves 10 mm over 5 images, that is 4 steps, giving 10 / 4 = 2.5 mm.
        assertEquals(2.5, vc.getStrideMM(), 1e-9);
        double[] eye = new double[3], look = new double[3], up = new double[3];
        // Image 4 is the last one and lands on the end camera: look at z = 10 and eye at z = 9.
        vc.getView(4, eye, look, up);
        assertEquals(10, look[2], 1e-9);
        assertEquals(9, eye[2], 1e-9);
    }

    @Test
    public void loopRotatesAboutTheUpVector() {
        // This test attaches no port; the start view comes from startFromSlice.
        FixedPointViewCalculator vc = new FixedPointViewCalculator(null);
        vc.setMode(LoopMode.ROTATE);
        vc.setNumberOfImages(4);
        vc.setAngleStepDegrees(90);
        vc.startFromSlice(new double[] { 0, -1, 0 }, new double[] { 0, 0, 0 }, new double[] { 0, 0, 1 });
        double[] eye = new double[3], look = new double[3], up = new double[3];
        // One 90 degree step takes the eye from (0, -1, 0) to (1, 0, 0) about the z up vector, and
        // the up vector itself is unchanged.
        vc.getView(1, eye, look, up);
        assertEquals(1, eye[0], 1e-9);
        assertEquals(0, eye[1], 1e-9);
        assertEquals(1, up[2], 1e-9);
    }
}
