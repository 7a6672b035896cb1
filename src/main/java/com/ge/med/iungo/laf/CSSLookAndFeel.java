/*
 * Builds a Swing look and feel on top of Metal whose colours, fonts, borders and icons come from
 * CSS stylesheets. The constructor hands the main stylesheet, plus an optional file named by the
 * "overrides" configuration property, to CSS.loadStyleSheet and then asks ThemeFactory for a
 * theme. UIManager later calls initialize(), which installs that theme before Metal initializes,
 * and then getDefaults(). getDefaults() starts from Metal's table and writes three groups of
 * entries over it: delegate class names per uiClassID, borders, fonts and colours read from hidden
 * probe components, and lazily built font icons. Keys these groups name replace Metal's values,
 * and all other keys keep Metal's values.
 */
package com.ge.med.iungo.laf;

import com.ge.med.iungo.border.CSSBorderResource;
import com.ge.med.iungo.css.BackgroundInfo;
import com.ge.med.iungo.css.CSS;
import com.ge.med.iungo.graphics.CSSFontIcon;
import com.ge.med.iungo.util.Configuration;

import cz.vutbr.web.css.CSSException;

import java.awt.Color;
import java.awt.Font;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.UIDefaults;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.plaf.metal.MetalTheme;

/**
 * Base class for all CSS based Look and Feels. Applications with a CSS based
 * Look and Feel should extend this class and specify a CSS file stylesheet for
 * their look and feel.
 */
public abstract class CSSLookAndFeel extends MetalLookAndFeel {
    private static final long serialVersionUID = 1L;
    private static final Logger logger_ = Logger.getLogger(CSSLookAndFeel.class.getName());

    /**
     * Client property key that tags a probe component with the CSS element name it stands for,
     * such as "body" or "textarea".
     */
    private static final String CSS_ELEMENT = "css_element";
    
    //  Theme created in the constructor and applied in initialize().
    protected transient MetalTheme csstheme;

    /**
     * Configuration property whose value is a file path. That stylesheet is appended after the
     * main one in the list passed to CSS.loadStyleSheet.
     */
    public static final String OVERRIDING_STYLESHEET = "overrides";
    
    /**
     * Same as the two-URL constructor with no serialized stylesheet.
     */
    public CSSLookAndFeel(URL css) throws CSSException, IOException {
        this(css, null);
    }

    public CSSLookAndFeel(URL css, URL cssSerialized) throws CSSException, IOException {
        // load in and apply css.
        List<CSS.StyleSheetURL> cssList = new ArrayList<CSS.StyleSheetURL>();
        // The main stylesheet is always first in the list. cssSerialized may be null, as it is
        // when the one-argument constructor is used.
        cssList.add(new CSS.StyleSheetURL(css, cssSerialized));

        String overrides = Configuration.get(OVERRIDING_STYLESHEET, null);
        // A null or empty property leaves the list with only the main stylesheet.
        if ((overrides != null) && !overrides.isEmpty()) {
            try {
                // The configured path becomes the file part of a "file" URL with an empty host and
                // port 0. CSS's own stream handler is supplied, so reads of this URL go through
                // that handler rather than the default one for the protocol.
                cssList.add(new CSS.StyleSheetURL(new URL("file", "", 0, overrides, CSS.getURLStreamHandler())));
            }
            catch (MalformedURLException e) {
                // A malformed path is only logged. Construction continues with the main stylesheet
                // alone.
                logger_.log(Level.SEVERE, "Bad value for configuration property \"overrides\".", e);
            }
        }
        // Any CSSException or IOException from loading escapes the constructor, so no instance
        // exists unless the stylesheets were loaded. Loading happens before the theme is
        // requested.
        CSS.loadStyleSheet(cssList);
        // The result may be null. initialize() applies the theme only when it is non-null.
        csstheme = ThemeFactory.getThemeInstance();
    }

    public String getName() {
        return "GEHC CSS";
    }

    public String getID() {
        return "CSS";
    }

