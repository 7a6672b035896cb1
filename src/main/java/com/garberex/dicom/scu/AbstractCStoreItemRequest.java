/*
 * Holds the identifying strings of one object to store, fixed at construction, together with a
 * status and a throwable that callers update while storing goes on. The status starts as PENDING,
 * and toString shows the name and the current status.
 */
package com.garberex.dicom.scu;

/**
 * The state common to all C-STORE item requests.
 */
public abstract class AbstractCStoreItemRequest implements CStoreItemRequest {

    protected String sopClass;

    protected String sopInstanceUID;

    protected String transferSyntax;

    protected String name;

    /**
     * Nothing ties the status to the throwable; setting one leaves the other as it was.
     */
    private Status status = PENDING;

    private Throwable throwable;

    protected AbstractCStoreItemRequest(String sopClass, String sopInstanceUID, String transferSyntax, String name) {
        this.sopClass = sopClass;
        this.sopInstanceUID = sopInstanceUID;
        this.transferSyntax = transferSyntax;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getSopClass() {
        return sopClass;
    }

    public String getSopInstanceUID() {
        return sopInstanceUID;
    }

    public String getTransferSyntax() {
        return transferSyntax;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }

    public String toString() {
        return name + " [" + status + "]";
    }
}
