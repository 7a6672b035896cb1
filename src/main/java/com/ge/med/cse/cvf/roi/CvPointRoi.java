/*
 * A one-pixel ROI: its model shape is a 1 by 1 rectangle snapped to the whole pixel under the
 * given point, and getValue reads that single pixel from the image's pixel data and rescales it
 * through CvRoiMeasure.pixelValue for the label. On screen it draws a fixed-size cross at the
 * pixel centre, rebuilt into one reused path on each call. Drags move it whole pixels at a time
 * while keeping the leftover fraction, so small drags add up.
 */
package com.ge.med.cse.cvf.roi;

import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.jami.GSPSGraphic;
import com.ge.med.terra.jami.XpDicomObject;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.XpImageUtils;
import com.ge.med.terra.jami.XpPixelStatistics;
import com.ge.med.terra.jami.XpVisualComponent;
import com.ge.med.terra.jami.capable.Replicable;
import com.ge.med.terra.jami.roi.XpRoiHandleContainer;
import com.ge.med.terra.jami.roi.XpStatisticsRoi;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * One pixel ROI reporting the value of the pixel under it.
 */
public class CvPointRoi extends XpStatisticsRoi implements Replicable
{
    private static final long serialVersionUID = 1L;

    /** half size of the drawn cross, in display pixels */
    private static final int CROSS = 5;

    /**
     * Holds the object returned by getModelShape; its x and y stay whole numbers because the
     * constructor and dragMouse both floor them.
     */
    private final Rectangle2D pixel;
    private transient Point2D tmp = new Point2D.Double();
    private transient GeneralPath cross = new GeneralPath();
    /**
     * Fraction of a pixel, in [0, 1), that the dragged position lies past the pixel's corner;
     * transient, so it restarts at 0 after deserialization.
     */
    private transient double subX;
    private transient double subY;

    /**
     * Transient scratch objects come back null from default deserialization, so getDrawShape would
     * fail without recreating them here.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        tmp = new Point2D.Double();
        cross = new GeneralPath();
    }

    public CvPointRoi(Point2D p)
    {
        // Floor picks the pixel containing the point, e.g. (3.7, -0.2) gives the pixel at (3, -1).
        super(new Rectangle2D.Double(Math.floor(p.getX()), Math.floor(p.getY()), 1, 1));
        pixel = (Rectangle2D) getModelShape();
        setCalcPixelStats(true);
    }

    @Override
    public Object clone()
    {
        CvPointRoi c = new CvPointRoi(new Point2D.Double(pixel.getX(), pixel.getY()));
        copyObject(c);
        return c;
    }

    /**
     * @return the rescaled value of the pixel, or NaN when it is off the image
     */
    public double getValue()
    {
        XpImage img = getImage();
        if (img == null) {
            return Double.NaN;
        }
        RenderedImage ri = img.getPixelData();
        if (ri == null) {
            return Double.NaN;
        }
        int x = (int) pixel.getX();
        int y = (int) pixel.getY();
        // Off-image pixels return NaN before getData is asked for any rectangle.
        if (x < ri.getMinX() || y < ri.getMinY() || x >= ri.getMinX() + ri.getWidth() || y >= ri.getMinY() + ri.getHeight()) {
            return Double.NaN;
        }
        // Samples count as signed unless the image is a DICOM object with pixel representation 0;
        // a 16-bit sample 65535 then reads as -1 signed, 65535 unsigned.
        boolean signed = !(img instanceof XpDicomObject) || XpImageUtils.getPixelRepresentation(img) != 0;
        return CvRoiMeasure.pixelValue(ri.getData(new Rectangle(x, y, 1, 1)), img.getRescaleSlope(),
                img.getRescaleIntercept(), signed, x, y);
    }

    @Override
    public String createRoiStatLabel(XpPixelStatistics ps)
    {
        return getRoiLabel() + ": " + statFormat(getValue());
    }

    @Override
    public Shape getDrawShape()
    {
        // The cross is centred on the pixel centre in display coordinates, so its 5-pixel arms
        // keep their screen size at any zoom.
        getDisplayPoint(new Point2D.Double(pixel.getCenterX(), pixel.getCenterY()), tmp);
        float x = (float) tmp.getX();
        float y = (float) tmp.getY();
        cross.reset();
        cross.moveTo(x - CROSS, y);
        cross.lineTo(x + CROSS, y);
        cross.moveTo(x, y - CROSS);
        cross.lineTo(x, y + CROSS);
        return cross;
    }

    @Override
    protected void dragMouse(CPoint drag)
    {
        Point2D clip = new Point2D.Double();
        // Example: pixel x 10 with subX 0.4 and a drag of 0.3 gives 10.7, so the pixel stays at 10
        // and subX becomes 0.7; a further 0.4 gives 11.1, pixel 11, subX 0.1.
        clipPoint(pixel.getX() + subX + drag.x, pixel.getY() + subY + drag.y, clip);
        pixel.setRect(Math.floor(clip.getX()), Math.floor(clip.getY()), 1, 1);
        subX = clip.getX() - pixel.getX();
        subY = clip.getY() - pixel.getY();
        syncModel();
    }

    @Override
    public boolean containsROI(XpVisualComponent vc, int x, int y)
    {
        // Hits are tested against the cross's bounding square in display pixels, not against the
        // one image pixel.
        return getDrawShape().getBounds2D().contains(x, y);
    }

    @Override
    public GSPSGraphic gspsDescription()
    {
        // Exports the pixel centre, e.g. pixel (3, 4) as (3.5, 4.5).
        return new XpRoiHandleContainer.GraphicDescriptor("POINT",
                new Point2D[] { new Point2D.Double(pixel.getCenterX(), pixel.getCenterY()) });
    }
}
