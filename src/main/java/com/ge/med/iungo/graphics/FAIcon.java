/*
 * Draws a single Font Awesome character as a Swing Icon, choosing the character and the icon's
 * pixel size from a space-separated list of class names. The constructor looks up the size in
 * sizeMap_ and the character in codePointMap_, both filled in static blocks. paintIcon then
 * derives a font scaled to fit that size, builds the glyph outline and fills it, centred, in the
 * component's foreground colour. Nothing is cached between paints, so each call repeats the font
 * scaling and glyph layout. main registers the font file and shows every mapped icon the font can
 * display.
 */
package com.ge.med.iungo.graphics;

import com.ge.med.iungo.css.CSS;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphMetrics;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Icons from the Font Awesome set
 */
public class FAIcon implements Icon {

	/**
	 * Pixel size reported through the Icon interface; paintIcon scales the font so its largest
	 * character box fits inside it and centres the glyph in the space left over.
	 */
	private final int width_;
	private final int height_;
	/**
	 * Holds a single char from codePointMap_, so icons are limited to code points in the Basic
	 * Multilingual Plane.
	 */
	private final char codePoint_;
	/**
	 * Font.decode with a bare name gives a plain font at its default size of 12; paintIcon uses it
	 * only as the base that it rescales on every call.
	 */
	private final Font font_;
 
	/**
	 * Both lookups scan the same class string separately. "icon-ok icon-huge" gives a 24x24 icon
	 * showing the icon-ok code point, and a string with no known token gives the 14x14 default
	 * with the missing glyph.
	 */
	public FAIcon(String cssClass) {
		this(getSize(cssClass), getCodePoint(cssClass));
	}

	/**
	 * The width and height are copied out of size here, so changing that Dimension afterwards
	 * leaves the icon unchanged.
	 */
	public FAIcon(Dimension size, char codePoint) {
		width_ = size.width;
		height_ = size.height;
		codePoint_ = codePoint;
		font_ = Font.decode("FontAwesome");
	}

	//---------------------------------------------------------------------------------------------
	// Icon interface
	//---------------------------------------------------------------------------------------------

	public int getIconWidth() {
		return width_;
	}

	public int getIconHeight() {
		return height_;
	}

	/**
	 * Works in three stages: scale the base font so its maximum character bounds fit width_ by
	 * height_, compute an offset that centres those bounds and the glyph inside the icon box at
	 * (x, y), then fill the glyph outline at that offset.
	 */
	public void paintIcon(Component c, Graphics g, int x, int y) {
		Graphics2D g2 = (Graphics2D)g;
		AffineTransform transform = g2.getTransform();

		FontRenderContext frc = g2.getFontRenderContext();

		// Get the (max) baseline size of our font
		Rectangle box = font_.getMaxCharBounds(frc).getBounds();
		// For a box with y = -10 and height 14, pad is 4, the part of the box below the baseline;
		// when y is zero or positive the whole height counts.
		int pad = box.height + Math.min(0,box.y);
		
		// Resize the font to fit
		float scale = (float)Math.min(width_/box.getWidth(), height_/box.getHeight());
		// The scale on the line above is the smaller of the two ratios, so both axes fit. With a
		// 16x18 box and a 36x37 icon the ratios are 2.25 and about 2.06, so 2.06 is used and the
		// height fills the icon.
		Font font = font_.deriveFont(font_.getSize2D() * scale);
		box = font.getMaxCharBounds(frc).getBounds();
		// Space left over in each axis after scaling; in the example above about 3 pixels of width
		// and none of height, halved later to centre the box.
		double[] excess = new double[] {width_-box.getWidth(),height_-box.getHeight()};
		box = font.getMaxCharBounds(frc).getBounds();
			// pad is taken again from the scaled font so the vertical placement below uses scaled
			// metrics; pad/2 below is integer division, so a pad of 9 counts as 4.
			pad = box.height + Math.min(0,box.y);

		// Create the glyph
		GlyphVector gv = font.createGlyphVector(frc,new char[] {codePoint_});
		// The vector holds one character, so its metrics are at index zero; gb is the glyph's
		// bounds relative to its baseline origin.
		GlyphMetrics gm = gv.getGlyphMetrics(0);
		Rectangle2D gb = gm.getBounds2D();
		
		// The outline has its baseline origin at (0,0), so all positioning happens through the
		// translation computed next.
		Shape glyph = gv.getOutline();

		// Find the translation vector that places (0,0) in the top-left corner
		double[] t = new double[] {x,y};

		// Adding half the excess on each axis centres the scaled character box inside the icon.
		t[0] += excess[0]/2;
		t[1] += excess[1]/2;

		// Make position relative to font line size
		t[0] -= box.getX();
		// Subtracting the box's x and y moves its top-left corner to the current point, putting
		// the baseline one ascent below the top. The next step lowers the baseline by pad/2, less
		// whatever part of the glyph below the baseline exceeds pad/2, rounded up. With pad 8 and
		// a glyph reaching 6 below the baseline, the shift is 4 - ceil(6 - 4) = 2.
		t[1] -= box.getY();

		// Make position relative to bottom-left of glyph and center vertically
		t[1] += pad/2 - Math.max(0,Math.ceil(gb.getHeight() + Math.min(0,gb.getY()) - pad/2));

		// Center horizontally
		// Is this the right width to use?
		t[0] += (font.getMaxCharBounds(frc).getWidth() - gm.getAdvanceX())/2;
		
		t[1] += 0;
		
		// Before this, the horizontal offset gains half the difference between the scaled font's
		// maximum character width and the glyph's advance, which centres the advance within the
		// box. The total is rounded to whole pixels so the glyph starts on a pixel boundary.
		g2.translate(Math.round(t[0]),Math.round(t[1]));
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
		
		// c must not be null, since its foreground colour is read here.
		g2.setColor(c.getForeground());
		g2.fill(glyph);

		// Only the transform is put back; the colour and antialiasing hint set above stay on g
		// after the call.
		g2.setTransform(transform);
	}

