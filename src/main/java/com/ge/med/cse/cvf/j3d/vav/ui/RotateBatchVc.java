package com.ge.med.cse.cvf.j3d.vav.ui;

import com.ge.med.cse.cvf.j3d.vav.VavRotateBatchModel;

/**
 * The fan (rotation about an in-plane axis) batch on its target port: the image planes fanning
 * through the centre.
 */
public class RotateBatchVc extends BatchPlanesVc {

    /**
     * Draws nothing while the model is null or has no images.
     */
    public RotateBatchVc(VavRotateBatchModel model) {
        super(model);
    }
}
