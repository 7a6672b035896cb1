package com.ge.med.terra.jami;

import com.ge.med.terra.jami.capable.CTransformCapable;

import java.awt.Component;
import java.awt.geom.Point2D;

import javax.swing.JComponent;

/**
 * Base of everything drawn on a port: a transparent component laid over the image that can map
 * points between the coordinate systems of the image it sits on (0 image pixel, 1 display,
 * 2 patient RAS, 3 normalized image 0..1, 4 patient LPS, 5 voxel).
 */
public class XpVisualComponent extends JComponent implements CTransformCapable, Cloneable {

    public XpVisualComponent() {
        // Transparent so the image beneath shows through.
        setOpaque(false);
    }

    /** The nearest ancestor of c (or c itself) that is an instance of cls, else null. */
    public static Component findParentByClass(Component c, Class cls) {
        // c itself counts, and a null c gives null.
        Component p = c;
        while (p != null) {
            if (cls.isInstance(p)) {
                return p;
            }
            p = p.getParent();
        }
        return null;
    }

    /** The image component this component draws on (itself when it is one). */
    public XpImage2DVc getImage2DVc() {
        return (XpImage2DVc) findParentByClass(this, XpImage2DVc.class);
    }

    /** The image under this component, or null. */
    public XpImage getFrame() {
        XpImage2DVc ivc = getImage2DVc();
        return ivc == null ? null : ivc.getFrame();
    }

    /** The transform from coordinate system from to coordinate system to (identity off an image). */
    public CTransform getTransform(byte from, byte to) {
        XpImage2DVc ivc = getImage2DVc();
        // Without the ivc == this check, an image component using this method would call itself
        // endlessly.
        if (ivc == null || ivc == this) {
            return new CTransform();
        }
        return ivc.getTransform(from, to);
    }

    /** Maps src into coordinate system cs, writing dst. */
    public void transform(CPoint src, CPoint dst, byte cs) {
        // In the same system the point is copied without building a transform.
        if (src.csystem == cs) {
            dst.setPoint(src);
            return;
        }
        getTransform(src.csystem, cs).transform(src, dst);
        // Set explicitly so dst always reports cs afterwards.
        dst.csystem = cs;
    }

    /** src mapped into coordinate system cs, as a new point. */
    public CPoint transform(CPoint src, byte cs) {
        CPoint dst = new CPoint(cs);
        transform(src, dst, cs);
        return dst;
    }

    /** Display point to image pixel point. */
    public void transformDisplayToImage(Point2D display, Point2D image) {
        CPoint p = new CPoint(display.getX(), display.getY(), 0.0, (byte) 1);
        CPoint r = transform(p, (byte) 0);
        image.setLocation(r.x, r.y);
    }

    /** Image pixel point to display point. */
    public void transformImageToDisplay(Point2D image, Point2D display) {
        CPoint p = new CPoint(image.getX(), image.getY(), 0.0, (byte) 0);
        CPoint r = transform(p, (byte) 1);
        display.setLocation(r.x, r.y);
    }

    /** Children fill this component, unless a subclass set a layout of its own. */
    public void doLayout() {
        // Without a layout each child gets the full bounds on every layout pass.
        if (getLayout() != null) {
            super.doLayout();
            return;
        }
        int n = getComponentCount();
        for (int i = 0; i < n; i++) {
            getComponent(i).setBounds(0, 0, getWidth(), getHeight());
        }
    }

    public Object clone() {
        try {
            // Needs a public no-argument constructor, otherwise clone gives null; only the bounds
            // carry over.
            XpVisualComponent c = (XpVisualComponent) getClass().newInstance();
            c.setBounds(getBounds());
            return c;
        } catch (Exception e) {
            return null;
        }
    }
}
