package com.ge.med.cse.cvf.textpage;

import com.ge.med.terra.tap.dm.DMTag;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads a text page definition. Each item is an element (usually "ui") with the attributes
 * position (Left, Right, Table, ROITable), name (resource key), tag ("0x0010,0x0010"), formatter
 * (class name or "null"), mandatory ("true"/"false") and modality (modalities separated by
 * commas or spaces; all common modalities when absent). Child elements of an item form a group.
 */
public class TextPageXMLParser {

    /** modalities an item is shown for when it names none */
    static final String[] ALL_MODALITIES = { "CT", "MR", "PT", "NM", "US", "CR", "DX", "DR", "XA", "RF", "MG",
        "OT", "SC", "ES", "IO", "PX", "RG", "XR", "SR", "PR", "KO", "SEG", "REG" };

    private final Document doc;

    /**
     * @param path a file path, or a class path resource such as
     *            com/ge/med/cse/cvf/textpage/SeriesTextPage.xml
     */
    public TextPageXMLParser(String path) throws SAXException, IOException {
        InputStream in = open(path);
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            // Entity references are not expanded. Where the parser knows the feature, a document
            // with a DOCTYPE declaration is refused.
            f.setExpandEntityReferences(false);
            try {
                f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // the parser does not know the feature; documents are local
            }
            DocumentBuilder b = f.newDocumentBuilder();
            doc = b.parse(in);
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        } finally {
            // The stream is closed on every path, including a parse failure.
            in.close();
        }
    }

    private static InputStream open(String path) throws IOException {
        if (path == null) {
            throw new IOException("No text page definition");
        }
        File f = new File(path);
        // A file on disk wins over a class path resource with the same name.
        if (f.isFile()) {
            return new FileInputStream(f);
        }
        // Class loader resource names have no leading slash, so "/a/b.xml" and "a/b.xml" open the
        // same resource.
        String res = path.startsWith("/") ? path.substring(1) : path;
        InputStream in = TextPageXMLParser.class.getClassLoader().getResourceAsStream(res);
        if (in == null) {
            throw new IOException("Text page definition not found: " + path);
        }
        return in;
    }

    /**
     * @param tagName element name of the items
     * @param position the place on the page (Left, Right, Table, ROITable)
     * @return the items of that place in document order, empty when none
     */
    public UiElement[] getUiElementDetails(String tagName, String position) {
        List<UiElement> out = new ArrayList<UiElement>();
        NodeList nl = doc.getElementsByTagName(tagName);
        for (int i = 0; i < nl.getLength(); i++) {
            Element e = (Element) nl.item(i);
            // The position is compared ignoring case. Items nested in an item of the same tag are
            // skipped here and come back as that item's children.
            if (position.equalsIgnoreCase(e.getAttribute("position")) && !isChildItem(e, tagName)) {
                out.add(toUiElement(e, tagName));
            }
        }
        return out.toArray(new UiElement[out.size()]);
    }

    private static boolean isChildItem(Element e, String tagName) {
        Node p = e.getParentNode();
        return (p instanceof Element) && tagName.equals(((Element) p).getTagName());
    }

    private static UiElement toUiElement(Element e, String tagName) {
        UiElement u = new UiElement(e.getAttribute("name"), parseTag(e.getAttribute("tag")),
                attr(e, "formatter", "null"), attr(e, "mandatory", "false"), parseModality(e.getAttribute("modality")));
        NodeList kids = e.getChildNodes();
        for (int i = 0; i < kids.getLength(); i++) {
            // Only direct child elements with the same tag join the group; other children are
            // ignored. Deeper groups come from the recursion.
            if (kids.item(i) instanceof Element && tagName.equals(((Element) kids.item(i)).getTagName())) {
                u.addUiElement(toUiElement((Element) kids.item(i), tagName));
            }
        }
        return u;
    }

    private static String attr(Element e, String name, String def) {
        String v = e.getAttribute(name);
        // getAttribute gives "" for an absent attribute, so absent and blank values both give the
        // default. Other values are trimmed.
        return (v == null || v.trim().length() == 0) ? def : v.trim();
    }

    /**
     * @param s "group,element" in hex (with or without 0x), e.g. "0x0010,0x0020"
     * @return the tag, or null when empty or unreadable
     */
    static DMTag parseTag(String s) {
        if (s == null || s.trim().length() == 0) {
            return null;
        }
        // Parentheses are dropped, so "(0010,0020)" and "0x0010,0x0020" both give group 0x10,
        // element 0x20. Anything but exactly one comma gives null.
        String[] p = s.replace("(", "").replace(")", "").split(",");
        if (p.length != 2) {
            return null;
        }
        try {
            return new DMTag(hex(p[0]), hex(p[1]));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static int hex(String s) {
        String t = s.trim().toLowerCase();
        if (t.startsWith("0x")) {
            t = t.substring(2);
        }
        // The digits are always hex: "10" reads as 16, with or without the 0x prefix.
        return Integer.parseInt(t, 16);
    }

    static String[] parseModality(String s) {
        if (s == null || s.trim().length() == 0 || s.trim().equals("*")) {
            // "*" also means all modalities. A clone is returned so that a caller cannot change
            // the shared default list.
            return ALL_MODALITIES.clone();
        }
        // Commas, spaces or both separate the names: "CT, MR" and "CT MR" both give {"CT", "MR"}.
        return s.trim().split("[,\\s]+");
    }
}
