/*
 * Builds a six-slice volume whose only non-zero voxels form one block. It checks that auto-edging,
 * with thresholds around that value, shrinks the geometry to the block.
 */
package com.ge.med.cse.cvf.j3d.vav;

import static org.junit.Assert.assertArrayEquals;

import com.ge.med.cse.cvf.j3d.DynamicVolume;
import com.ge.med.idc.XjVolumeGeometry;
import com.ge.med.terra.jami.j3d.J3DVolumeModel;
import com.ge.med.terra.tap.dm.DMTagValueInterface;

import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

import org.junit.Test;

public class VavAutoEdgeTest {

    @Test
    public void boxHoldsOnlyTheVoxelsWithinTheThresholds() {
        DynamicVolume dv = new DynamicVolume(new int[] { 10, 8, 6 }, new double[] { 100, 200, 300 },
                new double[] { 2, 0, 0 }, new double[] { 0, 2, 0 }, new double[] { 0, 0, 3 },
                new DMTagValueInterface[0]);
        for (int z = 0; z < 6; z++) {
            WritableRaster r = Raster.createBandedRaster(DataBuffer.TYPE_USHORT, 10, 8, 1, null);
            // Value 50 fills x 3..7, y 2..5 and z 1..3, a block of 5 x 4 x 3 voxels; every other
            // voxel stays zero, below the lower threshold.
            if (z >= 1 && z <= 3) {
                for (int y = 2; y <= 5; y++) {
                    for (int x = 3; x <= 7; x++) {
                        r.setSample(x, y, 0, 50);
                    }
                }
            }
            dv.setSlice(z, r);
        }
        VavAutoEdge ae = new VavAutoEdge(new J3DVolumeModel(dv));
        ae.setThresholding(10, 1000);
        XjVolumeGeometry box = ae.getAutoEdgedBoundingBox();
        assertArrayEquals(new int[] { 5, 4, 3 }, box.getVolumeDimensions(null));
        // The origin moves by the block's first index times the spacing: 100 + 3*2, 200 + 2*2 and
        // 300 + 1*3.
        assertArrayEquals(new double[] { 106, 204, 303 }, box.getRASOfOrigin(null), 1e-9);
        // The slice step is kept, so the box has the volume's voxel size.
        assertArrayEquals(new double[] { 0, 0, 3 }, box.getZDirectionRAS(null), 1e-9);
    }
}
