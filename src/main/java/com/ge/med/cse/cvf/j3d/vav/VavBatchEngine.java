/*
 * Renders the frames of a batch job one after another through a pluggable T3DRenderer and
 * optionally saves each result. The constructors choose the renderer class, and init falls back to
 * T3DReformatter when that class cannot be instantiated. Setting the volume or volume model also
 * computes an auto-edged bounding box, which processBatch hands to the job before rendering. For
 * each frame the loop configures camera, view height, style and clip, then reuses or reallocates
 * the output images, samples, and updates the image's slice geometry and window values. It then
 * optionally saves the frame and sleeps for the configured delay, continuing to sleep while the
 * job is paused.
 */
package com.ge.med.cse.cvf.j3d.vav;

import com.ge.med.cse.cvf.j3d.utils.J3DGeomUtils;
import com.ge.med.cse.cvf.j3d.vav.jrl.JRL3DModel;
import com.ge.med.cse.cvf.j3d.vav.jrl.JRL3DRenderer;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.cse.cvf.util.DicomUtils;
import com.ge.med.idc.T3DCapable;
import com.ge.med.idc.XjVolumeGeometry;
import com.ge.med.idc.XjVolumeInfo;
import com.ge.med.idc.XjVolumeModel;
import com.ge.med.terra.jami.XpSlice;
import com.ge.med.terra.jami.capable.T3DRenderer;
import com.ge.med.terra.jami.image.XpBufferedImage;
import com.ge.med.terra.jami.j3d.J3DVolumeModel;
import com.ge.med.terra.jami.j3d.T3DReformatter;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class VavBatchEngine {

    /**
     * Delay in milliseconds slept after each frame, read once when the class loads; it defaults to
     * 5, and a non-numeric property value makes parseInt throw during class initialization.
     */
    private static final int interval = 
        Integer.parseInt(CvPropertiesManager.getProperty("vav.batchProcessing.interFrameDelay", "5"));
    protected final Logger logger = Logger.getLogger("com.ge.med.cse.cvf.j3d.vav");
    /**
     * Tracing is on when the property is present at all, whatever its value; it only adds printed
     * stack traces to the logged errors.
     */
    protected static boolean debugTrace = 
        CvPropertiesManager.getProperty("vav.debug_trace") != null;
    private String t3dRendererClass = "com.ge.med.terra.jami.j3d.T3DReformatter";
    private T3DRenderer renderer = null;
    protected VavBatchJob activeJob = null;
    /**
     * Output images are kept between frames and reallocated only when the frame size changes;
     * image wraps the grey bufferedImage, while rgbbufferedImage is only passed to the renderer as
     * a second target.
     */
    private XpBufferedImage image = null;
    private BufferedImage bufferedImage = null;
    private BufferedImage rgbbufferedImage = null;
    private Map imageMap = new HashMap();
    /**
     * Scratch arrays passed to the frame getters on every frame and reused rather than
     * reallocated.
     */
    private double[] tempEye = new double[3];
    private double[] tempLook = new double[3];
    private double[] tempUp = new double[3];
    private double[] tempViewClip = new double[2];

    /**
     * Auto-edged bounds of the current volume, null when no volume is set; every volume setter
     * clears or replaces it, and processBatch passes it to each job.
     */
    private XjVolumeGeometry edgeReducedBoundingBox = null;

    /**
     * Constructs a batch engine using a renderer specified as the value of
     * the "vav.t3dRendererClass" property.  If no value is present, then
     * {@link T3DReformatter T3DReformatter} will be used as the default.
     */
    public VavBatchEngine()
    {
        // The field's initial value serves as the property default.
        this.t3dRendererClass =
            CvPropertiesManager.getProperty(
                "vav.t3dRendererClass", this.t3dRendererClass);
        this.init();
    }

    /**
     * Constructs a batch engine using the specified renderer class.
     * The "vav.t3dRendererClass" property is ignored.
     */
    public VavBatchEngine(String t3dRendererClass) {
        this.t3dRendererClass = t3dRendererClass;
        logger.log(Level.FINE, "Overridding vav.t3dRendererClass property with \"" +
                               t3dRendererClass + "\"");
        this.init();
    }

    /**
     * Loads the class by name and creates it through its no-argument constructor; any failure,
     * including a class that is not a T3DRenderer, is logged and replaced by a T3DReformatter, so
     * renderer is non-null once this returns.
     */
    protected void init() {
        renderer = null;

        try {
            Class c = CvUtils.getClass(t3dRendererClass);
            renderer = (T3DRenderer)c.newInstance();
        }
        catch (Exception ex) {
            if (debugTrace) {
                ex.printStackTrace();
            }
            String msg = "Error: could not instantiate T3DRenderer from \"" +
                           t3dRendererClass + "\" as found in vav.t3dRendererClass property.";
            logger.log(Level.SEVERE, "{0} SEV6 " + msg, "TID=VAV_CONFIG");
        }

        if ( renderer == null ) {
            renderer = new T3DReformatter();
        }
    }

    public XjVolumeModel getVolumeModel() {
        return renderer.getVolumeModel();
    }

    public XjVolumeInfo getVolume() {
        return renderer.getVolume();
    }

    /**
     * Sets the volume model.  If the volume model is set to non-null,
     * a edge-reduced bounding box is generated internally based on auto-edging.
     * 
     * @see #setVolumeModel(XjVolumeModel, XjVolumeGeometry)
     */
    public void setVolumeModel(XjVolumeModel volumeModel) {
        // The old box is cleared before recomputing, so a null model leaves no stale bounds
        // behind.
        renderer.setVolumeModel(volumeModel);
        edgeReducedBoundingBox = null;
        if (volumeModel != null)
            edgeReducedBoundingBox = createEdgeReducedBoundingBox(volumeModel);
    }

    public void setVolume(XjVolumeInfo volume) {
        renderer.setVolume(volume);
        edgeReducedBoundingBox = null;
        // Only volume info was passed in, so the box is computed from the model the renderer
        // reports after taking that volume.
        if (volume != null)
            edgeReducedBoundingBox = createEdgeReducedBoundingBox(renderer.getVolumeModel());
    }


    /**
     * Sets the volume model.
     * 
     * @param volumeModel Volume model to set
     * @param autoEdgeBoundingBox  The pre-calcuted auto-edged bounding box. If null, box will be computed automatically.
     */
    public void setVolumeModel(XjVolumeModel volumeModel, XjVolumeGeometry autoEdgeBoundingBox) {
        renderer.setVolumeModel(volumeModel);
        // A supplied box is used as is; the box is computed only when none is supplied.
        edgeReducedBoundingBox = autoEdgeBoundingBox;
        if (volumeModel != null && edgeReducedBoundingBox == null)
            edgeReducedBoundingBox = createEdgeReducedBoundingBox(volumeModel);
    }

    /**
     * Returns a bounding box which has been reduced to fit the non-zero
     * (nominally) voxels of the volume.  This is intended to avoid massive
     * interpolation from air voxels. This information is passed to each
     * batch job as its volume bounding box.
     */
    public XjVolumeGeometry getEdgeReducedBoundingBox() {
        return edgeReducedBoundingBox;
    }

    /**
     * Runs the whole job synchronously on the calling thread: the job receives the model and
     * edge-reduced box, becomes activeJob for the frame loop, and is cleared once the loop
     * returns.
     */
    public void processBatch(VavBatchJob batchJob) {
        batchJob.setVolumeBoundingBox(renderer.getVolumeModel(), edgeReducedBoundingBox);
        activeJob = batchJob;
        startProcessing();
        activeJob = null;
    }

    // Returns the next frame of the active job, or null when done
    private VavBatchJob.BatchFrame nextFrame() {
        // Relies on activeJob being set, which holds only while processBatch is running.
        return activeJob.nextFrame();
    }

    /**
     * Failures while configuring the renderer or while sampling are reported to the frame and end
     * the whole batch, whereas failures while allocating images or setting image properties are
     * reported and the loop goes on to the save and pause steps for that frame.
     */
    private void startProcessing() {

        try {

            VavBatchJob.BatchFrame frame = null;

            // Iterate over the frames of the active job
            while ((frame = nextFrame()) != null) {

                // Set up the renderer for the next frame
                try {
                    // Runs before the style is read below, because it may switch the frame to a
                    // reformat style.
                    checkFrame(frame);

                    renderer.setCamera(
                        frame.getEyePoint(tempEye),
                        frame.getLookPoint(tempLook),
                        frame.getUp(tempUp));
                    renderer.setViewHeight(frame.getViewHeight());
                    renderer.setRenderStyle(frame.getRenderStyle());
                    renderer.setViewClip(frame.getViewClip(tempViewClip));

                    // Reformat styles render without view clipping
                    if ("REFORMAT".equals(renderer.getRenderStyle())
                        || "REFORMAT.TC".equals(renderer.getRenderStyle())
                        || "REFORMAT.NN".equals(renderer.getRenderStyle())) {
                        renderer.setViewClip(new double[]{0.0, 0.0 });
                    }
                }
                catch (Exception ex) {
                    if (debugTrace) {
                        ex.printStackTrace();
                    }
                    logger.log(Level.SEVERE,
                               "{0} SEV7 Error: Exception from renderer during batch processing.",
                               new Object[]{"TID=VAV_RENDER_ENGINE",ex});
                    frame.reportProcessingError(ex);
                    return;
                }


                // Allocate the output images when the frame size changes
                try {
                    // Comparing with the wrapped image's pixel size lets frames of equal size
                    // share buffers, each overwriting the previous pixels; two 512x512 frames
                    // share one allocation, and a following 256x256 frame triggers a new one.
                    if (image == null ||
                        (frame.getWidth() != image.getPixelData().getWidth()) ||
                        (frame.getHeight() != image.getPixelData().getHeight()))
                    {
                        bufferedImage =
                            new BufferedImage(frame.getWidth(), frame.getHeight(),
                                              BufferedImage.TYPE_USHORT_GRAY);
                        rgbbufferedImage =
                            new BufferedImage(frame.getWidth(), frame.getHeight(),
                                              BufferedImage.TYPE_INT_RGB);
                        // Only the grey image becomes the model image; the RGB image stays a
                        // render target.
                        image = new XpBufferedImage(bufferedImage, imageMap);
                    }
                }
                catch (Exception ex) {
                    if (debugTrace) {
                        ex.printStackTrace();
                    }
                    logger.log(Level.SEVERE,
                               "{0} SEV6 Error: Exception found during batch processing.",
                               new Object[]{"TID=VAV_BATCH_ENGINE_THREAD",ex} );
                    frame.reportProcessingError(ex);
                }

                // Sample the image
                try {
                    renderer.setOutput(bufferedImage, rgbbufferedImage);
                    // Renders into the outputs set on the line above.
                    renderer.sample();
                }
                catch (Exception ex) {
                    if (debugTrace) {
                        ex.printStackTrace();
                    }
                    logger.log(Level.SEVERE,
                               "{0} SEV7 Error: Exception from renderer during batch processing.",
                               new Object[]{"TID=VAV_RENDER_ENGINE",ex});
                    frame.reportProcessingError(ex);
                    return;
                }

                // Slice geometry is taken from the frame before the renderer's rescale values are
                // copied onto the image.
                try {
                    // Update the model image
                    updateSlice(image, frame);
                    image.setRescaleIntercept(renderer.getRescaleIntercept());
                    image.setRescaleSlope(renderer.getRescaleSlope());

                    Map valueMap = new HashMap();
                    // Keys of the property table entries that hold the window level and window
                    // width.
                    String wlKey = "40,4176";
                    String wwKey = "40,4177";
                    double ww = 0.0;
                    double wl = 0.0;

                    // The window comes from the kind of volume model: the J3D volume's initial
                    // values, the JRL model's values for the renderer's current view, or otherwise
                    // the DICOM window of the volume info.
                    if ( getVolumeModel() instanceof J3DVolumeModel ) {
                        wl = ((J3DVolumeModel)getVolumeModel()).getJVolume().initWL;
                        ww = ((J3DVolumeModel)getVolumeModel()).getJVolume().initWW;
                    }
                    else if ( getVolumeModel() instanceof JRL3DModel ) {
                        // A JRL model is expected with a JRL3DRenderer; with another renderer this
                        // cast throws and the frame goes to the catch below.
                        int vidx = ((JRL3DRenderer)renderer).getViewIndex();
                        double[] wwwl = ((JRL3DModel)getVolumeModel()).getWWWL(vidx, null);
                        // getWWWL returns width at index 0 and level at index 1.
                        ww = wwwl[0];
                        wl = wwwl[1];
                    }
                    else {
                        ww = DicomUtils.getWindowWidth(getVolume());
                        wl = DicomUtils.getWindowLevel(getVolume());
                    }

                    valueMap.put(wlKey, wl);
                    valueMap.put(wwKey, ww);

                    image.setPropertyTable(valueMap);
                }
                catch (Exception ex) {
                    if (debugTrace) {
                        ex.printStackTrace();
                    }
                    logger.log(Level.SEVERE,
                               "{0} SEV6 Error: Exception found during batch processing.",
                               new Object[]{"TID=VAV_BATCH_ENGINE_THREAD",ex} );
                    frame.reportProcessingError(ex);
                }

                // Save the model image to the database
                if (activeJob.isSavingToDB()) {
                    // Frames of jobs not saving to the database are rendered and then overwritten
                    // by the next frame.
                    frame.saveFrame(image, getVolumeModel());
                }

                // Pause between each frame
                do {
                    // The delay runs at least once per frame and repeats while the job reports
                    // paused, so a pause is polled every interval; with the default 5 ms that is
                    // 200 checks per second.
                    sleep(interval);
                } while (activeJob.isPaused());
            }
        }
        catch (Exception ex) {
            if (debugTrace) {
                ex.printStackTrace();
            }
            logger.log(Level.SEVERE,
                       "{0} SEV6 Error: Exception found during batch processing thread.",
                       new Object[]{"TID=VAV_BATCH_ENGINE_THREAD",ex} );
        }
    }

    /**
     * An interruption only cuts the current wait short; it is logged and swallowed, and since
     * sleep clears the interrupt flag when it throws, the loop carries on.
     */
    private void sleep(int msec) {
        try {
            Thread.sleep(msec);
        }
        catch (InterruptedException ie) {
            ie.printStackTrace();
            logger.log(Level.WARNING,
                "Exception occurred during batch processing.", new Object[] { ie });
        }
    }
    /**
     * Except for the three full-body projections, compares the frame's clip range with the minimum
     * slice thickness along the look-to-eye direction. When the range is not wider than that
     * thickness and the style is not already a reformat, frame and job model switch to REFORMAT.TC
     * if the default rendering quality is 2, else REFORMAT. A clip of {-0.5, 0.5} gives a range of
     * 1.0, so a thickness of 1.25 triggers the switch.
     */
    protected void checkFrame(VavBatchJob.BatchFrame frame) {
        
        if ( !( "FULLBODY_MIP".equals(frame.getRenderStyle()) ||  
                 "FULLBODY_MINIP".equals(frame.getRenderStyle()) ||
                 "FULLBODY_AVERAGE".equals(frame.getRenderStyle()) )) {
             
                XjVolumeInfo volInfo = renderer.getVolume();
                double thk = J3DGeomUtils.getMinSliceThickness(volInfo, frame.getLookPoint(null), frame.getEyePoint(null));
                // Fills the shared tempViewClip; startProcessing refills it for the renderer
                // afterwards.
                frame.getViewClip(tempViewClip);
                if((thk >= Math.abs(tempViewClip[1]-tempViewClip[0])) 
                        && !("REFORMAT".equals(frame.getRenderStyle())) 
                        && !("REFORMAT.TC".equals(frame.getRenderStyle()))
                        && !("REFORMAT.NN".equals(frame.getRenderStyle()))) {
                        // The clip range is within one slice, so the frame is
                        // switched to a reformat style.
                        String rstyle = VVBatchProtocol.defaultRenderingQuality()==2? "REFORMAT.TC":"REFORMAT";
                        logger.log(Level.INFO, "Setting render mode to thin : \""  + rstyle);
                        System.out.println("Setting render mode to thin : \""  + rstyle);
                        frame.setRenderStyle(rstyle);
                        // The job's model is changed as well, keeping it in step with the frame's
                        // new style.
                        activeJob.getModel().setRenderStyle(rstyle);
                }
                
        }
         
    }

    /**
     * Sets the look, eye, and up points of the view slice, and sets
     * the width and height.
     */
    private void updateSlice(XpBufferedImage image, T3DCapable view) {

        XpSlice slice = image.getSlice();
        // The slice size comes from the image buffers rather than the view, so it matches the
        // pixels just rendered.
        int w = image.getPixelData().getWidth();
        int h = image.getPixelData().getHeight();
        double vh = view.getViewHeight();
        double ar = view.getAspectRatio();
        // Batch frames supply their actual look point, while other views supply their plain look
        // point.
        if ( view instanceof VavBatchJob.BatchFrame ) {
                J3DGeomUtils.updateSlice(slice, w, h, vh, ar, ((VavBatchJob.BatchFrame)view).getActualLookPoint(null), 
                             view.getEyePoint(null), view.getUp(null));
        }
        else {
                J3DGeomUtils.updateSlice(slice, w, h, vh, ar, view.getLookPoint(null), view.getEyePoint(null), view.getUp(null));
        }
    }

    /**
     * Generates an auto-edged bounding box which bounds the non-zero values in the edge of the volume.
     * Works for normal volumes and JRL volumes.
     */
    public XjVolumeGeometry createEdgeReducedBoundingBox(XjVolumeModel volumeModel) {
        if (volumeModel == null)
            return null;

        // JRL models provide their own box, so no thresholding is done for them.
        if (volumeModel instanceof JRL3DModel)
            return ((JRL3DModel)volumeModel).getAutoEdgeBoundixBox();

        VavAutoEdge edgeCreator = new VavAutoEdge(volumeModel);
        // Thresholds depend on the volume's modality; minmax[0] is the lower and minmax[1] the
        // upper bound.
        int[] minmax = VavAutoEdge.getMinMaxThreshold(DicomUtils.getModality(volumeModel.getVolume()));
        edgeCreator.setThresholding(minmax[0], minmax[1]);
        XjVolumeGeometry bbox = edgeCreator.getAutoEdgedBoundingBox();
        // Clearing the volume drops the edge finder's reference to it once the box is known.
        edgeCreator.setVolume(null);

        return bbox;
    }
}
