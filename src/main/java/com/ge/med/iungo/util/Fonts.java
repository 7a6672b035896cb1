/*
 * Resolves an ordered list of font family names into one Font and caches each result by family,
 * style and size. When more than one family is available, it builds a composite from the physical
 * font files behind them. getFont first checks a map from the joined request to a resolved family.
 * Otherwise it resolves each name through getSimple, splits each family's physical files into core
 * and fallback lists with getFileFonts, and passes the merged lists to a sun.font CompositeFont.
 * Every FontWrapper registers itself in a shared static index when constructed. The Fonts handed
 * out are PublicFont views whose deriveFont calls go back through that index, so derived styles
 * and sizes reuse or create indexed wrappers.
 */
package com.ge.med.iungo.util;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.font.TextAttribute;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.plaf.UIResource;

import sun.font.CompositeFont;
import sun.font.FileFont;
import sun.font.Font2D;
import sun.font.Font2DHandle;
import sun.font.FontAccess;
import sun.font.FontManagerFactory;
import sun.font.PhysicalFont;
import sun.font.SunFontManager;

public class Fonts {

    /**
     * The factory result is cast through Object to SunFontManager; if the runtime returns another
     * manager type, class initialization fails with a ClassCastException. It is only used as the
     * manager argument when a CompositeFont is built.
     */
    private static SunFontManager fontManager_ = (SunFontManager)(Object)FontManagerFactory.getInstance();

    /**
     * Java's logical family names. In getFont, a logical family in the last position contributes
     * all of its physical fonts as fallbacks rather than as core fonts.
     */
    private static Collection<String> javaLogicalFamilies_ = Arrays.asList("Serif", "SansSerif", "Monospaced", "Dialog", "DialogInput");

    private static Logger logger_ = Logger.getLogger(Fonts.class.getName());
    
    /**
     * Caches one Font per family, style and size. It also lazily creates and caches a PublicFont
     * view and a UIResource view of that Font, so repeated requests return the same instances.
     */
    private abstract static class FontWrapper {

        // family -> per-style (index 0..3) map of size -> wrapper
        private static Map<String, Map<Float, FontWrapper>[]> index_ = new HashMap<String, Map<Float, FontWrapper>[]>();

        /**
         * Together with style_ and size_, this is the key under which the constructor registers
         * the wrapper.
         */
        public final String family_;
        public final int style_;
        public final float size_;

        /**
         * The style is used directly as an array index, so it must be 0 to 3 (PLAIN, BOLD, ITALIC,
         * BOLD|ITALIC). A second wrapper with the same family, style and size replaces the first
         * in the index.
         */
        private static void index(String family, int style, float size, FontWrapper fw) {

            Map<Float, FontWrapper>[] styles = index_.get(family);
            if (styles == null) {
                index_.put(family, styles = new Map[4]);
            }
            Map<Float, FontWrapper> sizes = styles[style];
            if (sizes == null) {
                styles[style] = sizes = new LinkedHashMap<Float, FontWrapper> ();
            }
            sizes.put(size, fw);

        }

        /**
         * The size is matched as a Float key, so only an exactly equal size is found.
         */
        protected static FontWrapper get(String family, int style, float size) {
            Map<Float, FontWrapper>[] styles = index_.get(family);
            Map<Float, FontWrapper> sizes = styles == null ? null : styles[style];
            return sizes == null ? null : sizes.get(size);
        }

        /**
         * Returns whichever size was indexed first for the style, because the per-style map is a
         * LinkedHashMap. For example, a simple wrapper at 13 indexed before a derived 20 yields
         * the 13 wrapper.
         */
        protected static FontWrapper get(String family, int style) {
            Map<Float, FontWrapper>[] styles = index_.get(family);
            Map<Float, FontWrapper> sizes = styles == null ? null : styles[style];
            return sizes == null ? null : sizes.values().iterator().next();
        }

