/*
 * Builds corner text for an image from header values and run-time properties, then paints it. The
 * constructor registers four items in the "Default" group and reads the top-corner lines once from
 * the header object; the bottom-corner lines are rebuilt on each paint from properties such as
 * windowWidth, zoomFactor and frameIndex, which must be set before drawing. paint draws each
 * corner only when its item is enabled and records the bounding rectangle of every drawn line in
 * boxes, which it clears first.
 */
package com.ge.med.terra.jami.annotation;

import com.ge.med.terra.jami.XpDicomElement;
import com.ge.med.terra.jami.XpDicomObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/**
 * A plain corner annotation read from the header: patient and study top left, modality, series
 * and image top right, window and zoom bottom left.
 */
public class XpSimpleAnnotation extends XpAnnotationModel {

    public static final String PATIENT = "Patient";
    public static final String IMAGE = "Image";
    public static final String WINDOWING = "Windowing";
    public static final String ZOOM = "Zoom";

    private final String[] topLeft;
    private final String[] topRight;

    public XpSimpleAnnotation(XpDicomObject dobj) {
        super(dobj);
        addItem("Default", PATIENT);
        addItem("Default", IMAGE);
        addItem("Default", WINDOWING);
        addItem("Default", ZOOM);
        activeGroup = "Default";
        // The top lines are read once here and reused by every paint.
        topLeft = new String[] { text(0x10, 0x10), text(0x10, 0x20), text(0x08, 0x20) };
        String series = text(0x20, 0x11);
        // With no series value the second entry is an empty string, which toList drops before
        // drawing.
        topRight = new String[] { text(0x08, 0x60), series.length() > 0 ? "Se: " + series : "",
                                  text(0x08, 0x103E) };
    }

    /**
     * Returns "" when there is no header object or no string value; otherwise '^' separators
     * become spaces and the ends are trimmed, e.g. "A^B " gives "A B".
     */
    private String text(int group, int element) {
        if (dobj == null) {
            return "";
        }
        XpDicomElement de = new XpDicomElement(group, element);
        dobj.getValue(de);
        String s = de.getStringValue();
        return s == null ? "" : s.replace('^', ' ').trim();
    }

    private List<String> bottomLeft() {
        List<String> l = new ArrayList<String>();
        // Only windowWidth is tested before the line is added; both values are rounded to whole
        // numbers, e.g. "399.6" gives "400".
        if (queryAnnotationItem(WINDOWING) && getProperty("windowWidth") != null) {
            l.add("W: " + round(getProperty("windowWidth")) + " L: " + round(getProperty("windowLevel")));
        }
        if (queryAnnotationItem(ZOOM) && getProperty("zoomFactor") != null) {
            l.add("Zoom: " + round2(getProperty("zoomFactor")));
        }
        return l;
    }

    private List<String> bottomRight() {
        List<String> l = new ArrayList<String>();
        // The image number line and the frame line both depend on the IMAGE item; frameIndex is
        // printed as stored.
        if (queryAnnotationItem(IMAGE)) {
            String im = text(0x20, 0x13);
            if (im.length() > 0) {
                l.add("Im: " + im);
            }
            if (getProperty("frameIndex") != null) {
                l.add("Fr: " + getProperty("frameIndex"));
            }
        }
        return l;
    }

    /**
     * Rounds half up, e.g. "12.5" gives "13"; text that does not parse, or null, is returned
     * unchanged.
     */
    private static String round(String v) {
        try {
            return Long.toString(Math.round(Double.parseDouble(v)));
        } catch (Exception e) {
            return v;
        }
    }

    /**
     * Two decimals in the default locale, e.g. "1.5" gives "1.50"; unparsable text is returned
     * unchanged.
     */
    private static String round2(String v) {
        try {
            return String.format("%.2f", Double.parseDouble(v));
        } catch (Exception e) {
            return v;
        }
    }

    public void paint(Graphics2D g, int w, int h, Color color) {
        // Clearing first means boxes holds only the rectangles drawn by this paint.
        boxes.clear();
        Font f = getAnnotationPolicy().getAnnotationFont(w, h);
        g.setFont(f);
        g.setColor(color);
        FontMetrics fm = g.getFontMetrics();
        int lh = fm.getHeight();
        // m is a 4 pixel margin; starting the top blocks at margin plus ascent puts the top of the
        // first line at the margin.
        int m = 4;
        if (queryAnnotationItem(PATIENT)) {
            drawLines(g, fm, toList(topLeft), m, m + fm.getAscent(), lh, false, w);
        }
        if (queryAnnotationItem(IMAGE)) {
            drawLines(g, fm, toList(topRight), w - m, m + fm.getAscent(), lh, true, w);
        }
        List<String> bl = bottomLeft();
        // The bottom blocks start one line height higher per extra line so the last line's descent
        // ends at the margin, e.g. two lines with lh 15, descent 4 and h 512 give a first baseline
        // of 512-4-4-15 = 489.
        drawLines(g, fm, bl, m, h - m - fm.getDescent() - lh * (bl.size() - 1), lh, false, w);
        List<String> br = bottomRight();
        drawLines(g, fm, br, w - m, h - m - fm.getDescent() - lh * (br.size() - 1), lh, true, w);
    }

    private static List<String> toList(String[] a) {
        List<String> l = new ArrayList<String>();
        for (String s : a) {
            if (s != null && s.length() > 0) {
                l.add(s);
            }
        }
        return l;
    }

    /**
     * Lines go down from baseline y; with right set, x is the right edge and each line is moved
     * left by its width, and each box spans one line height from the top of the ascent.
     */
    private void drawLines(Graphics2D g, FontMetrics fm, List<String> lines, int x, int y, int lh, boolean right, int w) {
        for (String s : lines) {
            int sw = fm.stringWidth(s);
            int sx = right ? x - sw : x;
            g.drawString(s, sx, y);
            boxes.add(new Rectangle(sx, y - fm.getAscent(), sw, lh));
            y += lh;
        }
    }
}
