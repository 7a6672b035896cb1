package com.ge.med.terra.jami.plot;

import java.util.ArrayList;
import java.util.List;

/**
 * The curves of a plot: each waveform is a list of y values (Number) or of double[]{x, y} points,
 * with a legend.
 */
public class XpPlotModel {

    private final List<List> waveforms = new ArrayList<List>();
    private final List<String> legends = new ArrayList<String>();
    private final List<Runnable> listeners = new ArrayList<Runnable>();

    public void addWaveform(List waveform, String legend) {
        // The list is copied so the caller's later edits don't reach the plot; the elements, such
        // as double[] points, are still shared.
        waveforms.add(new ArrayList(waveform));
        legends.add(legend);
        // Listeners run at once on the calling thread.
        fire();
    }

    public void clearWaveforms() {
        waveforms.clear();
        legends.clear();
        fire();
    }

    public int getNumWaveforms() {
        return waveforms.size();
    }

    /**
     * This is the model's own list; changes made through it bypass the listeners.
     */
    public List getWaveform(int i) {
        return waveforms.get(i);
    }

    public String getLegend(int i) {
        return legends.get(i);
    }

    /** The x and y of point j of waveform i. */
    public double[] getPoint(int i, int j) {
        // Values that are neither double[], Point2D nor Number end in a ClassCastException, and
        // null in a NullPointerException.
        Object o = waveforms.get(i).get(j);
        if (o instanceof double[]) {
            // The stored array itself is returned, so writing into it changes the waveform without
            // notifying listeners.
            return (double[]) o;
        }
        if (o instanceof java.awt.geom.Point2D) {
            java.awt.geom.Point2D p = (java.awt.geom.Point2D) o;
            return new double[] { p.getX(), p.getY() };
        }
        // Plain y values take their index as x, so the points are equally spaced from 0.
        return new double[] { j, ((Number) o).doubleValue() };
    }

    void addChangeListener(Runnable r) {
        listeners.add(r);
    }

    private void fire() {
        for (Runnable r : listeners) {
            r.run();
        }
    }
}
