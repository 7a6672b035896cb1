/*
 * Turns an annotation style into a drawn annotation model. The constructor points the style's
 * header lookups at this image's DICOM object, mirrors the style's top groups as groups and items,
 * and picks a configuration class registered for the style's class or its nearest superclass.
 * Property setters forward run time values to the style, and group and item switches forward to
 * the style's group switching. Each paint clears the recorded boxes, lets the style build and draw
 * into an AnnotationDrawer, which gathers the texts and then lays them out region by region,
 * recording boxes and text names for hit tests. Segment and group lookups read private fields of
 * ApStyle by reflection.
 */
package com.ge.med.terra.jami.annotation;

import com.ge.med.StdAnno.ApAppearance;
import com.ge.med.StdAnno.ApDicomElement;
import com.ge.med.StdAnno.ApLocation;
import com.ge.med.StdAnno.ApSeg;
import com.ge.med.StdAnno.ApStyle;
import com.ge.med.terra.jami.XpAnnotationVc;
import com.ge.med.terra.jami.XpDicomElement;
import com.ge.med.terra.jami.XpDicomObject;
import com.ge.med.terra.jami.XpLog;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

/**
 * An annotation laid out by an annotation style (ApStyle): the style reads the image header and
 * the run time values (window, zoom, frame, ...) and gives texts at locations; the drawer places
 * them in the regions of the port. A configuration class registered for the style sets the run
 * time values before each paint.
 * <p>
 * Locations: row 1 top left, 3 top right, 5 bottom left, 7 bottom right, 0 top centre,
 * 4 bottom centre, 2 left middle, 6 right middle, 8 centre; the column orders lines within a
 * region and the slot orders texts within a line.
 */
public class XpApdAnnotation extends XpAnnotationModel {

    /**
     * Maps a style class name to a configuration class name; static, so registrations are shared
     * by every annotation created afterwards.
     */
    private static final Map<String, String> CONFIGS = new HashMap<String, String>();

    private final ApStyle apStyle;
    private final AnnotationDrawer drawer;
    private XpMRCTApdAnnotationConfig config = null;
    private int language = 0;

    public XpApdAnnotation(XpDicomObject dobj, ApStyle apStyle) {
        super(dobj);
        this.apStyle = apStyle;
        final XpDicomObject d = dobj;
        // The accessor answers the style's header reads from the DICOM object captured at
        // construction.
        apStyle.setValueAccessor(new ApStyle.ValueAccessor() {
            public ApDicomElement getValue(int group, int element, int index, int type) {
                // Without a header every read yields an empty element.
                if (d == null) {
                    return new ApDicomElement();
                }
                XpDicomElement de = new XpDicomElement(group, element);
                d.getValue(de);
                String s = de.getStringValue();
                if (s == null) {
                    return new ApDicomElement();
                }
                // DICOM separates multiple values with a backslash; the -1 limit keeps empty
                // trailing values, so "a\b\" splits into three parts.
                String[] parts = s.split("\\\\", -1);
                // Example: value "1.5\2.0" with index 1 gives "2.0"; a negative index or one past
                // the last part gives an element built from null.
                return new ApDicomElement(index >= 0 && index < parts.length ? parts[index] : (index == 0 ? s : null));
            }
        });
        // Each top group of the style becomes a group holding one item of the same name, switched
        // on; since these names are now in itemStates, queryAnnotationItem answers them from the
        // map.
        for (String g : apStyle.getTopGroupNames()) {
            groups.put(g, new String[] { g });
            itemStates.put(g, Boolean.TRUE);
        }
        // createAnnotationDrawer runs during construction, before any subclass field initialisers,
        // so an override must not depend on subclass fields.
        drawer = createAnnotationDrawer();
        String cfg = null;
        // Walks up from the style's own class, so a registration for the exact class wins; a style
        // whose class has none uses its superclass's registration, and so on.
        for (Class c = apStyle.getClass(); cfg == null && c != null; c = c.getSuperclass()) {
            cfg = CONFIGS.get(c.getName());
        }
        // If the configuration cannot be created the annotation still works, but configure then
        // does nothing.
        if (cfg != null) {
            try {
                config = (XpMRCTApdAnnotationConfig) Class.forName(cfg).newInstance();
            } catch (Exception e) {
                XpLog.warning("Cannot create annotation configuration " + cfg + ": " + e);
            }
        }
    }

    /** A new style of the named ApStyle class, or null. */
    public static ApStyle createApStyle(String className) {
        try {
            return (ApStyle) Class.forName(className).newInstance();
        } catch (Exception e) {
            XpLog.warning("Cannot create annotation style " + className + ": " + e);
            return null;
        }
    }

    /** Uses configuration class configClassName for annotations of style class apStyleClass. */
    public static void registerAnnotationConfig(Class apStyleClass, String configClassName) {
        CONFIGS.put(apStyleClass.getName(), configClassName);
    }

    public void setLanguage(int language) {
        this.language = language;
    }

