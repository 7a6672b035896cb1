package com.garberex.dicom.scu.impl;

import com.garberex.dicom.DicomObject;
import com.garberex.dicom.Jdt;
import com.garberex.dicom.SOPClass;
import com.garberex.dicom.SOPClassUID;
import com.garberex.dicom.TransferSyntax;
import com.garberex.dicom.TransferSyntaxUID;
import com.garberex.dicom.network.Command;
import com.garberex.dicom.scu.CStoreItemRequest;
import com.garberex.dicom.scu.CStoreSCU;
import com.garberex.dicom.scu.CStoreSCUFactory;
import com.garberex.dicom.scu.MultiCStoreSCU;
import com.garberex.dicom.scu.Status;
import com.garberex.log.JdtLogger;

/**
 * Stores the items one by one, each over its own association with the SOP class and transfer
 * syntax of the item. Response status 0 is success, 0xB000-0xBFFF a warning, anything else a
 * failure; an exception marks the item EXCEPTION and the next item is tried.
 */
public class BasicMultiCStoreSCU implements MultiCStoreSCU {

    private static final JdtLogger log = Jdt.getJdtLoggerFactory().getJdtLogger(BasicMultiCStoreSCU.class);

    private final String host;

    private final int port;

    private final String calledAETitle;

    private final String localAETitle;

    private final CStoreItemRequest[] itemRequests;

    public BasicMultiCStoreSCU(String host, int port, String calledAETitle, String localAETitle,
            CStoreItemRequest[] itemRequests) {
        this.host = host;
        this.port = port;
        this.calledAETitle = calledAETitle;
        this.localAETitle = localAETitle;
        this.itemRequests = itemRequests;
    }

    public CStoreItemRequest[] getItemRequests() {
        return itemRequests;
    }

    public void execute() {
        for (CStoreItemRequest item : itemRequests) {
            if (item.getStatus() != Status.PENDING)
                continue;
            try {
                SOPClassUID sopClass = SOPClass.getUIDEntry(item.getSopClass());
                TransferSyntaxUID ts = TransferSyntax.getUIDEntry(item.getTransferSyntax());
                DicomObject dataset = item.readDicomObject();
                CStoreSCU scu = CStoreSCUFactory.createCStoreSCU(host, port, localAETitle, calledAETitle, sopClass, ts);
                Command response = scu.cstore(dataset, Command.MEDIUM_PRIORITY);
                CStoreSCUFactory.release(scu.getAssociationIO());
                int status = response.getStatus();
                if (status == 0)
                    item.setStatus(Status.SUCCESS);
                else if ((status & 0xf000) == 0xb000)
                    item.setStatus(Status.WARNING);
                else
                    item.setStatus(Status.FAILURE);
            } catch (Exception ex) {
                log.error("C-STORE of " + item.getName() + " failed", ex);
                item.setStatus(Status.EXCEPTION);
                item.setThrowable(ex);
            }
        }
    }
}
