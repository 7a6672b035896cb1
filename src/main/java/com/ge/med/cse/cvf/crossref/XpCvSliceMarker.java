/*
 * Draws slice-marker lines for a slice-controlled source and lets the user drag to change its
 * active slice. getImageIntersectionPoints computes, on first request for each
 * SliceControlledCapable, the two points where the shown image's slice meets each of the source's
 * slices, and caches them in intPtsMap. generateDisplayCoordinates converts cached points into
 * display coordinates, and paintComponent draws them as white lines when showSelected is false,
 * before the inherited marker painting. Gray-scale mode forces a white foreground.
 */
package com.ge.med.cse.cvf.crossref;

import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.jami.CTransform;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.XpSlice;
import com.ge.med.terra.jami.capable.GrayScaleCapable;
import com.ge.med.terra.jami.capable.Replicable;
import com.ge.med.terra.jami.capable.SliceControlledCapable;
import com.ge.med.terra.jami.capable.SliceSourceCapable;
import com.ge.med.terra.jami.marker.XpSliceMarker;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.Iterator;

public class XpCvSliceMarker extends XpSliceMarker implements GrayScaleCapable, Replicable
{
	private boolean grayscaleMode = false;
	/**
	 * When true, only the inherited marker is painted; when false, a line is also drawn for each
	 * cached slice intersection.
	 */
	private boolean showSelected = true;

	/**
	 * Display endpoints of each intersection line, one entry per slice: this array holds the first
	 * endpoint and the next array the second, not X and Y parts.
	 */
	private Point[] roiDisplayPointsInXDim;
	private Point[] roiDisplayPointsInYDim;

	/**
	 * Set only when the slice source is also SliceControlledCapable; used for dragging and
	 * cloning.
	 */
	private SliceControlledCapable scc;

	public boolean isShowSelected()
	{
		return showSelected;
	}

	public void showSelectedOnly(boolean showSelectedOnly)
	{
		showSelected = showSelectedOnly;
	}

	public XpCvSliceMarker(double x, double y)	
	{
		super(x, y);
	}
	
	protected Point2D[] getImageIntersectionPoints(SliceControlledCapable scc, int slIdx)
    {
        XpImage mi = getImage();
        if(mi != null)
        {
            Point2D[][] cintPts = (Point2D[][]) intPtsMap.get(scc);
            if(cintPts == null)
            {
                // One pair of points per slice; a null slice keeps two (0,0) points.
                int len = scc.getNumSlices();
                cintPts = new Point2D[len][];
                XpSlice mySlice = mi.getSlice();
                for(int i = 0; i < len; i++)
                {
                    XpSlice currSlice = scc.getSlice(i);
                    cintPts[i] = new Point2D[2];
                    cintPts[i][0] = new Point2D.Double();
                    cintPts[i][1] = new Point2D.Double();
                    if(currSlice != null)
                    {
                        mySlice.getIntersection(currSlice, cintPts[i]);
                        
                        // If the intersection collapses to a single point, use the intersection with the infinite slice instead.
                        if((cintPts[i][0].getX() == cintPts[i][1].getX()) && (cintPts[i][0].getY() == cintPts[i][1].getY()))
                        	cintPts[i] = mySlice.getIntersectionWithInfinite(currSlice);
                    }
                }
                intPtsMap.put(scc, cintPts);
            }
            // An out-of-range slice index yields two (0,0) points rather than null, the same as
            // when there is no image.
            return (((slIdx >= 0) && (slIdx < cintPts.length)) ? cintPts[slIdx] : 
                                                                   new Point2D[] { new Point2D.Double(0, 0),  
                                                                                   new Point2D.Double(0,0)});
        }
        return new Point2D[] { new Point2D.Double(0, 0),  
                               new Point2D.Double(0,0)};
    }

	public Color getForeground()
	{
		// Always use white in gray scale mode
		if(isGrayScaleMode())
			return Color.WHITE;
        else
        	return super.getForeground();
	}

	public boolean isGrayScaleMode()
	{
		return grayscaleMode;
	}

	public void setGrayScaleMode(boolean g)
	{
		grayscaleMode = g;
	}

