package com.ge.med.cse.cvf.miroi;

import org.jfree.data.general.Series;

/**
 * Histogram of a set of values: the range from min to max cut into equal bins, each counting
 * the values that fall in it (a value equal to max goes to the last bin; values outside the
 * range are not counted).
 */
public class HistogramSeries extends Series {

    private static final long serialVersionUID = 1L;

    private final double min;
    private final double binWidth;
    private final int[] counts;

    /**
     * @param key series name
     * @param values the values counted
     * @param bins number of bins (at least 1)
     * @param min lower end of the first bin
     * @param max upper end of the last bin
     */
    @SuppressWarnings("rawtypes")
    public HistogramSeries(Comparable key, double[] values, int bins, double min, double max) {
        super(key);
        // bins of zero or less become one bin.
        int n = Math.max(1, bins);
        this.min = min;
        double w = (max - min) / n;
        // When max is not above min, the bins are 1/n wide, so the range becomes min..min + 1.
        this.binWidth = (w > 0) ? w : 1.0 / n;
        this.counts = new int[n];
        if (values != null) {
            for (double v : values) {
                // NaN values and values outside min..min + binWidth * n are not counted.
                if (Double.isNaN(v) || v < min || v > min + binWidth * n) {
                    continue;
                }
                int b = (int) ((v - min) / binWidth);
                // A value equal to the upper end gives b = n and goes to the last bin. With min 0,
                // max 10 and 5 bins, the value 10 gives b = 5 and counts in bin 4.
                counts[Math.min(b, n - 1)]++;
            }
        }
    }

    @Override
    public int getItemCount() {
        return counts.length;
    }

    /** @return lower end of bin i */
    public double getStartX(int i) {
        return min + i * binWidth;
    }

    /** @return upper end of bin i */
    public double getEndX(int i) {
        return min + (i + 1) * binWidth;
    }

    /** @return the middle of bin i */
    public double getX(int i) {
        return min + (i + 0.5) * binWidth;
    }

    /** @return number of values in bin i */
    public int getCount(int i) {
        return counts[i];
    }
}
