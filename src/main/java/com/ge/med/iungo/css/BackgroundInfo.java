/*
 * Resolves a component's CSS background properties into zoomed pixel values ready for painting:
 * font, line height, sizes, margin, padding, border widths, colors and shapes, background image
 * layers, colors, opacity and content text. All the work happens once in the resolving
 * constructor, and callers then read the public fields. The font size is resolved first because it
 * becomes the em base for every other length. If any step throws, the exception is logged and the
 * fields not yet assigned keep their initializer defaults.
 */
package com.ge.med.iungo.css;

import com.ge.med.iungo.shape.RoundCornerRectangle;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.UIResource;

/**
 * A data structure of resolved style properties used to paint the CSS border, padding, margin,
 * background and content of a component.
 * <p>
 * Constructed using a JComponent and BackgroundProperties, all lengths of the BackgroundProperties
 * are resolved to zoomed pixels.
 */
public class BackgroundInfo
{
    /**
     * Used only to report an exception thrown while resolving properties.
     */
    private static final Logger logger_ = Logger.getLogger(BackgroundInfo.class.getName());
    /**
     * Separator placed between entries in the toString output.
     */
    private static final String MD =  "\u00b7";
    
    /**
     * Kept only so toString can show the source properties.
     */
    private final CSSProperties debugCSSProperties_;
    
    /**
     * Builds an instance with no resolution: every field keeps its initializer, and
     * backgroundImageList stays null, which toString tolerates.
     */
    public BackgroundInfo(CSSProperties debugCSSProperties)
    {
        debugCSSProperties_ = debugCSSProperties;
    }
    
