package com.ge.med.cse.cvf.sr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The SR content tree as HTML.
 */
public class SR2HTMLReportGeneratorTest {

    /** a data set or item held in maps */
    private static final class MapNode implements SR2HTMLReportGenerator.Node {
        /**
         * Values and sequences are keyed by the group shifted into the high 16 bits, ORed with the
         * element. For example, 0040,A040 becomes 0x0040A040.
         */
        final Map<Integer, String> values = new HashMap<Integer, String>();
        final Map<Integer, List<SR2HTMLReportGenerator.Node>> seqs = new HashMap<Integer, List<SR2HTMLReportGenerator.Node>>();

        MapNode put(int g, int e, String v) {
            values.put((g << 16) | e, v);
            return this;
        }

        MapNode add(int g, int e, MapNode item) {
            Integer k = (g << 16) | e;
            if (!seqs.containsKey(k)) {
                seqs.put(k, new ArrayList<SR2HTMLReportGenerator.Node>());
            }
            seqs.get(k).add(item);
            return this;
        }

        public String get(int g, int e) {
            return values.get((g << 16) | e);
        }

        /**
         * An absent sequence yields a new empty list instead of null, so callers can iterate it
         * without a check.
         */
        public List<SR2HTMLReportGenerator.Node> seq(int g, int e) {
            List<SR2HTMLReportGenerator.Node> l = seqs.get((g << 16) | e);
            return l == null ? new ArrayList<SR2HTMLReportGenerator.Node>() : l;
        }
    }

    /**
     * The concept's meaning is stored as 0008,0104 inside the item.
     */
    private static MapNode concept(String meaning) {
        return new MapNode().put(0x0008, 0x0104, meaning);
    }

    private static MapNode report() {
        // The numeric value carries a trailing space ("12.5 "), yet the expected text "12.5 mm"
        // has a single space before the unit taken from 0008,0100.
        MapNode num = new MapNode().put(0x0040, 0xA040, "NUM").add(0x0040, 0xA043, concept("Diameter"))
            .add(0x0040, 0xA300, new MapNode().put(0x0040, 0xA30A, "12.5 ")
                .add(0x0040, 0x08EA, new MapNode().put(0x0008, 0x0100, "mm")));
        MapNode text = new MapNode().put(0x0040, 0xA040, "TEXT").add(0x0040, 0xA043, concept("Finding"))
            .put(0x0040, 0xA160, "Nodule <5 mm> & stable");
        MapNode code = new MapNode().put(0x0040, 0xA040, "CODE").add(0x0040, 0xA043, concept("Site"))
            .add(0x0040, 0xA168, concept("Lung"));
        // The container nests TEXT, NUM and CODE items in its 0040,A730 content sequence, and the
        // root holds the person name and this container.
        MapNode section = new MapNode().put(0x0040, 0xA040, "CONTAINER").add(0x0040, 0xA043, concept("Findings"))
            .add(0x0040, 0xA730, text).add(0x0040, 0xA730, num).add(0x0040, 0xA730, code);
        MapNode pname = new MapNode().put(0x0040, 0xA040, "PNAME").add(0x0040, 0xA043, concept("Observer"))
            .put(0x0040, 0xA123, "Doe^Jane");
        // The caret in the patient name must come out as a space, as in "Test Patient".
        return new MapNode().put(0x0010, 0x0010, "Test^Patient").put(0x0040, 0xA491, "COMPLETE")
            .put(0x0008, 0x0018, "1.2.3.4").add(0x0040, 0xA043, concept("Chest CT Report"))
            .add(0x0040, 0xA730, pname).add(0x0040, 0xA730, section);
    }

