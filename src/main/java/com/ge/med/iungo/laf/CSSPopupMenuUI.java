/*
 * Styles a popup menu from CSS by tagging it with a CSS element and classes and giving it a
 * CSSBorder; paint and getPreferredSize then take their CSS branch only while that border is still
 * installed. In that branch, paint draws the CSS background and the basic popup rendering into an
 * off-screen buffer and copies it to the destination at the CSS opacity. getPreferredSize lets a
 * positive CSS width or height replace the computed one, adding the border insets. With any other
 * border, both methods behave as BasicPopupMenuUI does.
 */
package com.ge.med.iungo.laf;

import com.ge.med.iungo.border.CSSBorder;
import com.ge.med.iungo.css.BackgroundInfo;
import com.ge.med.iungo.css.CSS;
import com.ge.med.iungo.graphics.Background;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.border.Border;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicPopupMenuUI;

/**
<code>ComponentUI</code> delegate for a popup menu supporting CSS
<p>This component adds properties to enable CSS styling and respects properties like size and border settings 
specified in CSS.
*/

public class CSSPopupMenuUI extends BasicPopupMenuUI
{
	private static final Logger LOGGER = Logger.getLogger(CSSPopupMenuUI.class.getName()); 	
	/**
	 * The single popup this delegate was created for; it is read only by the assertions that
	 * installUI and getPreferredSize receive that same component.
	 */
	private final JComponent component_;

	/**
	 * @see javax.swing.plaf.ComponentUI#createUI(javax.swing.JComponent)
	 */
	public static ComponentUI createUI(JComponent _component) 
	{
		assert _component instanceof JPopupMenu;
		LOGGER.entering(CSSPopupMenuUI.class.getName(), "createUI");
		return new CSSPopupMenuUI(_component);
	}
	

	protected CSSPopupMenuUI(JComponent _component) 
	{
		component_ = _component;
	}

	/**
	 * @see javax.swing.plaf.ComponentUI#installUI(javax.swing.JComponent)
	 */
	public void installUI(JComponent _component)
	{
		assert _component == component_;
		LOGGER.entering(CSSPopupMenuUI.class.getName(), "installUI");		
		super.installUI(_component);

		// These client properties are what the CSS lookup receives for this component: element
		// "ul" with classes "dropdown-menu" and "active".
		_component.putClientProperty("css_element", "ul");
		_component.putClientProperty("css_class", "dropdown-menu active");
		
		// Installing a CSSBorder is what switches paint and getPreferredSize onto their CSS
		// branches, and a non-opaque popup lets a translucent CSS background show what lies
		// beneath.
		_component.setBorder(new CSSBorder());
		_component.setOpaque(false);
	}

	/**
	 * @see javax.swing.plaf.ComponentUI#paint(java.awt.Graphics, 
	 * 	javax.swing.JComponent)
	 */
	public void paint(Graphics g, JComponent _component)
	{
		// The style is resolved on every paint and pushed onto the component before anything is
		// drawn, so the basic painting below runs with the current CSS values.
		BackgroundInfo info = CSS.getInfo(_component);
		Background.updateComponentProperties(_component, info);
		Border border = _component.getBorder();
		
		if (border  instanceof CSSBorder)
		{
			// The buffer from getBuffer must go back through recycleBuffer once it has been
			// composited, as it does at the end of this branch.
			BufferedImage bi = Background.getBuffer(_component.getSize());
			Graphics2D g2 = bi.createGraphics();
			
			Background.paintBackgroundToBuffer(g2, _component, info, (CSSBorder) border);

			// A fresh buffer graphics does not carry the component's font or text hints, so both
			// are set before the basic popup paints over the background.
			g2.setFont(_component.getFont());
			Background.addFontRenderingHints(g2, _component);
			super.paint(g2, _component);

			Background.paintFromBuffer(g, bi, info.opacity);
			Background.recycleBuffer(bi);
		}
		else
			super.paint(g, _component);
	}

	/**
	 * @see javax.swing.plaf.ComponentUI#getPreferredSize(javax.swing.JComponent)
	 */
	public Dimension getPreferredSize(JComponent _component)
	{
		assert _component == component_;
		Dimension result = super.getPreferredSize(_component);
		Border border = _component.getBorder();
		
		if (border  instanceof CSSBorder)
		{
			// If the basic UI returns null, the layout manager's preferred size is used, or 0x0
			// when there is no layout, so the CSS override below always has a Dimension to change.
			if (result == null)
				result = _component.getLayout() != null
						? _component.getLayout().preferredLayoutSize(_component) : new Dimension();
			Insets in = border.getBorderInsets(_component);
			LOGGER.fine ("SIZE:"+result+"\tINSETS:"+in);

			BackgroundInfo info = CSS.getInfo(_component);
			// A positive CSS size replaces the content size; zero keeps the computed value. For
			// example, a CSS width of 120 with left and right insets of 4 gives a width of 128.
			if (info.size.width > 0)
				result.width = in.left + in.right + info.size.width;
			if (info.size.height > 0)
				result.height = in.top + in.bottom + info.size.height;
		}
			
		// With a non-CSS border the basic result is returned unchanged, which may be null.
		return result;
	}
}
