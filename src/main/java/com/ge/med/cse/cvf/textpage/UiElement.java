package com.ge.med.cse.cvf.textpage;

import com.ge.med.terra.tap.dm.DMTag;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * One item of a text page definition: a header label or a table column, shown for the listed
 * modalities. Its value is either a DICOM tag of the row object or the result of a formatter
 * class; a group item joins the values of its child items.
 */
public class UiElement {

    /** resource key of the label */
    public String strName;

    /** formatter class name, or "null" to show the tag value */
    public String strFormatter = "null";

    /** "true" when the item is shown even without a value */
    public String strIsMandatory = "false";

    private DMTag tag;
    private String[] modality;
    private final ArrayList<UiElement> children = new ArrayList<UiElement>();

    public UiElement(String name, DMTag tag, String formatter, String mandatory, String[] modality) {
        this.strName = name;
        this.tag = tag;
        // A null or empty formatter is stored as the text "null", the same as the parser's default
        // for an absent attribute.
        this.strFormatter = (formatter == null || formatter.length() == 0) ? "null" : formatter;
        this.strIsMandatory = (mandatory == null) ? "false" : mandatory;
        // The array is copied, so later changes to the caller's array do not change the item.
        // getModality also returns a copy.
        this.modality = (modality == null) ? null : Arrays.copyOf(modality, modality.length);
    }

    public String getName() {
        return strName;
    }

    public String getFormatter() {
        return strFormatter;
    }

    /** @return the tag shown, or null when the item uses a formatter */
    public DMTag getTag() {
        return tag;
    }

    /** @return the modalities the item is shown for */
    public String[] getModality() {
        return (modality == null) ? null : Arrays.copyOf(modality, modality.length);
    }

    /**
     * @return true when the item is shown for the modality
     */
    public boolean isSupportedModality(String mod) {
        // A null modality list matches no modality. The parser always passes a list.
        if (modality == null || mod == null) {
            return false;
        }
        for (String m : modality) {
            // Compared ignoring case, so "ct" matches "CT".
            if (m.equalsIgnoreCase(mod)) {
                return true;
            }
        }
        return false;
    }

    /** @return the child items of a group (empty for a plain item) */
    public ArrayList<UiElement> getUiElements() {
        // This is the item's own list, not a copy. Changes made through it change the group.
        return children;
    }

    void addUiElement(UiElement child) {
        children.add(child);
    }
}
