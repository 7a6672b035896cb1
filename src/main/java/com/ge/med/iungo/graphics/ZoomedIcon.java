/*
 * Wraps another icon and scales it by the global zoom factor from CSS.getZoom(). The base icon is
 * painted at its natural size into an ARGB buffer made once in the constructor, and that buffer is
 * then drawn through a bicubic scale transform. The reported size is the base size times the zoom,
 * rounded. A null base icon reports 0x0 and paints nothing.
 */
package com.ge.med.iungo.graphics;

import com.ge.med.iungo.css.CSS;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;

import javax.swing.Icon;

/** Change the zoom of other icon. */
public class ZoomedIcon implements Icon {
	
	/**
	 * Zero RGB with alpha 0, because the boolean constructor reads alpha from the top byte of the
	 * int.
	 */
	private static final Color TRANSPARENT = new Color(0,true);
	
	private final Icon baseIcon_;
	private final BufferedImage buffer_;
	
	/** Create the zoomed icon */
	public ZoomedIcon(Icon baseIcon) {
		baseIcon_ = baseIcon;
		buffer_ = baseIcon_!=null ? new BufferedImage(baseIcon_.getIconWidth(),
													  baseIcon_.getIconHeight(), BufferedImage.TYPE_INT_ARGB) : null;
	}

	@Override
	public int getIconWidth() {
		return baseIcon_!=null ? (int)Math.round(baseIcon_.getIconWidth() * CSS.getZoom()):0;
	}

	@Override
	public int getIconHeight() {
		return baseIcon_!=null ? (int)Math.round(baseIcon_.getIconHeight() * CSS.getZoom()):0;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		if (baseIcon_!=null) {
			Graphics2D bg = buffer_.createGraphics();
			bg.setColor(TRANSPARENT);
			// Src replaces pixels instead of blending, so the transparent fill clears the last
			// paint out of the reused buffer before the base icon draws with SrcOver.
			bg.setComposite(AlphaComposite.Src);
			bg.fillRect(0,0,baseIcon_.getIconWidth(),baseIcon_.getIconHeight());
			bg.setComposite(AlphaComposite.SrcOver);
			
			baseIcon_.paintIcon(c, bg, 0, 0);
			
			// The zoom is read again on each paint, so a change shows on the next repaint.
			// Example: a 16x16 base at zoom 1.5 reports 24x24 and is drawn at that size.
			AffineTransform scale = AffineTransform.getScaleInstance(CSS.getZoom(), CSS.getZoom());
			
			// Scale everything
			((Graphics2D)g).drawImage(buffer_, new AffineTransformOp(scale, AffineTransformOp.TYPE_BICUBIC), x, y);
		}
	}

}
