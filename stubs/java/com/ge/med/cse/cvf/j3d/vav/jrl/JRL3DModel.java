/*
 * Stand-in for the optional remote ("jrl") volume model of the batch engine, a server-side
 * renderer that can't be had. Plain local behaviour: the volume stays in this process, one
 * window for every view, the whole volume as the auto-edge box, and disconnect releases nothing.
 */
package com.ge.med.cse.cvf.j3d.vav.jrl;

import com.ge.med.cse.cvf.j3d.utils.J3DGeomUtils;
import com.ge.med.idc.XjVolumeGeometry;
import com.ge.med.idc.XjVolumeInfo;
import com.ge.med.terra.jami.j3d.J3DVolumeModel;

public class JRL3DModel extends J3DVolumeModel {

    public JRL3DModel(XjVolumeInfo volume) {
        super(volume);
    }

    /** Window width and level of view viewIndex, as {width, level}. */
    public double[] getWWWL(int viewIndex, double[] wwwl) {
        if (wwwl == null) {
            wwwl = new double[2];
        }
        wwwl[0] = j_vol.initWW;
        wwwl[1] = j_vol.initWL;
        return wwwl;
    }

    /** The whole volume. */
    public XjVolumeGeometry getAutoEdgeBoundixBox() {
        XjVolumeInfo v = getVolume();
        if (v == null) {
            return null;
        }
        double[] u = new double[3], x = new double[3], y = new double[3], z = new double[3];
        J3DGeomUtils.getWorldBounds(v, u, x, y, z);
        return new J3DGeomUtils.dummyVolume(u, x, y, z);
    }

    public void disconnect() {
    }
}
