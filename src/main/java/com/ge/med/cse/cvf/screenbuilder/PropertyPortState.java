package com.ge.med.cse.cvf.screenbuilder;

import com.ge.med.cse.cvf.screenbuilder.helper.Helper;

/**
 * A port that keeps the helpers that configured it.
 */
public interface PropertyPortState {

	/**
	 * Called with each helper that has configured this port.
	 */
	void addHelper(Helper helper);
}
