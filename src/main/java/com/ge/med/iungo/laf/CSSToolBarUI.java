/*
 * Styles tool bars from CSS: createUI makes one delegate per tool bar, and installUI replaces the
 * border with a CSSBorder and clears opacity. While that border is present, paint renders border,
 * background and the base tool bar painting into an offscreen ARGB image, then draws it with the
 * CSS opacity. getPreferredSize starts from the base size, or the layout's size when there is
 * none, and replaces width or height only where the CSS gives a positive value, adding the border
 * insets.
 */
package com.ge.med.iungo.laf;

import com.ge.med.iungo.border.CSSBorder;
import com.ge.med.iungo.css.BackgroundInfo;
import com.ge.med.iungo.css.CSS;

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
import javax.swing.JToolBar;
import javax.swing.border.Border;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicToolBarUI;

public class CSSToolBarUI extends BasicToolBarUI {
	private final static Logger LOGGER = Logger.getLogger(CSSToolBarUI.class.getName());
	/**
	 * The tool bar this delegate belongs to; the assertions check that installUI and
	 * getPreferredSize are called with it.
	 */
	private final JComponent component_;

	protected CSSToolBarUI(final JComponent component) {
		this.component_ = component;
	}

	public static ComponentUI createUI(final JComponent component) {
		assert (component instanceof JToolBar);
		LOGGER.entering(CSSToolBarUI.class.getName(), "createUI");
		return new CSSToolBarUI(component);
	}

	@Override
	public void installUI(final JComponent component) {
		assert (component == this.component_);
		LOGGER.entering(CSSToolBarUI.class.getName(), "installUI");
		super.installUI(component);
		// Only while this CSSBorder stays installed do paint and getPreferredSize use the CSS
		// info.
		component.setBorder(new CSSBorder());
		component.setOpaque(false);
	}

	@Override
	public void paint(final Graphics g, final JComponent component) {
		final Border border = component.getBorder();
		if (border instanceof CSSBorder) {
			final Graphics2D g2 = (Graphics2D) g;
			final Composite composite = g2.getComposite();
			final BackgroundInfo info = CSS.getInfo(component);
			// The buffer has the component's size, so painting needs a non-empty width and height.
			final BufferedImage bi = new BufferedImage(component.getWidth(), component.getHeight(), BufferedImage.TYPE_INT_ARGB);
			final Graphics2D big = bi.createGraphics();
			big.setClip(new Rectangle(component.getWidth(), component.getHeight()));
			((CSSBorder) border).paintBorderAndBackground(component, big, 0, 0, component.getWidth(), component.getHeight());
			// Set on the screen graphics so the CSS opacity fades the whole finished image in one
			// step.
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, info.opacity));
			big.setFont(component.getFont());
			if (info.foreground != null) {
				if (!info.foreground.equals(component.getForeground())) {
					// The colour is changed only when it differs, and before the base paint runs,
					// so that paint sees the CSS foreground.
					component.setForeground(info.foreground);
				}
			}
			super.paint(big, component);
			g2.drawImage(bi, 0, 0, null);
			// Puts back the caller's composite for the rest of the paint cycle.
			g2.setComposite(composite);
		} else {
			super.paint(g, component);
		}
	}

	/**
	 * The Dimension gets calculated from Super Dimension but will respect the
	 * info.size Otherwise the calculated Dimension will be increased by
	 * border.Insets
	 */
	@Override
	public java.awt.Dimension getPreferredSize(final JComponent component) {
		assert (component == this.component_);
		Dimension size = super.getPreferredSize(component);
		final Border border = component.getBorder();
		if (border instanceof CSSBorder) {
			// The base delegate can return null, leaving Swing to ask the layout; because the CSS
			// sizes need an object to adjust, the layout's preferred size is taken directly, or an
			// empty size when there is no layout.
			if (size == null) {
				size = component.getLayout() != null
						? component.getLayout().preferredLayoutSize(component) : new Dimension();
			}
			final Insets in = border.getBorderInsets(component);
			LOGGER.fine("SIZE:" + size + "\tINSETS:" + in);
			final BackgroundInfo info = CSS.getInfo(component);
			if (info.size.width > 0) {
				size.width = in.left + in.right + info.size.width;
			}
			if (info.size.height > 0) {
				// With top and bottom insets of 4 and a CSS height of 24, the height becomes 32.
				size.height = in.top + in.bottom + info.size.height;
			}
		}
		// Without a CSSBorder this may still be null, in which case JComponent falls back to its
		// layout manager.
		return size;
	}
}
