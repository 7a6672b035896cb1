package com.ge.med.StdAnno;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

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
                if (group == 16 && element == 16) return new ApDicomElement("DOE^JOHN");
                if (group == 8 && element == 32) return new ApDicomElement("20240131");
                if (group == 40 && element == 8) return new ApDicomElement("12");
                return new ApDicomElement();
            }
        });
        s.setRTVar("windowWidth", "400");
        s.setRTVar("windowLevel", 40.4);
        s.setRTVar("frameIndex", 3);
        s.build(null);
        assertEquals("DOE JOHN", s.getSegString(0));
        assertEquals("Jan 31 2024", s.getSegString(2));
        assertEquals("Fr: 3/12", s.getSegString(5));
        assertEquals("W:400 L:40", s.getSegString(7));

        final List<Integer> keys = new ArrayList<Integer>();
        ApStyle.Drawer d = new ApStyle.Drawer() {
            public void draw(StringBuffer text, ApLocation location, ApAppearance appearance, int annotKey) {
                keys.add(annotKey);
            }
        };
        s.draw(d);
        assertEquals("[0, 2, 5, 6, 7]", keys.toString());
        keys.clear();
        s.setGroup("none");
        s.draw(d);
        assertEquals("[]", keys.toString());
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
        assertEquals("TR: 500", s.getSegString(8));
        assertEquals("", s.getSegString(9));
    }

    @Test
    public void textHelpers() {
        assertEquals("2024", ApStyle.midstr("20240131", 0, 4));
        assertEquals("01", ApStyle.midstr("20240131", 4, 2));
        assertEquals("0131", ApStyle.midstr("20240131", 4, 99));
        assertEquals("JOHN", ApStyle.split("DOE^JOHN", "^", 1));
        assertEquals("", ApStyle.split("DOE^JOHN", "^", 3));
        assertEquals(45, ApStyle.toInt("045Y"));
        assertEquals(120.5, ApStyle.toFloat("120.5kV"), 1e-9);
        assertEquals("10:15:30", ApStyle.timeFormat("HH:mm:ss", 101530));
    }
}
