/*
 * Renders a radio button from CSS: the radio mark is an icon painted from CSS background images,
 * the text uses the CSS font and colour, and installUI gives the button a CSSBorderResource
 * border. A hidden button styled as a span with class "radio" forwards enabled, selected, focus
 * and model queries to the real button, and RBIcon sizes and paints itself from that hidden
 * button's CSS. While the border is a CSSBorder, paint renders background and basic content into a
 * buffer, composites it at the CSS opacity and then draws a dotted focus outline. getPreferredSize
 * adds the border insets plus 10 pixels for the content that paint shifts right.
 */
package com.ge.med.iungo.laf;

import com.ge.med.iungo.border.CSSBorder;
import com.ge.med.iungo.border.CSSBorderResource;
import com.ge.med.iungo.css.BackgroundInfo;
import com.ge.med.iungo.css.CSS;
import com.ge.med.iungo.graphics.Background;
import com.ge.med.iungo.graphics.ZoomedIcon;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicGraphicsUtils;
import javax.swing.plaf.basic.BasicRadioButtonUI;

import sun.swing.SwingUtilities2;

/**
 * <code>ComponentUI</code> delegate for a radio button supporting CSS
 */
public class CSSRadioButtonUI extends BasicRadioButtonUI
{
	private static final Logger LOGGER = Logger.getLogger(CSSRadioButtonUI.class.getName()); 	
	/**
	 * The button this delegate was created for; the hidden button's forwarding methods read its
	 * state through this field.
	 */
	private final JComponent component_;

	/**
	 * @see javax.swing.plaf.ComponentUI#createUI(javax.swing.JComponent)
	 */
	public static ComponentUI createUI(JComponent _component) 
	{
		assert _component instanceof AbstractButton;
		LOGGER.entering(CSSRadioButtonUI.class.getName(), "createUI");
		return new CSSRadioButtonUI(_component);
	}

	protected CSSRadioButtonUI(JComponent _component) 
	{
		component_ = _component;
	}

    /**
     * Never shown; it is the target of the CSS lookup for the radio mark, and each override
     * reports the real button's state so that lookup sees the button's enabled, selected and focus
     * status.
     */
    private JComponent dummy_ = new AbstractButton()
    {
        {
            this.putClientProperty("css_element", "span");
            this.putClientProperty("css_class", "radio");
        }
        public boolean isEnabled()
        {
        	return component_.isEnabled();
        }
        public boolean isSelected()
        {
        	return  ((component_ instanceof AbstractButton) && ((AbstractButton) component_).isSelected());
        }
        // Calls to setFocusPainted on the hidden button write through to the real button.
        public void setFocusPainted(boolean b) 
        {
            if (component_ instanceof AbstractButton) {
                ((AbstractButton)component_).setFocusPainted(b);
            }
        }
        public boolean isFocusPainted() 
        {
            return ((component_ instanceof AbstractButton) && ((AbstractButton)component_).isFocusPainted());
        }
        public boolean isFocusOwner() 
        {
            return ((component_ instanceof AbstractButton) && ((AbstractButton)component_).isFocusOwner());
        }

        public boolean isFocusCycleRoot() 
        {
            return ((component_ instanceof AbstractButton) && ((AbstractButton)component_).isFocusCycleRoot());
        }

        // Forwarding the model keeps pressed, armed and rollover state in line with the real
        // button; a non-button component falls back to the hidden button's own model.
        public ButtonModel getModel() 
        {
        	return (component_ instanceof AbstractButton) ? ((AbstractButton) component_).getModel() : super.getModel();                
        }

  };

    private class RBIcon implements Icon
    {

        public int getIconWidth() 
        {
            BackgroundInfo info = CSS.getInfo(dummy_);
            return info.size.width;
        }

        public int getIconHeight() 
        {
            BackgroundInfo info = CSS.getInfo(dummy_);
            return info.size.height;
        }

