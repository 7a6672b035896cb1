package com.ge.med.terra.jami.filter;

import java.awt.image.RenderedImage;

/**
 * A named pixel operation run on an image before it is windowed and painted.
 */
public abstract class XpImageOp {

    private String imageOpName;

    protected XpImageOp(String imageOpName) {
        this.imageOpName = imageOpName;
    }

    /**
     * An operation without a name; toString then falls back to Object's.
     */
    protected XpImageOp() {
        this(null);
    }

    public String getImageOpName() {
        return imageOpName;
    }

    /**
     * Writes the operation's result for input into output; output has the size and type of input.
     */
    public abstract void execute(RenderedImage input, RenderedImage output);

    public String toString() {
        return imageOpName == null ? super.toString() : imageOpName;
    }
}
