package com.ge.med.cse.cvf.j3d.vav;

import com.ge.med.cse.cvf.util.CvPropertiesManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * A batch protocol: how a batch series is made (model, view, number of views, field of view,
 * spacing, thickness, rotation, render mode). Protocols are kept as properties files with the
 * ending ".flm" (as CvUtils.parseBatchProtocolFiles reads them) in the folder named by the system property VVBatchProtcolDir, one subfolder per
 * anatomy; a protocol is named by its path below that folder without the ending.
 */
public class VVBatchProtocol {

    /** Ending of protocol files. */
    public static final String EXTENSION = ".flm";

    /** Series description of the batch. */
    public String name = "";
    /** The view the batch starts from: Axial, Coronal, Sagittal, 3D (or empty). */
    public String viewName = "";
    /** The batch model: Oblique, fan or Rotation. */
    public String model = "Oblique";
    /** Degrees between views; negative turns the other way. */
    public double rotation = 0.0;
    public int numberOfViews = 1;
    /** Field of view in cm. */
    public double fieldOfView = 0.0;
    /** Spacing between images in mm. */
    public double spacing = 0.0;
    /** Slab thickness, in voxels when voxelSize is set, else mm. */
    public double thickness = 0.0;
    /** Centre on the reference display, as fractions of its size. */
    public double centerX = 0.5;
    public double centerY = 0.5;
    /** In-plane direction on the reference display. */
    public double vectorX = 0.0;
    public double vectorY = -1.0;
    public double voxelSize = 1.0;
    /** max_voxel, min_voxel, average or a render style name. */
    public String renderMode = "average";
    /** On or Off. */
    public String autoFilming = "Off";
    /** up, down, left or right. */
    public String rotateDirection = "right";

    /** The protocol folder, or null when none is set. */
    public static File getProtocolDir() {
        // The folder is read from the system property under exactly this name, on every call.
        String dir = System.getProperty("VVBatchProtcolDir");
        return (dir == null) ? null : new File(dir);
    }

