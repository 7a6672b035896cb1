package com.ge.med.cse.cvf.print;

import java.util.Locale;

import javax.print.attribute.Attribute;
import javax.print.attribute.PrintRequestAttribute;
import javax.print.attribute.TextSyntax;

/**
 * Print request attribute marking a filming that fills the last sheet even when it is not full.
 */
public final class ForcePrint extends TextSyntax implements PrintRequestAttribute {

    private static final long serialVersionUID = 1L;

    public ForcePrint(String value, Locale locale) {
        super(value, locale);
    }

    /**
     * Its own category, so a request's attribute set holds at most one ForcePrint. Adding another
     * replaces the first.
     */
    @Override
    public Class<? extends Attribute> getCategory() {
        return ForcePrint.class;
    }

    @Override
    public String getName() {
        return "ForcePrint";
    }
}