    /**
     * Constructing from properties, this method does all the math to resolve em-relative widths, etc. 
     * and initializes the background image packing, etc.  It also does static math to initialize
     * shapes, etc.
     * 
     * @param component
     *            is the component the properties apply to.
     * @param bp
     *            are the background properties to resolve.
     */
    public BackgroundInfo(final JComponent component, BackgroundProperties bp)
    {
        // Stored before the try block so the toString logged in the catch can still print the
        // source properties.
        debugCSSProperties_ = bp;
        
        // Any exception stops resolution partway, leaving the remaining fields at their defaults.
        try
        {
            // Resolve font-size relative sizes, e.g. em for the paint gradients, etc.
            double fontSizePX;
            // An explicitly set font (not a UIResource) wins; otherwise the font is built from
            // CSS, so a look-and-feel default never overrides the style.
            if ((component == null) || (component.getFont() == null) || (component.getFont() instanceof UIResource))
            {
                // Font-size from the background properties of this JComponent.
                CSSProperties.BpNumber fontSize = bp.font_size_;
                // A non-absolute size gives 0 here, which makes the loop below search the
                // ancestors for a base.
                fontSizePX = fontSize.isAbsolute() ? fontSize.toPX() : 0; 
                
                // Tracks the innermost size in the chain that still lacks a base; each step links
                // it to the next ancestor's size.
                CSSProperties.BpNumber relativeFS = fontSize;

                // Scan for parent font-sizes which may be inherited.
                JComponent jc = component != null ? CSS.getParent(component) : null;
                // Stops at the first ancestor that anchors the chain, or when no JComponent parent
                // remains.
                while ((jc != null) && (fontSizePX == 0))
                {
                    BackgroundProperties jcbp = CSS.getBackgroundProperties(jc);
                    CSSProperties.BpNumber fs = jcbp.font_size_;
                    // An absolute ancestor size anchors the chain, and fontSize.toPX then resolves
                    // back through every linked base.
                    if (fs.isAbsolute())
                    {
                        relativeFS.setLengthBase(fs);
                        fontSizePX = fontSize.toPX();
                        break;
                    }
                    Font jcf = jc.getFont();
                    // An ancestor with an explicitly set font anchors the chain with that font
                    // instead of its CSS size.
                    if (jcf != null && !(jcf instanceof UIResource))
                    {
                        relativeFS.setFontBase(jcf);
                        fontSizePX = fontSize.toPX();
                        break;
                    }
                    // This ancestor has neither an absolute size nor an explicit font, so link its
                    // size into the chain and keep climbing.
                    relativeFS.setLengthBase(fs);
                    relativeFS = fs;
                    
                    jc = CSS.getParent(jc);
                }
                // Still unresolved after the walk, so the end of the chain gets a 16 pixel base.
                if (fontSizePX == 0)
                {
                    // No parent font strategy resolved, just use the UI default.
                    // TODO - Get this from a standardardized UI default.
                    relativeFS.setLengthBase(new CSSProperties.BpNumber(16, CSSProperties.BpNumber.Unit.PIXEL));
                    fontSizePX = fontSize.toPX();
                }
                
                // Note we should prefer a font-family listed in the CSS if its availalble (e.g. if its not a UIResource).
                List<String> ff = new LinkedList<String>();
                ff.addAll(bp.font_family_);
                
                // TODO - This might displays something different if the resolution of the CSS family resolves to a UIResourceFont.
                // TODO - consider caching fonts
                font = CSS.getFont(component, bp.font_family_, bp.font_weight_,
                    bp.font_style_, bp.font_stretch_,
                    Math.round(fontSizePX * CSS.getZoom() * 100) / 100.0f);
            }
            else
            {
                // An explicit font is used as is, without applying the CSS zoom, and its size
                // becomes the em base.
                font = component.getFont();
                fontSizePX = font.getSize2D();
            }
            
            // Resolve the rest of the em-based values.
            CSSProperties.BpNumber em = new CSSProperties.BpNumber(fontSizePX, CSSProperties.BpNumber.Unit.PIXEL);
            
            // Every later length gets the unzoomed font size as its em base; zoomedPX then applies
            // the zoom exactly once.
            bp.line_height_.setLengthBase(em);
            lineHeight = zoomedPX(bp.line_height_);
            
            bp.width_.setLengthBase(em);
            bp.height_.setLengthBase(em);
            bp.min_width_.setLengthBase(em);
            bp.min_height_.setLengthBase(em);
            bp.max_width_.setLengthBase(em);
            bp.max_height_.setLengthBase(em);
            
            // Width and height come from the size properties, and so do the min and max dimensions
            // below.
            size = new Dimension(zoomedPX(bp.width_), zoomedPX(bp.height_));
            minSize = new Dimension(zoomedPX(bp.min_width_), zoomedPX(bp.min_height_));
            maxSize = new Dimension(zoomedPX(bp.max_width_), zoomedPX(bp.max_height_));
            
            bp.margin_top_.setLengthBase(em);
            bp.margin_right_.setLengthBase(em);
            bp.margin_bottom_.setLengthBase(em);
            bp.margin_left_.setLengthBase(em);
  
            // Four-sided arrays follow CSS order top, right, bottom, left; the bw[0..3] lookups
            // further down rely on that order.
            margin = new int [] {
                zoomedPX(bp.margin_top_),
                zoomedPX(bp.margin_right_),
                zoomedPX(bp.margin_bottom_),
                zoomedPX(bp.margin_left_)
            };
            
            bp.padding_top_.setLengthBase(em);
            bp.padding_right_.setLengthBase(em);
            bp.padding_bottom_.setLengthBase(em);
            bp.padding_left_.setLengthBase(em);
  
            padding = new int [] {
                zoomedPX(bp.padding_top_),
                zoomedPX(bp.padding_right_),
                zoomedPX(bp.padding_bottom_),
                zoomedPX(bp.padding_left_)
            };
            
            // A side is shown unless its style is NONE or HIDDEN.
            borderShown = new boolean [] {
                bp.border_top_style_ != CSSProperties.BoStyle.NONE && bp.border_top_style_ != CSSProperties.BoStyle.HIDDEN,
                bp.border_right_style_ != CSSProperties.BoStyle.NONE && bp.border_right_style_ != CSSProperties.BoStyle.HIDDEN,
                bp.border_bottom_style_ != CSSProperties.BoStyle.NONE && bp.border_bottom_style_ != CSSProperties.BoStyle.HIDDEN,
                bp.border_left_style_ != CSSProperties.BoStyle.NONE && bp.border_left_style_ != CSSProperties.BoStyle.HIDDEN
            };
            
            bp.border_top_width_.setLengthBase(em);
            bp.border_right_width_.setLengthBase(em);
            bp.border_bottom_width_.setLengthBase(em);
            bp.border_left_width_.setLengthBase(em);
            
            // A hidden side gets width 0 whatever width was declared, so it adds nothing to the
            // inner box.
            borderWidth = new int [] {
                borderShown[0] ? zoomedPX(bp.border_top_width_) : 0,
                borderShown[1] ? zoomedPX(bp.border_right_width_) : 0,
                borderShown[2] ? zoomedPX(bp.border_bottom_width_) : 0,
                borderShown[3] ? zoomedPX(bp.border_left_width_) : 0
            };
        
            // A side with zero width or no color gets a fully transparent color, so no entry is
            // left null after this step.
            borderColor = new Color [] {
                (borderWidth[0] > 0 && bp.border_top_color_ != null) ? bp.border_top_color_ : new Color(0, true),
                (borderWidth[1] > 0 && bp.border_right_color_ != null) ? bp.border_right_color_ : new Color(0, true),
                (borderWidth[2] > 0 && bp.border_bottom_color_ != null) ? bp.border_bottom_color_ : new Color(0, true),
                (borderWidth[3] > 0 && bp.border_left_color_ != null) ? bp.border_left_color_ : new Color(0, true)};
            
            // Layers are added in reverse declared order, so the last declared CSS layer comes
            // first in the list; with three images the loop visits i = 2, 1, 0.
            backgroundImageList = new ArrayList<BgImage>();
            if (bp.background_image_ != null)
            {
                for (int i = (bp.background_image_.size() - 1); i >= 0; --i)
                {
                    // A layer whose lookup throws is skipped, and the other layers are still
                    // built; an empty per-layer list makes the modulo throw.
                    try
                    {
                        BgImage bgi = new BgImage();
                        bgi.background_image_ = bp.background_image_.get(i);
                        // Shorter per-layer lists repeat cyclically: with three images and two
                        // repeat values, layer i = 2 takes repeat value 2 % 2 = 0.
                        bgi.background_repeat_ = bp.background_repeat_.get(i % bp.background_repeat_.size());
                        bgi.background_attachment_ = bp.background_attachment_.get(i % bp.background_attachment_.size());
                        bgi.background_position_ = bp.background_position_.get(i % bp.background_position_.size());
                        bgi.background_clip_ = bp.background_clip_.get(i % bp.background_clip_.size());
                        bgi.background_origin_ = bp.background_origin_.get(i % bp.background_origin_.size());
                        bgi.background_size_ = bp.background_size_.get(i % bp.background_size_.size());
    
                        backgroundImageList.add(bgi);
                    }
                    catch (Exception ex)
                    {
                    }
                }
            }
            
            // Opacity is copied without clamping.
            opacity = (float) bp.opacity_.value_;
            
            // An explicit component foreground wins; otherwise use the CSS color, or else the
            // nearest ancestor's CSS color.
            if (component == null || component.getForeground() == null || (component.getForeground() instanceof UIResource))
            {
                // Note that BackgroundProperties color "inherited" would resolve to the default UI resource "inherited" color anyway.
                Color fg = bp.color_;
                Container p = component;
                // The parent walk stops at the first non-JComponent parent or the first non-null
                // color.
                while (fg == null && p != null && (p = CSS.getParent(p)) instanceof JComponent)
                {
                    fg = CSS.getBackgroundProperties((JComponent) p).color_;
                }                    
                // Wrapped as a UIResource, which this constructor's checks treat as a replaceable
                // default rather than an explicit color.
                foreground = fg != null ? new ColorUIResource(fg) : null;
            }
            else
            {
                foreground = component.getForeground();
            }
    
            if (component == null || component.getBackground() == null || (component.getBackground() instanceof UIResource))
            {
                // Unlike the foreground, the background color is not inherited from ancestors.
                background = bp.background_color_ != null ? new ColorUIResource(bp.background_color_) : null;
            }
            else
            {
                background = component.getBackground();
            }
            
            // radius[0] holds horizontal and radius[1] vertical radii, each for corners top-left,
            // top-right, bottom-right and bottom-left; they are zoomed but not rounded.
            double [][] radius;
            // Correct for rounded rectangle border shape based on zoom...
            radius = new double [2][4]; // (0) : horizontal radii; (1) : vertical radii
            for (int i=0; i < 2; ++i)
            {
                bp.border_top_left_radius_[i].setLengthBase(em);
                bp.border_top_right_radius_[i].setLengthBase(em);
                bp.border_bottom_right_radius_[i].setLengthBase(em);
                bp.border_bottom_left_radius_[i].setLengthBase(em);
                
                radius[i][0] = bp.border_top_left_radius_[i].toPX() * CSS.getZoom();
                radius[i][1] = bp.border_top_right_radius_[i].toPX() * CSS.getZoom();
                radius[i][2] = bp.border_bottom_right_radius_[i].toPX() * CSS.getZoom();
                radius[i][3] = bp.border_bottom_left_radius_[i].toPX() * CSS.getZoom();
            }
            
            int [] bw = borderWidth;
            // Arcs are diameters, twice the radius, ordered top-left, bottom-left, bottom-right,
            // top-right. Inner arcs shrink by the adjacent left or right border and clamp at 0: a
            // radius of 6 with a left border of 2 gives an outer arc of 12 and an inner arc of 8.
            double [][] vx = new double [][] {{
                    // Outer box.
                    2 * radius[0][0],
                    2 * radius[0][3],
                    2 * radius[0][2],
                    2 * radius[0][1]
                },{
                    // Inner box.
                    2 * Math.max(0, radius[0][0] - bw[3]),
                    2 * Math.max(0, radius[0][3] - bw[3]),
                    2 * Math.max(0, radius[0][2] - bw[1]),
                    2 * Math.max(0, radius[0][1] - bw[1])
                }};
            
            // Vertical arcs shrink by the top or bottom border width instead.
            double [][] vy = new double [][] {{
                    // Outer box.
                    2 * radius[1][0],
                    2 * radius[1][3],
                    2 * radius[1][2],
                    2 * radius[1][1]
                },{
                    // Inner box.
                    2 * Math.max(0, radius[1][0] - bw[0]),
                    2 * Math.max(0, radius[1][3] - bw[2]),
                    2 * Math.max(0, radius[1][2] - bw[2]),
                    2 * Math.max(0, radius[1][1] - bw[0])
                }};
            
            // Calculate if rounded is different and if rounded at all.
            boolean different = false;
            // Compares every outer corner with the first and stops at the first difference.
            for (int i = 1; i < 4 && !different; ++i)
            {
                different |= (vx[0][i] != vx[0][0] || vy[0][i] != vy[0][0]);
            }
            // Rounded means either the corners differ or the shared arc is non-zero; this chooses
            // between a plain rectangle, RoundRectangle2D and RoundCornerRectangle.
            boolean rounded = different || (vx[0][0] > 0) || (vy[0][0] > 0);
            // Shapes use the component's size at construction time, placed at the origin; with a
            // null component they have size 0x0.
            Dimension csize = component != null ? component.getSize() : new Dimension();
            // Create the border shape.
            int[] cxywh = new int [] { 0, 0, csize.width, csize.height };

            // The inner rectangle is inset by the border widths and can get negative width or
            // height when the borders exceed the component size.
            Rectangle [] bounds = { 
                    new Rectangle(cxywh[0], cxywh[1], cxywh[2], cxywh[3]),
                    new Rectangle(cxywh[0] + bw[3], cxywh[1] + bw[0], cxywh[2] - (bw[3] + bw[1]), cxywh[3] - (bw[0] + bw[2]))
                };
        
            // (0) is outter..
            // (1) is inner..
            borderShape[0] = !rounded ? bounds[0] 
                : !different ? new RoundRectangle2D.Double(bounds[0].x, bounds[0].y, bounds[0].width, bounds[0].height, vx[0][0], vy[0][0])
                    : new RoundCornerRectangle(bounds[0].x, bounds[0].y, bounds[0].width, bounds[0].height, vx[0], vy[0]);
                    
            // The inner shape uses the same rectangle, uniform or per-corner choice as the outer
            // one.
            borderShape[1] = !rounded ? bounds[1]
                : !different ? new RoundRectangle2D.Double(bounds[1].x, bounds[1].y, bounds[1].width, bounds[1].height, vx[1][0], vy[1][0])
                    : new RoundCornerRectangle(bounds[1].x, bounds[1].y, bounds[1].width, bounds[1].height, vx[1], vy[1]);
            
            // Only non-empty content is processed; otherwise content stays null.
            if ((bp.content_ != null) && (bp.content_.length() > 0))
            {
                // Content supports escapes of a backslash followed by hex digits to insert a unicode character
                // into the String to display..
                Pattern escape = Pattern.compile("\\\\([0-9a-fA-F]*)");
                
                // Each pass replaces the first escape and rescans the result, so escapes are
                // decoded one at a time until none remain.
                // The parser may already have decoded the escapes, so the text starts as given.
                content = bp.content_;
                // A fresh matcher runs on the updated text each pass, so any escape produced by a
                // replacement is decoded too.
                for (Matcher matcher = escape.matcher(content); matcher.find(); matcher = escape.matcher(content))
                {
                    String code;
                    
                    code = "";
                    
                    try
                    {
                        // Hex digits are taken greedily, so letters a to f right after an escape
                        // join the number. A bare backslash or an invalid code point throws, so
                        // code stays empty and the escape is simply removed.
                        int ci = java.lang.Integer.parseInt(matcher.group(1), 16);
                        code = new String(new int [] { ci }, 0, 1);
                    }
                    catch (Exception ex)
                    {
                    }
                    
                    // quoteReplacement keeps a decoded backslash or dollar sign from being read as
                    // replacement syntax.
                    content = matcher.replaceFirst(Matcher.quoteReplacement(code));
                }            
            }
        }
        catch (Exception ex)
        {
            // Logs the component, then the partially resolved state.
            logger_.log(Level.SEVERE, "Exception initializing BackgroundInfo for component:" + component + ".", ex);
            logger_.log(Level.INFO, "BackgroundInfo:" + this);
        }
    }
    
