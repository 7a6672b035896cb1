package com.ge.med.cse.cvf.j3d.vav.ui;

import com.ge.med.cse.cvf.j3d.vav.VavRotateBatchModel;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

/**
 * The 3D rotation batch on its target port: the image planes through the centre and a mark of
 * the turning direction.
 */
public class Rotation3DVc extends BatchPlanesVc {

    public Rotation3DVc(VavRotateBatchModel model) {
        super(model);
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // A null model fails this check, so no direction text is drawn.
        if (model instanceof VavRotateBatchModel) {
            Graphics2D g2 = (Graphics2D) g;
            g2.setColor(lineColor(true));
            String dir = ((VavRotateBatchModel) model).getRotateDirection();
            // The text sits in the lower left corner, 8 pixels in from each edge.
            g2.drawString("\u21bb " + dir, 8, getHeight() - 8);
        }
    }
}
