/*
 * Turns parsed CSS declarations (cz.vutbr.web terms) into typed values and stores them in public
 * fields of the concrete subclass. A subclass's set method picks one of the protected setX helpers
 * for a property. Each helper walks the declaration's terms and maps words, numbers, colors, URIs
 * and functions to the nested types (BpNumber, BoStyle, BgImage, BgPosition and others). Where
 * four property names are given, it expands the CSS one-to-four value shorthand, then hands every
 * result to setPropertyField. setPropertyField writes the field by reflection and records the
 * declaration in setMap_, so a later non-important declaration for the same property is ignored
 * while an important one replaces it. BpNumber converts stored lengths to pixels once a length or
 * font base is attached.
 */
package com.ge.med.iungo.css;

import cz.vutbr.web.css.Declaration;
import cz.vutbr.web.css.Term;
import cz.vutbr.web.css.TermColor;
import cz.vutbr.web.css.TermFunction;
import cz.vutbr.web.css.TermIdent;
import cz.vutbr.web.css.TermLengthOrPercent;
import cz.vutbr.web.css.TermNumeric;
import cz.vutbr.web.css.TermPercent;
import cz.vutbr.web.css.TermString;
import cz.vutbr.web.css.TermURI;

import java.awt.Color;
import java.awt.Font;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;

/*
 * Abstract class to facilitate CSS property storage, accessibility, and setting. 
 */

public abstract class CSSProperties {

	//------------------
	// Private/Protected attributes 
	//------------------

   private static final Logger logger_ = Logger.getLogger(CSSProperties.class.getName());

   /**
    * Maps each property name already written to the declaration that wrote it; setPropertyField
    * and worthDoing consult it to decide whether a new declaration may override. The LinkedHashMap
    * keeps insertion order, and a property removed and re-put moves to the end.
    */
   protected Map<String, Declaration> setMap_ = new LinkedHashMap<String, Declaration>();

	//------------------
	// Public Method Definitions 
	//------------------

	/**
	 * Sets a CSS property from a CSS declaration and a Java component.
    *
    * @param property selected CSS property for which to try setting its value
    * @param declaration CSS declaration specifying the CSS property being set
    * @param component Java component to act on if the property is set
	 */
   public abstract void set(String property, Declaration declaration, JComponent component);

   /**
    * Stores value in the public field named after property, with dashes turned into underscores
    * and a trailing underscore added: "border-top-width" becomes border_top_width_. getField finds
    * public fields of the runtime class, inherited ones included. The first declaration for a
    * property wins unless a later one is important, and an important one always replaces, even a
    * previous important one.
    */
   protected void setPropertyField(String property, Declaration declaration, Object value) {
      if (setMap_.containsKey(property)) {
         if (!declaration.isImportant()) { return; }
         // The old entry is dropped before the write, so if the reflective write then fails the
         // property is no longer recorded and any later declaration can set it.
         setMap_.remove(property);
      } 
      try {
         getClass().getField(property.replaceAll("-", "_") + "_").set(this, value);
         // Recorded only after the write succeeds.
         setMap_.put(property, declaration);
      } catch (Exception ex) {
         // Any reflective failure, such as no matching field or an incompatible value type, is
         // logged rather than thrown, so one bad property does not stop the caller.
         logger_.log(Level.WARNING, "Exception setting property " + property + " = " + value + ".", ex);
      }
   }

   /**
    * Lets a subclass skip parsing when setPropertyField would discard the result anyway: true for
    * important declarations or for properties not yet set.
    */
   protected boolean worthDoing(Declaration declaration, String property) { 
      return declaration.isImportant() || !setMap_.containsKey(property);
   }

   /**
    * Shorthand variant: true if the declaration is important or at least one listed property is
    * still unset, stopping at the first unset one. An empty array with a non-important declaration
    * gives false.
    */
   protected boolean worthDoing(Declaration declaration, String[] properties) { 
      boolean done = declaration.isImportant();
      for (int i = 0; !done && i < properties.length; ++i) {
         done = !setMap_.containsKey(properties[i]);
      }
      return done;
   }

   /**
    * Maps word terms to BoStyle in order, up to property.length of them; other term types are
    * skipped and unknown words become NONE with a warning. With four properties the one-to-four
    * value rule fills the rest: "solid dashed" gives [SOLID, DASHED, SOLID, DASHED], and three
    * values copy the second into the fourth. With any other count, unfilled slots stay null and
    * are still written.
    */
   protected void setBorderStyles(Declaration declaration,
                                  String... property) {
      Object[] value = new Object[property.length]; int i = 0;
      for (Term<?> term : declaration) {
         if (term instanceof TermIdent || term instanceof TermString) {
            switch ((String) term.getValue()) {
            case "none": value[i] = BoStyle.NONE; break;
            case "hidden": value[i] = BoStyle.HIDDEN; break;
            case "solid": value[i] = BoStyle.SOLID; break;
            case "dotted": value[i] = BoStyle.DOTTED; break;
            case "dashed": value[i] = BoStyle.DASHED; break;
            case "double": value[i] = BoStyle.DOUBLE; break;
            case "groove": value[i] = BoStyle.GROOVE; break;
            case "ridge": value[i] = BoStyle.RIDGE; break;
            case "inset": value[i] = BoStyle.INSET; break;
            case "outset": value[i] = BoStyle.OUTSET; break;
            default:
                  logger_.log(Level.WARNING, "Unsupported border style \"" +
                            term.getValue() + "\", substituting \"none\".");
                  value[i] = BoStyle.NONE;
            }
            // Stops reading once every slot is filled, so extra terms are ignored.
            if (++i == value.length) { break; }            
         }
      }
      // No style word at all leaves every property untouched.
      if (i == 0) { return; }
      if (value.length == 4) {
         switch (i) {
         case 1: value[3] = value[2] = value[1] = value[0]; break;
         case 2: value[2] = value[0]; value[3] = value[1]; break;
         case 3: value[3] = value[1]; break;
         }
      }
      for (i = 0; i < value.length; ++i) {
         setPropertyField(property[i], declaration, value[i]);
      }
   }

