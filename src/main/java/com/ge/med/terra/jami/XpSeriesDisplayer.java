package com.ge.med.terra.jami;

import com.ge.med.idc.CineCapable;
import com.ge.med.terra.jami.capable.CPICapable;

import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.List;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * A composite port showing a series: selection policy (1 single, 2 multiple) and mode (1 scene,
 * 2 port), paging by keyboard (page up/down, arrows) and mouse wheel, and the cine range
 * (start/end offset, skip) a cine motor steps through.
 */
public class XpSeriesDisplayer extends XpMultiImageViewport implements CineCapable, CPICapable {

    private int selectionPolicy = 1;
    private int selectionMode = 1;
    private boolean keyboardPaging = false;
    private boolean mouseWheelPaging = false;
    private boolean cine = false;
    private int cineMode = 0;
    private int cineRate = 10;
    private int cineSkip = 1;
    private int startOffset = 0;
    private int endOffset = 0;
    private int offset = 0;

    private final MouseWheelListener wheelPager = new MouseWheelListener() {
        public void mouseWheelMoved(MouseWheelEvent e) {
            if (mouseWheelPaging) {
                // One image per wheel notch; a negative rotation moves back.
                setFrameIndex(getFrameIndex() + e.getWheelRotation());
            }
        }
    };

    public XpSeriesDisplayer(String renderType, int selectionPolicy, int selectionMode) {
        super(renderType);
        this.selectionPolicy = selectionPolicy;
        this.selectionMode = selectionMode;
        // Only policy 2 (multiple) turns on shared render attributes; any other value leaves them
        // off.
        setSharedRenderAttributes(selectionPolicy == 2);
        addMouseWheelListener(wheelPager);
        installKeys();
        // initListeners is called from the constructor, so an override runs before the subclass's
        // own fields are initialised.
        initListeners();
    }

    public XpSeriesDisplayer(int selectionPolicy, int selectionMode) {
        this(null, selectionPolicy, selectionMode);
    }

    public XpSeriesDisplayer() {
        this(null, 1, 1);
    }

    /** Sets up paging listeners; subclasses choose which are on. */
    protected void initListeners() {
        setKeyboardPaging(true);
        setMouseWheelPaging(true);
    }

    private void installKeys() {
        // Only the sign of step is used, and a 0 counts as forward. Page keys move by
        // getNumPorts() at the time of the press.
        bind("pageDown", KeyEvent.VK_PAGE_DOWN, getRows() * getCols(), true);
        bind("pageUp", KeyEvent.VK_PAGE_UP, -1, true);
        bind("next", KeyEvent.VK_DOWN, 1, false);
        bind("previous", KeyEvent.VK_UP, -1, false);
    }