        /**
         * Picks the lowest style slot that has any sizes, then the first size indexed in it.
         */
        protected static FontWrapper get(String family) {
            Map<Float, FontWrapper>[] styles = index_.get(family);
            return styles == null ? null : styles[styles[0] != null ? 0 : styles[1] != null ? 1 : styles[2] != null ? 2 : 3].values().iterator().next();
        }

        /**
         * The rendered Font. URLFontWrapper leaves it null until first use.
         */
        private Font internalFont_ = null;
        private Font publicFont_ = null;
        private Font fontUIResource_ = null;

        /**
         * Construction has the side effect of registering this wrapper, so creating a wrapper is
         * also how it becomes findable by get.
         */
        public FontWrapper(Font font, String family, int style, float size) {
            internalFont_ = font;
            family_ = family;
            style_ = style;
            size_ = size;
            FontWrapper.index(family_, style_, size_, this);
        }

        public FontWrapper(Font font, String family, int style) {
            // The size key comes from the font itself, or is 1 when no font is given yet.
            this(font, family, style, font != null ? font.getSize2D() : 1);
        }

        /**
         * Tries an exact match in the new style at this size first. Failing that, it takes any
         * size of that style and derives it to this size through that wrapper's own deriveFont.
         * The base class returns null when the style was never indexed; subclasses override this
         * to create the missing wrapper.
         */
        public FontWrapper deriveFont(int style) {
            if (style == style_) {
                return this;
            } else {
                FontWrapper fw = null;
                if ((fw = FontWrapper.get(family_, style, size_)) != null) {
                    return fw;
                } else if ((fw = FontWrapper.get(family_, style)) != null) {
                    return fw.deriveFont(size_);
                }
                return null;
            }
        }

        /**
         * The base class only looks up an existing wrapper of the same family and style at the
         * requested size.
         */
        public FontWrapper deriveFont(float size) {
            if (size == size_) {
                return this;
            } else {
                FontWrapper fw = null;
                return (fw = FontWrapper.get(family_, style_, size)) != null ? fw : null;
            }
        }

        @Override
        public String toString() {
            return getClass().getName() + ":" + family_ + "-" + style_ + "-" + size_;
        }

        public Font getInternalFont() {
            return internalFont_;
        }

        protected void setInternalFont(Font font) {
            internalFont_ = font;
        }

        /**
         * Built once per wrapper from the internal font and then reused. For URLFontWrapper, this
         * first call is what triggers loading.
         */
        public Font getPublicFont() {
            return publicFont_ = publicFont_ != null ? publicFont_ : (Font) new PublicFont(getInternalFont());
        }

        public Font getFontUIResource() {
            return fontUIResource_ = fontUIResource_ != null ? fontUIResource_: (Font) new FontUIResource(getInternalFont());
        }

        /**
         * A Font whose deriveFont calls go back through the owning wrapper, so derived fonts are
         * indexed wrappers' PublicFonts rather than plain Fonts.
         */
        public class PublicFont extends Font {
            public PublicFont(Font f) {
                super(f);
            }
            @Override
            public Font deriveFont(int style) {
                return FontWrapper.this.deriveFont(style).getPublicFont();
            }
            @Override
            public Font deriveFont(float size) {
                return FontWrapper.this.deriveFont(size).getPublicFont();
            }
            @Override
            public Font deriveFont(int style, float size) {
                // Applies the style first and then the size. For example, BOLD at 20 from PLAIN 13
                // goes to the BOLD wrapper at 13, then derives that wrapper to 20.
                return deriveFont(style).deriveFont(size);
            }
            public Font getFontUIResource() {
                return FontWrapper.this.getFontUIResource();
            }
            @Override
            public String toString() {
                return super.toString() + " " + FontWrapper.this.toString();
            }
        }

        /**
         * The UIResource marker lets Swing treat this font as a look-and-feel default, while
         * deriving still works as for PublicFont.
         */
        public class FontUIResource extends PublicFont implements UIResource {
            public FontUIResource(Font f) {
                super(f);
            }
        }

    }


    /**
     * Fills index misses by deriving the internal Font. The new wrapper registers itself, so the
     * next identical request is an index hit.
     */
    private static class SimpleFontWrapper extends FontWrapper {

