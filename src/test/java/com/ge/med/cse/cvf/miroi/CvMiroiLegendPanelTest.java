/*
 * Shows a legend panel for a graph whose legend map starts with one entry, adds a second entry,
 * fires an update of the dataset, and checks that the legend then holds two components, each with
 * a nonzero size. It needs a display and is skipped when headless.
 */
package com.ge.med.cse.cvf.miroi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.util.HashMap;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.jfree.data.general.Dataset;
import org.jfree.data.general.Series;
import org.jfree.data.xy.XYSeriesCollection;
import org.junit.Assume;
import org.junit.Test;

/**
 * The legend shows one check box per legend entry of the graph.
 */
public class CvMiroiLegendPanelTest {

    @Test
    public void shownLegendLaysOutTheBoxesOfAnUpdate() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        // The graph object hands out this very map, so entries added later change what it reports.
        final HashMap<String, String> items = new HashMap<String, String>();
        items.put("ID:1", "ID:1");
        // Returns an empty dataset, red for every curve and the shared legend map; its other
        // methods do nothing.
        final AbstractGraphObject go = new AbstractGraphObject() {
            public Dataset getGraphDataset(GraphConstants.PlotType pt) { return new XYSeriesCollection(); }
            public void setCurverColor(int key, Color c) { }
            public Color getCurveColor(int key) { return Color.RED; }
            public Dataset addSeries(Series s) { return null; }
            public Dataset removeSeries(Series s) { return null; }
            public void setAbsolute(boolean absolute) { }
            public HashMap<String, Series> getSeriesMap() { return null; }
            public HashMap<String, String> getLegendItemMap() { return items; }
        };
        final CvMiroiLegendPanel legend = new CvMiroiLegendPanel(new CvMiroiGraphPlotter(go, GraphConstants.PlotType.LINE));
        final JFrame frame = new JFrame();
        try {
            SwingUtilities.invokeAndWait(() -> {
                frame.add(legend);
                frame.pack();
                frame.setVisible(true);
            });
            // Added from the test thread after the frame is shown; the panel sees it only through
            // the update event below.
            items.put("ID:2", "ID:2");
            SwingUtilities.invokeAndWait(() -> go.firePropertyChange(AbstractGraphObject.UPDATE_DATASET, null, null));
            // An empty task waits for work the update queued onto the event thread, so layout is
            // finished before the boxes are counted.
            SwingUtilities.invokeAndWait(() -> { });
            assertEquals(2, legend.getComponentCount());
            for (Component box : legend.getComponents()) {
                // A zero size would mean the new box was added but never laid out.
                assertTrue(box.getWidth() > 0 && box.getHeight() > 0);
            }
        } finally {
            // Disposed even when an assertion fails, so no window is left open.
            frame.dispose();
        }
    }
}
