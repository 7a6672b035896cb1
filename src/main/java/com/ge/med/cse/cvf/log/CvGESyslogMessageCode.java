package com.ge.med.cse.cvf.log;

import com.ge.med.cse.cvf.util.CvUtils;

/**
 * Codes of the system log messages; the text comes from the resource bundle under the code's
 * name.
 */
public enum CvGESyslogMessageCode {
	CV_PRINT_ERROR("Print error: {1}"),
	CV_PRINT_JOB_ERROR("Print job error: {1} {2}"),
	CV_NO_PRINT_SERVICE_ERROR("No print service available");

	private final String defaultMessage;

	CvGESyslogMessageCode(String defaultMessage) {
		this.defaultMessage = defaultMessage;
	}

	public String getLocalizedMessage() {
		try {
			// A missing bundle or key falls back to the built-in text.
			return CvUtils.getResourceBundle().getString(name());
		} catch (Exception e) {
			return defaultMessage;
		}
	}
}