	/**
	 * Determine the display coordinates of the point the ROI (slice) intersects
	 * with the Image (slice).
	 * 
	 */
	private void generateDisplayCoordinates()
	{
		Point2D[][] points = (Point2D[][])null;
		CPoint[] dispPts = null;

		// Only the array of the last entry the iteration yields is kept, so lines are drawn for
		// one cached source.
		for (Iterator iterator = intPtsMap.values().iterator(); iterator.hasNext();)
		{
			points = (Point2D[][]) iterator.next();
		}

		if (points == null)
		{
			roiDisplayPointsInXDim = new Point[0];
			roiDisplayPointsInYDim = new Point[0];
			return;
		}

		CPoint[] imgPts = new CPoint[points.length];
		dispPts = new CPoint[points.length];

		roiDisplayPointsInXDim = new Point[points.length];
		roiDisplayPointsInYDim = new Point[points.length];

		// Without a transform the arrays stay full of nulls, and paintComponent skips those
		// entries.
		CTransform ctc = getTransform((byte) 0, (byte) 1);

		if (ctc != null)
		{
			for (int i = 0; i < points.length; i++)
			{
				// One CPoint pair per slice is reused for both endpoints, so each result is copied
				// into a Point before the second transform overwrites it.
				imgPts[i] = new CPoint((byte) 0);
				imgPts[i].setPoint(points[i][0].getX(), points[i][0].getY(), 0, (byte) 0);
				dispPts[i] = new CPoint((byte) 1);
				ctc.transform(imgPts[i], dispPts[i]);

				if (roiDisplayPointsInXDim[i] == null)
					roiDisplayPointsInXDim[i] = new Point();
				roiDisplayPointsInXDim[i].setLocation(dispPts[i].x, dispPts[i].y);

				imgPts[i].setPoint(points[i][1].getX(), points[i][1].getY(), 0, (byte) 0);
				ctc.transform(imgPts[i], dispPts[i]);

				if (roiDisplayPointsInYDim[i] == null)
					roiDisplayPointsInYDim[i] = new Point();
				roiDisplayPointsInYDim[i].setLocation(dispPts[i].x, dispPts[i].y);

			}
		}
	}

	public void paintComponent(Graphics graphics)
	{
		if (isShowSelected() == false)
		{
			generateDisplayCoordinates();

			Graphics2D g = (Graphics2D) graphics;
			
			Stroke st = g.getStroke();
			Stroke str = getMarkerStroke();
			g.setStroke(str);
			// The extra lines are white and use the marker stroke whatever the gray-scale mode is,
			// and the original stroke is restored afterwards.
			Color c = Color.WHITE;

			g.setColor(c);
			
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			// If the cache is empty, generateDisplayCoordinates leaves empty arrays and nothing
			// is drawn. Zero-length segments and points without a transform are skipped.
			for (int i = 0; i < roiDisplayPointsInXDim.length; i++)
			{
   			    if (roiDisplayPointsInXDim[i] != null && roiDisplayPointsInYDim[i] != null
   			            && ((roiDisplayPointsInXDim[i].x != roiDisplayPointsInYDim[i].x)
   	                    || (roiDisplayPointsInXDim[i].y != roiDisplayPointsInYDim[i].y)))
   	            {
   				    g.drawLine((int) roiDisplayPointsInXDim[i].getX(), (int) roiDisplayPointsInXDim[i].getY(), (int) roiDisplayPointsInYDim[i].getX(), (int) roiDisplayPointsInYDim[i].getY());
   	            }

			}
			g.setStroke(st);
		}
		super.paintComponent(graphics);
	}

	public void setSliceSourceCapable(SliceSourceCapable	ssc)
	{
		super.setSliceSourceCapable(ssc);
		
		// A source that is not SliceControlledCapable leaves scc unchanged, so
		// getSliceSourceCapable may return an earlier source or null.
		if(ssc instanceof SliceControlledCapable)
			scc = (SliceControlledCapable) ssc;
	}

	public SliceSourceCapable getSliceSourceCapable()
	{
		return scc;
	}
	
	public void mouseDragged(MouseEvent me)
	{
		if (scc != null)
		{
			Point p = me.getPoint();
			
			int csliceIdx = scc.getActiveSliceIndex();
            int idx = super.getNearestSliceIndex(scc, p);
            // A result of -1 or the already active index leaves the active slice as it is, and the
            // marker repaints either way.
            if((idx != -1) && (idx != csliceIdx))
            	scc.setActiveSliceIndex(idx);

            repaint();
		}
	}
	
	public Object clone()
	{
		// The copy gets the position, the showSelected flag and the controlled slice source;
		// gray-scale mode is not copied.
		XpCvSliceMarker sliceMarker = new XpCvSliceMarker(getX(), getY());

		sliceMarker.showSelectedOnly(isShowSelected());
		
		sliceMarker.setSliceSourceCapable(getSliceSourceCapable());
		
		return sliceMarker;
	}
}
