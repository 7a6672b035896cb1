/*
 * Swing UI delegate that paints check boxes from CSS. installUI sets the element to "body" if none
 * is set, turns on rollover, makes the box transparent and installs a CSSBorderResource. It uses
 * the CSS background images for a span of class "checkbox" as the box image when any exist, and
 * otherwise wraps the default icon in ZoomedIcon. With a CSSBorder, paint draws background, border
 * and the basic check box into a pooled buffer with the content shifted 5 pixels right. It then
 * blends the buffer at the CSS opacity and draws a dotted rounded focus ring on top.
 * getPreferredSize adds border insets plus 10 pixels of width, and paintText uses the CSS font and
 * foreground.
 */
package com.ge.med.iungo.laf;

import com.ge.med.iungo.border.CSSBorder;
import com.ge.med.iungo.border.CSSBorderResource;
import com.ge.med.iungo.css.BackgroundInfo;
import com.ge.med.iungo.css.CSS;
import com.ge.med.iungo.graphics.Background;
import com.ge.med.iungo.graphics.ZoomedIcon;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicCheckBoxUI;
import javax.swing.plaf.basic.BasicGraphicsUtils;

import sun.swing.SwingUtilities2;

/** Paint a JCheckBox
 *	using CSS for background image, and the foregraund image for the check mark.
 *
 */
public class CSSCheckBoxUI extends BasicCheckBoxUI {
	private static final Logger LOGGER = Logger.getLogger(CSSCheckBoxUI.class.getName());   // Logger

	/** Create the UI for the class */
	public static ComponentUI createUI(final JComponent component) {
		LOGGER.entering(CSSCheckBoxUI.class.getName(), "createUI");   // NOI18N

		return new CSSCheckBoxUI(component);
	}

	/** Create the UI */
	protected CSSCheckBoxUI(final JComponent component) {
		super();
		component_ = component;
	}
	
	private class CBIcon implements Icon {
		private JComponent dummy_ =
				new AbstractButton() {
					// Initialize with checkbox
					{
						putClientProperty("css_element", "span");
						putClientProperty("css_class", "checkbox");
					}
					public boolean isEnabled() { return CSSCheckBoxUI.this.component_.isEnabled(); }
					public boolean isSelected() { return CSSCheckBoxUI.this.component_ instanceof AbstractButton && ((AbstractButton)CSSCheckBoxUI.this.component_).isSelected();  }
					public boolean isFocusPainted() { return CSSCheckBoxUI.this.component_ instanceof AbstractButton && ((AbstractButton)CSSCheckBoxUI.this.component_).isFocusPainted();  }
					public boolean isFocusOwner() { return CSSCheckBoxUI.this.component_ instanceof AbstractButton && ((AbstractButton)CSSCheckBoxUI.this.component_).isFocusOwner();  }
					public void setFocusable(boolean b) { if (CSSCheckBoxUI.this.component_ instanceof AbstractButton) ((AbstractButton)CSSCheckBoxUI.this.component_).setFocusable(b); }
					public boolean isFocusCycleRoot() { return CSSCheckBoxUI.this.component_ instanceof AbstractButton && ((AbstractButton)CSSCheckBoxUI.this.component_).isFocusCycleRoot();  }
					public ButtonModel getModel() { return CSSCheckBoxUI.this.component_ instanceof AbstractButton ? ((AbstractButton)CSSCheckBoxUI.this.component_).getModel():super.getModel();  }
				};
		
		@Override
		public int getIconWidth() {
			BackgroundInfo info = CSS.getInfo(dummy_);
			return info.size.width;
		}

		@Override
		public int getIconHeight() {
			BackgroundInfo info = CSS.getInfo(dummy_);
			return info.size.height;
		}

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			Graphics2D g2 = (Graphics2D)g;
			final BackgroundInfo info = CSS.getInfo(dummy_);
			final AffineTransform saveTransform = g2.getTransform();
			final Shape saveClip = g2.getClip();
			// Clipping to the CSS size keeps background images inside the icon box. The transform
			// and clip are restored afterwards.
			g.clipRect(x,y,info.size.width,info.size.height);
			g.translate(x,y);
			Background.paintImages(info, g, 0,0,info.size.width, info.size.height);
			
			g2.setTransform(saveTransform);
			g2.setClip(saveClip);

		}
		
