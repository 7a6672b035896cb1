package com.ge.med.StdAnno;

/**
 * Where an annotation text goes on the image.
 * <p>
 * row is the area: 1 top left, 3 top right, 5 bottom left, 7 bottom right (0, 2, 4 and 6 are the
 * middles of the top, right, bottom and left edges). column is the text line in that area,
 * counting downwards: in the top areas line 0 is the first line, in the bottom areas line 0 is the
 * last line and negative lines lie above it. slot orders several texts sharing one line, left to
 * right.
 */
public class ApLocation {

    public int column;
    public int row;
    public int slot;

    public ApLocation(int column, int row, int slot) {
        this.column = column;
        this.row = row;
        this.slot = slot;
    }

    /**
     * Used as a HashMap key by ApStyle. Changing the public fields of a stored location makes its
     * text unreachable.
     */
    public boolean equals(Object o) {
        if (!(o instanceof ApLocation)) {
            return false;
        }
        ApLocation l = (ApLocation) o;
        return l.column == column && l.row == row && l.slot == slot;
    }

    /**
     * Example: column -1, row 5, slot 0 gives (5000 - 1) * 100 = 499900.
     */
    public int hashCode() {
        return (row * 1000 + column) * 100 + slot;
    }

    public String toString() {
        return "(" + column + "," + row + "," + slot + ")";
    }
}
