package com.garberex.dicom.scu.impl;

import com.garberex.dicom.scu.CStoreItemRequest;
import com.garberex.dicom.scu.MultiCStoreSCU;

/**
 * The multi C-STORE SCU that CStoreSCUFactory hands out for a list of items.
 */
public class BasicMultiCStoreSCU implements MultiCStoreSCU {

    public BasicMultiCStoreSCU(String host, int port, String calledAETitle, String localAETitle,
            CStoreItemRequest[] itemRequests) {
    }
}
