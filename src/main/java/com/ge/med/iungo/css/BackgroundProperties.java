/*
 * Turns the CSS declarations matched to a Swing component into public fields for size, margins,
 * padding, text, background and border values. The public constructor gets the component's matches
 * from CSS.getCSS and reverses that list. It records each match for debugging and passes it to the
 * dispatching set method. That method maps the property name to an inherited setter helper, and
 * for a shorthand it passes the longhand names it expands into. When every match has been applied,
 * populateDefaults fills each field that is still null from a throwaway instance built while the
 * static populateFieldDefaults_ flag is true.
 */
package com.ge.med.iungo.css;

import com.ge.med.iungo.css.CSSProperties.BpNumber.Unit;

import cz.vutbr.web.css.Declaration;

import java.awt.Color;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;

/**
 * Parses and stores CSS properties.
 */
public class BackgroundProperties extends CSSProperties {
    /**
     * Used only by populateDefaults, to report reflection failures.
     */
    private static final Logger logger_ = Logger.getLogger(BackgroundProperties.class.getName());

    /**
     * Middle dot that toString puts after every entry in place of a line break, so the dump is one
     * string with no newline characters.
     */
    private static final String MD = "\u00B7";
	//	For debugging
	private final List<CSS.DeclarationMatch> debugProcessedDeclarations_ = new LinkedList<>();
	
    /**
     * Read by every instance field initializer below. While it is true, a new instance starts with
     * default values; while it is false, those fields start as null. Only populateDefaults sets
     * it, and it clears it again right after building its defaults instance. So the set calls in
     * the public constructor start from nulls, and populateDefaults can spot untouched fields by
     * their null value.
     */
    private static boolean populateFieldDefaults_ = false;
    
    ///////////////////////////////////////////////////////////////////////////


    public String content_ = null;
    /**
     * A fresh instance holds null in each field that uses this ternary and gets the shown value
     * only through populateDefaults. Fields initialised plainly to null, such as content_, stay
     * null when no declaration sets them.
     */
    public BpNumber width_ = populateFieldDefaults_ ? new BpNumber(0.0, Unit.PIXEL) : null;
    public BpNumber height_ = populateFieldDefaults_ ? new BpNumber(0.0, Unit.PIXEL) : null;
    public BpNumber min_width_ = populateFieldDefaults_ ? new BpNumber(0.0, Unit.PIXEL) : null;
    public BpNumber min_height_ = populateFieldDefaults_ ? new BpNumber(0.0, Unit.PIXEL) : null;
    /**
     * The default upper bounds are Short.MAX_VALUE, so 32767 pixels.
     */
    public BpNumber max_width_ = populateFieldDefaults_ ? new BpNumber(Short.MAX_VALUE, Unit.PIXEL) : null;
    public BpNumber max_height_ = populateFieldDefaults_ ? new BpNumber(Short.MAX_VALUE, Unit.PIXEL) : null;
    
