package com.ge.med.cse.cvf.roi;

import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.terra.jami.XpVisualComponent;
import com.ge.med.terra.jami.marker.XpMarker;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Calibration tool laid over the image: the user draws a line over a structure of known size
 * and types its length in mm. The pixel size that makes the line measure that length is put in
 * calibratedFactor and sent as "calibration_done_property" (-1 when cancelled or invalid). The
 * tool then takes itself off the image.
 */
public class CvCalibrateVc extends XpMarker
{
    private static final long serialVersionUID = 1L;

    /** property sent when calibration ends */
    public static final String CALIBRATION_DONE = "calibration_done_property";

    /** mm per pixel from the last calibration, -1 when none */
    public double calibratedFactor = -1;

    /** line ends in image and display coordinates */
    private final Point2D imgStart = new Point2D.Double();
    private final Point2D imgEnd = new Point2D.Double();
    private final Point2D dispStart = new Point2D.Double();
    private final Point2D dispEnd = new Point2D.Double();
    private boolean drawing = false;

    public CvCalibrateVc()
    {
        // One adapter serves both listeners, because drags arrive only through the motion
        // listener.
        MouseAdapter ma = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e)
            {
                // Every press restarts the line, so pressing again replaces the earlier line.
                dispStart.setLocation(e.getPoint());
                dispEnd.setLocation(e.getPoint());
                drawing = true;
                repaint();
            }

            @Override
            public void mouseDragged(MouseEvent e)
            {
                if (drawing) {
                    dispEnd.setLocation(e.getPoint());
                    repaint();
                }
            }

            @Override
            public void mouseReleased(MouseEvent e)
            {
                if (drawing) {
                    dispEnd.setLocation(e.getPoint());
                    drawing = false;
                    finish();
                }
            }
        };
        addMouseListener(ma);
        addMouseMotionListener(ma);
    }

    @Override
    public void addNotify()
    {
        super.addNotify();
        Container p = getParent();
        if (p != null) {
            // Covers the whole parent so that any press on the image reaches the tool.
            setBounds(0, 0, p.getWidth(), p.getHeight());
        }
        // Reset on every add, so a reused tool starts with no result and no line.
        calibratedFactor = -1;
        drawing = false;
        dispStart.setLocation(0, 0);
        dispEnd.setLocation(0, 0);
    }

    /**
     * Converts the drawn line to image pixels, asks for its length and sends the result.
     */
    private void finish()
    {
        Container p = getParent();
        // Without an XpVisualComponent parent, the display coordinates are taken as image pixels.
        imgStart.setLocation(dispStart);
        imgEnd.setLocation(dispEnd);
        if (p instanceof XpVisualComponent) {
            ((XpVisualComponent) p).transformDisplayToImage(dispStart, imgStart);
            ((XpVisualComponent) p).transformDisplayToImage(dispEnd, imgEnd);
        }
        double pixels = imgStart.distance(imgEnd);
        double factor = -1;
        // A click without a drag gives 0 pixels. No dialog is shown and the result is -1.
        if (pixels > 0) {
            String answer = JOptionPane.showInputDialog(SwingUtilities.getWindowAncestor(this),
                    calibrationPrompt(), "");
            // Cancel leaves -1, and text that is not a number also gives -1.
            if (answer != null) {
                try {
                    factor = CvRoiMeasure.calibrationFactor(pixels, Double.parseDouble(answer.trim()));
                } catch (NumberFormatException e) {
                    factor = -1;
                }
            }
        }
        // The result is stored and the tool removed before the event fires, so listeners see the
        // final factor and an image without the tool.
        calibratedFactor = factor;
        if (p != null) {
            p.remove(this);
            p.repaint();
        }
        // The old value is null, so the event fires even when the factor equals an earlier one.
        firePropertyChange(CALIBRATION_DONE, null, Double.valueOf(factor));
    }

    private static String calibrationPrompt()
    {
        try {
            return CvUtils.getResourceBundle().getString("XP_CALIBRATE_PROMPT");
        } catch (Exception e) {
            return "Length of the line in mm:";
        }
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        // Equal ends mean there is no line yet, so nothing is drawn after a reset.
        if (!dispStart.equals(dispEnd)) {
            Graphics2D g2 = (Graphics2D) g;
            g2.setColor(Color.YELLOW);
            g2.setStroke(new BasicStroke(1f));
            g2.draw(new Line2D.Double(dispStart, dispEnd));
        }
    }
}
