package com.ge.med.cse.cvf.j3d.vav;

import com.ge.med.idc.TaskMonitor;
import com.ge.med.terra.jami.image.XpBufferedImage;

/**
 * A task monitor of batch jobs that also receives each image as it is made.
 */
public interface VavImageGenerationMonitor extends TaskMonitor {

    /** Image number units of the job's task is done; image is the image just made. */
    public void taskProgress(String taskName, int units, VavBatchJob job, XpBufferedImage image);
}
