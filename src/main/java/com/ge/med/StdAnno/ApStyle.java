package com.ge.med.StdAnno;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * An annotation style: the texts shown around an image, computed from the image's header and from
 * run time values (window, zoom, frame, ...).
 * <p>
 * A style defines its texts as segments (setSeg), each at an ApLocation and in a group. build()
 * reads header elements through the value accessor and sets the text of each location
 * (setSegStringAt); draw() hands the texts of the groups switched on to a Drawer. Run time values
 * reach the style's fields by name (setRTVar) through the assigners the style registers.
 */
public abstract class ApStyle {

    /** Value type for ValueAccessor.getValue: the value as a whole number. */
    public static final int TYPE_INTEGER = 0;
    /** Value type for ValueAccessor.getValue: the value as text. */
    public static final int TYPE_STRING = 2;

    /**
     * Gives the header elements of the annotated image.
     */
    public interface ValueAccessor {
        /**
         * @param group element group.
         * @param element element number.
         * @param index value index for multi-valued elements (0 first).
         * @param type TYPE_INTEGER or TYPE_STRING.
         * @return the element; never null (unvalued when missing).
         */
        ApDicomElement getValue(int group, int element, int index, int type);
    }

    /**
     * Draws the texts of a style.
     */
    public interface Drawer {
        void draw(StringBuffer text, ApLocation location, ApAppearance appearance, int annotKey);
    }

    /**
     * Sets a run time value of a style; the value is converted to the assigner's type.
     */
    public abstract static class Assigner {
        abstract void assign(String v);

        abstract void assign(int v);

        abstract void assign(double v);
    }

    /** Assigner of a text field. */
    public abstract static class StringAssigner extends Assigner {
        public abstract void setValue(String v);

        public abstract String getStringValue();

        void assign(String v) {
            setValue(v);
        }

        void assign(int v) {
            // Numbers become text with String.valueOf: 5 gives "5", and 2.0 gives "2.0".
            setValue(String.valueOf(v));
        }

        void assign(double v) {
            setValue(String.valueOf(v));
        }
    }

    /** Assigner of a whole number field. */
    public abstract static class intAssigner extends Assigner {
        public abstract void setValue(int v);

        public abstract int getIntValue();

        void assign(String v) {
            try {
                // Rounds to the nearest whole number: " 12.6 " sets 13, and "abc" keeps the
                // current value.
                setValue((int) Math.round(Double.parseDouble(v.trim())));
            } catch (RuntimeException ex) {
                // not a number: the field keeps its value
            }
        }

        void assign(int v) {
            setValue(v);
        }

        void assign(double v) {
            setValue((int) Math.round(v));
        }
    }

    /** Assigner of a decimal number field. */
    public abstract static class doubleAssigner extends Assigner {
        public abstract void setValue(double v);

        public abstract double getDoubleValue();

        void assign(String v) {
            try {
                // " 1.5 " sets 1.5; a text that does not parse keeps the current value.
                setValue(Double.parseDouble(v.trim()));
            } catch (RuntimeException ex) {
                // not a number: the field keeps its value
            }
        }

        void assign(int v) {
            setValue(v);
        }

        void assign(double v) {
            setValue(v);
        }
    }

    /**
     * Lets build() run before any accessor is set; every element it returns is unvalued, so every
     * header text comes out empty.
     */
    private static final ValueAccessor NO_VALUES = new ValueAccessor() {
        public ApDicomElement getValue(int group, int element, int index, int type) {
            return new ApDicomElement();
        }
    };

    /** Run time value assigners by field name. */
    protected Map<String, Assigner> assigners = new HashMap<String, Assigner>();
    /** The header elements build() reads, as "group,element" in decimal. */
    protected String[] dicomElements = new String[0];
    /** Number of groups; groupOn and groupName are indexed by group number. */
    protected int nbGroups = 0;
    protected boolean[] groupOn = new boolean[0];
    protected String[] groupName = new String[0];
    /** Source of the header elements. */
    protected ValueAccessor valueAccessor = NO_VALUES;

    private final List<ApGroup> topGroups_ = new ArrayList<ApGroup>();
    private final Map<String, ApGroup> groups_ = new LinkedHashMap<String, ApGroup>();
    private final Map<Integer, ApSeg> segs_ = new TreeMap<Integer, ApSeg>();
    private final Map<ApLocation, String> texts_ = new HashMap<ApLocation, String>();
    private boolean groupChosen_ = false;

    /**
     * Computes the texts of the style; fields marked as computed are kept.
     *
     * @param overrider a style whose values take precedence, or null.
     */
    public abstract void build(ApStyle overrider);

    /**
     * Marks all values as not computed, so the next build() computes every text again.
     */
    public abstract void reset();

    public void setValueAccessor(ValueAccessor accessor) {
        // Null restores the empty accessor, so valueAccessor is never null.
        valueAccessor = (accessor != null) ? accessor : NO_VALUES;
    }

