package com.ge.med.cse.cvf.print;

import java.util.Locale;

import javax.print.attribute.Attribute;
import javax.print.attribute.PrintRequestAttribute;
import javax.print.attribute.TextSyntax;

/**
 * Print request attribute marking a filming of a whole series or text page series.
 */
public final class SeriesPrint extends TextSyntax implements PrintRequestAttribute {

    private static final long serialVersionUID = 1L;

    public SeriesPrint(String value, Locale locale) {
        super(value, locale);
    }

    /**
     * Its own category, so a request's attribute set holds at most one SeriesPrint. Adding another
     * replaces the first.
     */
    @Override
    public Class<? extends Attribute> getCategory() {
        return SeriesPrint.class;
    }

    @Override
    public String getName() {
        return "SeriesPrint";
    }
}
