package com.ge.med.cse.cvf.roi;

import com.ge.med.terra.jami.XpVisualComponent;
import com.ge.med.terra.jami.capable.Replicable;
import com.ge.med.terra.jami.roi.XpStatisticsRoi;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;

/**
 * Image matte: blacks out the view outside a rectangle or ellipse (image coordinates). A scene
 * holds at most one.
 */
public class CvImageMatte extends XpStatisticsRoi implements Replicable
{
    private static final long serialVersionUID = 1L;

    private final RectangularShape window;

    /**
     * @param shape the part of the image left visible (Rectangle2D or Ellipse2D)
     */
    public CvImageMatte(RectangularShape shape)
    {
        // The caller's shape is cloned, so later changes to it do not move the matte. window is
        // the model shape held by the base, not a separate copy.
        super((RectangularShape) shape.clone());
        window = (RectangularShape) getModelShape();
        // The matte only hides the image, so no pixel statistics are computed for it.
        setCalcPixelStats(false);
    }

    @Override
    public Object clone()
    {
        // The constructor clones window again, so the copy and this matte never share a shape.
        CvImageMatte c = new CvImageMatte(window);
        copyObject(c);
        return c;
    }

    @Override
    public void render(XpVisualComponent vc, Graphics2D g)
    {
        // The visible shape is cut out of the whole component area, and everything left is painted
        // black.
        Area outside = new Area(new Rectangle2D.Double(0, 0, vc.getWidth(), vc.getHeight()));
        outside.subtract(new Area(getDrawShape()));
        Color c = g.getColor();
        g.setColor(Color.BLACK);
        g.fill(outside);
        if (isSelected()) {
            g.setColor(Color.YELLOW);
            g.draw(getDrawShape());
        }
        // Restores the caller's colour so later painting on the same Graphics is unaffected.
        g.setColor(c);
    }
}
