/*
 * Adapts histogram series to the interval XY dataset a chart reads: x is the bin centre, the x
 * interval is the bin's ends and y is the bin's count. Series are kept in the order they were
 * added. The dataset registers as a change listener of each series it holds, and adding or
 * removing a series fires a dataset change.
 */
package com.ge.med.cse.cvf.miroi;

import java.util.ArrayList;
import java.util.List;

import org.jfree.data.xy.AbstractIntervalXYDataset;

/**
 * Interval dataset of histogram series, one bar per bin.
 */
public class HistogramDataset extends AbstractIntervalXYDataset {

    private static final long serialVersionUID = 1L;

    private final List<HistogramSeries> series = new ArrayList<HistogramSeries>();

    public void addSeries(HistogramSeries s) {
        if (s == null) {
            throw new IllegalArgumentException("Null series");
        }
        series.add(s);
        // Registering lets later changes of the series reach the dataset's own listeners.
        s.addChangeListener(this);
        fireDatasetChanged();
    }

    public void removeSeries(HistogramSeries s) {
        // Only a series actually held is unregistered and announced; a null or unknown series
        // changes nothing.
        if (s != null && series.remove(s)) {
            s.removeChangeListener(this);
            fireDatasetChanged();
        }
    }

    /** removes the series with the key */
    @SuppressWarnings("rawtypes")
    public void removeSeries(Comparable key) {
        // The key is matched against getSeriesKey; with no match the dataset is left unchanged.
        int i = indexOf(key);
        if (i >= 0) {
            removeSeries(series.get(i));
        }
    }

    @Override
    public int getSeriesCount() {
        return series.size();
    }

    @SuppressWarnings("rawtypes")
    @Override
    public Comparable getSeriesKey(int s) {
        return series.get(s).getKey();
    }

    @Override
    public int getItemCount(int s) {
        return series.get(s).getItemCount();
    }

    @Override
    public Number getX(int s, int item) {
        return Double.valueOf(series.get(s).getX(item));
    }

    @Override
    public Number getY(int s, int item) {
        return Integer.valueOf(series.get(s).getCount(item));
    }

    @Override
    public Number getStartX(int s, int item) {
        return Double.valueOf(series.get(s).getStartX(item));
    }

    @Override
    public Number getEndX(int s, int item) {
        return Double.valueOf(series.get(s).getEndX(item));
    }

    @Override
    public Number getStartY(int s, int item) {
        // Start and end y are both the count, so the y interval is a single value.
        return getY(s, item);
    }

    @Override
    public Number getEndY(int s, int item) {
        return getY(s, item);
    }
}
