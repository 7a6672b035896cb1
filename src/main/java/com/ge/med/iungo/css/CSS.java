package com.ge.med.iungo.css;

import com.ge.med.iungo.graphics.Background;
import com.ge.med.iungo.util.Configuration;
import com.ge.med.iungo.util.Fonts;

import cz.vutbr.web.css.CSSException;
import cz.vutbr.web.css.CSSFactory;
import cz.vutbr.web.css.CombinedSelector;
import cz.vutbr.web.css.Declaration;
import cz.vutbr.web.css.RuleBlock;
import cz.vutbr.web.css.RuleFontFace;
import cz.vutbr.web.css.RuleSet;
import cz.vutbr.web.css.Selector;
import cz.vutbr.web.css.StyleSheet;
import cz.vutbr.web.css.Term;
import cz.vutbr.web.css.TermString;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImageOp;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

/**
 * CSS related utility functions.
 */
public class CSS {

  private static final Logger logger_ = Logger.getLogger(CSS.class.getName());

  private static StyleSheet[] styleSheet_ = null;

  private static Map<String,FontFaceProperties> fontFaces_ = new TreeMap<String,FontFaceProperties>();

  private static Map<String,Integer> iconCodes_ = new TreeMap<String,Integer>();

  /**
   * Style sheet cache size.
   */
  private static int styleSheetCacheSize_ =
    Configuration.getInt("styleSheetCacheSize",4);

  /**
   * Whether style sheet cache is active.
   */
  private static boolean styleSheetCacheActive_ =
    !Configuration.getBoolean("styleSheetCacheDisable",false);

  /**
   * Cache for style sheet objects.
   */
  private static Map<URL,StyleSheet> styleSheetCache_ = new LinkedHashMap<URL,StyleSheet>(styleSheetCacheSize_,1.1f,true) {
    // With access order (the third constructor argument is true), this evicts the least recently
    // used sheet once there are more than styleSheetCacheSize_ entries.
    protected boolean removeEldestEntry(Map.Entry<URL,StyleSheet> eldest) {
        return size()>styleSheetCacheSize_;
    }
  };

  public static class StyleSheetURL {
    public final URL rawURL_;
    public final URL serializedURL_;
    public StyleSheetURL(URL rawURL,URL serializedURL) {
      rawURL_ = rawURL;
      serializedURL_ = serializedURL;
    }
    public StyleSheetURL(URL rawURL) {
      this(rawURL,null);
    }
  }

  /**
   * Load style sheets.
   */
  public static synchronized void loadStyleSheet(List<StyleSheetURL> cssList) throws CSSException,IOException,MalformedURLException {

    // Parse new style sheets.
    List<StyleSheet> styleSheetList = new ArrayList<StyleSheet>(cssList.size());
    for (StyleSheetURL css : cssList) {

      // First attempt to load serialized style sheet, if present.
      StyleSheet ss = null;
      // The serialized form is tried first because it skips CSS parsing. Any failure while reading
      // it, including a class mismatch, only logs a warning, and the raw .css source is parsed
      // instead.
      if (css.serializedURL_!=null) {
        // The cache is keyed by URL, so the serialized and raw forms of one sheet are cached
        // separately.
        if (styleSheetCacheActive_) ss = styleSheetCache_.get(css.serializedURL_);
        if (ss==null) {
          try {
            // Load style sheet...
            long t0 = System.currentTimeMillis();

            ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(css.serializedURL_.openStream(),256000));
            ss = (StyleSheet)ois.readObject();
            ois.close();
            logger_.log(Level.INFO,"Successfully loaded serialized style sheet <"+css.serializedURL_.getPath()+"> in "+(System.currentTimeMillis()-t0)+"ms.");
            if ((ss!=null)&&styleSheetCacheActive_) styleSheetCache_.put(css.serializedURL_,ss);
          }
          catch (Exception e) {
            logger_.log(Level.WARNING,"Failed to load serialized style sheet <"+css.serializedURL_.getPath()+">. Falling back to .css file.");
          }
        }
      }

      // Fallback is to load the CSS source.
      if (ss==null) {
        if (styleSheetCacheActive_) ss = styleSheetCache_.get(css.rawURL_);
        if (ss==null) {
          try {
            // Parse style sheet...
            long t0 = System.currentTimeMillis();
            // Quiets the parser library's own logging down to warnings before each parse.
            Logger.getLogger("cz.vutbr").setLevel(Level.WARNING);

            // A parse failure is logged and the sheet is skipped, so the remaining sheets in the
            // list still load.
            ss = CSSFactory.parse(css.rawURL_,"UTF-8");
            logger_.log(Level.INFO,"Successfully parsed style sheet <"+css.rawURL_.getPath()+"> in "+(System.currentTimeMillis()-t0)+"ms.");
            if ((ss!=null)&&styleSheetCacheActive_) styleSheetCache_.put(css.rawURL_,ss);
          }
          catch (Exception e) {
            logger_.log(Level.SEVERE,"Failure parsing style sheet <"+css.rawURL_.getPath()+">.",e);
          }
        }
      }

      // Load valid style sheets.
      if (ss!=null) {
        loadFontFaces(ss);
        loadIcons(ss);
        styleSheetList.add(ss);
      }
    }

