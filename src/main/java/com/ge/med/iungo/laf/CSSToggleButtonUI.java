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
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.LookAndFeel;
import javax.swing.border.Border;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicGraphicsUtils;
import javax.swing.plaf.basic.BasicToggleButtonUI;

/**
 * CSS-UI for a JToggleButton Component<br>
 * This is derived from the simple BasicToggleButtonUI no changes in behavoir,
 * in addition the componentUI is set to non-opaque and a CSS border is set.
 * Aditionally a MouseListener is installed which updates the css-class
 * property
 * 
 * Protected constructor forces to use the factory function
 * 
 *
 */
public class CSSToggleButtonUI extends BasicToggleButtonUI {
	private static final Logger LOGGER = Logger.getLogger(CSSToggleButtonUI.class.getName());
	private MouseListener mouseListener = null;
	private final JComponent component_;

	/**
	 * Builds one UI per button, so every instance is bound to a single component and installUI
	 * only accepts that same component.
	 */
	public static ComponentUI createUI(final JComponent component) {
		assert component instanceof AbstractButton;
		LOGGER.entering(CSSToggleButtonUI.class.getName(), "createUI");
		return new CSSToggleButtonUI(component);
	}

	/**
	 * Protected so instances come from createUI; the stored component is what the asserts in
	 * installUI, paint and getPreferredSize compare against.
	 */
	protected CSSToggleButtonUI(final JComponent component) {
		this.component_ = component;
	}

	@Override
	public void installUI(final JComponent component) {
		assert component == this.component_;
		LOGGER.entering(CSSToggleButtonUI.class.getName(), "installUI");
		super.installUI(component);

		final AbstractButton abstractButton = (AbstractButton) component;

		// Each button requires a border
		abstractButton.setRolloverEnabled(true);
		component.setBorder(new CSSBorder());
		// installProperty leaves an opacity the application set explicitly untouched and only
		// replaces a look-and-feel default.
		LookAndFeel.installProperty(component, "opaque", Boolean.FALSE);

		// A css_class already set by the application is kept, so the toggle data attribute is only
		// added together with the default class.
		if (component.getClientProperty("css_class") == null) {
			component.putClientProperty("css_class", "btn");
			component.putClientProperty("css_attribute_data-toggle", "button");
		}
		// The listener is created and added only once, so installing the UI again does not attach
		// a second listener.
		if (this.mouseListener == null) {
			this.mouseListener = new MouseAdapter() {
				@Override
				public void mouseClicked(final MouseEvent mouseEvent) {
					final AbstractButton abstractButton = (AbstractButton) mouseEvent.getSource();
					final boolean isSelected = abstractButton.getModel().isSelected();
					// Keeps the css class in step with the selection after a click, so the CSS
					// lookup can pick the active style.
					abstractButton.putClientProperty("css_class", isSelected ? ("btn active") : ("btn"));
				}
			};
			this.component_.addMouseListener(this.mouseListener);
		}
	}

	@Override
	public void update(final Graphics g, final JComponent c) {
		final AbstractButton abstractButton = (AbstractButton) c;
		final boolean isSelected = abstractButton.getModel().isSelected();
		// Recomputed on every repaint as well, because selection can change without a mouse click,
		// for example from code or the keyboard.
		abstractButton.putClientProperty("css_class", isSelected ? ("btn active") : ("btn"));
		if (c.isOpaque()) {
			g.setColor(c.getBackground());
			g.fillRect(0, 0, c.getWidth(), c.getHeight());
		}
		// The css_class must be set before paint, because paint reads the CSS info for the current
		// class.
		paint(g, c);
		LOGGER.exiting(CSSToggleButtonUI.class.getName(), "Called update()");
	}

	@Override
	public void uninstallUI(final JComponent component) {
		LOGGER.entering(CSSToggleButtonUI.class.getName(), "uninstallUI");
		super.uninstallUI(component);
	}

	/**
	 * Processes the supplied JComponent to get the effective Css BackgroundInfo
	 * Set the "opaque" ClientProperty Paints the background of the associated
	 * JComponent
	 */
	@Override
	public void paint(final Graphics g, final JComponent component) {
		assert component == this.component_;
		final BackgroundInfo info = CSS.getInfo(component);
		// Has to run before the border and buffer use the info, since it applies the CSS values to
		// the component.
		Background.updateComponentProperties(component, info);

		final Border border = component.getBorder();

		if (border instanceof CSSBorder) {
			// Text is drawn into an off-screen buffer so the whole button can be composited at
			// once with the CSS opacity.
			final BufferedImage bi = Background.getBuffer(component.getSize());
			final Graphics2D g2 = bi.createGraphics();
			Background.paintBackgroundToBuffer(g2, component, info, (CSSBorder) border);
			// paint into buffer
			g2.setFont(component.getFont());
			Background.addFontRenderingHints(g2, component);
			super.paint(g2, component);
			// paint from buffer to image
			Background.paintFromBuffer(g, bi, info.opacity);
			// The buffer goes back to the pool only after paintFromBuffer has copied it onto the
			// target graphics.
			Background.recycleBuffer(bi);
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
	public Dimension getPreferredSize(final JComponent component) {
		assert component == this.component_;
		final Border border = component.getBorder();
		final Dimension size;
		// CSS sizing applies only while the border is painted; otherwise the basic preferred size
		// is returned unchanged.
		if ((border instanceof CSSBorder) && ((AbstractButton) component).isBorderPainted()) {
			final BackgroundInfo info = CSS.getInfo(component);
			Background.updateComponentProperties(component, info);

			size = super.getPreferredSize(component);
			final Insets in = border.getBorderInsets(component);
			if (info.size.width > 0) {
				// A positive CSS width replaces the computed width and becomes the content width
				// plus border insets, e.g. width 80 with insets 4 and 4 gives 88.
				size.width = in.left + in.right + info.size.width;
			}
			if (info.size.height > 0) {
				size.height = in.top + in.bottom + info.size.height;
			}
		} else {
			size = super.getPreferredSize(component);
		}
		return size;
	}

	/**
	 * Paints the text in the CSS foreground color
	 * 
	 */
	@Override
	protected void paintText(final Graphics g, final AbstractButton component, final Rectangle textRect, final String text) {
		// Uses the CSS foreground for the current class rather than the component's own foreground
		// color.
		g.setColor(CSS.getInfo(component).foreground);
		final FontMetrics fm = g.getFontMetrics(component.getFont());
		BasicGraphicsUtils.drawStringUnderlineCharAt(g, text, component.getDisplayedMnemonicIndex(), textRect.x + getTextShiftOffset(), textRect.y + fm.getAscent() + getTextShiftOffset());
	}
}