    public BpNumber margin_top_ = populateFieldDefaults_ ? new BpNumber(0.0, Unit.PIXEL) : null;
    public BpNumber margin_right_ = populateFieldDefaults_ ? new BpNumber(0.0, Unit.PIXEL) : null;
    public BpNumber margin_bottom_ = populateFieldDefaults_ ? new BpNumber(0.0, Unit.PIXEL) : null;
    public BpNumber margin_left_ = populateFieldDefaults_ ? new BpNumber(0.0, Unit.PIXEL) : null;
    public BpNumber padding_top_ = populateFieldDefaults_ ? new BpNumber(0.0, Unit.PIXEL) : null;
    public BpNumber padding_right_ = populateFieldDefaults_ ? new BpNumber(0.0, Unit.PIXEL) : null;
    public BpNumber padding_bottom_ = populateFieldDefaults_ ? new BpNumber(0.0, Unit.PIXEL) : null;
    public BpNumber padding_left_ = populateFieldDefaults_ ? new BpNumber(0.0, Unit.PIXEL) : null;
    /**
     * No default, so this stays null after populateDefaults unless a color declaration set it.
     */
    public Color color_ = null;
    public BpNumber opacity_ = populateFieldDefaults_ ? new BpNumber(1.0, Unit.NONE) : null;
    public BpNumber font_size_ = populateFieldDefaults_ ? new BpNumber(1.0, Unit.EM) : null;
    /**
     * This default and the background list defaults below come from Arrays.asList, which is
     * fixed-size. Adding to or removing from a list that was filled in by default throws
     * UnsupportedOperationException.
     */
    public List<String> font_family_ = populateFieldDefaults_ ? Arrays.asList("inherit") : null;
    public FoStyle font_style_ = populateFieldDefaults_ ? FoStyle.NORMAL : null;
    public BpNumber font_weight_ = populateFieldDefaults_ ? new BpNumber(500.0, Unit.NONE) : null;
    public FoStretch font_stretch_ = populateFieldDefaults_ ? FoStretch.NORMAL : null;
    public BpNumber line_height_ = populateFieldDefaults_ ? new BpNumber(1.2, Unit.EM) : null;
    public Color background_color_ = populateFieldDefaults_ ? COLOR_TRANSPARENT : null;
    /**
     * Unlike the fixed-size lists below, this defaults to an empty, growable ArrayList.
     */
    public List<BgImage> background_image_ = populateFieldDefaults_ ? new ArrayList<>() : null;
    public List<BgRepeat> background_repeat_ = populateFieldDefaults_ ? Arrays.asList(BgRepeat.REPEAT) : null;
    public List<BgAttachment> background_attachment_ = populateFieldDefaults_ ? Arrays.asList(BgAttachment.SCROLL) : null;
    public List<BgPosition> background_position_ = populateFieldDefaults_ ? Arrays.asList(new BgPosition()) : null;
    public List<BgBox> background_clip_ = populateFieldDefaults_ ? Arrays.asList(BgBox.PADDING_BOX) : null;
    public List<BgBox> background_origin_ = populateFieldDefaults_ ? Arrays.asList(BgBox.PADDING_BOX) : null;
    public List<BgSize> background_size_ = populateFieldDefaults_ ? Arrays.asList(BgSize.AUTO) : null;          // TODO verify background-size functionality
    /**
     * The four border colours have no default and stay null unless a declaration sets them.
     */
    public Color border_top_color_ = null;
    public Color border_right_color_ = null;
    public Color border_bottom_color_ = null;
    public Color border_left_color_ = null;
    public BoStyle border_top_style_ = populateFieldDefaults_ ? BoStyle.NONE : null;
    public BoStyle border_right_style_ = populateFieldDefaults_ ? BoStyle.NONE : null;
    public BoStyle border_bottom_style_ = populateFieldDefaults_ ? BoStyle.NONE : null;
    public BoStyle border_left_style_ = populateFieldDefaults_ ? BoStyle.NONE : null;
    public BpNumber border_top_width_ = populateFieldDefaults_ ? new BpNumber(3.0, Unit.PIXEL) : null;
    public BpNumber border_right_width_ = populateFieldDefaults_ ? new BpNumber(3.0, Unit.PIXEL) : null;
    public BpNumber border_bottom_width_ = populateFieldDefaults_ ? new BpNumber(3.0, Unit.PIXEL) : null;
    public BpNumber border_left_width_ = populateFieldDefaults_ ? new BpNumber(3.0, Unit.PIXEL) : null;
    /**
     * Each corner radius is a two-entry array. toString reads indexes 0 and 1, so any non-null
     * value needs at least two entries.
     */
    public BpNumber [] border_top_left_radius_ = populateFieldDefaults_ ? new BpNumber [] { new BpNumber(0.0, Unit.PIXEL), new BpNumber(0.0, Unit.PIXEL) } : null;
    public BpNumber [] border_top_right_radius_ = populateFieldDefaults_ ? new BpNumber [] { new BpNumber(0.0, Unit.PIXEL), new BpNumber(0.0, Unit.PIXEL) } : null;
    public BpNumber [] border_bottom_right_radius_ = populateFieldDefaults_ ? new BpNumber [] { new BpNumber(0.0, Unit.PIXEL), new BpNumber(0.0, Unit.PIXEL) } : null;
    public BpNumber [] border_bottom_left_radius_ = populateFieldDefaults_ ? new BpNumber [] { new BpNumber(0.0, Unit.PIXEL), new BpNumber(0.0, Unit.PIXEL) } : null;
    public URL border_image_source_ = null;                                         // TODO not implemented
    public BiSlice border_image_slice_ = populateFieldDefaults_ ? BiSlice.FULL : null;  // TODO not implemented
    public BiWidth border_image_width_ = populateFieldDefaults_ ? BiWidth.ONE : null;   // TODO not implemented
    public BpNumber [] border_image_outset_ = populateFieldDefaults_ ? new BpNumber [] { new BpNumber(0.0, Unit.PIXEL), new BpNumber(0.0, Unit.PIXEL), new BpNumber(0.0, Unit.PIXEL), new BpNumber(0.0, Unit.PIXEL) } : null;
    public BiRepeat [] border_image_repeat_ = populateFieldDefaults_ ? new BiRepeat [] { BiRepeat.STRETCH, BiRepeat.STRETCH } : null;
    public BdBreak box_decoration_break_ = populateFieldDefaults_ ? BdBreak.SLICE : null;   // TODO not implemented
    public List<BdShadow> box_shadow_ = populateFieldDefaults_ ? new ArrayList<BdShadow>() : null;
    
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public String toString() {
    	StringBuffer processedText = new StringBuffer();
    	processedText.append("[" + MD);
    	// Lists the matches in the order they were applied. An important declaration gets an
    	// asterisk in front, and each line ends with the selector text and its specificity in
    	// parentheses.
    	for (CSS.DeclarationMatch match : debugProcessedDeclarations_) {
    		processedText.append("      " + 
    				(match.declaration_.isImportant() ? "*" : "") +
    				match.declaration_.toString().trim() +
    				" (" + match.selector_.selector_.toString().trim() + " " + match.selector_.specificity_ + ")" + MD);
    	}
    	processedText.append("    ]");
    	
    	StringBuffer setMapText = new StringBuffer();
    	setMapText.append("[" + MD);
    	// Each entry of the inherited setMap_ is shown as its key followed by the stored
    	// declaration in parentheses.
    	for (Map.Entry<String, Declaration> entry : setMap_.entrySet()) {
    		setMapText.append("      " + 
    				entry.getKey().trim() +
    				" (" + entry.getValue().toString().trim() + ")" + MD);
    	}
    	setMapText.append("    ]");
    	
        
        // Each colour is followed by "a:" and its alpha, because Color.toString gives only red,
        // green and blue. A null radius prints as empty text, while other null fields print
        // "null". Not every field appears: content_, the background lists other than
        // background_image_, and the border-image fields after border_image_source_ are not
        // printed. A new field shows up here only if it is added by hand.
        return "BackgroundProperties [" + MD +
       		"    width_=" + width_ + MD +
        	"    height_=" + height_ + MD +
        	"    min_width_=" + min_width_ + MD +
        	"    min_height_=" + min_height_ + MD +
        	"    max_width_=" + max_width_ + MD +
        	"    max_height_=" + max_height_ + MD +
        	"    margin_top_=" + margin_top_ + MD +
        	"    margin_right_=" + margin_right_ + MD +
        	"    margin_bottom_=" + margin_bottom_ + MD +
        	"    margin_left_=" + margin_left_ + MD +
        	"    padding_top_=" + padding_top_ + MD +
        	"    padding_right_=" + padding_right_ + MD +
        	"    padding_bottom_=" + padding_bottom_ + MD +
        	"    padding_left_=" + padding_left_ + MD +
        	"    color_=" + color_ + MD +
        	"    opacity_=" + opacity_ + MD +
        	"    font_size_=" + font_size_ + MD +
            "    font_family_=" + font_family_ + MD +
            "    font_style_=" + font_style_ + MD +
            "    font_weight_=" + font_weight_ + MD +
            "    font_stretch_=" + font_stretch_ + MD +
        	"    line_height_=" + line_height_ + MD +
        	"    background_color_=" + background_color_ + (background_color_ == null ? "" : "a:" + background_color_.getAlpha()) + MD +
        	"    background_image_=" + background_image_ + MD +
        	"    border_top_color_=" + border_top_color_ + (border_top_color_ == null ? "" : "a:" + border_top_color_.getAlpha()) + MD +
        	"    border_right_color_=" + border_right_color_ + (border_right_color_ == null ? "" : "a:" + border_right_color_.getAlpha()) + MD +
        	"    border_bottom_color_=" + border_bottom_color_ + (border_bottom_color_ == null ? "" : "a:" + border_bottom_color_.getAlpha()) + MD +
        	"    border_left_color_=" + border_left_color_ + (border_left_color_ == null ? "" : "a:" + border_left_color_.getAlpha()) + MD +
        	"    border_top_style_=" + border_top_style_ + MD +
        	"    border_right_style_=" + border_right_style_ + MD +
        	"    border_bottom_style_=" + border_bottom_style_ + MD +
        	"    border_left_style_=" + border_left_style_ + MD +
        	"    border_top_width_=" + border_top_width_ + MD +
        	"    border_right_width_=" + border_right_width_ + MD +
        	"    border_bottom_width_=" + border_bottom_width_ + MD +
        	"    border_left_width_=" + border_left_width_ + MD +
        	"    border_top_left_radius_=" + (border_top_left_radius_ == null ? "" : "[" + border_top_left_radius_[0] + ", " + border_top_left_radius_[1] + "]") + MD +
        	"    border_top_right_radius_=" + (border_top_right_radius_ == null ? "" : "[" + border_top_right_radius_[0] + ", " + border_top_right_radius_[1] + "]") + MD +
        	"    border_bottom_right_radius_=" + (border_bottom_right_radius_ == null ? "" : "[" + border_bottom_right_radius_[0] + ", " + border_bottom_right_radius_[1] + "]") + MD +
        	"    border_bottom_left_radius_=" + (border_bottom_left_radius_ == null ? "" : "[" + border_bottom_left_radius_[0] + ", " + border_bottom_left_radius_[1] + "]") + MD +
        	"    border_image_source_=" + border_image_source_ + MD +
            "    setMap_=" + setMapText.toString() + MD +
            "    debugProcessedDeclarations_=" + processedText.toString() + MD +
            "  ]" + MD ;
    }
    
