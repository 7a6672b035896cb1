/*
 * Holds the state of one text annotation: its text, the text anchor and target points, its size
 * and font, and how it looks when selected or not. It also records listeners and forwards each one
 * to the attached view when a view is present. Selection changes reconfigure the view's text area,
 * repaint it and fire a "selected" property event. Text flows back from the view on key release,
 * and setText fires "text". Copies duplicate the points but share the font and colours, and start
 * without a view.
 */
package com.ge.med.terra.jami;

import com.ge.med.idc.Selectable;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Shape;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

/**
 * A user annotation: text in a box at a text anchor, with an optional pointer to a target point,
 * plus how it looks (colours, borders, handles) and the listeners its view gets. The view is an
 * {@link XpUserAnnotationVc}.
 */
public class XpUserAnnotationModel implements Selectable, KeyListener, Cloneable {

    /**
     * The cursors are static, so every annotation returns the same Cursor instances.
     */
    private static Cursor moveHandleCursor = new Cursor(Cursor.MOVE_CURSOR);
    private static Cursor resizeHandleCursor = new Cursor(Cursor.SE_RESIZE_CURSOR);
    private static Cursor selectionCursor = new Cursor(Cursor.HAND_CURSOR);

    private String text;
    private CPoint textAnchor;
    private CPoint target;
    private double width = 100;
    private double height = 20;
    private Font font = new Font("SansSerif", Font.PLAIN, 12);
    private Color selectedColor = Color.YELLOW;
    private Color unselectedColor = Color.WHITE;
    private Border selectedBorder = BorderFactory.createLineBorder(Color.YELLOW);
    private Border unselectedBorder = BorderFactory.createLineBorder(Color.GRAY);
    private boolean selected = false;
    private boolean visible = true;
    private boolean editable = true;
    private boolean textEditable = true;
    private boolean autoResize = false;
    private boolean resize = true;
    private boolean showTarget = true;
    private boolean showBorder = true;
    private boolean grayScaleMode = false;
    private boolean moveHandleFilled = false;
    private boolean resizeHandleFilled = true;
    private int pointerShape = 0;
    /**
     * Transient, so the attached view is never part of the serialized state; every view call below
     * is skipped while it is null.
     */
    private transient XpUserAnnotationVc uavc = null;
    /**
     * Listeners are kept here as well as on the view; the getters return these live lists, except
     * focus listeners, which are copied.
     */
    private final List mouseListeners = new ArrayList();
    private final List mouseMotionListeners = new ArrayList();
    private final List keyListeners = new ArrayList();
    private final List focusListeners = new ArrayList();
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

    /**
     * Null text becomes "". The model puts itself first in its own key listener list, so
     * keyReleased can pull the edited text back.
     */
    public XpUserAnnotationModel(String text, CPoint textAnchor, CPoint target) {
        this.text = text == null ? "" : text;
        this.textAnchor = textAnchor;
        this.target = target;
        keyListeners.add(this);
    }

    // ---- content ----

    public String getText() {
        return text;
    }

    /**
     * PropertyChangeSupport sends no event when the old and new text are equal and non-null.
     * Nothing is repainted here.
     */
    public void setText(String text) {
        String old = this.text;
        this.text = text == null ? "" : text;
        pcs.firePropertyChange("text", old, this.text);
    }

    public CPoint getTextAnchor() {
        return textAnchor;
    }

    /**
     * Stores the caller's CPoint itself rather than a copy, so later changes to that object move
     * the annotation; only a repaint follows, and no event is fired.
     */
    public void setTextAnchor(CPoint p) {
        textAnchor = p;
        repaintVc();
    }

    public CPoint getTarget() {
        return target;
    }

    public void setTarget(CPoint p) {
        target = p;
        repaintVc();
    }

    public double getWidth() {
        return width;
    }

    /**
     * Width, height and font change without a repaint or an event.
     */
    public void setWidth(double w) {
        width = w;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double h) {
        height = h;
    }

    public Font getFont() {
        return font;
    }

    public void setFont(Font f) {
        font = f;
    }

    // ---- appearance ----

    public Color getSelectedColor() {
        return selectedColor;
    }

    public void setSelectedColor(Color c) {
        selectedColor = c;
    }

    public Color getUnselectedColor() {
        return unselectedColor;
    }

    public void setUnselectedColor(Color c) {
        unselectedColor = c;
    }

    public Border getSelectedBorder() {
        return selectedBorder;
    }

    public Border getUnselectedBorder() {
        return unselectedBorder;
    }

    public boolean isShowBorder() {
        return showBorder;
    }

    public boolean isShowTarget() {
        return showTarget;
    }

    public void setShowTarget(boolean b) {
        showTarget = b;
        repaintVc();
    }

    public boolean isGrayScaleMode() {
        return grayScaleMode;
    }

    public void setGrayScaleMode(boolean b) {
        grayScaleMode = b;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean b) {
        editable = b;
    }

    public boolean isTextEditable() {
        return textEditable;
    }

    public boolean isAutoResize() {
        return autoResize;
    }

    public void setAutoResize(boolean b) {
        autoResize = b;
    }

    public boolean isResize() {
        return resize;
    }

    public boolean isMoveHandleFilled() {
        return moveHandleFilled;
    }

    public boolean isResizeHandleFilled() {
        return resizeHandleFilled;
    }

    /** 0 draws a plain line to the target, other values an arrow. */
    public int getPointerShape() {
        return pointerShape;
    }

    /** The handle that moves the box, w x h, centred on 0,0. */
    public Shape getMoveHandleShape(int w, int h) {
        return new Ellipse2D.Double(-w / 2.0, -h / 2.0, w, h);
    }