   /**
    * Keeps every term's value as a string in declaration order, e.g. Arial, sans-serif gives
    * ["Arial", "sans-serif"]; the list is written even when empty.
    */
   protected void setFontFamily(Declaration declaration, String property) {
      List value = new LinkedList/*<String>*/();
      for (Term<?> term : declaration) {
         value.add((String) term.getValue());
      }
      setPropertyField(property, declaration, value);
   }

   /**
    * The last word term decides. Unknown words become NORMAL with a warning, and if no word term
    * exists nothing is written.
    */
   protected void setFontStyle(Declaration declaration, String property) {
      Object value = null;
      for (Term<?> term : declaration) {
         if (term instanceof TermIdent || term instanceof TermString) {
            switch ((String) term.getValue()) {
            case "normal": value = FoStyle.NORMAL; break;
            case "oblique": value = FoStyle.OBLIQUE; break;
            case "italic": value = FoStyle.ITALIC; break;
            default:
                  logger_.log(Level.WARNING, "Unsupported font style \"" +
                              term.getValue() + "\", substituting \"normal\".");
                  value = FoStyle.NORMAL;
            }
         }
      }
      if (value == null) { return; }
      setPropertyField(property, declaration, value);
   }

   /**
    * Same rule as setFontStyle but for FoStretch, except that a declaration with no word term is
    * also logged.
    */
   protected void setFontStretch(Declaration declaration, String property) {
      Object value = null;
      for (Term<?> term : declaration) {
         if (term instanceof TermIdent || term instanceof TermString) {
            switch ((String) term.getValue()) {
            case "normal": value = FoStretch.NORMAL; break;
            case "ultra-condensed": value = FoStretch.ULTRA_CONDENSED; break;
            case "extra-condensed": value = FoStretch.EXTRA_CONDENSED; break;
            case "condensed": value = FoStretch.CONDENSED; break;
            case "semi-condensed": value = FoStretch.SEMI_CONDENSED; break;
            case "semi-expanded": value = FoStretch.SEMI_EXPANDED; break;
            case "expanded": value = FoStretch.EXPANDED; break;
            case "extra-expanded": value = FoStretch.EXTRA_EXPANDED; break;
            case "ultra-expanded": value = FoStretch.ULTRA_EXPANDED; break;
            default:
                  logger_.log(Level.WARNING, "Unsupported font stretch \"" +
                              term.getValue() + "\", substituting normal.");
                  value = FoStretch.NORMAL;
            }
         }
      }
      if (value == null) { logger_.log(Level.WARNING, "No value:" + property + " " + declaration); return; }
      setPropertyField(property, declaration, value);
   }

   /**
    * Reads a font source list into two parallel lists written to property[0] and property[1]:
    * images from url(...) and local(...), and formats. A format(...) term first pads formats with
    * UNSUPPORTED until it sits at the index of the latest image, so url(a) url(b)
    * format("truetype") gives [UNSUPPORTED, TRUETYPE]. Unmatched format names add nothing, and the
    * final padding makes both lists end equally long.
    */
   protected void setFontSource(Declaration declaration, String... property) {
      List images = new LinkedList/*<BgImage>*/();
      List formats = new LinkedList/*<FoFormat>*/();
      for (Term<?> term : declaration) {
         if (term instanceof TermURI) {
            // A URL that cannot be built is logged and no image is added for it.
            try {
               images.add(new BgImage(((TermURI) term).getBase(), (String) term.getValue()));
            } catch (MalformedURLException ex) { logger_.severe(ex.getMessage()); }
         } else if (term instanceof TermFunction) {
            BgFunction function;
            switch (((TermFunction) term).getFunctionName()) {
            case "local": images.add(new BgImage(getFunction((TermFunction) term))); break;
            case "format": 
               function = getFunction((TermFunction) term);
               // Only the first format parameter is read; concatenating with "" turns a string or
               // a sublist into text.
               String textFormat = "" + function.parameters_.get(0);
               while (formats.size() < images.size() - 1) {
                  formats.add(FoFormat.UNSUPPORTED);
               }
               switch (textFormat) {
               case "truetype": formats.add(FoFormat.TRUETYPE); break;
               case "opentype": formats.add(FoFormat.OPENTYPE); break;
               case "TBD": formats.add(FoFormat.TYPE1); break;
               }
            }
         }
      }
      while (formats.size() < images.size()) { formats.add(FoFormat.UNSUPPORTED); } 
      setPropertyField(property[0], declaration, images);
      setPropertyField(property[1], declaration, formats);
   }

