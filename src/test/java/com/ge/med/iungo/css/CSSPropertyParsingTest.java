/*
 * Loads a small style sheet before each test, then builds bare panels tagged through client
 * properties with an element name and class, and reads the resolved painting information from
 * CSS.getInfo. The tests check shorthand expansion, em lengths, colour inherited from body, border
 * shapes chosen by radii, font weight, decoded pseudo-element content, opacity and background.
 */
package com.ge.med.iungo.css;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ge.med.iungo.shape.RoundCornerRectangle;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.junit.Before;
import org.junit.Test;

/**
 * Declarations resolved into the painting information of a component.
 */
public class CSSPropertyParsingTest {

    /**
     * Each rule targets its own class so a test selects its declarations by class name; body
     * supplies the 10px font size and the colour that the other elements inherit.
     */
    private static final String SHEET =
        "body { font-size: 10px; color: rgb(10, 20, 30); }\n"
        + ".pad { padding: 1px 2px 3px 4px; margin: 5px; }\n"
        + ".em { font-size: 2em; padding: 0.5em; }\n"
        + ".box { border: 2px solid #ff0000; }\n"
        + ".thick { border: thick solid #ff0000; }\n"
        + ".round { border-radius: 4px; }\n"
        + ".corners { border-radius: 2px 6px; }\n"
        + ".bold { font-weight: bold; font-family: sans-serif; }\n"
        + ".icon:before { content: \"\\f101\"; }\n"
        + ".faded { opacity: 0.5; background-color: #336699; }\n";

    @Before
    public void load() throws Exception {
        CSSTestSheets.load(SHEET);
    }

    /**
     * Font, foreground and background are cleared so the panel's own Swing defaults cannot stand
     * in for values the sheet should supply; the 40x20 size gives the border shape its bounds.
     */
    private static BackgroundInfo info(String cssClass) {
        JComponent c = new JPanel();
        c.setFont(null);
        c.setForeground(null);
        c.setBackground(null);
        c.putClientProperty("css_element", "div");
        c.putClientProperty("css_class", cssClass);
        c.setSize(40, 20);
        return CSS.getInfo(c);
    }

    @Test
    public void paddingShorthandIsTopRightBottomLeft() {
        BackgroundInfo i = info("pad");
        assertArrayEquals(new int[] { 1, 2, 3, 4 }, i.padding);
        assertArrayEquals(new int[] { 5, 5, 5, 5 }, i.margin);
    }

    @Test
    public void emLengthsFollowTheFontSize() {
        BackgroundInfo i = info("em");
        // 2em of the body's 10px; padding 0.5em of that
        assertEquals(20f, i.font.getSize2D(), 0.01f);
        // 0.5em of the element's own 20px font gives 10px on each side, so em here follows the
        // computed size of the element, not the body's 10px.
        assertArrayEquals(new int[] { 10, 10, 10, 10 }, i.padding);
    }

    @Test
    public void colourIsInheritedFromTheBody() {
        assertEquals(new Color(10, 20, 30), info("pad").foreground);
    }

    @Test
    public void borderShorthandSetsWidthAndColour() {
        BackgroundInfo i = info("box");
        assertArrayEquals(new int[] { 2, 2, 2, 2 }, i.borderWidth);
        assertEquals(Color.red, i.borderColor[0]);
    }

    @Test
    public void borderShorthandWidthKeyword() {
        BackgroundInfo i = info("thick");
        // The thick keyword expands to 5px on every side.
        assertArrayEquals(new int[] { 5, 5, 5, 5 }, i.borderWidth);
        assertEquals(Color.red, i.borderColor[0]);
    }

    @Test
    public void radiiGiveTheBorderShape() {
        // Without radii the border shape is a plain Rectangle, one radius gives a
        // RoundRectangle2D, and two differing radii need the per-corner RoundCornerRectangle
        // spanning the whole 40x20 panel.
        assertTrue(info("pad").borderShape[0] instanceof Rectangle);
        assertTrue(info("round").borderShape[0] instanceof RoundRectangle2D);
        RoundCornerRectangle r = (RoundCornerRectangle) info("corners").borderShape[0];
        assertEquals(new Rectangle(0, 0, 40, 20), r.getBounds());
    }

    @Test
    public void boldWeight() {
        assertEquals(Font.BOLD, info("bold").font.getStyle() & Font.BOLD);
    }

    @Test
    public void beforeContentKeepsTheDecodedGlyph() {
        JComponent owner = new JPanel();
        owner.putClientProperty("css_element", "i");
        owner.putClientProperty("css_class", "icon");
        JComponent before = new JPanel();
        // The pseudo-element panel has no element or class of its own; it reaches the icon rule
        // through its css_relative owner and the before flag, and the CSS escape comes back as the
        // single character U+F101.
        before.putClientProperty("css_relative", owner);
        before.putClientProperty("css_pseudo", Boolean.TRUE);
        before.putClientProperty("css_before", Boolean.TRUE);
        assertEquals("\uf101", CSS.getInfo(before).content);
    }

    @Test
    public void opacityAndBackground() {
        BackgroundInfo i = info("faded");
        assertEquals(0.5f, i.opacity, 0.001f);
        // #336699 is read as the RGB value 0x336699.
        assertEquals(new Color(0x336699), i.background);
    }
}
