package com.ge.med.terra.jami.image;

import com.ge.med.terra.jami.CTransform;
import com.ge.med.terra.jami.render.XpImageRenderAttributes;

import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.List;

/**
 * State of a 2D renderer: render attributes, image size, image layers and the image to display
 * transform (as AffineTransform and as CTransform).
 */
public class XpImage2DModel {

    public XpImageRenderAttributes attributes = new XpImageRenderAttributes();
    public int width = 0;
    public int height = 0;
    public List imgLayers = new ArrayList();
    /**
     * tx and transform are two forms of one image to display mapping; a writer changing one has to
     * change the other.
     */
    public AffineTransform tx = new AffineTransform();
    public CTransform transform = new CTransform();
}