    /** The handle that resizes the box, w x h, centred on 0,0. */
    public Shape getResizeHandleShape(int w, int h) {
        return new Rectangle2D.Double(-w / 2.0, -h / 2.0, w, h);
    }

    public static Cursor getMoveHandleCursor() {
        return moveHandleCursor;
    }

    public static Cursor getResizeHandleCursor() {
        return resizeHandleCursor;
    }

    public static Cursor getSelectionCursor() {
        return selectionCursor;
    }

    /** Sets the view's colours and borders for the selection state. */
    public void configUserAnnotation() {
        if (uavc == null) {
            return;
        }
        uavc.getTextArea().setForeground(selected ? selectedColor : unselectedColor);
        uavc.getTextArea().setBorder(selected ? selectedBorder : (showBorder ? unselectedBorder : null));
        uavc.getTextArea().setEditable(selected && textEditable);
    }

    // ---- selection and visibility ----

    public void setSelected(boolean selected) {
        // The view is configured before it is repainted so the repaint uses the new colours; the
        // event comes last, so listeners see the updated state.
        boolean old = this.selected;
        this.selected = selected;
        configUserAnnotation();
        repaintVc();
        pcs.firePropertyChange("selected", old, selected);
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * The flag is kept even without a view, and setUserAnnotationVc applies it to the next view
     * attached.
     */
    public void setVisible(boolean b) {
        visible = b;
        if (uavc != null) {
            uavc.setVisible(b);
        }
    }

    public boolean isVisible() {
        return visible;
    }

    public void addPropertyChangeListener(String property, PropertyChangeListener l) {
        pcs.addPropertyChangeListener(property, l);
    }

    public void removePropertyChangeListener(String property, PropertyChangeListener l) {
        pcs.removePropertyChangeListener(property, l);
    }

    // ---- view and listeners ----

    public XpUserAnnotationVc getUserAnnotationVc() {
        return uavc;
    }

    public void setUserAnnotationVc(XpUserAnnotationVc vc) {
        uavc = vc;
        if (vc != null) {
            vc.setVisible(visible);
            // the view calls this before it holds its text area: configure it once placed
            if (vc.getTextArea().getParent() != null) {
                // The text area already has a parent, so it is configured at once.
                configUserAnnotation();
            } else {
                // Otherwise configuration waits for the event queue and checks the then-current
                // view again, so a view that was cleared in the meantime is skipped.
                javax.swing.SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        if (uavc != null && uavc.getTextArea().getParent() != null) {
                            configUserAnnotation();
                        }
                    }
                });
            }
        }
    }

    private void repaintVc() {
        if (uavc != null) {
            uavc.repaint();
        }
    }

    /**
     * Without a view, the listener is only recorded in the list.
     */
    public void addMouseListener(MouseListener l) {
        mouseListeners.add(l);
        if (uavc != null) {
            uavc.addMouseListener(l);
        }
    }

    public void removeMouseListener(MouseListener l) {
        mouseListeners.remove(l);
        if (uavc != null) {
            uavc.removeMouseListener(l);
        }
    }

    public List getMouseListeners() {
        return mouseListeners;
    }

    public void addMouseMotionListener(MouseMotionListener l) {
        mouseMotionListeners.add(l);
        if (uavc != null) {
            uavc.addMouseMotionListener(l);
        }
    }

    public List getMouseMotionListeners() {
        return mouseMotionListeners;
    }

    /**
     * Key listeners go on the view's text area rather than on the view, since typing happens
     * there.
     */
    public void addKeyListener(KeyListener l) {
        keyListeners.add(l);
        if (uavc != null) {
            uavc.getTextArea().addKeyListener(l);
        }
    }

    public List getKeyListeners() {
        return keyListeners;
    }

    /**
     * Focus listeners are put on both the view and its text area, so focus changes on either one
     * reach them; removal undoes both.
     */
    public void addFocusListener(FocusListener l) {
        focusListeners.add(l);
        if (uavc != null) {
            uavc.addFocusListener(l);
            uavc.getTextArea().addFocusListener(l);
        }
    }

    public void removeFocusListener(FocusListener l) {
        focusListeners.remove(l);
        if (uavc != null) {
            uavc.removeFocusListener(l);
            uavc.getTextArea().removeFocusListener(l);
        }
    }

    /** A copy of the focus listener list. */
    public List getFocusListeners() {
        return new ArrayList(focusListeners);
    }

    public void keyTyped(KeyEvent e) {
    }

    public void keyPressed(KeyEvent e) {
    }

    /**
     * Copies the text area's text straight into the field, without firing a "text" event.
     */
    public void keyReleased(KeyEvent e) {
        if (uavc != null) {
            text = uavc.getTextArea().getText();
        }
    }

    // ---- copies ----

    /** Copies text, points, size and appearance into o (another model). */
    protected void copyObject(Object o) {
        XpUserAnnotationModel m = (XpUserAnnotationModel) o;
        m.text = text;
        m.textAnchor = textAnchor == null ? null : new CPoint(textAnchor);
        m.target = target == null ? null : new CPoint(target);
        m.width = width;
        m.height = height;
        m.font = font;
        m.selectedColor = selectedColor;
        m.unselectedColor = unselectedColor;
        m.showTarget = showTarget;
        m.showBorder = showBorder;
        m.autoResize = autoResize;
        m.grayScaleMode = grayScaleMode;
        m.visible = visible;
    }

    /**
     * Built through the constructor, so the copy gets fresh listener lists, has itself as key
     * listener and no view; copyObject then overwrites the rest.
     */
    public Object clone() {
        XpUserAnnotationModel m = new XpUserAnnotationModel(text, null, null);
        copyObject(m);
        return m;
    }
}
