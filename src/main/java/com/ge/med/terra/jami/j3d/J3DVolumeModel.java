package com.ge.med.terra.jami.j3d;

import com.ge.med.idc.XjVolumeInfo;
import com.ge.med.idc.XjVolumeModel;
import com.ge.med.terra.jami.JVolume;

/**
 * Volume model of the 3D ports: the volume and the voxel block the render engine samples.
 */
public class J3DVolumeModel implements XjVolumeModel {

    /** The voxel block; its arrays are shared with a memory volume, so growing volumes show through. */
    public JVolume j_vol = null;

    private XjVolumeInfo volume = null;

    /**
     * The voxel block is made once, here, from the given volume. getJVolume returns whatever the
     * public field holds when it is called.
     */
    public J3DVolumeModel(XjVolumeInfo volume) {
        this.volume = volume;
        this.j_vol = JVolume.create(volume);
    }

    public XjVolumeInfo getVolume() {
        return volume;
    }

    public JVolume getJVolume() {
        return j_vol;
    }
}
