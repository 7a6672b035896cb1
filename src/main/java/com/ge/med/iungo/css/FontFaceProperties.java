/*
 * Collects the declarations of one @font-face rule and registers the font they describe. set sends
 * each property to a CSSProperties setter, and src fills src_ and format_ side by side. initFont
 * later turns these values into a call to Fonts.addURLFont. Once registration succeeds, later
 * calls just return true; once it fails, the face is marked invalid and later calls return false
 * without trying again.
 */
package com.ge.med.iungo.css;

import com.ge.med.iungo.util.Fonts;

import cz.vutbr.web.css.Declaration;

import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;

/**
 * Implements the following CSS properties:
 * 
 * <ul>
 * <li>'font-family', 'src', 'font-style', 'font-weight', and 'font-stretch' for an @font-face
 * </ul>
 */
public class FontFaceProperties extends CSSProperties {
	private static Logger logger_ = Logger.getLogger(FontFaceProperties.class.getName());

	/**
	 * Every declaration passed to set, including ignored ones, is kept here only for toString.
	 */
	private final List<Declaration> debugProcessedDeclarations_ = new LinkedList<Declaration>();

	public String font_family_ = null;

	public List<BgImage> src_ = new ArrayList<BgImage>();

	public List<FoFormat> format_ = new ArrayList<FoFormat>();

	public FoStyle font_style_ = FoStyle.NORMAL;

	/**
	 * initFont treats only weights above this default of 500 as bold.
	 */
	public BpNumber font_weight_ = new BpNumber(500, BpNumber.Unit.NONE);

	public FoStretch font_stretch_ = FoStretch.NORMAL;

	private boolean registered_ = false;

	private boolean valid_ = true;

	/**
	 * Synchronized so that two callers cannot both register the same face.
	 */
	public synchronized boolean initFont() {
		if (!registered_ && valid_) {
			logger_.log(Level.INFO, "Loading @font-face (" + font_family_ + " " + font_style_ + " " + font_weight_ + ").");
			if (font_family_ != null) {
				List<URL> urls = new LinkedList<URL>();
				BgImage[] src = src_.toArray(new BgImage[0]);
				FoFormat[] format = format_.toArray(new FoFormat[0]);
				// Sources and formats are paired by index, so extra entries in the longer list are
				// skipped, and only TrueType or OpenType sources are kept.
				for (int i = 0; i < src.length && i < format.length; ++i) {
					logger_.log(Level.FINE, "getFont " + i + " " + format[i] + " " + format[i]);
					if (format[i] == FoFormat.TRUETYPE || format[i] == FoFormat.OPENTYPE) {
						URL url = src[i].url_;
						if (url == null) {
							logger_.log(Level.WARNING, "@font-face URL is null (" + font_family_ + " " + font_style_ + " " + font_weight_ + ").");
						} else {
							// Local files are tried first
							urls.add("file".equals(url.getProtocol()) ? 0 : urls.size(), url);
						}
					}
				}
				boolean bold = font_weight_.value_ > 500;
				boolean italic = font_style_ == FoStyle.ITALIC || font_style_ == FoStyle.OBLIQUE;
				// Bits 1 and 2 match Font.BOLD and Font.ITALIC, so weight 700 with an italic style
				// gives 3.
				int style = (bold ? 1 : 0) | (italic ? 2 : 0);
				// The assignment inside the condition records success and stops at the first URL
				// that registers.
				for (URL url : urls)
					if ((registered_ = Fonts.addURLFont(font_family_, style, url)))
						break;
			}
			// A null font_family_ also ends here, so a face without a family becomes invalid.
			if (!registered_) {
				logger_.log(Level.WARNING, "No font located for @font-face (" + font_family_ + " " + font_style_ + " " + font_weight_ + ").");
				valid_ = false;
			}
		}
		return registered_;
	}

	@Override
	public String toString() {
		StringBuffer pd = new StringBuffer();
		pd.append("[");
		for (Declaration d : debugProcessedDeclarations_)
			pd.append("" + (d.isImportant() ? "*" : "") + d.toString().trim() + "; ");
		pd.append("]");
		StringBuffer sm = new StringBuffer();
		sm.append("[");
		for (Map.Entry<String, Declaration> e : setMap_.entrySet())
			sm.append("" + e.getKey() + " (" + e.getValue().toString().trim() + "); ");
		sm.append("]");
		return 
			"FontFaceProperties [font_family_=" + font_family_ + "; " +
			"src_=" + src_ + "; " +
			"format_=" + format_ + "; " +
			"font_style_=" + font_style_ + "; " +
			"font_weight_=" + font_weight_ + "; " +
			"font_stretch_=" + font_stretch_ + "; " +
			"setMap_=" + sm.toString() + "; " +
			"debugProcessedDeclarations_=" + pd.toString() +
			"]";
	}

	@Override
	public void set(String property, Declaration declaration, JComponent component) {
		debugProcessedDeclarations_.add(declaration);
		try {
			switch (property) {
			case "font-family":
				setString(declaration, property);
				break;
			case "src":
				// The src setter gets both property names because it fills both src_ and format_.
				setFontSource(declaration, "src", "format");
				break;
			case "font-style":
				setFontStyle(declaration, property);
				break;
			case "font-weight":
				setFontWeight(declaration, property);
				break;
			case "font-stretch":
				setFontStretch(declaration, property);
				break;
			case "unicode-range":
				// Fallthrough
			default:
				;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
