/*
 * Styles trees from CSS: createUI builds one delegate per tree, and installUI installs a CSSBorder
 * and makes the tree non-opaque. While that border is present, paint draws the CSS border and
 * background plus the base tree painting into an offscreen ARGB image and copies it to the screen
 * with the CSS opacity, applying the CSS foreground first. getPreferredSize takes the base size
 * and overrides width or height only where the CSS gives a positive value, plus the border insets.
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
import javax.swing.JTree;
import javax.swing.border.Border;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTreeUI;

public class CSSTreeUI extends BasicTreeUI {
	private final static Logger LOGGER = Logger.getLogger(CSSTreeUI.class.getName());
	/**
	 * The tree this delegate was created for; installUI and getPreferredSize assert they receive
	 * it.
	 */
	private final JComponent component_;

	protected CSSTreeUI(final JComponent component) {
		this.component_ = component;
	}

	// ----------------------------------------------------------------------
	// create UI
	// ----------------------------------------------------------------------
	public static ComponentUI createUI(final JComponent component) {
		assert (component instanceof JTree);
		LOGGER.entering(CSSTreeUI.class.getName(), "createUI");
		return new CSSTreeUI(component);
	}

	@Override
	public void installUI(final JComponent component) {
		assert (component == this.component_);
		LOGGER.entering(CSSTreeUI.class.getName(), "installUI");
		super.installUI(component);
		// The CSS branches in paint and getPreferredSize depend on this border staying in place.
		component.setBorder(new CSSBorder());
		component.setOpaque(false);
	}

	// ----------------------------------------------------------------------
	// paint
	// ----------------------------------------------------------------------
	@Override
	public void paint(final Graphics g, final JComponent component) {
		final Border border = component.getBorder();
		if (border instanceof CSSBorder) {
			final Graphics2D g2 = (Graphics2D) g;
			final Composite composite = g2.getComposite();
			final BackgroundInfo info = CSS.getInfo(component);
			// A fresh buffer of the tree's current size is made on each paint, so the size must be
			// non-empty.
			final BufferedImage bi = new BufferedImage(component.getWidth(), component.getHeight(), BufferedImage.TYPE_INT_ARGB);
			final Graphics2D big = bi.createGraphics();
			// Clipping to the full buffer keeps border, background and tree drawing within the
			// image bounds.
			big.setClip(new Rectangle(component.getWidth(), component.getHeight()));
			((CSSBorder) border).paintBorderAndBackground(component, big, 0, 0, component.getWidth(), component.getHeight());
			// Applied to the screen graphics, so the opacity fades the composed image as a whole
			// when it is drawn.
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, info.opacity));
			big.setFont(component.getFont());
			if (info.foreground != null) {
				// Updated only on change, and before the base paint, so the tree is drawn with the
				// CSS foreground.
				if (!info.foreground.equals(component.getForeground())) {
					component.setForeground(info.foreground);
				}
			}
			super.paint(big, component);
			g2.drawImage(bi, 0, 0, null);
			// Restores the caller's composite after the image is drawn.
			g2.setComposite(composite);
		} else {
			super.paint(g, component);
		}
	}

	@Override
	public java.awt.Dimension getPreferredSize(final JComponent component) {
		assert (component == this.component_);
		final Dimension size = super.getPreferredSize(component);
		final Border border = component.getBorder();
		if (border instanceof CSSBorder) {
			final Insets in = border.getBorderInsets(component);
			LOGGER.fine("SIZE:" + size + "\tINSETS:" + in);
			final BackgroundInfo info = CSS.getInfo(component);
			// With left and right insets of 2 and a CSS width of 100, the width becomes 104; a CSS
			// value of 0 or less keeps the base dimension.
			if (info.size.width > 0) {
				size.width = in.left + in.right + info.size.width;
			}
			if (info.size.height > 0) {
				size.height = in.top + in.bottom + info.size.height;
			}
		}
		return size;
	}
}
