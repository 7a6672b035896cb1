/*
 * Builds a 3 by 2 by 2 dynamic volume with no slice data and wraps it in a volume model. It then
 * supplies slice 1 afterwards and checks, through the model's volume, that the new sample appears
 * in that slice while slice 0 stays 0.
 */
package com.ge.med.cse.cvf.j3d;

import static org.junit.Assert.assertEquals;

import com.ge.med.terra.jami.JVolume;
import com.ge.med.terra.jami.j3d.J3DVolumeModel;
import com.ge.med.terra.tap.dm.DMTagValueInterface;

import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

import org.junit.Test;

public class DynamicVolumeTest {

    @Test
    public void slicesArrivingLaterShowInTheVolumeModel() {
        DynamicVolume dv = new DynamicVolume(new int[] { 3, 2, 2 }, new double[3], new double[] { 1, 0, 0 },
                new double[] { 0, 1, 0 }, new double[] { 0, 0, 1 }, new DMTagValueInterface[0]);
        J3DVolumeModel model = new J3DVolumeModel(dv);
        JVolume jv = model.j_vol;
        WritableRaster r = Raster.createBandedRaster(DataBuffer.TYPE_USHORT, 3, 2, 1, null);
        // Pixel x 2, y 1 of a 3 by 2 unsigned-short raster; 40000 is above Short.MAX_VALUE, so as
        // a short it is 40000 - 65536 = -25536.
        r.setSample(2, 1, 0, 40000);
        dv.setSlice(1, r);
        assertEquals(3, jv.dx);
        assertEquals(2, jv.dz);
        // stored bits are kept; as a short the sample reads negative
        assertEquals((short) 40000, jv.getVoxel(2, 1, 1));
        assertEquals(0, jv.getVoxel(2, 1, 0));
    }
}
