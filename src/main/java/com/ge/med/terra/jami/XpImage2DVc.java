package com.ge.med.terra.jami;

import com.ge.med.terra.jami.capable.FrameOwner;
import com.ge.med.terra.jami.render.XpImage2DRenderer;
import com.ge.med.terra.jami.render.XpImageRenderAttributesOwner;
import com.ge.med.terra.jami.render.XpImageRenderAttributes;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.image.RenderedImage;

/**
 * The component that paints an image through a 2D renderer (named by the jami.render property
 * unless given) with the render attributes of its scene. Graphics (ROIs, markers, annotations)
 * are added to it as children and share its coordinate systems.
 */
public abstract class XpImage2DVc extends XpVisualComponent implements FrameOwner, XpImageRenderAttributesOwner {

    /**
     * This class is also the fallback when the named renderer cannot be created.
     */
    public static final String DEFAULT_RENDERER = "com.ge.med.terra.jami.render.XpPZWRenderer";

    private XpImage2DRenderer renderer;
    private String rendererName;
    private XpImage frame;
    private XpImageRenderAttributes attributes = new XpImageRenderAttributes();
    private final XpGeomUtils gu = new XpGeomUtils();

    protected XpImage2DVc(String renderType) {
        // The component is opaque, so Swing paints nothing behind it.
        setOpaque(true);
        setBackground(Color.BLACK);
        setRenderer(renderType);
    }

    protected XpImage2DVc() {
        this(null);
    }

    /** Creates the renderer of the given class (null: the jami.render property). */
    public final void setRenderer(String renderType) {
        String name = renderType;
        // An empty name is treated like null.
        if (name == null || name.length() == 0) {
            name = XpPropertiesManager.getProperty("jami.render", DEFAULT_RENDERER);
        }
        XpImage2DRenderer r = null;
        try {
            // The class needs a public no-argument constructor. Any failure, including a class of
            // the wrong type, falls back to the default.
            r = (XpImage2DRenderer) Class.forName(name).newInstance();
        } catch (Exception e) {
            XpLog.warning("Cannot create renderer " + name + ": " + e + "; using " + DEFAULT_RENDERER);
            name = DEFAULT_RENDERER;
            r = new com.ge.med.terra.jami.render.XpPZWRenderer();
        }
        // The old renderer is released before it is replaced.
        if (renderer != null) {
            renderer.dispose();
        }
        renderer = r;
        rendererName = name;
        // The new renderer gets the current attributes and image, so switching renderers keeps
        // what is shown.
        renderer.setImageRenderAttributes(attributes);
        if (frame != null) {
            renderer.setImage(frame);
        }
        repaint();
    }

    public final String getRendererName() {
        return rendererName;
    }

    public final XpImage2DRenderer getRenderer() {
        return renderer;
    }

    /** Shows img with the given attributes (the object is kept, not copied). */
    public void setFrame(XpImage img, XpImageRenderAttributes ira) {
        if (ira != null) {
            // A null ira keeps the current attributes. The given object is shared, so later edits
            // to it need refreshImageRenderAttributes.
            attributes = ira;
        }
        renderer.setImageRenderAttributes(attributes);
        // The same image is not sent again. Use refreshImage to reload pixels that changed in
        // place.
        if (img != frame) {
            frame = img;
            renderer.setImage(img);
        }
        repaint();
    }

    public XpImage getFrame() {
        return frame;
    }

    /** Images fused over the image (XpImageLayer). */
    public void setImageLayers(java.util.List layers) {
        // This is an identity check: a list edited in place does not trigger a repaint.
        if (layers != renderer.getImageLayers()) {
            renderer.setImageLayers(layers);
            repaint();
        }
    }

    /** The pixels being shown (after image operations are not applied), or null. */
    public RenderedImage getImage() {
        return frame == null ? null : frame.getPixelData();
    }

    public XpImageRenderAttributes getImageRenderAttributes() {
        return attributes;
    }

