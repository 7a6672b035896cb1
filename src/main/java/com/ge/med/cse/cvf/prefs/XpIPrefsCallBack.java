package com.ge.med.cse.cvf.prefs;

/**
 * A preferences panel that stores its current choices when told to.
 */
public interface XpIPrefsCallBack {

	/** Stores the panel's current choices as the user's preferences. */
	void sync();
}
