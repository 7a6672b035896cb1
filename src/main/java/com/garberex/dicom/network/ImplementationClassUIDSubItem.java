/*
 * Carries the implementation class UID as a string; its value is the string's ISO 8859-1 bytes,
 * and SubItem's write method adds the type and length header.
 */
package com.garberex.dicom.network;

/**
 * Implementation class UID sub-item (0x52, PS 3.7 D.3.3.2).
 */
class ImplementationClassUIDSubItem extends SubItem {

    private final String implementationClassUID;

    ImplementationClassUIDSubItem(String implementationClassUID) {
        super(0x52);
        this.implementationClassUID = implementationClassUID;
    }

    String getImplementationClassUID() {
        return implementationClassUID;
    }

    byte[] getValue() {
        return bytes(implementationClassUID);
    }
}