    public void setImageRenderAttributes(XpImageRenderAttributes ira) {
        setFrame(frame, ira);
    }

    /** Re-reads the render attributes after they were changed in place. */
    public void refreshImageRenderAttributes() {
        renderer.refreshImageRenderAttributes();
        repaint();
    }

    /** Reloads the image's pixels. */
    public void refreshImage() {
        renderer.refreshImage();
        repaint();
    }

    public XpImageOrientation getDisplayOrientation() {
        return renderer.getDisplayOrientation();
    }

    public void setFitToViewport(boolean fit) {
        renderer.setFitToViewport(fit);
        repaint();
    }

    public Object getInterpolationHint() {
        return renderer.getInterpolationHint();
    }

    public void setInterpolationHint(Object hint) {
        renderer.setInterpolationHint(hint);
        repaint();
    }

    /** The image pixel to display transform for the current size and attributes. */
    public AffineTransform getImageToDisplay() {
        AffineTransform at = new AffineTransform();
        RenderedImage ri = getImage();
        // Without an image the identity transform is returned.
        if (frame == null || ri == null) {
            return at;
        }
        Rectangle vp = new Rectangle(0, 0, getWidth(), getHeight());
        XpImageRenderAttributes ira = attributes;
        double px = frame.getPixelDimensionX();
        double py = frame.getPixelDimensionY();
        if (ira.getPresentationSizeMode() == XpImageRenderAttributes.TRUE_SIZE) {
            // The screen's dots per inch over mm per inch; 96 dpi gives about 3.78 dots per mm.
            double dpmm = Toolkit.getDefaultToolkit().getScreenResolution() / XpGeomUtils.MM_PER_INCH;
            gu.calcAffineTransform(vp, ira, ri.getWidth(), ri.getHeight(), renderer.getAzimuth(),
                                   renderer.getFitToViewport(), dpmm, px, py, at);
        } else {
            gu.calcAffineTransform(vp, ira, ri.getWidth(), ri.getHeight(), renderer.getAzimuth(),
                                   renderer.getFitToViewport(), px, py, at);
        }
        return at;
    }

    /** Transform from the given coordinate system to image pixels. */
    private CTransform toImage(byte cs) {
        // Each case returns the map from coordinate system cs to image pixels.
        CTransform t = new CTransform();
        switch (cs) {
            case 1:
                t.load(getImageToDisplay());
                return t.inverse();
            case 2:
            case 4: {
                XpSlice s = frame == null ? null : frame.getSlice();
                // Without a slice, patient coordinates are taken as image pixels.
                if (s == null) {
                    return t;
                }
                CTransform r2i = s.getImageToRasTransform().inverse();
                if (cs == 4) {
                    CTransform lps = new CTransform();
                    // LPS is RAS with x and y negated.
                    lps.m[0] = -1;
                    lps.m[5] = -1;
                    r2i.multiply(lps);
                }
                return r2i;
            }
            case 3: {
                RenderedImage ri = getImage();
                // A normalized coordinate of 0.5 in a 512-wide image is pixel 256. Without an
                // image the scale is 1.
                t.m[0] = ri == null ? 1 : ri.getWidth();
                t.m[5] = ri == null ? 1 : ri.getHeight();
                return t;
            }
            default:
                // Image pixel (0), voxel (5) and unknown codes use the identity.
                return t;
        }
    }

    /**
     * Coordinate systems: 0 image pixel, 1 display, 2 patient RAS, 3 normalized image (0..1),
     * 4 patient LPS, 5 voxel (the image pixel for a 2D image).
     */
    public CTransform getTransform(byte from, byte to) {
        CTransform a = toImage(from);
        // The transform goes from the source system to image pixels, then from image pixels to the
        // target system.
        CTransform b = toImage(to).inverse();
        return a.leftMultiply(b, new CTransform());
    }

    protected void paintComponent(Graphics g) {
        renderer.paint(g, this);
    }

    public void dispose() {
        renderer.dispose();
    }
}
