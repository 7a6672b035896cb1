/*
 * Builds a DICOM presentation-state dataset in memory and parses one back. Writing gathers
 * elements into a map keyed by packed (group << 16 | element) tags. Lists of item maps stand for
 * sequences, and value turns them into DicomData when the map is copied into a DicomComposite.
 * Reading parses the stream into a DicomComposite and creates one XpImageScene per given image
 * whose SOP instance UID the state references. It then applies the global orientation and
 * inversion, followed by the per-image VOI, displayed-area and graphic-annotation sequences.
 * targets decides which scenes each of those items affects.
 */
package com.ge.med.terra.jami.platform.dm;

import com.ge.med.cse.cvf.roi.CvFreeHandRoi;
import com.ge.med.cse.cvf.roi.CvPolygonRoi;
import com.ge.med.cse.cvf.roi.CvRectangularRoi;
import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.jami.GSPSGraphic;
import com.ge.med.terra.jami.RoiActor;
import com.ge.med.terra.jami.XpCPI;
import com.ge.med.terra.jami.XpDicomElement;
import com.ge.med.terra.jami.XpDicomObject;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.XpImageOrientation;
import com.ge.med.terra.jami.XpImageScene;
import com.ge.med.terra.jami.XpLog;
import com.ge.med.terra.jami.XpMedicalImage;
import com.ge.med.terra.jami.XpSeriesDisplayer;
import com.ge.med.terra.jami.XpUserAnnotationModel;
import com.ge.med.terra.jami.render.XpImageRenderAttributes;
import com.ge.med.terra.jami.roi.XpFreeHandRoi;
import com.ge.med.terra.jami.roi.XpStatisticsRoi;
import com.ge.med.terra.tap.util.dicom.DicomComposite;
import com.ge.med.terra.tap.util.dicom.DicomData;
import com.ge.med.terra.tap.util.dicom.UidGenerator;

import java.awt.Dimension;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Grayscale softcopy presentation states: writes the display state of a series (window, zoom and
 * pan as displayed area, rotation and flip, inversion, graphics and texts) as a DICOM file through
 * the data model's DicomComposite, and reads one back the same way as an {@link XpCPI} for the
 * images it refers to.
 */
public class XpDMgsps {

    /**
     * Written as the SOP class UID of every produced file.
     */
    private static final String GSPS_CLASS = "1.2.840.10008.5.1.4.1.1.11.1";
    /** Patient and study elements taken from the header. */
    private static final int[][] COPIED = { { 0x0008, 0x0020 }, { 0x0008, 0x0030 }, { 0x0008, 0x0050 },
            { 0x0010, 0x0010 }, { 0x0010, 0x0020 }, { 0x0010, 0x0030 }, { 0x0010, 0x0040 }, { 0x0020, 0x000D },
            { 0x0020, 0x0010 } };

    private final XpMedicalImage[] images;
    private final XpCPI cpi;
    private final XpDicomObject header;

    /** The state of all images of the displayer. */
    public XpDMgsps(XpSeriesDisplayer sd) {
        XpImage[] all = sd.getImages();
        images = new XpMedicalImage[all.length];
        for (int i = 0; i < all.length; i++) {
            images[i] = (XpMedicalImage) all[i];
        }
        cpi = sd.getCPI();
        header = null;
    }

    /** The state cpi (scene i for images[i]); header gives patient and study (null: the first image). */
    public XpDMgsps(XpMedicalImage[] images, XpCPI cpi, XpDicomObject header) {
        this.images = images;
        this.cpi = cpi;
        this.header = header;
    }

    // ================= writing =================

