/*
 * Connects a thick scroll bar and its slab location range model to an axial J3DViewport over an 8
 * x 8 x 12 volume of 1 mm voxels. It checks that the model mirrors the port's frames, that setting
 * the value pages the port, and that the thickness sets a symmetric clip with a MIP render style
 * until thickness control is switched off.
 */
package com.ge.med.cse.cvf.j3d.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ge.med.cse.cvf.j3d.J3DDefaultSlabLocationRangeModel;
import com.ge.med.cse.cvf.j3d.J3DViewport;
import com.ge.med.terra.tap.dm.DMTagValueInterface;

import org.junit.Test;

public class J3DThickScrollBarTest {

    @Test
    public void barPagesThePortAndSetsASymmetricSlab() {
        J3DViewport p = new J3DViewport();
        p.setSupportedViewTypes(new String[] { "AXIAL" });
        p.setViewType("AXIAL");
        // The origin is at zero and the slices are 1 mm apart, so there are 12 frames and at most
        // 12 mm of slab.
        p.setVolume(new com.ge.med.cse.cvf.j3d.DynamicVolume(new int[] { 8, 8, 12 }, new double[3],
                new double[] { 1, 0, 0 }, new double[] { 0, 1, 0 }, new double[] { 0, 0, 1 },
                new DMTagValueInterface[0]));
        J3DThickScrollBar bar = new J3DThickScrollBar();
        J3DDefaultSlabLocationRangeModel model = new J3DDefaultSlabLocationRangeModel();
        bar.setModel(model);
        bar.setCapable(p);

        // the bar spans the port's frames and shows its current one
        assertEquals(12, model.getMaximum());
        assertEquals(p.getFrameIndex(), model.getValue());
        assertEquals(12, model.getMaxThickness(), 1e-9);

        model.setValue(2);
        assertEquals(2, p.getFrameIndex());

        // a slab thicker than a slice is rendered as a MIP
        assertEquals("REFORMAT", p.getRenderStyle());
        model.setThickness(6);
        // A thickness of 6 clips 3 mm on each side of the plane.
        assertArrayEquals(new double[] { -3, 3 }, p.getViewClip(null), 1e-9);
        assertEquals("MAJOR_AXIS_MIP", p.getRenderStyle());

        // with thickness control off the slab stays
        bar.setThicknessControlEnabled(false);
        // With thickness control off, the new thickness of 2 is not applied and the clip stays at
        // -3 to 3.
        model.setThickness(2);
        assertArrayEquals(new double[] { -3, 3 }, p.getViewClip(null), 1e-9);
    }
}