        public SimpleFontWrapper(Font font, String family, int style, float size) {
            super(font, family, style, size);
        }

        public SimpleFontWrapper(Font font, String family, int style) {
            super(font, family, style);
        }

        @Override
        public FontWrapper deriveFont(int style) {
            FontWrapper fw = null;
            // Keeps the current size_ as the key even though the derived Font gets its size from
            // the internal Font.
            return (fw = super.deriveFont(style)) != null ? fw : (FontWrapper)new SimpleFontWrapper(getInternalFont().deriveFont(style), family_, style, size_);
        }

        @Override
        public FontWrapper deriveFont(float size) {
            FontWrapper fw = null;
            return (fw = super.deriveFont(size)) != null ? fw : (FontWrapper)new SimpleFontWrapper(getInternalFont().deriveFont(size), family_, style_, size);
        }

    }

    /**
     * Defers reading the font data until the internal font is first requested. It is indexed at
     * size 1 from construction.
     */
    private static class URLFontWrapper extends SimpleFontWrapper {
        
        private final URL url_;

        public URLFontWrapper(URL url, String family, int style) {
            super(null, family, style, 1);
            url_ = url;
        }

        // Loads the font from the URL on first use, falling back to a plain font of the family.
        @Override
        public Font getInternalFont() {
            Font font = super.getInternalFont();
            if (font == null) {
                InputStream in = null;
                try {
                    // The loaded TrueType font is registered with the local graphics environment
                    // so its family name can be resolved by name. If any step throws, the catch
                    // substitutes a size-1 Font of the family.
                    font = Font.createFont(Font.TRUETYPE_FONT, in = url_.openStream());
                    GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(font);
                } catch (Exception ex) {
                    font = new Font(family_, style_, 1);
                } finally {
                    try { in.close(); } catch (Exception ex) { }
                }
                // Caching the result means the URL is read at most once per wrapper, whether
                // loading succeeded or fell back.
                setInternalFont(font);
            }
            return font;
        }
    }


    private static class CompositeFontWrapper extends FontWrapper {
        
        /**
         * The member wrappers the composite was built from, in the order they were requested.
         */
        public final Set<FontWrapper> fonts_ = new LinkedHashSet<FontWrapper>();
        public final String[] files_;
        public final String[] names_;
        /**
         * The shared sun.font composite. Size-derived wrappers attach this same Font2D to their
         * new Font.
         */
        public final Font2D font2D_;

        public CompositeFontWrapper(Set<FontWrapper> fonts, String[] files, String[] names, Font2D font2D, Font font, String family, int style, float size) {
            super(font, family, style, size);
            fonts_.addAll(fonts);
            files_= files;
            names_ = names;
            font2D_ = font2D;
        }

        public CompositeFontWrapper(Set<FontWrapper> fonts, String[] files, String[] names, Font2D font2D, Font font, String family, int style) {
            super(font, family, style);
            fonts_.addAll(fonts);
            files_= files;
            names_ = names;
            font2D_ = font2D;
        }

        /**
         * On a style miss, rebuilds the composite from the member family names for the new style,
         * then retries the index.
         */
        @Override
        public FontWrapper deriveFont(int style) {
            FontWrapper fw = null;
            if ((fw = super.deriveFont(style)) != null) {
                return fw;
            }
            List<String> families = new LinkedList<String>();
            for (FontWrapper f : fonts_) {
                families.add(f.family_);
            }
            // Builds and registers the composite for the new style as a side effect, then retries
            // the index lookup. If getFont resolved to a different family name, that family's
            // wrapper is used.
            getFont(families, style);
            if ((fw = super.deriveFont(style)) == null && (fw = FontWrapper.get(familyIndex_.get(join(families)), style)) != null) {
                fw = fw.deriveFont(size_);
            }
            return fw;
        }

