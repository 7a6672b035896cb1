/*
 * Builds an HTML page from a data object's header. Each entry of SECTIONS becomes a heading and a
 * two-column table of label and value, and value() fetches each value from the object by group and
 * element. setDMObject fills the two fields that generateHTMLTextPage reads; until it is called
 * with an object, the page says only "No data.". A section whose values are all missing or empty
 * is left out whole, and every title, label and value is HTML-escaped before it is written.
 */
package com.ge.med.terra.xpv.util;

import com.ge.med.terra.tap.dm.DMObject;

/**
 * The header information of an MR data object as an HTML page: patient, exam, series and the MR
 * acquisition parameters.
 */
public class MRDicomInfo {

    /** Sections of the page: title, then (group, element, label) rows. */
    private static final Object[][] SECTIONS = {
        { "Patient", new int[] { 0x0010, 0x0010 }, "Name", new int[] { 0x0010, 0x0020 }, "ID",
            new int[] { 0x0010, 0x0030 }, "Birth Date", new int[] { 0x0010, 0x0040 }, "Sex" },
        { "Exam", new int[] { 0x0020, 0x0010 }, "Exam Number", new int[] { 0x0008, 0x0020 }, "Date",
            new int[] { 0x0008, 0x0030 }, "Time", new int[] { 0x0008, 0x1030 }, "Description",
            new int[] { 0x0008, 0x0080 }, "Institution", new int[] { 0x0008, 0x0090 }, "Referring Physician" },
        { "Series", new int[] { 0x0020, 0x0011 }, "Series Number", new int[] { 0x0008, 0x103E }, "Description",
            new int[] { 0x0008, 0x0060 }, "Modality", new int[] { 0x0018, 0x0015 }, "Body Part" },
        { "MR Acquisition", new int[] { 0x0018, 0x0020 }, "Scanning Sequence", new int[] { 0x0018, 0x0024 }, "Sequence Name",
            new int[] { 0x0018, 0x0080 }, "Repetition Time (ms)", new int[] { 0x0018, 0x0081 }, "Echo Time (ms)",
            new int[] { 0x0018, 0x0082 }, "Inversion Time (ms)", new int[] { 0x0018, 0x1314 }, "Flip Angle",
            new int[] { 0x0018, 0x0050 }, "Slice Thickness (mm)", new int[] { 0x0018, 0x0088 }, "Spacing (mm)",
            new int[] { 0x0018, 0x0087 }, "Field Strength (T)", new int[] { 0x0018, 0x0083 }, "Averages",
            new int[] { 0x0018, 0x1310 }, "Acquisition Matrix", new int[] { 0x0028, 0x0030 }, "Pixel Spacing" },
    };

    /**
     * Both fields are set together by setDMObject. A null object here makes generateHTMLTextPage
     * stop after the heading.
     */
    private DMObject dmo_ = null;
    private String ieLevel_ = null;

    /**
     * @param dmo the data object (patient, exam, series or image).
     * @param ieLevel its level, shown in the page title.
     */
    public void setDMObject(DMObject dmo, String ieLevel) {
        dmo_ = dmo;
        ieLevel_ = ieLevel;
    }

    /**
     * @return the page; values the object does not hold are left out.
     */
    public String generateHTMLTextPage() {
        StringBuilder sb = new StringBuilder();
        sb.append("<html><body>");
        // With ieLevel "Series" the heading reads "Series Information"; with null it reads just
        // "Information".
        sb.append("<h2>").append(escape(ieLevel_ != null ? ieLevel_ + " Information" : "Information")).append("</h2>");
        if (dmo_ == null) {
            sb.append("<p>No data.</p></body></html>");
            return sb.toString();
        }
        // Each section array holds its title at index 0, then pairs of (tag, label). The "Patient"
        // array has 9 entries, so i takes 1, 3, 5 and 7.
        for (Object[] section : SECTIONS) {
            StringBuilder rows = new StringBuilder();
            // The i + 1 < length test skips a trailing tag that has no label after it.
            for (int i = 1; i + 1 < section.length; i += 2) {
                int[] tag = (int[]) section[i];
                String v = value(tag[0], tag[1]);
                if (v != null && !v.isEmpty()) {
                    rows.append("<tr><td><b>").append(escape((String) section[i + 1])).append("</b></td><td>")
                        .append(escape(v)).append("</td></tr>");
                }
            }
            // Rows are gathered in their own buffer so that the section heading is written only
            // when at least one row has a value.
            if (rows.length() > 0) {
                sb.append("<h3>").append(escape((String) section[0])).append("</h3><table>").append(rows).append("</table>");
            }
        }
        sb.append("</body></html>");
        return sb.toString();
    }

    /**
     * A RuntimeException from the lookup, or a null result, gives null. The tag then counts as
     * absent instead of failing the whole page.
     */
    private String value(int group, int element) {
        Object v;
        try {
            v = dmo_.getValue(group, element);
        } catch (RuntimeException ex) {
            return null;
        }
        if (v == null) {
            return null;
        }
        // A multi-valued result is joined with backslashes, so {"1", "0"} gives "1\0". Elements go
        // through append, so a null element shows as "null".
        if (v instanceof Object[]) {
            StringBuilder sb = new StringBuilder();
            for (Object o : (Object[]) v) {
                if (sb.length() > 0) sb.append('\\');
                sb.append(o);
            }
            return sb.toString().trim();
        }
        // Each '^' becomes a space, so "DOE^JOHN" gives "DOE JOHN". The trim makes a value of only
        // spaces empty, and the caller then drops it.
        return v.toString().replace('^', ' ').trim();
    }

    /**
     * "&" is replaced first so that the ampersands of the entities added next are not escaped
     * again. For example, "a<b" becomes "a&lt;b".
     */
    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
