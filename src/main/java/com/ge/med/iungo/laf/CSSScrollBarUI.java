/*
 * Styles a scroll bar from CSS: installUI gives it a CSSBorder and makes it non-opaque, and paint
 * and getPreferredSize use their CSS branches only while that border remains. paint draws the CSS
 * border and background, then the basic track, thumb and arrows, into a new ARGB image that is
 * composited onto the destination at the CSS opacity before the original composite is restored.
 * getPreferredSize pushes the CSS values onto the component, takes the basic size and lets a
 * positive CSS width or height replace either dimension, adding the border insets. Any other
 * border leaves everything to BasicScrollBarUI.
 */
package com.ge.med.iungo.laf;

import com.ge.med.iungo.border.CSSBorder;
import com.ge.med.iungo.css.BackgroundInfo;
import com.ge.med.iungo.css.CSS;
import com.ge.med.iungo.graphics.Background;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.border.Border;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicScrollBarUI;

/**
 * <code>ComponentUI</code> delegate for a scrollbar supporting CSS
 */
public class CSSScrollBarUI extends BasicScrollBarUI
{
	private static final Logger LOGGER = Logger.getLogger(CSSScrollBarUI.class.getName()); 	
	/**
	 * The scroll bar this delegate was created for; only the installUI assertion reads it.
	 */
	private final JComponent component_;

	/**
	 * @see javax.swing.plaf.ComponentUI#createUI(javax.swing.JComponent)
	 */
	public static ComponentUI createUI(JComponent _component) 
	{
		assert _component instanceof JScrollBar;
		LOGGER.entering(CSSScrollBarUI.class.getName(), "createUI");
		return new CSSScrollBarUI(_component);
	}
	

	protected CSSScrollBarUI(JComponent _component) 
	{
		 component_ = _component;
	}

	/**
	 * @see javax.swing.plaf.ComponentUI#installUI(javax.swing.JComponent)
	 */
	public void installUI(JComponent _component)
	{
		assert _component == component_;
		LOGGER.entering(CSSScrollBarUI.class.getName(), "installUI");
		super.installUI(_component);
		// The CSSBorder is what routes paint and getPreferredSize to their CSS branches; a
		// non-opaque bar lets translucent CSS backgrounds show the parent.
		_component.setBorder(new CSSBorder());
		_component.setOpaque(false);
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
			Graphics2D g2 = (Graphics2D) g;
			// The caller's composite is saved so the opacity set below applies only to drawing the
			// buffer.
			Composite composite = g2.getComposite();
            BackgroundInfo info = CSS.getInfo(_component);
            // The image is allocated on each paint at the bar's size; its alpha channel keeps
            // areas the CSS does not paint transparent.
            BufferedImage bi = new BufferedImage(_component.getWidth(), _component.getHeight(), BufferedImage.TYPE_INT_ARGB);
            
            Graphics2D big = bi.createGraphics();
            
            big.setClip(new Rectangle(_component.getWidth(), _component.getHeight()));
            
            // Paint the border and background into the buffer.
            ((CSSBorder) border).paintBorderAndBackground(_component, big, 
            		0, 0, _component.getWidth(), _component.getHeight());

            //Now using the buffer, Composite the buffer on to the original Graphics destination.
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, info.opacity));

			// The CSS foreground is copied onto the bar only when it differs, before the basic UI
			// paints with the component's colours.
			big.setFont(_component.getFont());
			if (info.foreground != null &&  !info.foreground.equals(_component.getForeground()))
				_component.setForeground(info.foreground);
			
			super.paint(big, _component);
				
			// The buffer is blended at the CSS opacity, and the saved composite is put back so
			// later drawing on this Graphics is not faded.
			g2.drawImage(bi, 0, 0, null);			
            g2.setComposite(composite );
		}
		else
			super.paint(g, _component);
	}

	/**
	 * Get the preferred size of the component including the border.
	 * 
	 * @see javax.swing.plaf.ComponentUI#getPreferredSize(
	 * 	javax.swing.JComponent)
	 */
	public Dimension getPreferredSize(JComponent _component)
	{
		Dimension size;
		Border border = _component.getBorder(); 

		if (border  instanceof CSSBorder)
		{
			BackgroundInfo info = CSS.getInfo(_component);
			// The CSS values are pushed onto the component before the basic size is taken, so the
			// basic size is measured with them in place.
			Background.updateComponentProperties(_component, info);
			
			size = super.getPreferredSize(_component);
			Insets in = border.getBorderInsets(_component);
			
			// Either dimension can be overridden independently. For example, a vertical bar with a
			// CSS width of 12, no CSS height and left and right insets of 1 becomes 14 wide and
			// keeps its basic height.
			if (info.size.width > 0)
				size.width = in.left + in.right + info.size.width;
			
			if (info.size.height > 0)
				size.height = in.top + in.bottom + info.size.height;
		}
		else
		{
			size = super.getPreferredSize(_component);
		}
		
		return size;
	}
}
