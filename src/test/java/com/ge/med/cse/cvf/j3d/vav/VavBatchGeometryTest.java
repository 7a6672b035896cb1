package com.ge.med.cse.cvf.j3d.vav;

import static org.junit.Assert.assertEquals;

import com.ge.med.cse.cvf.j3d.DynamicVolume;
import com.ge.med.cse.cvf.j3d.J3DViewport;
import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.tap.dm.DMTagValueInterface;

import org.junit.Test;

/**
 * The batch geometry on a port: an oblique batch's images stand across the port's picture along
 * the direction the protocol gives on it, and a rotate batch keeps the image count asked for
 * while its sweep stays below a half turn.
 */
public class VavBatchGeometryTest {

    /** An axial port of 100 x 80 pixels on a 20 x 20 x 10 volume of 1 x 1 x 2 mm voxels. */
    private static J3DViewport axialPort() {
        J3DViewport p = new J3DViewport();
        p.setSupportedViewTypes(new String[] { "AXIAL", "CORONAL", "SAGITTAL", "OBLIQUE", "3D" });
        p.setViewType("AXIAL");
        p.setVolume(new DynamicVolume(new int[] { 20, 20, 10 }, new double[] { -10, -10, 0 }, new double[] { 1, 0, 0 },
                new double[] { 0, 1, 0 }, new double[] { 0, 0, 2 }, new DMTagValueInterface[0]));
        p.setSize(100, 80);
        p.doLayout();
        p.getT3DComponent().setSize(100, 80);
        return p;
    }

    /**
     * Unit vector from the eye to the look point of image i. The tests compare absolute values, so
     * either viewing sense passes.
     */
    private static double[] dir(VavBatchModel m, int i) {
        double[] e = m.getSliceEyePoint(i, new double[3]), l = m.getSliceLookPoint(i, new double[3]);
        double[] v = { l[0] - e[0], l[1] - e[1], l[2] - e[2] };
        double n = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        return new double[] { v[0] / n, v[1] / n, v[2] / n };
    }

    @Test
    public void obliqueImagesFollowTheProtocolDirectionOnThePort() {
        VVBatchProtocol p = VVBatchProtocol.createDefaultProtocol();
        p.viewName = "Axial";
        p.numberOfViews = 4;
        p.spacing = 3;
        p.thickness = 3;
        p.fieldOfView = 3;
        // (1, 0) is the screen's x direction, which on this axial port is patient x.
        p.vectorX = 1;
        p.vectorY = 0;
        VavRectPrismBatchModel m = new VavRectPrismBatchModel();
        m.setTarget(axialPort());
        m.loadFromProtocol(p);

        assertEquals(4, m.getNumImages());
        // across the screen's x direction: sagittal images 3 mm apart
        for (int i = 0; i < 4; i++) {
            assertEquals(1, Math.abs(dir(m, i)[0]), 1e-9);
            // Look points lie 0, 3, 6 and 9 mm from the first one, the protocol's spacing.
            assertEquals(3 * i, Math.abs(m.getSliceLookPoint(i, new double[3])[0] - m.getSliceLookPoint(0, new double[3])[0]), 1e-9);
        }

        // down the screen: coronal images
        p.vectorX = 0;
        p.vectorY = 1;
        // Loading again replaces the batch of the first load on the same model.
        m.loadFromProtocol(p);
        assertEquals(1, Math.abs(dir(m, 0)[1]), 1e-9);
    }

    @Test
    public void rotateKeepsTheCountWhileTheSweepStaysBelowAHalfTurn() {
        VavRotateBatchModel m = new VavRotateBatchModel();
        m.setTarget(axialPort());
        m.setAngleBetweenViews(18, true);
        // 10 images 18 degrees apart sweep 9 * 18 = 162 degrees.
        m.setNumImages(10, true);
        assertEquals(10, m.getNumImages());
        assertEquals(18, m.getAngleBetweenViews(), 1e-9);

        // the 162 degree sweep kept: 4 images 54 degrees apart
        m.setNumImages(4, true);
        // 162 degrees over 3 steps gives 54 degrees.
        assertEquals(54, m.getAngleBetweenViews(), 1e-9);
        assertEquals(4, m.getNumImages());

        // a protocol of that batch gives the same batch
        VVBatchProtocol p = VVBatchProtocol.createDefaultProtocol();
        m.saveToProtocol(p);
        VavRotateBatchModel q = new VavRotateBatchModel();
        q.setTarget(axialPort());
        q.loadFromProtocol(p);
        assertEquals(4, q.getNumImages());
        assertEquals(54, q.getAngleBetweenViews(), 1e-9);

        // a smaller step keeps the sweep: 9 images 20 degrees apart (0 to 160), below a half turn
        m.setAngleBetweenViews(20, true);
        // 162 / 20 gives 8 whole steps, so 9 images and a 160 degree sweep; a 10th image would
        // reach 180.
        assertEquals(9, m.getNumImages());
    }

    @Test
    public void aVoxelNormalGivesTheSameDirectionInPatientSpace() {
        VavRectPrismBatchModel m = new VavRectPrismBatchModel();
        m.setTarget(new DynamicVolume(new int[] { 20, 20, 10 }, new double[] { -10, -10, 0 }, new double[] { 1, 0, 0 },
                new double[] { 0, 1, 0 }, new double[] { 0, 0, 2 }, new DMTagValueInterface[0]));
        // The normal points along the volume's z voxel axis, which is patient z here, so the
        // images look along z.
        m.setNormal(new CPoint(0, 0, 1, (byte) 5));
        assertEquals(1, Math.abs(dir(m, 0)[2]), 1e-9);
    }
}
