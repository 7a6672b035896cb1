package com.ge.med.terra.jami.j3d;

import com.ge.med.idc.XjChangeListener;
import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.jami.XpVisualComponent;

import java.awt.Color;
import java.awt.Graphics;
import java.util.EventObject;

/**
 * Draws the 3D cursor as a cross on a 3D port's picture where the cursor point projects.
 */
public class Cursor3DVc extends XpVisualComponent implements XjChangeListener {

    private static final int GAP = 6;
    private static final int ARM = 14;

    private Cursor3DModel model = null;
    private final T3DComponent image;
    private Color color = Color.GREEN;

    public Cursor3DVc(Cursor3DModel model, T3DComponent image) {
        this.image = image;
        setOpaque(false);
        // The component follows the model from the start.
        setCursorModel(model);
    }

    public Cursor3DModel getCursorModel() {
        return model;
    }

    /** Shares another cursor; the old one is no longer followed. */
    public void setCursorModel(Cursor3DModel m) {
        if (model != null) {
            model.removeChangeListener(this);
        }
        model = m;
        if (model != null) {
            model.addChangeListener(this);
        }
        repaint();
    }

    public void stateChanged(EventObject e) {
        repaint();
    }

    /** The cursor in this port's pixels. */
    public CPoint getDisplayPoint() {
        // Call only with a cursor model set.
        CPoint p = model.getPoint(null);
        return image.transform(p, (byte) 1);
    }

    /** Mouse events pass through to the port. */
    public boolean contains(int x, int y) {
        // Returning false lets every mouse event pass to the port below.
        return false;
    }

    protected void paintComponent(Graphics g) {
        // Nothing is drawn without a cursor, or before the port has a volume model.
        if (model == null || image.getReformatter().getVolumeModel() == null) {
            return;
        }
        CPoint p = getDisplayPoint();
        int x = (int) Math.round(p.x);
        int y = (int) Math.round(p.y);
        g.setColor(color);
        // Each arm spans GAP to GAP + ARM pixels from the centre, 6 to 20, leaving the point
        // itself uncovered.
        g.drawLine(x - GAP - ARM, y, x - GAP, y);
        g.drawLine(x + GAP, y, x + GAP + ARM, y);
        g.drawLine(x, y - GAP - ARM, x, y - GAP);
        g.drawLine(x, y + GAP, x, y + GAP + ARM);
    }
}