        /**
         * Saves the transform and clip, clips to the icon box and moves the origin there so the
         * CSS images are painted from 0,0, then restores both so later painting on the shared
         * Graphics is not shifted or clipped.
         */
        public void paintIcon(Component c, Graphics g, int x, int y) 
        {
            Graphics2D g2 = (Graphics2D) g;
            BackgroundInfo info = CSS.getInfo(dummy_);
            AffineTransform saveTransform = g2.getTransform();
            Shape saveClip = g2.getClip();
            g.clipRect(x, y, info.size.width, info.size.height);
            g.translate(x, y);
            
            Background.paintImages(info, g, 0, 0, info.size.width, info.size.height);
            
            g2.setTransform(saveTransform);
            g2.setClip(saveClip);
        }

        /**
         * True only when the CSS supplies at least one background image; installUI uses this to
         * decide whether RBIcon replaces the button's icon.
         */
        public boolean isAvailable()
        {
        	BackgroundInfo info = CSS.getInfo(dummy_);
        	if (!info.backgroundImageList.isEmpty())
        		return true;
            return false;
        }
    }

	/**
	 * @see javax.swing.plaf.ComponentUI#paint(java.awt.Graphics, 
	 * 	javax.swing.JComponent)
	 */
	public void paint(Graphics g, JComponent _component)
	{
		Border border = _component.getBorder();
		if (border  instanceof CSSBorder)
		{
			// The style is resolved and pushed onto the component before the buffer is drawn, so
			// the basic painting uses the current CSS values.
			BackgroundInfo info = CSS.getInfo(_component);
			Background.updateComponentProperties(_component, info);
            
            // The buffer from getBuffer is handed back with recycleBuffer once it has been
            // composited.
            BufferedImage bi = Background.getBuffer(_component.getSize());
            
            Graphics2D g2 = bi.createGraphics();
            g2.setClip(new Rectangle(_component.getSize()));
            g2.clipRect(0, 0, _component.getWidth(), _component.getHeight());
            // Background and border are drawn only when border painting is enabled; otherwise the
            // buffer holds just the text and radio icon over transparency.
            if (((AbstractButton)_component).isBorderPainted())
            	Background.paintBackgroundToBuffer(g2, _component, info, (CSSBorder) border);

            g2.setFont(_component.getFont());
            // The basic content is drawn 5 pixels to the right inside the buffer and the offset is
            // undone afterwards; getPreferredSize adds 10 pixels of width to leave room for it.
            g2.translate(5, 0);
            Background.addFontRenderingHints(g2, _component);
            super.paint(g2, _component);
            g2.translate(-5, 0);
            // The whole buffer is composited at the CSS opacity in one step, so background, icon
            // and text fade together.
            Background.paintFromBuffer(g, bi, info.opacity);
            Background.recycleBuffer(bi);
            // Dotted rounded focus rectangle drawn directly on the destination
            if ( ((AbstractButton)_component).isFocusPainted() && _component.hasFocus() )
            {
                // The focus ring is drawn on the destination after compositing, so the CSS opacity
                // does not fade it; colour, stroke and antialiasing are set on the caller's
                // Graphics.
                g2 = (Graphics2D) g;
                g2.setColor(Color.gray);
                // A dash pattern of 1 on and 2 off gives a dotted line; the rectangle has 8-pixel
                // corner arcs and is 1 pixel smaller so its right and bottom edges stay inside the
                // component.
                g2.setStroke(new BasicStroke(1f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_ROUND, 0f, new float[] {1f, 2f}, 0f));
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON); 
                g2.draw(new RoundRectangle2D.Double(0, 0, _component.getWidth()-1, _component.getHeight()-1, 8, 8));
            }

		}
		else
			super.paint(g, _component);
	}
	
	/**
	 * @see javax.swing.plaf.ComponentUI#installUI(javax.swing.JComponent)
	 */
	public void installUI(JComponent _component)
	{
		assert _component == component_;
		LOGGER.entering(CSSRadioButtonUI.class.getName(), "installUI");
		super.installUI(_component);
        // The element defaults to "body" only when the caller has not set one, so an element
        // chosen elsewhere is kept.
        if (_component.getClientProperty("css_element") == null) 
            _component.putClientProperty("css_element", "body");
        
		((AbstractButton)_component).setRolloverEnabled(true);
		
        _component.setOpaque(false);
        _component.setBorder(new CSSBorderResource());
        
        // When CSS supplies images, RBIcon becomes the button's icon; otherwise, if the basic UI
        // has a default icon, it is wrapped in a ZoomedIcon; with neither, the button keeps
        // whatever icon it had.
        RBIcon rbIcon = new RBIcon();
    	
    	if (rbIcon.isAvailable())
    		((AbstractButton)_component).setIcon(rbIcon);
    	else if (icon != null)
        {
        	// The wrapped icon replaces the inherited default-icon field as well, so later reads
        	// of the default icon also get the zoomed version.
        	icon = new ZoomedIcon(icon);
        	((AbstractButton)_component).setIcon(icon);
        }
	}
	
	/**
	 * Paints the text with the CSS font and foreground.  If disabled it "greys out"
	 * the foreground by halving its alpha.  Super is not called so that the
	 * foreground is not replaced by the disabled foreground.
	 * 
	 * @see javax.swing.plaf.basic.BasicButtonUI#paintText(java.awt.Graphics, 
	 * 	javax.swing.AbstractButton, java.awt.Rectangle, java.lang.String)
	 */
	protected void paintText(Graphics g, AbstractButton component,
			Rectangle textRect, String text)
	{
		ButtonModel model = component.getModel();
		int mnemonicIndex = component.getDisplayedMnemonicIndex();

		BackgroundInfo info = CSS.getInfo(component);		
		// Font and colour are taken from the CSS on every call, overriding the component's own
		// font and foreground for the text.
		g.setFont(info.font);
		FontMetrics fm = g.getFontMetrics(info.font);
		g.setColor(info.foreground);

		// Enabled text is offset by the text shift used for pressed buttons; disabled text is
		// drawn without it, in the CSS colour at half alpha. For example, alpha 255 becomes 127
		// through integer division.
		if (model.isEnabled())
		{
			BasicGraphicsUtils.drawStringUnderlineCharAt(g, text, mnemonicIndex, 
				textRect.x + getTextShiftOffset(), textRect.y + fm.getAscent() + getTextShiftOffset());
		}
		else 
		{
			Color fg = g.getColor();
			fg = new Color (fg.getRed(), fg.getGreen(), fg.getBlue(), fg.getAlpha()/2);
			g.setColor(fg);
			SwingUtilities2.drawStringUnderlineCharAt(component, g, text,
					mnemonicIndex, textRect.x, textRect.y + fm.getAscent());
		}
	}
	
	/**
	 * Get the preferred size of the component including the border and room
	 * for the shifted content.
	 * 
	 * @see javax.swing.plaf.ComponentUI#getPreferredSize(
	 * 	javax.swing.JComponent)
	 */
	public Dimension getPreferredSize(JComponent _component)
	{
		assert _component == component_;
		Dimension size;
		Border border = _component.getBorder(); 

		if (border  instanceof CSSBorder)
		{
			BackgroundInfo info = CSS.getInfo(_component);
			// The CSS values are pushed onto the component first, so the basic size is measured
			// with them in place.
			Background.updateComponentProperties(_component, info);
			
			size = super.getPreferredSize(_component);
			Insets in = border.getBorderInsets(_component);
			// Adds both insets plus 10 pixels for the shifted content. For example, a basic size
			// of 80x20 with insets of 2 on every side gives 94x24.
			size.width = in.left + in.right + size.width + 10;
			size.height = in.top + in.bottom + size.height;
		}
		else
		{
			size = super.getPreferredSize(_component);
		}
		
		return size;
	}
}
