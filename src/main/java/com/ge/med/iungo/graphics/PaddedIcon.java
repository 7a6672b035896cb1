package com.ge.med.iungo.graphics;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.util.logging.Logger;

import javax.swing.Icon;

/** Return a possibly bigger icon than the one given.
 *  The new icon might have insets that can be explicitly given or implicitly defined
 *  by the object size being bigger that the object (centering the object).
 *  This is useful to modify borders.
 **/
public class PaddedIcon implements Icon {
	protected static final Logger logger_ = Logger.getLogger(PaddedIcon.class.getName());
	
	protected final Icon icon_;
	
	/**
	 * The size is computed lazily from the wrapped icon plus any insets, and recomputed while it
	 * is null or has a non-positive side, so a given size of 0x0 falls back to the natural size.
	 */
	private Dimension size_ = null;
	private final Dimension getSize() {
		if (size_==null || size_.width<=0 || size_.height<=0) {
				int w = icon_.getIconWidth();
				int h = icon_.getIconHeight();
			if (insets_!=null) {
				w += (insets_.left + insets_.right);
				h += (insets_.top + insets_.bottom);
			}
			size_ = new Dimension(w, h);
		}
		return size_;
	}
	
	private Point origin_ = null;
	/**
	 * Explicit insets place the icon at their top-left corner; otherwise the icon is centred, e.g.
	 * a 16x16 icon in a 20x24 box starts at (2,4).
	 */
	protected final Point getOrigin() {
		if (origin_==null) {
			if (insets_!=null) {
				origin_ = new Point(insets_.left, insets_.top);
			} else {
				// Integer division drops the odd pixel, so with an uneven margin the extra pixel
				// goes to the right or bottom.
				int x = (getSize().width-icon_.getIconWidth())/2;
				int y = (getSize().height-icon_.getIconHeight())/2;
				origin_ = new Point(x, y);
			}
		}
		return origin_;
	}
	
	
	private Insets insets_ = null;
	

	/** Add the minimum insets possible to cover the given background */
	public PaddedIcon(Icon icon) {
		icon_ = icon;
	}
	/** Add the minimum insets possible to cover the given background with a bounding box of given size */
	public PaddedIcon(Icon icon, Dimension size) {
		this(icon);
		size_ = size;
	}
	
	/** Add the minimum insets possible to cover the given background with a bounding box of given size
	 * 	plus given origin.
	 */
	public PaddedIcon(Icon icon, Dimension size, Point origin) {
		this(icon, size);
		origin_ = origin;
	}
	
	/** Add the given insets */
	public PaddedIcon(Icon icon, Insets insets) {
		this(icon);
		insets_ = insets;
	}
	
	@Override
	public int getIconWidth() {
		return getSize().width;
	}

	@Override
	public int getIconHeight() {
		return getSize().height;
	}

	@Override
	/** Paint the icon plus padding in the box given. The icon has the size of the box minus the padding.
	 */
	public void paintIcon(Component c, Graphics g, int x, int y) {
		Point origin = getOrigin();
		icon_.paintIcon(c, g, x+origin.x, y+origin.y);
	}

}
