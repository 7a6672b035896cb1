package com.garberex.dicom;

import com.garberex.log.JdtLogger;

import java.io.ObjectStreamException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Representation of DICOM Date type.
 * 
 */
public class DDate
{
	/** The SerialVersionUID used by this class */
	private static final long serialVersionUID = 1L;

	/** The logger to use with this class */
	protected transient JdtLogger	log	= Jdt.getJdtLoggerFactory().getJdtLogger(DDate.class);

	/** The Calendar used to implement this class */
	private Calendar				cal;

	/** Indicates whether this DDate is empty or not */
	private boolean					empty		= false;

	/** The original String passed in the Constructor */
	private String					original	= null;

	/**
	 * Constructs an empty DDate object.
	 */
	public DDate()
	{
		// The calendar is created, but empty makes every toString variant return "".
		cal = new GregorianCalendar();
		empty = true;
	}

	/**
	 * Constructs a DDate object representing the given date String as defined
	 * in the DICOM standard. A String that cannot be parsed is kept as is.
	 * 
	 * @param dateString The date as a String; &quot;&quot; if the date is empty
	 *            or YYYYMMDD if a date is present
	 */
	public DDate(String dateString)
		throws NumberFormatException
	{
		original = dateString;
		// A null dateString throws NullPointerException here.
		if (dateString.equals(""))
		{
			empty = true;
			return;
		}

		// Only exactly eight characters are parsed. Any other text is kept in original with cal
		// left null.
		if (dateString.length() == 8)
		{
			try
			{
				int y = Integer.parseInt(dateString.substring(0, 4));
				int m = Integer.parseInt(dateString.substring(4, 6));
				int d = Integer.parseInt(dateString.substring(6, 8));
				// Calendar months are zero-based, hence m - 1. GregorianCalendar is lenient by
				// default, so an out-of-range month or day rolls over instead of failing.
				cal = new GregorianCalendar(y, m - 1, d);
			}
			catch (NumberFormatException ex)
			{
				// original value has already been given so no needs to throw
				// exception
				log.warn("Error parsing date: '" + dateString + "' keeping original");
			}
		}
		else
		{
			log.warn("Error parsing date: '" + dateString + "' keeping original");
		}
	}

	private Object readResolve()
		throws ObjectStreamException
	{
		log = Jdt.getJdtLoggerFactory().getJdtLogger(DicomObject.class);
		return this;
	}

	/**
	 * Provides a String representation of this DDate object
	 * 
	 * @return String representation of this DDate object
	 */
	@Override
	public String toString()
	{
		if (empty)
		{
			return "";
		}
		// A null cal means parsing failed, so the stored text is returned unchanged.
		if (cal == null)
		{
			// returns the original value
			return original;
		}
		// A new formatter is made on each call because SimpleDateFormat is not thread-safe. Day
		// and month names follow the default locale.
		final SimpleDateFormat formatter = new SimpleDateFormat("EEE dd MMM yyyy");
		return formatter.format(cal.getTime());
	}

	/**
	 * Provides a String representation of this DDate object, formatting it with
	 * the given DateFormat object
	 * 
	 * @param format The DateFormat object used to format this DDate object
	 * 
	 * @return String representation of this DDate object
	 */
	public String toString(DateFormat format)
	{
		if (empty)
		{
			return "";
		}
		if (cal == null)
		{
			// returns the original value
			return original;
		}
		return format.format(cal.getTime());
	}

	/**
	 * Provides a String representation of this DDate object, formatted as
	 * defined in the DICOM standard
	 * 
	 * @return DICOM String representation of this DDate object
	 */
	public String toDICOMString()
	{
		if (empty)
		{
			return "";
		}
		if (cal == null)
		{
			// returns the original value
			return original;
		}
		// Gives back the eight-digit form the constructor parses, so a parsed date survives a
		// round trip.
		final SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
		return formatter.format(cal.getTime());
	}

	/**
	 * Indicates whether this DDate object is empty or not
	 * 
	 * @return True if this DDate object is empty, false otherwise
	 */
	public boolean isEmpty()
	{
		return empty;
	}
}
