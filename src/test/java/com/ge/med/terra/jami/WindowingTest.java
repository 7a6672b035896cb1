package com.ge.med.terra.jami;

import static org.junit.Assert.assertTrue;

import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * The grey of a pixel follows the window in modality units: stored value times rescale slope
 * plus intercept, MONOCHROME1 and video inversion reverse the scale.
 */
public class WindowingTest {

    /** A 2x1 block image: left half stored lo, right half stored hi. */
    private static XpMedicalImage halves(int lo, int hi, String... kv) {
        BufferedImage bi = TestImages.flat(64, 64, lo);
        for (int y = 0; y < 64; y++) {
            // Columns 32 to 63 take the high value, in all 64 rows.
            for (int x = 32; x < 64; x++) {
                TestImages.set(bi, x, y, hi);
            }
        }
        // header(1000, 1000) gives level 1000 and width 1000, so the window runs from 500 to 1500.
        return TestImages.image(bi, TestImages.header(1000, 1000, kv));
    }

    private static BufferedImage show(XpMedicalImage img, boolean invert) {
        return show(img, invert, 128);
    }

    /** The image in a port w pixels wide and 128 high (fitted: black bars beside it when wider). */
    private static BufferedImage show(XpMedicalImage img, boolean invert, int w) {
        XpFrameVisualizer fv = new XpFrameVisualizer();
        fv.setDrawBorder(false);
        // Nearest neighbour keeps each half one grey when scaled up, with no blend where the
        // halves meet.
        fv.getMedicalImageVc().getImageVc().setInterpolationHint(RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        fv.setAnnotationVisible(false);
        fv.setFrameScene(new XpImageScene(img), null);
        if (invert) {
            fv.setVideoInverted(true);
        }
        return new XpComponentSave().renderOffscreen(fv, w, 128, 4);
    }

    private static void near(int expected, int actual) {
        // Three grey levels of tolerance allow for rounding in the grey ramp.
        assertTrue("grey " + actual + " expected " + expected, Math.abs(expected - actual) <= 3);
    }

    @Test
    public void windowMapsMinToBlackAndMaxToWhite() {
        BufferedImage pic = show(halves(500, 1500), false);
        // The 64-pixel image fits the 128-pixel port at scale 2: x 20 falls in the low half and x
        // 100 in the high half.
        near(0, TestImages.grey(pic, 20, 64));
        near(255, TestImages.grey(pic, 100, 64));
    }

    @Test
    public void levelInsideWindowIsMidGrey() {
        BufferedImage pic = show(halves(1000, 1250), false);
        // 1000 is the level, mid window: 255 / 2 = 127.5, about 128; 1250 is three quarters up:
        // 0.75 * 255 = 191.25.
        near(128, TestImages.grey(pic, 20, 64));
        near(191, TestImages.grey(pic, 100, 64));
    }

    @Test
    public void rescaleAppliesBeforeWindow() {
        // stored 750 and 1250 are modality 500 and 1500 with slope 2, intercept -1000
        BufferedImage pic = show(halves(750, 1250, "40,4179", "2", "40,4178", "-1000"), false);
        near(0, TestImages.grey(pic, 20, 64));
        near(255, TestImages.grey(pic, 100, 64));
    }

    @Test
    public void monochrome1AndInversionReverse() {
        BufferedImage m1 = show(halves(500, 1500, "40,4", "MONOCHROME1"), false);
        near(255, TestImages.grey(m1, 20, 64));
        near(0, TestImages.grey(m1, 100, 64));
        // Video inversion alone reverses the scale as MONOCHROME1 does.
        BufferedImage inv = show(halves(500, 1500), true);
        near(255, TestImages.grey(inv, 20, 64));
    }

    @Test
    public void inversionLeavesTheBackgroundBlack() {
        // the image fills 128 x 128 in the middle of 200 x 128; the bars beside it stay black
        near(0, TestImages.grey(show(halves(500, 1500), true, 200), 5, 64));
        // MONOCHROME1 and inversion together still leave the bars black.
        near(0, TestImages.grey(show(halves(500, 1500, "40,4", "MONOCHROME1"), true, 200), 5, 64));
        // The image spans x 36 to 164 in the 200-wide port, so x 40 is in its low half, white when
        // inverted.
        near(255, TestImages.grey(show(halves(500, 1500), true, 200), 40, 64));
    }

    @Test
    public void sigmoidShowsPixelsFarAboveTheLevelWhite() {
        // VOI LUT Function SIGMOID, level 1000, width 100: stored 2000 is far above the level
        BufferedImage pic = show(halves(500, 2000, "40,4177", "100", "40,4182", "SIGMOID"), false);
        // The low half, 500, lies far below the level and shows black.
        near(0, TestImages.grey(pic, 20, 64));
        near(255, TestImages.grey(pic, 100, 64));
    }
}