	// Falls back to the missing glyph, whose code point is '\0'
	private static char getCodePoint(String cssClass) {
		// Tokens are split on single spaces and checked in order, so the first known name wins; a
		// null class string throws a NullPointerException here.
		for(String cssc : cssClass.split(" ")) {
			Character c = codePointMap_.get(cssc);
			if( c != null ) {
				return c;
			}
		}
		// Reached when no token is a key, including for an empty string.
		return codePointMap_.get("icon-missing-glyph");
	}

	/**
	 * Maps size class names to icon pixel sizes; the static block below fills it before any
	 * constructor can run.
	 */
	private static Map<String,Dimension> sizeMap_ = new HashMap<String,Dimension>();

	static {
		sizeMap_.put("icon-large",new Dimension(18,18));
		sizeMap_.put("icon-huge",new Dimension(24,24));
		sizeMap_.put("icon-colossal",new Dimension(36,37));
		sizeMap_.put("icon-gargantuan",new Dimension(72,72));
		
		// Returned by getSize when no token names a size.
		sizeMap_.put("icon-default",new Dimension(14,14));
	}

	/**
	 * Uses the same scan as getCodePoint, so the first matching token wins: "icon-large icon-huge"
	 * gives 18x18.
	 */
	private static Dimension getSize(String cssClass) {
		for(String cssc : cssClass.split(" ")) {
			Dimension d = sizeMap_.get(cssc);
			if( d != null ) {
				return d;
			}
		}
		return sizeMap_.get("icon-default");
	}