    /**
     * The presentation state as a DICOM file; overrides replace or add header elements (a content
     * label given is also the series description).
     */
    public InputStream getGSPS(XpDicomElement[] overrides) {
        // Copied header values come from the explicit header, else the first image; with no
        // images, text yields empty strings.
        XpDicomObject src = header != null ? header : (images.length > 0 ? images[0] : null);
        // Unsigned comparison keeps entries in ascending tag order even for a group with the top
        // bit set, where a signed int key would sort first.
        Map<Integer, Object> ds = new TreeMap<Integer, Object>(Integer::compareUnsigned);
        Date now = new Date();
        ds.put(tag(0x0008, 0x0016), GSPS_CLASS);
        ds.put(tag(0x0008, 0x0018), UidGenerator.newInstanceUID());
        ds.put(tag(0x0008, 0x0060), "PR");
        for (int[] t : COPIED) {
            // A missing source element is stored as an empty string, so every COPIED tag is always
            // present.
            ds.put(tag(t[0], t[1]), text(src, t[0], t[1]));
        }
        // Each call generates fresh instance and series UIDs, so two calls never produce the same
        // instance.
        ds.put(tag(0x0020, 0x000E), UidGenerator.newInstanceUID());
        ds.put(tag(0x0020, 0x0011), "1");
        ds.put(tag(0x0020, 0x0013), "1");
        ds.put(tag(0x0070, 0x0080), "SAVED_STATE");
        ds.put(tag(0x0070, 0x0081), "Saved display state");
        ds.put(tag(0x0070, 0x0082), new SimpleDateFormat("yyyyMMdd").format(now));
        ds.put(tag(0x0070, 0x0083), new SimpleDateFormat("HHmmss").format(now));
        ds.put(tag(0x0070, 0x0084), System.getProperty("user.name", ""));
        List<Map<Integer, Object>> series = new ArrayList<Map<Integer, Object>>();
        // Insertion order is kept, so the referenced-series items appear in the order their series
        // were first met among the images.
        Map<String, List<Map<Integer, Object>>> bySeries = new LinkedHashMap<String, List<Map<Integer, Object>>>();
        List<Map<Integer, Object>> voi = new ArrayList<Map<Integer, Object>>();
        List<Map<Integer, Object>> area = new ArrayList<Map<Integer, Object>>();
        List<Map<Integer, Object>> annots = new ArrayList<Map<Integer, Object>>();
        // Scene i belongs to images[i]; missing scenes simply leave those images without VOI, area
        // or graphics items.
        List scenes = cpi == null ? new ArrayList() : cpi.getScenes();
        for (int i = 0; i < images.length; i++) {
            XpMedicalImage img = images[i];
            // Null entries are skipped entirely, including from the referenced-series list.
            if (img == null) {
                continue;
            }
            Map<Integer, Object> ref = refImage(img);
            String su = text(img, 0x0020, 0x000E);
            List<Map<Integer, Object>> l = bySeries.get(su);
            if (l == null) {
                l = new ArrayList<Map<Integer, Object>>();
                bySeries.put(su, l);
            }
            l.add(ref);
            XpImageScene sc = i < scenes.size() ? (XpImageScene) scenes.get(i) : null;
            XpImageRenderAttributes ira = sc != null ? sc.getImageRenderAttributes() : null;
            // VOI and displayed-area items are written only for images whose scene has render
            // attributes, each referencing just that image.
            if (ira != null) {
                Map<Integer, Object> v = new TreeMap<Integer, Object>(Integer::compareUnsigned);
                v.put(tag(0x0008, 0x1140), single(refImage(img)));
                v.put(tag(0x0028, 0x1050), fmt(ira.getWindowLevel()));
                v.put(tag(0x0028, 0x1051), fmt(ira.getWindowWidth()));
                voi.add(v);
                // Without pixel data the image counts as 1×1, so the bottom-right corner still
                // gets defined.
                int w = img.getPixelData() == null ? 1 : img.getPixelData().getWidth();
                int h = img.getPixelData() == null ? 1 : img.getPixelData().getHeight();
                Map<Integer, Object> a = new TreeMap<Integer, Object>(Integer::compareUnsigned);
                a.put(tag(0x0008, 0x1140), single(refImage(img)));
                int px = (int) Math.round(ira.getPanX()), py = (int) Math.round(ira.getPanY());
                // Pan shifts the displayed area's corners. For example, with pan (10, -5) on a
                // 512×512 image, the top-left corner is (-9, 6) and the bottom-right is (502,
                // 517); getCPI recovers the pan as 1 minus the top-left corner.
                a.put(tag(0x0070, 0x0052), new Integer[] { 1 - px, 1 - py });
                a.put(tag(0x0070, 0x0053), new Integer[] { w - px, h - py });
                a.put(tag(0x0070, 0x0100), "MAGNIFY");
                a.put(tag(0x0070, 0x0103), Float.valueOf((float) ira.getZoom()));
                area.add(a);
            }
            // A graphic annotation item is added when the scene has any ROIs or user annotations,
            // even if every one of them is later skipped.
            if (sc != null && (!sc.getRois().isEmpty() || !sc.getUserAnnos().isEmpty())) {
                Map<Integer, Object> g = new TreeMap<Integer, Object>(Integer::compareUnsigned);
                g.put(tag(0x0008, 0x1140), single(refImage(img)));
                g.put(tag(0x0070, 0x0002), "ROI");
                List<Map<Integer, Object>> objs = new ArrayList<Map<Integer, Object>>();
                for (Object o : sc.getRois()) {
                    GSPSGraphic gg = ((RoiActor) o).gspsDescription();
                    // ROIs without a GSPS description or without points are left out.
                    if (gg == null || gg.getPoints().length == 0) {
                        continue;
                    }
                    Point2D[] pts = gg.getPoints();
                    // Points are flattened into x, y pairs; for example, three points give six
                    // floats and a point count of 3.
                    Float[] data = new Float[pts.length * 2];
                    for (int k = 0; k < pts.length; k++) {
                        data[2 * k] = (float) pts[k].getX();
                        data[2 * k + 1] = (float) pts[k].getY();
                    }
                    Map<Integer, Object> go = new TreeMap<Integer, Object>(Integer::compareUnsigned);
                    go.put(tag(0x0070, 0x0005), "PIXEL");
                    go.put(tag(0x0070, 0x0020), Integer.valueOf(2));
                    go.put(tag(0x0070, 0x0021), Integer.valueOf(pts.length));
                    go.put(tag(0x0070, 0x0022), data);
                    go.put(tag(0x0070, 0x0023), gg.getGraphicType());
                    go.put(tag(0x0070, 0x0024), "N");
                    objs.add(go);
                }
                List<Map<Integer, Object>> texts = new ArrayList<Map<Integer, Object>>();
                for (Object o : sc.getUserAnnos()) {
                    XpUserAnnotationModel m = (XpUserAnnotationModel) o;
                    CPoint t = m.getTarget() != null ? m.getTarget() : m.getTextAnchor();
                    // Only annotations anchored in coordinate system 0 (image pixels) are written,
                    // because the output uses PIXEL units; the target is preferred over the text
                    // anchor.
                    if (t == null || t.csystem != 0) {
                        continue;
                    }
                    Map<Integer, Object> to = new TreeMap<Integer, Object>(Integer::compareUnsigned);
                    to.put(tag(0x0070, 0x0003), "PIXEL");
                    to.put(tag(0x0070, 0x0006), m.getText());
                    to.put(tag(0x0070, 0x0010), new Float[] { (float) t.x, (float) t.y });
                    // The bottom-right corner of the text box is the anchor plus the annotation's
                    // width and height.
                    to.put(tag(0x0070, 0x0011), new Float[] { (float) (t.x + m.getWidth()), (float) (t.y + m.getHeight()) });
                    to.put(tag(0x0070, 0x0012), "LEFT");
                    texts.add(to);
                }
                if (!texts.isEmpty()) {
                    g.put(tag(0x0070, 0x0008), texts);
                }
                if (!objs.isEmpty()) {
                    g.put(tag(0x0070, 0x0009), objs);
                }
                annots.add(g);
            }
        }
        // One referenced-series item per distinct series UID, holding the references of all its
        // images.
        for (Map.Entry<String, List<Map<Integer, Object>>> e : bySeries.entrySet()) {
            Map<Integer, Object> s = new TreeMap<Integer, Object>(Integer::compareUnsigned);
            s.put(tag(0x0008, 0x1140), e.getValue());
            s.put(tag(0x0020, 0x000E), e.getKey());
            series.add(s);
        }
        ds.put(tag(0x0008, 0x1115), series);
        // Optional sequences are added only when they have items, so an empty state has just the
        // referenced series.
        if (!voi.isEmpty()) {
            ds.put(tag(0x0028, 0x3110), voi);
        }
        if (!annots.isEmpty()) {
            ds.put(tag(0x0070, 0x0001), annots);
        }
        if (!area.isEmpty()) {
            ds.put(tag(0x0070, 0x005A), area);
        }
        XpImageScene first = scenes.isEmpty() ? null : (XpImageScene) scenes.get(0);
        if (first != null) {
            // Orientation and inversion are written once for the whole state, taken from the first
            // scene only.
            XpImageOrientation ior = first.getImageRenderAttributes().getImageOrientation();
            // Normalises the angle to 0..359 degrees, then rounds down to a multiple of 90. For
            // example, -90° becomes 270 and 100° becomes 90.
            int deg = ((int) Math.round(Math.toDegrees(ior.getAngle())) % 360 + 360) % 360;
            ds.put(tag(0x0070, 0x0041), ior.getFlip() ? "Y" : "N");
            ds.put(tag(0x0070, 0x0042), Integer.valueOf(deg - deg % 90));
            ds.put(tag(0x2050, 0x0020), first.getImageRenderAttributes().isVideoInverted() ? "INVERSE" : "IDENTITY");
        }
        if (overrides != null) {
            for (XpDicomElement de : overrides) {
                if (de != null && de.value != null) {
                    // Overrides replace or add elements as strings, after all computed values, so
                    // they win over them.
                    ds.put(tag(de.group, de.element), de.getStringValue());
                }
            }
        }
        // The content label, overridden or not, also becomes the series description before it is
        // normalised.
        String label = (String) ds.get(tag(0x0070, 0x0080));
        ds.put(tag(0x0008, 0x103E), label);
        // Normalises the label: upper case, with anything other than A-Z, 0-9, underscore or space
        // replaced by an underscore. For example, "my view-1" becomes "MY VIEW_1".
        ds.put(tag(0x0070, 0x0080), label.toUpperCase().replaceAll("[^A-Z0-9_ ]", "_"));
        DicomComposite dc = new DicomComposite();
        for (Map.Entry<Integer, Object> e : ds.entrySet()) {
            // Unpacks each key back into group and element; the unsigned shift keeps the group
            // non-negative.
            dc.setValue(e.getKey() >>> 16, e.getKey() & 0xffff, value(e.getValue()));
        }
        return dc.getInputStream();
    }

