package com.ge.med.StdAnno;

/**
 * How an annotation text is drawn.
 */
public class ApAppearance {

    /** Size step of the font: 0 small, 1 normal, 2 large, 3 larger. */
    public int fontSize;
    /** java.awt.Font style (PLAIN, BOLD, ITALIC). */
    public int fontStyle;
    /** Writing direction: 0 horizontal, 1 vertical. */
    public int direction;
    /** Colour as "#rrggbb". */
    public String color;

    /**
     * Values are stored without range checks, so callers must keep fontSize within 0 to 3 and
     * direction at 0 or 1.
     */
    public ApAppearance(int fontSize, int fontStyle, int direction, String color) {
        this.fontSize = fontSize;
        this.fontStyle = fontStyle;
        this.direction = direction;
        this.color = color;
    }
}
