/*
 * Renders a JSlider with a CSSBorder look. installUI swaps in a new CSSBorder and makes the slider
 * transparent. paint composes the border, the background and the base slider drawing in a
 * component-sized ARGB image, then draws that image once with the CSS opacity. getPreferredSize
 * replaces the base width or height with an explicit CSS size plus the border insets. Without a
 * CSSBorder, both methods use the plain Basic behavior.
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
import javax.swing.JSlider;
import javax.swing.border.Border;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicSliderUI;

public class CSSSliderUI extends BasicSliderUI {
	private static final Logger logger = Logger.getLogger(CSSSliderUI.class.getName());

	private final JComponent component_;

	public static ComponentUI createUI(final JComponent component) {
		assert component instanceof JSlider;
		logger.entering(CSSSliderUI.class.getName(), "createUI");

		return new CSSSliderUI(component);
	}

	public CSSSliderUI(final JComponent component) {
		super((JSlider)component);
		this.component_ = component;
	}

	@Override
	public void installUI(final JComponent component) {
		assert component == this.component_;
		logger.entering(CSSSliderUI.class.getName(), "installUI");

		super.installUI(component);
		// The border is set after super.installUI, replacing any border set there; this is what
		// sends paint and getPreferredSize into their CSS branches.
		component.setBorder(new CSSBorder());
		component.setOpaque(false);
	}

	@Override
	public void paint(Graphics g, JComponent component) {
		assert component == this.component_;
		Border border = component.getBorder();
		if (border instanceof CSSBorder) {
			Graphics2D g2 = (Graphics2D) g;

			Composite composite = g2.getComposite();

			BackgroundInfo info = CSS.getInfo(component);
			// The image needs a positive width and height, or the constructor throws, so this path
			// expects a laid-out slider.
			BufferedImage bi = new BufferedImage(component.getWidth(), component.getHeight(),
					BufferedImage.TYPE_INT_ARGB);
			Graphics2D big = bi.createGraphics();
			big.setClip(new Rectangle(component.getWidth(), component.getHeight()));
			((CSSBorder) border).paintBorderAndBackground(component, big, 0, 0, component.getWidth(), component.getHeight());

			// The opacity is applied only to g2. Everything drawn into big stays fully opaque
			// until the finished image is drawn, and the saved composite is restored afterward so
			// later painting is not faded.
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, info.opacity));

			big.setFont(component.getFont());
			if (info.foreground != null && !info.foreground.equals(component.getForeground())) {
				component.setForeground(info.foreground);
			}
			super.paint(big, component);
			g2.drawImage(bi, 0, 0, null);

			g2.setComposite(composite);
		} else {
			super.paint(g, component);
		}
	}

	@Override
	public Dimension getPreferredSize(JComponent component) {
		assert component == this.component_;
		Dimension size = super.getPreferredSize(component);
		Border border = component.getBorder();
		if (border instanceof CSSBorder) {
			Insets in = border.getBorderInsets(component);
			logger.fine("SIZE:" + size + "\tINSETS:" + in);
			BackgroundInfo info = CSS.getInfo(component);
			// Example: with insets of 2 on every side and a CSS width of 100, the width becomes
			// 104; a CSS height of 0 keeps the base height.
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