    /** A value for the composite: lists of items become sequences. */
    private static Object value(Object v) {
        if (!(v instanceof List)) {
            return v;
        }
        List<Map<Integer, Object>> items = (List<Map<Integer, Object>>) v;
        DicomData seq = new DicomData(new Object[0]);
        for (int i = 0; i < items.size(); i++) {
            for (Map.Entry<Integer, Object> e : items.get(i).entrySet()) {
                // Item i's elements are set at item index i of the sequence. Nested lists are
                // converted recursively, so sequences within items work too.
                seq.setValue(e.getKey() >>> 16, e.getKey() & 0xffff, i, value(e.getValue()));
            }
        }
        return seq;
    }

    private static String text(XpDicomObject src, int group, int element) {
        if (src == null) {
            return "";
        }
        XpDicomElement de = new XpDicomElement(group, element);
        src.getValue(de);
        String s = de.getStringValue();
        // Trims padding and turns an absent value into an empty string, so callers never see null.
        return s == null ? "" : s.trim();
    }

    private Map<Integer, Object> refImage(XpMedicalImage img) {
        Map<Integer, Object> r = new TreeMap<Integer, Object>(Integer::compareUnsigned);
        // An image reference holds the image's own SOP class and instance UIDs.
        r.put(tag(0x0008, 0x1150), text(img, 0x0008, 0x0016));
        r.put(tag(0x0008, 0x1155), text(img, 0x0008, 0x0018));
        return r;
    }

