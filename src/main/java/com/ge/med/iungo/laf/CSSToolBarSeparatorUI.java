/*
 * Gives tool bar separators a CSS look: createUI builds one delegate per separator, installUI
 * swaps in a CSSBorder and clears opacity, and paint and getPreferredSize then read the
 * separator's CSS info. While that border is present, painting goes through an offscreen ARGB
 * image holding the CSS border, background and the base separator drawing, which is copied onto
 * the screen graphics with the CSS opacity. Sizing keeps the base size unless the CSS gives a
 * positive width or height.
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
import javax.swing.plaf.basic.BasicToolBarSeparatorUI;

public class CSSToolBarSeparatorUI extends BasicToolBarSeparatorUI {
	private final static Logger LOGGER = Logger.getLogger(CSSToolBarSeparatorUI.class.getName());
	/**
	 * The separator this delegate was created for; the assertions compare the arguments of
	 * installUI and getPreferredSize against it, so each instance serves a single component.
	 */
	private final JComponent component_;

	protected CSSToolBarSeparatorUI(final JComponent component) {
		this.component_ = component;
	}

	// ----------------------------------------------------------------------
	// create UI
	// ----------------------------------------------------------------------
	public static ComponentUI createUI(final JComponent component) {
		// Checked only when assertions are enabled; otherwise any component type passes.
		assert (component instanceof JToolBar.Separator);
		LOGGER.entering(CSSToolBarSeparatorUI.class.getName(), "createUI");
		return new CSSToolBarSeparatorUI(component);
	}

	@Override
	public void installUI(final JComponent component) {
		assert (component == this.component_);
		LOGGER.entering(CSSToolBarSeparatorUI.class.getName(), "installUI");
		super.installUI(component);
		// This CSSBorder is what switches paint and getPreferredSize into their CSS branches; if
		// the border is later replaced by another type, both fall back to the base behaviour.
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
			// BufferedImage rejects a zero width or height, so this branch needs a component that
			// already has a non-empty size.
			final BufferedImage bi = new BufferedImage(component.getWidth(), component.getHeight(), BufferedImage.TYPE_INT_ARGB);
			final Graphics2D big = bi.createGraphics();
			big.setClip(new Rectangle(component.getWidth(), component.getHeight()));
			((CSSBorder) border).paintBorderAndBackground(component, big, 0, 0, component.getWidth(), component.getHeight());
			// The opacity goes on the screen graphics, not the buffer, so it is applied once to
			// the finished image when it is drawn.
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, info.opacity));
			big.setFont(component.getFont());
			if (info.foreground != null) {
				// The foreground is updated only when the CSS colour differs, so the base painting
				// below uses the CSS colour.
				if (!info.foreground.equals(component.getForeground())) {
					component.setForeground(info.foreground);
				}
			}
			super.paint(big, component);
			g2.drawImage(bi, 0, 0, null);
			// Restores the caller's composite so later painting on the same graphics is not faded
			// by this opacity.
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
			// With left and right insets of 3 and a CSS width of 20, the width becomes 26 whatever
			// the base width was; a CSS value of 0 or less leaves that dimension at the base size.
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
