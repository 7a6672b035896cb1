package com.ge.med.terra.jami;

/**
 * The Swing image component of a medical image view.
 */
public class JImage2DVc extends XpImage2DVc {

    /**
     * renderType goes to XpImage2DVc unchanged; the no-argument constructor uses its default.
     */
    public JImage2DVc(String renderType) {
        super(renderType);
    }

    public JImage2DVc() {
        super();
    }
}
