package com.ge.med.StdAnno;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A group of annotation texts that is switched on and off together. A group may name child
 * groups, which are switched with it.
 */
public class ApGroup {

    private final ApStyle style_;
    private final String name_;
    private final int number_;
    private final List<String> children_ = new ArrayList<String>();
    private final Map<Integer, String> i18n_ = new HashMap<Integer, String>();

    /**
     * @param style the style the group belongs to.
     * @param name the group's name.
     * @param number the group's number (index into the style's groupOn and groupName).
     */
    public ApGroup(ApStyle style, String name, int number) {
        // Children are names that the style resolves when it switches groups; a name with no
        // registered group is ignored there.
        style_ = style;
        name_ = name;
        number_ = number;
    }

    public String getName() {
        return name_;
    }

    public int getNumber() {
        return number_;
    }

    public ApStyle getStyle() {
        return style_;
    }

    /**
     * Adds the group of the given name as a child.
     */
    public void addChild(String childName) {
        // Duplicates are kept; switching the same child twice has no further effect.
        children_.add(childName);
    }

    public List<String> getChildren() {
        // Returns the live list, so additions through it change what the style switches.
        return children_;
    }

    /**
     * Sets the group's display name in a language (index as ApStyle's language).
     */
    public void setI18n(int language, String text) {
        // A later text for the same language replaces the earlier one.
        i18n_.put(language, text);
    }

    /**
     * @return the display name in the language; the name when none is set or it is empty.
     */
    public String getI18n(int language) {
        String s = i18n_.get(language);
        // An empty text counts as unset, so the menu never shows a blank entry.
        return (s == null || s.isEmpty()) ? name_ : s;
    }
}
