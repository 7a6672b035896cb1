/*
 * Stands in for JAI's LookupTableJAI (javax.media.jai, served by no package registry): a byte
 * lookup table with an offset, the same table for every band.
 */
package javax.media.jai;

/**
 * A lookup table of bytes: sample s maps to data[s - offset]; samples outside the table are
 * clamped to its first or last entry.
 */
public class LookupTableJAI {

    private final byte[] data;

    private final int offset;

    public LookupTableJAI(byte[] data, int offset) {
        if (data == null || data.length == 0)
            throw new IllegalArgumentException("empty lookup table");
        this.data = data.clone();
        this.offset = offset;
    }

    /** Returns the entry for a sample of the given band. */
    public int lookup(int band, int value) {
        // Clamps out-of-range samples; JAI's own table does not clamp.
        int i = value - offset;
        if (i < 0)
            i = 0;
        else if (i >= data.length)
            i = data.length - 1;
        return data[i] & 0xff;
    }
}
