/*
 * Describes a source of batch jobs that can be counted, fetched by index or as an array,
 * confirmed, and watched through property change listeners, with a named property for job list
 * changes.
 */
package com.ge.med.cse.cvf.j3d.vav;

import java.beans.PropertyChangeListener;

public interface VavBatchJobContainer {
    public static final String BATCH_JOB_LIST_CHANGED_PROPERTY = "BATCH_JOB_LIST_CHANGED_PROPERTY";
    public int getNumBatchJobs();
    public VavBatchJob getBatchJob(int i);
    public VavBatchJob[] getBatchJobs();
    public boolean confirm();
    
    public void removePropertyChangeListener(PropertyChangeListener listener);
    public void addPropertyChangeListener(PropertyChangeListener listener);
    public void addPropertyChangeListener(String name,PropertyChangeListener listener);
}