    // Replace list of style sheets managed by the CSS engine.
    styleSheet_ = styleSheetList.toArray(new StyleSheet[0]);
    
    // Clear all caches.
    clearCache();
  }

  /**
   * Loads all fonts defined within the given style sheet.
   * @param styleSheet a loaded CSS style sheet.
   */
  private static void loadFontFaces(StyleSheet styleSheet) {
    for (RuleBlock rb:styleSheet) {
      if (!(rb instanceof RuleFontFace)) continue;
      LinkedList<CSSProperty> cssp = new LinkedList<CSSProperty>();
      // Declarations are inserted at the front, so the list ends up in reverse source order. They
      // are then applied last-to-first.
      for (Declaration d:(RuleFontFace)rb) cssp.add(0,new CSSProperty(d.getProperty(),d));
      FontFaceProperties ffp = new FontFaceProperties();
      for (CSSProperty p:cssp) {
        logger_.log(Level.FINE,"SET:"+p.property_+"\t"+p.declaration_);
        ffp.set(p.property_,p.declaration_,null);
      }
      // The key combines family, weight, style and stretch. A later @font-face rule with the same
      // four values replaces the earlier one. Faces whose font fails to initialise are dropped.
      if (ffp.initFont()) fontFaces_.put(ffp.font_family_+"-"+ffp.font_weight_+"-"+ffp.font_style_+"-"+ffp.font_stretch_,ffp);
    }
  }

  /**
   * Generic font families.
   */
  private static Map<String,String> genericFonts_ = new HashMap<String,String>();

  static {
    genericFonts_.put("serif",Configuration.get("css_serif","Serif"));
    genericFonts_.put("sans-serif",Configuration.get("css_sans-serif","SansSerif"));
    genericFonts_.put("monospace",Configuration.get("css_monospace","Monospaced"));
    genericFonts_.put("cursive",Configuration.get("css_cursive","Dialog"));
    genericFonts_.put("fantasy",Configuration.get("css_fantasy","Dialog"));
  }

  /**
   * Default body component.
   */
  private static JComponent defaultBody_ = new JComponent() {};

  static {
    // Lets "body" selectors match the root that getParent falls back to.
    defaultBody_.putClientProperty("css_element","body");
  }

  /**
   * Resolve the list of font families given a particular JComponent scope.
   * Resolves the "inherit" references. Resolves CSS generic font families into their
   * corresponding logical names.
   * @param fontFamilies a list of font families, which may contain references to generic CSS families.
   * @param component a UI component (defining a DOM document node scope).
   * @return a corresponding list fo Java font family names.
   */
  private static List<String> resolveFontFamilies(List<String> fontFamilies,JComponent component) {
    JComponent parent = (component!=null)?getParent(component):null;
    List<String> allFontFamilies = new LinkedList<String>();
    for (String fontFamily:fontFamilies) {
      // An "inherit" entry is replaced by the parent's resolved family list, recursively. At the
      // default body, which has no parent, it is dropped with a warning.
      if ("inherit".equals(fontFamily)) {
        if (parent==null) {
          logger_.log(Level.WARNING,"Unresolved \"inherit\" font-family reference ignored.");
        }
        else {
          BackgroundProperties bp = getBackgroundProperties(parent);
          if (bp.font_family_!=null) {
            allFontFamilies.addAll(resolveFontFamilies(bp.font_family_,parent));
          }
        }
      }
      else {
        // Generic CSS families map to configurable Java logical font names. Any other name passes
        // through unchanged.
        String gff = genericFonts_.get(fontFamily);
        allFontFamilies.add((gff!=null)?gff:fontFamily);
      }
    }
    return allFontFamilies;
  }

  /**
   * Get the "best matching" font given a list of font-families and stretch, style and weight properties.
   * @param fontFamilies a list of CSS font-family properties, each possibly containing generic CSS names,
   * e.g. "serif", "sans-serif" etc.  This method will attempt to resolve these names based on the font families
   * mapping defined by the configuration.
   * @param weight a BpNumber representing the font-weight property requested.
   * @param style the FoStyle enumeration value representing the font-style property requested.
   * @param stretch the FoStretch enumeration value representing the font-stretch property requested.
   * @param size the font size to use.
   */
  public static synchronized Font getFont(JComponent component,List<String> fontFamilies,CSSProperties.BpNumber weight,CSSProperties.FoStyle style,CSSProperties.FoStretch stretch,float size) {
    // Generic names and "inherit" are resolved first. Duplicates are then removed while keeping
    // the first occurrence and its order.
    fontFamilies = new LinkedList<String>(new LinkedHashSet<String>(resolveFontFamilies(fontFamilies,component)));
    // Only weights above 500 become bold, so 600 is bold and 500 is not. Both oblique and italic
    // map to AWT italic. Stretch is ignored.
    int awtStyle = (((weight.value_>500)?Font.BOLD:0)|((style==CSSProperties.FoStyle.ITALIC)||(style==CSSProperties.FoStyle.OBLIQUE)?Font.ITALIC:0));
    return Fonts.getFontUIResource(Fonts.getFont(fontFamilies,awtStyle).deriveFont(size));
  }

  private static void loadIcons(StyleSheet styleSheet) {
    for (RuleBlock ruleBlock:styleSheet) {
      if (!(ruleBlock instanceof RuleSet)) continue;
      RuleSet ruleSet = (RuleSet)ruleBlock;
      String iconName = null;
      for (CombinedSelector combinedSelector:ruleSet.getSelectors()) {
        for (Selector selector:combinedSelector) {
          for (Selector.SelectorPart selectorPart:selector) {
            if (selectorPart instanceof Selector.ElementClass) {
              Selector.ElementClass elementClass = (Selector.ElementClass)selectorPart;
              String className = elementClass.getClassName();
              if (className.startsWith("icon-")) iconName = className;
            }
          }
        }
      }
      if (iconName!=null) {
        for (Declaration declaration:ruleSet) {
          String property = declaration.getProperty();
          if (property.equals("content")) {
            for (Term term:declaration) {
              if (term instanceof TermString) {
                String value = (String)(term.getValue());
                // Only "content" strings that begin with a backslash are read, as a hexadecimal
                // code point. For example "\f101" maps to 0xF101. When a rule has several "icon-"
                // classes, the last one seen names the icon.
                if (value.startsWith("\\")) {
                  try {
                    iconCodes_.put(iconName,Integer.valueOf(value.substring(1),16));
                  }
                  catch (Exception ex) {
                    logger_.log(Level.SEVERE,"",ex);
                  }
                }
              }
            }
          }
        }
      }

    }
  }

  public static class SelectorMatch {
    public final CombinedSelector selector_;
    public final int specificity_;
    public SelectorMatch(CombinedSelector selector,int specificity) {
      selector_ = selector;
      specificity_ = specificity;
    }
  }

  public static class DeclarationMatch {
    public final Declaration declaration_;
    public final SelectorMatch selector_;
    public DeclarationMatch(Declaration declaration,SelectorMatch selector) {
      declaration_ = declaration;
      selector_ = selector;
    }
  }

  /**
   * Returns every declaration of every matching rule set, ordered by ascending specificity. A
   * later entry is meant to override an earlier one for the same property. Collections.sort is
   * stable, so rule sets with equal specificity keep their style sheet order, and later sheets
   * still come after earlier ones. Before any sheet is loaded, styleSheet_ is null and iterating
   * over it throws.
   */
  public static synchronized List<DeclarationMatch> getCSS(final JComponent component) {
    final List<RuleSet> ruleSets = new LinkedList<RuleSet>();
    final Map<RuleSet,SelectorMatch> match = new HashMap<RuleSet,SelectorMatch>();
    for (StyleSheet styleSheet:styleSheet_) {
      for (RuleBlock rb:styleSheet) {
        if (!(rb instanceof RuleSet)) continue;
        RuleSet rs = (RuleSet)rb;
        SelectorMatch m = match(component,rs);
        if (m==null) continue;
        ruleSets.add(rs);
        match.put(rs,m);
      }
    }
    Collections.sort(ruleSets,new Comparator<RuleSet>() {
      public int compare(RuleSet rs1,RuleSet rs2) {
        int s1 = match.get(rs1).specificity_;
        int s2 = match.get(rs2).specificity_;
        return (s1<s2)?-1:(s1>s2)?+1:0;
      }
    });
    List<DeclarationMatch> declarations = new LinkedList<DeclarationMatch>();
    for (RuleSet ruleSet:ruleSets) {
      SelectorMatch sm = match.get(ruleSet);
      for (Declaration d:ruleSet) {
        declarations.add(new DeclarationMatch(d,sm));
      }
    }
    return declarations;
  }

  private static SelectorMatch match(JComponent component,RuleSet ruleSet) {
    // Starts at -1 so that a combined selector matching with specificity 0 (for example a bare
    // "*") still counts as a match. Among the rule set's selectors, the one with the highest
    // specificity is kept; on a tie, the first one wins.
    int specificity = -1;
    CombinedSelector selector = null;
    List<CombinedSelector> combinedSelectorList = ruleSet.getSelectors();
    for (CombinedSelector cs:combinedSelectorList) {
      List<Selector> selectorList = new LinkedList<Selector>(cs);
      // The parser keeps selectors in source order, left to right. Reversing them puts the
      // rightmost selector, the one that must match the component itself, first. The list is
      // copied first so the rule set's own selector list is left as it is.
      Collections.reverse(selectorList);
      int sp = match(component,selectorList);
      if (sp>specificity) { selector = cs; specificity = sp; }
    }
    if (specificity==-1) return null;
    return new SelectorMatch(selector,specificity);
  }

  /**
   * Falls back to the component named by "css_relative" when the component itself has no value for
   * the key. Only one level of fallback is used.
   */
  private static Object getClientProperty(JComponent component,String key) {
    Object value = component.getClientProperty(key);
    if (value==null) {
      Object relative = component.getClientProperty("css_relative");
      if (relative instanceof JComponent) value = ((JComponent)relative).getClientProperty(key);
    }
    return value;
  }

  /**
   * Finds the CSS parent component of this component.  The parent is determined by walking up the chain of
   * AWT containers until a JComponent object is encountered, i.e. we skip immediate AWT container parents
   * such as JViewport objects or AWT Panels.
   * @param c a Java component.
   * @return the parent JComponent, the default body if none could be found, or <i>null</i> for the default body itself.
   */
  public static JComponent getParent(Component c) {
    // The default body is the root of the CSS tree. Returning null here is what ends every upward
    // walk.
    if (c==defaultBody_) return null;
    Container p = null;
    if (c instanceof JComponent) {
      // An explicit "css_parent" client property overrides the AWT hierarchy, but only when it is
      // itself a JComponent.
      Object o = ((JComponent)c).getClientProperty("css_parent");
      if (o instanceof Container) p = (Container)o;
    }
    if (p instanceof JComponent) return (JComponent)p;
    // Skips non-JComponent containers, such as AWT panels, to reach the nearest Swing ancestor. A
    // component with no such ancestor is treated as a child of the default body.
    for (p = c.getParent();(p!=null)&&!(p instanceof JComponent);p = p.getParent());
    if (p instanceof JComponent) return (JComponent)p;
    return defaultBody_;
  }

  /**
   * Matches a selector chain against the component, walking outward from the subject. The list
   * must already be reversed so that the first selector applies to this component and each
   * combinator points to the next, more distant selector. Returns the summed specificity, or -1 on
   * the first failed part. An empty list matches with specificity 0.
   */
  private static int match(JComponent component,List<Selector> selectorList) {
    int specificity = 0;
    List<Selector> sl = new LinkedList<Selector>(selectorList);
    while (!sl.isEmpty()) {
      Selector s = sl.remove(0);
      int mm = matchS(component,s);
      if (mm==-1) return -1;
      specificity += mm;
      Selector.Combinator combinator = s.getCombinator();
      if (combinator==null) continue;
      switch(combinator) {
      case DESCENDANT:
        // A descendant combinator tries each CSS ancestor in turn, nearest first, and stops at the
        // first one that matches the rest of the chain. The walk ends after the default body,
        // because getParent returns null for it.
        for (Container c = getParent(component);c!=null;c = getParent(c)) {
          if (c instanceof JComponent) {
            int m = match((JComponent)c,sl);
            if (m!=-1) {
              specificity += m;
              return specificity;
            }
          }
        }
        return -1;
      case ADJACENT: {
        Container p = component.getParent();
        if (p==null) return -1;
        Component[] c = p.getComponents();
        // Starts at index 1 because the first child has no previous sibling. A component found at
        // index 0, or not found at all, falls through to -1. This uses the plain AWT parent rather
        // than the "css_parent" override.
        for (int i = 1;i<c.length;i++) if (c[i]==component) {
          if (!(c[i-1] instanceof JComponent)) return -1;
          int m = match((JComponent)c[i-1],sl);
          if (m==-1) return -1;
          specificity += m;
          return specificity;
        }
        return -1;
      }
      case CHILD: {
        // A child combinator checks only the immediate CSS parent. That parent may be the default
        // body, which carries the element name "body".
        Component c = getParent(component);
        if (!(c instanceof JComponent)) return -1;
        int m = match((JComponent)c,sl);
        if (m==-1) return -1;
        specificity += m;
        return specificity;
      }
      }
    }
    return specificity;
  }

  /**
   * Matches one simple selector against the component. Weights are 1 per element name, 1000 per
   * class or state pseudo-class, 1000000 per attribute and 1000000000 per id. Weights simply add
   * up, so for example "div.a:hover" scores 1+1000+1000 = 2001.
   */
  private static int matchS(JComponent component,Selector selector) {
    int specificity = 0;
    boolean isPseudoElement = Boolean.TRUE.equals(component.getClientProperty("css_pseudo"));
    boolean matchPseudoElement = false;
    for (Selector.SelectorPart sp:selector) {
      if (sp instanceof Selector.ElementName) {
        String s = ((Selector.ElementName)sp).getName();
        if (!s.equals("*")&&!s.equals(getClientProperty(component,"css_element"))) return -1;
        ++specificity;
      }
      if (sp instanceof Selector.ElementClass) {
        String s = ((Selector.ElementClass)sp).getClassName();
        Object p = getClientProperty(component,"css_class");
        // A class selector never matches a component that has no "css_class" String, even if a
        // relative component supplies one of another type.
        if (!(p instanceof String)) return -1;
        // The state of the component is appended as extra class names. This lets ".disabled" and
        // ".checked" match without the caller setting them. For example, a disabled component with
        // class "btn" is tested as "btn disabled".
        if (!component.isEnabled()) p = p+" disabled";
        if ((component instanceof AbstractButton) && ((AbstractButton)component).isSelected()) p = p+" checked";
        boolean match = false;
        for (String cc:((String)p).split(" ")) match = (match||s.equals(cc));
        if (!match) return -1;
        specificity += 1000;
      }
      if (sp instanceof Selector.ElementID) {
        String s = ((Selector.ElementID)sp).getID();
        if (!s.equals(getClientProperty(component,"css_id"))) return -1;
        specificity += 1000000000;
      }
      if (sp instanceof Selector.ElementAttribute) {
        String s = ((Selector.ElementAttribute)sp).getAttribute();
        String v = ((Selector.ElementAttribute)sp).getValue();
        String value = (String)getClientProperty(component,"css_attribute_"+s);
        if (value==null) return -1;
        boolean match = false;
        switch(((Selector.ElementAttribute)sp).getOperator()) {
        case NO_OPERATOR: match = true; break;
        case EQUALS: match = value.equals(v); break;
        case STARTSWITH: match = value.startsWith(v); break;
        case INCLUDES: match = value.contains(v); break;
        case CONTAINS: match = value.contains(v); break;
        case DASHMATCH: match = value.startsWith(v); break;
        }
        if (!match) return -1;
        specificity += 1000000;
      }
      if (sp instanceof Selector.PseudoPage) {
        String s = ((Selector.PseudoPage)sp).getValue();
        boolean explicitMatch = Boolean.TRUE.equals(getClientProperty(component,"css_"+s));
        boolean explicitFalse = Boolean.FALSE.equals(getClientProperty(component,"css_"+s));
        boolean match = false;
        boolean element = false;
        switch (s) {
        case "active": match = explicitMatch||((component instanceof AbstractButton)&&(((AbstractButton)component).getModel()!=null)&&((AbstractButton)component).getModel().isArmed()); break;
        case "hover": match = explicitMatch||((component instanceof AbstractButton)&&(((AbstractButton)component).getModel()!=null)&&((AbstractButton)component).getModel().isRollover()); break;
        case "enabled": match = component.isEnabled(); break;
        case "disabled": match = !component.isEnabled(); break;
        case "checked": match = (component instanceof AbstractButton)&&(((AbstractButton)component).isSelected()); break;
        // An explicit FALSE in "css_focus" hides real keyboard focus. An explicit TRUE forces a
        // match even without focus.
        case "focus": match = explicitMatch||(component.hasFocus()&&!explicitFalse); break;
        case "empty": match = component.getComponentCount()==0; break;
        case "only-child": Container p = component.getParent(); match = p!=null&&p.getComponentCount()==1; element = true; break;
        // The "nth-child" and "nth-last-child" cases leave the match false, so any selector that
        // contains them never matches.
        case "nth-child": element = true; break;
        case "first-child": match = explicitMatch; element = true; if (match) logger_.log(Level.FINE,"FIRST CHILD "+component.hashCode()); break;
        case "last-child": match = explicitMatch; element = true; break;
        case "nth-last-child": element = true; break;
        // The :before and :after pseudo-classes match only when the component explicitly sets the
        // matching "css_before" or "css_after" property. They also mark the selector as one that
        // may address a pseudo-element.
        case "before": match = explicitMatch; element = true; matchPseudoElement = true; break;
        case "after": match = explicitMatch; element = true; matchPseudoElement = true; break;
        }
        if (!match) return -1;
        // Structural pseudo-classes such as :first-child count like an element name (1). State
        // pseudo-classes such as :hover count like a class (1000).
        specificity += element?1:1000;
      }
    }
    // A component flagged with "css_pseudo" only matches selectors that contain :before or :after.
    // This keeps ordinary rules from styling pseudo-element components.
    if (isPseudoElement&&!matchPseudoElement) return -1;
    return specificity;
  }

  /**
   * Represents a CSS property valueExpression pair.
   */
  public static class CSSProperty {
    public final String property_;
    public final Declaration declaration_;
    public CSSProperty(String property,Declaration declaration) {
      property_ = property;
      declaration_ = declaration;
    }
  }

  /**
   * Singleton URL stream handler object used to read in property values encoded as URLs from the class loader resources
   * as opposed to the filesystem.
   */
  private static URLStreamHandler urlStreamHandler_ = null;

  public static URLStreamHandler getURLStreamHandler() {
    // This is lazily created without synchronization, so two threads may each build a handler.
    // They behave the same.
    if (urlStreamHandler_==null) {
      urlStreamHandler_ = new URLStreamHandler() {
        public URLConnection openConnection(URL url) {
          // Only "file" URLs are served. Their path is first looked up as a class loader resource
          // and then as a file on disk. If both fail, null is returned instead of an exception
          // being thrown.
          if ("file".equals(url.getProtocol())) {
            return new URLConnection(url) {
              public void connect() {
              }
              public InputStream getInputStream() {
                logger_.log(Level.INFO,"RESOURCE/FILE URL CONNECTION:"+url.getPath());
                InputStream is = null;
                try {
                  is = Thread.currentThread().getContextClassLoader().getResourceAsStream(url.getPath());
                  if (is!=null) {
                    logger_.log(Level.INFO,"Reading "+url.getPath()+" from class loader resource.");
                    return new BufferedInputStream(is,128000);
                  }
                  logger_.log(Level.INFO,"Reading "+url.getPath()+" from external file.");
                  return new BufferedInputStream(new FileInputStream(url.getPath()),128000);
                }
                catch (Exception ex) {
                  logger_.log(Level.WARNING,"Exception reading "+url.getPath()+".",ex);
                }
                return null;
              }
            };
          }
          else {
            try {
              logger_.log(Level.WARNING,"Unsupported non-file URL:"+url+".");
              // Other protocols are opened through a new URL built without this handler, so the
              // default handler for that protocol is used.
              return new URL(url.getProtocol(),url.getHost(),url.getPort(),url.getFile()).openConnection();
            }
            catch (Exception ex) {
              logger_.log(Level.WARNING,"Unanticipated exception reading "+url.getPath()+".",ex);
            }
          }
          return null;
        }
      };
    }
    return urlStreamHandler_;
  }

  /**
   * BackgroundInfo cache size.
   */
  private static int infoCacheSize_ =
    Configuration.getInt("infoCacheSize",1024);

  /**
   * Whether BackgroundInfo cache is active.
   */
  private static boolean infoCacheActive_ =
    !Configuration.getBoolean("infoCacheDisable",false);

  /**
   * Cache for BackgroundInfo objects.
   */
  private static Map<String,BackgroundInfo> infoCache_ = new LinkedHashMap<String,BackgroundInfo>(infoCacheSize_,1.1f,true) {
    // Evicts the least recently used entry once there are more than infoCacheSize_ entries.
    protected boolean removeEldestEntry(Map.Entry<String,BackgroundInfo> eldest) {
        return size()>infoCacheSize_;
    }
  };

  /**
   * BackgroundProperties cache size.
   */
  private static int propertiesCacheSize_ =
    Configuration.getInt("propertiesCacheSize",1024);

  /**
   * Whether BackgroundProperties cache is active.
   */
  private static boolean propertiesCacheActive_ =
    !Configuration.getBoolean("propertiesCacheDisable",false);

  /**
   * Cache for BackgroundProperties objects.
   */
  private static Map<String,BackgroundProperties> propertiesCache_ = new LinkedHashMap<String,BackgroundProperties>(propertiesCacheSize_,1.1f,true) {
    protected boolean removeEldestEntry(Map.Entry<String,BackgroundProperties> eldest) {
        return size()>propertiesCacheSize_;
    }
  };

  /**
   * Clear all caches.
   */
  private static void clearCache() {
    infoCache_.clear();
    propertiesCache_.clear();
    Background.imageCache_.clear();
  }

  /**
   * Minimum and maximum limits for zooming.
   */
  private static final double ZOOM_MIN = 0.3;
  private static final double ZOOM_MAX = 3.0;

  /**
   * The current zoom level (from 0.3 to 3.0) -- use the "zoom" configuration setting to configure.
   */
  private static String zoomString_ = null;
  private static double zoom_ = 1.0;

  /**
   * The image operation corresponding to the current zoom level for display of scaled up/down images
   * (may be null if no image operation is needed, i.e,. if the zoom is 1.0).
   */
  private static BufferedImageOp zoomImageOp_ = null;

  /**
   * Returns the current zoom level.
   * @return a number from 0.3 to 3.0 defining the zoom level.
   */
  public static double getZoom() {
    // The configured zoom is only read on the first call. Later changes in configuration take
    // effect only after checkZoom is called again.
    if (zoomString_==null) checkZoom();
    return zoom_;
  }

  public static BufferedImageOp getZoomImageOp() {
    return zoomImageOp_;
  }

  private static synchronized void checkZoom() {
    String zoomString = Configuration.get("zoom","");
    if (!zoomString.equals(zoomString_)) {
      // Parse the new string containing the zoom level (note that the zoom is 1.0
      // if the string does not contain a valid number).
      try {
        double zoom = Double.parseDouble(zoomString); 
        // Clamped to the range 0.3 to 3.0; for example 5 becomes 3.0 and 0.1 becomes 0.3. An
        // unparsable value, including the empty default, gives 1.0.
        zoom_ = Math.max(Math.min(zoom,ZOOM_MAX),ZOOM_MIN);
        // No image operation is needed at exactly 1.0, so callers must handle a null result.
        zoomImageOp_ = (zoom_==1.0)?null:new AffineTransformOp(AffineTransform.getScaleInstance(zoom_,zoom_),AffineTransformOp.TYPE_BICUBIC);
      }
      catch (Exception ex) {
        zoom_ = 1.0;
        zoomImageOp_ = null;
      }
      // Save the zoom level in the private variable.
      zoomString_ = zoomString;
      // Whenever the zoom changes, clear all the caches.
      clearCache();
    }
  }


  /**
   * Get the CSS properties for the given JComponent and determines the relevant CSS properties from the stylesheet rules.
   * @param component a JComponent in the 'document'.
   * @return the CSS properties for this component.
   */
  public static synchronized BackgroundProperties getBackgroundProperties(JComponent component) {
    // Components with equal keys share one BackgroundProperties instance. The key therefore has to
    // capture every state that selectors can test.
    String cacheKey = getPropertiesCacheKey(component);
    BackgroundProperties properties;
    if (!propertiesCacheActive_ || ((properties = propertiesCache_.get(cacheKey))==null)) {
      properties = new BackgroundProperties(component);
      if (propertiesCacheActive_) propertiesCache_.put(cacheKey,properties);
    }
    return properties;
  }

  /**
   * Map JComponents to CSS Info objects -- for improved performance.
   * @param component a JComponent in the 'document'.
   * @return the CSS information for this component.
   */
  public static synchronized BackgroundInfo getInfo(JComponent component) {
    // The info key extends the properties key with font, size and background. The properties
    // object can then be shared while the info stays specific to those values.
    String cacheKeyP = getPropertiesCacheKey(component);
    String cacheKeyI = getInfoCacheKey(component,cacheKeyP);
    BackgroundInfo info;
    if (!infoCacheActive_ || ((info = infoCache_.get(cacheKeyI))==null)) {
      BackgroundProperties properties;
      if (!propertiesCacheActive_ || ((properties = propertiesCache_.get(cacheKeyP))==null)) {
        properties = new BackgroundProperties(component);
        if (propertiesCacheActive_) propertiesCache_.put(cacheKeyP,properties);
      }
      info = new BackgroundInfo(component,properties);
      if (infoCacheActive_) infoCache_.put(cacheKeyI,info);
    }
    return info;
  }

  /**
   * Retrieve a key to use when caching BackgroundProperties information associated with the given component.
   * @param component the Swing component (associated, presumably, with the rendering of a DOM node).
   * @return a unique key representing the display equivalence class dor this component.
   */
  private static String getPropertiesCacheKey(JComponent component) {
    // With both caches disabled, the key is never used, so building it is skipped.
    if (!infoCacheActive_&&!propertiesCacheActive_) return "";
    Object cacheKey = component.getClientProperty("css_cacheKey");
    // A "css_cacheKey" client property replaces the computed key for this component and for every
    // descendant whose key reaches it.
    if (cacheKey!=null) return cacheKey.toString();
    StringBuffer sb = new StringBuffer();
    getPropertiesCacheKey(component,sb);
    return sb.toString();
  }

  private static void getPropertiesCacheKey(JComponent component,StringBuffer sb) {
    Object cacheKey = component.getClientProperty("css_cacheKey");
    if (cacheKey!=null) {
      sb.append(cacheKey.toString());
      return;
    }
    // Associate the following state information with CSS state,
    // since it is supported by the CSS rendering engine:
    sb.append('#');
    // The child count is included because :empty depends on it.
    sb.append(component.getComponentCount());
    sb.append(component.hasFocus()?"F":"f");
    sb.append(component.isEnabled()?"E":"e");
    if (component instanceof JComboBox) sb.append(((JComboBox)component).isEditable()?"D":"d");
    if (component instanceof JTextComponent) sb.append(((JTextComponent)component).isEditable()?"D":"d");
    if (component instanceof AbstractButton) {
      AbstractButton ab = (AbstractButton)component;
      sb.append(ab.isSelected()?"S":"s");
      sb.append(ab.isBorderPainted()?"B":"b");
      ButtonModel bm = ab.getModel();
      if (bm!=null) {
        sb.append(bm.isArmed()?"A":"a");
        sb.append(bm.isRollover()?"R":"r");
      }
    }
    // Incorporate the client properties relevant to
    // the resident style sheet:
    Object s;
    sb.append('*');
    // Only hash codes of the values go into the key. Two different values with the same hash code
    // therefore share a cache entry.
    if (null!=(s=component.getClientProperty("css_element"))) { sb.append('a'); sb.append(s.hashCode()); }
    if (null!=(s=component.getClientProperty("css_class"))) { sb.append('b'); sb.append(s.hashCode()); }
    if (null!=(s=component.getClientProperty("css_id"))) { sb.append('c'); sb.append(s.hashCode()); }
    if (null!=(s=component.getClientProperty("css_active"))) { sb.append('d'); sb.append(s.hashCode()); }
    if (null!=(s=component.getClientProperty("css_after"))) { sb.append('e'); sb.append(s.hashCode()); }
    if (null!=(s=component.getClientProperty("css_attribute_class"))) { sb.append('f'); sb.append(s.hashCode()); }
    if (null!=(s=component.getClientProperty("css_attribute_data-toggle"))) { sb.append('g'); sb.append(s.hashCode()); }
    if (null!=(s=component.getClientProperty("css_attribute_data-visualization"))) { sb.append('h'); sb.append(s.hashCode()); }
    if (null!=(s=component.getClientProperty("css_attribute_disabled"))) { sb.append('i'); sb.append(s.hashCode()); }
    if (null!=(s=component.getClientProperty("css_attribute_readonly"))) { sb.append('j'); sb.append(s.hashCode()); }
    if (null!=(s=component.getClientProperty("css_attribute_type"))) { sb.append('k'); sb.append(s.hashCode()); }
    if (null!=(s=component.getClientProperty("css_before"))) { sb.append('l'); sb.append(s.hashCode()); }
    if (null!=(s=component.getClientProperty("css_disabled"))) { sb.append('m'); sb.append(s.hashCode()); }
    if (null!=(s=component.getClientProperty("css_first-child"))) { sb.append('n'); sb.append(s.hashCode()); }
    if (null!=(s=component.getClientProperty("css_focus"))) { sb.append('o'); sb.append(s.hashCode()); }
    if (null!=(s=component.getClientProperty("css_hover"))) { sb.append('p'); sb.append(s.hashCode()); }
    if (null!=(s=component.getClientProperty("css_last-child"))) { sb.append('q'); sb.append(s.hashCode()); }
    if (null!=(s=component.getClientProperty("css_link"))) { sb.append('r'); sb.append(s.hashCode()); }
    if (null!=(s=component.getClientProperty("css_odd"))) { sb.append('s'); sb.append(s.hashCode()); }
    if (null!=(s=component.getClientProperty("css_visited"))) { sb.append('t'); sb.append(s.hashCode()); }
    // Iterate over the parents looking at the same information:
    sb.append('^');
    Container p = getParent(component);
    if (p instanceof JComponent) getPropertiesCacheKey((JComponent)p,sb);
  }

  /**
   * Retrieves a key to use when caching BackgroundInfo information associated with the given component.
   * @param component the Swing component (assoicated, presumably, with the rendering of a DOM node).
   * @param propertiesCacheKey a key corresponding to this node which has been retrieved from the CSS properties
   * cache.
   * @return a unique key representing the display equivalence class for this component -- one that ensure
   * that nodes representing equivalent information have the same keys.
   */
  private static String getInfoCacheKey(JComponent component,String propertiesCacheKey) {
    if (!infoCacheActive_&&!propertiesCacheActive_) return "";
    Object cacheKey = component.getClientProperty("css_cacheKey");
    // When "css_cacheKey" is set, the info key equals the properties key, so font, size and
    // background are not part of it.
    if (cacheKey!=null) return cacheKey.toString();
    StringBuffer sb = new StringBuffer();
    sb.append(propertiesCacheKey);
    sb.append(component.getFont());
    sb.append(component.getSize());
    sb.append(component.getBackground());
    return sb.toString();
  }
}