   /**
    * Collects scroll, fixed and local in order; other words are dropped silently and an empty list
    * is still written.
    */
   protected void setBackgroundAttachment(Declaration declaration, 
                                          String property) {
      List value = new LinkedList/*<BgAttachment>*/();
      for (Term<?> term : declaration) {
         if (term instanceof TermIdent || term instanceof TermString) {
            switch ((String) term.getValue()) {
            case "scroll": value.add(BgAttachment.SCROLL); break;
            case "fixed": value.add(BgAttachment.FIXED); break;
            case "local": value.add(BgAttachment.LOCAL); break;
            }
         }
      }
      setPropertyField(property, declaration, value);
   }

   /**
    * Same as setBackgroundAttachment, for the three box words.
    */
   protected void setBackgroundBox(Declaration declaration, 
                                   String property) {
      List value = new LinkedList/*<BgBox>*/();
      for (Term<?> term : declaration) {
         if (term instanceof TermIdent || term instanceof TermString) {
            switch ((String) term.getValue()) {
            case "border-box": value.add(BgBox.BORDER_BOX); break;
            case "padding-box": value.add(BgBox.PADDING_BOX); break;
            case "content-box": value.add(BgBox.CONTENT_BOX); break;
            }
         }
      }
      setPropertyField(property, declaration, value);
   }

   /**
    * Parses a border shorthand into width (slot 0), style (slot 1) and color (slot 2), with the
    * last term of each kind winning. Numbers default to pixels. "none" or an unknown word also
    * forces a 0 px width, and thin, medium and thick map to BORDER_THIN, BORDER_MEDIUM and
    * BORDER_THICK. With three properties the slots map directly, and missing parts are written as
    * null.
    */
   protected void setBorder(Declaration declaration, String... property) {
      Object[] value = new Object[property.length];
      for (Term<?> term : declaration) {
         if (term instanceof TermNumeric) {
            value[0] = getNumber((TermNumeric) term, BpNumber.Unit.PIXEL);
         }
         if (term instanceof TermIdent || term instanceof TermString) {
            switch ((String) term.getValue()) {
            case "none": value[1] = BoStyle.NONE; value[0] = new BpNumber(0, BpNumber.Unit.PIXEL); break;
            case "hidden": value[1] = BoStyle.HIDDEN; break;
            case "dotted": value[1] = BoStyle.DOTTED; break;
            case "dashed": value[1] = BoStyle.DASHED; break;
            case "solid": value[1] = BoStyle.SOLID; break;
            case "double": value[1] = BoStyle.DOUBLE; break;
            case "groove": value[1] = BoStyle.GROOVE; break;
            case "ridge": value[1] = BoStyle.RIDGE; break;
            case "inset": value[1] = BoStyle.INSET; break;
            case "outset": value[1] = BoStyle.OUTSET; break;
            case "thin": value[0] = new BpNumber(BORDER_THIN, BpNumber.Unit.PIXEL); break;
            case "medium": value[0] = new BpNumber(BORDER_MEDIUM, BpNumber.Unit.PIXEL); break;
            case "thick": value[0] = new BpNumber(BORDER_THICK, BpNumber.Unit.PIXEL); break;
            default:
                  logger_.log(Level.WARNING, "Unsupported border style \"" +
                            term.getValue() + "\", substituting \"none\".");
                  value[1] = BoStyle.NONE; value[0] = new BpNumber(0, BpNumber.Unit.PIXEL);
            }
         }
         if (term instanceof TermColor) { value[2] = ((TermColor) term).getValue(); }
      }
      // Twelve properties are read as four widths, four styles and four colors. The assignments
      // run from the colors down so that value[2] and value[1] are copied before they are
      // overwritten: "2px solid red" gives 2px in 0–3, SOLID in 4–7 and red in 8–11. The same
      // BpNumber and Color objects end up shared by all four sides.
      if (value.length == 12) {
         value[11] = value[10] = value[9] = value[8] = value[2];
         value[7] = value[6] = value[5] = value[4] = value[1];
         value[3] = value[2] = value[1] = value[0] = value[0];
      }
      for (int i = 0; i < value.length; ++i) {
         setPropertyField(property[i], declaration, value[i]);
      }
   }

