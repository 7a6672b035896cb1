/*
 * Paints a JScrollPane with CSS styling. When the border is a CSSBorder, paint fills a reusable
 * offscreen buffer with the CSS background, font hints and the standard scroll pane painting, then
 * draws that buffer with the CSS opacity. Otherwise paint only copies the CSS foreground and
 * background onto the component before the standard painting. Each UI instance belongs to the
 * single component it was created for.
 */
package com.ge.med.iungo.laf;

import com.ge.med.iungo.border.CSSBorder;
import com.ge.med.iungo.css.BackgroundInfo;
import com.ge.med.iungo.css.CSS;
import com.ge.med.iungo.graphics.Background;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.KeyboardFocusManager;
import java.awt.image.BufferedImage;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicScrollPaneUI;

public class CSSScrollPaneUI extends BasicScrollPaneUI {
	private static final Logger LOGGER = Logger.getLogger(CSSScrollPaneUI.class.getName());

	/**
	 * The component this instance was created for; installUI and paint assert that they are handed
	 * this same one.
	 */
	private final JComponent component_;

	public static ComponentUI createUI(final JComponent component) {
		assert component instanceof JScrollPane;
		LOGGER.entering(CSSScrollPaneUI.class.getName(), "createUI");

		return new CSSScrollPaneUI(component);
	}

	protected CSSScrollPaneUI(final JComponent component) {
		this.component_ = component;
	}

	@Override
	public void installUI(final JComponent component) {
		assert component == this.component_;
		LOGGER.entering(CSSScrollPaneUI.class.getName(), "installUI");

		super.installUI(component);
		// The pane and its viewport are both made non-opaque, so the viewport does not fill over
		// the background that paint draws.
		component.setOpaque(false);
		((JScrollPane) component).getViewport().setOpaque(false);
	}

	@Override
	public void paint(Graphics g, JComponent component) {
		assert component == this.component_;
		Border border = component.getBorder();
		if (border instanceof CSSBorder) {
			Component focus = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
			// css_focus is true when the focus owner is the pane itself or anything inside it,
			// because isDescendingFrom also returns true for equal arguments.
			component.putClientProperty("css_focus", focus != null && SwingUtilities.isDescendingFrom(focus, component));

			BackgroundInfo info = CSS.getInfo(component);
			BufferedImage bi = Background.getBuffer(component.getSize());
			Graphics2D g2 = bi.createGraphics();
			Background.paintBackgroundToBuffer(g2, component, info, (CSSBorder) border);
			g2.setFont(component.getFont());
			Background.addFontRenderingHints(g2, component);
			super.paint(g2, component);

			// The buffer is returned to Background.recycleBuffer only after it has been drawn to
			// g, so it is never reused while still needed.
			Background.paintFromBuffer(g, bi, info.opacity);

			Background.recycleBuffer(bi);
		} else {
			BackgroundInfo info = CSS.getInfo(component);
			// The equality checks skip the setters when the CSS color already matches, so repeated
			// paints do not reset the same value.
			if (info.foreground != null && !info.foreground.equals(component.getForeground())) {
				component.setForeground(info.foreground);
			}
			if (info.background != null && !info.background.equals(component.getBackground())) {
				component.setBackground(info.background);
			}
			super.paint(g, component);
		}
	}

}