	/**
	 * As a TreeMap it keeps names sorted, so main lists icons alphabetically; lookups need the
	 * exact name, case included. Because it is public and mutable, entries added elsewhere become
	 * usable class names for later icons.
	 */
	public static Map<String,Character> codePointMap_ = new TreeMap<String,Character>();
	static {
		codePointMap_.put("icon-glass",'\uf000');
		codePointMap_.put("icon-music",'\uf001');
		codePointMap_.put("icon-search",'\uf002');
		codePointMap_.put("icon-envelope",'\uf003');
		codePointMap_.put("icon-heart",'\uf004');
		codePointMap_.put("icon-star",'\uf005');
		codePointMap_.put("icon-star-empty",'\uf006');
		codePointMap_.put("icon-user",'\uf007');
		codePointMap_.put("icon-film",'\uf008');
		codePointMap_.put("icon-th-large",'\uf009');
		codePointMap_.put("icon-th",'\uf00a');
		codePointMap_.put("icon-th-list",'\uf00b');
		codePointMap_.put("icon-ok",'\uf00c');
		codePointMap_.put("icon-remove",'\uf00d');
		codePointMap_.put("icon-zoom-in",'\uf00e');
		codePointMap_.put("icon-zoom-out",'\uf010');
		codePointMap_.put("icon-off",'\uf011');
		codePointMap_.put("icon-signal",'\uf012');
		codePointMap_.put("icon-cog",'\uf013');
		codePointMap_.put("icon-trash",'\uf014');
		codePointMap_.put("icon-home",'\uf015');
		codePointMap_.put("icon-file",'\uf016');
		codePointMap_.put("icon-time",'\uf017');
		codePointMap_.put("icon-road",'\uf018');
		codePointMap_.put("icon-download-alt",'\uf019');
		codePointMap_.put("icon-download",'\uf01a');
		codePointMap_.put("icon-upload",'\uf01b');
		codePointMap_.put("icon-inbox",'\uf01c');
		codePointMap_.put("icon-play-circle",'\uf01d');
		codePointMap_.put("icon-repeat",'\uf01e');
		codePointMap_.put("icon-refresh",'\uf021');
		codePointMap_.put("icon-list-alt",'\uf022');
		codePointMap_.put("icon-lock",'\uf023');
		codePointMap_.put("icon-flag",'\uf024');
		codePointMap_.put("icon-headphones",'\uf025');
		codePointMap_.put("icon-volume-off",'\uf026');
		codePointMap_.put("icon-volume-down",'\uf027');
		codePointMap_.put("icon-volume-up",'\uf028');
		codePointMap_.put("icon-qrcode",'\uf029');
		codePointMap_.put("icon-barcode",'\uf02a');
		codePointMap_.put("icon-tag",'\uf02b');
		codePointMap_.put("icon-tags",'\uf02c');
		codePointMap_.put("icon-book",'\uf02d');
		codePointMap_.put("icon-bookmark",'\uf02e');
		codePointMap_.put("icon-print",'\uf02f');
		codePointMap_.put("icon-camera",'\uf030');
		codePointMap_.put("icon-font",'\uf031');
		codePointMap_.put("icon-bold",'\uf032');
		codePointMap_.put("icon-italic",'\uf033');
		codePointMap_.put("icon-text-height",'\uf034');
		codePointMap_.put("icon-text-width",'\uf035');
		codePointMap_.put("icon-align-left",'\uf036');
		codePointMap_.put("icon-align-center",'\uf037');
		codePointMap_.put("icon-align-right",'\uf038');
		codePointMap_.put("icon-align-justify",'\uf039');
		codePointMap_.put("icon-list",'\uf03a');
		codePointMap_.put("icon-indent-left",'\uf03b');
		codePointMap_.put("icon-indent-right",'\uf03c');
		codePointMap_.put("icon-facetime-video",'\uf03d');
		codePointMap_.put("icon-picture",'\uf03e');
		codePointMap_.put("icon-pencil",'\uf040');
		codePointMap_.put("icon-map-marker",'\uf041');
		codePointMap_.put("icon-adjust",'\uf042');
		codePointMap_.put("icon-tint",'\uf043');
		codePointMap_.put("icon-edit",'\uf044');
		codePointMap_.put("icon-share",'\uf045');
		codePointMap_.put("icon-check",'\uf046');
		codePointMap_.put("icon-move",'\uf047');
		codePointMap_.put("icon-step-backward",'\uf048');
		codePointMap_.put("icon-fast-backward",'\uf049');
		codePointMap_.put("icon-backward",'\uf04a');
		codePointMap_.put("icon-play",'\uf04b');
		codePointMap_.put("icon-pause",'\uf04c');
		codePointMap_.put("icon-stop",'\uf04d');
		codePointMap_.put("icon-forward",'\uf04e');
		codePointMap_.put("icon-fast-forward",'\uf050');
		codePointMap_.put("icon-step-forward",'\uf051');
		codePointMap_.put("icon-eject",'\uf052');
		codePointMap_.put("icon-chevron-left",'\uf053');
		codePointMap_.put("icon-chevron-right",'\uf054');
		codePointMap_.put("icon-plus-sign",'\uf055');
		codePointMap_.put("icon-minus-sign",'\uf056');
		codePointMap_.put("icon-remove-sign",'\uf057');
		codePointMap_.put("icon-ok-sign",'\uf058');
		codePointMap_.put("icon-question-sign",'\uf059');
		codePointMap_.put("icon-info-sign",'\uf05a');
		codePointMap_.put("icon-screenshot",'\uf05b');
		codePointMap_.put("icon-remove-circle",'\uf05c');
		codePointMap_.put("icon-ok-circle",'\uf05d');
		codePointMap_.put("icon-ban-circle",'\uf05e');
		codePointMap_.put("icon-arrow-left",'\uf060');
		codePointMap_.put("icon-arrow-right",'\uf061');
		codePointMap_.put("icon-arrow-up",'\uf062');
		codePointMap_.put("icon-arrow-down",'\uf063');
		codePointMap_.put("icon-share-alt",'\uf064');
		codePointMap_.put("icon-resize-full",'\uf065');
		codePointMap_.put("icon-resize-small",'\uf066');
		codePointMap_.put("icon-plus",'\uf067');
		codePointMap_.put("icon-minus",'\uf068');
		codePointMap_.put("icon-asterisk",'\uf069');
		codePointMap_.put("icon-exclamation-sign",'\uf06a');
		codePointMap_.put("icon-gift",'\uf06b');
		codePointMap_.put("icon-leaf",'\uf06c');
		codePointMap_.put("icon-fire",'\uf06d');
		codePointMap_.put("icon-eye-open",'\uf06e');
		codePointMap_.put("icon-eye-close",'\uf070');
		codePointMap_.put("icon-warning-sign",'\uf071');
		codePointMap_.put("icon-plane",'\uf072');
		codePointMap_.put("icon-calendar",'\uf073');
		codePointMap_.put("icon-random",'\uf074');
		codePointMap_.put("icon-comment",'\uf075');
		codePointMap_.put("icon-magnet",'\uf076');
		codePointMap_.put("icon-chevron-up",'\uf077');
		codePointMap_.put("icon-chevron-down",'\uf078');
		codePointMap_.put("icon-retweet",'\uf079');
		codePointMap_.put("icon-shopping-cart",'\uf07a');
		codePointMap_.put("icon-folder-close",'\uf07b');
		codePointMap_.put("icon-folder-open",'\uf07c');
		codePointMap_.put("icon-resize-vertical",'\uf07d');
		codePointMap_.put("icon-resize-horizontal",'\uf07e');
		codePointMap_.put("icon-bar-chart",'\uf080');
		codePointMap_.put("icon-twitter-sign",'\uf081');
		codePointMap_.put("icon-facebook-sign",'\uf082');
		codePointMap_.put("icon-camera-retro",'\uf083');
		codePointMap_.put("icon-key",'\uf084');
		codePointMap_.put("icon-cogs",'\uf085');
		codePointMap_.put("icon-comments",'\uf086');
		codePointMap_.put("icon-thumbs-up",'\uf087');
		codePointMap_.put("icon-thumbs-down",'\uf088');
		codePointMap_.put("icon-star-half",'\uf089');
		codePointMap_.put("icon-heart-empty",'\uf08a');
		codePointMap_.put("icon-signout",'\uf08b');
		codePointMap_.put("icon-linkedin-sign",'\uf08c');
		codePointMap_.put("icon-pushpin",'\uf08d');
		codePointMap_.put("icon-external-link",'\uf08e');
		codePointMap_.put("icon-signin",'\uf090');
		codePointMap_.put("icon-trophy",'\uf091');
		codePointMap_.put("icon-github-sign",'\uf092');
		codePointMap_.put("icon-upload-alt",'\uf093');
		codePointMap_.put("icon-lemon",'\uf094');
		codePointMap_.put("icon-phone",'\uf095');
		codePointMap_.put("icon-check-empty",'\uf096');
		codePointMap_.put("icon-bookmark-empty",'\uf097');
		codePointMap_.put("icon-phone-sign",'\uf098');
		codePointMap_.put("icon-twitter",'\uf099');
		codePointMap_.put("icon-facebook",'\uf09a');
		codePointMap_.put("icon-github",'\uf09b');
		codePointMap_.put("icon-unlock",'\uf09c');
		codePointMap_.put("icon-credit-card",'\uf09d');
		codePointMap_.put("icon-rss",'\uf09e');
		codePointMap_.put("icon-hdd",'\uf0a0');
		codePointMap_.put("icon-bullhorn",'\uf0a1');
		codePointMap_.put("icon-bell",'\uf0a2');
		codePointMap_.put("icon-certificate",'\uf0a3');
		codePointMap_.put("icon-hand-right",'\uf0a4');
		codePointMap_.put("icon-hand-left",'\uf0a5');
		codePointMap_.put("icon-hand-up",'\uf0a6');
		codePointMap_.put("icon-hand-down",'\uf0a7');
		codePointMap_.put("icon-circle-arrow-left",'\uf0a8');
		codePointMap_.put("icon-circle-arrow-right",'\uf0a9');
		codePointMap_.put("icon-circle-arrow-up",'\uf0aa');
		codePointMap_.put("icon-circle-arrow-down",'\uf0ab');
		codePointMap_.put("icon-globe",'\uf0ac');
		codePointMap_.put("icon-wrench",'\uf0ad');
		codePointMap_.put("icon-tasks",'\uf0ae');
		codePointMap_.put("icon-filter",'\uf0b0');
		codePointMap_.put("icon-briefcase",'\uf0b1');
		codePointMap_.put("icon-fullscreen",'\uf0b2');
		codePointMap_.put("icon-group",'\uf0c0');
		codePointMap_.put("icon-link",'\uf0c1');
		codePointMap_.put("icon-cloud",'\uf0c2');
		codePointMap_.put("icon-beaker",'\uf0c3');
		codePointMap_.put("icon-cut",'\uf0c4');
		codePointMap_.put("icon-copy",'\uf0c5');
		codePointMap_.put("icon-paper-clip",'\uf0c6');
		codePointMap_.put("icon-save",'\uf0c7');
		codePointMap_.put("icon-sign-blank",'\uf0c8');
		codePointMap_.put("icon-reorder",'\uf0c9');
		codePointMap_.put("icon-list-ul",'\uf0ca');
		codePointMap_.put("icon-list-ol",'\uf0cb');
		codePointMap_.put("icon-strikethrough",'\uf0cc');
		codePointMap_.put("icon-underline",'\uf0cd');
		codePointMap_.put("icon-table",'\uf0ce');
		codePointMap_.put("icon-magic",'\uf0d0');
		codePointMap_.put("icon-truck",'\uf0d1');
		codePointMap_.put("icon-pinterest",'\uf0d2');
		codePointMap_.put("icon-pinterest-sign",'\uf0d3');
		codePointMap_.put("icon-google-plus-sign",'\uf0d4');
		codePointMap_.put("icon-google-plus",'\uf0d5');
		codePointMap_.put("icon-money",'\uf0d6');
		codePointMap_.put("icon-caret-down",'\uf0d7');
		codePointMap_.put("icon-caret-up",'\uf0d8');
		codePointMap_.put("icon-caret-left",'\uf0d9');
		codePointMap_.put("icon-caret-right",'\uf0da');
		codePointMap_.put("icon-columns",'\uf0db');
		codePointMap_.put("icon-sort",'\uf0dc');
		codePointMap_.put("icon-sort-down",'\uf0dd');
		codePointMap_.put("icon-sort-up",'\uf0de');
		codePointMap_.put("icon-envelope-alt",'\uf0e0');
		codePointMap_.put("icon-linkedin",'\uf0e1');
		codePointMap_.put("icon-undo",'\uf0e2');
		codePointMap_.put("icon-legal",'\uf0e3');
		codePointMap_.put("icon-dashboard",'\uf0e4');
		codePointMap_.put("icon-comment-alt",'\uf0e5');
		codePointMap_.put("icon-comments-alt",'\uf0e6');
		codePointMap_.put("icon-bolt",'\uf0e7');
		codePointMap_.put("icon-sitemap",'\uf0e8');
		codePointMap_.put("icon-umbrella",'\uf0e9');
		codePointMap_.put("icon-paste",'\uf0ea');
		codePointMap_.put("icon-user-md",'\uf200');
		codePointMap_.put("icon-missing-glyph",'\0');
	}
	