    private void bind(String name, int key, final int step, final boolean page) {
        // The key works while the focus is anywhere inside this displayer, not only on it.
        getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(key, 0), name);
        getActionMap().put(name, new AbstractAction() {
            // off, the key is left to the window's own bindings (the app's paging actions)
            public boolean isEnabled() {
                return keyboardPaging;
            }

            public void actionPerformed(ActionEvent e) {
                if (!keyboardPaging) {
                    return;
                }
                // With 4 ports a page is 4: page down from image 0 asks for image 4, and page up
                // from 4 asks for 0.
                int n = page ? getNumPorts() : 1;
                setFrameIndex(getFrameIndex() + (step < 0 ? -n : n));
            }
        });
    }

    public int getSelectionPolicy() {
        return selectionPolicy;
    }

    public int getSelectionMode() {
        return selectionMode;
    }

    public void setKeyboardPaging(boolean on) {
        keyboardPaging = on;
    }

    public boolean isKeyboardPaging() {
        return keyboardPaging;
    }

    public void setMouseWheelPaging(boolean on) {
        mouseWheelPaging = on;
    }

    public boolean isMouseWheelPaging() {
        return mouseWheelPaging;
    }

    /** Re-applies the render attributes after an interaction changed them. */
    public void updatePropRenderAttributes() {
        refreshImageRenderAttributes();
        callRepaint();
    }

    /** The interpolation used during high quality cine. */
    public Object getCineQuality() {
        return RenderingHints.VALUE_INTERPOLATION_BILINEAR;
    }

    // ---- presentation state ----

    /** Applies a presentation state: scene i of the state to image i (attributes and graphics). */
    public void setCPI(XpCPI cpi) {
        if (cpi == null) {
            return;
        }
        List src = cpi.getScenes();
        // Only images present in both are changed, so a state of 6 scenes on 4 images sets images
        // 0..3. Null scenes on either side are skipped.
        int n = Math.min(src.size(), getNumScenes());
        for (int i = 0; i < n; i++) {
            XpImageScene from = (XpImageScene) src.get(i);
            XpImageScene to = getScene(i);
            if (from == null || to == null) {
                continue;
            }
            to.setImageRenderAttributes(from.getImageRenderAttributes());
            // ROIs and annotations of the state are added to those the image already has, not put
            // in their place.
            for (Object r : from.getRois()) {
                to.add((RoiActor) r);
            }
            for (Object u : from.getUserAnnos()) {
                to.add((XpUserAnnotationModel) u);
            }
        }
        layoutImages();
        refreshImageRenderAttributes();
    }

    /** The presentation state of all images (copies). */
    public XpCPI getCPI() {
        List l = new ArrayList();
        for (int i = 0; i < getNumScenes(); i++) {
            l.add(getScene(i));
        }
        XpFrameVisualizer fv = getPort(0);
        // The reference size is the first port's image view, or this displayer's own size when
        // there is no port.
        return XpCPI.createCPI(l, fv == null ? getSize() : fv.getMedicalImageVc().getImageVc().getSize(), false);
    }

    // ---- cine ----

    public void setCine(boolean cineOn) {
        boolean old = cine;
        cine = cineOn;
        // An unchanged value fires no event.
        firePropertyChange("Cine", old, cineOn);
    }

    public boolean getCine() {
        return cine;
    }

    public void setCineMode(int cineMode) {
        this.cineMode = cineMode;
    }

    public int getCineMode() {
        return cineMode;
    }

    public void setCineRate(int rate) {
        cineRate = rate;
    }

    public int getCineRate() {
        return cineRate;
    }

    public void setCineSkip(int skip) {
        // A negative skip plays backward; only a zero skip, which would never move, becomes 1.
        cineSkip = (skip == 0) ? 1 : skip;
    }

    public int getCineSkip() {
        return cineSkip;
    }

    /** Shows image offset (cine step), ignoring paging limits of the grid. */
    public void setOffset(int offset) {
        // Clamped to the frames there are: with 10 frames, 12 becomes 9; with no frames, the upper
        // bound -1 is lifted to 0.
        this.offset = Math.max(0, Math.min(offset, getNumFrames() - 1));
        setFrameIndex(this.offset);
    }

    public int getOffset() {
        return offset;
    }

    public void setStartOffset(int offset) {
        // Start is kept at or before end, so start 7 with end 5 moves end to 7.
        startOffset = Math.max(0, Math.min(offset, getNumFrames() - 1));
        if (endOffset < startOffset) {
            endOffset = startOffset;
        }
    }

    public int getStartOffset() {
        return startOffset;
    }

    public void setEndOffset(int offset) {
        endOffset = Math.max(0, Math.min(offset, getNumFrames() - 1));
        // End 1 with start 3 moves start down to 1.
        if (startOffset > endOffset) {
            startOffset = endOffset;
        }
    }

    public int getEndOffset() {
        return endOffset;
    }

    /** Number of the last image (1-based), as the save state and the cine panel count. */
    public int getMaxFrame() {
        return getNumFrames();
    }

    /** How many images are shown at once. */
    public int getNumberShown() {
        // 4 ports with 3 frames shows 3.
        return Math.min(getNumPorts(), getNumFrames());
    }
}