    /**
     * The rendering quality of batch images: 2 is the high quality (cubic and major-axis styles),
     * anything else the normal one. Read from vav.renderingQuality, default 1.
     */
    public static int defaultRenderingQuality() {
        try {
            // A value that isn't a number gives 1. There is no range check, so only exactly 2
            // selects high quality.
            return Integer.parseInt(CvPropertiesManager.getProperty("vav.renderingQuality", "1").trim());
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    /** A protocol with the default values. */
    public static VVBatchProtocol createDefaultProtocol() {
        return new VVBatchProtocol();
    }

    /** The render style of the render mode. */
    public String getT3DRenderStyle() {
        boolean hq = defaultRenderingQuality() == 2;
        // Null, empty or "average" in any letter case all mean average.
        if (renderMode == null || renderMode.length() == 0 || "average".equalsIgnoreCase(renderMode)) {
            return hq ? "MAJOR_AXIS_AVERAGE" : "AVERAGE";
        }
        if ("max_voxel".equalsIgnoreCase(renderMode)) {
            return hq ? "MAJOR_AXIS_MIP" : "MIP";
        }
        if ("min_voxel".equalsIgnoreCase(renderMode)) {
            return hq ? "MAJOR_AXIS_MINIP" : "MINIP";
        }
        // Any other mode is passed on unchanged as a render style name.
        return renderMode;
    }

    private static File fileOf(String protocolName) {
        // The ending is added only when it is missing, so "Head/Brain" and "Head/Brain.flm" name
        // the same file.
        String n = protocolName.endsWith(EXTENSION) ? protocolName : protocolName + EXTENSION;
        File f = new File(n);
        // Absolute names, or any name when no folder is set, are used as given, relative to the
        // working directory.
        if (f.isAbsolute() || getProtocolDir() == null) {
            return f;
        }
        return new File(getProtocolDir(), n);
    }

    /** Reads the named protocol (its path below the protocol folder, or a file path). */
    public static VVBatchProtocol getBatchProtocol(String protocolName) throws FileNotFoundException, IOException {
        if (protocolName == null) {
            // A null name fails like a missing file, so callers handle one exception type.
            throw new FileNotFoundException("no protocol name");
        }
        Properties p = new Properties();
        InputStream in = new FileInputStream(fileOf(protocolName));
        try {
            p.load(in);
        } finally {
            in.close();
        }
        VVBatchProtocol v = new VVBatchProtocol();
        // Keys missing from the file keep the defaults, so a partial file still loads.
        v.name = p.getProperty("name", v.name);
        v.viewName = p.getProperty("viewName", v.viewName);
        v.model = p.getProperty("model", v.model);
        v.rotation = num(p, "rotation", v.rotation);
        // The number is read as a double and truncated, so "12.7" gives 12.
        v.numberOfViews = (int) num(p, "numberOfViews", v.numberOfViews);
        v.fieldOfView = num(p, "fieldOfView", v.fieldOfView);
        v.spacing = num(p, "spacing", v.spacing);
        v.thickness = num(p, "thickness", v.thickness);
        v.centerX = num(p, "centerX", v.centerX);
        v.centerY = num(p, "centerY", v.centerY);
        v.vectorX = num(p, "vectorX", v.vectorX);
        v.vectorY = num(p, "vectorY", v.vectorY);
        v.voxelSize = num(p, "voxelSize", v.voxelSize);
        v.renderMode = p.getProperty("renderMode", v.renderMode);
        v.autoFilming = p.getProperty("autoFilming", v.autoFilming);
        v.rotateDirection = p.getProperty("rotateDirection", v.rotateDirection);
        return v;
    }

    /**
     * A missing or unparsable value gives the default. Values are not range-checked.
     */
    private static double num(Properties p, String key, double def) {
        String s = p.getProperty(key);
        if (s == null) {
            return def;
        }
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** Writes this protocol under the given name (path below the protocol folder). */
    public void saveBatchProtocol(String protocolName) throws IOException {
        File f = fileOf(protocolName);
        // A missing anatomy subfolder is created, and failing to create it ends the save with an
        // IOException.
        if (f.getParentFile() != null && !f.getParentFile().exists() && !f.getParentFile().mkdirs()) {
            throw new IOException("Cannot create " + f.getParentFile());
        }
        Properties p = new Properties();
        // String.valueOf keeps a null field from failing the save, but such a field is written,
        // and read back, as the text "null".
        p.setProperty("name", String.valueOf(name));
        p.setProperty("viewName", String.valueOf(viewName));
        p.setProperty("model", String.valueOf(model));
        p.setProperty("rotation", Double.toString(rotation));
        p.setProperty("numberOfViews", Integer.toString(numberOfViews));
        p.setProperty("fieldOfView", Double.toString(fieldOfView));
        p.setProperty("spacing", Double.toString(spacing));
        p.setProperty("thickness", Double.toString(thickness));
        p.setProperty("centerX", Double.toString(centerX));
        p.setProperty("centerY", Double.toString(centerY));
        p.setProperty("vectorX", Double.toString(vectorX));
        p.setProperty("vectorY", Double.toString(vectorY));
        p.setProperty("voxelSize", Double.toString(voxelSize));
        p.setProperty("renderMode", String.valueOf(renderMode));
        p.setProperty("autoFilming", String.valueOf(autoFilming));
        p.setProperty("rotateDirection", String.valueOf(rotateDirection));
        // An existing protocol of this name is overwritten.
        OutputStream out = new FileOutputStream(f);
        try {
            p.store(out, "batch protocol");
        } finally {
            out.close();
        }
    }

    /**
     * The names of all protocols in the protocol folder and its anatomy subfolders, sorted; empty
     * when no folder is set.
     */
    public static String[] getBatchProtocolFileList() {
        File dir = getProtocolDir();
        List<String> names = new ArrayList<String>();
        if (dir != null && dir.isDirectory()) {
            collect(dir, "", names);
        }
        // The sort uses String order, so capitals come before lower-case letters.
        Collections.sort(names);
        return names.toArray(new String[names.size()]);
    }

    private static void collect(File dir, String prefix, List<String> names) {
        File[] files = dir.listFiles();
        // An unreadable folder adds no names instead of failing.
        if (files == null) {
            return;
        }
        for (File f : files) {
            // Hidden entries are skipped.
            if (f.getName().startsWith(".")) {
                continue;
            }
            if (f.isDirectory()) {
                // Only one level of anatomy subfolders is searched, so deeper files are never
                // listed.
                if (prefix.length() == 0) {
                    collect(f, f.getName() + File.separator, names);
                }
            } else if (f.getName().endsWith(EXTENSION)) {
                // "Brain.flm" in the folder "Head" is listed as "Head" + separator + "Brain", a
                // name fileOf turns back into the same file.
                names.add(prefix + f.getName().substring(0, f.getName().length() - EXTENSION.length()));
            }
        }
    }

    public String toString() {
        // A protocol without a name shows its model.
        return (name == null || name.length() == 0) ? String.valueOf(model) : name;
    }
}