    /**
     * @return the header elements the style reads, as "group,element" in decimal.
     */
    public String[] getDicomTags() {
        // A copy, so callers cannot change the list the style reads.
        return dicomElements.clone();
    }

    // run time values

    public void setRTVar(String name, String value) {
        Assigner a = assigners.get(name);
        // Unknown names are ignored. A null text is dropped here because the number assigners
        // would call trim() on it.
        if (a != null && value != null) {
            a.assign(value);
        }
    }

    public void setRTVar(String name, int value) {
        Assigner a = assigners.get(name);
        if (a != null) {
            a.assign(value);
        }
    }

    public void setRTVar(String name, double value) {
        Assigner a = assigners.get(name);
        if (a != null) {
            a.assign(value);
        }
    }

    // groups

    protected void addTopGroup(ApGroup group) {
        // Each group is offered only once, in the order it was first added.
        if (!topGroups_.contains(group)) {
            topGroups_.add(group);
        }
    }

    protected void addGroup(ApGroup group) {
        // A group with the same name replaces the earlier one.
        groups_.put(group.getName(), group);
    }

    /**
     * @return the names of the groups offered for choice (e.g. "all", "partial", "none").
     */
    public String[] getTopGroupNames() {
        // In the order added, which is the order of choice offered to the user.
        String[] names = new String[topGroups_.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = topGroups_.get(i).getName();
        }
        return names;
    }

    /**
     * Shows only the named group and the groups below it. Until a group is chosen all texts are
     * shown.
     */
    public void setGroup(String name) {
        // Every group starts off, including ones outside the named subtree.
        for (int i = 0; i < groupOn.length; i++) {
            groupOn[i] = false;
        }
        // An unknown name leaves every group off, and since a group now counts as chosen, nothing
        // is drawn.
        switchOn(name, 0);
        groupChosen_ = true;
    }

    /**
     * Switches the named group and its children on or off, keeping the other groups as they are
     * (all groups count as on until a group is chosen).
     */
    public void setGroupOn(String name, boolean on) {
        if (!groupChosen_) {
            // On the first call every group is switched on, so switching one off keeps the rest
            // shown as before.
            java.util.Arrays.fill(groupOn, true);
            groupChosen_ = true;
        }
        switchGroup(name, on, 0);
    }

    private void switchGroup(String name, boolean on, int depth) {
        ApGroup g = groups_.get(name);
        // The depth limit stops the recursion when children form a cycle; a group naming itself
        // stops after groups_.size() + 1 levels.
        if (g == null || depth > groups_.size()) {
            return;
        }
        // Numbers outside groupOn are skipped instead of throwing.
        if (g.getNumber() >= 0 && g.getNumber() < groupOn.length) {
            groupOn[g.getNumber()] = on;
        }
        for (String child : g.getChildren()) {
            switchGroup(child, on, depth + 1);
        }
    }

    private void switchOn(String name, int depth) {
        ApGroup g = groups_.get(name);
        if (g == null || depth > groups_.size()) {
            return;
        }
        if (g.getNumber() >= 0 && g.getNumber() < groupOn.length) {
            groupOn[g.getNumber()] = true;
        }
        for (String child : g.getChildren()) {
            switchOn(child, depth + 1);
        }
    }

    /**
     * @return true when texts of the group are shown.
     */
    public boolean isGroupOn(int groupNumber) {
        // Until a choice is made every number counts as on, even ones outside groupOn.
        if (!groupChosen_) {
            return true;
        }
        return groupNumber >= 0 && groupNumber < groupOn.length && groupOn[groupNumber];
    }

    // texts

    /**
     * Defines a text of the style (replacing the one with the same annotation key).
     */
    protected void setSeg(ApSeg seg) {
        // TreeMap, so draw() walks the texts in ascending annotation key order.
        segs_.put(seg.annotationKey, seg);
    }

    /**
     * Sets the text at a location; note the order row, column, slot.
     */
    protected void setSegStringAt(int row, int column, int slot, String text) {
        // The text is found only when row, column and slot equal a segment's location; a text with
        // no matching segment is never drawn.
        texts_.put(new ApLocation(column, row, slot), text);
    }

    /**
     * Hands each non-empty text of the groups shown to the drawer, by annotation key.
     */
    public void draw(Drawer drawer) {
        for (ApSeg seg : segs_.values()) {
            if (seg.location == null || !isGroupOn(seg.groupNumber)) {
                continue;
            }
            String text = texts_.get(seg.location);
            // Null and empty texts are not drawn, so an empty string hides a text.
            if (text != null && !text.isEmpty()) {
                ApAppearance a = (seg.appearance != null) ? seg.appearance : new ApAppearance(1, 0, 0, "#ffffff");
                // A fresh buffer on each call, so a drawer that edits it does not change the
                // stored text.
                drawer.draw(new StringBuffer(text), seg.location, a, seg.annotationKey);
            }
        }
    }

    // text helpers for build()