    private static List<Map<Integer, Object>> single(Map<Integer, Object> m) {
        List<Map<Integer, Object>> l = new ArrayList<Map<Integer, Object>>();
        l.add(m);
        return l;
    }

    private static String fmt(double v) {
        // Rounds to three decimals and drops a trailing ".0". For example, 40.0 becomes "40" and
        // 123.45678 becomes "123.457".
        String s = Double.toString(Math.round(v * 1000) / 1000.0);
        return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
    }

    private static int tag(int g, int e) {
        // Masking the element keeps a negative element value from spilling into the group bits.
        return (g << 16) | (e & 0xffff);
    }

    // ================= reading =================

    /**
     * The presentation state in the stream (a GSPS file) for the given images: scene i for
     * images[i], null for an image the state does not refer to; null when it cannot be read.
     */
    public static XpCPI getCPI(InputStream in, XpImage[] images) {
        DicomComposite ds = new DicomComposite();
        try {
            ds.read(in);
        } catch (RuntimeException e) {
            XpLog.warning("Cannot read presentation state: " + e);
            return null;
        }
        List<XpImageScene> scenes = new ArrayList<XpImageScene>();
        List<XpImageScene> all = new ArrayList<XpImageScene>();
        Map<String, List<XpImageScene>> byUid = new HashMap<String, List<XpImageScene>>();
        List<String> refd = new ArrayList<String>();
        DicomData series = seq(ds, 0, 0x0008, 0x1115);
        for (int i = 0; i < series.getNumberOfItems(); i++) {
            // Collects the UIDs referenced by every series item; an image is included only if its
            // UID is among them.
            refd.addAll(refs(series, i));
        }
        for (XpImage img : images) {
            // Images that are not DICOM objects get an empty UID, so they match only if an empty
            // UID is referenced.
            String uid = img instanceof XpDicomObject ? text((XpDicomObject) img, 0x0008, 0x0018) : "";
            XpImageScene sc = refd.contains(uid) ? new XpImageScene(img) : null;
            // scenes keeps one slot per image, null for unreferenced ones, so indexes stay aligned
            // with images.
            scenes.add(sc);
            if (sc != null) {
                all.add(sc);
                // Several images may share a UID, so each UID maps to a list of scenes.
                byUid.computeIfAbsent(uid, k -> new ArrayList<XpImageScene>()).add(sc);
            }
        }
        Object flip = ds.getValue(0x0070, 0x0041);
        float[] rot = floats(ds.getValue(0x0070, 0x0042));
        Object shape = ds.getValue(0x2050, 0x0020);
        // Flip, rotation and inversion are global, so they are applied to every referenced scene.
        for (XpImageScene sc : all) {
            XpImageRenderAttributes a = sc.getImageRenderAttributes();
            XpImageOrientation ior = a.getImageOrientation();
            if ("Y".equals(flip)) {
                ior.flipHorizontal();
            }
            if (rot.length > 0) {
                ior.setAngle(Math.toRadians(rot[0]));
            }
            a.setVideoInverted("INVERSE".equals(shape));
        }
        DicomData voi = seq(ds, 0, 0x0028, 0x3110);
        for (int i = 0; i < voi.getNumberOfItems(); i++) {
            // Missing centre or width makes the item be skipped.
            String wc = (String) voi.getValue(0x0028, 0x1050, i), ww = (String) voi.getValue(0x0028, 0x1051, i);
            if (wc == null || ww == null) {
                continue;
            }
            // Multi-valued strings are split on a backslash, and only the first value is used.
            double c = Double.parseDouble(wc.split("\\\\")[0].trim()), w = Double.parseDouble(ww.split("\\\\")[0].trim());
            for (XpImageScene sc : targets(voi, i, byUid, all)) {
                // Takes width first, then centre, matching the writer's level and width pair.
                sc.getImageRenderAttributes().setWindowing(w, c);
            }
        }
        DicomData area = seq(ds, 0, 0x0070, 0x005A);
        for (int i = 0; i < area.getNumberOfItems(); i++) {
            float[] tl = floats(area.getValue(0x0070, 0x0052, i));
            float[] mag = floats(area.getValue(0x0070, 0x0103, i));
            for (XpImageScene sc : targets(area, i, byUid, all)) {
                XpImageRenderAttributes ira = sc.getImageRenderAttributes();
                if (tl.length == 2) {
                    ira.setPan(1 - tl[0], 1 - tl[1]);
                }
                // Only a positive magnification is applied, so zero or negative values leave the
                // zoom as it is.
                if (mag.length > 0 && mag[0] > 0) {
                    ira.setZoom(mag[0]);
                }
            }
        }
        DicomData annots = seq(ds, 0, 0x0070, 0x0001);
        for (int i = 0; i < annots.getNumberOfItems(); i++) {
            DicomData objs = seq(annots, i, 0x0070, 0x0009);
            DicomData texts = seq(annots, i, 0x0070, 0x0008);
            for (XpImageScene sc : targets(annots, i, byUid, all)) {
                // ROI labels restart at 1 for each scene of each annotation item.
                int label = 0;
                for (int k = 0; k < objs.getNumberOfItems(); k++) {
                    float[] f = floats(objs.getValue(0x0070, 0x0022, k));
                    // A graphic needs at least one x, y pair.
                    if (f.length < 2) {
                        continue;
                    }
                    XpStatisticsRoi roi = roi(String.valueOf(objs.getValue(0x0070, 0x0023, k)).trim(), f);
                    roi.setRoiLabel(Integer.toString(++label));
                    sc.add(roi);
                }
                for (int k = 0; k < texts.getNumberOfItems(); k++) {
                    Object t = texts.getValue(0x0070, 0x0006, k);
                    float[] p = floats(texts.getValue(0x0070, 0x0010, k));
                    if (!(t instanceof String) || p.length < 2) {
                        continue;
                    }
                    // The text anchor is read in coordinate system 0 (image pixels); a copy of it
                    // is used as the second point.
                    CPoint anchor = new CPoint(p[0], p[1], 0, (byte) 0);
                    sc.add(new XpUserAnnotationModel((String) t, anchor, new CPoint(anchor)));
                }
            }
        }
        // The scene list includes the null slots; the CPI is given an empty Dimension.
        return new XpCPI(scenes, new Dimension());
    }

