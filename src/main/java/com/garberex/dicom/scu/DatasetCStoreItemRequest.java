package com.garberex.dicom.scu;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.Offsets;
import com.garberex.dicom.TransferSyntax;

import java.io.IOException;

/**
 * De C-Store Item request. Bevat de info over de request en levert de data in
 * de vorm van een dicomobject.
 *  
 */

public class DatasetCStoreItemRequest extends AbstractCStoreItemRequest {
    private DicomObject dicomObject;

    // -2: nog niet berekend, -1: berekening mislukt
    private long size_ = -2;

    private boolean initialized = false;

    /**
     * Constructor for DatasetCStoreItemRequest.
     */
    public DatasetCStoreItemRequest(DicomObject dicomObject) {
        // The SOP class, instance UID, transfer syntax and name are null until checkInitialized
        // fills them from the meta information.
        super(null, null, null, null);
        this.dicomObject = dicomObject;
    }

    public DicomObject getDataset() {
        return dicomObject;
    }

    public long getSize() {
        if (size_ == -2) {
            try {
                // The size depends on the transfer syntax from the meta information. If that is
                // missing, the lookup fails and the size becomes -1.
                size_ = new Offsets(dicomObject).calculateSize(true,
                        TransferSyntax.getUIDEntry(
                                getTranferSyntax()).getConstant(), true);
            } catch (Exception ex) {
                size_ = -1;
            }
        }

        return size_;
    }

    /**
     * Geeft het meegegeven dicomobject terug.
     * 
     * @see com.garberex.dicom.scu.AbstractCStoreItemRequest#readDicomObject()
     */
    public DicomObject readDicomObject() throws DicomException, IOException {
        // The same object is returned each time, not a copy, so changes made by the caller are
        // what gets sent.
        return dicomObject;
    }

    /**
     * Leest eenmalig de gegevens uit de file meta information
     * (29 = sop class uid, 30 = sop instance uid, 31 = transfer syntax uid).
     */
    private void checkInitialized() {
        // This runs only once. A failure is recorded as status EXCEPTION and is not retried on
        // later calls.
        if (initialized) return;
        try {
            DicomObject fileMetaInfo = dicomObject.getFileMetaInformation();

            if (fileMetaInfo == null) {
                throw new DicomException("not a dicom part 10 file");
            }

            if (fileMetaInfo.getSize(31) <= 0) {
                throw new DicomException(
                        "Transfer Syntax missing in file meta information");
            }
            transferSyntax = fileMetaInfo.getString(31, 0);

            if (fileMetaInfo.getSize(29) <= 0) {
                throw new DicomException(
                        "SOP Class UID missing in file meta information");
            }
            sopClass = fileMetaInfo.getString(29, 0);

            if (fileMetaInfo.getSize(30) <= 0) {
                throw new DicomException(
                        "SOP Instance UID missing in file meta information");
            }
            sopInstanceUID = fileMetaInfo
                    .getString(30, 0);

            // gebruik sopinstance uid als name
            name = sopInstanceUID;
        } catch (DicomException e) {
            // Fields read before the failing check keep their values; the fields after it stay
            // null.
            this.setStatus(EXCEPTION);
            this.setThrowable(e);
        } finally {
            // This is set in finally so a failure does not cause the parsing to be retried.
            initialized = true;
        }
    }

    public String getName() {
        checkInitialized();

        return super.getName();
    }

    public String getSopClass() {
        checkInitialized();

        return super.getSopClass();
    }

    public String getSopInstanceUID() {
        checkInitialized();

        return super.getSopInstanceUID();
    }

    public Status getStatus() {
        checkInitialized();

        return super.getStatus();
    }

    public Throwable getThrowable() {
        checkInitialized();

        return super.getThrowable();
    }

    /**
     * The name lacks the s in Transfer, so this does not override getTransferSyntax. That
     * method is overridden separately below.
     */
    public String getTranferSyntax() {
        checkInitialized();

        return super.getTransferSyntax();
    }

    public String getTransferSyntax() {
        checkInitialized();

        return super.getTransferSyntax();
    }
}