    /**
     * Used only by populateDefaults to build the defaults instance. Its field values depend on
     * populateFieldDefaults_ at the moment of construction.
     */
    private BackgroundProperties() {}
    
    /**
     * Builds the properties for one component: it gathers the matched declarations, applies them
     * one by one, then fills the remaining nulls with defaults. The component is passed on to
     * every set call.
     */
    public BackgroundProperties(JComponent component) {
        List<CSS.DeclarationMatch> css = CSS.getCSS(component);
        
        ///////////////////////////////////////////////////////////////////////
        //  Apply the declarations in reverse order of the returned list.
        
        Collections.reverse(css);
        
        // The list was reversed in place, so the last match getCSS returned is applied first;
        // matches A, B, C are applied as C, B, A. Each match is recorded before it is applied, so
        // debugProcessedDeclarations_ holds them in application order.
        for (CSS.DeclarationMatch match : css) {
        	debugProcessedDeclarations_.add(match);
            set(match.declaration_.getProperty(), match.declaration_, component);
        }
        
		//  populate defaults for non-set fields
        populateDefaults();
        
    }
    
    /**
     * Fills every field of this object that is still null with the same field's value from a
     * defaults instance. Fields that CSS already set are left alone. Fields whose default is also
     * null, such as color_ and content_, stay null.
     */
    private void populateDefaults() {
    	// The flag is true only while the next line constructs the defaults instance, and it is
    	// cleared straight after.
    	populateFieldDefaults_ = true;
    	BackgroundProperties defaults = new BackgroundProperties();
    	populateFieldDefaults_ = false;
    	
    	try {
            // The loop covers the fields declared by the runtime class, static ones included. The
            // static and final fields here are never null, so the null test skips them.
            Field fields [] = this.getClass().getDeclaredFields();
            for (Field field : fields) {
            	try {
            		// The copied objects, such as new BpNumber values or lists, come from a
            		// defaults instance that is dropped when this method returns, so no other live
            		// instance holds them. Enum constants are shared as usual.
            		if (field.get(this) == null) {
            			field.set(this, field.get(defaults));
            		}
            	}
            	catch (Exception fieldException) {
                    // A failure on one field is logged and the loop goes on, so the other fields
                    // are still filled.
                    logger_.log(Level.SEVERE, "Problem checking or populating field " + field + "with default values.", fieldException);
            	}
            }
    	}
    	catch (Exception ex) {
            // Catches anything that escapes the per-field handler; any field not reached by then
            // keeps its null.
            logger_.log(Level.SEVERE, "Problem populating missing fields with default values.", ex);
    	}
    }
    
