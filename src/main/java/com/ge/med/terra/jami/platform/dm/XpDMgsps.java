package com.ge.med.terra.jami.platform.dm;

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

import java.awt.Dimension;
import java.awt.geom.Point2D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Grayscale softcopy presentation states (DICOM Part 10, explicit VR little endian): writes the
 * display state of a series (window, zoom and pan as displayed area, rotation and flip,
 * inversion, graphics and texts) and reads one back as an {@link XpCPI} (scene i for the i-th
 * referenced image).
 */
public class XpDMgsps {

    private static final String GSPS_CLASS = "1.2.840.10008.5.1.4.1.1.11.1";
    private static final String EXPLICIT_LE = "1.2.840.10008.1.2.1";
    private static final String IMPLICIT_LE = "1.2.840.10008.1.2";
    private static final String UID_ROOT = "1.2.826.0.1.3680043.9.7433.";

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

    /** The presentation state as a DICOM file; overrides replace or add header elements. */
    public InputStream getGSPS(XpDicomElement[] overrides) {
        return new ByteArrayInputStream(toBytes(overrides));
    }

    private static String uid() {
        return UID_ROOT + System.currentTimeMillis() + "." + (long) (Math.random() * 1e9);
    }

    private String text(XpDicomObject src, int group, int element) {
        if (src == null) {
            return "";
        }
        XpDicomElement de = new XpDicomElement(group, element);
        src.getValue(de);
        String s = de.getStringValue();
        return s == null ? "" : s.trim();
    }

