package com.garberex.dicom.network;

/**
 * User identity negotiation request sub-item (0x58, PS 3.7 D.3.3.7.1). The request is kept as
 * the sub-item's value: user identity type, positive response requested, the primary field and
 * the secondary field, each field with its two byte length.
 */
class UserIdentityNegotiationRequestSubItem extends SubItem {

    private final byte[] userIdentityNegotiationRequest;

    UserIdentityNegotiationRequestSubItem(byte[] userIdentityNegotiationRequest) {
        super(0x58);
        this.userIdentityNegotiationRequest = userIdentityNegotiationRequest;
    }

    byte[] getUserIdentityNegotiationRequest() {
        return userIdentityNegotiationRequest;
    }

    /**
     * Returns the stored array itself; a null request makes getLength and write throw
     * NullPointerException.
     */
    byte[] getValue() {
        return userIdentityNegotiationRequest;
    }
}