    /**
     * The ROI of a graphic object of the given type and points (x, y pairs), of the kind the ROI
     * tools draw and the writer describes: an ELLIPSE (its two axes) is an ellipse, a circle when
     * both axes are equal; a POLYLINE of two or three points a line or an angle, a closed one a
     * rectangle when it is the four corners of a box, else a polygon; others a trace.
     */
    private static XpStatisticsRoi roi(String type, float[] f) {
        Point2D[] p = new Point2D[f.length / 2];
        for (int n = 0; n < p.length; n++) {
            p[n] = new Point2D.Double(f[2 * n], f[2 * n + 1]);
        }
        // An ellipse needs exactly four points. The bounding box of its two axes gives the
        // ellipse; for example, (10,20), (30,20), (20,15), (20,25) give a 20×10 box and hence an
        // ellipse, not a circle.
        if ("ELLIPSE".equals(type) && p.length == 4) {
            Rectangle2D b = new Rectangle2D.Double(p[0].getX(), p[0].getY(), 0, 0);
            for (Point2D q : p) {
                b.add(q);
            }
            Ellipse2D e = new Ellipse2D.Double(b.getX(), b.getY(), b.getWidth(), b.getHeight());
            return b.getWidth() == b.getHeight() ? new CvRectangularRoi.Circle(e) : new CvRectangularRoi.Ellipse(e);
        }
        if ("POLYLINE".equals(type)) {
            // A polyline counts as closed when it has more than three points and its last point
            // repeats the first.
            boolean closed = p.length > 3 && p[0].equals(p[p.length - 1]);
            // Five points tracing an axis-aligned box, such as (0,0), (10,0), (10,5), (0,5),
            // (0,0), become a rectangle spanning p[0] to p[2].
            if (closed && p.length == 5 && p[0].getX() == p[3].getX() && p[1].getX() == p[2].getX()
                    && p[0].getY() == p[1].getY() && p[2].getY() == p[3].getY()) {
                Rectangle2D b = new Rectangle2D.Double(p[0].getX(), p[0].getY(), 0, 0);
                b.add(p[2]);
                return new CvRectangularRoi.Rectangle(b);
            }
            if (closed || p.length == 2 || p.length == 3) {
                // For closed polygons, the repeated last point is dropped before building.
                CvPolygonRoi roi = new CvPolygonRoi(closed ? Arrays.copyOf(p, p.length - 1) : p);
                roi.setClosed(closed);
                return roi;
            }
        }
        // Everything else becomes a free-hand trace: it starts at the first pair and adds the
        // remaining points in order. This includes ellipses without four points and open polylines
        // of four or more points.
        XpFreeHandRoi roi = new CvFreeHandRoi(f[0], f[1]);
        for (int n = 1; n < p.length; n++) {
            roi.addPoint(p[n]);
        }
        return roi;
    }

