package com.garberex.dicom;

/**
 * Contains general information of the current JDT build.
 */
class JdtBuild {

    private JdtBuild() {}

    /**
     * Returns the major version of JDT (e.g. Will return 2 if you have version 2.60)
     */
    static String getMajorVersion() {
        // These values feed Jdt's version constants and its default implementation version name,
        // which must stay within 16 characters.
        return "2";
    }

    /**
     * Returns the minor version of JDT (e.g. "60" if you have version 2.60)
     */
    static String getMinorVersion() {
        return "60";
    }

    /**
     * @return the build number
     */
    static int getBuild() {
        return 35;
    }

    /**
     * @return time when build took place. Millis since January 1, 1970, 00:00:00 GMT.
     */
    static long getBuildTime() {
        return 1437511396033L;
    }

}