		/**
		 * True only when CSS lists at least one background image. Otherwise installUI falls back
		 * to the zoomed default icon.
		 */
		public boolean isAvailable() {
			BackgroundInfo info = CSS.getInfo(dummy_);
			if (!info.backgroundImageList.isEmpty())
				return true;
			return false;
		}
	};
	

	/** Initialize the UI */
	public void installUI(final JComponent component)
	{
		assert(component==component_);

		LOGGER.entering(CSSCheckBoxUI.class.getName(), "installUI");   // NOI18N
		super.installUI(component);

		
		// An element the caller already set is kept.
		if (component.getClientProperty("css_element")==null) {
			component.putClientProperty("css_element", "body");
		}
		((AbstractButton)component).setRolloverEnabled(true);

		
		// Set the CSS
		component.setOpaque(false);

		// paint and getPreferredSize take their CSS path only when the border is an instance of
		// CSSBorder.
		component.setBorder(new CSSBorderResource());
		
		CBIcon cbIcon = new CBIcon();
		
		if (cbIcon.isAvailable()) {
			((AbstractButton)component).setIcon(cbIcon);
		} else {
			// icon is the inherited default box icon filled in by super.installUI. If it is null,
			// no icon is set here.
			if (icon!=null) {
				icon = new ZoomedIcon(icon);
				((AbstractButton)component).setIcon(icon);
			}
		}
	}

	/** Paint the checkbox.
	 * It uses CSS to paint the border and/or background of the checkbox.
	 */
	public void paint(final Graphics g, final JComponent component)
	{
		final Border border = component.getBorder();
		if (border instanceof CSSBorder) {

			
			final BackgroundInfo info = CSS.getInfo(component);
			Background.updateComponentProperties(component, info);

			// Add opacity to image
			final BufferedImage bi = Background.getBuffer(component.getSize());
			Graphics2D g2 = bi.createGraphics();
			
			// Both clips limit drawing to the component bounds inside the buffer, which can be a
			// pooled image of a different size.
			g2.setClip(new Rectangle(component.getSize()));
			g2.clipRect(0,0,component.getWidth(), component.getHeight());

			// Background and border go into the buffer only when border painting is on. The
			// content below is painted either way.
			if (((AbstractButton)component).isBorderPainted()) {

				Background.paintBackgroundToBuffer(g2, component, info, (CSSBorder)border);
			}
			
			g2.setFont(component.getFont());
			
			// The content shifts 5 pixels right for super.paint and shifts back afterwards. The
			// extra 10 pixels in getPreferredSize leave room for it.
			g2.translate(5, 0);
			Background.addFontRenderingHints(g2, component);

			super.paint(g2, component);
			g2.translate(-5, 0);

			// The buffer goes back to the pool right after blending. The focus ring below is drawn
			// straight on g, so it is not faded by the opacity.
			Background.paintFromBuffer(g, bi, info.opacity);
			Background.recycleBuffer(bi);

			if (((AbstractButton)component).isFocusPainted()&& component.hasFocus()) {
				g2 = (Graphics2D)g;
				g2.setColor(Color.gray);
				// A 1-pixel stroke dashed 1 on and 2 off. The rounded rectangle has an 8-pixel arc
				// and runs to width-1 and height-1, so its right and bottom edges stay inside the
				// component.
				g2.setStroke(new BasicStroke(1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_ROUND, 0, new float[] {1,2}, 0));
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2.draw(new RoundRectangle2D.Double(0,0,component.getWidth()-1,component.getHeight()-1,8,8));
			}
		} else {

			super.paint(g, component);

		}
	}

	@Override
	protected void paintText(Graphics g, AbstractButton b,
	                         Rectangle textRect, String text)
	{
	
		ButtonModel model = b.getModel();
		int mnemIndex = b.getDisplayedMnemonicIndex();

		// The CSS font and foreground replace the button's own for the label.
		final BackgroundInfo info = CSS.getInfo(b);
		
		g.setFont(info.font);
		FontMetrics fm = g.getFontMetrics(info.font);
		g.setColor(info.foreground);
		
		if (model.isEnabled()) {
	        // paint the text normally
			BasicGraphicsUtils.drawStringUnderlineCharAt(g, text, mnemIndex,
												  textRect.x + getTextShiftOffset(), textRect.y + fm.getAscent() + getTextShiftOffset());
		}
		else {
	        // paint the text disabled
			Color fg = g.getColor();
			// Disabled text halves the alpha with integer division, so 255 becomes 127. It is
			// drawn without the text shift offset.
			fg = new Color(fg.getRed(),fg.getGreen(),fg.getBlue(),fg.getAlpha()/2);
			g.setColor(fg);

			SwingUtilities2.drawStringUnderlineCharAt(b, g,text, mnemIndex,
												   textRect.x, textRect.y + fm.getAscent());
		}
	}

	
	/** Get the size of the checkbox */
	public Dimension getPreferredSize(final JComponent component) {
		assert (component == component_);
		final Dimension size;
		final Border border = component.getBorder();

		if (border instanceof CSSBorder) {
			final BackgroundInfo info = CSS.getInfo(component);
			Background.updateComponentProperties(component, info);
			// Example: a super size of 60x20 with border insets of 2 on every side becomes
			// 2+2+60+10 = 74 wide and 2+2+20 = 24 high.
			size = super.getPreferredSize(component);

			// Extend the preferred size to get a correct layout
			final Insets in = border.getBorderInsets(component);
					// Note: we consider that the text/icon will be horizontal!
			size.width = in.left + in.right + size.width+10;
			size.height = in.top + in.bottom + size.height;
		} else {
			size = super.getPreferredSize(component);
		}

		return size;

	}
	
	private final JComponent component_;
}
