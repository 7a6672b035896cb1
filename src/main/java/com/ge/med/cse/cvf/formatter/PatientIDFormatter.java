package com.ge.med.cse.cvf.formatter;

import com.ge.hc.cse.commons.interfaces.Formatter;
import com.ge.med.terra.tap.dm.DMObject;

/**
 * Formats the patient ID of the tap image model object so that it has no more than 16 characters.
 * For example, DMObject with "abcdefghijklmnopqrstuvwxyz" for PatientID will result in "abcdefghijklmnop*".
 */
public class PatientIDFormatter implements Formatter {
	private String result = null;
	public PatientIDFormatter() {}
	
	/**
	 * Returns a formatted PatientID as indicated above.
	 * If the input is null, then null is returned.
	 */
	public Object format(DMObject objToformat) {
		// The field is reset on every call, so one instance shared across threads can interleave
		// results.
		result = "";
		if(objToformat != null) {
	        // Tag (0010,0020) is read as a String; a value of another type fails the cast.
	        String patientID = (String)objToformat.getValue(0x0010,0x0020); //patientID
	        if(patientID != null) {
	        	// IDs of 16 characters or fewer pass unchanged; a 20-character ID becomes its
	        	// first 16 characters plus "*", 17 in all.
	        	if(patientID.length() > 16 ) {
	        		result = patientID.substring(0,16) + "*";
	        	}
	        	else {
	        		result = patientID;
	        	}
	        return result;
	        }
		}
		// Reached both for a null object and for a missing patient ID, so callers cannot tell the
		// two apart.
		return null;
	}
}
