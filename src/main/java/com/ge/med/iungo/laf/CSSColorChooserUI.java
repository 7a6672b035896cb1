/*
 * Swing UI delegate for color choosers styled by CSS. installUI gives the chooser a CSSBorder and
 * makes it transparent. paint draws border, background and the standard chooser content into a new
 * ARGB image the size of the component. It then draws that image onto the target at the CSS
 * opacity and restores the previous composite. getPreferredSize starts from the basic size, falls
 * back to the layout manager when that is null, and lets a positive CSS width or height replace
 * that dimension, plus border insets.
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

import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicColorChooserUI;

/** Support the UI for color chooser using CSS */
public class CSSColorChooserUI extends BasicColorChooserUI {
	private static final Logger LOGGER = Logger.getLogger(CSSColorChooserUI.class.getName());   // Logger

	/** Create the UI for the class */
	public static ComponentUI createUI(final JComponent component) {
    	assert(component instanceof JColorChooser);
    	
		LOGGER.entering(CSSColorChooserUI.class.getName(), "createUI");   // NOI18N

		return new CSSColorChooserUI(component);
	}

	/** Create the UI */
	protected CSSColorChooserUI(final JComponent component) {
		super();
		component_ = component;
	}

	/** Initialize the UI */
	public void installUI(final JComponent component)
	{
		assert (component == component_);

		LOGGER.entering(CSSColorChooserUI.class.getName(), "installUI");   // NOI18N
		super.installUI(component);

		// Set the CSS
		component.setBorder(new CSSBorder());
		component.setOpaque(false);
		
	}

	public void paint(final Graphics g, final JComponent component)
	{
		final Border border = component.getBorder();
		if (border instanceof CSSBorder) {

			final Graphics2D g2 = (Graphics2D)g;
			// The opacity is set on the caller's graphics, so the old composite is saved here and
			// put back at the end to keep later painting from being faded.
			final Composite composite = g2.getComposite();		// Save transparency

			final BackgroundInfo info = CSS.getInfo(component);
			
			// Add opacity to image
			final BufferedImage bi = new BufferedImage(
										component.getWidth(),
										component.getHeight(),
										BufferedImage.TYPE_INT_ARGB);
			Graphics2D big = bi.createGraphics();
			big.setClip(new Rectangle(component.getWidth(),
					component.getHeight()));
						
			((CSSBorder)border).paintBorderAndBackground(
										component,
										big,
										0, 0,
										component.getWidth(),
										component.getHeight()
									);
			// The opacity applies only when the finished image is drawn. For example, 0.5 fades
			// border, background and chooser panels together by half.
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, info.opacity));
			
			big.setFont(component.getFont());
			
			// The CSS foreground is applied before super.paint so the chooser draws with it. The
			// check skips the setter when the color already matches.
			if (info.foreground!=null && !info.foreground.equals(component.getForeground()))
				component.setForeground(info.foreground);

			super.paint(big, component);

			g2.drawImage(bi, 0, 0, null);
			
			g2.setComposite(composite);
		} else {
			super.paint(g, component);
		}

	}

	public Dimension getPreferredSize(final JComponent component) {
		assert(component == component_);

		Dimension size = super.getPreferredSize(component);

		final Border border = component.getBorder();

		// The layout fallback runs only for a CSSBorder chooser whose basic preferred size is null
		// and that has a layout manager.
		if (size == null && border instanceof CSSBorder && component.getLayout() != null)
			size = component.getLayout().preferredLayoutSize(component);

		if (border instanceof CSSBorder && size != null) {

			final Insets in = border.getBorderInsets(component);
			LOGGER.fine("SIZE:"+size+"\tINSETS:"+in);
			final BackgroundInfo info = CSS.getInfo(component);
			
			// Example: insets of 5 on the left and 5 on the right with a CSS width of 300 give
			// 310. A width of 0 or less keeps the measured value.
			if (info.size.width>0)
				size.width = in.left+in.right+info.size.width;
			
			if (info.size.height>0)
				size.height = in.top+in.bottom+info.size.height;

		}

		return size; 

	}


	private final JComponent component_;
}
