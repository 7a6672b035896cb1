package com.ge.med.terra.jami;

/**
 * A composite port for a set of images laid out in a grid.
 */
public class XpMultiImageViewport extends XpCompositePort {

    public XpMultiImageViewport(String renderType) {
        // A null render type is passed on as is; the no-argument form uses the superclass default.
        super(renderType);
    }

    public XpMultiImageViewport() {
        super();
    }
}
