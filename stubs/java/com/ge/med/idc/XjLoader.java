/*
 * Stand-in for the loader of the native imaging engine library (the DICOM/volume engine behind
 * the com.ge.med.idc interfaces), which the project does not have. It loads nothing: the viewer
 * runs on its Java code paths, so initialize() only notes that no native engine is present.
 */
package com.ge.med.idc;

import java.util.logging.Level;
import java.util.logging.Logger;

public class XjLoader {

    private static final Logger logger = Logger.getLogger(XjLoader.class.getName());

    private static boolean initialized = false;

    private XjLoader() {
    }

    /**
     * Called once when the data model starts; later calls do nothing.
     */
    public static synchronized void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        logger.log(Level.FINE, "No native imaging engine: using the Java implementation only");
    }
}
