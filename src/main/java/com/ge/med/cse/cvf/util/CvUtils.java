package com.ge.med.cse.cvf.util;

import com.ge.med.cse.cvf.annotation.XpApdAnnotationGenerator;
import com.ge.med.cse.cvf.base.ROIUtils;
import com.ge.med.cse.cvf.comparators.CVDefaultExamComparator;
import com.ge.med.cse.cvf.comparators.DefaultImComparator;
import com.ge.med.cse.cvf.comparators.DoubleComparator;
import com.ge.med.cse.cvf.comparators.NumberComparator;
import com.ge.med.cse.cvf.comparators.SeriesNumberComparator;
import com.ge.med.cse.cvf.cpanels.XPDisplayPrefsUtils;
import com.ge.med.cse.cvf.crossref.XpReferenceVpContentPane;
import com.ge.med.cse.cvf.idc.DisplayModeCapable;
import com.ge.med.cse.cvf.idc.XjVolumeCapable;
import com.ge.med.cse.cvf.idc.XpCineCapable;
import com.ge.med.cse.cvf.idc.XpTickMarkCapable;
import com.ge.med.cse.cvf.print.PrintProgress;
import com.ge.med.cse.cvf.roi.DefaultROIUtils;
import com.ge.med.cse.cvf.saveimage.XpFillSaveParameters;
import com.ge.med.cse.cvf.saveimage.XpSaveImage;
import com.ge.med.cse.cvf.saveimage.XpSaveParameters;
import com.ge.med.idc.Capable;
import com.ge.med.idc.CineCapable;
import com.ge.med.idc.DicomPrintable;
import com.ge.med.idc.SelectionCapable;
import com.ge.med.idc.T3DRenderStyleCapable;
import com.ge.med.idc.XjDicomObject;
import com.ge.med.idc.XjDicomObjectFrame;
import com.ge.med.idc.XjVolumeInfo;
import com.ge.med.jnu.JnVector3d;
import com.ge.med.terra.jami.RoiActor;
import com.ge.med.terra.jami.XpCompositePort;
import com.ge.med.terra.jami.XpDicomElement;
import com.ge.med.terra.jami.XpDicomObject;
import com.ge.med.terra.jami.XpFrameVisualizer;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.XpImage2DVc;
import com.ge.med.terra.jami.XpImageScene;
import com.ge.med.terra.jami.XpImageViewport;
import com.ge.med.terra.jami.XpMedicalImage;
import com.ge.med.terra.jami.XpMedicalImage2DVc;
import com.ge.med.terra.jami.XpMultiImageViewport;
import com.ge.med.terra.jami.XpPropertiesManager;
import com.ge.med.terra.jami.XpSingularPort;
import com.ge.med.terra.jami.XpTickMarkRuler;
import com.ge.med.terra.jami.XpUserAnnotationModel;
import com.ge.med.terra.jami.XpViewport;
import com.ge.med.terra.jami.XpVisualComponent;
import com.ge.med.terra.jami.annotation.XpAnnotationGenerator;
import com.ge.med.terra.jami.annotation.XpAnnotationManager;
import com.ge.med.terra.jami.capable.AnnotCapable;
import com.ge.med.terra.jami.capable.FrameOwner;
import com.ge.med.terra.jami.capable.Replicable;
import com.ge.med.terra.jami.image.XpBufferedImage;
import com.ge.med.terra.jami.j3d.T3DViewport;
import com.ge.med.terra.jami.platform.dm.XpMedicalDmImage;
import com.ge.med.terra.jami.render.XpImageRenderAttributes;
import com.ge.med.terra.jami.render.XpImageRenderAttributesOwner;
import com.ge.med.terra.tap.dm.DMException;
import com.ge.med.terra.tap.dm.DMImage;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMQuery;
import com.ge.med.terra.tap.dm.DMSession;
import com.ge.med.terra.tap.dm.DMSystem;
import com.ge.med.terra.tap.dm.DMTag;
import com.ge.med.terra.tap.dm.DMTagValueInterface;
import com.ge.med.terra.tap.util.dicom.DicomComposite;
import com.ge.med.terra.xpv.base.XPscreen;
import com.ge.med.terra.xpv.cuiPanels.TransactionLogName;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Window;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.attribute.PrintJobAttributeSet;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.filechooser.FileFilter;

/**
 * This is package level class for utility methods used across different packages.
 */
public class CvUtils {

    /**
     * Cursor Directions.
     */
    public static enum Direction {

        /**
         * EAST.
         */
        EAST,
        /**
         * SOUTH.
         */
        SOUTH,
        /**
         * WEST.
         */
        WEST,
        /**
         * NORTH.
         */
        NORTH,
        /**
         * SOUTHEAST.
         */
        SOUTHEAST,
        /**
         * SOUTHWEST.
         */
        SOUTHWEST,
        /**
         * NORTHWEST.
         */
        NORTHWEST,
        /**
         * NORTHEAST.
         */
        NORTHEAST,
        /**
         * CENTRE.
         */
        CENTRE;
    }


    /**
     * Styles for ROI Handles.
     */
    public static enum RoiHandleStyle {

        /** Handle with lines and tranparent rectange fill. */
        EMPTYBOX,

        /** Filled Box fill. */
        FILLEDBOX,

        /** Crosshair with no box. */
        CROSSHAIR;
    }

    /** DM system. */
    private static DMSystem dmsystem = null;

    /** Print Services. */
    private static PrintService printService_ = null;
    /**
     * List of active modalities
     */
    private static final String[] modalities = CvPropertiesManager.getProperty(
            "cvf.modalities", "ct,mr,pr,sc").split(",");

    /** Logger. */
    public static final Logger logger = Logger.getLogger(CvUtils.class
            .getName());

    /** NODE_TYPE. */
    public static final String NODE_TYPE = "NODE_TYPE";

    /** IMAGE. */
    public static final String IMAGE = "image";

    /** SERIES. */
    public static final String SERIES = "series";

    /** iconSize - Default size for an icon. */
    private static final Dimension iconSize = new Dimension(24, 24);

    /** Sort Strings. */
    public static final String[] SORT_STRINGS = {
        "Image Number, ^", "Image Number, v", "Location", "Echo", "Trigger"
    };

    /** SORT_BY_IMAGE_NUMBER. */
    public static final String SORT_BY_IMAGE_NUMBER = "image_number";

    /** SORT_BY_IMAGE_NUMBER. */
    public static final int sort_by_image_number = 1;

    /** SORT_BY_SERIES_NUMBER. */
    public static final String SORT_BY_SERIES_NUMBER = "series_number";

    /** SORT_BY_SERIES_NUMBER. */
    public static final int sort_by_series_number = 2;

    /** SORT_BY_BASE_SERIES_NUMBER. */
    public static final String SORT_BY_BASE_SERIES_NUMBER = "base_series_number";

    /** SORT_BY_BASE_SERIES_NUMBER. */
    public static final int sort_by_base_series_number = 22;

    /** SORT_BY_EXAM_NUMBER. */
    public static final String SORT_BY_EXAM_NUMBER = "exam_number";

    /** SORT_BY_EXAM_NUMBER. */
    public static final int sort_by_exam_number = 3;

    /** SORT_BY_IMAGE_LOCATION. */
    public static final String SORT_BY_IMAGE_LOCATION = "image_location";

    /** SORT_BY_IMAGE_LOCATION. */
    public static final int sort_by_image_location = 4;

    /** SORT_BY_ECHO. */
    public static final String SORT_BY_ECHO = "echo";

    /** SORT_BY_ECHO. */
    public static final int sort_by_echo = 5;

    /** SORT_BY_TRIGGER. */
    public static final String SORT_BY_TRIGGER = "trigger";

    /** SORT_BY_TRIGGER. */
    public static final int sort_by_trigger = 6;
    /** sortMap. */
    public static HashMap sortMap = new HashMap();

    static {
        sortMap.put("Image Number, ^", new Integer(CvUtils.sort_by_image_number));
        sortMap.put("Image Number, v", new Integer(-1 * CvUtils.sort_by_image_number));
        sortMap.put("Location", new Integer(CvUtils.sort_by_image_location));
        sortMap.put("Echo", new Integer(CvUtils.sort_by_echo));
        sortMap.put("Trigger", new Integer(CvUtils.sort_by_trigger));
        sortMap.put(new Integer(CvUtils.sort_by_image_number), "Image Number, ^");
        sortMap.put(new Integer(-1 * CvUtils.sort_by_image_number),
                "Image Number, v");
        sortMap.put(new Integer(CvUtils.sort_by_image_location), "Location");
        sortMap.put(new Integer(CvUtils.sort_by_echo), "Echo");
        sortMap.put(new Integer(CvUtils.sort_by_trigger), "Trigger");
        sortMap.put(CvUtils.SORT_BY_IMAGE_NUMBER, "Image Number, ^");
        sortMap.put(CvUtils.SORT_BY_IMAGE_NUMBER + ", " + "v", "Image Number, v");
        sortMap.put(CvUtils.SORT_BY_IMAGE_LOCATION, "Location");
        sortMap.put(CvUtils.SORT_BY_ECHO, "Echo");
        sortMap.put(CvUtils.SORT_BY_TRIGGER, "Trigger");
    }

    /** Single frame number tag. */
    private static DMTag numframetag = new DMTag(0x28, 0x8);

    /** Tag for location of upper left corner of 2D slice. */
    private static DMTag ulhctag = new DMTag(0x20, 0x32);

    /** Largest series we want to open in a single request. */
    private static final int largeSeries = Integer.parseInt(CvPropertiesManager
            .getProperty("cvf.largeSeries", "6000"));

    /** We want to get the pixel spacing values. For CT the 0x0028, 0x0030 element so that
     *  the pixel spacing can be used for ROI tools. */
    private static XpDicomElement pixSpaceEl = new XpDicomElement(40, 48);

    /** pixSpaceTag. */
    private static DMTag pixSpaceTag = new DMTag(0x28, 0x30);

    /** imagerPixSpaceEl. */
    private static XpDicomElement imagerPixSpaceEl = new XpDicomElement(0x18,
            0x1164);

    /** imagerPixSpaceEl. */
    private static DMTag imagerPixSpaceTag = new DMTag(0x18, 0x1164);

    /** nominalScannerPixSpaceEl. */
    private static XpDicomElement nominalScannerPixSpaceEl = new XpDicomElement(
            0x18, 0x2010);

    /** Nominal scanner pixel spacing. */
    private static DMTag nominalScannerPixSpaceTag = new DMTag(0x18, 0x2010);

    /** seuid. */
    private static XpDicomElement seuid = new XpDicomElement(0x20, 0xe);

    /** seuidtag. */
    private static DMTag seuidtag = new DMTag(0x20, 0xe);

    /** imguid. */
    private static XpDicomElement imguid = new XpDicomElement(0x08, 0x18);

    /** imguidtag. */
    private static DMTag imguidtag = new DMTag(0x08, 0x18);

    /** calibrationMap. */
    private static Map calibrationMap = new Hashtable();

    /** roiutils. */
    private static ROIUtils roiutils = null;

    /** All images were retrieved. */
    public static final int ALL_IMAGES = 0;

    /** No images were retrieved. */
    public static final int NO_IMAGES = -1;

