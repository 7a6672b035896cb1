/*
 * Renders a JSplitPane with a CSSBorder look. installUI sets a new CSSBorder and makes the pane
 * transparent. paint composes the border, the background and the base split pane painting in an
 * ARGB image and draws it with the CSS opacity. getPreferredSize overrides the base width or
 * height with an explicit CSS size plus the border insets. Without a CSSBorder, both methods
 * behave as in BasicSplitPaneUI.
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
import javax.swing.JSplitPane;
import javax.swing.border.Border;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicSplitPaneUI;

public class CSSSplitPaneUI extends BasicSplitPaneUI {
	private static final Logger LOGGER = Logger.getLogger(CSSSplitPaneUI.class.getName());
	
	private final JComponent component_;
	
	public static ComponentUI createUI(final JComponent component) {
		assert component instanceof JSplitPane;
		LOGGER.entering(CSSSplitPaneUI.class.getName(), "createUI");
		
		return new CSSSplitPaneUI(component);
	}
	
	protected CSSSplitPaneUI(final JComponent component) {
		this.component_ = component;
	}		
	
	@Override
	public void installUI(final JComponent component) {
		assert component == this.component_;
		LOGGER.entering(CSSSplitPaneUI.class.getName(), "installUI");
		
		super.installUI(component);
		// The border is set after super.installUI, so this CSSBorder replaces any border set there
		// and enables the CSS branches below.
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
			// A new image is allocated on every paint; it needs a positive width and height, or
			// the constructor throws.
			BufferedImage bi = new BufferedImage(component.getWidth(), component.getHeight(), BufferedImage.TYPE_INT_ARGB);			
			Graphics2D big = bi.createGraphics();
			big.setClip(new Rectangle(component.getWidth(), component.getHeight()));
			((CSSBorder) border).paintBorderAndBackground(component, big, 0, 0, component.getWidth(), component.getHeight());
			
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, info.opacity));
			
			big.setFont(component.getFont());
			if (info.foreground!=null && !info.foreground.equals(component.getForeground())) {
				component.setForeground(info.foreground);
			}
			// super.paint draws into the image, on top of the border and background already
			// painted there.
			super.paint(big, component);
			g2.drawImage(bi, 0, 0, null);
			
			// Restoring the saved composite keeps the CSS opacity from applying to whatever is
			// painted on g next.
			g2.setComposite(composite);
		} else {
			super.paint(g, component);
		}
	}		
	
	@Override
	public Dimension getPreferredSize(JComponent component) {
		assert component == this.component_;
		Dimension d = super.getPreferredSize(component);
		Border border = component.getBorder();		
		if (border instanceof CSSBorder) {
			Insets in = border.getBorderInsets(component);
			LOGGER.fine("SIZE:" + d + "\tINSETS:" + in);
			BackgroundInfo info = CSS.getInfo(component);
			// Example: with insets of 1 on each side and a CSS width of 200, the width becomes
			// 202; a width of 0 keeps the base value.
			if (info.size.width>0) {
				d.width = in.left + in.right + info.size.width;				
			}
			if (info.size.height>0) {
				d.height = in.top + in.bottom + info.size.height;
			}				
		}	
		return d;
	}
}