    public int getLanguage() {
        return language;
    }

    public void setProperty(String key, String value) {
        super.setProperty(key, value);
        // A null value removes the property here but leaves the style's run time variable as last
        // set.
        if (value != null) {
            apStyle.setRTVar(key, value);
        }
    }

    public void setProperty(String key, double value) {
        // Calls the parent's String setter directly, so this class's String override is skipped
        // and the style receives only the typed value.
        super.setProperty(key, Double.toString(value));
        apStyle.setRTVar(key, value);
    }

    public void setProperty(String key, int value) {
        super.setProperty(key, Integer.toString(value));
        apStyle.setRTVar(key, value);
    }

    /** Showing a group chooses it in the style; hiding it shows none. */
    public void setAnnotationGroup(String group, boolean on) {
        super.setAnnotationGroup(group, on);
        if (on) {
            apStyle.setGroup(group);
        } else if (group.equals(activeGroup)) {
            apStyle.setGroup("none");
        }
    }

    /** Items naming groups of the style switch those groups (and their children). */
    public void setAnnotationItems(String[] items, boolean on) {
        super.setAnnotationItems(items, on);
        if (items != null) {
            for (String item : items) {
                // Every item name is passed to the style, whether or not it names one of its
                // groups.
                apStyle.setGroupOn(item, on);
            }
        }
    }

    /** A group of the style not set as an item is on while the style shows it. */
    public boolean queryAnnotationItem(String item) {
        // Names ever stored as items are answered from itemStates; any other name is looked up as
        // a style group by number, and a name unknown to both gives false.
        int n = itemStates.containsKey(item) ? -1 : queryAnnoGroupNumber(item);
        return n >= 0 ? apStyle.isGroupOn(n) : super.queryAnnotationItem(item);
    }

    // ---- segments by name and group (read from the style) ----

