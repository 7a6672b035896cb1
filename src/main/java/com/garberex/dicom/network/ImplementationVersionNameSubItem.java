/*
 * Carries the implementation version name as a string; its value is the string's ISO 8859-1 bytes,
 * and SubItem's write method adds the type and length header.
 */
package com.garberex.dicom.network;

/**
 * Implementation version name sub-item (0x55, PS 3.7 D.3.3.2).
 */
class ImplementationVersionNameSubItem extends SubItem {

    private final String implementationVersionName;

    ImplementationVersionNameSubItem(String implementationVersionName) {
        super(0x55);
        this.implementationVersionName = implementationVersionName;
    }

    String getImplementationVersionName() {
        return implementationVersionName;
    }

    byte[] getValue() {
        return bytes(implementationVersionName);
    }
}