   /**
    * Reads at most two terms into one BgPosition wrapped in a list. A single index i is shared, so
    * each term fills either the base (word) or the offset (length or percent) of its slot and
    * leaves the other null.
    */
   protected void setPosition(Declaration declaration, String property) {
      List value = new LinkedList/*<BgPosition>*/();
      BgPosition.Base[] base = new BgPosition.Base[] { null, null };
      BpNumber[] offset = new BpNumber[] { null, null };
      int i = 0;
      for (Term<?> term : declaration) {
         if (term instanceof TermLengthOrPercent && i < 2) {
            double number = ((TermLengthOrPercent) term).getValue().floatValue();
            // Any non-percent length is stored as PIXEL with its number unchanged, whatever its
            // own unit; 20% becomes 20 PERCENT.
            offset[i++] = new BpNumber(number, term instanceof TermPercent ? BpNumber.Unit.PERCENT : BpNumber.Unit.PIXEL);
         } else if ((term instanceof TermIdent || term instanceof TermString) && i < 2) {
            base[i++] = BgPosition.getBase((String) term.getValue());
         }
      }
      // Words are put in horizontal-then-vertical order: "top left" is read as [TOP, LEFT] and
      // swapped to [LEFT, TOP]. Only the bases swap, and the offsets keep their slots.
      if (base[0] == BgPosition.Base.TOP || base[0] == BgPosition.Base.BOTTOM ||
          base[1] == BgPosition.Base.LEFT || base[1] == BgPosition.Base.RIGHT) {
         BgPosition.Base ldum = base[0]; base[0] = base[1]; base[1] = ldum; 
      }
      // CENTER becomes a 50% offset from LEFT (horizontal) or TOP (vertical), so "center" alone in
      // slot 0 gives LEFT 50%.
      if (base[0] == BgPosition.Base.CENTER) {
         base[0] = BgPosition.Base.LEFT; offset[0] = new BpNumber(50, BpNumber.Unit.PERCENT);
      }
      if (base[1] == BgPosition.Base.CENTER) {
         base[1] = BgPosition.Base.TOP; offset[1] = new BpNumber(50, BpNumber.Unit.PERCENT);
      }
      // Missing parts default to CENTER and 0%: "right 10px" gives RIGHT 0% horizontally and
      // CENTER 10px vertically.
      value.add(new BgPosition(base[0] != null ? base[0] : BgPosition.Base.CENTER,
                               offset[0] != null ? offset[0] : new BpNumber(0, BpNumber.Unit.PERCENT),
                               base[1] != null ? base[1] : BgPosition.Base.CENTER,
                               offset[1] != null ? offset[1] : new BpNumber(0, BpNumber.Unit.PERCENT)));
      setPropertyField(property, declaration, value);
   }

   /**
    * Builds one BgImage per url(...), "none" or function term, in order. URLs that cannot be
    * resolved are logged and skipped, and other terms are ignored.
    */
   protected void setBackgroundImage(Declaration declaration, String property) {
      List value = new LinkedList/*<BgImage>*/();
      for (Term<?> term : declaration) {
         if (term instanceof TermURI) {
            try {
               value.add(new BgImage(((TermURI) term).getBase(), (String) term.getValue()));
            } catch (MalformedURLException ex) { logger_.severe(ex.getMessage()); }
         } else if ((term instanceof TermIdent || term instanceof TermString) && "none".equals((String) term.getValue())) {
            value.add(new BgImage());
         } else if (term instanceof TermFunction) {
            value.add(new BgImage(getFunction((TermFunction) term)));
         }
      }
      setPropertyField(property, declaration, value);
   }

   /**
    * Handles only the image and color parts of a background shorthand. A url(...) fills slot 0,
    * with a later URL replacing an earlier one, and a color fills slot 7. Every other slot stays
    * null, yet all listed properties are still written. With fewer than eight property names, the
    * index error from a color is absorbed by the empty catch and the color is dropped.
    */
   protected void setBackground(Declaration declaration, String... property) {
      Object[] value = new Object[property.length]; int i = 0;
      for (Term<?> term : declaration) {
         if (term instanceof TermURI) {
            List images = new ArrayList();
            try {
               images.add(new BgImage(((TermURI) term).getBase(), (String) term.getValue()));
               value[0] = images;
            } catch (MalformedURLException ex) { logger_.severe(ex.getMessage()); }
         }
         if (term instanceof TermColor) {
            try {
               value[7] = ((TermColor) term).getValue();
            } catch (Exception e) { }
         }
      }
      for (i = 0; i < value.length; ++i) {
         setPropertyField(property[i], declaration, value[i]);
      }
   }   

   protected void setString(Declaration declaration, String property) {
      // Only the first term is used.
      String value = null;
      for (Term<?> term : declaration) {
         value = (String) term.getValue();
         break;
      }
      // With no terms, null is written to the field.
      setPropertyField(property, declaration, value);
   }

   /**
    * Like setBorderStyles, but for colors: color terms fill the slots in order and other terms are
    * skipped. Four properties get the one-to-four value expansion, so "red blue" gives [red, blue,
    * red, blue]. No color term means nothing is written.
    */
   protected void setColors(Declaration declaration, String... property) {
      Color[] value = new Color[property.length]; int i = 0;
      for (Term<?> term : declaration) {
         if (term instanceof TermColor) {
            value[i++] = ((TermColor) term).getValue();
            if (i == value.length) { break; }            
         }
      }
      if (i == 0) { return; }
      if (value.length == 4) {
         switch (i) {
         case 1: value[3] = value[2] = value[1] = value[0]; break;
         case 2: value[2] = value[0]; value[3] = value[1]; break;
         case 3: value[3] = value[1]; break;
         }
      }
      for (i = 0; i < value.length; ++i) {
         setPropertyField(property[i], declaration, value[i]);
      }
   }

