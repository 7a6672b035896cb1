/*
 * Styles viewports from CSS: createUI builds one delegate per viewport, and installUI makes it
 * non-opaque but keeps its border. When a CSSBorder has been set on the viewport, paint renders
 * border, background and base painting into an offscreen ARGB image and draws it with the CSS
 * opacity, and getPreferredSize lets the shared Background helper apply the CSS info before
 * overriding width or height with positive CSS values plus the border insets. Any other border
 * leaves both to the base delegate.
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
import javax.swing.JViewport;
import javax.swing.border.Border;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicViewportUI;

public class CSSViewportUI extends BasicViewportUI {
	private final static Logger LOGGER = Logger.getLogger(CSSViewportUI.class.getName());
	/**
	 * The viewport this delegate was made for; installUI and getPreferredSize assert they get the
	 * same one.
	 */
	private final JComponent component_;

	public static ComponentUI createUI(final JComponent component) {
		assert (component instanceof JViewport);
		LOGGER.entering(CSSViewportUI.class.getName(), "createUI");
		return new CSSViewportUI(component);
	}

	protected CSSViewportUI(final JComponent component) {
		this.component_ = component;
	}

	@Override
	public void installUI(final JComponent component) {
		assert (component == this.component_);
		LOGGER.entering(CSSViewportUI.class.getName(), "installUI");
		super.installUI(component);
		// No CSSBorder is installed here, so the CSS branches run only if one has been set on the
		// viewport elsewhere; non-opaque makes Swing paint the ancestors underneath.
		component.setOpaque(false);
	}

	/**
	 * Processes the supplied JComponent to get the effective Css BackgroundInfo
	 * Paints the background of the associated JComponent
	 */
	@Override
	public void paint(final Graphics g, final JComponent component) {
		final Border border = component.getBorder();
		if (border instanceof CSSBorder) {
			final Graphics2D g2 = (Graphics2D) g;
			final Composite composite = g2.getComposite();
			final BackgroundInfo info = CSS.getInfo(component);
			// The buffer is sized to the viewport, so a zero width or height cannot be painted
			// this way.
			final BufferedImage bi = new BufferedImage(component.getWidth(), component.getHeight(), BufferedImage.TYPE_INT_ARGB);
			final Graphics2D big = bi.createGraphics();
			big.setClip(new Rectangle(component.getWidth(), component.getHeight()));
			((CSSBorder) border).paintBorderAndBackground(component, big, 0, 0, component.getWidth(), component.getHeight());
			// Set on the screen graphics so the whole composed image is faded once as it is drawn.
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, info.opacity));
			big.setFont(component.getFont());
			if (info.foreground != null) {
				if (!info.foreground.equals(component.getForeground())) {
					// Changed only when different, and before the base paint, so that paint uses
					// the CSS foreground.
					component.setForeground(info.foreground);
				}
			}
			super.paint(big, component);
			g2.drawImage(bi, 0, 0, null);
			// Puts back the caller's composite so later drawing on the same graphics is not faded.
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
		final Dimension size;
		final Border border = component.getBorder();
		if (border instanceof CSSBorder) {
			final BackgroundInfo info = CSS.getInfo(component);
			// The CSS info goes to the Background helper before the base size is taken, so any
			// component properties it updates are in place for that call.
			Background.updateComponentProperties(component, info);

			size = super.getPreferredSize(component);
			final Insets in = border.getBorderInsets(component);
			if (info.size.width > 0) {
				// With left and right insets of 5 and a CSS width of 50, the width becomes 60.
				size.width = in.left + in.right + info.size.width;
			}
			if (info.size.height > 0) {
				size.height = in.top + in.bottom + info.size.height;
			}
		} else {
			// Without a CSSBorder the base delegate's size is returned unchanged.
			size = super.getPreferredSize(component);
		}
		return size;
	}
}
