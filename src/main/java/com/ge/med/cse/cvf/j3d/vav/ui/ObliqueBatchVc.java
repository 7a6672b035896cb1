package com.ge.med.cse.cvf.j3d.vav.ui;

import com.ge.med.cse.cvf.j3d.vav.VavRectPrismBatchModel;

/**
 * The oblique (parallel planes) batch on its target port: the image planes across the picture.
 */
public class ObliqueBatchVc extends BatchPlanesVc {

    /**
     * Draws nothing while the model is null or has no images.
     */
    public ObliqueBatchVc(VavRectPrismBatchModel model) {
        super(model);
    }
}
