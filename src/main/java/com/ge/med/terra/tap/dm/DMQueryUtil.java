/*
 * Matches DICOM attribute values against query values. Dates, times and date-times may be a single
 * value or a low-high range split at a '-', with either bound left empty, and strings may use the
 * '?' and '*' wildcards and '\\'-separated multiple values. Date and time text is normalized by
 * parsing and reformatting it through the shared SimpleDateFormat fields, then compared as
 * numbers. Times and date-times also carry a microsecond fraction, which is compared only when the
 * whole-second parts are equal. String queries are escaped, turned into Java regular expressions
 * and matched against the whole value. The date, time and date-time matchers catch any exception
 * and return false.
 */
package com.ge.med.terra.tap.dm;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.StringTokenizer;

/** Static helpers for matching DICOM values (dates, times, date-times and
    strings) against DICOM query values.
 */
public final class DMQueryUtil {
	
/* ------------------------ STATIC MATCH ---------------------------- */

  
  public static final SimpleDateFormat DA_FORMAT = new SimpleDateFormat("yyyyMMdd");
  /**
   * Parse-then-format round trips through these formatters turn text into fixed-width digits that
   * are read back as numbers, e.g. "20200115120000" becomes 20200115120000, which needs a long.
   */
  public static final SimpleDateFormat TM_FORMAT = new SimpleDateFormat("HHmmss");
  public static final SimpleDateFormat DT_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss");
  /**
   * '?' and '*' are not listed, so they survive escaping and can become regex wildcards.
   */
  public static String[] META_CHARACTERS = {"(", ".", ")", "[", "]", "{", "}", "|", "^", "$", "+"};
  
  /**
   * Synchronized because it uses the shared DA_FORMAT, and SimpleDateFormat is not thread-safe.
   * Dots are stripped so "2020.01.15" reads as "20200115". An empty bound stays 0 and leaves that
   * side open: date 20200115 with range "20200101-" gives ilow 20200101 and ihigh 0, so the result
   * is true.
   */
  public static synchronized boolean matchDA(String date,String dateRange) {
    try {
      date = date.replaceAll("\\.","");
      dateRange = dateRange.replaceAll("\\.","");
      int dash;
      if ((dash = dateRange.indexOf("-")) >= 0) {
        String lowBound = dateRange.substring(0,dash).trim();
        String highBound = dateRange.substring(dash+1).trim();
        int iv1 = Integer.parseInt(DA_FORMAT.format(DA_FORMAT.parse(date)));
        int ilow = 0;
        int ihigh = 0;
        if (!lowBound.equals("")) {
          ilow = Integer.parseInt(DA_FORMAT.format(DA_FORMAT.parse(lowBound)));
        }
        if (!highBound.equals("")) {
          ihigh = Integer.parseInt(DA_FORMAT.format(DA_FORMAT.parse(highBound)));
        }
        if ((ilow != 0) && (iv1 < ilow)) {
          return false;
        }
        if (ihigh == 0) {
          return true;
        } else if (ihigh < iv1) {
          return false;
        }
        return true;
      } else if (DA_FORMAT.format(DA_FORMAT.parse(date)).equals(DA_FORMAT.format(DA_FORMAT.parse(dateRange)))) {
        return true;
      }
    }
    catch (Exception ex) {
    }
    return false;
  }

  /**
   * Compares the [seconds, fraction] pairs from parseTime, looking at the fraction only when the
   * HHmmss numbers tie. A missing fraction is -1, so value "101500" against low bound "101500.5"
   * compares -1 with 500000 and fails. Unparsable text makes parseTime throw, which ends here as
   * false.
   */
  public static boolean matchTM(String time, String timeRange) {
    try {
      int[] vals = parseTime(time);
      
      int dash;
      if ((dash = timeRange.indexOf("-")) >= 0) {
        String lowBound = timeRange.substring(0,dash).trim();
        String highBound = timeRange.substring(dash+1).trim();
        boolean smallString = false; 
        if (!lowBound.equals("")) {
          int[] offset = parseTime(lowBound);
          if (offset[0] < vals[0]) {
            smallString = true; 
          } else if (offset[0] == vals[0] && offset[1] <= vals[1]) {
            smallString = true;
          } else {
            return false;
          }
        }
        if (highBound.equals("")) {
          return true;
        }

        int[] offset = parseTime(highBound);
        if (offset[0] > vals[0]) {
          return true; 
        } else if (offset[0] == vals[0] && offset[1] >= vals[1]) {
          return true;
        }
        return false;
      }

      int[] vals2 = parseTime(timeRange);
      
      if ((vals[0] == vals2[0]) && (vals[1] == vals2[1])) {
        return true;
      }
    }
    catch (Exception ex) {
    }
    return false;
  }

