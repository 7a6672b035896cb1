/*
 * Renders a DicomObject as indented text, one line per element: the tag in hex, a description
 * padded or cut to a column width, the type name, data length, value count and the bracketed
 * values. Dumping recurses into sequence items, indenting each level by indentsize spaces and
 * shrinking the description column by the same amount so the later columns stay aligned. When
 * metainfo is set, the file meta information is dumped first, at level 0, ahead of the main data
 * set. All text is built in a StringBuffer and uses the platform line separator.
 */
package com.garberex.dicom;

import com.garberex.dicom.charset.DicomCharset;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

public class DumpUtils {
    /**
     * Width of the description column at level 0; each deeper level subtracts indentsize, but the
     * width never drops below 3.
     */
    private int maxdescription;

    /**
     * Joined value text longer than this is cut to exactly maxvalue characters ending in "...".
     */
    private int maxvalue;

    private int indentsize;

    private boolean metainfo;

    /**
     * Passed as the first argument of enumerateVRs for every object dumped, sequence items
     * included.
     */
    private boolean grouplengths;

    private String lineSeparator;

    public DumpUtils(boolean metainfo, boolean grouplengths) {
        // Defaults: description column 35, values cut at 60 characters, 6 spaces per nesting
        // level.
        this(35, 60, 6, metainfo, grouplengths);
    }

    public DumpUtils(int maxdescription, int maxvalue, int indentsize, boolean metainfo, boolean grouplengths) {
        this.maxdescription = maxdescription;
        this.maxvalue = maxvalue;
        this.metainfo = metainfo;
        this.indentsize = indentsize;
        this.grouplengths = grouplengths;
        // When a security manager is installed, line.separator is checked first; if access is
        // denied, a message goes to stderr and "\n" is used so dumping still works.
        SecurityManager secMgr = System.getSecurityManager();
        if (secMgr != null) {
            try {
                secMgr.checkPropertyAccess("line.separator");
                this.lineSeparator = System.getProperty("line.separator", "\n");
            } catch (SecurityException ex) {
                System.err.println("SecurityException when reading system property line.separator ." + ex);
                this.lineSeparator = "\n";
            }
        } else {
            this.lineSeparator = System.getProperty("line.separator", "\n");
        }
    }

    public DumpUtils(int maxdescription, int maxvalue, int indentsize, boolean metainfo) {
        this(maxdescription, maxvalue, indentsize, metainfo, false);
    }

    /**
     * Right-pads with spaces to exactly len, or truncates without a marker when longer: pad("UL",
     * 5) gives "UL   ".
     */
    private static String pad(String s, int len) {
        if (s.length() > len) return s.substring(0, len);
        int r = len - s.length();
        for (int i = 0; i < r; i++)
            s = s + " ";
        return s;
    }

    /**
     * Keeps the first len-3 characters and appends "...", so cut("abcdefgh", 6) gives "abc...";
     * text under 4 characters becomes just "...".
     */
    private static String cut(String s, int len) {
        if (s.length() < 4) return "...";
        return s.substring(0, len - 3) + "...";
    }

    /**
     * Gives a fixed-width field: text longer than len is cut with "...", and shorter text is
     * space-padded, so the result is len long whenever len is at least 3.
     */
    private static String fix(String s, int len) {
        if (s.length() > len) return cut(s, len);
        StringBuffer sb = new StringBuffer(s);
        int r = len - s.length();
        for (int i = 0; i < r; i++)
            sb.append(" ");
        return sb.toString();
    }

    public static String toHexString(byte b) {
        // Masking with 255 turns a negative byte into its unsigned value, so (byte) -1 prints as
        // "ff".
        return toHexString((b) & 255, 2);
    }

    public static String toHexString(int i, int n) {
        String zero = "";
        String s = Integer.toHexString(i);
        // Longer hex text keeps its leading n digits, so toHexString(0x12345, 4) gives "1234";
        // shorter text is zero-padded on the left, so toHexString(0x10, 4) gives "0010".
        if (n < s.length()) s = s.substring(0, n);
        for (int j = 0; j < n - s.length(); j++)
            zero = zero + "0";
        return zero + s;
    }

    /** Returns: (gggg,eeee) */
    public static String tagString(int g, int e) {
        StringBuffer sb = new StringBuffer();
        sb.append("(");
        sb.append(toHexString(g, 4));
        sb.append(",");
        sb.append(toHexString(e, 4));
        sb.append(") ");
        return sb.toString();
    }

    /** Returns: (gggg,eeee) Description */
    public static String tagDescriptionString(int g, int e) {
        StringBuffer sb = new StringBuffer();
        sb.append("(");
        sb.append(toHexString(g, 4));
        sb.append(",");
        sb.append(toHexString(e, 4));
        sb.append(") ");
        sb.append(DDict.getDescription(DDict.lookupDDict(g, e)));
        return sb.toString();
    }

    public void dump(DicomObject dcm, StringBuffer stringBuffer) throws IOException {
        // Meta information is written ahead of the data set only when enabled and present; a null
        // result is skipped silently.
        if (metainfo) {
            DicomObject metainfodcm = dcm.getFileMetaInformation();
            if (metainfodcm != null) dump(metainfodcm, 0, stringBuffer);
        }
        dump(dcm, 0, stringBuffer);
    }

