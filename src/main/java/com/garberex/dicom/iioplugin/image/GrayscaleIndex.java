package com.garberex.dicom.iioplugin.image;

/**
 * The grey value of every stored pixel value: entry s holds the grey value of sample s (the
 * stored bits, two's complement for signed pixels). Transformations (rescale, window) change the
 * grey values and their range; the pixels themselves stay as read.
 */
public class GrayscaleIndex {

    private final int bits;

    private final int pixelDepth;

    private int[] grayscaleValues;

    private PixelRange pixelRange;

    /**
     * @param bits bits stored per sample
     * @param pixelDepth bits of the sample in the data buffer (bits allocated)
     * @param signed true for two's complement samples (Pixel Representation 1)
     */
    public GrayscaleIndex(int bits, int pixelDepth, boolean signed) {
        this.bits = bits;
        this.pixelDepth = pixelDepth;
        // One entry per possible stored value; bits must stay below 31, and 16 bits already gives
        // 65536 entries.
        int n = 1 << bits;
        grayscaleValues = new int[n];
        for (int s = 0; s < n; s++)
            grayscaleValues[s] = (signed && s >= n / 2) ? s - n : s;
        pixelRange = signed ? new PixelRange(-n / 2, n / 2 - 1) : new PixelRange(0, n - 1);
    }

    private GrayscaleIndex(GrayscaleIndex other) {
        this.bits = other.bits;
        this.pixelDepth = other.pixelDepth;
        // The values are cloned, so transforming the copy leaves this index alone; PixelRange has
        // only final fields, so sharing it is enough.
        this.grayscaleValues = other.grayscaleValues.clone();
        this.pixelRange = other.pixelRange;
    }

    public GrayscaleIndex copy() {
        return new GrayscaleIndex(this);
    }

    public int getBits() {
        return bits;
    }

    public int getPixelDepth() {
        return pixelDepth;
    }

    /**
     * Returns the live array, not a copy; writing to it changes this index.
     */
    public int[] getGrayscaleValues() {
        return grayscaleValues;
    }

    public void setGrayscaleValues(int[] grayscaleValues) {
        this.grayscaleValues = grayscaleValues;
    }

    /** the range the grey values can take */
    public PixelRange getPixelRange() {
        return pixelRange;
    }

    public void setPixelRange(PixelRange pixelRange) {
        this.pixelRange = pixelRange;
    }

    /** A closed range of grey values. */
    public static class PixelRange {

        private final int minimum;

        private final int maximum;

        public PixelRange(int minimum, int maximum) {
            // Swapped bounds are reordered, so PixelRange(10, 2) covers 2..10.
            this.minimum = Math.min(minimum, maximum);
            this.maximum = Math.max(minimum, maximum);
        }

        public int getMinimum() {
            return minimum;
        }

        public int getMaximum() {
            return maximum;
        }

        /** the number of values in the range */
        public int getLength() {
            return maximum - minimum + 1;
        }
    }
}