  /**
   * Same range logic as matchTM, but on parseDateTime's long pairs. In
   * "20200101120000-0500-20200102120000" the '-' at index 14 is followed by "0500-...", so the
   * split moves to index 19, giving low "20200101120000-0500" and high "20200102120000".
   */
  public static boolean matchDT(String datetime, String datetimeRange) {
    try {
      long[] vals = parseDateTime(datetime);
      
      int dash = datetimeRange.indexOf("-");
      // A '-' followed by four digits and then the end or another '-' is a negative offset's sign.
      if (dash > 0 && datetimeRange.substring(dash + 1).matches("\\d{4}(-.*)?")) {
        // The dash > 0 test keeps a leading '-' as the separator of an open low bound, as in
        // "-20200102120000".
        dash = datetimeRange.indexOf('-', dash + 1);
      }
      if (dash >= 0) {
        String lowBound = datetimeRange.substring(0,dash).trim();
        String highBound = datetimeRange.substring(dash+1).trim();
        boolean smallString = false; 
        if (!lowBound.equals("")) {
          long[] offset = parseDateTime(lowBound);
          if (offset[0] < vals[0]) {
            smallString = true; 
          } else if ((offset[0] == vals[0]) && (offset[1] <= vals[1])) {
            smallString = true;
          } else {
            return false;
          }          
        }
        if (highBound.equals("")) {
          return true;
        }
          long[] offset = parseDateTime(highBound);
          if (offset[0] > vals[0]) {
            return true;
          }
          else if ((offset[0] == vals[0]) && (offset[1] >= vals[1])) {
            return true;
          }
        return false;
      }
      long[] vals2 = parseDateTime(datetimeRange);
      
      if ((vals[0] == vals2[0]) && (vals[1] == vals2[1])) {
        return true;
      }
    }
    catch (Exception ex) {
    }
    return false;
  }

