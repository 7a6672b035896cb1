/*
 * Swing UI delegate that paints buttons from CSS. installUI makes the button transparent, turns on
 * rollover, gives it a default CSS class and attaches a pseudo component for its :before part.
 * When the border is a CSSBorder and border painting is on, paint draws the CSS background and
 * border and then the standard button content into a pooled off-screen buffer, and composites the
 * result at the CSS opacity. In the same case, getPreferredSize lets a positive CSS width or
 * height replace the computed size, plus the border insets. Otherwise both methods defer to
 * BasicButtonUI.
 */
package com.ge.med.iungo.laf;

import com.ge.med.iungo.border.CSSBorder;
import com.ge.med.iungo.css.BackgroundInfo;
import com.ge.med.iungo.css.CSS;
import com.ge.med.iungo.graphics.Background;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.LookAndFeel;
import javax.swing.border.Border;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicGraphicsUtils;

/** Paint a JButton using CSS to change its behaviour */
public class CSSButtonUI extends BasicButtonUI {
	private static final Logger LOGGER = Logger.getLogger(CSSButtonUI.class.getName());   // Logger

	/** Create the UI */
	public static ComponentUI createUI(final JComponent component) {
		// Each instance is bound to one component, and later methods assert they are handed that
		// same component.
		assert (component instanceof AbstractButton);

		LOGGER.entering(CSSButtonUI.class.getName(), "createUI");   // NOI18N

		return new CSSButtonUI(component);
	}

	/** Create the UI */
	protected CSSButtonUI(final JComponent component) {
		super();
		component_ = component;
	}

	@Override
	public void installUI(final JComponent component) {
		assert component == component_;

		LOGGER.entering(CSSButtonUI.class.getName(), "installUI");   // NOI18N

		super.installUI(component);
		// Force rollover
		((AbstractButton)component).setRolloverEnabled(true);

		// Buttons are transparent
		LookAndFeel.installProperty(component, "opaque", Boolean.FALSE);

		// A class the caller already set is kept, so only buttons with no class get "btn".
		if (component.getClientProperty("css_class")==null) {
			component.putClientProperty("css_class", "btn");
		}

		// <BUTTON>:before
		JComponent before = new JComponent() {};
		// The pseudo component is not added to the component tree here. Its client properties link
		// it back to the button and mark it as the :before pseudo element for CSS lookups.
		before.putClientProperty("css_relative", component);
		before.putClientProperty("css_pseudo", Boolean.TRUE);
		before.putClientProperty("css_before", Boolean.TRUE);
		component.putClientProperty("css_pseudo_before", before);
	}

	/** Paint the button.
	 * It uses CSS to paint the border and/or background of the button.
	 */
	@Override
	public void paint(final Graphics g, final JComponent component) {
		assert component == component_;
		final BackgroundInfo info = CSS.getInfo(component);
		Background.updateComponentProperties(component, info);

		final Border border = component.getBorder();
		if (border instanceof CSSBorder && ((AbstractButton)component).isBorderPainted()) {
			// The buffer comes from a shared pool and must go back through recycleBuffer. Painting
			// everything into it lets text and icon take the CSS opacity in one composite step.
			final BufferedImage bi = Background.getBuffer(component.getSize());
			Graphics2D g2 = bi.createGraphics();
			Background.paintBackgroundToBuffer(g2, component, info, (CSSBorder)border);
			g2.setFont(component.getFont());
			Background.addFontRenderingHints(g2, component);

			// This must run after the background is in the buffer, or the background would cover
			// the icon and text.
			super.paint(g2, component);
			Background.paintFromBuffer(g, bi, info.opacity);
			Background.recycleBuffer(bi);
		} else {
			super.paint(g, component);
		}
	}

	@Override
	public Dimension getPreferredSize(final JComponent component) {
		assert component == component_;
		final Border border = component.getBorder();
		final Dimension size;
		if (border instanceof CSSBorder && ((AbstractButton)component).isBorderPainted()) {
			final BackgroundInfo info = CSS.getInfo(component);
			Background.updateComponentProperties(component, info);
			size = super.getPreferredSize(component);
			// Note: we include the whole width for everything
			final Insets in = border.getBorderInsets(component);
			// Example: border insets of 4 on the left and 4 on the right with a CSS width of 80
			// give a preferred width of 88, whatever the text length. A width of 0 or less keeps
			// super's value.
			if (info.size.width>0) {
				size.width = in.left+in.right+info.size.width;
			}
			if (info.size.height>0) {
				size.height = in.top+in.bottom+info.size.height;
			}
		} else {
			size = super.getPreferredSize(component);
		}
		return size;

	}
	private final JComponent component_;

	@Override
	protected void paintText(Graphics g, AbstractButton component,
	                         Rectangle textRect, String text)
	{
		// Draws in the component foreground with the font already on the graphics, which the CSS
		// path set from component.getFont(). Unlike the basic version, there is no separate
		// disabled rendering.
		g.setColor(component.getForeground());
		FontMetrics fm = g.getFontMetrics(g.getFont());
		BasicGraphicsUtils.drawStringUnderlineCharAt(g, text,
								  component.getDisplayedMnemonicIndex(),
								  textRect.x + getTextShiftOffset(),
								  textRect.y + fm.getAscent() + getTextShiftOffset());
	}

}