    /** Only some of the images were retrieved. */
    public static final int PARTIAL_IMAGES = 1;

    /** Use Thread Context ClassLoader in {@link CvUtils#createInstance(String)} method. */
    private static final boolean useThreadContextClassLoader = CvPropertiesManager
            .getBoolean("cvf.useThreadContextClassLoader", false);

    /** vxtlprotocolMap. */
    private static HashMap<String, String[]> vxtlprotocolMap = new HashMap<String, String[]>();

    /**
     * Returns the NumberComparator object.
     * @param group
     *            Get Tag group value.
     * @param element
     *            Get Tag element value.
     * @return Comparator Returns the Comparator object.
     */
    public static Comparator getNumberComparator(final int group, final int element) {
        return new NumberComparator(group, element);
    }

    /**
     * Returns the DoubleComparator.
     * @param group
     *            Get Tag group value.
     * @param element
     *            Get Tag element value.
     * @return Comparator Returns the Comparator object.
     */
    public static Comparator getDoubleComparator(final int group, final int element) {
        return new DoubleComparator(group, element);
    }

    /**
     * Returns the sorted Series objects.
     * @param dmo
     *            Series Objects from DM
     * @return DMObject[] Returns sorted Series objects.
     */
    public static DMObject[] sortSeries(final DMObject[] dmo) {
        Arrays.sort(dmo, getNumberComparator(0x20, 0x11));
        return dmo;
    }

    /**
     * Sort series by base series number.
     * @param series
     *            Objects to be sorted.
     */
    public static void sortSeriesByBase(final Object[] series) {
        Arrays.sort(series, new SeriesNumberComparator());
    }

    /**
     * Sort images.
     * @param imgs
     *            Array to be sorted.
     */
    public static void sortImages(final Object[] imgs) {
        Arrays.sort(imgs, new DefaultImComparator());
    }

    /**
     * Sort images with images.
     * @param imgs
     *            Series Objects to be sorted.
     * @param comp
     *            Comparator
     */
    public static void sortImages(final Object[] imgs, final Comparator comp) {
        Arrays.sort(imgs, comp);
    }

    /**
     * Sort Exam.
     * @param exam
     *            Exam object to be sorted.
     */
    public static void sortExam(final Object[] exam) {
        Arrays.sort(exam, new CVDefaultExamComparator());
    }

    /**
     * Search for an image from an array of images.
     * @param objs
     *            Series Objects to be sorted.
     * @param key
     *            Key to be searched.
     * @return int
     */
    public static int searchImage(final Object[] objs, final Object key) {
        return Arrays.binarySearch(objs, key, getNumberComparator(0x20, 0x13));
    }

    /**
     * Get Double array value.
     * @param val
     *            Value of the element.
     * @return ulhc
     */
    private static double[] getDoubleArray(final String val) {
        if (val != null) {
            String s = val.toString();
            if (s != null) {
                // DICOM multi-valued strings use a backslash separator; the regex needs four
                // backslashes in Java source to match one.
                String[] tokens = s.split("\\\\");
                // Only exactly three values are accepted; a two- or four-value string returns
                // null, as does any value that is not a number.
                if ((null != tokens) && (3 == tokens.length)) {
                    double[] ulhc = new double[3];
                    for (int i = 0; i < tokens.length; ++i) {
                        try {
                            ulhc[i] = Double.parseDouble(tokens[i]);
                        }
                        catch (final NumberFormatException e) {
                            return null;
                        }
                    }
                    return ulhc;
                }
            }
        }
        return null;
    }

    /**
     * Find number of frames in a series.
     * @param dobj
     *            DicomObject
     * @return int
     */
    public static int getNumFrame(final DMTagValueInterface dobj) {
        final Object val = dobj.getValue(numframetag);
        // Missing tag means one frame; a present but non-numeric value throws
        // NumberFormatException.
        final int numFrames = (val != null) ? Integer.parseInt(val.toString())
                : 1;
        return numFrames;
    }

    /**
     * Get the slice upper left corner.
     * @param image
     *            Image to be checked.
     * @return double[]
     */
    public static double[] getSliceUpperLeft(final DMTagValueInterface image) {
        final Object value = image.getValue(ulhctag);
        if (value != null) {
            return getDoubleArray(value.toString());
        }
        return null;
    }

    /**
     * Get the slice upper left corner.
     * @param image
     *            Actual DicomObject.
     * @return double[]
     */
    public static double[] getSliceUpperLeft(final XjDicomObject image) {
        Object val = null;
        if (image instanceof XjDicomObjectFrame) {
            XjDicomObjectFrame frame = (XjDicomObjectFrame) image;
            val = frame.getValue(frame.getFrameNumber(), ulhctag.getGroup(), ulhctag
                    .getElement());
        } else {
            val = image.getValue(ulhctag.getGroup(), ulhctag.getElement());
        }
        if (val != null) {
            return getDoubleArray(val.toString());
        }
        return null;
    }

    /**
     * Breifly , get the location of the first Image to display in a series and sort the entire series based on that.
     * @param images
     *            DMTagValueInterface[]
     */
    public static void sort3DImageSetByLocation(final DMTagValueInterface[] images) {
        if ((images == null) || (images.length < 2)) {
            return;
        }
        // c0 and c1 are null when a slice lacks a three-value upper left corner, and this method
        // then fails with a NullPointerException rather than returning.
        final double[] c0 = getSliceUpperLeft(images[0]);
        final double[] c1 = getSliceUpperLeft(images[1]);
        // v points from the second slice to the first, and normalize gives it unit length, so
        // identical first two positions leave a zero vector and every slice projects to the same
        // distance.
        final double[] v = {
            c0[0] - c1[0], c0[1] - c1[1], c0[2] - c1[2]
        };
        JnVector3d.normalize(v);
        // Compares distances from the origin rather than coordinates, so the sign of v depends on
        // where the volume sits; e.g. c0 = (0,0,10) and c1 = (0,0,5) give diff 5 > 0, so v is
        // flipped to (0,0,-1).
        final double diff = JnVector3d.length(c0) - JnVector3d.length(c1);
        if (diff > 0.0) {
            JnVector3d.scale(v, -1.0);
        }
        // Sorts in place; the comparator projects each slice's offset from c0 onto v, so only the
        // direction across slices counts, not in-plane shifts.
        Arrays.sort(images, new Comparator<DMTagValueInterface>() {
            @Override
            public int compare(final DMTagValueInterface im1,
                    final DMTagValueInterface im2) {
                final double[] c1 = CvUtils.getSliceUpperLeft(im1);
                final double[] c2 = CvUtils.getSliceUpperLeft(im2);
                // JnVector3d.sub writes into c1 and c2, arrays that getSliceUpperLeft builds fresh
                // on every call, so c0 and the stored tags are not changed.
                JnVector3d.sub(c1, c0, c1);
                JnVector3d.sub(c2, c0, c2);
                final double d1 = JnVector3d.dot(c1, v);
                final double d2 = JnVector3d.dot(c2, v);
                // Arguments are reversed, so slices sort by descending projection on v; since v
                // was flipped to point away from the origin, this orders from the slice farther
                // from the origin toward the nearer one.
                return Double.compare(d2, d1);
            }
        });
    }

    /**
     * Sort XjDicomObjectFrame by location.
     * @param frames XjDicomObjectFrame[]
     */
    public static void sort3DImageSetByLocation(final XjDicomObjectFrame[] frames) {
        if ((frames == null) || (frames.length < 2)) {
            return;
        }
        // The frame overload reads the corner of each frame's own frame number, so frames of one
        // multi-frame object get their own positions.
        final double[] c0 = getSliceUpperLeft(frames[0]);
        final double[] c1 = getSliceUpperLeft(frames[1]);
        final double[] v = {
            c0[0] - c1[0], c0[1] - c1[1], c0[2] - c1[2]
        };
        JnVector3d.normalize(v);
        // If the first slice is farther from the origin than the second,
        // reverse the vector.
        final double diff = JnVector3d.length(c0) - JnVector3d.length(c1);
        if (diff > 0.0) {
            JnVector3d.scale(v, -1.0);
        }
        Arrays.sort(frames, new Comparator<XjDicomObject>() {
            @Override
            public int compare(final XjDicomObject im1, final XjDicomObject im2) {
                final double[] c1 = CvUtils.getSliceUpperLeft(im1);
                final double[] c2 = CvUtils.getSliceUpperLeft(im2);
                JnVector3d.sub(c1, c0, c1);
                JnVector3d.sub(c2, c0, c2);
                final double d1 = JnVector3d.dot(c1, v);
                final double d2 = JnVector3d.dot(c2, v);
                return Double.compare(d2, d1);
            }
        });
    }

    /**
     * Get method to return the Large Series size. This is used in DM retrieves.
     * @return int
     */
    public static int getLargeSeriesSize() {
        return largeSeries;
    }

    /**
     * Get method to return the Max WW for given modality, read from the properties.
     * @param modality
     *            Modality.
     * @return WW
     */
    public static double getMaxWW(final String modality) {
        if (modality != null) {
            final String val = CvPropertiesManager.getProperty("cvf.WWMax."
                    + modality.toUpperCase(Locale.ENGLISH));
            if (val != null) {
                return Double.parseDouble(val);
            }
        }
        return 65535.0;
    }

    /**
     * Get method to return the Min WW for given modality.
     * @param modality
     *            Modality.
     * @return WW
     */
    public static double getMinWW(final String modality) {
        if (modality != null) {
            final String val = CvPropertiesManager.getProperty("cvf.WWMin."
                    + modality.toUpperCase(Locale.ENGLISH));
            if (val != null) {
                return Double.parseDouble(val);
            }
        }
        return 0;
    }

    /**
     * Get method to return the Max Level for given modality.
     * @param modality
     *            Modality.
     * @return Window level
     */
    public static double getMaxWL(final String modality) {
        if (modality != null) {
            final String val = CvPropertiesManager.getProperty("cvf.WLMax."
                    + modality.toUpperCase(Locale.ENGLISH));
            if (val != null) {
                return Double.parseDouble(val);
            }
        }
        return 32767.0; // Scaled/Raw values
    }

    /**
     * Get method to return the Min Level for given modality.
     * @param modality
     *            Modality.
     * @return Window level
     */
    public static double getMinWL(final String modality) {
        if (modality != null) {
            final String val = CvPropertiesManager.getProperty("cvf.WLMin."
                    + modality.toUpperCase(Locale.ENGLISH));
            if (val != null) {
                return Double.parseDouble(val);
            }
        }
        return -32767.0; // Scaled/Raw values
    }

    /**
     * Get method to return the Max Zoom Level.
     * @return Max Zoom level
     */
    public static double getMaxZoom() {
        return Double.parseDouble(CvPropertiesManager.getProperty("cvf.zoom.max",
                Double.toString(8.00)));
    }

    /**
     * Get method to return the Min Zoom Level.
     * @return Min Zoom level
     */
    public static double getMinZoom() {
        return Double.parseDouble(CvPropertiesManager.getProperty("cvf.zoom.min",
                Double.toString(0.1)));
    }