   /**
    * Fills two-number pairs row by row, with term k going to value[k/2][k%2], and reads at most
    * twice as many numbers as there are properties. One property with one number gets it twice:
    * "5px" gives [5px, 5px]. With four properties and one to four numbers, the one-to-four value
    * rule gives each side a pair of two equal numbers. With five to eight numbers the raw pairs
    * are kept, with nulls in unfilled slots.
    */
   protected void setNumberPairs(Declaration declaration, String... property) {
      BpNumber[][] value = new BpNumber[property.length][2]; int i = 0;
      for (Term<?> term : declaration) {
         if (term instanceof TermNumeric) {
            value[i / 2][i % 2] = getNumber((TermNumeric) term, BpNumber.Unit.PIXEL);
            if (++i == value.length * value[0].length) { break; }            
         }
      }
      if (i == 0) { return; }
      // Checked only when assertions are enabled; any other length skips both expansions below.
      assert value.length == 1 || value.length == 4;
      if (value.length == 1 && i == 1) { value[0][1] = value[0][0]; }
      if (value.length == 4) {
         // Each case writes index 3 first and index 0 last so value[0][1], value[1][0] and
         // value[1][1] are read before being overwritten. Numbers a b c give [a,a], [b,b], [c,c],
         // [b,b].
         switch (i) {
         case 1: 
            value[3][1] = value[3][0] = value[0][0];
            value[2][1] = value[2][0] = value[0][0];
            value[1][1] = value[1][0] = value[0][0];
            value[0][1] = value[0][0] = value[0][0]; 
            break;
         case 2: 
            value[3][1] = value[3][0] = value[0][1];
            value[2][1] = value[2][0] = value[0][0];
            value[1][1] = value[1][0] = value[0][1];
            value[0][1] = value[0][0] = value[0][0]; 
            break;
         case 3: 
            value[3][1] = value[3][0] = value[0][1];
            value[2][1] = value[2][0] = value[1][0];
            value[1][1] = value[1][0] = value[0][1];
            value[0][1] = value[0][0] = value[0][0]; 
            break;
         case 4: 
            value[3][1] = value[3][0] = value[1][1];
            value[2][1] = value[2][0] = value[1][0];
            value[1][1] = value[1][0] = value[0][1];
            value[0][1] = value[0][0] = value[0][0]; 
            break;
         }
      }
      for (i = 0; i < value.length; ++i) {
         setPropertyField(property[i], declaration, value[i]);
      }
   }

   /**
    * Numbers default to pixels and "auto" counts as 0 px; at most property.length terms are read
    * and other terms are skipped. Four properties get the one-to-four value rule, so "1px 2px 3px"
    * gives [1, 2, 3, 2] px, and one BpNumber may then be shared by several properties. No usable
    * term leaves the properties untouched.
    */
   protected void setNumbers(Declaration declaration, String... property) {
      BpNumber[] value = new BpNumber[property.length]; int i = 0;
      for (Term<?> term : declaration) {
         if (term instanceof TermNumeric)         {
            value[i++] = getNumber((TermNumeric) term, BpNumber.Unit.PIXEL);
            if (i == value.length) { break; }
         } else if ((term instanceof TermIdent || term instanceof TermString) && "auto".equals((String) term.getValue())) {
            value[i++] = new BpNumber(0, BpNumber.Unit.PIXEL);
            if (i == value.length) { break; }
         }
      }
      if (i == 0) { return; }
      if (value.length == 4) {
         switch (i) {
         case 1: value[3] = value[2] = value[1] = value[0]; break;
         case 2: value[2] = value[0]; value[3] = value[1]; break;
         case 3: value[3] = value[1]; break;
         }
      }
      for (i = 0; i < value.length; ++i) {
         setPropertyField(property[i], declaration, value[i]);
      }
   }

   /**
    * The first numeric or word term ends the loop. Unitless numbers are read as em, so "1.5" gives
    * 1.5 EM. Every word, "normal" included, gives LINE_HEIGHT_NORMAL em, and words other than
    * "normal" are logged at FINE.
    */
   protected void setLineHeight(Declaration declaration, String property) {
      // Only accept first height specification.
      Object value = null;
      for (Term<?> term : declaration) {
         if (term instanceof TermNumeric) {
            value = getNumber((TermNumeric) term, BpNumber.Unit.EM);
            break;
         }
         if (term instanceof TermIdent || term instanceof TermString) {
            switch ((String) term.getValue()) {
            case "normal": value = new BpNumber(LINE_HEIGHT_NORMAL, BpNumber.Unit.EM); break;
            case "inherit":
            default:
                  logger_.log(Level.FINE, "Unsupported line height \"" +
                            term.getValue() + "\", substituting \"normal\".");
                  value = new BpNumber(LINE_HEIGHT_NORMAL, BpNumber.Unit.EM);
            }
            break;
         }
      }
      if (value == null) {
         logger_.log(Level.WARNING, "Missing line height value.");
         return;
      }
      setPropertyField(property, declaration, value);
   }

