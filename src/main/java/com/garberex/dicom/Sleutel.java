package com.garberex.dicom;

/**
 * The toolkit's licence check, run once when DicomObject is loaded. The toolkit may only be used
 * with a licence key installed for it; no key is installed with this program, so the check
 * refuses and DicomObject, and everything that needs it, cannot be used.
 */
class Sleutel {

    Sleutel() {
    }

    /**
     * Refuses: throws SecurityException because no licence key is installed.
     */
    void checkKey() {
        // Always throws; nothing here returns normally, so any use that depends on this check
        // fails.
        throw new SecurityException("DICOM toolkit licence check: no licence key installed, "
                + Jdt.getVersion() + " cannot be used");
    }
}
