package com.ge.med.terra.jami;

import com.ge.med.terra.jami.annotation.XpAnnotationModel;
import com.ge.med.terra.jami.capable.FrameOwner;
import com.ge.med.terra.jami.render.XpImageRenderAttributesOwner;
import com.ge.med.terra.jami.render.XpImageRenderAttributes;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

/**
 * The layer over an image that draws its text annotation. It takes the mouse except where a
 * graphic on the image (one that listens to the mouse) is hit.
 */
public class XpAnnotationVc extends XpVisualComponent implements FrameOwner, XpImageRenderAttributesOwner {

    private final XpMedicalImage2DVc owner;
    private boolean annotationVisible = true;

    public XpAnnotationVc(XpMedicalImage2DVc owner) {
        this.owner = owner;
        setForeground(Color.WHITE);
    }

    public XpAnnotationModel getAnnotationModel() {
        return owner.getAnnotationModel();
    }

    public XpImage2DVc getImage2DVc() {
        return owner.getImageVc();
    }

    public XpImageRenderAttributes getImageRenderAttributes() {
        return owner.getImageRenderAttributes();
    }

    public void setImageRenderAttributes(XpImageRenderAttributes ira) {
        owner.getImageVc().setImageRenderAttributes(ira);
    }

    public void setAnnotationVisible(boolean b) {
        annotationVisible = b;
        repaint();
    }

    public boolean isAnnotationVisible() {
        return annotationVisible;
    }

    /**
     * Reports false over a visible child of the image view that has mouse listeners, so the mouse
     * reaches that graphic instead of this layer.
     */
    public boolean contains(int x, int y) {
        if (!super.contains(x, y)) {
            return false;
        }
        XpImage2DVc ivc = owner.getImageVc();
        for (int i = 0; i < ivc.getComponentCount(); i++) {
            Component c = ivc.getComponent(i);
            if (c.isVisible() && c.getMouseListeners().length > 0) {
                // Moves the point from this layer into the child's coordinates through their
                // common parent, e.g. x 50, layer at 0, image view at 10 and child at 30 gives 10.
                int cx = x + getX() - ivc.getX() - c.getX();
                int cy = y + getY() - ivc.getY() - c.getY();
                if (c.contains(cx, cy)) {
                    return false;
                }
            }
        }
        return true;
    }

    protected void paintComponent(Graphics g) {
        if (!annotationVisible) {
            return;
        }
        XpAnnotationModel am = getAnnotationModel();
        if (am == null) {
            return;
        }
        // Configured on every paint, so the model reflects the owner as it is now.
        am.configure(this, owner);
        XpImageRenderAttributes ira = owner.getImageRenderAttributes();
        // XpApdAnnotation models never receive the window and zoom properties.
        if (ira != null && !(am instanceof com.ge.med.terra.jami.annotation.XpApdAnnotation)) {
            am.setProperty("windowWidth", ira.getWindowWidth());
            am.setProperty("windowLevel", ira.getWindowLevel());
            am.setProperty("zoomFactor", ira.getZoom());
        }
        // The hint is set on a copy of the Graphics, so it does not carry over to the caller; the
        // copy is disposed after painting.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        am.paint(g2, getWidth(), getHeight(), getForeground());
        g2.dispose();
    }
}
