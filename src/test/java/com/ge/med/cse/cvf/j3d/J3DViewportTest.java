/*
 * Tests J3DViewport on DynamicVolume fixtures: view types chosen by name, frame paging, the
 * view-type lock, render styles, cloning, and video inversion as the modality changes. It also
 * checks that a clone of a fused MVFusionJ3DPort paints the same picture. Helpers build the
 * volumes, render a port into a 40 x 40 RGB image so pixel arrays can be compared, and give the
 * unit view direction.
 */
package com.ge.med.cse.cvf.j3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.ge.med.cse.apps.cdviewer.MVFusionJ3DPort;
import com.ge.med.cse.cvf.dataloader.basic.DynamicVolumeDatasetLayeredLoader;
import com.ge.med.terra.jami.j3d.J3DVolumeModel;
import com.ge.med.terra.tap.dm.DMTag;
import com.ge.med.terra.tap.dm.DMTagValueInterface;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.WritableRaster;

import org.junit.Test;

public class J3DViewportTest {

    /** A 20 x 20 x 10 volume of 1 x 1 x 2 mm voxels. */
    static DynamicVolume volume() {
        // With the origin at z = 0 and a 2 mm z step, slice k lies at z = 2k.
        return new DynamicVolume(new int[] { 20, 20, 10 }, new double[] { -10, -10, 0 }, new double[] { 1, 0, 0 },
                new double[] { 0, 1, 0 }, new double[] { 0, 0, 2 }, new DMTagValueInterface[0]);
    }

    /** The volume of a modality, every voxel of the value, window 400 at 40. */
    static DynamicVolume volume(String modality, int value) {
        // A lambda answers the header lookups, returning null for every tag except the two window
        // tags.
        DynamicVolume v = new DynamicVolume(new int[] { 20, 20, 10 }, new double[] { -10, -10, 0 }, new double[] { 1, 0, 0 },
                new double[] { 0, 1, 0 }, new double[] { 0, 0, 2 }, new DMTagValueInterface[] {
                        t -> t.equals(new DMTag(0x0028, 0x1051)) ? "400" : t.equals(new DMTag(0x0028, 0x1050)) ? "40" : null });
        v.setModality(modality);
        // One 20 x 20 unsigned 16-bit gray raster filled with the value is stored as each of the
        // 10 slices.
        WritableRaster r = new BufferedImage(20, 20, BufferedImage.TYPE_USHORT_GRAY).getRaster();
        int[] px = new int[400];
        java.util.Arrays.fill(px, value);
        r.setSamples(0, 0, 20, 20, 0, px);
        for (int z = 0; z < 10; z++) {
            v.setSlice(z, r);
        }
        return v;
    }

    /** The picture the port shows at 40 x 40. */
    private static int[] picture(J3DViewport p) {
        // The port is sized and laid out before painting, so the T3D component draws at 40 x 40;
        // the result is the image's backing int array.
        p.setSize(40, 40);
        p.doLayout();
        BufferedImage img = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
        p.getT3DComponent().paint(img.getGraphics());
        return ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
    }

    private static double[] viewDir(J3DViewport p) {
        // The result is the normalised vector from eye to look point, so the test does not depend
        // on the eye distance.
        double[] e = p.getEyePoint(null), l = p.getLookPoint(null);
        double[] v = { l[0] - e[0], l[1] - e[1], l[2] - e[2] };
        double n = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        return new double[] { v[0] / n, v[1] / n, v[2] / n };
    }

    @Test
    public void viewTypesByNameSetTheCameraPagingAndLock() {
        J3DViewport p = new J3DViewport();
        // The unknown NOT_A_VIEW is dropped and the remaining names keep their order.
        p.setSupportedViewTypes(new String[] { "AXIAL", "CORONAL", "SAGITTAL", "OBLIQUE", "3D", "NOT_A_VIEW" });
        assertArrayEquals(new String[] { "AXIAL", "CORONAL", "SAGITTAL", "OBLIQUE", "3D" }, p.getSupportedViewTypes());
        p.setViewType("AXIAL");
        p.setVolume(volume());

        // axial looks from the feet with anterior up
        assertArrayEquals(new double[] { 0, 0, 1 }, viewDir(p), 1e-9);
        double[] up = p.getUp(null);
        assertEquals(0, up[0], 1e-9);
        assertEquals(0, up[2], 1e-9);
        // one frame per slice; a frame puts the plane on that slice
        assertEquals(10, p.getNumFrames());
        p.setFrameIndex(3);
        assertEquals(3, p.getFrameIndex());
        // Frame 3 with 2 mm slices puts the look point at z = 3 * 2 = 6.
        assertEquals(6, p.getLookPoint(null)[2], 1e-9);

        p.setViewType("CORONAL");
        assertEquals("CORONAL", p.getViewType());
        assertArrayEquals(new double[] { 0, -1, 0 }, viewDir(p), 1e-9);

        // While the lock is on, the request for SAGITTAL is ignored and the view stays CORONAL.
        p.lockViewType(true);
        p.setViewType("SAGITTAL");
        assertEquals("CORONAL", p.getViewType());
        p.lockViewType(false);
        p.setViewType("SAGITTAL");
        assertArrayEquals(new double[] { 1, 0, 0 }, viewDir(p), 1e-9);

        // The 3D view switches the render style to FULLBODY_MIP, and going back to AXIAL restores
        // REFORMAT.
        p.setViewType("3D");
        assertEquals("FULLBODY_MIP", p.getRenderStyle());
        p.setViewType("AXIAL");
        assertEquals("REFORMAT", p.getRenderStyle());

        // The clone is a distinct object with the same view type, look point and view height.
        J3DViewport c = (J3DViewport) p.clone();
        assertNotSame(p, c);
        assertEquals("AXIAL", c.getViewType());
        assertArrayEquals(p.getLookPoint(null), c.getLookPoint(null), 1e-9);
        assertEquals(p.getViewHeight(), c.getViewHeight(), 1e-9);
    }

    @Test
    public void aMrAfterAPtIsNotVideoInverted() {
        J3DViewport p = new J3DViewport();
        // A PT volume turns inversion on, and the MR volume loaded next turns it off again, so the
        // flag follows the latest volume.
        p.setVolume(volume("PT", 0));
        assertTrue(p.isVideoInverted());
        p.setVolume(volume("MR", 0));
        assertFalse(p.isVideoInverted());
    }

    @Test
    public void aCloneOfAFusedPortShowsItsFusedPicture() {
        MVFusionJ3DPort p = new MVFusionJ3DPort();
        p.setSupportedViewTypes(new String[] { "AXIAL" });
        p.setViewType("AXIAL");
        // The PT volume is the port's own, and a CT volume of value 200 is attached as the layer
        // under the VOLUME_LAYER client property.
        p.setVolume(volume("PT", 0));
        p.putClientProperty(DynamicVolumeDatasetLayeredLoader.VOLUME_LAYER, new J3DVolumeModel(volume("CT", 200)));
        // the clone Save As Series pages through shows the CT layer too
        assertArrayEquals(picture(p), picture((J3DViewport) p.clone()));
    }
}
