package com.ge.med.cse.cvf.print;

import java.util.Locale;

import javax.print.attribute.Attribute;
import javax.print.attribute.PrintRequestAttribute;
import javax.print.attribute.TextSyntax;

/**
 * Print request attribute marking a filming started by dragging a port onto the film button.
 */
public final class DndPrint extends TextSyntax implements PrintRequestAttribute {

    private static final long serialVersionUID = 1L;

    public DndPrint(String value, Locale locale) {
        super(value, locale);
    }

    /**
     * Its own category, so a request's attribute set holds at most one DndPrint. Adding another
     * replaces the first.
     */
    @Override
    public Class<? extends Attribute> getCategory() {
        return DndPrint.class;
    }

    @Override
    public String getName() {
        return "DndPrint";
    }
}
