package com.ge.med.idc;

/**
 * Receives the progress of named tasks (loading, batch jobs).
 */
public interface TaskMonitor {

	/**
	 * A task starts; totalWork is the number of units it will report.
	 */
	public void taskBegin(String taskName, int totalWork);

	/**
	 * The task has done units of the totalWork given to taskBegin (absolute, not an increment).
	 */
	public void taskProgress(String taskName, int units);

	/**
	 * Ends the task begun under the same name by taskBegin.
	 */
	public void taskDone(String taskName);

	/**
	 * The task stopped for the given reason; e may be null.
	 */
	public void taskFailed(String taskName, String reason, Exception e);
}
