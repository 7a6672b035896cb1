package com.ge.med.cse.cvf.crossref;

import com.ge.med.terra.jami.XpViewport;
import com.ge.med.terra.jami.capable.Replicable;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;

import javax.swing.JComponent;

/**
 * Transparent layer over a port that holds the reference image viewport in its lower right
 * corner. With scaling on, the reference viewport keeps the same share of the port at any size
 * (used for film and saved copies); otherwise it keeps its screen size.
 */
public class XpReferenceVpContentPane extends JComponent implements Replicable {

    private static final long serialVersionUID = 1L;

    /** share of the port's smaller side taken by the reference viewport */
    private static final double SHARE = 0.35;

    /** space kept between the reference viewport and the port edge */
    private static final int MARGIN = 4;

    private boolean scaling = false;

    /** size of the reference viewport while not scaling */
    private final Dimension fixedSize = new Dimension();

    public XpReferenceVpContentPane() {
        // Transparent, so the port stays visible everywhere except under the reference viewport.
        setOpaque(false);
        setLayout(null);
    }

    /** keeps the reference viewport at the same share of the port at any port size */
    public void setScaling(boolean scale) {
        this.scaling = scale;
        revalidate();
        repaint();
    }

    @Override
    public void addNotify() {
        super.addNotify();
        Container p = getParent();
        if (p != null) {
            // Fills the parent at once, so the first layout already places the corner from the
            // port size.
            setBounds(0, 0, p.getWidth(), p.getHeight());
        }
    }

    @Override
    public void doLayout() {
        Container p = getParent();
        // Follows the parent's size on every layout, because this pane has no layout manager of
        // its own.
        if (p != null && (getWidth() != p.getWidth() || getHeight() != p.getHeight())) {
            setBounds(0, 0, p.getWidth(), p.getHeight());
        }
        // Example: a 400x300 port gives a side of 105.
        int side = (int) (Math.min(getWidth(), getHeight()) * SHARE);
        if (!scaling) {
            // The first non-zero side is captured as the screen size and kept after that.
            if (fixedSize.width == 0 && side > 0) {
                fixedSize.setSize(side, side);
            }
            if (fixedSize.width > 0) {
                // Capped to the smaller port side minus both margins. Example: fixed 105 in a
                // 100x100 port gives 92.
                side = Math.min(fixedSize.width, Math.min(getWidth(), getHeight()) - 2 * MARGIN);
            }
        }
        // Very small ports would otherwise give a negative side.
        side = Math.max(0, side);
        for (Component c : getComponents()) {
            // Every child gets the same lower-right square.
            c.setBounds(getWidth() - side - MARGIN, getHeight() - side - MARGIN, side, side);
        }
    }

    /**
     * @return a pane holding copies of the reference viewports
     */
    @Override
    public Object clone() {
        XpReferenceVpContentPane c = new XpReferenceVpContentPane();
        c.scaling = scaling;
        // Copied so that a copy that is not scaling keeps the on-screen size.
        c.fixedSize.setSize(fixedSize);
        for (Component comp : getComponents()) {
            // Only viewport children are copied; other components are left out.
            if (comp instanceof XpViewport) {
                Object copy = ((XpViewport) comp).clone();
                if (copy instanceof Component) {
                    c.add((Component) copy);
                }
            }
        }
        c.setSize(getSize());
        return c;
    }
}
