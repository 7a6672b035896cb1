package com.ge.med.cse.cvf.j3d.vav;

import com.ge.med.cse.cvf.idc.ViewTypeCapable;
import com.ge.med.cse.cvf.j3d.AbstractViewType;
import com.ge.med.cse.cvf.j3d.ViewCalculator;

/**
 * The view type that previews a batch on a port: its frames are the batch's images, shown with
 * the batch's field of view, slab thickness and render style.
 */
public class VavBatchPreviewViewType extends AbstractViewType {

    private VavBatchModel model = null;

    private final ViewCalculator calculator = new ViewCalculator() {
        public int getNumFrames() {
            // With no model the view has no frames, so callers never reach getView.
            return (model != null) ? model.getNumImages() : 0;
        }

        // Assumes a model is set; syncPort checks this before calling.
        public void getView(int index, double[] eye, double[] look, double[] up) {
            model.getSliceEyePoint(index, eye);
            model.getSliceLookPoint(index, look);
            model.getSliceUp(index, up);
        }
    };

    public String getName() {
        return ViewTypeCapable.VIEW_TYPE_BATCH_PREVIEW;
    }

    public boolean isViewLinkable() {
        return false;
    }

    /** The batch to preview; the port shows its first image. */
    public void setModel(VavBatchModel model) {
        this.model = model;
        // The camera is set before the refresh, so the first picture already shows the first
        // image.
        syncPort();
        refreshPort();
    }

    protected void syncPort() {
        if (t3dport == null || model == null || model.getNumImages() <= 0) {
            return;
        }
        double[] eye = new double[3], look = new double[3], up = new double[3];
        calculator.getView(0, eye, look, up);
        t3dport.setRenderStyle(model.getRenderStyle());
        // The slab is centred on the image plane; thickness 4 clips the view to -2..2.
        double half = model.getThickness() * 0.5;
        t3dport.setViewClip(new double[] { -half, half });
        t3dport.setCamera(eye, look, up);
    }

    /** The batch's field of view, not the volume's. */
    protected void resetDFOV() {
        // A field of view of zero or less keeps the port's current view height.
        if (t3dport != null && model != null && model.getFov() > 0) {
            t3dport.setViewHeight(model.getFov());
        }
    }

    public void reset() {
        // The camera and clip come first, then the height, and the repaint comes last.
        syncPort();
        resetDFOV();
        refreshPort();
    }

    public ViewCalculator getViewCalculator() {
        return calculator;
    }

    public String[] getSubViewTypes() {
        return new String[0];
    }

    public ViewTypeCapable.ViewTypeActor getViewType(String viewType) {
        return null;
    }
}
