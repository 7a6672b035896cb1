/*
 * Value object for a film layout of rows by columns, with both counts kept at 1 or more. Two
 * formats are equal when both counts match, and they print as "3x4".
 */
package com.ge.med.cse.cvf.print;

import javax.print.attribute.Attribute;
import javax.print.attribute.DocAttribute;
import javax.print.attribute.PrintRequestAttribute;

/**
 * Print request attribute giving the film format as rows by columns of images on a sheet.
 */
public final class PrintRowColFormat implements PrintRequestAttribute, DocAttribute {

    private static final long serialVersionUID = 1L;

    private final int rows;
    private final int cols;

    /**
     * Values below 1 are taken as 1.
     */
    public PrintRowColFormat(int rows, int cols) {
        // Math.max clamps zero or negative counts, so (0, 4) becomes 1x4.
        this.rows = Math.max(1, rows);
        this.cols = Math.max(1, cols);
    }

    public int getRows() {
        return rows;
    }

    public int getCols() {
        return cols;
    }

    /**
     * The class itself is the category, so an attribute set keyed by category holds at most one
     * film format.
     */
    @Override
    public Class<? extends Attribute> getCategory() {
        return PrintRowColFormat.class;
    }

    @Override
    public String getName() {
        return "print-row-col-format";
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof PrintRowColFormat) && ((PrintRowColFormat) o).rows == rows
                && ((PrintRowColFormat) o).cols == cols;
    }

    @Override
    public int hashCode() {
        // Weighting rows by 31 keeps 2x1 (hash 63) apart from 1x2 (hash 33).
        return rows * 31 + cols;
    }

    @Override
    public String toString() {
        return rows + "x" + cols;
    }
}