    public String getDescription() {
        return "GE Healthcare CSS Look and Feel";
    }

    /**
     * The look and feel is not native, and it reports itself as supported on every platform, so
     * UIManager.setLookAndFeel accepts it anywhere.
     */
    public boolean isNativeLookAndFeel() {
        return false;
    }

    public boolean isSupportedLookAndFeel() {
        return true;
    }

    @Override
    public UIDefaults getDefaults() {
        // Metal's defaults come first. The three steps below only add entries or overwrite
        // existing ones, so anything they do not name keeps Metal's value. The theme set in
        // initialize() has already shaped this base table.
        UIDefaults table = super.getDefaults();

        initCSSClassDefaults(table);
        initCSSComponentDefaults(table);
        initIconDefaults(table);

        return table;
    }

    /**
     * Registers every icon name from CSSFontIcon under three keys. For a name "icon-ok", the keys
     * are "icon-ok", "icon-ok icon-default" and "icon-ok icon-large".
     */
    private void initIconDefaults(UIDefaults table) {
        for (final String cssClass : CSSFontIcon.getIconNames()) {
            // A LazyValue defers building the icon until its key is first read. UIDefaults then
            // stores the created value under that key only, so the two keys sharing this object
            // each get their own CSSFontIcon.
            Object iconDefault = new UIDefaults.LazyValue() {
                public Object createValue(UIDefaults table) {
                    return new CSSFontIcon(cssClass);
                }
            };
            Object iconLarge = new UIDefaults.LazyValue() {
                public Object createValue(UIDefaults table) {
                    // The appended class gives the icon a second CSS class, so the large size
                    // comes from whatever rules the stylesheet has for that combination.
                    return new CSSFontIcon(cssClass + " icon-large");
                }
            };
            table.put(cssClass, iconDefault);
            table.put(cssClass + " icon-default", iconDefault);
            table.put(cssClass + " icon-large", iconLarge);
        }
    }

    /**
     * Initialize the uiClassID to CSS ComponentUI class mapping. The JComponent
     * classes define their own uiClassID constants. This table maps from
     * those uiClassIDs to the equivalent CSS ComponentUI classes.
     */
    protected void initCSSClassDefaults(UIDefaults table) {
        // Alternating uiClassID and delegate class name. UIManager loads the named class and calls
        // its static createUI. SeparatorUI and PopupMenuSeparatorUI share CSSSeparatorUI, and
        // uiClassIDs absent here, such as TreeUI or SliderUI, keep Metal's delegates.
        Object uiDefaults[] = { "ButtonUI", CSSButtonUI.class.getName(), "CheckBoxUI", CSSCheckBoxUI.class.getName(),
                "FormattedTextFieldUI", CSSFormattedTextFieldUI.class.getName(),
                "MenuBarUI", CSSMenuBarUI.class.getName(), "MenuUI", CSSMenuUI.class.getName(), "MenuItemUI",
                CSSMenuItemUI.class.getName(), "CheckBoxMenuItemUI", CSSCheckBoxMenuItemUI.class.getName(),
                "RadioButtonMenuItemUI", CSSRadioButtonMenuItemUI.class.getName(), "RadioButtonUI",
                CSSRadioButtonUI.class.getName(), "ToggleButtonUI", CSSToggleButtonUI.class.getName(),
                "PopupMenuUI", CSSPopupMenuUI.class.getName(), "ProgressBarUI",
                CSSProgressBarUI.class.getName(),
                "ScrollPaneUI", CSSScrollPaneUI.class.getName(), "SeparatorUI", CSSSeparatorUI.class.getName(),
                "PopupMenuSeparatorUI", CSSSeparatorUI.class.getName(),
                "TabbedPaneUI", CSSTabbedPaneUI.class.getName(), "TextAreaUI", CSSTextAreaUI.class.getName(),
                "TextFieldUI", CSSTextFieldUI.class.getName(), "PasswordFieldUI",
                CSSPasswordFieldUI.class.getName(), "TextPaneUI", CSSTextPaneUI.class.getName(), "EditorPaneUI",
                CSSEditorPaneUI.class.getName(), "LabelUI", CSSLabelUI.class.getName(), "ListUI",
                CSSListUI.class.getName(), "ToolTipUI", CSSToolTipUI.class.getName(), "ComboBoxUI",
                CSSComboBoxUI.class.getName(), "TableUI", CSSTableUI.class.getName(), "TableHeaderUI",
                CSSTableHeaderUI.class.getName(), "PanelUI", CSSPanelUI.class.getName(), };

        // putDefaults reads the array as key, value, key, value, so the array must have an even
        // length.
        table.putDefaults(uiDefaults);
    }

