package com.ge.med.iungo.border;

import com.ge.med.iungo.css.BackgroundInfo;
import com.ge.med.iungo.css.CSS;
import com.ge.med.iungo.graphics.Background;
import com.ge.med.iungo.graphics.CSSFontIcon;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.text.JTextComponent;

/**
 * This border is implemented using the CSS model for borders, padding, margin and
 * content.
 * <p>
 * The border is intended to be attached to a control with a style selector.
 */
public class CSSBorder implements Border
{
    /**
     * Default blank constructor.
     */
    public CSSBorder()
    {
    }

    /** {@inheritDoc} */
    public Insets getBorderInsets(Component c)
    {
        Insets margin;
        JComponent jc;

        margin = new Insets(0, 0, 0, 0);
        // Non-JComponent borders report zero insets, matching the painting method, which also
        // skips them.
        if (!(c instanceof JComponent))
        {
            // If the component is not a JComponent, CSS doesn't apply, and the result is border area == 0.
            return margin;
        }
        jc = (JComponent) c;

        if (jc instanceof JTextComponent)
        {
            // Text components keep their own margin so the CSS insets add to it instead of
            // replacing it.
            margin = ((JTextComponent) jc).getMargin();
        }

        BackgroundInfo bi = CSS.getInfo(jc);
        // A leading icon comes from the "css_icon_before" client property or the "::before" pseudo element.
        Object cicon = jc.getClientProperty("css_icon_before");
        if (cicon instanceof Icon)
        {
        }
        else
        {
            // The "::before" pseudo element is rendered into an icon keyed by the component state,
            // so the width used here matches the icon painted later.
            cicon = jc.getClientProperty("css_pseudo_before");
            if (cicon instanceof JComponent)
            {
                cicon = CSSFontIcon.getIcon((JComponent)cicon, "::before|" + getPseudoKey(jc));
            }
        }
        // Only a leading icon widens the left inset; the trailing icon is painted inside the
        // existing right inset, so right_width stays 0.
        int cicon_width = cicon instanceof Icon ? ((Icon)cicon).getIconWidth() : 0;
        
        int right_width = 0;
        
        Insets bg_insets = Background.getInsets(bi);
        
        // Each side adds the background insets and the component margin, e.g. background left 3,
        // margin left 2 and a 16 wide icon give a left inset of 21.
        return new Insets(bg_insets.top + margin.top,
            bg_insets.left + margin.left + cicon_width,
            bg_insets.bottom + margin.bottom,
            bg_insets.right + margin.right + right_width);
    }

    /** {@inheritDoc} */
    public boolean isBorderOpaque()
    {
        // The CSS background may be rounded or translucent, so Swing must paint what lies behind
        // the border.
        return false;
    }

    /** {@inheritDoc} */
    public void paintBorder(Component component, Graphics g, int x, int y, int width, int height)
    {
    }

    /**
     * Paints the defined CSS background.
     * 
     * @param c
     *            is the component of which this border is related to.
     * @param g
     *            is the graphics rendering platform.
     * @param x1
     *            is the left edge of the component.
     * @param y1
     *            is the top edge of the component.
     * @param x2
     *            is the width of the component.
     * @param y2
     *            is the height of the component.
     */
    public void paintBorderAndBackground(Component c, Graphics g, int x1, int y1, int x2, int y2)
    {
        if (!(c instanceof JComponent))
        {
            // If the component is not a JComponent, CSS doesn't apply.
            return;
        }
        JComponent jc = (JComponent) c;
        BackgroundInfo bi = CSS.getInfo(jc);
        // Painting happens through this call rather than paintBorder, which draws nothing.
        paintBorderAndBackground(jc, g, x1, y1, x2, y2, bi);
    }

    /**
     * Paints the defined CSS background.
     *
     * @param c
     *            is the component of which this border is related to.
     * @param g
     *            is the graphics rendering platform.
     * @param x1
     *            is the left edge of the component.
     * @param y1
     *            is the top edge of the component.
     * @param x2
     *            is the width of the component.
     * @param y2
     *            is the height of the component.
     * @param bi
     *            is the BackgroundInfo describing this component.
     */
    public void paintBorderAndBackground(final JComponent c, Graphics g, int x1, int y1, int x2, int y2, final BackgroundInfo bi)
    {
        // The background is painted first so the icons land on top of it.
        Background.paint(bi, g, x1, y1, x2, y2);

        // A leading icon comes from the "css_icon_before" client property or the "::before" pseudo element.
        Object cicon = c.getClientProperty("css_icon_before");
        if (cicon instanceof Icon)
        {
        }
        else
        {
            cicon = c.getClientProperty("css_pseudo_before");
            if (cicon instanceof JComponent)
            {
                cicon = CSSFontIcon.getIcon((JComponent)cicon, "::before|" + getPseudoKey(c));
            }
        }
        Object ricon = c.getClientProperty("css_icon_after");
        // The leading icon sits at the inner left edge, centred vertically inside the top and
        // bottom background insets.
        if (cicon instanceof Icon)
        {
            Insets bg_insets = Background.getInsets(bi);
            // Example: height 30, insets 4 and 4, icon 16 gives an offset of 3, so the icon top is
            // at y1 + 7.
            int offset = ((y2 - (bg_insets.top + bg_insets.bottom) - ((Icon)cicon).getIconHeight()) / 2);
            ((Icon)cicon).paintIcon(c, g, x1 + bg_insets.left, y1 + bg_insets.top + offset);
        }
        
        if (ricon instanceof Icon)
        {
            Insets bg_insets = Background.getInsets(bi);
            int offset = ((y2 - (bg_insets.top + bg_insets.bottom) - ((Icon)ricon).getIconHeight()) / 2);
            ((Icon)ricon).paintIcon(c, g, x1 + x2 - ((Icon)ricon).getIconWidth(), y1 + bg_insets.top + offset);
        }
    }
    
    /**
     * Builds the cache key for pseudo element icons from the component's CSS element, class, the zoom and
     * the component state.
     *
     * @param c
     *            is the component the key is built for.
     * @return the key.
     */
    private String getPseudoKey(JComponent c)
    {
        // The key joins element, class and zoom with "|", then one T/F flag per state, so any
        // visible state change yields a different cached icon.
        StringBuffer sb = new StringBuffer();    
        
        sb.append(c.getClientProperty("css_element"));
        sb.append("|");
        sb.append(c.getClientProperty("css_class"));
        sb.append("|");
        sb.append(CSS.getZoom());
        sb.append("|");
        sb.append(c.hasFocus() ? "T" : "F");
        sb.append(c.isEnabled() ? "T" : "F");
        if (c instanceof JComboBox)
        {
            sb.append(((JComboBox)c).isEditable() ? "T" : "F");
        }
        if (c instanceof JTextComponent)
        {
            sb.append(((JTextComponent)c).isEditable() ? "T" : "F");
        }
        if (c instanceof AbstractButton)
        {
            sb.append(((AbstractButton)c).isSelected() ? "T" : "F");
            sb.append(((AbstractButton)c).isBorderPainted() ? "T" : "F");
            
            ButtonModel bm = ((AbstractButton)c).getModel();
            // A button may have no model; the armed and rollover flags are then left out of the
            // key.
            if (bm != null)
            {
                sb.append(bm.isArmed() ? "T" : "F");
                sb.append(bm.isRollover() ? "T" : "F");
            }
        }
        
        return sb.toString();
    }
}
