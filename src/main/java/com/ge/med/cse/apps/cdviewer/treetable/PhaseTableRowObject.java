/*
 * Wraps one group of images from a series as a phase-table row. It keeps a copy of the image array
 * for reading tags, and getDMObject returns a DMPhaseObject built from that array and the parent
 * series.
 */
package com.ge.med.cse.apps.cdviewer.treetable;

import com.ge.med.cse.apps.cdviewer.DMPhaseObject;
import com.ge.med.cse.apps.cdviewer.MVAppConstants;
import com.ge.med.cse.cvf.util.CvImageFusionUtils;
import com.ge.med.terra.tap.dm.DMObject;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * The Row Object class for the PHASE TABLE
 *
 */
public class PhaseTableRowObject
{
	private DMObject refImages[];
	private DMObject phaseObject;
	private String description = null;

	public PhaseTableRowObject(DMObject[] phaseDMObject, DMObject refSeries)
	{
		refImages = Arrays.copyOf(phaseDMObject, phaseDMObject.length);
		phaseObject = new DMPhaseObject(phaseDMObject, refSeries);
	}

	public String getSeriesDescription()
	{
		// The text is built once from the first image and then cached, so the array needs at least
		// one element.
		if(description == null)
		{
			if(CvImageFusionUtils.isPETSeriesTypeGATED(refImages[0]))
			{
				int framingType = CvImageFusionUtils.getFramingType(refImages[0]);
				// Framing type 1112 or 1113 shows the trigger time in ms; any other gated type
				// shows the phase percent.
				if(framingType == 1113 || framingType == 1112) // return (ms)
					description = MVAppConstants.I18N.TRIG_TIME + " " + CvImageFusionUtils.getDMTagValue(refImages[0], CvImageFusionUtils.TRIGGER_TIME_DMTAG) + "ms";
				else // return (%)
					description = MVAppConstants.I18N.PHASE_ + CvImageFusionUtils.getDMTagValue(refImages[0], CvImageFusionUtils.FRAME_PHASE_PERCENT) + "%";
			}
			else
			{
				// We don't have series description, so set as reference dicom time
				double time = Double.parseDouble(CvImageFusionUtils.getDMTagValue(refImages[0],CvImageFusionUtils.FRAME_REFERENCE_TIME_DMTAG).toString());
				// The reference time divided by 1000 is read as an hhmmss number: 123045000
				// becomes 123045.0 and prints as 12:30:45.
				description = "Ref Time: " + timeFormat("HH:mm:ss",(time/1000));
			}
		}
		return description;
	}

	protected String timeFormat(String format, double hhmmss)
	{
		// The cast binds before %, so 123045.0 gives ss=45, then mm=30, then hh=12; the date comes
		// from the current calendar and is not printed.
		int ss=(int)hhmmss%100;
		hhmmss/=100;
		int mm=(int)hhmmss%100;
		hhmmss/=100;
		int hh=(int)hhmmss;

		Calendar cal=Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY,hh);
		cal.set(Calendar.MINUTE,mm);
		cal.set(Calendar.SECOND,ss);
		Date date=cal.getTime();
		SimpleDateFormat dateFormatter=new SimpleDateFormat();
		dateFormatter.applyPattern(format);
		return dateFormatter.format(date);
	}

	public DMObject getDMObject()
	{
		return phaseObject;
	}
}
