package com.garberex.dicom.scu;

/**
 * Stores a list of items with C-STORE.
 */
public interface MultiCStoreSCU {
}