   /**
    * The first numeric or word term ends the loop. "600" gives 600 with unit NONE, normal gives
    * 500, bold and bolder give 700, lighter gives 400, and any other word gives 500, logged at
    * FINE. Both break loop and the plain break after the switch leave the loop.
    */
   protected void setFontWeight(Declaration declaration, String property) {
      // Only accept first weight specification.
      Object value = null;
      loop:
      for (Term<?> term : declaration) {
         if (term instanceof TermNumeric) {
            value = getNumber((TermNumeric) term, BpNumber.Unit.NONE);
            break;
         }
         if (term instanceof TermIdent || term instanceof TermString) {
            switch ((String) term.getValue()) {
            case "normal": value = new BpNumber(FONT_WEIGHT_MEDIUM, BpNumber.Unit.NONE); break;
            case "bold": value = new BpNumber(FONT_WEIGHT_BOLD, BpNumber.Unit.NONE); break loop;
            case "bolder": value = new BpNumber(FONT_WEIGHT_BOLD, BpNumber.Unit.NONE); break loop;
            case "lighter": value = new BpNumber(FONT_WEIGHT_REGULAR, BpNumber.Unit.NONE); break loop;
            case "inherit":
            default:
                  logger_.log(Level.FINE, "Unsupported font weight \"" +
                            term.getValue() + "\", substituting \"normal\".");
                  value = new BpNumber(FONT_WEIGHT_MEDIUM, BpNumber.Unit.NONE);
            }
            break;
         }
      }
      if (value == null) {
         logger_.log(Level.WARNING, "Missing font weight value.");
         return;
      }
      setPropertyField(property, declaration, value);
   }

   //------------------
	// Private Helper Methods
	//------------------

   /**
    * Collects the function's comma-separated parameters; adjacent values
    * without a comma between them are grouped into a sublist.
    */
   private static BgFunction getFunction(TermFunction term) {
      List parameters = new LinkedList/*<Object>*/(); Object parameter = null;
      for (Term t : term) {
         // A term preceded by a comma closes the pending parameter. Terms that are not colors,
         // numbers or words are skipped only after this check, so a comma before them still closes
         // the previous parameter. Terms to right, red, blue give [[to, right], red, blue].
         if (t.getOperator() == Term.Operator.COMMA && parameter != null) {
            parameters.add(parameter); parameter = null;
         }
         Object pval = null;
         if (t instanceof TermColor) {
            pval = ((TermColor) t).getValue();
         } else if (t instanceof TermNumeric) {
            pval = getNumber((TermNumeric) t, BpNumber.Unit.PIXEL);
         } else if (t instanceof TermIdent || t instanceof TermString) {
            pval = (String) t.getValue();
         } else { continue; }
         // A second value without a comma turns the pending parameter into a sublist, and further
         // values are appended to it.
         if (parameter == null) { 
            parameter = pval;
         } else if (parameter instanceof List) {
            ((List) parameter).add(pval);
         } else {
            List sublist = new LinkedList/*<Object>*/();
            sublist.add(parameter); sublist.add(pval);
            parameter = sublist;
         }
      }
      // Flushes the last parameter; a function with no usable terms gets an empty list.
      if (parameter != null) { parameters.add(parameter); }
      return new BgFunction(term.getFunctionName(), parameters);
   }
   
   /**
    * Percent terms always become PERCENT. Otherwise the term's unit maps onto the matching
    * BpNumber unit. A missing or none unit takes defaultUnit silently, and any unit not listed is
    * logged and also takes defaultUnit: "12" with a PIXEL default gives 12 PIXEL.
    */
   private static BpNumber getNumber(TermNumeric term, BpNumber.Unit defaultUnit) {
      double number = ((Number) term.getValue()).doubleValue();
      if (term instanceof TermPercent) { 
         return new BpNumber(number, BpNumber.Unit.PERCENT);
      } else {
         TermNumeric.Unit unit = term.getUnit();
         if (unit != null) {
            switch (unit) {
            case none: break;
            case px: return new BpNumber(number, BpNumber.Unit.PIXEL);
            case pt: return new BpNumber(number, BpNumber.Unit.POINT);
            case pc: return new BpNumber(number, BpNumber.Unit.PICA);
            case in: return new BpNumber(number, BpNumber.Unit.INCH);
            case cm: return new BpNumber(number, BpNumber.Unit.CM);
            case mm: return new BpNumber(number, BpNumber.Unit.MM);
            case em: return new BpNumber(number, BpNumber.Unit.EM);
            default:
               logger_.log(Level.WARNING, "Unsupported unit \"" +
                         unit + "\", substituting \"" + defaultUnit + "\".");
            }
            return new BpNumber(number, defaultUnit);
         } else {
            return new BpNumber(number, defaultUnit);
         }
      }  
   }

   //------------------
	// Constant Definitions
	//------------------

   public final static Color COLOR_TRANSPARENT = new Color(0, true);
   
   /**
    * Pixel widths used by setBorder for thin, medium and thick.
    */
   public final static double BORDER_THIN = 1, 
                              BORDER_MEDIUM = 3, 
                              BORDER_THICK = 5;

   /**
    * Unitless weights used by setFontWeight; "normal" maps to MEDIUM, not REGULAR.
    */
   public static final double FONT_WEIGHT_REGULAR = 400,
                              FONT_WEIGHT_MEDIUM = 500,
                              FONT_WEIGHT_BOLD = 700;

   public static final double FONT_SIZE_XX_SMALL = 9, 
                              FONT_SIZE_X_SMALL = 10, 
                              FONT_SIZE_SMALL = 13, 
                              FONT_SIZE_MEDIUM = 16, 
                              FONT_SIZE_LARGE = 18, 
                              FONT_SIZE_X_LARGE = 24, 
                              FONT_SIZE_XX_LARGE = 32;           

