package com.garberex.dicom.network;

/**
 * An A-ASSOCIATE reject (PS 3.8 9.3.4): result (1 permanent, 2 transient), source (1 service
 * user, 2 service provider ACSE, 3 service provider presentation) and reason.
 */
public class Reject implements Pdu, ULServiceMessage {

    /**
     * Stored as given; the values are not checked against the ranges in the class comment.
     */
    private final int result;

    private final int source;

    private final int reason;

    public Reject(int result, int source, int reason) {
        this.result = result;
        this.source = source;
        this.reason = reason;
    }

    public int getType() {
        return 3;
    }

    public int getMessageType() {
        return 1003;
    }

    public int getResult() {
        return result;
    }

    public int getSource() {
        return source;
    }

    public int getReason() {
        return reason;
    }

    /**
     * Prints the raw codes, not what they mean.
     */
    public String toString() {
        return "A-ASSOCIATE-RJ result=" + result + " source=" + source + " reason=" + reason;
    }
}
