package com.ge.med.cse.apps.cdviewer;

import com.ge.med.cse.cvf.appframework.Application;
import com.ge.med.cse.cvf.appframework.ApplicationContext;
import com.ge.med.cse.cvf.screenbuilder.ScreenLoader;
import com.ge.med.cse.cvf.screenbuilder.VScreen;
import com.ge.med.idc.TaskMonitor;

/**
 * The viewer's application context: the application, its screen loader and the monitor of
 * data loading.
 */
public class MVApplicationContext implements ApplicationContext {

	/**
	 * All three stay null until the setters run. Until setScreenloader runs, getCurrentScreen
	 * gives null and setCurrentScreen does nothing.
	 */
	private Application application = null;
	private ScreenLoader screenloader = null;
	private TaskMonitor taskMonitor = null;

	@Override
	public Application getApplication() {
		return application;
	}

	public void setApplication(Application application) {
		this.application = application;
	}

	public ScreenLoader getScreenloader() {
		return screenloader;
	}

	public void setScreenloader(ScreenLoader screenloader) {
		this.screenloader = screenloader;
	}

	public TaskMonitor getTaskMonitor() {
		return taskMonitor;
	}

	public void setTaskMonitor(TaskMonitor taskMonitor) {
		this.taskMonitor = taskMonitor;
	}

	/** Name of the shown screen; null when none is shown. */
	@Override
	public String getCurrentScreen() {
		VScreen vs = (screenloader == null) ? null : screenloader.getVScreen();
		return (vs == null) ? null : vs.getName();
	}

	/** Shows the named screen; a failure is printed and the screen stays as it was. */
	@Override
	public void setCurrentScreen(String screenName) {
		if (screenloader == null || screenName == null) {
			return;
		}
		// A screen that fails to show is not passed on to the caller.
		try {
			screenloader.showScreen(screenName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