   /**
    * Multiplier in em used by setLineHeight for "normal" and for every other word.
    */
   public static final double LINE_HEIGHT_NORMAL = 1.2;

   //------------------
	// Inner Static Class Definitions
	//------------------
   public static class BgPosition {
      public static enum Base { CENTER, LEFT, RIGHT, TOP, BOTTOM };

      /**
       * Case-insensitive; any word other than left, right, top or bottom, "center" included,
       * yields CENTER.
       */
      public static Base getBase(String v) {
         return  
               v.equalsIgnoreCase("left") ?Base.LEFT :
               v.equalsIgnoreCase("right") ? Base.RIGHT :
               v.equalsIgnoreCase("top") ? Base.TOP :
               v.equalsIgnoreCase("bottom") ? Base.BOTTOM : Base.CENTER;
      }

      public final Base baseX_; 
      public final BpNumber offsetX_;
      public final Base baseY_; 
      public final BpNumber offsetY_;
      
      public BgPosition(Base baseX, BpNumber offsetX,
                        Base baseY, BpNumber offsetY) {
         baseX_ = baseX; offsetX_ = offsetX; baseY_ = baseY; offsetY_ = offsetY;         
      }

      /**
       * Centered with zero offsets, the same defaults setPosition uses for missing parts.
       */
      public BgPosition() {
         this(Base.CENTER, new BpNumber(0, BpNumber.Unit.PERCENT), 
              Base.CENTER, new BpNumber(0, BpNumber.Unit.PERCENT));
      }

      @Override
      public String toString() { return "" + baseX_ + " " + offsetX_ + " " + baseY_ + " " + offsetY_; }
   };

   /**
    * Holds a file URL, a function, or neither; "none" and a rejected URL both leave url_ and
    * function_ null.
    */
   public static class BgImage {
      public final URL url_;
      public final BgFunction function_;

      public BgImage() {
         url_ = null; function_ = null;
      }
   
      /**
       * Rebuilds the base with the handler from CSS.getURLStreamHandler(), falling back to the
       * original base if that fails, then resolves path against it. With a null base, path must be
       * absolute, otherwise MalformedURLException reaches the caller.
       */
      public BgImage(URL baseURL, String path) throws MalformedURLException {
         URL base = null;
         if (baseURL != null) { try { base = new URL(baseURL.getProtocol(), 
                                                     baseURL.getHost(),
                                                     baseURL.getPort(),
                                                     baseURL.getFile(),
                                                     CSS.getURLStreamHandler()); } catch (Exception ex) { logger_.log(Level.WARNING, "URL resolution failed:" + baseURL + " (ignored).", ex); base = baseURL; } }
         URL url = new URL(base, path);
         // The resolved URL is rebuilt with the same handler; if that fails the plain resolved URL
         // is kept.
         URL url2 = null; try { url2 = new URL(url.getProtocol(), 
                                               url.getHost(), 
                                               url.getPort(),
                                               url.getFile(),
                                               CSS.getURLStreamHandler()); } catch (Exception ex) { url2 = url; }
         // Only file URLs with an empty host are kept; anything else is logged and url_ stays null
         // instead of an exception being thrown.
         if (!"file".equals(url2.getProtocol()) || !"".equals(url2.getHost())) { logger_.severe("Unsupported non-file URL:" + url2 + " (ignored)."); url2 = null; }
         url_ = url2;
         function_ = null;
      }
      
      public BgImage(BgFunction function) {
         url_ = null; function_ = function;
      }

      @Override
      public String toString() { return "" + url_ + " " + function_; }
   }

   /**
    * Function name plus parameters as grouped by getFunction: colors, BpNumbers, strings or
    * sublists of these.
    */
   public static class BgFunction {
      public final String name_; public final List/*<Object>*/ parameters_;
      
      public BgFunction(String name, List/*<Object>*/ parameters) {
         name_ = name; parameters_ = parameters;         
      }

      @Override
      public String toString() {         
         // Joins parameters with commas and no spaces; a sublist prints through List.toString,
         // e.g. f([a, b],c).
         StringBuffer pb = new StringBuffer();
         for (Object p : parameters_) {
            if (pb.length() > 0) { pb.append(","); }
            pb.append("" + p);
         }
         return  "" + name_ + "(" + pb + ")"; 
      }
   };


   public static enum BgRepeat { REPEAT, SPACE, ROUND, NO_REPEAT };
   public static enum BgAttachment { SCROLL, FIXED, LOCAL };
   public static enum BgBox { BORDER_BOX, PADDING_BOX, CONTENT_BOX };
   public static class BgSize {
      public static final BgSize AUTO = null, CONTAIN = null, COVER = null;
   }

   /** 
    * Inner static class for a magnitude with a measurement unit.
    */
   public static class BpNumber { 
      /** 
       * Inner static enum unit definitions.
       */
      public static enum Unit { NONE, PIXEL, POINT, PICA, INCH, CM, MM, PERCENT, EM, EX };
      /**
       * Units with a fixed pixel factor. PERCENT, EM and EX need a base to convert, and NONE has
       * no conversion.
       */
      private static boolean isAbsolute(Unit unit) {
         return unit == Unit.PIXEL || unit == Unit.POINT || unit == Unit.PICA || unit == Unit.INCH || unit == Unit.CM || unit == Unit.MM;
      }