    /** The sequence element of item i of data (an empty sequence when there is none). */
    private static DicomData seq(DicomData data, int i, int group, int element) {
        Object o = data.getValue(group, element, i);
        // An absent or non-sequence value yields an empty sequence, so callers can loop without
        // null checks.
        return o instanceof DicomData ? (DicomData) o : new DicomData(new Object[0]);
    }

    /** The numbers of a value (one number or several). */
    private static float[] floats(Object v) {
        // A single Number becomes a one-element array, and anything else becomes empty. Callers
        // check the length before using values.
        Object[] a = v instanceof Object[] ? (Object[]) v : (v instanceof Number ? new Object[] { v } : new Object[0]);
        float[] f = new float[a.length];
        for (int i = 0; i < a.length; i++) {
            f[i] = ((Number) a[i]).floatValue();
        }
        return f;
    }

    /** Referenced SOP instance UIDs of item i's Referenced Image Sequence. */
    private static List<String> refs(DicomData seq, int i) {
        List<String> l = new ArrayList<String>();
        DicomData r = seq(seq, i, 0x0008, 0x1140);
        for (int k = 0; k < r.getNumberOfItems(); k++) {
            Object u = r.getValue(0x0008, 0x1155, k);
            // Non-string UIDs are ignored.
            if (u instanceof String) {
                l.add((String) u);
            }
        }
        return l;
    }

    /** The scenes item i applies to: those of its referenced images, all when it names none. */
    private static List<XpImageScene> targets(DicomData seq, int i, Map<String, List<XpImageScene>> byUid,
                                              List<XpImageScene> all) {
        List<String> r = refs(seq, i);
        if (r.isEmpty()) {
            // An item with no image references applies to every referenced scene.
            return all;
        }
        List<XpImageScene> l = new ArrayList<XpImageScene>();
        for (String u : r) {
            // References to images not among the given ones are ignored, so the item may affect no
            // scene at all.
            if (byUid.containsKey(u)) {
                l.addAll(byUid.get(u));
            }
        }
        return l;
    }
}
