package com.ge.med.cse.cvf.appframework;

/**
 * Per-application state: the running application and the screen it shows.
 */
public interface ApplicationContext {

	/**
	 * The application this context belongs to.
	 */
	Application getApplication();

	/** Name of the screen shown now. */
	String getCurrentScreen();

	/** Shows the named screen. */
	void setCurrentScreen(String screenName);
}