    private Object styleField(String name) {
        // Reads the field declared on ApStyle itself, not on the subclass; any failure, such as a
        // missing field or refused access, gives null, which callers treat as no segments or no
        // group.
        Class c = ApStyle.class;
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(apStyle);
        } catch (Exception e) {
            return null;
        }
    }

    private List<ApSeg> segs() {
        Object o = styleField("segs_");
        List<ApSeg> l = new ArrayList<ApSeg>();
        // Only a Map value yields segments, taken in that map's iteration order; anything else
        // gives an empty list.
        if (o instanceof Map) {
            for (Object s : ((Map) o).values()) {
                l.add((ApSeg) s);
            }
        }
        return l;
    }

    /** The number of the named group, or -1. */
    public int queryAnnoGroupNumber(String groupName) {
        Object o = styleField("groupName");
        if (o instanceof String[]) {
            String[] names = (String[]) o;
            // The first matching index is returned; null names are skipped.
            for (int i = 0; i < names.length; i++) {
                if (names[i] != null && names[i].equals(groupName)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** Names of the texts in group groupNumber. */
    public String[] getAnnotationSegmentItems(int groupNumber) {
        List<String> l = new ArrayList<String>();
        for (ApSeg s : segs()) {
            // Segments without a name are left out even when in the group.
            if (s.groupNumber == groupNumber && s.name != null) {
                l.add(s.name);
            }
        }
        return l.toArray(new String[l.size()]);
    }

    /** The annotation key of the named text, or -1. */
    public int getAnnotationKey(String segName) {
        for (ApSeg s : segs()) {
            // The first segment in map order with that name decides the key.
            if (segName != null && segName.equals(s.name)) {
                return s.annotationKey;
            }
        }
        return -1;
    }

    // ---- drawing ----

    protected AnnotationDrawer createAnnotationDrawer() {
        return new AnnotationDrawer(this);
    }

    public void configure(XpAnnotationVc avc, JComponent jc) {
        if (config != null) {
            config.configAnnotation(avc, jc);
        }
    }

    public void paint(Graphics2D g, int w, int h, Color color) {
        // Boxes are cleared first so hit tests only ever see what this paint draws.
        boxes.clear();
        boxNames.clear();
        apStyle.build(null);
        // begin must run before the style draws, or texts from the previous paint would be laid
        // out again.
        drawer.begin();
        apStyle.draw(drawer);
        drawer.paint(g, w, h, color);
    }

    /** Collects the texts of a style and draws them in the regions of a port. */
    protected static class AnnotationDrawer implements ApStyle.Drawer {

        private final XpApdAnnotation annotation;
        /**
         * Each entry is text, location, appearance, annotation key and segment name, in that
         * order.
         */
        private final List<Object[]> texts = new ArrayList<Object[]>();

        public AnnotationDrawer(XpApdAnnotation annotation) {
            this.annotation = annotation;
        }

        void begin() {
            texts.clear();
        }

        public void draw(StringBuffer text, ApLocation location, ApAppearance appearance, int annotKey) {
            String name = null;
            // The loop does not stop at a match, so the last segment with this key names the text;
            // with no match the name stays null.
            for (ApSeg s : annotation.segs()) {
                name = (s.annotationKey == annotKey) ? s.name : name;
            }
            texts.add(new Object[] { text.toString(), location, appearance, annotKey, name });
        }

        void paint(Graphics2D g, int w, int h, Color defColor) {
            // One base font per paint, sized from the port by the shared policy; m is the margin
            // in pixels kept from the port's edges.
            Font base = getAnnotationPolicy().getAnnotationFont(w, h);
            int m = 4;
            // Only rows 0 to 8 are visited, so a text whose row lies outside that range is never
            // drawn.
            for (int region = 0; region <= 8; region++) {
                List<Object[]> lines = new ArrayList<Object[]>();
                for (Object[] t : texts) {
                    if (((ApLocation) t[1]).row == region) {
                        lines.add(t);
                    }
                }
                if (lines.isEmpty()) {
                    continue;
                }
                // Sorting by column, then slot, puts each column's texts next to each other in
                // slot order for the joining below.
                lines.sort((a, b) -> {
                    ApLocation la = (ApLocation) a[1], lb = (ApLocation) b[1];
                    return la.column != lb.column ? Integer.compare(la.column, lb.column) : Integer.compare(la.slot, lb.slot);
                });
                // join texts of one column into a line
                List<String> joined = new ArrayList<String>();
                List<Font> fonts = new ArrayList<Font>();
                List<Color> colors = new ArrayList<Color>();
                List<String[]> names = new ArrayList<String[]>();
                int lastCol = Integer.MIN_VALUE;
                for (Object[] t : lines) {
                    ApLocation l = (ApLocation) t[1];
                    ApAppearance a = (ApAppearance) t[2];
                    // A text in the same column as the previous one is appended after a space and
                    // its name added to that line's names; the line keeps the first text's font
                    // and colour. Example: slots 0 and 1 of column 2 holding "W:400" and "L:40"
                    // give the line "W:400 L:40".
                    if (l.column == lastCol && !joined.isEmpty()) {
                        joined.set(joined.size() - 1, joined.get(joined.size() - 1) + " " + t[0]);
                        String[] n = names.get(names.size() - 1);
                        n = java.util.Arrays.copyOf(n, n.length + 1);
                        n[n.length - 1] = (String) t[4];
                        names.set(names.size() - 1, n);
                        continue;
                    }
                    lastCol = l.column;
                    joined.add((String) t[0]);
                    names.add(new String[] { (String) t[4] });
                    // Each size step above 1 adds a quarter of the base size: base 12 with
                    // fontSize 3 gives 12 * 1.5 = 18; fontSize 1 or less keeps the base size.
                    float size = base.getSize2D() * (1f + 0.25f * Math.max(0, a.fontSize - 1));
                    fonts.add(base.deriveFont(a.fontStyle, size));
                    colors.add(color(a.color, defColor));
                }
                int lh = 0;
                // Every line of a region uses the tallest line's height, so lines sit evenly
                // spaced.
                for (Font f : fonts) {
                    lh = Math.max(lh, g.getFontMetrics(f).getHeight());
                }
                boolean bottom = region == 4 || region == 5 || region == 7;
                boolean middle = region == 2 || region == 6 || region == 8;
                // y0 is the top of the region's block. Example: h 400, line height 15, three lines
                // at the bottom gives 400 - 4 - 45 = 351; middle regions centre the block, top
                // regions start at the margin.
                int y0 = bottom ? h - m - lh * joined.size() : (middle ? (h - lh * joined.size()) / 2 : m);
                for (int i = 0; i < joined.size(); i++) {
                    g.setFont(fonts.get(i));
                    g.setColor(colors.get(i));
                    FontMetrics fm = g.getFontMetrics();
                    String s = joined.get(i);
                    int sw = fm.stringWidth(s);
                    int x;
                    // Left regions start at the margin, right regions end at the margin, and
                    // regions 0, 4 and 8 are centred horizontally.
                    if (region == 1 || region == 5 || region == 2) {
                        x = m;
                    } else if (region == 3 || region == 7 || region == 6) {
                        x = w - m - sw;
                    } else {
                        x = (w - sw) / 2;
                    }
                    // Adding the ascent turns the line's top into the baseline drawString expects.
                    int y = y0 + i * lh + fm.getAscent();
                    g.drawString(s, x, y);
                    // Each box spans the string's width and the shared line height from the line's
                    // top; boxNames gets one entry per box, keeping both lists the same length for
                    // insideAnnotation.
                    annotation.boxes.add(new Rectangle(x, y - fm.getAscent(), sw, lh));
                    annotation.boxNames.add(names.get(i));
                }
            }
        }

        private static Color color(String c, Color def) {
            // A null colour or white in any letter case takes the port's annotation colour, as
            // does a value Color.decode cannot parse.
            if (c == null || c.equalsIgnoreCase("#ffffff")) {
                return def;
            }
            try {
                return Color.decode(c);
            } catch (NumberFormatException e) {
                return def;
            }
        }
    }
}
