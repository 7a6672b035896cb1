/*
 * Saves a default protocol with a few fields changed into a temporary protocol directory named by
 * a system property. It then checks that the lister finds the protocol under its relative path,
 * that reading it back restores the fields, and that the folder parser offers it under its anatomy
 * folder.
 */
package com.ge.med.cse.cvf.j3d.vav;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

public class VVBatchProtocolTest {

    /**
     * JUnit builds a new instance for each test, so this reads the property before the test
     * overrides it.
     */
    private String oldDir = System.getProperty("VVBatchProtcolDir");

    @After
    public void restore() {
        // System.setProperty rejects a null value, so a property that was absent is cleared
        // instead.
        if (oldDir == null) {
            System.clearProperty("VVBatchProtcolDir");
        } else {
            System.setProperty("VVBatchProtcolDir", oldDir);
        }
    }

    @Test
    public void savedProtocolIsListedAndReadBack() throws Exception {
        File dir = Files.createTempDirectory("vvp").toFile();
        System.setProperty("VVBatchProtcolDir", dir.getPath());
        VVBatchProtocol p = VVBatchProtocol.createDefaultProtocol();
        p.name = "Head axial";
        p.viewName = "Axial";
        p.model = "Rotation";
        p.numberOfViews = 12;
        p.rotation = -15;
        p.renderMode = "max_voxel";
        // The separator makes Head a folder that holds the file axial.
        p.saveBatchProtocol("Head" + File.separator + "axial");

        assertArrayEquals(new String[] { "Head" + File.separator + "axial" }, VVBatchProtocol.getBatchProtocolFileList());
        VVBatchProtocol q = VVBatchProtocol.getBatchProtocol("Head" + File.separator + "axial");
        assertEquals("Head axial", q.name);
        assertEquals("Rotation", q.model);
        assertEquals(12, q.numberOfViews);
        assertEquals(-15, q.rotation, 0);
        // The max_voxel render mode comes back as MIP.
        assertEquals("MIP", q.getT3DRenderStyle());

        // the save dialog offers the anatomy folders holding protocol files
        com.ge.med.cse.cvf.util.CvUtils.parseBatchProtocolFiles();
        assertEquals(java.util.Arrays.asList("axial"), java.util.Arrays.asList(com.ge.med.cse.cvf.util.CvUtils.getProtocolList("Head")));
    }
}
