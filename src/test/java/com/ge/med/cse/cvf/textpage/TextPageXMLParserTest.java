/*
 * Checks that text page XML definitions are parsed into UiElement items grouped by their position
 * attribute. Nested ui elements become children of their group instead of items of their own. Tags
 * are read from several written forms, and an unreadable one gives no tag. Modalities are matched
 * without regard to case, with all common modalities accepted when none is given. Definitions load
 * from a file path or from the class path, and missing or malformed ones raise IOException or
 * SAXException.
 */
package com.ge.med.cse.cvf.textpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ge.med.terra.tap.dm.DMTag;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.xml.sax.SAXException;

/**
 * Text page definitions: items by place, tags, formatters, modalities and groups.
 */
public class TextPageXMLParserTest {

    /**
     * The tag attributes use several forms: 0x-prefixed hex, bare hex, hex in parentheses, and the
     * unreadable "zz".
     */
    private static final String XML = "<?xml version=\"1.0\"?>\n<textpage>\n"
        + " <ui position=\"Left\" name=\"A\" tag=\"0x0010,0x0010\" mandatory=\"true\"/>\n"
        + " <ui position=\"Left\" name=\"G\" formatter=\"some.Formatter\">\n"
        + "   <ui name=\"G1\" tag=\"0010,0020\" formatter=\"x.F1\"/>\n"
        + "   <ui name=\"G2\" formatter=\"x.F2\"/>\n"
        + " </ui>\n"
        + " <ui position=\"Table\" name=\"KVP\" tag=\"(0018,0060)\" modality=\"CT\"/>\n"
        + " <ui position=\"Table\" name=\"TE\" tag=\"0x0018,0x0081\" modality=\"MR, mr\"/>\n"
        + " <ui position=\"Table\" name=\"BAD\" tag=\"zz\"/>\n"
        + "</textpage>\n";

    /**
     * The definition is written to a UTF-8 temporary file that is removed when the JVM exits.
     */
    private static File write(String xml) throws IOException {
        File f = File.createTempFile("textpage", ".xml");
        f.deleteOnExit();
        OutputStream out = new FileOutputStream(f);
        out.write(xml.getBytes(StandardCharsets.UTF_8));
        out.close();
        return f;
    }

    @Test
    public void itemsByPlaceWithTagsAndGroups() throws Exception {
        TextPageXMLParser p = new TextPageXMLParser(write(XML).getPath());
        // Only the two top-level Left elements count; G1 and G2 are reached only through their
        // group.
        UiElement[] left = p.getUiElementDetails("ui", "Left");
        assertEquals(2, left.length);
        assertEquals("A", left[0].getName());
        assertEquals(new DMTag(0x0010, 0x0010), left[0].getTag());
        // An absent formatter comes back as the string "null", not as a null reference.
        assertEquals("null", left[0].getFormatter());
        assertEquals("true", left[0].strIsMandatory);
        assertEquals(0, left[0].getUiElements().size());
        // a group: its children are not items of their own
        assertEquals("some.Formatter", left[1].getFormatter());
        // An absent mandatory attribute reads as "false".
        assertEquals("false", left[1].strIsMandatory);
        assertEquals(2, left[1].getUiElements().size());
        assertEquals("G1", left[1].getUiElements().get(0).getName());
        assertEquals(new DMTag(0x0010, 0x0020), left[1].getUiElements().get(0).getTag());
        assertNull(left[1].getUiElements().get(1).getTag());
        // A position with no items gives an empty array, not null.
        assertEquals(0, p.getUiElementDetails("ui", "Right").length);
    }

    @Test
    public void modalities() throws Exception {
        TextPageXMLParser p = new TextPageXMLParser(write(XML).getPath());
        UiElement[] table = p.getUiElementDetails("ui", "Table");
        assertEquals(3, table.length);
        // "ct" matches the declared "CT", so the match ignores case.
        assertTrue(table[0].isSupportedModality("ct"));
        assertFalse(table[0].isSupportedModality("MR"));
        // "MR, mr" splits at the comma into two entries.
        assertEquals(2, table[1].getModality().length);
        assertTrue(table[1].isSupportedModality("MR"));
        // no modality given: every common modality; an unreadable tag is no tag
        assertTrue(table[2].isSupportedModality("PT"));
        assertTrue(table[2].isSupportedModality("CT"));
        assertNull(table[2].getTag());
        // A null modality is never supported, even for an item that accepts every modality.
        assertFalse(table[2].isSupportedModality(null));
    }

    @Test
    public void shippedDefinitionsLoadFromTheClassPath() throws Exception {
        for (String name : new String[] { "SeriesTextPage.xml", "ExamTextPage.xml", "ROITextPage.xml" }) {
            // The path is resolved on the class path here, and the later call shows that a leading
            // slash works too.
            TextPageXMLParser p = new TextPageXMLParser("com/ge/med/cse/cvf/textpage/" + name);
            assertTrue(name, p.getUiElementDetails("ui", "Left").length > 0);
            assertTrue(name, p.getUiElementDetails("ui", "Right").length > 0);
        }
        TextPageXMLParser roi = new TextPageXMLParser("com/ge/med/cse/cvf/textpage/ROITextPage.xml");
        // The ROI page definition has exactly 10 ROITable items.
        assertEquals(10, roi.getUiElementDetails("ui", "ROITable").length);
        TextPageXMLParser series = new TextPageXMLParser("/com/ge/med/cse/cvf/textpage/SeriesTextPage.xml");
        assertTrue(series.getUiElementDetails("ui", "Table").length >= 5);
    }

    @Test(expected = IOException.class)
    public void missingDefinition() throws Exception {
        // A name that is neither a file nor a class path resource raises IOException.
        new TextPageXMLParser("no/such/TextPage.xml");
    }

    @Test(expected = SAXException.class)
    public void brokenDefinition() throws Exception {
        // The ui element is never closed, so XML parsing fails with a SAXException.
        new TextPageXMLParser(write("<textpage><ui></textpage>").getPath());
    }
}
