/*
 * Renders one character of a caller-supplied font as a Swing icon, either at the font's own
 * maximum character size or scaled to fit a requested size. Scaled fonts are shared through a
 * bounded static cache, and all metrics come from one static FontRenderContext taken from a 1x1
 * image, so sizes do not depend on the painting device. Each icon builds its glyph outline once,
 * already shifted so the character box starts at (0,0), and paintIcon only translates to (x, y)
 * and fills it.
 */
package com.ge.med.iungo.graphics;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphMetrics;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.Icon;

public class FontIcon implements Icon {

	private final static Logger logger_ = Logger.getLogger(FontIcon.class.getName());
	
	private final Font font_;
	private final char codePoint_;
	private final Dimension size_;

	public FontIcon(Font font, char codePoint) {
		this(font,codePoint,null);
	}

	/**
	 * A null size, or one with a zero or negative side, keeps the font as given and sizes the icon
	 * from its maximum character bounds, rounded up. Otherwise the font is scaled by the smaller
	 * fit ratio and floored to whole points: 12 points at ratio 1.9 gives 22.8, floored to 22.
	 */
	public FontIcon(Font font, char codePoint, Dimension size) {
		double width = (size != null) ? size.getWidth() : 0;
		double height = (size != null) ? size.getHeight() : 0;
		if( (width > 0) && (height > 0) ) {
			// The key holds only the font name and the truncated target size, so any font with the
			// same name asked for at that size gets the font derived first.
			String cacheKey = font.getFontName() + "@" + (int)width + "x" + (int)height;
			Font f = scaledFontCache_.get(cacheKey);
			if( f == null ) {
				Rectangle2D maxBounds = font.getMaxCharBounds(getFontRenderContext());
				double scale = Math.min(width/maxBounds.getWidth(),height/maxBounds.getHeight());
				scaledFontCache_.put(cacheKey, f = font.deriveFont((float)Math.floor(font.getSize2D() * scale)));
			}
			font = f;
		}
		font_ = font;
		codePoint_ = codePoint;
		if( (width <= 0) || (height <= 0) ) {
			Rectangle2D maxBounds = font_.getMaxCharBounds(getFontRenderContext());
			width = maxBounds.getWidth();
			height = maxBounds.getHeight();
		}
		size_ = new Dimension((int)Math.ceil(width), (int)Math.ceil(height));
	}

	public int getIconWidth() {
		return size_.width;
	}

	public int getIconHeight() {
		return size_.height;
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		Graphics2D g2 = (Graphics2D)g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		AffineTransform transform = g2.getTransform();

		g2.translate(x, y);
		// A null component paints in black.
		g2.setColor((c != null) ? c.getForeground() : Color.black);
		g2.fill(getGlyph());

		g2.setTransform(transform);
	}

	private Shape glyph_ = null;
	
	/**
	 * translateX centres the glyph's advance within the maximum character width. translateY lowers
	 * the baseline by half the descent, less any part of the glyph below the baseline that exceeds
	 * that half.
	 */
	private Shape getGlyph() {
		if( glyph_ == null ) {
			// Get the (max) baseline size of our font
			Rectangle2D maxBounds = font_.getMaxCharBounds(getFontRenderContext());
			// Make sure the descent isn't above the baseline
			double descent = Math.min(maxBounds.getY(), 0) + maxBounds.getHeight();
			// Create the glyph; the vector holds a single character, so it is at index zero
			GlyphVector glyphVector = font_.createGlyphVector(getFontRenderContext(),new char[] {codePoint_});
			GlyphMetrics glyphMetrics = glyphVector.getGlyphMetrics(0);
			Rectangle2D glyphBounds = glyphMetrics.getBounds2D();
			// Make position relative to bottom-left of glyph and center
			double translateX = maxBounds.getX() - (maxBounds.getWidth() - glyphMetrics.getAdvanceX()) / 2;
			double translateY = maxBounds.getY() - ((descent / 2) -
                    Math.max(0, Math.ceil(glyphBounds.getHeight() + Math.min(0, glyphBounds.getY()) - (descent / 2))));

			glyph_ = AffineTransform.getTranslateInstance(-translateX, -translateY).createTransformedShape(glyphVector.getOutline());
		}
		return glyph_;
	}

	private static FontRenderContext fontRenderContext_ = null;
	/**
	 * Created once under the class lock; a 1x1 ARGB image gives a context without needing a
	 * screen.
	 */
	private static FontRenderContext getFontRenderContext() {
		if( fontRenderContext_ == null ) {
			synchronized(FontIcon.class) {
				if( fontRenderContext_ == null ) {
					// Create a dummy context we can sample
					fontRenderContext_ = (new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB)).createGraphics().getFontRenderContext();
				}
			}
		}
		return fontRenderContext_;
	}

	/**
	 * Evicts in insertion order once more than 100 fonts are held; reading an entry does not
	 * refresh it.
	 */
	@SuppressWarnings("serial")
	private static Map<String,Font> scaledFontCache_ = new LinkedHashMap<String,Font>() {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String,Font> e) { 
			return size() > 100; 
		}
	};
}
