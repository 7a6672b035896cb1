package com.ge.med.cse.cvf.print;

import java.util.Locale;

import javax.print.attribute.Attribute;
import javax.print.attribute.PrintRequestAttribute;
import javax.print.attribute.TextSyntax;

/**
 * Print request attribute marking a filming of the images from the middle of a range (F3).
 */
public final class MIDPrint extends TextSyntax implements PrintRequestAttribute {

    private static final long serialVersionUID = 1L;

    public MIDPrint(String value, Locale locale) {
        super(value, locale);
    }

    /**
     * Its own category, so a request's attribute set holds at most one MIDPrint. Adding another
     * replaces the first.
     */
    @Override
    public Class<? extends Attribute> getCategory() {
        return MIDPrint.class;
    }

    @Override
    public String getName() {
        return "MIDPrint";
    }
}
