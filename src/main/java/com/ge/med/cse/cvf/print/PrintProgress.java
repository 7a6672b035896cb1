package com.ge.med.cse.cvf.print;

import javax.print.attribute.Attribute;
import javax.print.attribute.IntegerSyntax;
import javax.print.attribute.PrintJobAttribute;

/**
 * Print job attribute holding the number (from 1) of the page last printed. A job carries it
 * while printing is in progress.
 */
public final class PrintProgress extends IntegerSyntax implements PrintJobAttribute {

    private static final long serialVersionUID = 1L;

    public PrintProgress(int page) {
        // Accepts 0 to Integer.MAX_VALUE. IntegerSyntax throws IllegalArgumentException for a
        // negative page.
        super(page, 0, Integer.MAX_VALUE);
    }

    @Override
    public Class<? extends Attribute> getCategory() {
        return PrintProgress.class;
    }

    @Override
    public String getName() {
        return "print-progress";
    }
}
