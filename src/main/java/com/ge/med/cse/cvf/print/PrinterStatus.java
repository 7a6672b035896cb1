package com.ge.med.cse.cvf.print;

import javax.print.attribute.Attribute;
import javax.print.attribute.PrintServiceAttribute;

/**
 * Print service attribute telling whether the film printer is up and accepting jobs.
 */
public final class PrinterStatus implements PrintServiceAttribute {

    private static final long serialVersionUID = 1L;

    /** true when the printer accepts jobs */
    private final boolean value;

    public PrinterStatus(boolean running) {
        this.value = running;
    }

    /**
     * @return true when the printer is running
     */
    public boolean getValue() {
        return value;
    }

    @Override
    public Class<? extends Attribute> getCategory() {
        // Its own category, so a service reports one status at a time. equals and hashCode look
        // only at the flag, so any two "running" values are equal.
        return PrinterStatus.class;
    }

    @Override
    public String getName() {
        return "printer-status";
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof PrinterStatus) && ((PrinterStatus) o).value == value;
    }

    @Override
    public int hashCode() {
        return value ? 1 : 0;
    }

    @Override
    public String toString() {
        return value ? "running" : "stopped";
    }
}
