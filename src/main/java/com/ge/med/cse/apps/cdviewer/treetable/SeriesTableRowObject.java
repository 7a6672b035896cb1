/*
 * Holds one series as a series-table row. The constructor decides whether the row can expand, and
 * getChildren builds the phase rows once, on its first call. PET series of dynamic, gated or
 * whole-body type, and PR or SR series with more than one image, are marked as having children.
 * The expanded flag changes only through toggleExpanded.
 */
package com.ge.med.cse.apps.cdviewer.treetable;

import com.ge.med.cse.apps.cdviewer.MVUtils;
import com.ge.med.cse.cvf.util.CvImageFusionUtils;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMTag;

import java.util.Vector;

/**
 * The Row Object class for the SERIES TABLE
 *
 */
public class SeriesTableRowObject implements TableRowObject
{
	private DMObject seriesObject = null;
	private boolean hasChildren = false;
	private boolean expanded = false;
	private Vector<PhaseTableRowObject> children = null;

	public SeriesTableRowObject(DMObject dmObject)
	{
		seriesObject = dmObject;

		try
		{
			// This exception is caught by the catch below, so a null or non-series object still
			// yields a row with hasChildren false.
			if(seriesObject == null || !seriesObject.getType().equalsIgnoreCase("series"))
				throw new IllegalArgumentException("Invalid Series Node");

			if(CvImageFusionUtils.isPETSeries(seriesObject))
			{
				if(CvImageFusionUtils.isPETSeriesTypeDYNAMIC(seriesObject))
					hasChildren = true;
				else if(CvImageFusionUtils.isPETSeriesTypeGATED(seriesObject))
					hasChildren = true;
				else if(CvImageFusionUtils.isPETSeriesTypeWHOLEBODY(seriesObject))
					hasChildren = true;
			}
			
			if(MVUtils.isPRSeries(seriesObject))
			{
				int t = dmObject.getNumberOfRelated("image");
				if(t > 1) 	hasChildren = true;
			}

			if(MVUtils.isSR(seriesObject))
			{
				int t = dmObject.getNumberOfRelated("image");
				if(t > 1) 	hasChildren = true;
			}
		}
		catch(Exception e)
		{
		}
	}

	@Override
	public boolean hasChild()
	{
		return hasChildren;
	}

	@Override
	public boolean isExpanded()
	{
		return expanded;
	}

	@Override
	public boolean isChild()
	{
		return false;
	}

	@Override
	public Object getValue(DMTag dmTag)
	{
		return seriesObject.getValue(dmTag);
	}

	@Override
	public void toggleExpanded()
	{
		expanded = !expanded;
	}

	@Override
	public Vector getChildren()
	{
		// Children are built on the first call and then reused, and a series without children
		// returns null.
		if(hasChildren && children == null)
		{
			DMObject[][] imgs = null;
			// PET is checked first, PR and SR series share sortPRseries, and any null group in the
			// result is skipped.
			if(CvImageFusionUtils.isPETSeries(seriesObject))
				imgs = CvImageFusionUtils.sortPETseries(seriesObject);
			else if(MVUtils.isPRSeries(seriesObject))
				imgs = MVUtils.sortPRseries(seriesObject);
			else if(MVUtils.isSR(seriesObject)) // For SR series
				imgs = MVUtils.sortPRseries(seriesObject);

			children = new Vector<PhaseTableRowObject>();

			if(imgs != null)
			{
				for(int i=0; i < imgs.length ; i++)
				{
					if(imgs[i] != null)
						children.add(new PhaseTableRowObject(imgs[i], seriesObject));
				}
			}
		}
		return (children);
	}

	@Override
	public Object getID()
	{
		return seriesObject.toString();
	}

	@Override
	public DMObject getDMObject()
	{
		return seriesObject;
	}
}