    @Test
    public void contentTreeAsNestedLists() {
        String html = SR2HTMLReportGenerator.toHtml(report());
        assertTrue(html.contains("<h1>Chest CT Report</h1>"));
        assertTrue(html.contains("Test Patient"));
        assertTrue(html.contains("COMPLETE"));
        assertTrue(html.contains("<b>Observer:</b> Doe Jane"));
        // the container is a heading with its items in a list below it
        int h = html.indexOf("<h2>Findings</h2>");
        assertTrue(h > 0);
        assertTrue(html.indexOf("<b>Diameter:</b> 12.5 mm") > h);
        assertTrue(html.contains("<b>Site:</b> Lung"));
        // text is escaped
        assertTrue(html.contains("Nodule &lt;5 mm&gt; &amp; stable"));
        assertFalse(html.contains("<5 mm>"));
    }

    @Test
    public void valueTypes() {
        // A DATE value is returned exactly as stored in 0040,A121, without reformatting.
        assertEquals("20240102", SR2HTMLReportGenerator.value(new MapNode().put(0x0040, 0xA121, "20240102"), "DATE"));
        assertEquals("1.2.9", SR2HTMLReportGenerator.value(new MapNode().put(0x0040, 0xA124, "1.2.9"), "UIDREF"));
        // An IMAGE value shows the referenced SOP instance UID, taken from the first item of
        // 0008,1199.
        assertEquals("reference 1.2.5", SR2HTMLReportGenerator.value(new MapNode().add(0x0008, 0x1199,
            new MapNode().put(0x0008, 0x1155, "1.2.5")), "IMAGE"));
        // An SCOORD value is the graphic type followed by the raw graphic data, with the backslash
        // kept.
        assertEquals("POINT 10\\20", SR2HTMLReportGenerator.value(new MapNode().put(0x0070, 0x0023, "POINT")
            .put(0x0070, 0x0022, "10\\20"), "SCOORD"));
        // unit "1" (no unit) is left out
        assertEquals("3", SR2HTMLReportGenerator.value(new MapNode().add(0x0040, 0xA300, new MapNode()
            .put(0x0040, 0xA30A, "3").add(0x0040, 0x08EA, new MapNode().put(0x0008, 0x0100, "1"))), "NUM"));
        // A node with no values and no value type yields an empty string, not null.
        assertEquals("", SR2HTMLReportGenerator.value(new MapNode(), null));
    }

    @Test
    public void clearRemovesOnlyReportFiles() throws Exception {
        File dir = Files.createTempDirectory("sr").toFile();
        File rep = new File(dir, SR2HTMLReportGenerator.FILE_PREFIX + "1.2.html");
        File other = new File(dir, "keep.html");
        assertTrue(rep.createNewFile());
        assertTrue(other.createNewFile());
        // Only the file whose name starts with FILE_PREFIX is removed; other HTML files in the
        // same folder stay.
        SR2HTMLReportGenerator.clearSRTempFiles(dir);
        assertFalse(rep.exists());
        assertTrue(other.exists());
        // The folder is deleted first, so the final call sees a path that does not exist and must
        // return without an error.
        other.delete();
        dir.delete();
        // a folder that is not there is nothing to clear
        SR2HTMLReportGenerator.clearSRTempFiles(new File(dir, "none"));
    }

    @Test
    public void sampleCdReport() throws Exception {
        File sr = new File(System.getProperty("user.dir"), "stubs/cd/DICOM/PAT1/STD1/SER4/SR1");
        // The check is skipped, not failed, when the sample report file is absent from the working
        // directory.
        org.junit.Assume.assumeTrue(sr.isFile());
        com.ge.med.terra.tap.util.dicom.DicomComposite dc = new com.ge.med.terra.tap.util.dicom.DicomComposite();
        java.io.InputStream in = new java.io.FileInputStream(sr);
        try {
            dc.read(in);
        } finally {
            in.close();
        }
        String html = SR2HTMLReportGenerator.toHtml(new SR2HTMLReportGenerator.DataNode(dc, 0));
        assertTrue(html, html.contains("<h1>Diagnostic Imaging Report</h1>"));
        assertTrue(html, html.contains("<b>Finding:</b> Small nodule in the right upper lobe, unchanged."));
        assertTrue(html, html.contains("<b>Diameter:</b> 6.5 mm"));
        assertTrue(html, html.contains("<b>Finding Site:</b> Lung"));
    }
}