        /**
         * On a size miss, each member is derived to the new size, so that a later style change on
         * the result finds members at matching sizes. The new Font copies this font's attributes
         * with SIZE replaced and is bound to the same composite Font2D. The new wrapper registers
         * under the same family and style.
         */
        @Override
        public FontWrapper deriveFont(float size) {
            FontWrapper fw = null;
            if ((fw = super.deriveFont(size)) != null) {
                return fw;
            }
            Set<FontWrapper> fonts = new LinkedHashSet<FontWrapper>();
            for (FontWrapper f : fonts_) {
                fonts.add(f.deriveFont(size));
            }
            Map<TextAttribute, Object> attributes = new HashMap<TextAttribute, Object>((Map<? extends TextAttribute,? extends Object>)getInternalFont().getAttributes());
            attributes.put(TextAttribute.SIZE, size);
            Font font = new Font(attributes);
            FontAccess.getFontAccess().setFont2D(font, new Font2DHandle(font2D_));
            return new CompositeFontWrapper(fonts, files_, names_, font2D_, font, family_, style_, size);
        }
    }

    /**
     * Wrappers' fonts return their cached UI resource, which is itself a PublicFont. Fonts that
     * are already Swing UI resources are returned unchanged, and any other Font is wrapped in a
     * new Swing FontUIResource.
     */
    public static Font getFontUIResource(Font base) {
        if (base instanceof FontWrapper.PublicFont) {
            return ((FontWrapper.PublicFont)base).getFontUIResource();
        } else if (base instanceof javax.swing.plaf.FontUIResource) {
            return base;
        } else {
            return new javax.swing.plaf.FontUIResource(base);
        }
    }

    /**
     * Maps a joined request string to the family it resolved to, which may be "Dialog", a single
     * family, or a join of the families that contributed files.
     */
    private static Map<String, String> familyIndex_ = new HashMap<String, String>();
    
    /**
     * Appends " + " after every element, then deletes the last separator. For example, [Arial,
     * Dialog] gives "Arial + Dialog" and an empty list gives "". The max keeps the delete start
     * non-negative for an empty list.
     */
    private static String join(List<String> list) {
        StringBuffer sb = new StringBuffer();
        String separator = " + ";
        for(String s : list) {
            sb.append(s).append(separator);
        }
        return sb.delete(Math.max(sb.length() - separator.length(), 0), sb.length()).toString();
    }