    /**
     * Converts a length to pixels, applies the zoom and rounds half up: 18px at zoom 1.25 gives
     * 22.5, stored as 23.
     */
    private static int zoomedPX(CSSProperties.BpNumber length)
    {
        return (int) (Math.round(length.toPX() * CSS.getZoom()));
    }
    
    /**
     * Null means there is no content, or the properties had empty content.
     */
    public String content = null;
    public Dimension size = new Dimension();
    public Dimension minSize = new Dimension();
    /**
     * Short.MAX_VALUE on each axis means unbounded unless max-width or max-height resolves to a
     * value.
     */
    public Dimension maxSize = new Dimension(Short.MAX_VALUE, Short.MAX_VALUE);
    public int[] margin = { 0, 0, 0, 0 };
    public int[] padding = { 0, 0, 0, 0 };
    public boolean[] borderShown = { false, false, false, false };
    public int[] borderWidth = { 0, 0, 0, 0 };
    /**
     * Index 0 is the outer border edge and index 1 the inner edge inside the border widths.
     */
    public Shape[] borderShape = new Shape[2];
    /**
     * Entries stay null when the debug constructor is used or resolution fails before this step.
     */
    public Color[] borderColor = new Color[4];
    public Color background = null;
    public Color foreground = null;
    public float opacity = 1;
    public Font font = null;
    public double lineHeight;
    /**
     * Null with the debug constructor; otherwise one entry per background image, last declared
     * first.
     */
    public List<BgImage> backgroundImageList;
    
