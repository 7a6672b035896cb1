/*
 * Tests XpMultiImageViewport, a grid of ports over one series of images. series() builds flat
 * 64x64 images with distinct constant values and the same window (the header call is given 1000
 * and 2000, which later assertions read back as a window max and width of 2000). Some tests render
 * the grid and check the grey at each cell's centre. Others read the ports' frames, the frame
 * index and the selection after paging, grid changes, and adding or removing images. The last ones
 * check which scene's render attributes a window change reaches, with and without shared
 * attributes.
 */
package com.ge.med.terra.jami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * A series shows in a composite port: port p shows image frameIndex + p; paging and the grid
 * follow the port's rules.
 */
public class XpCompositePortTest {

    /** Images whose constant values 100, 300, 500, ... show as increasing greys. */
    private static XpMedicalImage[] series(int n) {
        XpMedicalImage[] imgs = new XpMedicalImage[n];
        for (int i = 0; i < n; i++) {
            // The value for image i is 100 + 200 i, so i = 0..5 gives 100, 300, ..., 1100. Header
            // key "32,19" gets the one-based position i + 1.
            imgs[i] = TestImages.image(TestImages.flat(64, 64, 100 + 200 * i),
                                       TestImages.header(1000, 2000, "32,19", "" + (i + 1)));
        }
        return imgs;
    }

    @Test
    public void seriesShowsInGrid() {
        XpMultiImageViewport port = new XpMultiImageViewport();
        port.setRowCol(2, 2);
        port.setImages(series(6));
        // At 402 x 402, each of the 2 x 2 cells is about 201 pixels wide and high. Coordinates 100
        // and 300 therefore fall near the middle of the first and the second cell on each axis.
        BufferedImage pic = new XpComponentSave().renderOffscreen(port, 402, 402, 4);
        // window 0..2000: value 100 + 200 i shows as about (100 + 200 i) * 255 / 2000
        int[] centres = { 100, 300 };
        int k = 0;
        for (int r = 0; r < 2; r++) {
            for (int c = 0; c < 2; c++, k++) {
                // k runs row by row: k = 0 gives 100 * 255 / 2000 = 12.75, rounded to 13; k = 3
                // gives 700 * 255 / 2000 = 89.25, rounded to 89. Three grey levels of slack allow
                // for rounding in the renderer.
                int expected = (int) Math.round((100 + 200 * k) * 255.0 / 2000);
                int g = TestImages.grey(pic, centres[c], centres[r]);
                assertTrue("port " + k + " grey " + g + " expected " + expected, Math.abs(g - expected) <= 3);
            }
        }
    }

    @Test
    public void pagingShowsFollowingImagesAndClamps() {
        XpMultiImageViewport port = new XpMultiImageViewport();
        port.setRowCol(2, 2);
        XpMedicalImage[] imgs = series(6);
        port.setImages(imgs);
        assertEquals(imgs[3], port.getPort(3).getFrame());
        // With six images and four ports, frame index 4 leaves only two images for the page. Ports
        // 0 and 1 show images 4 and 5, and port 2 gets no frame.
        port.setFrameIndex(4);
        assertEquals(imgs[4], port.getPort(0).getFrame());
        assertEquals(imgs[5], port.getPort(1).getFrame());
        assertNull(port.getPort(2).getFrame());
        // Out-of-range indexes clamp: 17 becomes 5, the last image index, and -2 becomes 0.
        port.setFrameIndex(17);
        assertEquals(5, port.getFrameIndex());
        port.setFrameIndex(-2);
        assertEquals(0, port.getFrameIndex());
    }

    @Test
    public void gridChangeKeepsImagesAndSelection() {
        XpMultiImageViewport port = new XpMultiImageViewport();
        port.setRowCol(2, 2);
        port.setImages(series(6));
        port.setComponentSelection(3);
        // Going from 2 x 2 to 1 x 3 leaves three ports. The selection of 3 is expected back as -1,
        // while port 2 still shows the image at index 2.
        port.setRowCol(1, 3);
        assertEquals(3, port.getNumPorts());
        assertEquals(-1, port.getComponentSelection());
        assertEquals(port.getImageAt(2), port.getPort(2).getFrame());
    }

    @Test
    public void addAndRemoveShiftImages() {
        XpMultiImageViewport port = new XpMultiImageViewport();
        XpMedicalImage[] imgs = series(3);
        port.setImages(new XpMedicalImage[] { imgs[0], imgs[2] });
        // addImage returns the index it inserted at, here 1. That restores the order imgs[0],
        // imgs[1], imgs[2].
        assertEquals(1, port.addImage(imgs[1], 1));
        assertEquals(imgs[1], port.getImageAt(1));
        // Removing image 0 shifts the rest down, so port 0 now shows imgs[1] and two frames
        // remain.
        assertEquals(0, port.removeImage(0));
        assertEquals(imgs[1], port.getPort(0).getFrame());
        assertEquals(2, port.getNumFrames());
    }

    @Test
    public void windowGoesToSelectedSceneUnlessShared() {
        XpMultiImageViewport port = new XpMultiImageViewport();
        port.setRowCol(1, 2);
        port.setImages(series(2));
        // With unshared attributes, the window reaches only the selected scene (1). Scene 0 keeps
        // the width-2000 window from its header.
        port.setSharedRenderAttributes(false);
        port.setComponentSelection(1);
        port.setWinMinMax(0, 400);
        assertEquals(400, port.getScene(1).getImageRenderAttributes().getWindowMax(), 1e-9);
        assertEquals(2000, port.getScene(0).getImageRenderAttributes().getWindowMax(), 1e-9);
        // Once the attributes are shared, the window reaches scene 0 too, although the selection
        // is still port 1.
        port.setSharedRenderAttributes(true);
        port.setWinMinMax(10, 20);
        assertEquals(20, port.getScene(0).getImageRenderAttributes().getWindowMax(), 1e-9);
    }

    @Test
    public void windowAfterPagingLeavesTheOffPageImage() {
        XpMultiImageViewport port = new XpMultiImageViewport();
        port.setRowCol(1, 2);
        port.setImages(series(4));
        port.setSharedRenderAttributes(false);
        port.setComponentSelection(0);
        // After paging to index 2, selected port 0 shows image 2. The window is expected on scene
        // 2, so getScene is indexed by image; scene 0, now off the page, keeps 2000.
        port.setFrameIndex(2);
        port.setWinMinMax(0, 400);
        assertEquals(400, port.getScene(2).getImageRenderAttributes().getWindowMax(), 1e-9);
        assertEquals(2000, port.getScene(0).getImageRenderAttributes().getWindowMax(), 1e-9);
    }

    @Test
    public void replacingBlankImageTakesImageWindow() {
        XpMultiImageViewport port = new XpMultiImageViewport();
        // An array of two nulls gives two blank images. The zoom set on the blank scene must
        // survive replaceImage, while the window width is taken from the new image's header.
        port.setImages(new XpMedicalImage[2]);
        port.getScene(0).getImageRenderAttributes().setZoom(1.5);
        port.replaceImage(series(1)[0], 0);
        assertEquals(2000, port.getScene(0).getImageRenderAttributes().getWindowWidth(), 1e-9);
        assertEquals(1.5, port.getScene(0).getImageRenderAttributes().getZoom(), 1e-9);
    }
}
