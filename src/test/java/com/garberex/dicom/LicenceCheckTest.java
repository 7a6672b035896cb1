package com.garberex.dicom;

import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * The licence check refuses: no licence key is installed, so DicomObject cannot be used.
 */
public class LicenceCheckTest {

    @Test(expected = SecurityException.class)
    public void checkKeyRefuses() {
        new Sleutel().checkKey();
    }

    @Test
    public void dicomObjectStopsAtTheCheck() {
        try {
            new DicomObject();
            fail("DicomObject passed the licence check");
        } catch (ExceptionInInitializerError expected) {
            // Only a refusal by the licence check counts; any other initialisation failure is
            // rethrown.
            if (!(expected.getCause() instanceof SecurityException))
                throw expected;
        } catch (NoClassDefFoundError expected) {
            // initialisation already failed earlier in this JVM
        }
    }
}
