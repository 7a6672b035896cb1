/*
 * Builds 64x64 images from attribute maps, puts an axial image in a port with a slice collection
 * holding one sagittal image, and renders the port offscreen to see which slice numbers get a
 * cross-reference line. It then switches to a sagittal image parallel to that slice and checks
 * that no line is drawn.
 */
package com.ge.med.cse.cvf.crossref;

import static org.junit.Assert.assertEquals;

import com.ge.med.terra.jami.XpComponentSave;
import com.ge.med.terra.jami.XpImageViewport;
import com.ge.med.terra.jami.XpMedicalImage;
import com.ge.med.terra.jami.image.XpBufferedImage;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * Cross-reference lines of slices drawn over an image in a port.
 */
public class XpSliceCollectionRoiTest {

    /** A 64x64 image number n at the given position and orientation (1 mm pixels). */
    private static XpMedicalImage image(int n, String position, String orientation) {
        // The position holds three coordinates and the orientation holds six direction cosines,
        // each separated by backslashes; "1\\1" gives the 1 mm pixel spacing.
        Map m = new HashMap();
        m.put("32,50", position);
        m.put("32,55", orientation);
        m.put("40,16", "64");
        m.put("40,17", "64");
        m.put("40,48", "1\\1");
        m.put("32,17", "5");
        m.put("32,19", "" + n);
        // Appending n makes the value differ for images 1, 7 and 2.
        m.put("8,24", "1.2.3." + n);
        return new XpBufferedImage(new BufferedImage(64, 64, BufferedImage.TYPE_USHORT_GRAY), m);
    }

    @Test
    public void newImageOfAnotherPlaneGetsItsOwnLines() {
        XpMedicalImage axial = image(1, "0\\0\\0", "1\\0\\0\\0\\1\\0");
        // This slice sits at x = 32, with rows along y and columns along minus z starting from z =
        // 32, so its 64 rows reach from z = 32 down to z = -31 and cross the axial plane at z = 0.
        XpMedicalImage sagittal = image(7, "32\\0\\32", "0\\1\\0\\0\\0\\-1");
        // This image has the same orientation at x = 10, so its plane never meets the sagittal
        // slice.
        XpMedicalImage parallelSagittal = image(2, "10\\0\\32", "0\\1\\0\\0\\0\\-1");
        XpImageViewport port = new XpImageViewport();
        port.setImages(new XpMedicalImage[] { axial });
        XpSliceCollectionRoi roi = new XpSliceCollectionRoi();
        roi.addSlice(sagittal);
        port.add(roi);
        new XpComponentSave().renderOffscreen(port, 200, 200, 4);
        // Only slice number 7, the sagittal image, gets a line over the axial image.
        assertEquals(Arrays.asList(7), roi.getActualSlicesDrawn());
        // a sagittal image is parallel to the sagittal slice: no line any more
        roi.setImage(parallelSagittal);
        new XpComponentSave().renderOffscreen(port, 200, 200, 4);
        assertEquals(Collections.emptyList(), roi.getActualSlicesDrawn());
    }
}
