package com.ge.med.terra.jami.annotation;

import com.ge.med.terra.jami.XpAnnotationVc;
import com.ge.med.terra.jami.XpDicomObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JComponent;

/**
 * The text annotation of one image: named items (each on or off) in named groups, values set as
 * properties by the viewer (window, zoom, frame number, ...), and the boxes last drawn.
 */
public abstract class XpAnnotationModel {

    /**
     * One policy shared by every model.
     */
    private static XpAnnotationPolicy policy = new XpAnnotationPolicy();

    protected XpDicomObject dobj;
    protected final Properties props = new Properties();
    protected final Map<String, Boolean> itemStates = new LinkedHashMap<String, Boolean>();
    protected final Map<String, String[]> groups = new LinkedHashMap<String, String[]>();
    protected String activeGroup = null;
    /** Boxes drawn by the last paint, in display pixels. */
    protected final List<Rectangle> boxes = new ArrayList<Rectangle>();
    /** Names of the texts joined in each box drawn (as many as boxes; null for an unnamed text). */
    protected final List<String[]> boxNames = new ArrayList<String[]>();

    protected XpAnnotationModel(XpDicomObject dobj) {
        this.dobj = dobj;
    }

    public static XpAnnotationPolicy getAnnotationPolicy() {
        return policy;
    }

    public XpDicomObject getDicomObject() {
        return dobj;
    }

    public void setProperty(String key, String value) {
        // Properties rejects null values, so null removes the key.
        if (value == null) {
            props.remove(key);
        } else {
            props.setProperty(key, value);
        }
    }

    public void setProperty(String key, double value) {
        setProperty(key, Double.toString(value));
    }

    public void setProperty(String key, int value) {
        setProperty(key, Integer.toString(value));
    }

    public String getProperty(String key) {
        return props.getProperty(key);
    }

    /** Declares an item; new items are on. */
    protected void addItem(String group, String item) {
        // An item has one state across all groups; declaring it again keeps its current state.
        if (!itemStates.containsKey(item)) {
            itemStates.put(item, Boolean.TRUE);
        }
        String[] g = groups.get(group);
        if (g == null) {
            groups.put(group, new String[] { item });
        } else {
            // Duplicates in a group are not filtered; each call appends.
            String[] n = new String[g.length + 1];
            System.arraycopy(g, 0, n, 0, g.length);
            n[g.length] = item;
            groups.put(group, n);
        }
    }

    public String[] getAnnotationGroups() {
        return groups.keySet().toArray(new String[0]);
    }

    public String[] getAnnotationItems() {
        return itemStates.keySet().toArray(new String[0]);
    }

    public String[] getAnnotationItems(String group) {
        String[] g = groups.get(group);
        return g == null ? new String[0] : g.clone();
    }

    /** Turns all items of the group on or off; the group becomes the active one when on. */
    public void setAnnotationGroup(String group, boolean on) {
        String[] g = groups.get(group);
        // Unknown groups are ignored and leave the active group unchanged.
        if (g == null) {
            return;
        }
        for (String item : g) {
            itemStates.put(item, Boolean.valueOf(on));
        }
        // Turning a group off keeps it as the active group.
        if (on) {
            activeGroup = group;
        }
    }

    public String getAnnotationGroup() {
        return activeGroup;
    }

    /** Turns the items on or off; unknown items are remembered too. */
    public void setAnnotationItems(String[] items, boolean on) {
        if (items == null) {
            return;
        }
        for (String item : items) {
            // Unknown items get a state too, which a later addItem keeps.
            itemStates.put(item, Boolean.valueOf(on));
        }
    }

    public boolean queryAnnotationItem(String item) {
        Boolean b = itemStates.get(item);
        // Items never declared or set read as off.
        return b != null && b.booleanValue();
    }

    public Map<String, Boolean> getAnnotationItemStates() {
        // A copy in declaration order.
        return new LinkedHashMap<String, Boolean>(itemStates);
    }

    /** Index of the last drawn box holding (x, y), or -1. */
    public int insideAnnotation(int x, int y) {
        // Boxes come from the last paint only; before any paint, or after dispose, nothing
        // matches. The first box wins.
        for (int i = 0; i < boxes.size(); i++) {
            if (boxes.get(i).contains(x, y)) {
                return i;
            }
        }
        return -1;
    }

    /** True when (x, y) lies in a last drawn box showing the named text item (or one of "name,name"). */
    public boolean insideAnnotation(String item, int x, int y) {
        // item is split at commas and must not be null; a box matches when any of its names equals
        // any listed one, e.g. "a,b" matches a box named {"b", "c"}. Unnamed texts never match.
        for (int i = 0; i < boxes.size() && i < boxNames.size(); i++) {
            if (!java.util.Collections.disjoint(java.util.Arrays.asList(boxNames.get(i)), java.util.Arrays.asList(item.split(",")))
                    && boxes.get(i).contains(x, y)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before each paint with the annotation layer and the medical image view it covers,
     * to update values shown (window, zoom, ...). Nothing here.
     */
    public void configure(XpAnnotationVc avc, JComponent jc) {
    }

    /** Draws the annotation over a port of w x h pixels. */
    public abstract void paint(Graphics2D g, int w, int h, Color color);

    public void dispose() {
        boxes.clear();
        boxNames.clear();
        // getDicomObject gives null afterwards.
        dobj = null;
    }
}