    public void dump(DicomObject dcm, OutputStream out) throws IOException {
        StringBuffer sb = new StringBuffer();
        if (metainfo) {
            DicomObject metainfodcm = dcm.getFileMetaInformation();
            if (metainfodcm != null) dump(metainfodcm, 0, sb);
        }
        dump(dcm, 0, sb);
        // getBytes() encodes with the platform default charset.
        out.write(sb.toString().getBytes());
        out.flush();
    }

    private void dump(DicomObject dcm, int level, StringBuffer sb) throws IOException {
        Enumeration<VR> e = dcm.enumerateVRs(grouplengths, 8193, true);
        while (e.hasMoreElements()) {
            VR vr = e.nextElement();
            // type tSQ is a sequence
            boolean seq = vr.dcm_type == DDict.tSQ;
            if (seq) {
                dumpSeqStart(dcm, vr, level, sb);
                // Each item is dumped one level deeper, and a backslash line separates consecutive
                // items, with none after the last; a null item prints nothing but still gets its
                // separator.
                for (int i = 0; i < vr.val.size(); i++) {
                    DicomObject item = (DicomObject) vr.val.elementAt(i);
                    if (item != null) dump(item, level + 1, sb);
                    if (i != vr.val.size() - 1) dumpItemSepLine(level + 1, sb);
                }
                dumpSeqEnd(level, sb);
            } else {
                dumpNormalTag(dcm, vr, level, dcm.dicomCharsets(), sb);
            }
        }
    }

    private void dumpItemSepLine(int level, StringBuffer sb) {
        indent(sb, level);
        sb.append("\\");
        sb.append(lineSeparator);
    }

    private void dumpSeqStart(DicomObject dcm, VR vr, int level, StringBuffer sb) {
        indent(sb, level);
        appendVRinfo(dcm, sb, vr, level);
        sb.append(lineSeparator);
        indent(sb, level);
        sb.append("[");
        sb.append(lineSeparator);
    }

    private void dumpSeqEnd(int level, StringBuffer sb) {
        indent(sb, level);
        sb.append("]");
        sb.append(lineSeparator);
    }

    private void dumpNormalTag(DicomObject dcm, VR vr, int level, DicomCharset[] dicomCharsets, StringBuffer sb) throws IOException {
        indent(sb, level);
        appendVRinfo(dcm, sb, vr, level);
        sb.append("[");
        StringBuffer val = new StringBuffer("");
        String el = null;
        for (int k = 0; k < vr.val.size(); k++) {
            // Each value is fetched as a string; a null leaves its slot empty but keeps the
            // backslashes around it, so values a, null, c print as a\\c.
            el = vr.getString(k, false);
            if (el != null) val.append(el);
            if (k != vr.val.size() - 1) val.append("\\");
        }
        if (val != null) {
            // The cut is measured on the joined text, so with maxvalue 60 a 75-character list
            // prints its first 57 characters plus "...".
            if (val.length() > maxvalue) sb.append(cut(val.toString(), maxvalue));
            else sb.append(val);
        }
        sb.append("]");
        sb.append(lineSeparator);
    }

    private void indent(StringBuffer sb, int level) {
        // Indent is level times indentsize spaces; with the default of 6, level 2 gets 12 spaces.
        int indentSize = level * indentsize;
        for (int i = 0; i < indentSize; i++)
            sb.append(" ");
    }

    private void appendVRinfo(DicomObject dcm, StringBuffer sb, VR vr, int level) {
        sb.append("(");
        sb.append(toHexString(vr.group, 4));
        sb.append(",");
        sb.append(toHexString(vr.element, 4));
        sb.append(")");
        sb.append(" ");
        DDictEntry entry = DDict.getEntry(DDict.lookupDDict(vr.group, vr.element));
        String desc = "";
        // Without a dictionary entry the description is "Undefined", even for a private tag.
        if (entry == null) {
            desc = "Undefined";
        } else if (vr.group % 2 == 1) {
            if (vr.element >= 0x10 && vr.element <= 0xFF) desc = "Private Creator";
            else {
                String cr;
                try {
                    cr = dcm.getString_ge(vr.getGroup(), vr.getElement() >> 8, 0);
                } catch (Throwable ex) {
                    cr = null;
                }
                if (entry.getPrivateCreatorID() != null && cr != null && cr.equals(entry.getPrivateCreatorID())) {
                    desc = entry.getDescription();
                } else {
                    desc = "Private Tag";
                }
            }
        } else {
            desc = entry.getDescription();
        }
        // The description width shrinks as the indent grows so the type column lines up: 35 - 6 *
        // 2 = 23 at level 2, and from level 6 on the floor of 3 applies.
        int subtract = maxdescription - (indentsize * level);
        subtract = Math.max(subtract, 3);
        sb.append(fix(desc, subtract));
        sb.append(" ");
        // Type name, data length and value count are padded to 5, 10 and 8 characters; dataLen is
        // whatever the last length calculation stored in the VR.
        sb.append(pad(DDict.getTypeName(vr.dcm_type), 5));
        sb.append(" ");
        sb.append("# ");
        sb.append(pad(Long.toString(vr.dataLen), 10));
        sb.append(" ");
        sb.append(pad(Integer.toString(vr.val.size()), 8));
        sb.append(" ");
    }
}