    /**
     * Recursively enables or disables the component and all its children.
     * @param component
     *            Component
     * @param enable
     *            To set enabled
     */
    public static void setEnabled(final JComponent component,
            final boolean enable) {
        final Component[] children = component.getComponents();
        for (int i = 0; (children != null) && (i < children.length); ++i) {
            if (children[i] instanceof JComponent) {
                setEnabled((JComponent) children[i], enable);
            }
            else {
                children[i].setEnabled(enable);
            }
        }
        component.setEnabled(enable);
    }

    /**
     * Check for if a measurement ROI can be run on the spcified image.
     * @param img
     *            Image to be checked.
     * @return boolean
     */
    public static boolean measurementsValid(final XpImage img) {
        if (img instanceof XpDicomObject) {
            return measurementsValid((XpDicomObject) img);
        }
        return false;
    }

    /**
     * Check for if a measurement ROI can be run on the spcified image.
     * @param img
     *            Image to be checked.
     * @return boolean
     */
    public static boolean measurementsValid(final XpDicomObject img) {
        final XpDicomElement imgType = new XpDicomElement(0x8, 0x8);
        img.getValue(imgType);
        final String imgTypeVal = imgType.value + "";
        final String modalityVal = DicomUtils.getModality(img);
        // imgTypeVal is never null here, because string concatenation turns a missing value into
        // the text "null".
        if ((imgTypeVal != null)
                && ((imgTypeVal.indexOf("SCREEN SAVE") < 0)
                        && (imgTypeVal.indexOf("VXTL STATE") < 0)
                        && (imgTypeVal.indexOf("3D") < 0)
                        && (imgTypeVal.indexOf("SSAVE") <= 0)
                        && (modalityVal.indexOf("US") < 0) && (modalityVal
                        .indexOf("SC") < 0))) {
            if (DicomUtils.isMRProbeQImage(img)) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Check for scout mri to disable legend filter.
     * @param img
     *            Image to be checked.
     * @return boolean
     */
    public static boolean isGSEFilterValid(final XpImage img) {

        if (img instanceof XpDicomObject) {
            return isGSEFilterValid((XpDicomObject) img);
        }
        return false;

    }

    /**
     * Check for scout mri to disable legend filter.
     * @param img
     *            Image to be checked.
     * @return boolean
     */
    public static boolean isGSEFilterValid(final XpDicomObject img) {
        final String modality = DicomUtils.getModality(img);
        String imgType = null;
        if (modality != null) {
            imgType = DicomUtils.getImageType(img, false);
        }
        // A null modality leaves imgType null, which yields false just as a scout image does.
        if ((imgType != null) && (imgType.indexOf("SCOUT") < 0)) {
            return true;
        }
        return false;

    }

    /**
     * To maintain the hashtable of calibration factors against image id.
     * @param seriesUID
     *            String
     * @param imageUID
     *            String
     * @param calibrationFaactor
     *            double
     */
    public static void putCalibrationFactor(final String seriesUID,
            final String imageUID, final double calibrationFaactor) {
        Map m = null;
        if (seriesUID != null) {
            m = (Map) calibrationMap.get(seriesUID);
        }
        // First entry for a series starts a new map; re-putting it each time keeps the outer map
        // in step with a fresh inner map.
        if (m == null) {
            m = new Hashtable();
        }
        m.put(imageUID, Double.valueOf(calibrationFaactor));
        // calibrationMap is a Hashtable, so a null seriesUID or imageUID throws
        // NullPointerException here, although the series lookup skips null.
        calibrationMap.put(seriesUID, m);
    }

    /**
     * To get the calibration factor from images in the series.
     * @param seriesUID
     *            String
     * @param imageUID
     *            String
     * @return double
     */
    public static double getCalibrationFactor(final String seriesUID,
            final String imageUID) {
        // -1.0 is the "not stored" sentinel; needCalibration tests for exactly this value.
        double cFactor = -1.0;
        if (seriesUID != null) {
            final Map m = (Map) calibrationMap.get(seriesUID);
            if ((m != null) && (imageUID != null)) {
                if (m.containsKey(imageUID)) {
                    cFactor = ((Double) m.get(imageUID)).doubleValue();
                }
            }
        }
        return cFactor;
    }

    /**
     * To get the existence of calibration factor for the series.
     * @param seriesUID
     *            String
     * @return boolean
     */
    public static boolean calibrationExists(final String seriesUID) {
        Map m = null;
        if (seriesUID != null) {
            m = (Map) calibrationMap.get(seriesUID);
        }
        return m != null;
    }

    /**
     * To determine the pixel spcing value. This data type is double[] type.
     * @param dmobject
     *            DmObject
     * @return boolean
     */
    public static boolean isPixelSpacingPresent(final XpDicomObject dmobject) {
        // getValue returns 0 on success; the three spacing tags are tried in order and the first
        // one found wins. Reads into elements local to this call.
        final XpDicomElement pixSpace = new XpDicomElement(pixSpaceEl.group, pixSpaceEl.element);
        final XpDicomElement imagerPixSpace =
            new XpDicomElement(imagerPixSpaceEl.group, imagerPixSpaceEl.element);
        final XpDicomElement nominalScannerPixSpace = new XpDicomElement(
            nominalScannerPixSpaceEl.group, nominalScannerPixSpaceEl.element);
        double[] pixelSpacing = (dmobject.getValue(pixSpace) == 0) ? pixSpace
                .getDoubleArrayValue() : null;

        if (pixelSpacing == null) {
            pixelSpacing = (dmobject.getValue(imagerPixSpace) == 0) ? imagerPixSpace
                    .getDoubleArrayValue() : null;
        }

        if (pixelSpacing == null) {
            pixelSpacing = (dmobject.getValue(nominalScannerPixSpace) == 0) ? nominalScannerPixSpace
                    .getDoubleArrayValue() : null;
        }

        return pixelSpacing != null;
    }

    /**
     * To determine the pixel spacing value.
     * @param dmobject
     *            DMObject.
     * @return boolean
     */
    public static boolean isPixelSpacingPresent(final DMTagValueInterface dmobject) {
        String pixelSpacing = null;
        // A non-String tag value throws ClassCastException instead of being treated as absent.
        pixelSpacing = (String) dmobject.getValue(pixSpaceTag);

        if (pixelSpacing == null) {
            pixelSpacing = (String) dmobject.getValue(imagerPixSpaceTag);
        }

        if (pixelSpacing == null) {
            pixelSpacing = (String) dmobject.getValue(nominalScannerPixSpaceTag);
        }
        return pixelSpacing != null;
    }

    /**
     * To determine if calibration factor needs to be applied.
     * @param dmobject
     *            DmObject
     * @return boolean
     */
    public static boolean needCalibration(final XpDicomObject dmobject) {
        final boolean pixSpacing = isPixelSpacingPresent(dmobject);
        boolean needC = false;
        //
        // if not present, do the calibration
        //
        if (!pixSpacing) {
            // Reads into elements local to this call, so only this image's values are seen.
            final XpDicomElement imgUidElem = new XpDicomElement(imguid.group, imguid.element);
            final XpDicomElement seUidElem = new XpDicomElement(seuid.group, seuid.element);
            dmobject.getValue(imgUidElem);
            dmobject.getValue(seUidElem);
            final double cFactor = getCalibrationFactor(seUidElem.getStringValue(),
                    imgUidElem.getStringValue());
            //
            // if not available, return true
            //
            if (cFactor == -1) {
                needC = true;
            }
            else {
                needC = false;
            }
        }
        return needC;
    }

    /**
     * To determine if calibration factor needs to be applied.
     * @param dmobject
     *            DMObject.
     * @return boolean
     */
    public static boolean needCalibration(final DMTagValueInterface dmobject) {
        final boolean pixSpacing = isPixelSpacingPresent(dmobject);
        boolean needC = false;
        //
        // if not present, do the calibration
        //
        if (!pixSpacing) {
            final String i = (String) dmobject.getValue(imguidtag);
            final String s = (String) dmobject.getValue(seuidtag);
            final double cFactor = getCalibrationFactor(s, i);

            //
            // if not available, return true
            //
            if (cFactor == -1) {
                needC = true;
            }
            else {
                needC = false;
            }
        }
        return needC;
    }

    /**
     * Returns the integer array of tokenized numbers (uses StringTokenizer to parse).
     * @param value
     *            String
     * @param delims
     *            String
     * @return int[]
     */
    public static int[] parseIntList(final String value, final String delims) {
        final List l = new ArrayList();
        // StringTokenizer skips empty tokens, so "1,,2" with "," yields {1, 2}; a null value
        // throws NullPointerException.
        final StringTokenizer st = new StringTokenizer(value, delims);
        while (st.hasMoreTokens()) {
            final String val = st.nextToken();
            l.add(val);
        }
        final int[] ivals = new int[l.size()];
        for (int i = 0; i < l.size(); i++) {
            final String val = (String) l.get(i);
            ivals[i] = Integer.parseInt(val);
        }
        return ivals;
    }

    /**
     * Returns the double array of tokenized numbers (uses StringTokenizer to parse).
     * @param value
     *            String
     * @param delims
     *            String
     * @return double[]
     */
    public static double[] parseDoubleList(final String value,
            final String delims) {

        final List l = new ArrayList();
        final StringTokenizer st = new StringTokenizer(value, delims);
        while (st.hasMoreTokens()) {
            final String val = st.nextToken();
            l.add(val);
        }
        final double[] dvals = new double[l.size()];
        for (int i = 0; i < l.size(); i++) {
            final String val = (String) l.get(i);
            dvals[i] = Double.parseDouble(val);
        }
        return dvals;
    }

    /**
     * Break up a string into tokens of strings.
     * @param value
     *            String
     * @param delims
     *            String
     * @return String[]
     */
    public static String[] parseStringList(final String value,
            final String delims) {
        final StringTokenizer st = new StringTokenizer(value, delims);
        final List l = new ArrayList();
        while (st.hasMoreTokens()) {
            final String val = st.nextToken().trim();
            l.add(val);
        }
        final String[] s = new String[l.size()];
        for (int i = 0; i < l.size(); i++) {
            s[i] = (String) l.get(i);
        }
        return s;
    }

    /**
     * Get color from parsing of a string.
     * @param c
     *            String
     * @return Color
     */
    public static Color getColor(final String c) {
        final String col = c.trim();
        if (col.equalsIgnoreCase("Green")) {
            return Color.GREEN;
        }
        if (col.equalsIgnoreCase("Red")) {
            return Color.RED;
        }
        if (col.equalsIgnoreCase("yellow")) {
            return Color.YELLOW;
        }
        if (col.equalsIgnoreCase("cyan")) {
            return Color.CYAN;
        }
        if (col.equalsIgnoreCase("orange")) {
            return Color.ORANGE;
        }
        if (col.equalsIgnoreCase("magenta")) {
            return Color.MAGENTA;
        }
        if (col.equalsIgnoreCase("pink")) {
            return Color.PINK;
        }
        if (col.equalsIgnoreCase("white")) {
            return Color.WHITE;
        }
        if (col.equalsIgnoreCase("black")) {
            return Color.BLACK;
        }
        if (col.equalsIgnoreCase("blue")) {
            return Color.BLUE;
        }
        if (col.equalsIgnoreCase("gray")) {
            return Color.GRAY;
        }
        // Unknown names fall back to green, the same as "Green".
        return Color.GREEN;
    }

    /**
     * Get a directive from an integral value.
     * @param i
     *            int
     * @return Direction
     */
    public static Direction getDirection(final int i) {
        switch (i) {
            case 0:
                return Direction.EAST;
            case 1:
                return Direction.SOUTH;
            case 2:
                return Direction.WEST;
            case 3:
                return Direction.NORTH;
            case 4:
                return Direction.SOUTHEAST;
            case 5:
                return Direction.SOUTHWEST;
            case 6:
                return Direction.NORTHWEST;
            case 7:
                return Direction.NORTHEAST;
            case 8:
                return Direction.CENTRE;
            default:
                // Out-of-range indexes map to EAST, so getIndexForDirection(getDirection(i))
                // equals i only for 0 to 8.
                return Direction.EAST;
        }
    }

    /**
     * Get an integrl value associated with a direction.
     * @param d
     *            Direction
     * @return int
     */
    public static int getIndexForDirection(final Direction d) {
        switch (d) {
            case EAST:
                return 0;
            case SOUTH:
                return 1;
            case WEST:
                return 2;
            case NORTH:
                return 3;
            case SOUTHEAST:
                return 4;
            case SOUTHWEST:
                return 5;
            case NORTHWEST:
                return 6;
            case NORTHEAST:
                return 7;
            case CENTRE:
                return 8;
            default:
                return 0;
        }
    }

    /**
     * Creates a handle fctory.
     * @param className
     *            String
     * @return HandleFactory
     */
    public static HandleFactory createHandleFactory(final String className) {
        return (HandleFactory) XpPropertiesManager.create(className);
    }

    /**
     * Returns the ROI utilities.
     * @return ROIUtils
     */
    public static ROIUtils getROIUtils() {
        // Lazy creation is not synchronized, so two threads may each create an instance; the class
        // comes from property "cvf.roiutils".
        if (roiutils == null) {
            roiutils = (ROIUtils) XpPropertiesManager.create(CvPropertiesManager
                    .getProperty("cvf.roiutils", DefaultROIUtils.class.getName()));
        }
        return roiutils;
    }

    /**
     * Returns the ResourceBundle.
     * @return ResourceBundle
     */
    public static ResourceBundle getResourceBundle() {
        return ResourceBundle
                .getBundle("com.ge.med.cse.cvf.util.CvResourceBundle");
    }

    /**
     * Returns the ResourceBundle for the given locale.
     * @param loc
     *            Locale
     * @return ResourceBundle
     */
    public static ResourceBundle getResourceBundle(final Locale loc) {
        return ResourceBundle.getBundle(
                "com.ge.med.cse.cvf.util.CvResourceBundle", loc);
    }

    /**
     * Returns the imagePath for the given key.
     * @param strIconKey
     *            String
     * @return Icon
     */
    public static Icon getIcon(final String strIconKey) {
        final String iconpath = CvPropertiesManager.getProperty(strIconKey);
        if (iconpath == null) {
            return null;
        }

        // Property format is "path" or "path#w#h"; lengths other than 1 or 3 ignore the extra
        // parts.
        final String[] pathAndScale = iconpath.split("#");
        ImageIcon icon = null;
        if ((null != pathAndScale) && !pathAndScale[0].equalsIgnoreCase("")) {
            final File iconFile = new File(pathAndScale[0]);
            if (iconFile.exists()) {
                icon = new ImageIcon(pathAndScale[0]);
            }
            else {
                // When the path is not a file it is loaded as a class resource; a missing resource
                // leaves getResource null.
                icon = new ImageIcon(CvUtils.class
                        .getResource(pathAndScale[0]));
            }
            if (pathAndScale.length == 3) {
                // As iScale value is specified in the init properties
                // create an ImageIcon of the scaled height,width for this icon
                // from existing icon

                final int width = Integer.parseInt(pathAndScale[1]);
                final int height = Integer.parseInt(pathAndScale[2]);
                final Image imgToScale = icon.getImage();

                // The two numbers are subtracted from the natural size, not used as the target
                // size; e.g. a 32x32 icon with "#8#8" becomes 24x24.
                icon = new ImageIcon(imgToScale.getScaledInstance(imgToScale
                        .getWidth(null)
                        - width, imgToScale.getHeight(null) - height,
                        Image.SCALE_SMOOTH));

            }
        }

        return icon;
    }

    /**
     * Set DMSystem externally.
     * @param dmsys
     *            DMSystem
     */
    public synchronized static void setDMSystem(final DMSystem dmsys) {
        CvUtils.dmsystem = dmsys;
        if (dmsystem != null) {
            logger.log(Level.INFO,
                    "{0} end , setting DMSystem : " + dmsystem.getSystemName(),
                    new TransactionLogName("setDMSystem"));
        }
    }

    /**
     * Returns the DMSystem.
     * @return DMSystem
     */
    public synchronized static DMSystem getDMSystem() {
        if (CvUtils.dmsystem == null) {
            logger.log(Level.INFO, "{0} begin , creation of DMSystem",
                    new TransactionLogName("CreateDMSystem"));
            // The property holds "name#class"; only the part after the first '#' is used, so a
            // value without '#' throws ArrayIndexOutOfBoundsException.
            final String[] strDMSinit = CvPropertiesManager.getProperty(
                    "DMSystem",
                    "Nuevo#com.ge.hc.nuevo.sessions.autotasks.NuevoSystem")
                    .split("#");
            // createInstance returns null on failure, so dmsystem stays null and the next call
            // tries again.
            CvUtils.dmsystem = (DMSystem) CvUtils.createInstance(strDMSinit[1]);
            logger.log(Level.INFO, "{0} end , creation of DMSystem",
                    new TransactionLogName("CreateDMSystem"));
        }
        return CvUtils.dmsystem;
    }

    /**
     * Set PrintService externally.
     * @param printServ
     *            PrintService
     */
    public synchronized static void setPrintService(final PrintService printServ) {
        CvUtils.printService_ = printServ;
        if (printService_ != null) {
            logger.log(Level.INFO, "Setting print service " + printService_.getName());
        }
    }

    /**
     * Returns the Default Print Service.
     * @return PrintService
     */
    public synchronized static PrintService getDefaultPrintService() {
        if (CvUtils.printService_ == null) {
            final boolean useDMSystem = (Boolean.parseBoolean(CvPropertiesManager.getProperty(
                    "cvf.printservice.usedmsystem", "false")));
            if (useDMSystem) {
                // The DMSystem branch stores whatever that system returns, so a null print service
                // makes later calls ask again.
                printService_ = CvUtils.getDMSystem().getPrintService();
            }
            else {
            // Otherwise create the print service named by "cvf.printservice.class".
                final String classname = CvPropertiesManager.getProperty(
                    "cvf.printservice.class",
                    "com.ge.med.cse.cvf.print.IOSPrintService");
                logger.log(Level.INFO, "Create print service for "+ classname);
                CvUtils.printService_ = (PrintService) CvUtils
                    .createInstance(classname);
            }
        }
        return CvUtils.printService_;
    }

    /**
     * Return object instance.
     * @param className
     *            String
     * @return Object
     */
    public static Object createInstance(final String className) {
        try {
            final Class c = getClass(className);
            if (c == null) {
                return null;
            }
            // Needs a public no-argument constructor; other failures are printed and give null.
            return c.newInstance();
        }
        catch (final InstantiationException | IllegalAccessException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Checks image bounds and returns nearest point.
     * @param p
     *            Point2D
     * @param c
     *            Capable
     * @return Point2D
     */
    public static Point2D getValidImagePoint(final Point2D p, final Capable c) {
        // Casting to int truncates toward zero, so -0.5 becomes 0 before clamping.
        int x = (int) p.getX();
        int y = (int) p.getY();
        XpVisualComponent vc = null;
        final FrameOwner fc = (FrameOwner) c.getCapable(FrameOwner.class
                .getName());
        if ((fc != null) && (fc.getFrame() != null)) {
            // Columns are stored as height and rows as width; points are clamped to 0..width-1 and
            // 0..height-1 with these meanings.
            final int height = fc.getFrame().getSlice().getSliceColumns();
            final int width = fc.getFrame().getSlice().getSliceRows();
            if (x < 0) {
                x = 0;
            }
            if (x >= width) {
                x = width - 1;
            }

            if (y < 0) {
                y = 0;
            }
            if (y >= height) {
                y = height - 1;
            }
        }

        return new Point2D.Double(x, y);

    }

    /**
     * Returns the center point of a viewport.
     * @param c
     *            Capable
     * @return Point2D
     */
    public static Point2D getCenterPointOfViewPort(final Capable c) {
        if (c == null) {
            return null;
        }
        final FrameOwner fc = (FrameOwner) c.getCapable(FrameOwner.class
                .getName());
        if ((fc != null) && (fc.getFrame() != null)) {
            double y = 0.0;
            final int height = fc.getFrame().getSlice().getSliceColumns();
            final int width = fc.getFrame().getSlice().getSliceRows();
            final double x = width / 2.0;
            y = height / 2.0;

            return new Point2D.Double(x, y);
        }
        return null;
    }

    /**
     * Takes in a series of dicom objects and returns an array of images.
     * @param dmo
     *            Series
     * @return XpMedicalImage[]
     */
    public static XpMedicalImage[] getXpImages(final DMObject[] dmo) {
        final DMImage[] imgs;
        XpMedicalImage[] xpimgs = null;
        if ((dmo == null) || (dmo.length == 0)) {
            return null;
        }
        imgs = getImages(dmo, null);
        if ((imgs != null) && (imgs.length != 0)) {
            xpimgs = new XpMedicalImage[imgs.length];
            for (int i = 0; i < imgs.length; i++) {
                xpimgs[i] = new XpMedicalDmImage(imgs[i]);
            }
        }
        else {
            return null;
        }
        return xpimgs;
    }

    /**
     * Takes in an array of DM images and returns an array of medical images.
     * @param images
     *            DMImage[]
     * @return XpMedicalImage[]
     */
    public static XpMedicalImage[] getXpImages(final DMImage[] images) {
        final XpMedicalImage[] img;
        if ((images == null) || (images.length == 0)) {
            return null;
        }
        else {
            final int numImages = images.length;
            img = new XpMedicalImage[numImages];
            for (int j = 0; j < numImages; j++) {
                img[j] = new XpMedicalDmImage(images[j]);
            }
        }
        return img;
    }

    /**
     * Returns an array of image objects corresponding to the series.
     * @param dmos
     *            Series
     * @param tags
     *            Tags
     * @return DMImage[]
     */
    public static DMImage[] getImages(final DMObject[] dmos, final DMTag[] tags) {
        final List imgs = new ArrayList();
        getImages(dmos, tags, imgs);
        if (imgs.size() == 0) {
            return null;
        }
        // Empty results give null rather than an empty array.
        return (DMImage[]) imgs.toArray(new DMImage[imgs.size()]);
    }

    /**
     * Collects the images of the given series into the list and returns a status code.
     * @param dmos
     *            Series object array
     * @param tags
     *            Tags to load
     * @param dmimgs
     *            List to return the images in. You can send in the List to avoid copy cost
     * @return ALL_IMAGES, PARTIAL_IMAGES or NO_IMAGES
     */
    public static int getImages(final DMObject[] dmos, final DMTag[] tags,
            final List dmimgs) {
        DMImage[] dmis;
        DMObject[] imgs;
        // Returns NO_IMAGES when there is nothing to do, the same as an empty result; the list is
        // cleared only after this check.
        if ((dmos == null) || (dmos.length == 0) || (dmimgs == null)) {
            return -1;
        }
        boolean allImages = true;
        dmimgs.clear();
        for (int i = 0; i < dmos.length; i++) {
            // Get the related value for every Series.
            imgs = dmos[i].getRelated(CvUtils.IMAGE);
            if ((imgs != null) && (imgs.length > 0)) {
                for (int j = 0; j < imgs.length; j++) {
                    try {
                        // Get the images for every DMObject
                        dmis = imgs[j].getImages(tags);
                        if ((dmis != null) && (dmis.length > 0)) {
                            for (int k = 0; k < dmis.length; k++) {
                                dmimgs.add(dmis[k]);
                            }
                        }
                        else {
                            // Possible NON-Lazy Fetch of images
                            allImages = false;
                        }
                    }
                    catch (final Exception ex) {
                        allImages = false;
                    }
                }
            }
        }
        if (dmimgs.size() > 0) {
            if (allImages) {
                return CvUtils.ALL_IMAGES;
            }
            return CvUtils.PARTIAL_IMAGES;
        }
        return CvUtils.NO_IMAGES;
    }

    /**
     * To set the background color of the JPanel.
     * @param pan
     *            JPanel
     * @param c
     *            Color
     */
    public static void updateBackground(final JPanel pan, final Color c) {
        pan.setBackground(c);
        final Component[] children = pan.getComponents();
        for (int i = 0; (children != null) && (i < children.length); ++i) {
            if (children[i] instanceof JPanel) {
                updateBackground((JPanel) children[i], c);
            }
            else if (children[i] instanceof JSlider) {
                children[i].setBackground(c);
            }
        }
    }

    /**
     * Frees up memory (by removing listeners and other thigns!) that seem to accumulate and cause a problem.
     * @param port
     *            Viewport
     */
    public static void dispose(final XpViewport port) {
        // Composite ports recurse into their children but do not dispose themselves.
        if (port instanceof SelectionCapable) {
            final int len = ((SelectionCapable) port).getNumComponents();
            for (int i = 0; i < len; i++) {
                final JComponent vp = ((SelectionCapable) port)
                        .getViewportComponent(i);
                if (vp instanceof XpViewport) {
                    dispose((XpViewport) vp);
                }
            }
        }
        else {
            final ToolTipManager ttm = ToolTipManager.sharedInstance();
            if (port instanceof XpSingularPort) {
                final XpSingularPort svp = (XpSingularPort) port;
                // Assumes the first child of the medical image component is a Container; nested
                // viewports inside it are disposed first.
                final Container container = (Container) svp.getMedicalImageVc()
                        .getComponent(0);
                final Component[] children = container.getComponents();
                if (children != null) {
                    for (int j = 0; j < children.length; j++) {
                        if (children[j] instanceof XpViewport) {
                            dispose((XpViewport) children[j]);
                        }
                    }
                }
                // Listeners, tooltips and mouse controller are detached before dispose so the port
                // holds no references when it is released.
                if (svp.getAnnotationGenerator() != null) { // a reference image viewport has none
                    svp.getAnnotationGenerator().reset();
                }
                ttm.unregisterComponent(svp.getMedicalImageVc().getAnnotationVc());
                if (null != svp.getMouseController()) {
                    svp.getMouseController().setTarget(null);
                }
                svp.setMouseController(null);
                svp.clearActiveAnnotationListeners();
                svp.dispose();
            }
            else {
                port.dispose();
            }
        }
    }

    /**
     * Collects a list of tags that we really interpret in our applications.
     * This combines the tags needed by the annotations with the modality specific
     * tags from the properties.
     * @param modality Modality type.
     * @param strImageType Type of image.
     * @return DMTag[] Tag Array.
     */
    public static DMTag[] getNeededTags(final String modality,
            final String strImageType) {
        DMTag[] toReturn = null;
        final String[] tagsToParseforAnnot = XpAnnotationManager
                .getNeededTags(modality, strImageType);

        final String[] modalityTagsString = getModalitySpecificTags(modality);
        String[] tagsToParse = null;
        final Vector<String> tagVect = new Vector<String>();
        if ((modalityTagsString != null) && (tagsToParseforAnnot != null)) {
            for (int i = 0; i < tagsToParseforAnnot.length; i++) {
                if (!tagVect.contains(tagsToParseforAnnot[i])) {
                    tagVect.add(tagsToParseforAnnot[i]);
                }
            }
            for (int i = 0; i < modalityTagsString.length; i++) {
                if (!tagVect.contains(modalityTagsString[i])) {
                    tagVect.add(modalityTagsString[i]);
                }
            }

            tagsToParse = new String[tagVect.size()];
            for (int i = 0; i < tagVect.size(); i++) {
                tagsToParse[i] = tagVect.get(i);
            }
        }
        else if (tagsToParseforAnnot != null) {
            tagsToParse = new String[tagsToParseforAnnot.length];
            for (int i = 0; i < tagsToParseforAnnot.length; i++) {
                tagsToParse[i] = tagsToParseforAnnot[i];
            }
        }
        if ((tagsToParse != null) && (tagsToParse.length > 0)) {
            toReturn = new DMTag[tagsToParse.length];
            for (int i = 0; i < tagsToParse.length; i++) {
                final StringTokenizer st = new StringTokenizer(tagsToParse[i],
                        ",");
                final String groupStr = st.nextToken();
                // Each entry must hold "group,element" in decimal; hex or a missing element
                // throws.
                final String elemStr = st.nextToken();
                toReturn[i] = new DMTag(Integer.parseInt(groupStr.trim()),
                        Integer.parseInt(elemStr.trim()));
            }
        }
        return toReturn;
    }

    /**
     * Gets the modality specific tags from properties.
     * @param modaliity Modality .
     * @return String[] Return an array of string.
     */
    private static String[] getModalitySpecificTags(final String modaliity) {
        // The property is a list like "(g,e)(g,e)"; tokenizing on both parentheses leaves the
        // "g,e" pairs.
        final String modalityTags = CvPropertiesManager.getProperty("TAGS_TO_LOAD_"+modaliity.toUpperCase());

        if (modalityTags == null) {
            return null;
        }
        final Vector<String> tokenVect = new Vector<String>();
        final StringTokenizer token = new StringTokenizer(modalityTags, ")(");
        while (token.hasMoreElements()) {
            tokenVect.add(token.nextToken());
        }

        final String[] ans = new String[tokenVect.size()];
        for (int i = 0; i < tokenVect.size(); i++) {
            ans[i] = tokenVect.get(i);
        }

        return ans;
    }

    /**
     * This method used to get the JDialog's parent window ( mainly underlying Frame (MAWT) window by using PEF managed parent )
     * @param bounds Component
     * @return Window
     */
    public static Window getManagedParent(final Component bounds) {
        if (CvPropertiesManager.getBoolean("USE_PEF", true)) {
            try {
                // PEF is reached through reflection so it need not be on the class path; any
                // failure falls back to the Swing window ancestor.
                final Constructor[] dialogCons = CvUtils.getClass(
                        "com.ge.med.pef.wm.DialogOwner").getConstructors();
                final Method refresh = CvUtils.getClass(
                        "com.ge.med.pef.wm.DialogOwner").getMethod("refresh",
                        null);
                refresh.setAccessible(true);
                for (final Constructor toInvoke : dialogCons) {
                    if ((toInvoke.getParameterTypes().length == 1)
                            && (toInvoke.getParameterTypes()[0]
                                    .isAssignableFrom(JComponent.class))) {
                        final Window parent = (Window) toInvoke
                                .newInstance(bounds);
                        // refresh runs later on the event thread, after the caller has received
                        // the owner window.
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    refresh.invoke(parent, null);
                                }
                                catch (final Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        return parent;
                    }
                }
            }
            catch (final Exception e) {
                CvUtils.logger
                        .log(Level.WARNING,
                                "PEF Jar not present in the class path");
                e.printStackTrace();
            }
        }

        return SwingUtilities.windowForComponent(bounds);
    }

    /**
     * Shows a Save diaog and ask for Image save location.
     * @param parent Component
     * @return String.
     */
    public static String getPathToSave(final Component parent) {

        if (System.getProperty("IMAGE_SAVE_PATH") != null) {
            return System.getProperty("IMAGE_SAVE_PATH");
        }

        final JFileChooser jfc = new JFileChooser();
        jfc.addChoosableFileFilter(new JPEGFileFilter());
        jfc.setAcceptAllFileFilterUsed(false);
        final int selectedOpetion = jfc.showSaveDialog(parent);
        if (selectedOpetion == JFileChooser.APPROVE_OPTION) {
            final File saveFile = jfc.getSelectedFile();
            return saveFile.getAbsolutePath();
        }
        return null;

    }
    /**
     * File filter accepting directories and JPEG and PNG files.
     */
    private static class JPEGFileFilter extends FileFilter {
        @Override
        public boolean accept(final File file) {
            final String filename = file.getName();
            // Matching is case-sensitive, so ".JPG" is not accepted.
            return (filename.endsWith(".jpeg")) | (filename.endsWith(".jpg"))
                    || file.isDirectory() || (filename.endsWith(".png"));

        }

        @Override
        public String getDescription() {
            return "*.jpeg , *.png";
        }

    }

    /**
     * Returns the modality of a DicomObject, based on the modalities from the properties file.
     *
     * @param dicomObj
     *            Dicom object.
     * @return Modality
     */
    public static String getModality(final XjDicomObject dicomObj) {
        String modality = null;
        final String supportedModalities = CvPropertiesManager.getProperty(
                "cvf.modalities", "mr,ct,pr");
        if (supportedModalities != null) {
            final String[] modalities = supportedModalities.split(",");
            if ((modalities != null) && (modalities.length > 0)) {
                for (int i = 0; i < modalities.length; i++) {
                    modality = modalities[i].trim().toLowerCase();
                    // The tag is read and toString'd on every pass; a missing modality throws
                    // NullPointerException.
                    final String modalityFromComposite = dicomObj.getValue(
                            DicomUtils.Modality[0], DicomUtils.Modality[1])
                            .toString();
                    if (modalityFromComposite.trim()
                            .equalsIgnoreCase(modality) == true) {
                        return modality;
                    }
                }
                // When no listed modality matches, the last one in the list is returned, not null.
                return modality;
            }
        }
        return modality;

    }

    /**
     * Gets the current modality from the CVIdcapable instance.
     * @param cap_
     *            XIdCapable.
     * @return String represents the modality currently selected.
     */
    public static String getCurrentModality(final Capable cap_) {
        if (cap_ == null) {
            return null;
        }

        // Get the visualization volume associated with the viewport/ load point.
        final XjVolumeCapable volCap = (XjVolumeCapable) cap_
                .getCapable(XjVolumeCapable.class.getName());
        if ((volCap != null) && (volCap.getVolume() != null)) {
            return DicomUtils.getModality(volCap.getVolume());
        }

        // Not found ... now get the use the frame owner.
        final FrameOwner focap = (FrameOwner) cap_
                .getCapable(FrameOwner.class.getName());

        // Volume modality takes precedence; the frame is used only when there is no volume.
        if ((focap == null) || !(focap.getFrame() instanceof XpDicomObject)) {
            return null;
        }

        return DicomUtils.getModality((XpDicomObject) focap
                .getFrame());

    }

    /**
     * To return the value of plugin loading capabilities from rendererproperties.
     * @return Boolean for plugin loading capability.
     */

    public static boolean isPluginLoad() {
        return CvPropertiesManager.getBoolean("cvf.loadplugins", false);

    }

    /**
     * To determine if cine is playing, in case of user initiated stop
     *
     * @param capable
     * @return
     */
    public static boolean isCinePlaying(final Capable capable) {
        if (capable != null) {
            final CineCapable ccap = (CineCapable) capable
                .getCapable(CineCapable.class.getName());
            final XpCineCapable xpccap = (XpCineCapable)capable.getCapable(XpCineCapable.class.getName());
            if (ccap != null && ccap.getCine()) {
                // A paused cine still counts as not playing although cine stays enabled.
                if (xpccap != null  && xpccap.isPaused()) {
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the modality of a Dicom Composite , based on the modalities from the properties file.
     * @param refComposite
     *            the dicom composite
     * @return
     */
    public static String getModality(final DicomComposite refComposite) {
        String modality = null;
        final String supportedModalities = CvPropertiesManager.getProperty(
                "cvf.modalities", "mr,ct,pr");
        if (supportedModalities != null) {
            final String[] modalities = supportedModalities.split(",");
            if ((modalities != null) && (modalities.length > 0)) {
                for (int i = 0; i < modalities.length; i++) {
                    modality = modalities[i].trim().toLowerCase();
                    final DMTag tag = new DMTag(DicomUtils.Modality[0],
                            DicomUtils.Modality[1]);
                    final String modalityFromComposite = (String) refComposite
                            .getValue(tag);
                    if (modalityFromComposite.trim()
                            .equalsIgnoreCase(modality) == true) {
                        return modality;
                    }
                }
                return modality;
            }
        }
        return modality;

    }

    /**
     * Method to delete directory
     *
     * @param dir
     * @throws IOException
     */
    public static void delete(final File dir) throws IOException {
        if (dir.isDirectory()) {
            final File[] fileList = dir.listFiles();
            // listFiles is null on I/O errors, which would throw here; delete results are not
            // checked.
            for (int i = 0; i < fileList.length; ++i) {
                final File file = fileList[i];
                delete(file);
            }
        }
        dir.delete();
    }

    /**
     * @param typeName
     * @param paramtype
     * @param args      @return Object
     */
    public static Object createInstance(final String typeName,
            final Class[] paramtype, final Object[] args) {
        Object obj = null;
        final Class cl = getClass(typeName);
        if (cl != null) {
            try {
                final Constructor c = cl.getConstructor(paramtype);
                if (c != null) {
                    obj = c.newInstance(args);
                }
            }
            catch (final NoSuchMethodException nsme) {
                nsme.printStackTrace();
            }
            catch (final InvocationTargetException ite) {
                ite.printStackTrace();
            }
            catch (final IllegalAccessException iae) {
                iae.printStackTrace();
            }
            catch (final InstantiationException ie) {
                ie.printStackTrace();
            }
        }
        else {
            logger.log(Level.INFO,
                    "CvUtils.create() :: Error looking implementation "
                            + typeName);
        }
        return obj;
    }

    /**
     * This method returns class using the thread context classloader (property cvf.useThreadContextClassLoader set) or
     * using the current classloader to load this class.
     * @param className className
     * @return Class corresponding to class name passed
     */
    public static Class getClass(final String className) {
        Class c = null;

        // The context loader is tried first when enabled; any Throwable falls back to
        // Class.forName.
        if (CvUtils.useThreadContextClassLoader) {
            try {
                c = Class.forName(className, true, Thread.currentThread()
                        .getContextClassLoader());
            }
            catch (final Throwable e) {
                logger.log(
                        Level.WARNING,
                        "Error instantiating Class using current thread context class loader, using current class loader to load "
                                + className + " " + e.getLocalizedMessage());
            }
        }
        if (c == null) {
            try {
                c = Class.forName(className);
            }
            catch (final ClassNotFoundException ex) {
                logger.log(Level.WARNING,
                        "Class " + className + " not found exception. "
                                + ex.getLocalizedMessage());
            }
        }
        return c;
    }

    /**
     * Method returns the appropriate Dicom Printable.
     *
     * @param comp
     * @return DicomPrintable
     */
    public static DicomPrintable getDicomPrintable(final JComponent comp) {
        DicomPrintable dicomPrintable_ = null;
        final String dicomPrintableClass = CvPropertiesManager.getProperty(
                "cvf.dicomPrintable.class",
                "com.ge.med.cse.cvf.util.DicomPrintablePort");
        if (dicomPrintableClass != null) {
            dicomPrintable_ = (DicomPrintable) CvUtils
                    .createInstance(dicomPrintableClass,
                            new Class[]{
                                JComponent.class
                            }, new Object[]{
                                comp
                            });
            CvUtils.logger.log(Level.FINE,
                    "Created DicomPrintable for class {0}", dicomPrintableClass);
        }
        else {
            logger.log(Level.INFO, "No DicomPrintable class found");
        }
        return dicomPrintable_;
    }

    /**
     * method to return whether film printing is in progress or not. The job will contain a key for PrintProgress attribute the end.
     * @param job
     *            DocPrintJob
     * @return boolean value
     */
    public static boolean isFilmPrintingInProgress(final DocPrintJob job) {
        final PrintJobAttributeSet attributes = job.getAttributes();
        // Printing is in progress while the job carries a PrintProgress attribute.
        return ((attributes != null) && (attributes.get(PrintProgress.class) != null));
    }

    /**
     * To convert the elapsed time in ms to Seconds .
     * @param ms
     *           long time
     * @return timeInSec
     *           double seconds
     */
    public static double getTimeInSeconds(final long ms) {
        double timeInSec = 0.0;
        try {
            timeInSec = ms / 1000.0;
        }
        catch (final Exception e) {
            logger.log(Level.WARNING,
                    " Error while converting elapsed Time in to Seconds for :"
                            + ms + "; error message:" + e.getMessage());
        }
        return timeInSec;
    }

    /**
     * This method checks if there are other images in series than the current displayed images.
     * @param cap
     *            XjCapabale
     * @return Boolean Return true if only current series.
     */
    public static boolean isOnlySeries(final Capable cap) {
        final XpDicomElement eid = new XpDicomElement(0x0020, 0x0010);
        final XpDicomElement euid = new XpDicomElement(0x0020, 0x000D);
        final XpDicomElement suid = new XpDicomElement(0x0020, 0x000E);
        XpMedicalImage image = null;
        final DMSession sess = getDMSystem().getLocalDB();

        final FrameOwner fpc = (FrameOwner) cap.getCapable(FrameOwner.class
                .getName());
        if ((fpc != null) && (fpc.getFrame() instanceof XpMedicalImage)) {
            image = (XpMedicalImage) fpc.getFrame();
        }

        if ((image == null) || (sess == null)) {
            return false;
        }

        image.getValue(eid);
        image.getValue(euid);
        image.getValue(suid);

        // Query values are concatenated without quoting; the exam number clause is added only when
        // present.
        String query = "(0x0020, 0x000D) = " + euid.getStringValue();

        if ((eid.getStringValue() != null)
                && (eid.getStringValue().trim().length() > 0)) {
            query += " AND (0x0020, 0x0010) = " + eid.getStringValue();
        }
        query += " AND (0x0020, 0x000E) = " + suid.getStringValue();

        final DMObject[] objs = sess.getRelated(CvUtils.SERIES, new DMQuery(
                query));
        if ((objs != null) && (objs.length != 0)) {
            DMObject current = objs[0];// --> Current Series.
            if (null != current) {
                final DMObject next = getDMSystem().getNextInBrowser(current, false);

                // The series is the only one when the browser's next series is the same object.
                if ((null != next) && current.equals(next)) {
                    return true;
                }
            }
        }
        return false;

    }

    /**
     * This method clones the supplied screen.
     *
     * @param scrn
     *            XPscreen
     * @return XPscreen
     */
    public static XPscreen cloneScreen(final XPscreen scrn) {
        XPscreen cscrn = null;
        try {
            cscrn = new XPscreen();
            // set the bounds
            cscrn.setBounds(0, 0, scrn.getWidth(), scrn.getHeight());
            // set the layout
            cscrn.setLayout(scrn.getScreenLayout());
            // Get viewport lists
            final int num = scrn.getNumPorts();
            for (int i = 0; i < num; i++) {
                final JComponent c = scrn.getPort(i);
                if (c instanceof XpViewport) {
                    cscrn.addPort(cloneViewport((XpViewport) c, -1), i);
                }
                else {
                    // Add a blank port handler
                    final XPscreen.EmptyPort ep = new XPscreen.EmptyPort();
                    cscrn.addPort(ep, i);
                }
            }
            // Now set the layout for the pending headers for the viewports
            cscrn.setLayout(scrn.getScreenLayout());
        }

        catch (final Exception ce) {
            ce.printStackTrace();
        }

        return cscrn;
    }

    /**
     * This method clones the supplied viewport.
     *
     * @param port
     *            XpViewport
     * @param portindex
     *            int
     * @return XpViewport
     */
    public static XpViewport cloneViewport(final XpViewport port,
            final int portindex) {
        XpViewport comp = null;
        if (port == null) {
            return null;
        }
        if (port instanceof XpCompositePort) {
            final XpCompositePort cp = (XpCompositePort) port;
            if (portindex != -1) {
                final XpFrameVisualizer fv = cp.getPort(portindex);
                if (fv != null) {
                    comp = (XpViewport) fv.clone();
                    copyObject(fv, (XpSingularPort) comp, true); // port to port copy
                }
            }
            else {
                // create a new tiled viewport
                final int rows = cp.getRows();
                final int cols = cp.getCols();
                final int numports = rows * cols;
                final XpMultiImageViewport mivp = new XpMultiImageViewport();
                mivp.setRowCol(rows, cols);
                XpFrameVisualizer fv = null;
                XpFrameVisualizer sfv = null;
                XpImageScene scene = null;
                for (int i = 0; i < numports; i++) {
                    fv = mivp.getPort(i);
                    sfv = cp.getPort(i);
                    scene = sfv.getScene();
                    if (scene == null) {
                        // A missing scene stops copying and returns the tiled port with only the
                        // earlier tiles filled.
                        return mivp;
                    }
                    if (i == 0) {
                        mivp.setImages(new XpMedicalImage[]{
                            (XpMedicalImage) scene.getFrame()
                        });
                    }
                    else {
                        mivp.addImage((XpMedicalImage) scene.getFrame(), i);
                    }
                    final XpImageScene newscene = fv.getScene();
                    newscene.setImageRenderAttributes(scene
                            .getImageRenderAttributes());
                    fv.getMedicalImageVc().refreshImageRenderAttributes();
                    // copy over all the original rois of the image.
                    final List rl = scene.getRois();
                    for (int j = 0; j < rl.size(); j++) {
                        final RoiActor ra = (RoiActor) rl.get(j);
                        if (ra instanceof Replicable) {
                            final Replicable sr = (Replicable) ra;
                            final RoiActor newra = (RoiActor) sr.clone();
                            if (newra != null) {
                                newscene.add(newra);
                            }
                        }
                    }
                    final List ual = scene.getUserAnnos();
                    for (int j = 0; j < ual.size(); j++) {
                        final XpUserAnnotationModel uam = (XpUserAnnotationModel) ual
                                .get(j);
                        final XpUserAnnotationModel newuam = (XpUserAnnotationModel) uam
                                .clone();
                        newscene.add(newuam);
                    }
                    fv.syncScene();
                    // copy the replicable components of the source port
                    copyObject(sfv, fv, false, true);
                }
                comp = mivp;
            }
        }
        else if (port instanceof XpImageViewport) {
            // clone to a frame visualizer
            final XpImageViewport p = (XpImageViewport) port;
            // get current scene
            if (p.getScene(p.getFrameIndex()) == null) {
                return null;
            }
            // create a frame visualizer with a scene
            final XpFrameVisualizer fv = new XpFrameVisualizer();
            final Object scene = p.getScene(p.getFrameIndex()).clone();
            fv.setFrameScene((XpImageScene) scene, p.getMedicalImageVc()
                    .getDicomSource());
            // The new frame visualizer is returned as the clone.
            copyObject(p, fv, false); // port to port copy
            comp = fv;
        }
        else if (port instanceof XpFrameVisualizer) {
            comp = (XpViewport) port.clone();
            copyObject((XpFrameVisualizer) port, (XpSingularPort) comp, true); // port to port copy
        }
        else {
            comp = (XpViewport) port.clone();
        }
        return comp;
    }

    /**
     * Copies the objects (mainly roi objects) from the source porty to the destination one.
     *
     * @param source
     *            XpSingularPort
     * @param out
     *            XpSingularPort
     * @param mivconly
     *            boolean
     */
    public static void copyObject(final XpSingularPort source, // the source
                                                                          // port
            final XpSingularPort out, final boolean mivconly) {
        copyObject(source, out, mivconly, false);
    }

    /**
     * Copies the objects (mainly roi objects) from the source port to the destination one.
     *
     * @param source
     *            XpSingularPort
     * @param out
     *            XpSingularPort
     * @param mivconly
     *            boolean
     * @param scaleRefViewport
     *            boolean
     */
    public static void copyObject(final XpSingularPort source, // the source
                                                                          // port
            final XpSingularPort out, final boolean mivconly,
            final boolean scaleRefViewport) {
        final XpSingularPort iv = out;
        Component c = null;
        Component newcomponent = null;

        if (!mivconly) {
            final XpImage2DVc ivc = source.getMedicalImageVc().getImageVc();
            final int childCount = ivc.getComponentCount();
            for (int i = 0; i < childCount; i++) {
                c = ivc.getComponent(i);
                if (c.isVisible() && (c instanceof Replicable)) {
                    final Replicable rep = (Replicable) c;
                    newcomponent = (Component) rep.clone();
                    if (newcomponent != null) {
                        iv.getMedicalImageVc().getImageVc().add(newcomponent);
                    }
                }

            }
        }
        final XpMedicalImage2DVc mivc = source.getMedicalImageVc();
        final int comps = mivc.getComponentCount();
        for (int i = 0; i < comps; i++) {
            c = mivc.getComponent(i);
            if (c.isVisible() && (c instanceof Replicable)) {
                final Replicable rep = (Replicable) c;
                newcomponent = (Component) rep.clone();
                if (newcomponent != null) {
                    // Keeps the source child index so the clone sits at the same layer order.
                    iv.getMedicalImageVc().add(newcomponent, i);
                    if (newcomponent instanceof XpReferenceVpContentPane) {
                        ((XpReferenceVpContentPane) newcomponent)
                                .setScaling(scaleRefViewport);
                    }
                }

            }
        }

    }

    /**
     * This method returns the selected Screen's, Image type.
     *
     * @param com1
     *            JComponent
     * @return String
     */
    public static String getImageType(final JComponent com1) {

        if (com1 instanceof XPscreen) {
            final XPscreen scrn = (XPscreen) com1;
            final JComponent comp = scrn.getSelectedPort();
            if (comp instanceof T3DViewport) {
                final XjDicomObject dobj = ((T3DViewport) comp).getVolume();
                return DicomUtils.getImageType(dobj);
            }
            else {
                final FrameOwner fo = (FrameOwner) scrn.getCapable("com.ge.med.terra.jami.capable.FrameOwner");
                final XpDicomObject dobj = (XpDicomObject) fo.getFrame();
                return DicomUtils.getImageType(dobj);
            }
        }
        return null;
    }

    /**
     * Returns the innermost viewport component under the mouse pointer, or the selected one.
     *
     * @param selPort
     *            JComponent
     * @return JComponent
     */
    public static JComponent getSelectedViewportComp(JComponent selPort) {
        final Point mousePt = MouseInfo.getPointerInfo().getLocation();
        Point dispPt = new Point(mousePt);

        while (selPort instanceof SelectionCapable) {
            final SelectionCapable selCap = (SelectionCapable) selPort;
            selPort = selCap.getViewportComponent(selCap.getComponentSelection());
            // Prefer the viewport under the mouse pointer over the selected one.
            for (int i = 0; i < selCap.getNumComponents(); ++i) {
                final JComponent c = selCap.getViewportComponent(i);
                dispPt.setLocation(mousePt);
                SwingUtilities.convertPointFromScreen(dispPt, c);
                // The first child under the pointer wins; the descent continues while the chosen
                // child is itself selection capable.
                if (c.contains(dispPt)) {
                    selPort = c;
                    break;
                }
            }
        }
        return selPort;
    }

    /**
     * A method to parse the Protocols Directories.
     */
    public static void parseBatchProtocolFiles() {
        final String protodir = System.getProperty("VVBatchProtcolDir");

        if (protodir != null) {
            final File protf = new File(protodir);
            final String[] files = protf.list();
            if (files != null) {
                for (final String subdir : files) {
                    if (!subdir.startsWith(".")) {
                        final String subdirpath = protodir + File.separator + subdir;
                        final File f = new File(subdirpath);

                        if (f.isDirectory()) {
                            final String[] subfiles = f.list();
                            if ((subfiles != null) && (subfiles.length > 0)) {
                                final ArrayList<String> flmfile = new ArrayList<String>();
                                for (final String flmfilename : subfiles) {
                                    if (!flmfilename.startsWith(".") && (!flmfilename.startsWith("#")) && flmfilename.endsWith(".flm")) {
                                        // Stores names without ".flm"; files starting with "." or
                                        // "#" are skipped.
                                        flmfile.add(flmfilename.substring(0, flmfilename.indexOf(".flm")));
                                    }
                                }
                                if (flmfile.size() > 0) {
                                    vxtlprotocolMap.put(subdir, flmfile.toArray(new String[flmfile.size()]));
                                }
                            }
                            else {
                                // An empty anatomy directory maps to a one-element array holding
                                // null.
                                vxtlprotocolMap.put(subdir, new String[]{
                                    null
                                });
                            }
                        }
                    }
                }
            }
            else {
                System.err.println("ERROR: Protocol Directory is invalid");
            }
        }
        else {
            System.err.println("ERROR : System property for Protocol Dir returned NULL");
        }
    }

    /**
     *
     * @return The String array of different sub-directory in Protocol Dir.
     */
    public static String[] getAnatomyList() {
        return vxtlprotocolMap.keySet().toArray(new String[vxtlprotocolMap.size()]);
    }

    /**
     *
     * @param anatomy
     * @return The List of protocol inside sub-directory in Protocol Dir.
     */
    public static String[] getProtocolList(final String anatomy) {
        // Returns null for an unknown anatomy or before parseBatchProtocolFiles has run.
        return vxtlprotocolMap.get(anatomy);
    }

    /**
     * Set Render Style on Capable.
     * @param t3dRndrCap an instance of T3DRenderStyleCapable
     * @param rStyle rendering style
     */
    public static final void setT3DRenderStyle(final T3DRenderStyleCapable t3dRndrCap, String rStyle) {
        if (t3dRndrCap == null) return;
        if ((rStyle == null) || (rStyle.length() == 0)) return;
        final int rStyleInterpolation = Integer.parseInt(CvPropertiesManager.getProperty("cvf.3d.defaultRenderingQuality","2"));
        // Only quality 1 maps the major-axis and .TC styles to their plain forms; other values
        // pass styles through.
        if (rStyleInterpolation == 1) {
            if (rStyle.equalsIgnoreCase("MAJOR_AXIS_AVERAGE")) {
                rStyle = "AVERAGE";
            } else if (rStyle.equalsIgnoreCase("MAJOR_AXIS_MIP")) {
                rStyle = "MIP";
            } else if (rStyle.equalsIgnoreCase("MAJOR_AXIS_MINIP")) {
                rStyle = "MINIP";
            } else if (rStyle.equalsIgnoreCase("REFORMAT.TC")) {
                rStyle = "REFORMAT";
            }
        }
        t3dRndrCap.setRenderStyle(rStyle);
    }

    /**
     * Convert render style based on rendering quality.
     * @param rStyle a String
     * @return the converted render style, or an empty String if none was given.
     */
    public static final String getT3DRenderStyle(String rStyle) {
        if ((rStyle == null) || (rStyle.length() == 0)) return "";
        final int rStyleInterpolation = Integer.parseInt(CvPropertiesManager.getProperty("cvf.3d.defaultRenderingQuality","2"));
        if (rStyleInterpolation == 1) {
            if (rStyle.equalsIgnoreCase("MAJOR_AXIS_AVERAGE")) {
                rStyle = "AVERAGE";
            } else if (rStyle.equalsIgnoreCase("MAJOR_AXIS_MIP")) {
                rStyle = "MIP";
            } else if (rStyle.equalsIgnoreCase("MAJOR_AXIS_MINIP")) {
                rStyle = "MINIP";
            } else if (rStyle.equalsIgnoreCase("REFORMAT.TC")) {
                rStyle = "REFORMAT";
            }
        }
        return rStyle;
    }

    /**
     * Method to return the scaled Icon.
     * @param icon Icon
     * @param iconwidth int
     * @param iconheight int
     * @return icon
     */
    public static Icon getScaledIcon(final Icon icon, final int iconwidth, final int iconheight) {
        Icon ic = null;
        if (icon instanceof ImageIcon) {
            Image img = ((ImageIcon) icon).getImage();
            if (img != null) {
                ic = new ImageIcon(img.getScaledInstance(iconwidth, iconheight, Image.SCALE_SMOOTH));
            } else {
                ic = (ImageIcon) icon;
            }
        } else if (icon instanceof Icon) {
            ic = icon;
        }
        return ic;
    }

    /**
     * Returns the selected viewport for the given class.
     *
     * @param cap_
     *            Capable
     * @param c
     *            Class
     * @return XpViewport
     */
    public static XpViewport findSelectedViewportByClass(final Capable cap_,
            final Class c) {
        if (cap_ == null) {
            return null;
        }
        // get selection capable
        SelectionCapable selCap = (SelectionCapable) cap_
                .getCapable(SelectionCapable.class.getName());

        if (selCap == null) {
            return (c.isInstance(cap_) && (cap_ instanceof XpViewport) ? (XpViewport) cap_
                    : null);
        }
        // check if the capable itself is selected
        if ((selCap instanceof XpViewport) && c.isInstance(selCap)) {
            return (XpViewport) selCap;
        }
        JComponent comp = null;
        do {
            comp = selCap.getViewportComponent(selCap.getComponentSelection());
            if (c.isInstance(comp) && (comp instanceof XpViewport)) {
                return (XpViewport) comp; // Return the current viewport.
            }
            selCap = (comp instanceof SelectionCapable ? (SelectionCapable) comp
                    : null);
        }
        while ((comp != null) && (selCap != null));
        {
            if (c.isInstance(cap_) && (cap_ instanceof XpViewport)) {
                return (XpViewport) cap_;
            }
        }
        return null;
    }

    /**
     * Returns the mouse pointer location relative to the viewport, or null if it is outside.
     * @param comp
     *            Component.
     * @return Point
     */
    public static Point findMousePointerLocation(final Component comp) {
        if (!(comp instanceof XpViewport)) {
            return null;
        }

        final Point pt = MouseInfo.getPointerInfo().getLocation();
        final Point dpt = new Point(pt);
        final Point cpt = comp.getLocationOnScreen();
        final int w = comp.getWidth();
        final int h = comp.getHeight();
        Point newpt = null;
        // Edges are inclusive, so a point on the right or bottom edge gives x == w or y == h.
        if ((dpt.x >= cpt.x) && (dpt.y >= cpt.y) && (dpt.x <= (cpt.x + w))
            && (dpt.y <= (cpt.y + h))) {
             newpt = new Point(dpt.x - cpt.x, dpt.y - cpt.y);
        }
        return newpt;
    }

    /**
     * This method will generate DicomComposite for the given 3D Image .
     * @param t3vp - 3D viewport holding the volume.
     * @param params - Parameter of type XpSaveParameters
     * @param imgtype - of type XpSaveImage.ImageType
     * @param img - XpBufferedImage
     *
     * @return InputStream DicomComposite to its input form.
     */
    public static InputStream getDicomComposite(final T3DViewport t3vp, final XpSaveParameters params, final XpSaveImage.ImageType imgtype, final XpBufferedImage img) {
        final DicomComposite dc = new DicomComposite();

        // Read the volume
        final XjVolumeInfo volume = t3vp.getVolume();

        // Read the composite
        FileInputStream inStream = null;
        try {
            // The stream is closed in finally whether reading succeeded or not.
            inStream = new FileInputStream(volume.getRelatedComposite());
            dc.read(inStream);
        } catch (DMException ex) {
            logger.log(Level.WARNING, "Unable to read the DicomComposite file. " + ex.getLocalizedMessage());
            return null;
        } catch (FileNotFoundException ex) {
            logger.log(Level.WARNING, "Unable to find DicomComposite file. " + ex.getLocalizedMessage());
            return null;
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    logger.log(Level.WARNING, "Unable to close the input stream " + e.getLocalizedMessage());
                }
            }
        }

        // Get the dicom composite
        final XpSaveImage save = new XpSaveImage();
        save.setReferenceDicomComposite(dc);

        // Get the fillsaveparameters
        final XpFillSaveParameters fillSaveParameters = save.createFillSaveParameters(imgtype, t3vp); // Passing 3D object
        if (fillSaveParameters != null) {
            final boolean fillStatus = fillSaveParameters.fillSaveParameters(params);
            if (!fillStatus) {
                logger.log(Level.WARNING, "Unable to fill the save parameters.");
                return null;
            } else {
                return dc.getInputStream();
            }
        } else {
            logger.log(Level.WARNING, "Unable to fill the save parameters.");
            return null;
        }
    }

    /**
     * This method will Get Key for the given Image Type.
     * .
     * @param cap Capable
     * @return Key String
     */
    public static String getImageTypeKey(final Capable cap) {
        if (cap != null) {
            String imgType = null;
            final AnnotCapable annotCap = (AnnotCapable) cap
                    .getCapable(AnnotCapable.class.getName());
            // A missing AnnotCapable throws NullPointerException here.
            final XpAnnotationGenerator ag = annotCap.getAnnotationGenerator();
            XpDicomObject dobj = null;
            final T3DViewport t3dport = (T3DViewport) findSelectedViewportByClass(
                    cap, T3DViewport.class);
            if (t3dport != null) {
                dobj = t3dport.getDicomSource();
            }
            else {
                final FrameOwner fo = (FrameOwner) cap.getCapable("com.ge.med.terra.jami.capable.FrameOwner");
                if (fo != null) {
                    dobj = (XpDicomObject) fo.getFrame();
                }
            }

            if ((dobj != null) && (ag instanceof XpApdAnnotationGenerator)) {
                imgType = ((XpApdAnnotationGenerator) ag).getImageTypeKey(dobj);
            }
            // Falls back to modality when the generator gives no key; a null dobj here is passed
            // to getModality.
            if ((imgType == null) || (imgType.trim().equals(""))) {
                imgType = DicomUtils.getModality(dobj);
            }
            if (imgType != null) {
                imgType = imgType.toUpperCase(Locale.ENGLISH);
            }
            return imgType;
        }
        return null;

    }

    /**
     * This method will copy the state from the source viewport to the destination viewport.
     * Values that will be copied are :
     * 1. DisplayMode of the viewport.
     * 2. Render attributes (including WW/WL)
     * 3. Tick marks status
     * 4. Annotation group and visibility
     * @param srcport source viewport
     * @param destport destination viewport
     * @param applyToAll whether render attributes are applied to all scenes of the destination
     */
    public static void copyState(final XpViewport srcport, final XpViewport destport, final boolean applyToAll) {
        // Copying a port onto itself is skipped.
        if ((srcport != null) && (destport != null) && (srcport != destport)) {
            final DisplayModeCapable sdmcap = (DisplayModeCapable) srcport.getCapable(DisplayModeCapable.class.getName());
            final DisplayModeCapable ddmcap = (DisplayModeCapable) destport.getCapable(DisplayModeCapable.class.getName());
            if ((sdmcap != null) && (ddmcap != null)) {
                ddmcap.setDisplayMode(sdmcap.getDisplayMode());
            }

            // Apply the image render attributes only to first image of the composite or singular view port
            final XpImageRenderAttributesOwner siraown = (XpImageRenderAttributesOwner) srcport.getCapable(XpImageRenderAttributesOwner.class.getName());
            final XpImageRenderAttributesOwner diraown = (XpImageRenderAttributesOwner) destport.getCapable(XpImageRenderAttributesOwner.class.getName());
            if ((siraown != null) && (diraown != null)) {
                final XpImageRenderAttributes sira = siraown.getImageRenderAttributes();
                if (!applyToAll) {
                    final XpImageRenderAttributes dira = diraown.getImageRenderAttributes();
                    dira.set(sira);
                } else {
                    // Apply the image render attributes to all images in the composite viewport
                    XpImageScene[] scenes = null;
                    if (destport instanceof XpCompositePort) {
                        final XpCompositePort cport = (XpCompositePort) destport;
                        scenes = new XpImageScene[cport.getNumScenes()];
                        for (int i = 0; i < cport.getNumScenes(); ++i) {
                            scenes[i] = cport.getScene(i);
                        }
                    } else if (destport instanceof XpImageViewport) {
                        final XpImageViewport iport = (XpImageViewport) destport;
                        scenes = new XpImageScene[iport.getNumScenes()];
                        for (int i = 0; i < iport.getNumScenes(); ++i) {
                            scenes[i] = iport.getScene(i);
                        }
                    }
                    if ((scenes != null) && (scenes.length > 0)) {
                        for (int i = 0; i < scenes.length; ++i) {
                            scenes[i].getImageRenderAttributes().set(sira);
                        }
                    }
                }
            }

            // Apply the tick marks to the view port (1 horizontal, 0 vertical)
            final XpTickMarkCapable dtmcap = (XpTickMarkCapable) destport.getCapable(XpTickMarkCapable.class.getName());
            if (dtmcap != null) {
                // Tick marks follow display preferences, not the source port.
                if (XPDisplayPrefsUtils.getHorizontalTicksStatus()) {
                    dtmcap.addTickMark(XpTickMarkRuler.HORIZONTAL);
                } else {
                    dtmcap.removeTickMark(XpTickMarkRuler.HORIZONTAL);
                }
                if (XPDisplayPrefsUtils.getVerticalTicksStatus()) {
                    dtmcap.addTickMark(XpTickMarkRuler.VERTICAL);
                } else {
                    dtmcap.removeTickMark(XpTickMarkRuler.VERTICAL);
                }
            }

            // Copy annotation details
            final AnnotCapable sacap = (AnnotCapable) srcport.getCapable(AnnotCapable.class.getName());
            final AnnotCapable dacap = (AnnotCapable) destport.getCapable(AnnotCapable.class.getName());
            if ((sacap != null) && (dacap != null)) {
                final String annoGrp = sacap.getAnnotationGroup();
                if (annoGrp != null) { // Set the annotation group (if valid) and force refresh
                    dacap.setAnnotationGroup(annoGrp, true);
                }
                dacap.setAnnotationVisible(sacap.isAnnotationVisible());
            }

            // Force update the view port to refect the changes (regardless of whether image is visible or not)
            destport.refreshContents();
            destport.repaint();

        }
    }

    /**
     * This method checks to see if the currently selected series is of a supported modality and return true/false accordingly.
     * @param modality
     * @return
     */
    public static boolean checkForSupportedModality(final String modality) {
        boolean supported = false;
        if (modality != null && modality.trim().length() > 0) {
            for (int i = 0; i < CvUtils.modalities.length; i++) {
                // modalities comes from "cvf.modalities" with default "ct,mr,pr,sc", read once at
                // class load, untrimmed.
                if (CvUtils.modalities[i].equalsIgnoreCase(modality)) {
                    supported = true;
                    break;
                }
            }
        }
        return supported;
    }

    /**
     * Creates a Copy of the View Port.
     * @param port 
     * @param renderType
     * @return copy of the port
     */
    public static XpSingularPort createViewPortCopy(XpFrameVisualizer port, String renderType) {
        XpFrameVisualizer fv = null;
        XpImageScene newscene = null;
        final XpImageScene fscene = port.getScene();
        if (renderType != null) {
            fv = new XpFrameVisualizer(renderType);
        } else {
            fv = new XpFrameVisualizer();
        }
        fv.setSize(port.getSize());
        fv.setPreferredSize(port.getPreferredSize());
        if (fscene != null) {
            newscene = (XpImageScene) fscene.clone();
            fv.setFrameScene(newscene, port.getMedicalImageVc().getDicomSource());
        }
        return fv;
    }
    
    /**
     * Method to return the scaled Icon.
     * @param icon Object
     * @return icon
     */
    public static Icon getScaledIcon(final Object icon) {
        Icon ic = null;
        if (icon instanceof ImageIcon) {
            final Image img = ((ImageIcon) icon).getImage();
            if (img != null) {
                // Scales to the fixed 24x24 iconSize.
                ic = new ImageIcon(img.getScaledInstance(CvUtils.iconSize.width, CvUtils.iconSize.height, Image.SCALE_SMOOTH));
            }
            else {
                ic = (ImageIcon) icon;
            }
        }
        else if (icon instanceof Icon) {
            ic = (Icon) icon;
        }
        return ic;
    }
}
