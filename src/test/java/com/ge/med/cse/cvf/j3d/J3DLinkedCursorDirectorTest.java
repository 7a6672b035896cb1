/*
 * Builds viewports that each carry a 3D cursor over a 16 x 16 x 16 volume of 1 mm voxels. It
 * checks that the linked cursor director gives the connected ports one cursor model, pages each
 * port to the cursor and moves the cursor when a port pages. It also checks that a disconnected
 * port keeps its own cursor while the rest stay linked. The static port and volume helpers are
 * reused by J3DLinkDirectorsTest.
 */
package com.ge.med.cse.cvf.j3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.ge.med.cse.cvf.j3d.utils.J3DGeomUtilsTest;
import com.ge.med.idc.XjVolumeGeometry;
import com.ge.med.idc.XjVolumeInfo;
import com.ge.med.idc.XjTagValue;
import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.jami.j3d.Cursor3DModel;
import com.ge.med.terra.jami.j3d.Cursor3DVc;
import com.ge.med.terra.jami.j3d.J3DVolumeModel;
import com.ge.med.terra.jami.j3d.T3DViewport;

import org.junit.Test;

public class J3DLinkedCursorDirectorTest {

    /**
     * The cursor view must be the first child of the T3D component, because the tests read it back
     * with getComponent(0). The camera looks at the origin from the given eye one unit away, which
     * fixes the view direction.
     */
    static T3DViewport port(XjVolumeInfo vol, double[] eye, double[] up) {
        T3DViewport p = new T3DViewport();
        p.getT3DComponent().add(new Cursor3DVc(new Cursor3DModel(), p.getT3DComponent()));
        p.setVolumeModel(new J3DVolumeModel(vol));
        p.setCamera(eye, new double[] { 0, 0, 0 }, up);
        return p;
    }

    /**
     * Adapts the box geometry to XjVolumeInfo: only the geometry getters delegate. Tag lookups
     * return null, getValues returns 1, and the voxel format is fixed at 16 bits with pixel type
     * 0.
     */
    static XjVolumeInfo volume() {
        final XjVolumeGeometry g = J3DGeomUtilsTest.box(1, 1, 1, 16, 16, 16);
        return new XjVolumeInfo() {
            public double[] getRASOfOrigin(double[] r) {
                return g.getRASOfOrigin(r);
            }

            public int[] getVolumeDimensions(int[] d) {
                return g.getVolumeDimensions(d);
            }

            public double[] getXDirectionRAS(double[] r) {
                return g.getXDirectionRAS(r);
            }

            public double[] getYDirectionRAS(double[] r) {
                return g.getYDirectionRAS(r);
            }

            public double[] getZDirectionRAS(double[] r) {
                return g.getZDirectionRAS(r);
            }

            public Object getValue(int group, int element) {
                return null;
            }

            public int getValues(XjTagValue[] tv) {
                return 1;
            }

            public String getRelatedComposite() {
                return null;
            }

            public Object getVSliceValue(int s, int group, int element) {
                return null;
            }

            public int getBitsPerVoxel() {
                return 16;
            }

            public int getPixelType() {
                return 0;
            }
        };
    }

    @Test
    public void movingTheSharedCursorPagesTheOtherPorts() {
        XjVolumeInfo vol = volume();
        T3DViewport axial = port(vol, new double[] { 0, 0, -1 }, new double[] { 0, 1, 0 });
        T3DViewport coronal = port(vol, new double[] { 0, 1, 0 }, new double[] { 0, 0, 1 });
        J3DLinkedCursorDirector d = new J3DLinkedCursorDirector();
        d.connectViewport(axial);
        // Connecting replaces the ports' cursor models with one object, which the assertSame below
        // checks.
        d.connectViewport(coronal);
        Cursor3DModel shared = ((Cursor3DVc) axial.getT3DComponent().getComponent(0)).getCursorModel();
        assertSame(shared, ((Cursor3DVc) coronal.getT3DComponent().getComponent(0)).getCursorModel());

        // For the point (2, 5, 7), the axial port looks along z, so its look z becomes 7; the
        // coronal port looks along y, so its look y becomes 5.
        shared.setPoint(new CPoint(2, 5, 7, (byte) 2));
        assertEquals(7, axial.getLookPoint(null)[2], 1e-9);
        assertEquals(5, coronal.getLookPoint(null)[1], 1e-9);

        // paging the axial port takes the cursor to its new plane
        axial.setCamera(new double[] { 0, 0, 8 }, new double[] { 0, 0, 9 }, new double[] { 0, 1, 0 });
        // The cursor follows the paged axial plane to z = 9, while the coronal look y stays 5
        // because paging along z does not move y.
        assertEquals(9, shared.getPoint(null).z, 1e-9);
        assertEquals(5, coronal.getLookPoint(null)[1], 1e-9);

        // After disconnecting, moving the cursor to z = 3 leaves the axial port on z = 9.
        d.disconnectAllViewports();
        shared.setPoint(new CPoint(0, 0, 3, (byte) 2));
        assertEquals(9, axial.getLookPoint(null)[2], 1e-9);
    }

    @Test
    public void thePortThatGaveTheSharedCursorStopsFollowingWhenUnlinked() {
        XjVolumeInfo vol = volume();
        T3DViewport axial = port(vol, new double[] { 0, 0, -1 }, new double[] { 0, 1, 0 });
        T3DViewport coronal = port(vol, new double[] { 0, 1, 0 }, new double[] { 0, 0, 1 });
        T3DViewport sagittal = port(vol, new double[] { 1, 0, 0 }, new double[] { 0, 0, 1 });
        J3DLinkedCursorDirector d = new J3DLinkedCursorDirector();
        d.connectViewport(axial);
        d.connectViewport(coronal);
        d.connectViewport(sagittal);
        // The axial port, the first one connected, leaves the link before any cursor move.
        d.disconnectViewport(axial);

        Cursor3DModel linked = ((Cursor3DVc) coronal.getT3DComponent().getComponent(0)).getCursorModel();
        // The sagittal port looks along x, so it follows to x = 2, while the axial port's look
        // point and its own cursor both stay at z = 0.
        linked.setPoint(new CPoint(2, 5, 7, (byte) 2));
        assertEquals(2, sagittal.getLookPoint(null)[0], 1e-9);
        assertEquals(0, axial.getLookPoint(null)[2], 1e-9);
        assertEquals(0, ((Cursor3DVc) axial.getT3DComponent().getComponent(0)).getCursorModel().getPoint(null).z, 1e-9);
    }
}