    public static Font getFont(List<String> families, int style) {

        String joinedFamilies = join(families);

        String family = familyIndex_.get(joinedFamilies);
        
        logger_.log(Level.FINE, "Loading font " + joinedFamilies + " (" + family + ") " + style);

        FontWrapper fw = null;
        // A previously resolved request is served from the index at whichever size was indexed
        // first for that style.
        if (family != null && (fw = FontWrapper.get(family, style)) != null) {
            return fw.getPublicFont();
        }
        Set<FontWrapper> simpleFontWrappers = new LinkedHashSet<FontWrapper>();
        // Families that are unavailable are dropped here, and the rest keep the request order.
        for (String f : families) {
            FontWrapper fw1 = null;
            if ((fw1 = getSimple(f, style)) != null) {
                simpleFontWrappers.add(fw1);
            }
        }
        if (simpleFontWrappers.isEmpty()) {
            // The request is remembered as resolving to Dialog, so later calls for the same list
            // return Dialog through the index lookup.
            familyIndex_.put(joinedFamilies, family = "Dialog");
            logger_.log(Level.SEVERE, "No fonts for " + joinedFamilies + ", returning " + family + ".");
            return getSimple(family, style).getPublicFont();
        } else if (simpleFontWrappers.size() == 1) {
            fw = simpleFontWrappers.iterator().next();
            familyIndex_.put(joinedFamilies, family = fw.family_);
            logger_.log(Level.FINE, "Simple font located for " + joinedFamilies + ", returning " + family + ".");
            return fw.getPublicFont();
        }
        List<String> nameList = new LinkedList<String>();
        List<String> fileList = new LinkedList<String>();
        List<String> fallbackNameList = new LinkedList<String>();
        List<String> fallbackFileList = new LinkedList<String>();
        Iterator<FontWrapper> i =  simpleFontWrappers.iterator();
        while (i.hasNext()) {
            fw = i.next();
            // Reads the Font2D behind the wrapper's font through sun.font access, which may be a
            // single physical font or a logical composite.
            Font2D fontFace = FontAccess.getFontAccess().getFont2D(fw.getInternalFont());
            logger_.log(Level.FINE, "Listing physical fonts for " + fw + ".");
            // Counts files before this wrapper is scanned, so the check after both loops can tell
            // whether it contributed anything.
            int flSize = fileList.size() + fallbackFileList.size();
            boolean logical = javaLogicalFamilies_.contains(fw.family_);
            boolean last = !i.hasNext();
            // The last family in the request, if it is logical, adds no core fonts. All of its
            // slots go to the fallback list in the next loop instead.
            for (FileFont ff : getFileFonts(fontFace, logical && last ? FileFontType.NONE : FileFontType.CORE)) {
                String name = ff.getFontName(null);
                String file = getFileName(ff);
                // A font is skipped only when both its name and its file already appear somewhere
                // in the core lists, which need not be at the same position.
                if (name != null && file != null && (!nameList.contains(name) || !fileList.contains(file))) {
                    logger_.log(Level.FINE, "Adding core physical font " + name + " (" + file + ")");
                    nameList.add(name);
                    fileList.add(file);
                }
            }
            for (FileFont ff : getFileFonts(fontFace, logical && last ? FileFontType.ALL : FileFontType.FALLBACK)) {
                String name = ff.getFontName(null);
                String file = getFileName(ff);
                if (name != null && file != null && (!fallbackNameList.contains(name) || !fallbackFileList.contains(file))) {
                    logger_.log(Level.FINE, "Adding fallback physical font " + name + " (" + file + ")");
                    fallbackNameList.add(name);
                    fallbackFileList.add(file);
                }
            }
            // drop wrappers that contributed no physical fonts
            if (fileList.size() + fallbackFileList.size() == flSize) {
                i.remove();
            }
        }
        // remove fallbacks already present among the core fonts
        Iterator<String> fallbackNameIterator = fallbackNameList.iterator();
        Iterator<String> fallbackFileIterator = fallbackFileList.iterator();
        while (fallbackNameIterator.hasNext() && fallbackFileIterator.hasNext()) {
            String name = fallbackNameIterator.next();
            String file = fallbackFileIterator.next();
            if (nameList.contains(name)) {
                fallbackNameIterator.remove();
                fallbackFileIterator.remove();
                continue;
            } else if (fileList.contains(file)) {
                fallbackNameIterator.remove();
                fallbackFileIterator.remove();
                continue;
            }
        }
        // This branch covers both every wrapper being dropped and no file surviving deduplication.
        // In either case the request falls back to Dialog, as above.
        if (simpleFontWrappers.isEmpty() || (fileList.isEmpty() && fallbackFileList.isEmpty())) {
            familyIndex_.put(joinedFamilies, family = "Dialog");
            logger_.log(Level.SEVERE, "No accessible font files for " + joinedFamilies + ", returning " + family + ".");
            return getSimple(family, style).getPublicFont();
        } else {
            List<String> fontFamilies = new LinkedList<String>();
            for (FontWrapper w : simpleFontWrappers) {
                fontFamilies.add(w.family_);
            }
            // The resolved family name lists only the surviving families. For example, a request
            // of Arial, Missing and Dialog, with Missing unavailable, becomes "Arial + Dialog".
            familyIndex_.put(joinedFamilies, family = join(fontFamilies));
            if ((fw = FontWrapper.get(family, style)) != null) {
                logger_.log(Level.FINE, "Previously loaded font located for " + joinedFamilies + ", returning " + family + ".");
                return fw.getPublicFont();
            } else if (simpleFontWrappers.size() == 1) {
                fw = simpleFontWrappers.iterator().next();
                familyIndex_.put(joinedFamilies, family = fw.family_);
                logger_.log(Level.FINE, "Simple (single physical font) font located for " + joinedFamilies + ", returning " + family + ".");
                return fw.getPublicFont();
            }
            logger_.log(Level.INFO, "Creating new composite font for " + joinedFamilies + " (" + family + ").");
            // The core files come first in the merged arrays, and their count, with a minimum of
            // 1, is passed to CompositeFont as its metrics slot count. For example, core [a] and
            // fallback [b, c] give files [a, b, c] and a count of 1.
            int coreCount = Math.max(fileList.size(), 1);
            nameList.addAll(fallbackNameList);
            fileList.addAll(fallbackFileList);
            String[] names = nameList.toArray(new String[0]);
            String[] files = fileList.toArray(new String[0]);
            Map<TextAttribute, Object> attributes = new HashMap<TextAttribute, Object>();
            attributes.put(TextAttribute.FAMILY, family);
            // The BOLD and ITALIC bits of the style select the weight and posture attributes. No
            // SIZE is set, so the size key comes from the Font's own size.
            attributes.put(TextAttribute.WEIGHT, (style & Font.BOLD) != 0 ? TextAttribute.WEIGHT_BOLD : TextAttribute.WEIGHT_REGULAR);
            attributes.put(TextAttribute.POSTURE, (style & Font.ITALIC) != 0 ? TextAttribute.POSTURE_OBLIQUE : TextAttribute.POSTURE_REGULAR);
            Font composite = new Font(attributes);
            Font2D composite2D = new CompositeFont(family, files, names, coreCount, null, null, false, fontManager_);
            // Binds the attribute-built Font to the new composite, so rendering uses the listed
            // physical files instead of a lookup by family name.
            FontAccess.getFontAccess().setFont2D(composite, new Font2DHandle(composite2D));
            // Constructing the wrapper indexes it under the resolved family and style, so the next
            // identical request is answered by the lookup at the top of this method.
            Font font = new CompositeFontWrapper(simpleFontWrappers, files, names, composite2D, composite, family, style).getPublicFont();
            FontAccess.getFontAccess().setCreatedFont(font);
            // The created font is registered with the graphics environment so that it can be
            // resolved by its family name.
            GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(font);
            return font;
        }
    }

