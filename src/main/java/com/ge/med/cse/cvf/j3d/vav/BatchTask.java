package com.ge.med.cse.cvf.j3d.vav;

import com.ge.med.idc.XjVolumeGeometry;
import com.ge.med.idc.XjVolumeModel;

/**
 * One batch job to run: a batch engine on the session's volume makes the job's images.
 */
public class BatchTask implements Runnable {

    private final VavBatchJob job;
    private final XjVolumeModel volumeModel;
    private final XjVolumeGeometry boundingBox;

    public BatchTask(VavBatchJob job, XjVolumeModel volumeModel, XjVolumeGeometry boundingBox) {
        this.job = job;
        this.volumeModel = volumeModel;
        this.boundingBox = boundingBox;
    }

    public void run() {
        // A job aborted before its turn costs no engine.
        if (job.isAborted()) {
            return;
        }
        // Each run gets a new engine, so tasks on different workers share none.
        VavBatchEngine engine = new VavBatchEngine();
        engine.setVolumeModel(volumeModel, boundingBox);
        engine.processBatch(job);
    }
}