      public final double value_;
      public final Unit unit_;
      /**
       * Bases for relative units, attached after construction through setLengthBase and
       * setFontBase and read by toPX. A BpNumber shared between properties shares these bases too.
       */
      public BpNumber lengthBase_ = null; 
      public Font fontBase_ = null;

      public boolean isAbsolute() { return isAbsolute(unit_); }
      
      public BpNumber(double value, Unit unit) {
         value_ = value; unit_ = unit;
      }

      public void setLengthBase(BpNumber base) {  
         lengthBase_ = base;
      }

		public void setFontBase(Font base) {
         fontBase_ = base;
		}

      /**
       * Pixels per unit: 12 pt × 4/3 = 16 px, and 1 in = 96 px.
       */
      private static final double px_per_pt = 4 / 3.0,
                                  px_per_pc = 13.333333333333334,
                                  px_per_in = 96.0,
                                  px_per_cm = 37.79527559055118,
                                  px_per_mm = 3.7795275590551185; 

      /**
       * Absolute units are scaled by the factors above. PERCENT prefers lengthBase_ in pixels,
       * then the font size: 50% of a 200 px base gives 100. EM prefers the font size, then
       * lengthBase_: 2 em with a size-14 font gives 28. EX takes half the font size. Without a
       * needed base, and for NONE, it logs and returns value_ unconverted.
       */
      public double toPX() {
         switch(unit_) {
         case PIXEL: return value_;
         case POINT: return value_ * px_per_pt;
         case PICA: return value_ * px_per_pc;
         case INCH: return value_ * px_per_in;
         case CM: return value_ * px_per_cm;
         case MM: return value_ * px_per_mm;
         case PERCENT:
            if (lengthBase_ != null) {
               return value_ * lengthBase_.toPX() / 100;
            } else if (fontBase_ != null) {
               return value_ * fontBase_.getSize2D() / 100;
            } else {
               logger_.log(Level.WARNING, "No absolute base for % value (no conversion performed).");
            }
            break;
         case EM:
            if (fontBase_ != null) {
               return value_ * fontBase_.getSize2D(); // TODO: PX or PT?
            } else if (lengthBase_ != null) {
               return value_ * lengthBase_.toPX();
            } else { 
               logger_.log(Level.WARNING, "No absolute base for em value (no conversion performed).");
            }
            break;
         case EX:
            if (fontBase_ != null) {
               return value_ * fontBase_.getSize2D() / 2; // TODO: PX or PT?
            } else {
               logger_.log(Level.WARNING, "No absolute base for ex value (no conversion performed).");
            }
            break;
         default:
            logger_.log(Level.WARNING, "Unsupported unit " + unit_ + " (no conversion performed).");
         }
         return value_;
      }

      /**
       * Returns this for unitless numbers, for the same unit, or for a non-absolute target such as
       * PERCENT or EM. Otherwise it goes through pixels: 1 in becomes 96 px, then 96 / px_per_cm ≈
       * 2.54 CM. A PIXEL target falls to the default branch and keeps the pixel count. The new
       * number carries no bases.
       */
      public BpNumber convert(Unit unit) {
         if (unit_ == Unit.NONE || unit == unit_ || !isAbsolute(unit)) { return this; }
         double number = toPX(); 
         switch (unit) {
         case POINT: number /= px_per_pt; break;
         case PICA: number /= px_per_pc; break;
         case INCH: number /= px_per_in; break;
         case CM: number /= px_per_cm; break;
         case MM: number /= px_per_mm; break;
         default:
            break;
         }
         return new BpNumber(number, unit);
      }

      @Override
      public String toString() { return "" + value_ + " " + unit_; }
   };

   /**
    * Inner static enum indicating various kinds of border styles.
    */
   public static enum BoStyle { 
      NONE, HIDDEN, DOTTED, DASHED, SOLID, DOUBLE, GROOVE, RIDGE, INSET, OUTSET 
   };

   /**
    * Inner static class for role of border slices.
    */
   public static class BiSlice {
      public static final BiSlice FULL = null;
   }

   /**
    * Inner static class for role of border widths.
    */
   public static class BiWidth {
      public static final BiWidth ONE = null;
   }

   /**
    * Inner static enum specifying different kinds of border image repeats.
    */
   public static enum BiRepeat {
      STRETCH, REPEAT, ROUND, SPACE
   }

   /**
    * Inner static enum specifying different kinds of box decoration breaks.
    */
   public static enum BdBreak {
      SLICE, CLONE
   }

   /**
    * Inner static placeholder class for shadows.
    */
   public static class BdShadow { 
   }

   /**
    * Inner static enum of font styles.
    */
   public static enum FoStyle { NORMAL, OBLIQUE, ITALIC };

   /**
    * Inner static enum of font stretches.
    */
   public static enum FoStretch { NORMAL, ULTRA_CONDENSED, EXTRA_CONDENSED, CONDENSED, SEMI_CONDENSED, SEMI_EXPANDED, EXPANDED, EXTRA_EXPANDED, ULTRA_EXPANDED };

   /**
    * UNSUPPORTED pads setFontSource's format list wherever no recognized format was given for an
    * image.
    */
   public static enum FoFormat { TRUETYPE, OPENTYPE, TYPE1, UNSUPPORTED };
}
