/*
 * Puts an interval marker on the chart of a graph plotter, paints the chart panel offscreen so it
 * knows its data area, and moves the pointer to half a unit right of the interval start. The chart
 * panel's cursor must then be the east-west resize cursor.
 */
package com.ge.med.cse.cvf.miroi;

import static org.junit.Assert.assertEquals;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.plot.XYPlot;
import org.junit.Test;

/**
 * The pointer over an interval edge of the chart shows the resize cursor.
 */
public class ChartpanelMouseListenerTest {

    @Test
    public void pointerJustRightOfAnIntervalStartShowsResizeCursor() {
        CvMiroiGraphPlotter plotter = new CvMiroiGraphPlotter();
        plotter.setXAxisMarker(0, new GroupMarker(0, 140, 145));
        XYPlot plot = plotter.getChart().getXYPlot();
        plot.getDomainAxis().setRange(100, 200);
        CvMiroiChartPanel panel = (CvMiroiChartPanel) plotter.getChartPanel();
        panel.setSize(600, 400);
        // Painting fills the chart rendering info; without it the data area is not known and the
        // value cannot be turned into a pixel.
        panel.paint(new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB).getGraphics());
        Rectangle2D area = panel.getChartRenderingInfo().getPlotInfo().getDataArea();
        // 140.5 lies 40.5 percent of the way across the 100 to 200 range, so x lands just right of
        // the pixel for 140.
        int x = (int) Math.round(plot.getDomainAxis().valueToJava2D(140.5, area, plot.getDomainAxisEdge()));
        MouseEvent move = new MouseEvent(panel, MouseEvent.MOUSE_MOVED, 0, 0, x, 200, 0, false);
        new ChartpanelMouseListener(panel).chartMouseMoved(new ChartMouseEvent(plotter.getChart(), move, null));
        assertEquals(Cursor.E_RESIZE_CURSOR, panel.getCursor().getType());
    }
}