    /**
     * BgImage represents a single background layer within CSS.
     */
    public static class BgImage
    {
        /**
         * Each per-layer value is picked cyclically from its list, so several layers can share a
         * value.
         */
        public CSSProperties.BgImage background_image_;
        public CSSProperties.BgRepeat background_repeat_;
        public CSSProperties.BgAttachment background_attachment_;
        public CSSProperties.BgPosition background_position_;
        public CSSProperties.BgBox background_clip_;
        public CSSProperties.BgBox background_origin_;
        public CSSProperties.BgSize background_size_;
        
        public String toString()
        {
            return "BgImage [" + MD +
                    "    background_image_=" + background_image_ + MD +
                    "    background_repeat_=" + background_repeat_ + MD +
                    "    background_attachment_=" + background_attachment_ + MD +
                    "    background_position_=" + background_position_ + MD +
                    "    background_clip_=" + background_clip_ + MD +
                    "    background_origin_=" + background_origin_ + MD +
                    "    background_size_=" + background_size_ + "]" + MD;
        }
    }

    /**
     * Null checks on the fields allow logging an instance whose resolution failed partway.
     */
    public String toString()
    {
        StringBuffer bgi = new StringBuffer();
        if (backgroundImageList != null)
        {
            for (BgImage b : backgroundImageList)
            {
                bgi.append("" + b);
            }
        }
        
        return "BackgroundInfo [" + MD +
                "  content=" + content + MD +
                "  size=" + size + MD +
                "  minSize=" + minSize + MD +
                "  maxSize=" + maxSize + MD +
                "  margin=" + (margin == null ? "" : Arrays.toString(margin)) + MD +
                "  padding=" + (padding == null ? "" : Arrays.toString(padding)) + MD +
                "  borderWidth=" + (borderWidth == null ? "" : Arrays.toString(borderWidth)) + MD +
                "  borderShown=" + (borderShown == null ? "" : Arrays.toString(borderShown)) + MD +
                "  borderShape=" + (borderShape == null ? "" : Arrays.toString(borderShape)) + MD +
                "  borderColor=" + (borderColor == null ? "" : "[" + 
                    borderColor[0] + (borderColor[0] == null ? "" : "a:" + borderColor[0].getAlpha()) + "," +
                    borderColor[1] + (borderColor[1] == null ? "" : "a:" + borderColor[1].getAlpha()) + "," +
                    borderColor[2] + (borderColor[2] == null ? "" : "a:" + borderColor[2].getAlpha()) + "," +
                    borderColor[3] + (borderColor[3] == null ? "" : "a:" + borderColor[3].getAlpha()) + "]") + MD +
                "  background=" + background + (background == null ? "" : "a:" + background.getAlpha()) + MD +
                "  foreground=" + foreground + (foreground == null ? "" : "a:" + foreground.getAlpha()) + MD +
                "  opacity=" + opacity + MD +
                "  font=" + font + MD +
                "  lineHeight=" + lineHeight + MD +
                "  backgroundImageList=" + bgi + MD +
                "  debugCSSProperties=" + debugCSSProperties_ + "]" + MD;
    }
}
