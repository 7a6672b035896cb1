/*
 * Turns a DICOM Structured Report into an HTML page and opens it in a Swing window. generateReport
 * calls loadRoot, which reads the report's file into a DicomComposite when a file is found and
 * otherwise uses the DMObject's own values. Both sources are wrapped in Node, so toHtml, content
 * and value walk either one the same way. toHtml writes a table of patient and study values
 * followed by the nested content items. The page is written to disk and then shown on the event
 * thread unless the environment is headless. clearSRTempFiles deletes only files carrying the
 * prefix.
 */
package com.ge.med.cse.cvf.sr;

import com.ge.med.terra.tap.dm.DMImage;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMQuery;
import com.ge.med.terra.tap.dm.DMSequence;
import com.ge.med.terra.tap.dm.DMTag;
import com.ge.med.terra.tap.util.dicom.DicomComposite;
import com.ge.med.terra.tap.util.dicom.DicomData;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Writes the content tree of a DICOM Structured Report as an HTML page in the folder named by
 * the system property SR_TMP_DIR and shows it in a window.
 */
public class SR2HTMLReportGenerator {

    private static final Logger logger = Logger.getLogger(SR2HTMLReportGenerator.class.getName());

    /** prefix of the report files, so only they are cleared */
    static final String FILE_PREFIX = "SR_";

    /**
     * May be null; loadRoot then returns null, and generateReport throws before touching the disk.
     */
    private final DMObject srObject;

    /**
     * @param sr the SR object (image, or a series whose first image is the report)
     */
    public SR2HTMLReportGenerator(DMObject sr) {
        this.srObject = sr;
    }