  /**
   * The fraction is measured in microseconds.
   */
  public static synchronized int[] parseTime(String time) {
    // Colons are removed so "10:15:00.25" and "101500.25" parse alike, the latter giving [101500,
    // 250000]. Synchronized for the shared TM_FORMAT, and any failure is rethrown as
    // RuntimeException.
    time = time.replaceAll("\\:", "");
    int[] times = new int[2];
    try {
      int dash;
      times[1] = -1;
      if ((dash = time.indexOf('.')) >= 0) {

        times[1] = fracInUS(time.substring(dash+1));
        times[0] = Integer.parseInt(TM_FORMAT.format(
          TM_FORMAT.parse(time.substring(0, dash))));
      }else{
         times[0] = Integer.parseInt(TM_FORMAT.format(TM_FORMAT.parse(time)));
      }
      return times;
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Returns [yyyyMMddHHmmss as a long, fraction in microseconds or -1]. A '+', or else the first
   * '-', starts an offset whose digits are added as a plain number: "20200101120000.5+0100" gives
   * 500000 and 20200101120000 + 100 = 20200101120100. quote marks where the fraction text ends.
   */
  public static synchronized long[] parseDateTime(String datetime) {
    long[] times = new long[2];
    try {
      int offset = 0;
      int quote;
      int plus;
      int minus;
      if ((plus = datetime.indexOf('+')) >= 0)
      {
        //date offset positive
        offset = Integer.parseInt(datetime.substring(plus+1));
        quote = plus;
      }
      else if((minus = datetime.indexOf('-')) >= 0)
      {
        //date offset negative
        offset = -Integer.parseInt(datetime.substring(minus+1));
        quote = minus;
      }else{
        //search the whole length
        quote = datetime.length();
      }

      times[1] = -1;
      int dash;
      if ((dash = datetime.indexOf('.')) >= 0) {

        times[1] = fracInUS(datetime.substring(dash+1,quote));
        times[0] = Long.parseLong(DT_FORMAT.format(DT_FORMAT.parse(datetime.substring(0, dash))));
      }else{
        // DateFormat.parse(String) need not consume all of the text, so a trailing offset after
        // the seconds is left unread here.
        times[0] = Long.parseLong(DT_FORMAT.format(DT_FORMAT.parse(datetime)));
      }
      times[0] += offset;

      return times;

    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Right-pads to six digits, so "25" becomes 250000. A fraction longer than six characters makes
   * substring throw, and the callers wrap that exception.
   */
  private static int fracInUS(String frac) {
    String padded = frac + "000000".substring(frac.length());
    return Integer.parseInt(padded);
  }

	/**
	 * With no '\\' on either side, one regex is matched against the whole value. Otherwise the
	 * query parts become regexes joined with '|', and the method returns true if any DICOM value
	 * matches. For example, "SMITH*\\JONES" becomes "SMITH.*|JONES", which matches "DOE\\JONES"
	 * through its second value.
	 */
	public static boolean matchString(String dicomValue, String queryValue, boolean caseS)
	{
		if (queryValue.indexOf('\\') == -1 && dicomValue.indexOf('\\') == -1){
			return matches(dicomValue, queryValue, caseS);
		}
		String[] queryValues = splitMultiValueString(queryValue);
		String qString = "";
		for (int i = 0; i < queryValues.length; i++)
		{
			queryValues[i] = dicomToJavaRegExp(queryValues[i], caseS);
			if (i == 0)
			{
				qString = queryValues[i];
			}
			else
			{
				qString = qString + "|" + queryValues[i];
			}
		}
		String[] dicomValues = splitMultiValueString(dicomValue);
		for (int i = 0; i < dicomValues.length; i++)
		{
			if (dicomValues[i].matches(qString))
			{
				return true;
			}
		}
		return false;
	}
	/**
	 * StringTokenizer drops empty tokens, so "A\\\\B" yields two values, and each one is trimmed.
	 */
	public static String[] splitMultiValueString(String value){
		ArrayList<String> list = new ArrayList<String>();
		StringTokenizer tokenizer = new StringTokenizer(value, "\\");
		while (tokenizer.hasMoreTokens()){
			list.add(tokenizer.nextToken().trim());
		}
		return list.toArray(new String[list.size()]);
	}

	/*
	 * check for java meta characters in the orig string and escape them.
	 */
	public static String escapeMetaCharacters(String orig){
		// Each listed character gets a backslash in front, e.g. "A.B(1)" becomes "A\.B\(1\)". In
		// the replacement string, "\\\\" is a literal backslash and "\\"+c is a literal c, so '$'
		// is not read as a group reference.
		String newString = orig;
		for (int i = 0; i < META_CHARACTERS.length; i++) {
			newString = newString.replaceAll("\\"+META_CHARACTERS[i], "\\\\\\"+META_CHARACTERS[i]);
		} 
		return newString;
	}
/* The DicomQueryUtil needs to translate dicom queries into java
 regular expressions.
 1. Only 2 wild characters exist in DICOM:  '?' meaning any one character and
 '*' meaning 0 or more characters.
 These need to be converted to:
 . meaning any one character and
 .* meaning 0 or more characters
 2. A '\' in DICOM separates multiple queries
*/
	private static String dicomToJavaRegExp(String text, boolean caseS)
	{
		// Escaping comes first so the '.' produced for '?' and '*' is not escaped back into a
		// literal dot. For example, "SM?TH*" becomes "SM.TH.*", or "(?i)SM.TH.*" when caseS is
		// false.
		String val = escapeMetaCharacters(text);
		val = val.replace('?', '.'); // NON-INTUITIVE 
		val = val.replaceAll("\\*", ".*");
		if( !caseS)
				val = "(?i)"+val;
		return val;
	}

	private static boolean matches(String dicomValue, String queryValue, boolean caseS)
	{
		String val = dicomToJavaRegExp(queryValue, caseS);
		// String.matches needs the whole value to match, so "SMITH" does not match query "SMI" but
		// does match "SMI*".
		return dicomValue.matches(val);
	}
}
