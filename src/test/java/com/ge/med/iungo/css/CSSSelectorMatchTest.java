/*
 * Loads a sheet of colour rules before each test and describes components only through client
 * properties: css_element, css_class, and css_parent for the ancestor chain, plus id, attribute
 * and first-child flags. The helpers read the resolved foreground and background, so each
 * assertion tells which rule won by its colour. Component state also takes part: a disabled
 * component matches the disabled class and a rolled-over button matches hover.
 */
package com.ge.med.iungo.css;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Color;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.junit.Before;
import org.junit.Test;

/**
 * Selector matching of the CSS engine against components described by client properties.
 */
public class CSSSelectorMatchTest {

    /**
     * Each rule uses a different colour so an assertion identifies the rule that matched; ul.nav
     * li a and ul > a overlap the plain a rule to test precedence.
     */
    private static final String SHEET =
        "body { color: #010101; background-color: #020202; }\n"
        + "a { color: #0000aa; }\n"
        + ".btn { background-color: #111111; }\n"
        + "a.btn { background-color: #222222; }\n"
        + ".btn.disabled { background-color: #333333; }\n"
        + ".btn:hover { background-color: #444444; }\n"
        + "ul.nav li a { color: #00aa00; }\n"
        + "ul > a { color: #aa0000; }\n"
        + "li:first-child a { background-color: #555555; }\n"
        + "#main { color: #666666; }\n"
        + "a[data-toggle=\"button\"] { background-color: #777777; }\n";

    @Before
    public void load() throws Exception {
        CSSTestSheets.load(SHEET);
    }

    /**
     * A null class or parent leaves that property unset instead of storing null.
     */
    private static JComponent el(String element, String cssClass, JComponent parent) {
        JComponent c = new JPanel();
        c.putClientProperty("css_element", element);
        if (cssClass != null) c.putClientProperty("css_class", cssClass);
        if (parent != null) c.putClientProperty("css_parent", parent);
        return c;
    }

    private static Color bg(JComponent c) {
        return CSS.getBackgroundProperties(c).background_color_;
    }

    private static Color fg(JComponent c) {
        return CSS.getBackgroundProperties(c).color_;
    }

    @Test
    public void elementNameMatches() {
        assertEquals(new Color(0x0000aa), fg(el("a", null, null)));
        assertEquals(new Color(0x020202), bg(el("body", null, null)));
    }

    @Test
    public void moreSpecificRuleWins() {
        // ".btn" (1000) loses to "a.btn" (1001) whatever their order
        assertEquals(new Color(0x111111), bg(el("span", "btn", null)));
        assertEquals(new Color(0x222222), bg(el("a", "btn", null)));
    }

    @Test
    public void disabledComponentGetsDisabledClass() {
        JComponent c = el("span", "btn", null);
        // Only Swing's enabled flag changes here, with no class added by hand, yet .btn.disabled
        // matches.
        c.setEnabled(false);
        assertEquals(new Color(0x333333), bg(c));
    }

    @Test
    public void hoverFollowsRolloverOfButtons() {
        JButton b = new JButton();
        b.putClientProperty("css_element", "span");
        b.putClientProperty("css_class", "btn");
        // Rollover on the button model is what makes the :hover rule match.
        b.getModel().setRollover(true);
        assertEquals(new Color(0x444444), bg(b));
    }

    @Test
    public void descendantAndChildCombinators() {
        // The class string holds two space-separated classes; ul.nav matches because nav is one of
        // them.
        JComponent ul = el("ul", "nav nav-list", null);
        JComponent li = el("li", null, ul);
        assertEquals(new Color(0x00aa00), fg(el("a", null, li)));
        // child: an "a" directly in a "ul"
        assertEquals(new Color(0xaa0000), fg(el("a", null, el("ul", null, null))));
        // no match when the "ul" lacks the class: plain "a" rule applies
        JComponent li2 = el("li", null, el("ul", null, null));
        assertEquals(new Color(0x0000aa), fg(el("a", null, li2)));
    }

    @Test
    public void firstChildNeedsExplicitFlag() {
        JComponent li = el("li", null, null);
        JComponent a = el("a", null, li);
        // Without the first-child flag on the li, no background rule matches the a, and the
        // background falls back to the transparent constant.
        assertEquals(CSSProperties.COLOR_TRANSPARENT, bg(a));
        li.putClientProperty("css_first-child", Boolean.TRUE);
        // The flag is read from the parent li, and a new a is built for this second lookup.
        assertEquals(new Color(0x555555), bg(el("a", null, li)));
    }

    @Test
    public void idAndAttributeSelectors() {
        JComponent c = el("div", null, null);
        c.putClientProperty("css_id", "main");
        assertEquals(new Color(0x666666), fg(c));
        JComponent t = el("a", null, null);
        // An attribute is given as css_attribute_ followed by its name, which matches the
        // [data-toggle="button"] selector.
        t.putClientProperty("css_attribute_data-toggle", "button");
        assertEquals(new Color(0x777777), bg(t));
    }

    @Test
    public void unmatchedComponentHasNoOwnColour() {
        // No rule names section, so getBackgroundProperties gives null rather than the body
        // colour.
        assertNull(fg(el("section", null, null)));
    }
}