    /**
     * Builds the HTML page and shows it.
     *
     * @return the page written
     */
    public File generateReport() throws IOException {
        Node root = loadRoot();
        // A missing root fails before any folder is created.
        if (root == null) {
            throw new IOException("No SR content found");
        }
        // When SR_TMP_DIR is unset, an SR folder under java.io.tmpdir is used.
        String dirName = System.getProperty("SR_TMP_DIR", new File(System.getProperty("java.io.tmpdir"), "SR").getPath());
        File dir = new File(dirName);
        // mkdirs runs only when the folder is missing, and its failure becomes an IOException.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Unable to create " + dir);
        }
        String uid = root.get(0x0008, 0x0018);
        // Every character other than digits and dots is removed from the UID, so "1.2.3 " gives
        // "SR_1.2.3.html". A report with the same UID overwrites its earlier page. Without a UID,
        // the current milliseconds are used.
        String name = FILE_PREFIX + ((uid != null) ? uid.replaceAll("[^0-9.]", "") : Long.toString(System.currentTimeMillis())) + ".html";
        File out = new File(dir, name);
        // UTF-8 here matches the charset declared in the page's meta tag.
        Writer w = new OutputStreamWriter(new java.io.FileOutputStream(out), StandardCharsets.UTF_8);
        try {
            w.write(toHtml(root));
        } finally {
            // Closed in finally, so the file handle is released even when the write fails.
            w.close();
        }
        logger.log(Level.INFO, "SR report written to " + out);
        // show only queues the window, so the file is returned before it appears.
        show(out);
        return out;
    }

    /**
     * Deletes the report files in the folder.
     */
    public static void clearSRTempFiles(File dir) throws IOException {
        // A null or missing folder does nothing.
        if (dir == null || !dir.isDirectory()) {
            return;
        }
        File[] files = dir.listFiles();
        // listFiles returns null when the folder cannot be read.
        if (files == null) {
            throw new IOException("Unable to list " + dir);
        }
        for (File f : files) {
            // Only regular files with the prefix and the .html suffix are deleted. The first
            // failed delete throws, leaving any later files in place.
            if (f.isFile() && f.getName().startsWith(FILE_PREFIX) && f.getName().endsWith(".html") && !f.delete()) {
                throw new IOException("Unable to delete " + f);
            }
        }
    }

    private void show(final File page) {
        // When headless, the page is still written but not shown.
        if (GraphicsEnvironment.isHeadless()) {
            return;
        }
        // The Swing components are built on the event dispatch thread.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    // read at once: a page given by URL loads on a thread of its own, which the
                    // pane's set up (editable, fonts, size) then races
                    JEditorPane pane = new JEditorPane("text/html", new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8));
                    pane.setEditable(false);
                    JFrame f = new JFrame("Structured Report");
                    // DISPOSE_ON_CLOSE releases just this frame and does not end the application.
                    f.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
                    JScrollPane sp = new JScrollPane(pane);
                    sp.setPreferredSize(new Dimension(700, 800));
                    f.getContentPane().add(sp);
                    f.pack();
                    f.setLocationRelativeTo(null);
                    f.setVisible(true);
                } catch (IOException e) {
                    // The error can only be logged, because this runs later on the event thread,
                    // after generateReport has returned.
                    logger.log(Level.WARNING, "Unable to show the SR report", e);
                }
            }
        });
    }

    /** the SR data set: read from its file, else through the object's values */
    private Node loadRoot() throws IOException {
        DMObject img = srObject;
        if (img == null) {
            return null;
        }
        // A non-image object is replaced by its first related image; if it has none, the object
        // itself is used.
        if (!"image".equalsIgnoreCase(img.getType())) {
            DMObject[] imgs = img.getRelated("image");
            if (imgs != null && imgs.length > 0) {
                img = imgs[0];
            }
        }
        DMImage[] dmi = img.getImages();
        String path = (dmi != null && dmi.length > 0) ? dmi[0].getFilePath() : null;
        // The composite's path is used only when no image path was found.
        if (path == null && img.getNumberOfComposites() > 0) {
            // a report has no pixels, so no image: its file is the composite's
            path = img.getComposites()[0].getFilePath();
        }
        // The path must name an existing file; otherwise the object's values are used through
        // ObjectNode.
        if (path != null && new File(path).isFile()) {
            DicomComposite dc = new DicomComposite();
            InputStream in = new FileInputStream(path);
            try {
                dc.read(in);
            } finally {
                in.close();
            }
            // Item 0 is the top-level data set.
            return new DataNode(dc, 0);
        }
        return new ObjectNode(img);
    }

    /**
     * @return the HTML page of the data set
     */
    static String toHtml(Node root) {
        StringBuilder sb = new StringBuilder();
        String title = conceptName(root);
        if (title == null) {
            title = "Structured Report";
        }
        sb.append("<html><head><meta charset=\"UTF-8\"><title>").append(esc(title)).append("</title></head><body>\n");
        sb.append("<h1>").append(esc(title)).append("</h1>\n<table>\n");
        // row skips null and blank values, so absent elements leave no table row.
        row(sb, "Patient", personName(root.get(0x0010, 0x0010)));
        row(sb, "Patient ID", root.get(0x0010, 0x0020));
        row(sb, "Birth date", root.get(0x0010, 0x0030));
        row(sb, "Sex", root.get(0x0010, 0x0040));
        row(sb, "Study date", root.get(0x0008, 0x0020));
        row(sb, "Accession", root.get(0x0008, 0x0050));
        row(sb, "Series", root.get(0x0008, 0x103E));
        row(sb, "Completion", root.get(0x0040, 0xA491));
        row(sb, "Verification", root.get(0x0040, 0xA493));
        sb.append("</table>\n<hr>\n");
        // Starts at level 2 because the title takes h1.
        content(sb, root, 2);
        sb.append("</body></html>\n");
        return sb.toString();
    }

    private static void row(StringBuilder sb, String label, String value) {
        if (value != null && value.trim().length() > 0) {
            sb.append("<tr><td><b>").append(esc(label)).append("</b></td><td>").append(esc(value.trim()))
                .append("</td></tr>\n");
        }
    }

    /** the content items of a node, as a list */
    private static void content(StringBuilder sb, Node n, int level) {
        // No content items means no output at all, not even an empty list.
        List<Node> items = n.seq(0x0040, 0xA730);
        if (items.isEmpty()) {
            return;
        }
        sb.append("<ul>\n");
        for (Node item : items) {
            String type = trim(item.get(0x0040, 0xA040));
            String name = conceptName(item);
            // Containers become headings capped at h6, so a container at level 2 gives h2 and its
            // child container h3. Other items print "name: value" and then their own children.
            if ("CONTAINER".equalsIgnoreCase(type)) {
                int h = Math.min(6, level);
                sb.append("<li><h").append(h).append('>').append(esc(name == null ? "" : name)).append("</h").append(h)
                    .append(">\n");
                content(sb, item, level + 1);
                sb.append("</li>\n");
                continue;
            }
            sb.append("<li>");
            if (name != null) {
                sb.append("<b>").append(esc(name)).append(":</b> ");
            }
            // value never returns null, so esc always gets a string.
            sb.append(esc(value(item, type)));
            content(sb, item, level + 1);
            sb.append("</li>\n");
        }
        sb.append("</ul>\n");
    }

    /** the text of a content item's value by its value type */
    static String value(Node item, String type) {
        if (type == null) {
            return "";
        }
        // Value types are matched case-insensitively.
        String t = type.toUpperCase();
        if (t.equals("TEXT")) {
            return nz(item.get(0x0040, 0xA160));
        }
        if (t.equals("NUM")) {
            List<Node> mv = item.seq(0x0040, 0xA300);
            if (mv.isEmpty()) {
                return "";
            }
            // Only the first measured value and its first unit code are shown. Unit "1" is
            // omitted, while "12.5" with unit "mm" gives "12.5 mm".
            String num = nz(trim(mv.get(0).get(0x0040, 0xA30A)));
            List<Node> units = mv.get(0).seq(0x0040, 0x08EA);
            String unit = units.isEmpty() ? null : trim(units.get(0).get(0x0008, 0x0100));
            return (unit == null || unit.equals("1")) ? num : num + " " + unit;
        }
        if (t.equals("CODE")) {
            List<Node> code = item.seq(0x0040, 0xA168);
            return code.isEmpty() ? "" : nz(trim(code.get(0).get(0x0008, 0x0104)));
        }
        if (t.equals("DATETIME")) {
            return nz(item.get(0x0040, 0xA120));
        }
        if (t.equals("DATE")) {
            return nz(item.get(0x0040, 0xA121));
        }
        if (t.equals("TIME")) {
            return nz(item.get(0x0040, 0xA122));
        }
        if (t.equals("PNAME")) {
            return nz(personName(item.get(0x0040, 0xA123)));
        }
        if (t.equals("UIDREF")) {
            return nz(item.get(0x0040, 0xA124));
        }
        if (t.equals("IMAGE") || t.equals("COMPOSITE") || t.equals("WAVEFORM")) {
            List<Node> ref = item.seq(0x0008, 0x1199);
            // Only the first referenced item is shown.
            return ref.isEmpty() ? "" : "reference " + nz(trim(ref.get(0).get(0x0008, 0x1155)));
        }
        if (t.equals("SCOORD") || t.equals("SCOORD3D")) {
            // The first value is trimmed and joined to the second with a space; either missing
            // becomes empty.
            return nz(trim(item.get(0x0070, 0x0023))) + " " + nz(item.get(0x0070, 0x0022));
        }
        // Unknown value types give an empty string.
        return "";
    }

    /** a DICOM person name with its parts separated by spaces */
    private static String personName(String pn) {
        // "A^B^^" gives "A B": carets become spaces, runs of spaces collapse, and the ends are
        // trimmed.
        return (pn == null) ? null : pn.replace('^', ' ').replaceAll("\\s+", " ").trim();
    }

    private static String conceptName(Node n) {
        List<Node> cn = n.seq(0x0040, 0xA043);
        return cn.isEmpty() ? null : trim(cn.get(0).get(0x0008, 0x0104));
    }

    private static String trim(String s) {
        return (s == null) ? null : s.trim();
    }

    private static String nz(String s) {
        return (s == null) ? "" : s;
    }

    static String esc(String s) {
        // Replaces <, >, & and " with entities and keeps every other character. A null argument
        // throws, so callers pass either a fallback or nz output.
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '<':
                b.append("&lt;");
                break;
            case '>':
                b.append("&gt;");
                break;
            case '&':
                b.append("&amp;");
                break;
            case '"':
                b.append("&quot;");
                break;
            default:
                b.append(c);
            }
        }
        return b.toString();
    }

    /** A data set or sequence item of the report. */
    interface Node {
        /** @return the element value as text, or null */
        String get(int group, int element);

        /** @return the items of a sequence element, empty when absent */
        List<Node> seq(int group, int element);
    }

    /** Item of a data set read by the tap parser. */
    static final class DataNode implements Node {
        private final DicomData data;
        /**
         * Index of the item within data; 0 for the top-level data set.
         */
        private final int item;

        DataNode(DicomData data, int item) {
            this.data = data;
            this.item = item;
        }

        @Override
        public String get(int group, int element) {
            Object v = data.getValue(group, element, item);
            return text(v);
        }

        @Override
        public List<Node> seq(int group, int element) {
            List<Node> out = new ArrayList<Node>();
            Object v = data.getValue(group, element, item);
            // Only DicomData values count as sequences; anything else gives an empty list.
            if (v instanceof DicomData) {
                DicomData d = (DicomData) v;
                for (int i = 0; i < d.getNumberOfItems(); i++) {
                    out.add(new DataNode(d, i));
                }
            }
            return out;
        }
    }

    /** The object's own values, with sequences as DMSequence. */
    static final class ObjectNode implements Node {
        private final DMObject obj;

        ObjectNode(DMObject obj) {
            this.obj = obj;
        }

        @Override
        public String get(int group, int element) {
            return text(obj.getValue(new DMTag(group, element)));
        }

        @Override
        public List<Node> seq(int group, int element) {
            return SeqNode.items(obj.getValue(new DMTag(group, element)));
        }
    }

    /** Item of a DMSequence. */
    static final class SeqNode implements Node {
        private final DMSequence seq;
        private final int item;

        SeqNode(DMSequence seq, int item) {
            this.seq = seq;
            this.item = item;
        }

        /**
         * Anything that is not a DMSequence, including null, gives an empty list.
         */
        static List<Node> items(Object v) {
            List<Node> out = new ArrayList<Node>();
            if (v instanceof DMSequence) {
                DMSequence s = (DMSequence) v;
                for (int i = 0; i < s.getNumberOfItems(); i++) {
                    out.add(new SeqNode(s, i));
                }
            }
            return out;
        }

        @Override
        public String get(int group, int element) {
            return text(seq.getValue(item, new DMTag(group, element)));
        }

        @Override
        public List<Node> seq(int group, int element) {
            return items(seq.getValue(item, new DMTag(group, element)));
        }
    }

    static String text(Object v) {
        // Sequence values return null, so get never prints a sequence as text; other values are
        // converted by DMQuery.toText.
        if (v == null || v instanceof DicomData || v instanceof DMSequence) {
            return null;
        }
        return DMQuery.toText(v);
    }
}