    protected void initCSSComponentDefaults(UIDefaults table) {
        // One border resource instance is shared by every border key below.
        CSSBorderResource border = new CSSBorderResource();

        // Create special JComponents for use with CSS.getInfo().
        // These components are never shown as part of the UI;
        // they only serve to look up the styles of their elements.
        //
        // "body" is for all components visible on the window.
        JComponent body = new JComponent() {};
        body.putClientProperty(CSS_ELEMENT, "body");
        // The body style supplies the general font, background and foreground used by most keys
        // below.
        BackgroundInfo info = CSS.getInfo(body);

        // "textarea" is for JTextArea components.
        JComponent textarea = new JComponent() {};
        textarea.putClientProperty(CSS_ELEMENT, "textarea");
        BackgroundInfo taInfo = CSS.getInfo(textarea);

        // "blockquote" is a dummy container, a parent for "p" labels.
        JComponent blockquote = new JComponent() {};
        // "p" is for label placed as blockquote container child.
        JComponent paragraph = new JComponent() {};
        blockquote.putClientProperty(CSS_ELEMENT, "blockquote");
        // Linking the paragraph to the blockquote probe makes its style resolve as a p inside a
        // blockquote rather than a standalone p.
        paragraph.putClientProperty("css_parent", blockquote);
        paragraph.putClientProperty(CSS_ELEMENT, "p");
        BackgroundInfo pInfo = CSS.getInfo(paragraph);

        // Special cases for JMenuItem etc. - handled via component properties,
        // (see CSSMenuItemUI) etc.
        Color background = info.background;
        // Values are copied into locals once, so every key below gets the same Color and Font
        // objects that were current when getDefaults ran.
        Color foreground = info.foreground;
        Font font = info.font;
        Font pFont = pInfo.font;
        Font taFont = taInfo.font;

        // List and table selections swap the body colours. For example, dark text on a white body
        // gives white selected text on a dark selection background. The null value for
        // MenuBar.gradient makes putDefaults remove that key from the table.
        Object uiDefaults[] = { "Button.border", border, "Label.border", border, "ProgressBar.border", border,
                "TextField.border", border, "FormattedTextField.border", border, "PasswordField.border", border,
                "List.border", border, "Table.border", border, "Table.scrollPaneBorder", border, "ScrollPane.border", border,
                // Buttons in tool bars keep the CSS border, so they are painted by the CSS too.
                "ToolBar.rolloverBorder", border, "ToolBar.nonrolloverBorder", border,

                // special case - Spinner and PasswordField use the paragraph font, TextArea its own font.
                "Button.font", font, "ToggleButton.font", font, "RadioButton.font", font, "CheckBox.font", font,
                "ColorChooser.font", font, "ComboBox.font", font, "Label.font", font, "List.font", font,
                "MenuBar.font", font, "MenuItem.font", font, "RadioButtonMenuItem.font", font,
                "CheckBoxMenuItem.font", font, "Menu.font", font, "PopupMenu.font", font, "OptionPane.font", font,
                "Panel.font", font, "ProgressBar.font", font, "ScrollPane.font", font, "Viewport.font", font,
                "Slider.font", font,
                 "Spinner.font", pFont, "TabbedPane.font", font, "Table.font", font, "TableHeader.font", font,
                "TextField.font", font, "FormattedTextField.font", font,
                 "PasswordField.font", pFont, "TextArea.font", taFont, "TextPane.font", font, "EditorPane.font", font,
                "TitledBorder.font", font, "ToolBar.font", font, "ToolTip.font", font, "Tree.font", font,

                "ToggleButton.background", background, "RadioButton.background", background, "CheckBox.background", background,
                "ColorChooser.background", background, "ComboBox.background", background, "Desktop.background", background,
                "Label.background", background, "MenuBar.background", background, "MenuItem.background", background,
                "RadioButtonMenuItem.background", background, "CheckBoxMenuItem.background", background,
                "Menu.background", background, "PopupMenu.background", background, "OptionPane.background", background,
                "Panel.background", background, "ProgressBar.background", background, "Separator.background", background,
                "ScrollPane.background", background, "Viewport.background", background, "Slider.background", background,
                "Spinner.background", background, "SplitPane.background", background, "TabbedPane.background", background,
                "TextField.background", background, "FormattedTextField.background", background,
                "PasswordField.background", background, "TextArea.background", background, "TextPane.background", background,
                "EditorPane.background", background, "ToolBar.background", background, "ToolTip.background", background,
                "Tree.background", background, "Tree.textBackground", background,
                // The window behind transparent menu bars, and tool bars painted flat in the body
                // colour rather than with the Metal menu bar gradient.
                "RootPane.background", background, "control", background, "MenuBar.gradient", null,

                "Button.foreground", foreground, "ToggleButton.foreground", foreground, "RadioButton.foreground", foreground,
                "CheckBox.foreground", foreground, "ColorChooser.foreground", foreground, "ComboBox.foreground", foreground,
                "Label.foreground", foreground, "MenuBar.foreground", foreground, "MenuItem.foreground", foreground,
                "RadioButtonMenuItem.foreground", foreground, "CheckBoxMenuItem.foreground", foreground,
                "Menu.foreground", foreground, "PopupMenu.foreground", foreground, "OptionPane.foreground", foreground,
                "Panel.foreground", foreground, "ProgressBar.foreground", foreground, "Separator.foreground", foreground,
                "ScrollPane.foreground", foreground, "Viewport.foreground", foreground,
                "Slider.foreground", background,
                 "Spinner.foreground", background,
                "TabbedPane.foreground", foreground,
                "TextField.foreground", foreground, "FormattedTextField.foreground", foreground,
                "PasswordField.foreground", foreground, "TextArea.foreground", foreground, "TextPane.foreground",
                foreground, "EditorPane.foreground", foreground, "ToolBar.foreground", foreground, "ToolTip.foreground",
                foreground, "Tree.foreground", foreground, "Tree.textForeground", foreground, "TextField.caretForeground", foreground, "PasswordField.caretForeground",
                foreground, "FormattedTextField.caretForeground", foreground, "TextArea.caretForeground", foreground,
                "TextPane.caretForeground", foreground, "EditorPane.caretForeground", foreground,

                "List.background", background, "List.selectionBackground", foreground,
                "List.foreground", foreground, "List.selectionForeground", background, "Table.background", background,
                "Table.selectionBackground", foreground, "Table.focusCellBackground", foreground, "TableHeader.background",
                background, "Table.foreground", foreground, "Table.selectionForeground", background,
                "Table.focusCellForeground", background, "TableHeader.foreground", foreground

        };

        // Runs after initCSSClassDefaults, and any key the two tables share takes the value
        // written here.
        table.putDefaults(uiDefaults);
    }

    @Override
    public void initialize() {
        // apply the CSS theme, if one was created
        if (csstheme != null) {
            // setCurrentTheme is static on MetalLookAndFeel, so the theme applies to the whole
            // Metal family in this JVM. It must be set before super.initialize() and before
            // UIManager calls getDefaults(), which builds Metal's table from the current theme.
            setCurrentTheme(csstheme);
        }
        super.initialize();
    }
}