    byte[] toBytes(XpDicomElement[] overrides) {
        XpDicomObject src = header != null ? header : (images.length > 0 ? images[0] : null);
        String sop = uid();
        Map<Integer, Object> ds = new TreeMap<Integer, Object>(Integer::compareUnsigned);
        String now = new SimpleDateFormat("yyyyMMdd").format(new Date());
        String time = new SimpleDateFormat("HHmmss").format(new Date());
        ds.put(tag(0x0008, 0x0016), GSPS_CLASS);
        ds.put(tag(0x0008, 0x0018), sop);
        ds.put(tag(0x0008, 0x0020), text(src, 0x0008, 0x0020));
        ds.put(tag(0x0008, 0x0060), "PR");
        ds.put(tag(0x0010, 0x0010), text(src, 0x0010, 0x0010));
        ds.put(tag(0x0010, 0x0020), text(src, 0x0010, 0x0020));
        ds.put(tag(0x0020, 0x000D), text(src, 0x0020, 0x000D));
        ds.put(tag(0x0020, 0x000E), uid());
        ds.put(tag(0x0020, 0x0011), "1");
        ds.put(tag(0x0020, 0x0013), "1");
        ds.put(tag(0x0070, 0x0080), "SAVED_STATE");
        ds.put(tag(0x0070, 0x0081), "Saved display state");
        ds.put(tag(0x0070, 0x0082), now);
        ds.put(tag(0x0070, 0x0083), time);

        List<Map<Integer, Object>> series = new ArrayList<Map<Integer, Object>>();
        Map<String, List<Map<Integer, Object>>> bySeries = new LinkedHashMap<String, List<Map<Integer, Object>>>();
        List<Map<Integer, Object>> voi = new ArrayList<Map<Integer, Object>>();
        List<Map<Integer, Object>> area = new ArrayList<Map<Integer, Object>>();
        List<Map<Integer, Object>> annots = new ArrayList<Map<Integer, Object>>();
        List scenes = cpi == null ? new ArrayList() : cpi.getScenes();
        for (int i = 0; i < images.length; i++) {
            XpMedicalImage img = images[i];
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
            if (ira != null) {
                Map<Integer, Object> v = new TreeMap<Integer, Object>(Integer::compareUnsigned);
                v.put(tag(0x0008, 0x1140), single(refImage(img)));
                v.put(tag(0x0028, 0x1050), fmt(ira.getWindowLevel()));
                v.put(tag(0x0028, 0x1051), fmt(ira.getWindowWidth()));
                voi.add(v);
                int w = img.getPixelData() == null ? 1 : img.getPixelData().getWidth();
                int h = img.getPixelData() == null ? 1 : img.getPixelData().getHeight();
                Map<Integer, Object> a = new TreeMap<Integer, Object>(Integer::compareUnsigned);
                a.put(tag(0x0008, 0x1140), single(refImage(img)));
                int px = (int) Math.round(ira.getPanX()), py = (int) Math.round(ira.getPanY());
                a.put(tag(0x0070, 0x0052), new int[] { 1 - px, 1 - py });
                a.put(tag(0x0070, 0x0053), new int[] { w - px, h - py });
                a.put(tag(0x0070, 0x0100), "MAGNIFY");
                a.put(tag(0x0070, 0x0103), new float[] { (float) ira.getZoom() });
                area.add(a);
            }
            if (sc != null && (!sc.getRois().isEmpty() || !sc.getUserAnnos().isEmpty())) {
                Map<Integer, Object> g = new TreeMap<Integer, Object>(Integer::compareUnsigned);
                g.put(tag(0x0008, 0x1140), single(refImage(img)));
                g.put(tag(0x0070, 0x0002), "ROI");
                List<Map<Integer, Object>> objs = new ArrayList<Map<Integer, Object>>();
                for (Object o : sc.getRois()) {
                    GSPSGraphic gg = ((RoiActor) o).gspsDescription();
                    if (gg == null || gg.getPoints().length == 0) {
                        continue;
                    }
                    Point2D[] pts = gg.getPoints();
                    float[] data = new float[pts.length * 2];
                    for (int k = 0; k < pts.length; k++) {
                        data[2 * k] = (float) pts[k].getX();
                        data[2 * k + 1] = (float) pts[k].getY();
                    }
                    Map<Integer, Object> go = new TreeMap<Integer, Object>(Integer::compareUnsigned);
                    go.put(tag(0x0070, 0x0005), "PIXEL");
                    go.put(tag(0x0070, 0x0020), new short[] { 2 });
                    go.put(tag(0x0070, 0x0021), new short[] { (short) pts.length });
                    go.put(tag(0x0070, 0x0022), data);
                    go.put(tag(0x0070, 0x0023), gg.getGraphicType());
                    go.put(tag(0x0070, 0x0024), "N");
                    objs.add(go);
                }
                List<Map<Integer, Object>> texts = new ArrayList<Map<Integer, Object>>();
                for (Object o : sc.getUserAnnos()) {
                    XpUserAnnotationModel m = (XpUserAnnotationModel) o;
                    CPoint t = m.getTarget() != null ? m.getTarget() : m.getTextAnchor();
                    if (t == null || t.csystem != 0) {
                        continue;
                    }
                    Map<Integer, Object> to = new TreeMap<Integer, Object>(Integer::compareUnsigned);
                    to.put(tag(0x0070, 0x0003), "PIXEL");
                    to.put(tag(0x0070, 0x0006), m.getText());
                    to.put(tag(0x0070, 0x0010), new float[] { (float) t.x, (float) t.y });
                    to.put(tag(0x0070, 0x0011), new float[] { (float) (t.x + m.getWidth()), (float) (t.y + m.getHeight()) });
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
        for (Map.Entry<String, List<Map<Integer, Object>>> e : bySeries.entrySet()) {
            Map<Integer, Object> s = new TreeMap<Integer, Object>(Integer::compareUnsigned);
            s.put(tag(0x0008, 0x1140), e.getValue());
            s.put(tag(0x0020, 0x000E), e.getKey());
            series.add(s);
        }
        ds.put(tag(0x0008, 0x1115), series);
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
            XpImageOrientation ior = first.getImageRenderAttributes().getImageOrientation();
            int deg = ((int) Math.round(Math.toDegrees(ior.getAngle())) % 360 + 360) % 360;
            ds.put(tag(0x0070, 0x0041), ior.getFlip() ? "Y" : "N");
            ds.put(tag(0x0070, 0x0042), new short[] { (short) (deg - deg % 90) });
            ds.put(tag(0x2050, 0x0020), first.getImageRenderAttributes().isVideoInverted() ? "INVERSE" : "IDENTITY");
        }
        if (overrides != null) {
            for (XpDicomElement de : overrides) {
                if (de != null && de.value != null) {
                    ds.put(tag(de.group, de.element), de.getStringValue());
                }
            }
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        writeDataset(body, ds);
        Map<Integer, Object> meta = new TreeMap<Integer, Object>(Integer::compareUnsigned);
        meta.put(tag(0x0002, 0x0001), new byte[] { 0, 1 });
        meta.put(tag(0x0002, 0x0002), GSPS_CLASS);
        meta.put(tag(0x0002, 0x0003), sop);
        meta.put(tag(0x0002, 0x0010), EXPLICIT_LE);
        meta.put(tag(0x0002, 0x0012), UID_ROOT + "1");
        ByteArrayOutputStream mb = new ByteArrayOutputStream();
        writeDataset(mb, meta);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[128], 0, 128);
        out.write("DICM".getBytes(StandardCharsets.US_ASCII), 0, 4);
        writeElement(out, tag(0x0002, 0x0000), new int[] { mb.size() });
        out.write(mb.toByteArray(), 0, mb.size());
        out.write(body.toByteArray(), 0, body.size());
        return out.toByteArray();
    }

    private Map<Integer, Object> refImage(XpMedicalImage img) {
        Map<Integer, Object> r = new TreeMap<Integer, Object>(Integer::compareUnsigned);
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
        String s = Double.toString(Math.round(v * 1000) / 1000.0);
        return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
    }

    private static int tag(int g, int e) {
        return (g << 16) | (e & 0xffff);
    }

    /** VR of the elements written or read (explicit VR). */
    static String vr(int tag, Object v) {
        if (v instanceof List) {
            return "SQ";
        }
        if (v instanceof float[]) {
            return "FL";
        }
        if (v instanceof short[]) {
            return "US";
        }
        if (v instanceof byte[]) {
            return "OB";
        }
        if (v instanceof int[]) {
            return (tag & 0xffff) == 0 ? "UL" : "SL";
        }
        switch (tag) {
            case 0x00020002: case 0x00020003: case 0x00020010: case 0x00020012:
            case 0x00080016: case 0x00080018: case 0x00081150: case 0x00081155:
            case 0x0020000D: case 0x0020000E:
                return "UI";
            case 0x00080020: case 0x00700082:
                return "DA";
            case 0x00700083:
                return "TM";
            case 0x00100010:
                return "PN";
            case 0x00200011: case 0x00200013:
                return "IS";
            case 0x00281050: case 0x00281051:
                return "DS";
            case 0x00700006:
                return "ST";
            case 0x00080060: case 0x00700080: case 0x00700003: case 0x00700005: case 0x00700012:
            case 0x00700023: case 0x00700024: case 0x00700041: case 0x00700100: case 0x20500020:
                return "CS";
            default:
                return "LO";
        }
    }

    private static void writeDataset(ByteArrayOutputStream out, Map<Integer, Object> ds) {
        for (Map.Entry<Integer, Object> e : ds.entrySet()) {
            writeElement(out, e.getKey(), e.getValue());
        }
    }

    private static void writeElement(ByteArrayOutputStream out, int tag, Object v) {
        String vr = vr(tag, v);
        byte[] val;
        if (v instanceof List) {
            ByteArrayOutputStream sq = new ByteArrayOutputStream();
            for (Object item : (List) v) {
                ByteArrayOutputStream ib = new ByteArrayOutputStream();
                writeDataset(ib, (Map<Integer, Object>) item);
                putTag(sq, 0xFFFEE000);
                put32(sq, ib.size());
                sq.write(ib.toByteArray(), 0, ib.size());
            }
            val = sq.toByteArray();
        } else if (v instanceof float[]) {
            float[] f = (float[]) v;
            ByteBuffer bb = ByteBuffer.allocate(f.length * 4).order(ByteOrder.LITTLE_ENDIAN);
            for (float x : f) {
                bb.putFloat(x);
            }
            val = bb.array();
        } else if (v instanceof short[]) {
            short[] f = (short[]) v;
            ByteBuffer bb = ByteBuffer.allocate(f.length * 2).order(ByteOrder.LITTLE_ENDIAN);
            for (short x : f) {
                bb.putShort(x);
            }
            val = bb.array();
        } else if (v instanceof int[]) {
            int[] f = (int[]) v;
            ByteBuffer bb = ByteBuffer.allocate(f.length * 4).order(ByteOrder.LITTLE_ENDIAN);
            for (int x : f) {
                bb.putInt(x);
            }
            val = bb.array();
        } else if (v instanceof byte[]) {
            val = (byte[]) v;
        } else {
            String s = v == null ? "" : v.toString();
            byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
            if (b.length % 2 != 0) {
                byte[] p = new byte[b.length + 1];
                System.arraycopy(b, 0, p, 0, b.length);
                p[b.length] = (byte) ("UI".equals(vr) ? 0 : ' ');
                b = p;
            }
            val = b;
        }
        putTag(out, tag);
        out.write(vr.charAt(0));
        out.write(vr.charAt(1));
        if ("SQ".equals(vr) || "OB".equals(vr) || "UT".equals(vr) || "UN".equals(vr)) {
            put16(out, 0);
            put32(out, val.length);
        } else {
            put16(out, val.length);
        }
        out.write(val, 0, val.length);
    }

    private static void putTag(ByteArrayOutputStream out, int tag) {
        put16(out, tag >>> 16);
        put16(out, tag & 0xffff);
    }

    private static void put16(ByteArrayOutputStream out, int v) {
        out.write(v & 0xff);
        out.write((v >>> 8) & 0xff);
    }

    private static void put32(ByteArrayOutputStream out, int v) {
        put16(out, v & 0xffff);
        put16(out, v >>> 16);
    }

    // ================= reading =================

    /** The presentation state in the stream (a GSPS file), or null when it cannot be read. */
    public static XpCPI getCPI(InputStream in) {
        try {
            byte[] all = readAll(in);
            Map<Integer, Object> ds = parse(all);
            return toCPI(ds);
        } catch (Exception e) {
            XpLog.warning("Cannot read presentation state: " + e);
            return null;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            b.write(buf, 0, n);
        }
        return b.toByteArray();
    }

    /** Parses a Part 10 file (or a bare explicit VR dataset) into tag -> value. */
    static Map<Integer, Object> parse(byte[] b) {
        ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        int pos = 0;
        boolean explicit = true;
        if (b.length > 132 && b[128] == 'D' && b[129] == 'I' && b[130] == 'C' && b[131] == 'M') {
            pos = 132;
            Map<Integer, Object> meta = new LinkedHashMap<Integer, Object>();
            while (pos < b.length && (bb.getShort(pos) & 0xffff) == 0x0002) {
                pos = readElement(bb, pos, true, meta);
            }
            Object ts = meta.get(tag(0x0002, 0x0010));
            explicit = ts == null || !IMPLICIT_LE.equals(((String) ts).trim());
        }
        Map<Integer, Object> ds = new LinkedHashMap<Integer, Object>();
        readItems(bb, pos, b.length, explicit, ds);
        return ds;
    }

    private static void readItems(ByteBuffer bb, int pos, int end, boolean explicit, Map<Integer, Object> ds) {
        while (pos + 8 <= end) {
            int g = bb.getShort(pos) & 0xffff;
            if (g == 0xFFFE) {
                return;
            }
            pos = readElement(bb, pos, explicit, ds);
        }
    }

    private static final java.util.Set<Integer> SQ_TAGS = new java.util.HashSet<Integer>(java.util.Arrays.asList(
            0x00081115, 0x00081140, 0x00283110, 0x00700001, 0x00700008, 0x00700009, 0x0070005A, 0x00700060));

    private static int readElement(ByteBuffer bb, int pos, boolean explicit, Map<Integer, Object> out) {
        int tag = ((bb.getShort(pos) & 0xffff) << 16) | (bb.getShort(pos + 2) & 0xffff);
        pos += 4;
        String vr;
        long len;
        boolean metaGroup = (tag >>> 16) == 0x0002;
        if (explicit || metaGroup) {
            vr = "" + (char) bb.get(pos) + (char) bb.get(pos + 1);
            pos += 2;
            if ("OB OW OF SQ UT UN UC UR OD OL OV SV UV".contains(vr)) {
                pos += 2;
                len = bb.getInt(pos) & 0xffffffffL;
                pos += 4;
            } else {
                len = bb.getShort(pos) & 0xffff;
                pos += 2;
            }
        } else {
            len = bb.getInt(pos) & 0xffffffffL;
            pos += 4;
            vr = SQ_TAGS.contains(tag) ? "SQ" : (tag == 0x00700022 || tag == 0x00700010 || tag == 0x00700011
                    || tag == 0x00700103 ? "FL" : (tag == 0x00700052 || tag == 0x00700053 ? "SL"
                    : (tag == 0x00700020 || tag == 0x00700021 || tag == 0x00700042 ? "US" : "LO")));
        }
        if ("SQ".equals(vr)) {
            List<Map<Integer, Object>> items = new ArrayList<Map<Integer, Object>>();
            long end = (len == 0xffffffffL) ? Long.MAX_VALUE : pos + len;
            while (pos + 8 <= bb.limit() && pos < end) {
                int it = ((bb.getShort(pos) & 0xffff) << 16) | (bb.getShort(pos + 2) & 0xffff);
                long ilen = bb.getInt(pos + 4) & 0xffffffffL;
                pos += 8;
                if (it == 0xFFFEE0DD) {
                    break;
                }
                if (it != 0xFFFEE000) {
                    continue;
                }
                Map<Integer, Object> item = new LinkedHashMap<Integer, Object>();
                if (ilen == 0xffffffffL) {
                    while (pos + 8 <= bb.limit()) {
                        int t = ((bb.getShort(pos) & 0xffff) << 16) | (bb.getShort(pos + 2) & 0xffff);
                        if (t == 0xFFFEE00D) {
                            pos += 8;
                            break;
                        }
                        pos = readElement(bb, pos, explicit, item);
                    }
                } else {
                    int iend = (int) (pos + ilen);
                    while (pos < iend) {
                        pos = readElement(bb, pos, explicit, item);
                    }
                }
                items.add(item);
            }
            out.put(tag, items);
            return pos;
        }
        int n = (int) len;
        byte[] val = new byte[Math.max(0, Math.min(n, bb.limit() - pos))];
        for (int i = 0; i < val.length; i++) {
            val[i] = bb.get(pos + i);
        }
        out.put(tag, decode(vr, val));
        return pos + n;
    }

    private static Object decode(String vr, byte[] v) {
        ByteBuffer b = ByteBuffer.wrap(v).order(ByteOrder.LITTLE_ENDIAN);
        switch (vr) {
            case "FL": {
                float[] f = new float[v.length / 4];
                for (int i = 0; i < f.length; i++) {
                    f[i] = b.getFloat(i * 4);
                }
                return f;
            }
            case "US": case "SS": {
                short[] s = new short[v.length / 2];
                for (int i = 0; i < s.length; i++) {
                    s[i] = b.getShort(i * 2);
                }
                return s;
            }
            case "SL": case "UL": {
                int[] s = new int[v.length / 4];
                for (int i = 0; i < s.length; i++) {
                    s[i] = b.getInt(i * 4);
                }
                return s;
            }
            case "OB": case "OW": case "UN":
                return v;
            default:
                return new String(v, StandardCharsets.ISO_8859_1).replace("\0", "").trim();
        }
    }

    private static List<Map<Integer, Object>> seq(Map<Integer, Object> m, int tag) {
        Object o = m.get(tag);
        return o instanceof List ? (List<Map<Integer, Object>>) o : new ArrayList<Map<Integer, Object>>();
    }

    private static String str(Map<Integer, Object> m, int tag) {
        Object o = m.get(tag);
        return o instanceof String ? (String) o : null;
    }

    /** Referenced SOP instance UIDs of an item's Referenced Image Sequence (none: all images). */
    private static List<String> refs(Map<Integer, Object> item) {
        List<String> l = new ArrayList<String>();
        for (Map<Integer, Object> r : seq(item, tag(0x0008, 0x1140))) {
            String u = str(r, tag(0x0008, 0x1155));
            if (u != null) {
                l.add(u);
            }
        }
        return l;
    }

    private static XpCPI toCPI(Map<Integer, Object> ds) {
        List<String> order = new ArrayList<String>();
        for (Map<Integer, Object> s : seq(ds, tag(0x0008, 0x1115))) {
            order.addAll(refs(s));
        }
        List<XpImageScene> scenes = new ArrayList<XpImageScene>();
        Map<String, XpImageScene> byUid = new LinkedHashMap<String, XpImageScene>();
        for (String u : order) {
            XpImageScene sc = new XpImageScene();
            scenes.add(sc);
            byUid.put(u, sc);
        }
        String flip = str(ds, tag(0x0070, 0x0041));
        Object rot = ds.get(tag(0x0070, 0x0042));
        String shape = str(ds, tag(0x2050, 0x0020));
        for (XpImageScene sc : scenes) {
            XpImageRenderAttributes a = sc.getImageRenderAttributes();
            XpImageOrientation ior = a.getImageOrientation();
            if ("Y".equalsIgnoreCase(flip)) {
                ior.flipHorizontal();
            }
            if (rot instanceof short[] && ((short[]) rot).length > 0) {
                ior.setAngle(Math.toRadians(((short[]) rot)[0]));
            }
            a.setVideoInverted("INVERSE".equalsIgnoreCase(shape));
        }
        for (Map<Integer, Object> v : seq(ds, tag(0x0028, 0x3110))) {
            String wc = str(v, tag(0x0028, 0x1050)), ww = str(v, tag(0x0028, 0x1051));
            if (wc == null || ww == null) {
                continue;
            }
            double c = Double.parseDouble(wc.split("\\\\")[0].trim()), w = Double.parseDouble(ww.split("\\\\")[0].trim());
            for (XpImageScene sc : targets(v, byUid, scenes)) {
                sc.getImageRenderAttributes().setWindowing(w, c);
            }
        }
        for (Map<Integer, Object> a : seq(ds, tag(0x0070, 0x005A))) {
            Object tl = a.get(tag(0x0070, 0x0052));
            Object mag = a.get(tag(0x0070, 0x0103));
            for (XpImageScene sc : targets(a, byUid, scenes)) {
                XpImageRenderAttributes ira = sc.getImageRenderAttributes();
                if (tl instanceof int[] && ((int[]) tl).length == 2) {
                    ira.setPan(1 - ((int[]) tl)[0], 1 - ((int[]) tl)[1]);
                }
                if (mag instanceof float[] && ((float[]) mag).length > 0 && ((float[]) mag)[0] > 0) {
                    ira.setZoom(((float[]) mag)[0]);
                }
            }
        }
        for (Map<Integer, Object> g : seq(ds, tag(0x0070, 0x0001))) {
            for (XpImageScene sc : targets(g, byUid, scenes)) {
                for (Map<Integer, Object> go : seq(g, tag(0x0070, 0x0009))) {
                    Object d = go.get(tag(0x0070, 0x0022));
                    if (!(d instanceof float[]) || ((float[]) d).length < 2) {
                        continue;
                    }
                    float[] f = (float[]) d;
                    XpFreeHandRoi roi = new XpFreeHandRoi(f[0], f[1]);
                    for (int k = 2; k + 1 < f.length; k += 2) {
                        roi.addPoint(new Point2D.Double(f[k], f[k + 1]));
                    }
                    sc.add(roi);
                }
                for (Map<Integer, Object> to : seq(g, tag(0x0070, 0x0008))) {
                    String t = str(to, tag(0x0070, 0x0006));
                    Object tl = to.get(tag(0x0070, 0x0010));
                    if (t == null || !(tl instanceof float[])) {
                        continue;
                    }
                    float[] p = (float[]) tl;
                    CPoint anchor = new CPoint(p[0], p[1], 0, (byte) 0);
                    sc.add(new XpUserAnnotationModel(t, anchor, new CPoint(anchor)));
                }
            }
        }
        return new XpCPI(scenes, new Dimension());
    }

    private static List<XpImageScene> targets(Map<Integer, Object> item, Map<String, XpImageScene> byUid,
                                              List<XpImageScene> all) {
        List<String> r = refs(item);
        if (r.isEmpty()) {
            return all;
        }
        List<XpImageScene> l = new ArrayList<XpImageScene>();
        for (String u : r) {
            if (byUid.containsKey(u)) {
                l.add(byUid.get(u));
            }
        }
        return l;
    }
}
