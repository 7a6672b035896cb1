/*
 * Draws each waveform of an XpPlotModel as a polyline scaled into the panel, labels the frame
 * corners with the shared x and y ranges, and lists each legend at the top left. The constructor
 * registers a listener with the model, so adding or clearing waveforms triggers a repaint.
 * paintComponent reads every point twice: once to find the bounds and once to draw.
 */
package com.ge.med.terra.jami.plot;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;

import javax.swing.JPanel;

/**
 * Draws the waveforms of a plot model as lines in a panel, with the value range and legends.
 */
public class XpPlotter extends JPanel {

    /**
     * Waveform i takes colour i modulo six, so the seventh curve is yellow again.
     */
    private static final Color[] COLORS = { Color.YELLOW, Color.CYAN, Color.GREEN, Color.MAGENTA, Color.ORANGE, Color.WHITE };
    private final XpPlotModel model;

    public XpPlotter(XpPlotModel model) {
        this.model = model;
        setBackground(Color.BLACK);
        setPreferredSize(new Dimension(400, 250));
        model.addChangeListener(new Runnable() {
            public void run() {
                repaint();
            }
        });
    }

    public XpPlotModel getModel() {
        return model;
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // The bounds start inverted, so if there are no points xmin stays above xmax and nothing
        // is drawn.
        double xmin = Double.MAX_VALUE, xmax = -Double.MAX_VALUE, ymin = Double.MAX_VALUE, ymax = -Double.MAX_VALUE;
        int n = model.getNumWaveforms();
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < model.getWaveform(i).size(); j++) {
                double[] p = model.getPoint(i, j);
                xmin = Math.min(xmin, p[0]);
                xmax = Math.max(xmax, p[0]);
                ymin = Math.min(ymin, p[1]);
                ymax = Math.max(ymax, p[1]);
            }
        }
        if (xmin > xmax) {
            return;
        }
        // A zero range would make the scaling below divide by zero. Widening it by one maps a flat
        // y of 5 onto the range 5 to 6, so the flat curve is drawn along the bottom edge.
        if (xmax == xmin) {
            xmax = xmin + 1;
        }
        if (ymax == ymin) {
            ymax = ymin + 1;
        }
        FontMetrics fm = g2.getFontMetrics();
        int m = 30;
        int w = getWidth() - 2 * m, h = getHeight() - 2 * m;
        g2.setColor(Color.GRAY);
        g2.drawRect(m, m, w, h);
        g2.drawString(format(ymax), 2, m + fm.getAscent());
        g2.drawString(format(ymin), 2, m + h);
        g2.drawString(format(xmin), m, m + h + fm.getHeight());
        String xs = format(xmax);
        g2.drawString(xs, m + w - fm.stringWidth(xs), m + h + fm.getHeight());
        g2.setStroke(new BasicStroke(1.5f));
        for (int i = 0; i < n; i++) {
            g2.setColor(COLORS[i % COLORS.length]);
            Path2D path = new Path2D.Double();
            for (int j = 0; j < model.getWaveform(i).size(); j++) {
                double[] p = model.getPoint(i, j);
                // x maps xmin..xmax onto m..m+w; y is flipped so that ymin lands at the bottom
                // edge, m+h.
                double x = m + (p[0] - xmin) / (xmax - xmin) * w;
                double y = m + h - (p[1] - ymin) / (ymax - ymin) * h;
                if (j == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            g2.draw(path);
            String legend = model.getLegend(i);
            if (legend != null) {
                // Legends stack one text line per waveform down from the frame's top-left corner,
                // each drawn in its curve's colour.
                g2.drawString(legend, m + 5, m + fm.getAscent() + i * fm.getHeight());
            }
        }
    }

    /**
     * Values within 1e-9 of an integer print without decimals, so 3.0000000001 prints as "3".
     * Other values print with two decimals, so 2.456 prints as "2.46".
     */
    private static String format(double v) {
        return (Math.abs(v - Math.rint(v)) < 1e-9) ? Long.toString((long) Math.rint(v)) : String.format("%.2f", v);
    }
}
