/*
 * Tests which annotation texts a CTApStyle draws under the group and item controls of
 * XpApdAnnotation. Before each test, a stub value accessor gives the style values for three
 * elements and empty elements for everything else. drawn() rebuilds the style and collects the
 * sorted keys of the texts it draws. Each test then switches groups or level items and compares
 * those key lists.
 */
package com.ge.med.terra.jami.annotation;

import static org.junit.Assert.assertEquals;

import com.ge.med.StdAnno.ApAppearance;
import com.ge.med.StdAnno.ApDicomElement;
import com.ge.med.StdAnno.ApLocation;
import com.ge.med.StdAnno.ApStyle;
import com.ge.med.StdAnno.CTApStyle;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * Which texts of a CT annotation a level shows: by group (the toolbar's drop down) and by items
 * (the level commands: every item off, then the level's items on).
 */
public class AnnotationLevelTest {

    private CTApStyle style;
    private XpApdAnnotation annotation;

    @Before
    public void ctAnnotation() {
        style = new CTApStyle();
        annotation = new XpApdAnnotation(null, style);
        // Only three elements get values: group 0x10/element 0x10, 0x18/0x60 and 0x20/0x13. Any
        // other lookup gets an empty ApDicomElement.
        style.setValueAccessor(new ApStyle.ValueAccessor() {
            public ApDicomElement getValue(int group, int element, int index, int type) {
                if (group == 0x10 && element == 0x10) return new ApDicomElement("DOE^JANE");
                if (group == 0x18 && element == 0x60) return new ApDicomElement("120");
                if (group == 0x20 && element == 0x13) return new ApDicomElement("3");
                return new ApDicomElement();
            }
        });
    }

    /** Annotation keys of the texts drawn: 0 name, 4 image, 6 zoom, 7 window, 8 kVp. */
    private String drawn() {
        final List<Integer> keys = new ArrayList<Integer>();
        // build is called before every draw so that the latest group or item settings are applied
        // to what gets drawn.
        style.build(null);
        style.draw(new ApStyle.Drawer() {
            public void draw(StringBuffer text, ApLocation location, ApAppearance appearance, int annotKey) {
                keys.add(annotKey);
            }
        });
        // The keys are sorted so the comparison does not depend on the order in which the style
        // draws.
        java.util.Collections.sort(keys);
        return keys.toString();
    }

    private void level(String level) {
        // All items are switched off first. Without that step, items from a previously chosen
        // level would stay on next to the new level's items.
        annotation.setAnnotationItems(annotation.getAnnotationItems(), false);
        annotation.setAnnotationItems(annotation.getAnnotationItems(level), true);
    }

    @Test
    public void groupsChooseTheTexts() {
        // The default group shows all five texts; "partial" drops key 8 and "none" drops
        // everything.
        assertEquals("[all, partial, none]", java.util.Arrays.toString(annotation.getAnnotationGroups()));
        assertEquals("[0, 4, 6, 7, 8]", drawn());
        annotation.setAnnotationGroup("partial", true);
        assertEquals("[0, 4, 6, 7]", drawn());
        annotation.setAnnotationGroup("none", true);
        assertEquals("[]", drawn());
        annotation.setAnnotationGroup("all", true);
        assertEquals("[0, 4, 6, 7, 8]", drawn());
        // hiding the active group shows none
        annotation.setAnnotationGroup("all", false);
        assertEquals("[]", drawn());
    }

    @Test
    public void itemsChooseTheTexts() {
        level("none");
        assertEquals("[]", drawn());
        // Levels give the same sets as the groups of the same name.
        level("partial");
        assertEquals("[0, 4, 6, 7]", drawn());
        level("all");
        assertEquals("[0, 4, 6, 7, 8]", drawn());
        // an item that names no group changes nothing
        annotation.setAnnotationItems(new String[] { "Report_Cursor" }, false);
        assertEquals("[0, 4, 6, 7, 8]", drawn());
    }
}