	/**
	 * Demo window. It loads the font file and registers it with the local graphics environment,
	 * which makes it available to Font lookups by name such as the one in the constructor. It then
	 * adds a white, opaque label for each code point in codePointMap_ that the font can show.
	 */
	public static void main(String[] argv) throws Exception {
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		Font iconFont;
		// The URL uses the file protocol with a relative path and the stream handler from CSS; any
		// failure to open or parse the font is thrown out of main.
		ge.registerFont(iconFont = Font.createFont(Font.TRUETYPE_FONT,new URL("file","",0,"hdx/components/font-awesome/build/assets/font-awesome/font/fontawesome-webfont.ttf",CSS.getURLStreamHandler()).openStream()));
		JFrame f = new JFrame();
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT,10,10));
		// The fixed 1600-pixel width makes the FlowLayout wrap labels into rows, and the tall
		// height gives the scroll pane room for all of them.
		p.setPreferredSize(new Dimension(1600,9999));
		for(String k : codePointMap_.keySet()) {
			char c = codePointMap_.get(k);
			// Code points the loaded font cannot render are left out of the sample grid.
			if( iconFont.canDisplay(c) ) {
				// Appending icon-colossal makes every sample 36x37, while k still selects the
				// character.
				JLabel l = new JLabel(k, new FAIcon(k+" icon-colossal"), JLabel.RIGHT);
				l.setOpaque(true);
				l.setBackground(Color.white);
				p.add(l);
			}
		}
		f.add(new JScrollPane(p));
		f.pack();
		f.setVisible(true);
	}
}