    /**
     * Applies the declaration of the given match to this object's properties.
     * @param component - component the declaration is applied for
     * @param match - matched declaration to apply
     */
    public void set(JComponent component, CSS.DeclarationMatch match) {
        // Unpacks the match into its property name and declaration and defers to the
        // three-argument set. It does not add the match to debugProcessedDeclarations_, so matches
        // applied this way are missing from the toString dump.
        Declaration declaration = match.declaration_;
        String property = declaration.getProperty();

        set(property, declaration, component);
    }

    /**
     * Routes one declaration by its CSS property name to an inherited setter. A longhand property
     * passes its own name. A box shorthand passes its longhand names in top, right, bottom, left
     * order. A name with no case leaves the object unchanged.
     */
    @Override
    public void set(String property, Declaration declaration, JComponent component)
    {
        try {
            // A null property makes the String switch throw NullPointerException, which the catch
            // below prints like any other failure.
            switch (property) {
                //  text
                case "content":
                    setString(declaration, property);
	                break;
                case "width":
                case "height":
                case "min-width":
                case "min-height":
                case "max-width":
                case "max-height":
                    setNumbers(declaration, property);
                    break;
                case "margin":
                    // For example, "margin: 1px 2px" reaches setNumbers together with all four
                    // margin longhands, listed top, right, bottom, left.
                    setNumbers(declaration, "margin-top", "margin-right", "margin-bottom", "margin-left");
	                break;
	            case "margin-top":
	            case "margin-bottom":
	            case "margin-right":
	            case "margin-left":
                    setNumbers(declaration, property);
	                break;
                case "padding":
                    setNumbers(declaration, "padding-top", "padding-right", "padding-bottom", "padding-left");
                    break;
                case "padding-top":
                case "padding-bottom":
                case "padding-right":
                case "padding-left":
                    setNumbers(declaration, property);
                    break;
                case "color":
                    setColors(declaration, property);
                    break;
                case "opacity":
                    setNumbers(declaration, property);
                    break;
                case "font-size":
                    setNumbers(declaration, property);
                    break;
                case "font-family":
                    setFontFamily(declaration, property);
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
                case "line-height":
                    setLineHeight(declaration, property);
                    break;
                //  background
                case "background":
                    setBackground(declaration, "background-image", "background-position",
                                  "background-size", "background-repeat", "background-origin",
                                  "background-clip", "background-attachment", "background-color");
                    break;
                case "background-color":
                    setColors(declaration, property);
                    break;
                case "background-image":
                    setBackgroundImage(declaration, property);
                    break;
                case "background-attachment":
                    setBackgroundAttachment(declaration, property);
                    break;
                case "background-position":
                    setPosition(declaration, property);
                    break;
                case "background-clip":
                    setBackgroundBox(declaration, property);
                    break;
                case "background-origin":
                    setBackgroundBox(declaration, property);
                    break;
                case "background-repeat":
                    break;
                //  border
                case "border":
                    // The full border shorthand passes twelve names: four widths, four styles,
                    // then four colours, each group in top, right, bottom, left order. The
                    // per-side cases below pass three names, in the order width, style, colour.
                    setBorder(declaration,
                              "border-top-width", "border-right-width",
                              "border-bottom-width", "border-left-width",
                              "border-top-style", "border-right-style",
                              "border-bottom-style", "border-left-style",
                              "border-top-color", "border-right-color",
                              "border-bottom-color", "border-left-color");
                    break;
                case "border-top":
                    setBorder(declaration, "border-top-width", "border-top-style",
                                           "border-top-color");
                    break;
                case "border-right":
                    setBorder(declaration, "border-right-width", "border-right-style",
                                           "border-right-color");
                    break;
                case "border-bottom":
                    setBorder(declaration, "border-bottom-width", "border-bottom-style",
                                           "border-bottom-color");
                    break;
                case "border-left":
                    setBorder(declaration, "border-left-width", "border-left-style",
                                           "border-left-color");
                    break;
                case "border-color":
                    // The shorthand uses the same setColors helper as a single colour, only with
                    // four target names.
                    setColors(declaration, "border-top-color", "border-right-color",
                                           "border-bottom-color", "border-left-color");
                    break;
                case "border-top-color":
                case "border-right-color":
                case "border-bottom-color":
                case "border-left-color":
                    setColors(declaration, property);
                    break;
                case "border-style":
                    setBorderStyles(declaration, "border-top-style", "border-right-style",
                                                 "border-bottom-style", "border-left-style");
                    break;
                case "border-top-style":
                case "border-right-style":
                case "border-bottom-style":
                case "border-left-style":
                    setBorderStyles(declaration, property);
                    break;
                case "border-width":
                    setNumbers(declaration, "border-top-width", "border-right-width",
                                            "border-bottom-width", "border-left-width");
                    break;
                case "border-top-width":
                case "border-right-width":
                case "border-bottom-width":
                case "border-left-width":
                    setNumbers(declaration, property);
                    break;
                case "border-radius":
                    // Radii go through setNumberPairs because each corner field is a two-entry
                    // array. The corner names run clockwise from top-left rather than in the top,
                    // right, bottom, left order used for sides.
                    setNumberPairs(declaration, "border-top-left-radius", "border-top-right-radius",
                            "border-bottom-right-radius", "border-bottom-left-radius");
                    break;
                case "border-top-left-radius":
                case "border-top-right-radius":
                case "border-bottom-right-radius":
                case "border-bottom-left-radius":
                    setNumberPairs(declaration, property);
                    break;
                case "border-image":
                    break;
                case "border-image-source":
                    break;
                case "border-image-slice":
                    break;
                case "border-image-width":
                    break;
                case "border-image-outset":
                    break;
                case "border-image-repeat":
                    break;
                case "box-decoration-break":
                    break;
                case "box-shadow":
                    break;
                case "background-size":
                    break;
            }
        }
        catch (Exception ex) {
            // An exception from a helper is printed to standard output and swallowed. The
            // constructor's loop therefore goes on to apply the remaining declarations.
            ex.printStackTrace(System.out);
        }
    }
}
