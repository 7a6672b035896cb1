/*
 * Builds a 200x200 frame visualizer showing a blank 100x100 image and maps image points to display
 * points through its image view, checking fit, zoom, pan, flip and rotation, a display-to-image
 * round trip, and that a 4x4 CTransform times its inverse gives the identity.
 */
package com.ge.med.terra.jami;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Image to display transforms: the image fits the view, zoom scales about the view centre, pan
 * shifts in image pixels, flips mirror; CTransform inverts.
 */
public class TransformTest {

    /**
     * With the border off and both layouts run before the scene is set, the 100-pixel image fits
     * the 200-pixel view at scale 2.
     */
    private static XpFrameVisualizer view() {
        XpFrameVisualizer fv = new XpFrameVisualizer();
        fv.setDrawBorder(false);
        fv.setSize(200, 200);
        fv.doLayout();
        fv.getMedicalImageVc().doLayout();
        fv.setFrameScene(new XpImageScene(TestImages.image(TestImages.flat(100, 100, 0), TestImages.header(0, 1))), null);
        return fv;
    }

    private static CPoint toDisplay(XpFrameVisualizer fv, double x, double y) {
        // The byte argument picks the target space: 1 for display, and 0 back to image, as the
        // round-trip test uses it.
        return fv.getMedicalImageVc().getImageVc().transform(new CPoint(x, y, 0, (byte) 0), (byte) 1);
    }

    @Test
    public void imageFitsView() {
        XpFrameVisualizer fv = view();
        CPoint p = toDisplay(fv, 50, 50);
        assertEquals(100, p.x, 1e-9);
        assertEquals(100, p.y, 1e-9);
        assertEquals(0, toDisplay(fv, 0, 0).x, 1e-9);
        assertEquals(200, toDisplay(fv, 100, 100).y, 1e-9);
    }

    @Test
    public void zoomAndPan() {
        XpFrameVisualizer fv = view();
        fv.setZoom(2);
        // Zoom scales about the view centre (100, 100): image x 0 lies 50 pixels left of the image
        // centre, times fit 2 and zoom 2 gives 100 - 200 = -100.
        assertEquals(-100, toDisplay(fv, 0, 0).x, 1e-9);
        fv.setPan(10, 0);
        // pan is in image pixels, scaled by fit (2) and zoom (2)
        assertEquals(-60, toDisplay(fv, 0, 0).x, 1e-9);
    }

    @Test
    public void flipAndRotate() {
        XpFrameVisualizer fv = view();
        fv.flipHorizontal();
        assertEquals(200, toDisplay(fv, 0, 0).x, 1e-9);
        fv.flipHorizontal();
        // The second flip undoes the first, so only the 90 degree turn applies and the top-left
        // corner moves to display (200, 0).
        fv.setRotate(90);
        CPoint p = toDisplay(fv, 0, 0);
        assertEquals(200, p.x, 1e-9);
        assertEquals(0, p.y, 1e-9);
    }

    @Test
    public void displayToImageRoundTrip() {
        XpFrameVisualizer fv = view();
        fv.setZoom(1.5);
        fv.setRotate(90);
        XpImage2DVc ivc = fv.getMedicalImageVc().getImageVc();
        CPoint d = ivc.transform(new CPoint(12, 34, 0, (byte) 0), (byte) 1);
        CPoint back = ivc.transform(d, (byte) 0);
        assertEquals(12, back.x, 1e-9);
        assertEquals(34, back.y, 1e-9);
    }

    @Test
    public void inverseUndoesTransform() {
        CTransform t = new CTransform();
        t.set(2, 0, 0, 5, 0, 3, 0, -1, 0, 0, 1, 7, 0, 0, 0, 1);
        CTransform prod = t.inverse().leftMultiply(t, new CTransform());
        for (int i = 0; i < 16; i++) {
            // i % 5 == 0 selects indices 0, 5, 10 and 15, the diagonal of the 16-element array.
            assertEquals(i % 5 == 0 ? 1 : 0, prod.m[i], 1e-12);
        }
    }
}