    private static Set<String> platformFontFamilyNames_ = null;
    /**
     * Negative cache of family names that failed the availability check. It is only added to, so
     * each such name is probed once.
     */
    private static Set<String> unavailableFamilyNames_ = new HashSet<String>();
    private static FontWrapper getSimple(String family, int style) {
        if (unavailableFamilyNames_.contains(family)) {
            return null;
        } else {
            FontWrapper fw = null;
            // Indexed wrappers, including URL fonts registered by addURLFont, are found here
            // before any system font is created.
            if ((fw = FontWrapper.get(family, style)) != null) {
                return fw;
            } else {
                Font font = new Font(family, style, 13);
                // A family counts as available only if the created Font reports exactly the same
                // family string. Any difference, including case or a face name given in place of a
                // family, marks it unavailable.
                if (!family.equals(font.getFamily())) {
                    logger_.log(Level.WARNING, "Font " + family + " not available.");
                    unavailableFamilyNames_.add(family);
                    return null;
                }
                logger_.log(Level.INFO, "Font " + family + " loaded.");
                // Simple system fonts are created and indexed at size 13.
                return new SimpleFontWrapper(font, family, style, 13);
            }
        }
    }

    /**
     * Returns true in both paths. An existing wrapper for the family and style is kept, and the
     * URL is then not recorded.
     */
    public static boolean addURLFont(String family, int style, URL url) {
        FontWrapper fw = FontWrapper.get(family, style);
        if (fw != null) {
            return true;
        }
        // The constructor registers the wrapper in the index, so the local reference is not needed
        // afterwards. The font data is read only when it is first used.
        fw = new URLFontWrapper(url, family, style);
        return true;
    }

    /**
     * Reads the composite's count of leading slots via reflection. On any failure it logs and
     * assumes 1 core slot.
     */
    private static int getCoreFontCount(CompositeFont compositeFont) {
        try {
            java.lang.reflect.Field f = sun.font.CompositeFont.class.getDeclaredField("numMetricsSlots");
            f.setAccessible(true);
            return ((Integer) f.getInt(compositeFont)).intValue();
        } catch (Exception ex) {
            logger_.log(Level.SEVERE, "Access to non-public field sun.font.CompositeFont.numMetricsSlots failed.", ex);
            return 1;
       }
    }

