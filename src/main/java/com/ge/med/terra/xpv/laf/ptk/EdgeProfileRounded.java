package com.ge.med.terra.xpv.laf.ptk;

/**
 * A rounded (bulging) edge: a band of the given width whose brightness rises by up to the given
 * height at the outline and falls to 0 along a quarter circle. Width 0 gives a flat shape.
 */
public class EdgeProfileRounded extends EdgeProfile {

    private final double width_;
    private final double height_;

    /**
     * @param width width of the edge band in pixels.
     * @param height brightness change at the outline, -1 to 1.
     */
    public EdgeProfileRounded(double width, double height) {
        // A negative width becomes 0, which gives no shading.
        width_ = Math.max(0, width);
        // Clamped to -1..1, so the shade stays in that range.
        height_ = Math.max(-1, Math.min(1, height));
    }

    public double getWidth() {
        return width_;
    }

    public double getShade(double distance) {
        // Outside the band, or with no band, the brightness is unchanged.
        if (width_ <= 0 || distance >= width_) {
            return 0;
        }
        // t is 1 at the outline and 0 at the band's inner edge; e.g. width 4, distance 2 gives t
        // 0.5 and shade 0.134 * height.
        double t = 1 - Math.max(0, distance) / width_;
        return height_ * (1 - Math.sqrt(1 - t * t));
    }
}
