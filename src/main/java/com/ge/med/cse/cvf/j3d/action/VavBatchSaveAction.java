/*
 * Queues volume batch jobs for the application that owns the current screen and starts processing
 * them, after adding each job to a progress panel. The model, panel and reference-image flag are
 * set beforehand through setters. actionPerformed does nothing without a model or when the capable
 * is not a screen. The job source is chosen in order: the model's target port, then the first
 * volume model of a volume dataset, then the dataset's first model data.
 */
package com.ge.med.cse.cvf.j3d.action;

import com.ge.med.cse.cvf.appframework.ContextProvider;
import com.ge.med.cse.cvf.appframework.DataContext;
import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.dataloader.DatasetModel;
import com.ge.med.cse.cvf.dataloader.basic.VolumeDatasetModel;
import com.ge.med.cse.cvf.j3d.cpanels.VavBatchProgressPanel;
import com.ge.med.cse.cvf.j3d.vav.VavBatchJob;
import com.ge.med.cse.cvf.j3d.vav.VavBatchJobContainer;
import com.ge.med.cse.cvf.j3d.vav.VavBatchManager;
import com.ge.med.cse.cvf.j3d.vav.VavBatchModel;
import com.ge.med.idc.Capable;
import com.ge.med.idc.XjVolumeInfo;
import com.ge.med.idc.XjVolumeModel;
import com.ge.med.terra.xpv.base.XPscreen;

import java.awt.event.ActionEvent;

public class VavBatchSaveAction extends BaseAction {
    /**
     * Must be set through setModel before the action does anything.
     */
    private VavBatchModel batchModel = null;

    @Override
    protected String getName() {
        return null;
    }

    public void setRefImageOn(boolean refOn) {
        this.refImageOn = refOn;
    }

    /**
     * Defaults to true and is copied onto every job the action creates.
     */
    private boolean refImageOn = true;

    private VavBatchProgressPanel progressPanel = null;

    public void setProgressPanel(VavBatchProgressPanel panel) {
        this.progressPanel = panel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (batchModel == null)
            return;
        Capable cap = this.getCapable();
        if (cap instanceof XPscreen) {
            // The screen's APP_IDENTIFIER property selects the per-application batch manager and
            // contexts.
            String appId = (String) ((XPscreen) cap).getClientProperty("APP_IDENTIFIER");

            VavBatchManager batchManager = VavBatchManager.getInstance(appId);

            // Only the first dataset on the current screen is used; an empty list throws here.
            String dataset = ContextProvider.getDataContext(appId).getDatasetsForScreen(ContextProvider.getApplicationContext(appId).getCurrentScreen())[0];
            DataContext dc = ContextProvider.getDataContext(appId);
            DatasetModel dsmodel = dc.getDatasetModel(dataset);
            // Auto-run is cleared on the model before jobs are added; processing is started
            // explicitly below.
            batchModel.setAutoRun(false);
            VavBatchJobContainer jobs = null;
            if (batchModel.getTargetPort() != null) {
                jobs = batchManager.addBatchJobs(new VavBatchModel[]{batchModel}, null,
                        batchModel.getTargetPort());
            } else if (dsmodel instanceof VolumeDatasetModel &&
                    ((VolumeDatasetModel) dsmodel).getVolumeModel(0) != null) {
                VolumeDatasetModel volDsModel = (VolumeDatasetModel) dsmodel;
                XjVolumeModel volmodel = volDsModel.getVolumeModel(0);
                jobs = batchManager.addBatchJobs(new VavBatchModel[]{batchModel}, null, volmodel);
            } else {
                // This fallback casts the dataset's first model data to XjVolumeInfo; any other
                // type fails the cast.
                XjVolumeInfo inputVolInfo = (XjVolumeInfo) dsmodel.getModelData(0);
                jobs = batchManager.addBatchJobs(new VavBatchModel[]{batchModel}, null, inputVolInfo);
            }

            if (jobs != null) {
                for (VavBatchJob job : jobs.getBatchJobs()) {
                    // The reference-frame flag is applied to every job before confirming, so the
                    // jobs run with the current setting; each job is a row of the progress panel,
                    // its monitors on it before it begins.
                    job.setReferenceFrame(refImageOn);
                    // progressPanel must have been set, since every job is added to it.
                    progressPanel.addBatchJob(job);
                }
                // Jobs are confirmed only after all are on the panel, then the manager is told to
                // start.
                jobs.confirm();
                batchManager.startProcessing();
            }
        }
    }

    public void setModel(VavBatchModel model) {
        this.batchModel = model;
    }
}