    /** @return s without leading and trailing blanks and '^'; "" for null. */
    protected static String clean(String s) {
        if (s == null) {
            return "";
        }
        // NUL characters are stripped along with blanks and '^', so "^DOE^ " gives "DOE".
        int b = 0;
        int e = s.length();
        while (b < e && (Character.isWhitespace(s.charAt(b)) || s.charAt(b) == '^' || s.charAt(b) == 0)) b++;
        while (e > b && (Character.isWhitespace(s.charAt(e - 1)) || s.charAt(e - 1) == '^' || s.charAt(e - 1) == 0)) e--;
        return s.substring(b, e);
    }

    /** @return up to length characters of s from start, clipped to s; "" for null. */
    protected static String midstr(String s, int start, int length) {
        if (s == null) {
            return "";
        }
        // start is clamped to 0..length, and a negative length gives "".
        int b = Math.max(0, Math.min(start, s.length()));
        // Computed in long so that start + length cannot overflow; midstr("ABCDE", 3, 10) gives
        // "DE".
        int e = (int) Math.max(b, Math.min((long) b + Math.max(0, length), s.length()));
        return s.substring(b, e);
    }

    /** @return field index (0 first) of s split at sep; "" when there is none. */
    protected static String split(String s, String sep, int index) {
        if (s == null || index < 0) {
            return "";
        }
        // sep is matched literally, so "." or "|" work. The limit of -1 keeps trailing empty
        // fields: split("a^b^", "^", 2) gives "".
        String[] parts = s.split(java.util.regex.Pattern.quote(sep), -1);
        return (index < parts.length) ? parts[index] : "";
    }

    /** @return the whole number at the start of s, 0 when there is none. */
    protected static int toInt(String s) {
        // Same leading digit rules as ApDicomElement: "045Y" gives 45, and null gives 0.
        return new ApDicomElement(s).apdInteger;
    }

    /** @return the length of s, 0 for null. */
    protected static int strlen(String s) {
        return (s == null) ? 0 : s.length();
    }

    /** @return true when s is null or only blanks. */
    protected static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** @return s with every a replaced by b; "" for null. */
    protected static String replace(String s, String a, String b) {
        if (s == null) {
            return "";
        }
        // Literal replacement, not a regular expression.
        return s.replace(a, b);
    }

    /** @return v formatted by the DecimalFormat pattern, with '.' as decimal point. */
    protected static String decimalFormat(String pattern, double v) {
        // Locale.US fixes '.' as the decimal point whatever the default locale is: pattern
        // "###0.0" with 2 gives "2.0".
        return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US)).format(v);
    }

    /** @return the number at the start of s, 0 when there is none. */
    protected static double toFloat(String s) {
        if (s == null) {
            return 0;
        }
        String t = s.trim();
        int i = 0;
        while (i < t.length() && ("+-.eE".indexOf(t.charAt(i)) >= 0 || Character.isDigit(t.charAt(i)))) i++;
        // Shortens the run of number characters until it parses: "12e" tries "12e" and then "12",
        // giving 12; "1.5mm" gives 1.5; "-" gives 0.
        while (i > 0) {
            try {
                return Double.parseDouble(t.substring(0, i));
            } catch (NumberFormatException ex) {
                i--;
            }
        }
        return 0;
    }

    /**
     * @param pattern SimpleDateFormat pattern.
     * @param yyyymmdd a date as the number yyyymmdd.
     * @return the formatted date; "" when the number is no date.
     */
    protected static String dateFormat(String pattern, int yyyymmdd) {
        int y = yyyymmdd / 10000;
        int m = (yyyymmdd / 100) % 100;
        int d = yyyymmdd % 100;
        // The month is checked; the day is checked only against 1 to 31.
        if (y <= 0 || m < 1 || m > 12 || d < 1 || d > 31) {
            return "";
        }
        Calendar c = Calendar.getInstance();
        // Clears the time fields so the date carries no time of day.
        c.clear();
        // Calendar months start at 0: 20240131 becomes 2024, 0, 31 and formats as "Jan 31 2024"
        // with "MMM dd yyyy".
        c.set(y, m - 1, d);
        return new SimpleDateFormat(pattern, Locale.US).format(c.getTime());
    }

    /**
     * @param pattern SimpleDateFormat pattern.
     * @param hhmmss a time of day as the number hhmmss.
     * @return the formatted time; "" when the number is no time.
     */
    protected static String timeFormat(String pattern, int hhmmss) {
        int h = hhmmss / 10000;
        int m = (hhmmss / 100) % 100;
        int s = hhmmss % 100;
        // 101530 gives 10, 15, 30, which "HH:mm:ss" formats as "10:15:30". A second of 60 is
        // allowed through.
        if (hhmmss < 0 || h > 23 || m > 59 || s > 60) {
            return "";
        }
        Calendar c = Calendar.getInstance();
        c.clear();
        // The date is fixed and serves only to carry the time.
        c.set(2000, 0, 1, h, m, s);
        return new SimpleDateFormat(pattern, Locale.US).format(c.getTime());
    }
}