    private static String getFileName(FileFont fileFont) {
        try {
            java.lang.reflect.Method m = sun.font.FileFont.class.getDeclaredMethod("getPublicFileName");
            m.setAccessible(true);
            return ((String) m.invoke(fileFont));
        } catch (Exception ex) {
            logger_.log(Level.SEVERE, "Access to non-public method sun.font.FileFont.getPublicFileName failed.", ex);
            // When reflection fails, takes the text after " fileName=" in the font's string form
            // as the file name.
            String s = fileFont.toString();
            return s.substring(s.indexOf(" fileName=") + " fileName=".length()).trim();
        }
    }

    /**
     * A filter on the first getFileFonts argument. As a second argument, CORE or FALLBACK
     * classifies a composite slot.
     */
    private enum FileFontType {
        ALL, CORE, FALLBACK, NONE;
    }

    /**
     * The first argument is the requested type, and the second is present only in recursive calls
     * for a composite slot. A top-level physical font is included for ALL or CORE. A slot font is
     * included for ALL or when its slot type equals the request. For example, for a composite with
     * 3 slots and 1 core slot, CORE yields slot 0 and FALLBACK yields slots 1 and 2.
     */
    private static Set<FileFont> getFileFonts(Font2D font2D, FileFontType... fileFontType) {
        LinkedHashSet<FileFont> fileFonts = new LinkedHashSet<FileFont>();
        // NONE always yields an empty set, which getFont uses to suppress core fonts.
        if (fileFontType[0] == FileFontType.NONE) {
            return fileFonts;
        }
        if (font2D instanceof sun.font.FileFont &&
            (fileFontType[0] == FileFontType.ALL ||
             fileFontType.length == 1 && fileFontType[0] == FileFontType.CORE ||
             fileFontType.length == 2 && fileFontType[0] == fileFontType[1])) { 
            fileFonts.add((FileFont)font2D);
        }
        if (font2D instanceof CompositeFont) {
            CompositeFont compositeFont = (CompositeFont)font2D;
            // Slots below this count are classified as core and the rest as fallback.
            int coreFontCount = getCoreFontCount(compositeFont);
            for (int i = 0; i < compositeFont.getNumSlots(); i++) {
                PhysicalFont slotFont = compositeFont.getSlotFont(i);
                FileFontType slotType = i < coreFontCount ? FileFontType.CORE : FileFontType.FALLBACK;
                fileFonts.addAll(getFileFonts((Font2D)slotFont, fileFontType[0], slotType));
            }
        }
        return fileFonts;
    }

    /**
     * Logs the font's identity, each non-null attribute, and then its core and fallback physical
     * files as split by getFileFonts. A plain physical font is listed only as core.
     */
    public static void showFont(Level level, Font font) {
        if (font == null) {
            return;
        }
        logger_.log(level, font + " (" + font.getClass().getName() + " " + "0x" +
                           Integer.toHexString(System.identityHashCode(font)) + ")" +
                           (font instanceof UIResource ? " UIResource" : ""));
        for (Map.Entry<TextAttribute, ?> entry : font.getAttributes().entrySet()) {
            final TextAttribute attribute = entry.getKey();
            final Object value = entry.getValue();
            if (value != null) {
                logger_.log(level, "" + attribute + "\t" + value);
            }
        }
        for (FileFont ff : getFileFonts(FontAccess.getFontAccess().getFont2D(font), FileFontType.CORE)) {
            logger_.log(level, "===== core ===== " + ff.getFontName(null) + "\t" + getFileName(ff));
        }
        for (FileFont ff : getFileFonts(FontAccess.getFontAccess().getFont2D(font), FileFontType.FALLBACK)) {
            logger_.log(level, "--- fallback ---- " + ff.getFontName(null) + "\t" + getFileName(ff));
        }
    }

}
