/*
 * Drives DefaultApStyle and MRApStyle through an inline ValueAccessor that answers a few group and
 * element pairs. The tests set run time values, call build, and collect what draw emits, keyed by
 * annotation key. They also check the static text helpers on small inputs.
 */
package com.ge.med.StdAnno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

/**
 * The default style computes its texts from header values and run time values, and draws the
 * groups switched on.
 */
public class ApStyleTest {

    @Test
    public void defaultStyleTexts() {
        DefaultApStyle s = new DefaultApStyle();
        s.setValueAccessor(new ApStyle.ValueAccessor() {
            public ApDicomElement getValue(int group, int element, int index, int type) {
                // Any tag not answered here gets an empty ApDicomElement rather than null.
                if (group == 16 && element == 16) return new ApDicomElement("DOE^JOHN");
                if (group == 8 && element == 32) return new ApDicomElement("20240131");
                if (group == 40 && element == 8) return new ApDicomElement("12");
                return new ApDicomElement();
            }
        });
        s.setRTVar("windowWidth", "400");
        // The three run time values come as a string, a double and an int. The level 40.4 is shown
        // as "L:40", and frame 3 is paired with the count "12" from the header to give "Fr: 3/12".
        s.setRTVar("windowLevel", 40.4);
        s.setRTVar("frameIndex", 3);
        s.build(null);
        Map<Integer, String> texts = drawn(s);
        assertEquals("DOE JOHN", texts.get(0));
        assertEquals("Jan 31 2024", texts.get(2));
        assertEquals("Fr: 3/12", texts.get(5));
        assertEquals("W:400 L:40", texts.get(7));
        // Keys 0, 2, 5, 6 and 7 are drawn; the text of key 6 is not checked. After
        // setGroup("none") nothing is drawn at all.
        assertEquals("[0, 2, 5, 6, 7]", texts.keySet().toString());
        s.setGroup("none");
        assertEquals("{}", drawn(s).toString());
    }

    /** The texts the style draws, by annotation key. */
    private static Map<Integer, String> drawn(ApStyle s) {
        // The TreeMap keeps keys in ascending order, so keySet().toString() compares stably. A
        // second text for the same key replaces the first.
        final Map<Integer, String> texts = new TreeMap<Integer, String>();
        s.draw((text, location, appearance, annotKey) -> texts.put(annotKey, text.toString()));
        return texts;
    }

    @Test
    public void modalityStyleAddsHeaderTexts() {
        MRApStyle s = new MRApStyle();
        s.setValueAccessor(new ApStyle.ValueAccessor() {
            public ApDicomElement getValue(int group, int element, int index, int type) {
                return (group == 0x18 && element == 0x80) ? new ApDicomElement("500") : new ApDicomElement();
            }
        });
        s.build(null);
        // Only (0x18, 0x80) is answered, so key 8 shows "TR: 500" and key 9 draws nothing.
        assertEquals("TR: 500", drawn(s).get(8));
        assertNull(drawn(s).get(9));
    }

    @Test
    public void textHelpers() {
        assertEquals("2024", ApStyle.midstr("20240131", 0, 4));
        assertEquals("01", ApStyle.midstr("20240131", 4, 2));
        // A length past the end returns the rest of the string, and a field index past the last
        // returns "". toInt and toFloat read the leading number and ignore what follows.
        // timeFormat takes the time as the integer 101530.
        assertEquals("0131", ApStyle.midstr("20240131", 4, 99));
        assertEquals("JOHN", ApStyle.split("DOE^JOHN", "^", 1));
        assertEquals("", ApStyle.split("DOE^JOHN", "^", 3));
        assertEquals(45, ApStyle.toInt("045Y"));
        assertEquals(120.5, ApStyle.toFloat("120.5kV"), 1e-9);
        assertEquals("10:15:30", ApStyle.timeFormat("HH:mm:ss", 101530));
    }
}
