/*
 * Renders a JSpinner through a CSSBorder. installUI sets a new CSSBorder and clears opacity. paint
 * draws the border, the background and the base spinner painting into an ARGB image the size of
 * the component, then shows it with the CSS opacity. getPreferredSize first updates the component
 * from the CSS info, then replaces the base width or height with any explicit CSS size plus the
 * border insets. Without a CSSBorder, both methods fall back to the Basic spinner behavior.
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
import javax.swing.JSpinner;
import javax.swing.border.Border;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicSpinnerUI;

public class CSSSpinnerUI extends BasicSpinnerUI {
	private static final Logger LOGGER = Logger.getLogger(CSSSpinnerUI.class.getName());

	private final JComponent component_;

	public static ComponentUI createUI(final JComponent component) {
		assert component instanceof JSpinner;
		LOGGER.entering(CSSSpinnerUI.class.getName(), "createUI");

		return new CSSSpinnerUI(component);
	}

	protected CSSSpinnerUI(final JComponent component) {
		this.component_ = component;
	}

	@Override
	public void installUI(final JComponent component) {
		assert component == this.component_;
		LOGGER.entering(CSSSpinnerUI.class.getName(), "installUI");

		super.installUI(component);
		// The border is set after super.installUI, so the CSSBorder is the border that paint and
		// getPreferredSize find.
		component.setBorder(new CSSBorder());
		component.setOpaque(false);
	}

	@Override
	public void paint(Graphics g, JComponent component) {
		Border border = component.getBorder();
		if (border instanceof CSSBorder) {
			Graphics2D g2 = (Graphics2D) g;

			Composite composite = g2.getComposite();

			BackgroundInfo info = CSS.getInfo(component);
			BufferedImage bi = new BufferedImage(component.getWidth(), component.getHeight(),
					BufferedImage.TYPE_INT_ARGB);
			Graphics2D big = bi.createGraphics();
			big.setClip(new Rectangle(component.getWidth(), component.getHeight()));
			((CSSBorder) border).paintBorderAndBackground(component, big, 0, 0, component.getWidth(), component.getHeight());

			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, info.opacity));

			big.setFont(component.getFont());
			// The CSS foreground is copied onto the spinner before super.paint, so the base
			// painting uses it; the equality check skips the setter when nothing changed.
			if (info.foreground != null && !info.foreground.equals(component.getForeground())) {
				component.setForeground(info.foreground);
			}
			// super.paint draws into big, so its output gets the opacity set on g2 only when the
			// image is drawn on the next line.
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
		Dimension d;
		Border border = component.getBorder();
		if (border instanceof CSSBorder) {
			BackgroundInfo info = CSS.getInfo(component);
			// updateComponentProperties runs before super.getPreferredSize, so whatever it changes
			// on the spinner is in place when the base size is measured.
			Background.updateComponentProperties(component, info);
			d = super.getPreferredSize(component);

			Insets in = border.getBorderInsets(component);

			//Apply explicit sizes
			if (info.size.width > 0) {
				d.width = in.left + in.right + info.size.width;
			}
			// Only a positive size counts as explicit. With top and bottom insets of 3 and a CSS
			// height of 20 the result is 26; otherwise the base height stays.
			if (info.size.height > 0) {
				d.height = in.top + in.bottom + info.size.height;
			}
		} else {
			d = super.getPreferredSize(component);
		}
		return d;
	}
}
