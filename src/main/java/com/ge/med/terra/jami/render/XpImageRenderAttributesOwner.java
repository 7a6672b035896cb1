package com.ge.med.terra.jami.render;

/**
 * Something whose images are painted with render attributes that can be read and replaced.
 */
public interface XpImageRenderAttributesOwner {

    XpImageRenderAttributes getImageRenderAttributes();

    /**
     * Replaces the attributes used for the next paint of the owner's images.
     */
    void setImageRenderAttributes(XpImageRenderAttributes attr);
}
