package com.ge.med.terra.xpv.cuiPanels;

/**
 * Names one transaction in the log: passed as the {0} parameter of log records, it prints its
 * name, e.g. "TID=CreateCinePanel", so the begin and end records of a transaction can be matched.
 */
public class TransactionLogName {

    private final String name_;

    public TransactionLogName(String name) {
        // The name is printed unchanged, so it must carry the "TID=" prefix itself.
        name_ = name;
    }

    public String toString() {
        return name_;
    }
}
