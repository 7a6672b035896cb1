/*
 * Fills an annotation model's named properties with overlay text: ROI statistic labels, cursor
 * position and value, frame numbers, window settings, zoom, orientation and acquisition details.
 * The outer class holds the ROI logic. setROIInfo walks a viewport's child components and collects
 * labels from visible statistics ROIs and info-label reporters. It orders them by a selection
 * history and writes up to a configured number into fixed property slots. Each nested class
 * overrides configAnnotation for one kind of image, reading the frame through FrameOwner and
 * render settings through XpImageRenderAttributesOwner, and some delegate to the inherited
 * configAnnotation before or after their own work. The selection history lives in instance fields,
 * so ROI ordering depends on earlier calls to the same object.
 */
package com.ge.med.cse.cvf.annotation;

import com.ge.med.cse.cvf.roi.CvContinuousReporter;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.cse.cvf.util.DSAImageOp;
import com.ge.med.cse.cvf.util.DicomUtils;
import com.ge.med.cse.cvf.util.ValueBasedDecimalFormatter;
import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.jami.RoiActor;
import com.ge.med.terra.jami.XpAnnotationVc;
import com.ge.med.terra.jami.XpDicomElement;
import com.ge.med.terra.jami.XpDicomObject;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.XpImageOrientation;
import com.ge.med.terra.jami.XpImageRoiVc;
import com.ge.med.terra.jami.XpMedicalImage2DVc;
import com.ge.med.terra.jami.XpSlice;
import com.ge.med.terra.jami.XpVisualComponent;
import com.ge.med.terra.jami.annotation.XpAnnotationModel;
import com.ge.med.terra.jami.annotation.XpMRCTApdAnnotationConfig;
import com.ge.med.terra.jami.capable.FrameOwner;
import com.ge.med.terra.jami.capable.InfoLabelReporter;
import com.ge.med.terra.jami.capable.Visible;
import com.ge.med.terra.jami.filter.XpImageOp;
import com.ge.med.terra.jami.platform.dm.XpMedicalDmImage;
import com.ge.med.terra.jami.render.XpImageRenderAttributes;
import com.ge.med.terra.jami.render.XpImageRenderAttributesOwner;
import com.ge.med.terra.jami.roi.XpStatisticsRoi;
import com.ge.med.terra.tap.dm.DMComposite;
import com.ge.med.terra.tap.dm.DMImage;
import com.ge.med.terra.tap.dm.DMSequence;
import com.ge.med.terra.tap.dm.DMTag;

import java.awt.Component;
import java.awt.image.IndexColorModel;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;

/**
 * Default annotation configuration. The nested classes provide the
 * modality-specific annotation configurations.
 */
public class XpCvApdAnnotationConfig extends XpMRCTApdAnnotationConfig {

    protected static final Logger logger = Logger.getLogger(XpCvApdAnnotationConfig.class.getName());
    /**
     * Bounds for the configured ROI label count: any parsed value outside 3 to 5 falls back to 3.
     */
    private static final int DEFAULT_ROI_RESULTS = 3;
    private static final int MAX_ALLOWED_ROI_RESULTS = 5;
    /**
     * Property names for the ROI label slots in fill order, so index 0 receives the first label
     * written. roiResult3 is therefore filled before roiResult2 and roiResult1, and the five names
     * match the largest allowed count.
     */
    private static final String[] roiPropName = {"roiResult3", "roiResult2", "roiResult1", "roiResult96", "roiResult97"};
    /**
     * Formats RAS distances with at least one integer digit and exactly two decimals, so 12.5
     * becomes 12.50 and 0.125 becomes 0.12 or 0.13 by DecimalFormat rounding.
     */
    private static final DecimalFormat rasf = new DecimalFormat("###0.00");
    private static final ValueBasedDecimalFormatter dfe = new ValueBasedDecimalFormatter();
    /**
     * Index n holds n spaces and is used to right-pad the four cursor lines to the longest one.
     * The array covers length differences of zero to nine characters.
     */
    private static final String[] pads = {"", " ", "  ", "   ", "    ", "     ", "      ", "       ", "        ", "         "};
    /**
     * Labels gathered on the latest setROIInfo call, indexed in the order their components were
     * found. The list is cleared at the start of each call.
     */
    private ArrayList roiInfoList = new ArrayList();
    /**
     * Selection history as decimal strings of ROI indices, with the most recently selected last.
     * Unlike roiInfoList it survives between calls and is rewritten when ROIs are selected,
     * removed or added.
     */
    private LinkedList lastSelectedRois = new LinkedList();
    /**
     * Read once when the class loads. getROIAnnotationCount parses it again on every call.
     */
    private static final String ROI_ANNOTATION_COUNT = CvPropertiesManager.getProperty("cvf.roi.annotations.limit");
    /**
     * Index in roiInfoList of the ROI whose actor reports itself selected during the current scan,
     * or -1 when none does.
     */
    private int selectedRoi = -1;

    /**
     * Returns the number of ROI statistics to be shown on screen
     *
     * @return int Number of ROI annotations
     */
    private int getROIAnnotationCount() {
        try {
            int roiLimit = Integer.parseInt(ROI_ANNOTATION_COUNT);
            // For example, a property of 4 gives 4, while 2 or 6 give 3. A missing or non-numeric
            // property makes parseInt throw, and the catch returns 3.
            return (roiLimit > MAX_ALLOWED_ROI_RESULTS || roiLimit < DEFAULT_ROI_RESULTS) ? DEFAULT_ROI_RESULTS : roiLimit;
        } catch (Exception ex) {
            logger.log(Level.INFO, "Setting to default value " + DEFAULT_ROI_RESULTS + " as the property specified is not valid " + ex);
            return DEFAULT_ROI_RESULTS;
        }
    }

    /**
     * Rebuilds the ROI and cursor annotation properties from the children of jc, which callers
     * pass as the inner image component. The four cursor properties are blanked first, so they
     * stay empty when no visible continuous reporter is found. Each child is then treated either
     * as an ROI or info-label source or as a continuous reporter. Afterwards the selection history
     * is reconciled with the current ROI count, and labels are written from its last position
     * backwards into the roiPropName slots.
     */
    @Override
    protected void setROIInfo(XpAnnotationVc avc, JComponent jc) {
        XpAnnotationModel am = avc.getAnnotationModel();
        if (am == null) {
            return;
        }

        // Checked once per call so that, on such images, a hidden reporter leaves the
        // Report_Cursor item as it is instead of switching it off.
        boolean probeQ = DicomUtils.isMRProbeQImage(am.getDicomObject());

        // Get number of stat annotations
        int noStat = getROIAnnotationCount();

        am.setProperty("reportPixel_R", "");
        am.setProperty("reportPixel_A", "");
        am.setProperty("reportPixel_S", "");
        am.setProperty("reportPixel_V", "");

        // For ROI statistics
        roiInfoList.clear();
        // Reset so a selection from the previous call does not carry over. It is set again only if
        // a selected actor is seen in this scan.
        selectedRoi = -1;

        int nroi = 0;
        int childCount = jc.getComponentCount();
        for (int i = 0; i < childCount; i++) {
            Component c = jc.getComponent(i);

            // Statistics ROIs count only while statistics display is switched on globally. Other
            // info-label reporters count regardless.
            if ((c instanceof XpImageRoiVc && XpStatisticsRoi.isShowStatistics())
                    || c instanceof InfoLabelReporter) {
                String label = null;
                if (c instanceof XpImageRoiVc) {
                    XpImageRoiVc rvc = (XpImageRoiVc) c;
                    RoiActor ra = rvc.getRoiActor();
                    // An ROI contributes a label only if its actor is visible and reports a label.
                    // Hidden ROIs are skipped and do not consume an index.
                    if (ra instanceof Visible) {
                        boolean vis = ((Visible) ra).isVisible();
                        if (vis && (ra instanceof InfoLabelReporter)) {
                            InfoLabelReporter ilr = (InfoLabelReporter) ra;
                            label = ilr.getInfoLabel();
                            // Records the index this label is about to take, because nroi is
                            // incremented only after the label is added.
                            if (ra.isSelected()) {
                                selectedRoi = nroi;
                            }
                        }
                    }
                } else if (c instanceof InfoLabelReporter) {
                    label = ((InfoLabelReporter) c).getInfoLabel();
                }

                // A null label adds nothing, so nroi counts only real entries and indices stay
                // dense from 0.
                if (label != null) {
                    roiInfoList.add(nroi, label);
                    nroi++;
                }
            } else if (c instanceof CvContinuousReporter) {
                CvContinuousReporter pm = (CvContinuousReporter) c;
                if (pm.isVisible()) {
                    // Each axis sign picks its letter. A negative value switches to the opposite
                    // letter and is shown as a magnitude, so x = -12.5 becomes L 12.50mm and z = 3
                    // stays S 3.00mm.
                    CPoint cp = pm.getRAS();
                    double value = pm.getValue();
                    String R = "R ";
                    String A = "A ";
                    String S = "S ";
                    String V = "V = ";
                    double r = cp.x;
                    double a = cp.y;
                    double s = cp.z;
                    if (r < 0) {
                        r = -r;
                        R = "L ";
                    }
                    if (a < 0) {
                        a = -a;
                        A = "P ";
                    }
                    if (s < 0) {
                        s = -s;
                        S = "I ";
                    }
                    R += rasf.format(r) + "mm";
                    A += rasf.format(a) + "mm";
                    S += rasf.format(s) + "mm";
                    // The value uses the shared value-based formatter rather than the fixed
                    // two-decimal pattern used for distances.
                    V += dfe.customFormat(value);

                    int rlen = R.length();
                    int alen = A.length();
                    int slen = S.length();
                    int vlen = V.length();

                    // Pads every line to the longest so the four lines align. Example: L 12.50mm
                    // has 9 characters and A 3.00mm has 8, so the A line gets pads[1], one
                    // trailing space.
                    int max = Math.max(rlen, alen);
                    max = Math.max(max, slen);
                    max = Math.max(max, vlen);

                    if (max > rlen) {
                        R += pads[max - rlen];
                    }
                    if (max > alen) {
                        A += pads[max - alen];
                    }
                    if (max > slen) {
                        S += pads[max - slen];
                    }
                    if (max > vlen) {
                        V += pads[max - vlen];
                    }

                    am.setProperty("reportPixel_R", R);
                    am.setProperty("reportPixel_A", A);
                    am.setProperty("reportPixel_S", S);
                    am.setProperty("reportPixel_V", V);

                    // Report_Cursor is switched on only when the model already has a
                    // Graphic_Results item.
                    if (am.queryAnnotationItem("Graphic_Results")) {
                        String[] onames = {"Report_Cursor"};
                        am.setAnnotationItems(onames, true);
                    }
                } else if (!probeQ) {
                    String[] onames = {"Report_Cursor"};
                    am.setAnnotationItems(onames, false);
                }
            }
        }

        if (nroi > 0) {
            if (selectedRoi == -1) {
                // With no selection in this scan, a history longer than nroi means ROIs were
                // removed. Each pass drops the last entry and shifts higher indices down by one.
                // Example: history 0,2,1 with nroi 2 drops 1 and renumbers 2 to 1, giving 0,1.
                if (lastSelectedRois.size() > nroi) {
                    int diff = lastSelectedRois.size() - nroi;
                    for (int i = 0; i < diff; i++) {
                        int lastSelectedIdx = Integer.parseInt((String) lastSelectedRois.getLast());
                        LinkedList temp = new LinkedList();
                        int nlsr = lastSelectedRois.size();
                        for (int j = 0; j < nlsr - 1; j++) {
                            int index = Integer.parseInt((String) lastSelectedRois.get(j));
                            if (index > lastSelectedIdx) {
                                index = index - 1;
                            }
                            temp.add("" + index);
                        }
                        lastSelectedRois = temp;
                    }
                }
            } else {
                // A selected ROI moves to the end of the history, and any earlier copy is removed,
                // so each index appears once.
                if (lastSelectedRois.contains("" + selectedRoi)) {
                    lastSelectedRois.remove("" + selectedRoi);
                }
                lastSelectedRois.add("" + selectedRoi);
            }

            int rsIndex = 0;

            // Pad lastSelectedRois linked list if selection order list is less
            // than total roi count
            if (lastSelectedRois.size() < nroi) {
                // Unlisted indices are appended in ascending order after the existing entries.
                // Example: nroi 3 and history 0,2 becomes 0,2,1.
                for (int i = 0; i < nroi; i++) {
                    if (!lastSelectedRois.contains("" + i)) {
                        lastSelectedRois.add("" + i);
                    }
                }
            }

            // Reads the history from position nroi - 1 down to 0 and fills slots from
            // roiPropName[0], stopping after noStat labels. With history 0,2,1 and a limit of 3,
            // roiResult3 gets label 1, roiResult2 gets label 2 and roiResult1 gets label 0.
            // Entries past position nroi - 1 are not read, and an index beyond roiInfoList is
            // skipped without using a slot.
            for (int i = nroi - 1; i >= 0 && noStat > 0; i--) {
                int index = Integer.parseInt((String) lastSelectedRois.get(i));
                if (index < roiInfoList.size()) {
                    am.setProperty(roiPropName[rsIndex], (String) roiInfoList.get(index));
                    rsIndex++;
                    noStat--;
                }
            }
        } else {
            // No ROIs exist now, so the whole history is dropped and later ROIs start from an
            // empty order.
            lastSelectedRois.clear();
        }

        // Slots from nroi up to the display limit are blanked so that labels from an earlier
        // call are not left on screen when fewer ROIs exist now.
        for (int i = nroi; i < getROIAnnotationCount(); i++) {
            am.setProperty(roiPropName[i], "");
        }
    }

    /**
     * Runs the inherited configuration, then adds the displayed rotation angle. It also copies
     * window width and level into the model whenever render attributes are applied.
     */
    public static class MR extends XpCvApdAnnotationConfig {

        /**
         * MR-specific annotation configuration.
         *
         * @param avc XpAnnotationVc
         * @param jc JComponent
         */
        @Override
        public void configAnnotation(XpAnnotationVc avc, JComponent jc) {
            XpAnnotationModel am = avc.getAnnotationModel();

            if (am == null) {
                return;
            }

            super.configAnnotation(avc, jc); // Default configuration
            // The cast requires jc to be an XpMedicalImage2DVc; any other component throws
            // ClassCastException here, after the inherited configuration has already run.
            XpMedicalImage2DVc mivc = (XpMedicalImage2DVc) jc;
            XpImageOrientation ior = mivc.getDisplayOrientation();
            if (ior != null) {
                // Bring into line and set angle
                Double rotAngle = getImageState(ior.getAngle(), ior.getFlip());
                // Stored as the text of a Double, for example 270.0.
                am.setProperty("currentRotation", rotAngle.toString());
            }
        }

        // Returns the displayed rotation angle in degrees for the given
        // angle (radians) and flip state
        protected double getImageState(double angle, boolean flip) {
            // Bring into line (0-360)
            double degAngle = Math.toDegrees(angle);
            // Truncating division removes whole turns toward zero, so a negative angle stays
            // negative and is shifted into 0 to 360 by the next step. For example, -90 degrees
            // gives quotient 0 and cAngle 270, and 450 gives quotient 1 and cAngle 90.
            int quotient = (int) (degAngle / 360);
            double cAngle = degAngle - (360 * quotient);
            if (cAngle < 0) {
                cAngle = 360 + cAngle;
            }

            // Rounds to the nearest half degree, and a remainder of exactly 0.25 rounds down. For
            // example, 100.3 becomes 100.5 and 100.2 becomes 100.0.
            if ((cAngle % 0.5) != 0) {
                double rem = cAngle % 0.5;
                if (rem <= 0.25) {
                    cAngle = cAngle - rem;
                } else {
                    cAngle = cAngle + (0.5 - rem);
                }
            }

            // The whole quadrant number picks a base angle, and rem keeps the part within the
            // quadrant. For example, 100.5 yields quadrant 1 and rem 10.5, giving a result of
            // 100.5.
            double quadrant = cAngle / 90;
            double rem = cAngle % 90;

            int intAngle = (int) quadrant;
            intAngle = intAngle % 4;
            double angleVal = 0;

            // Quadrant 0 keeps base 0 and quadrant 1 always uses 90. Flip lowers the base by 180
            // only for quadrants 2 and 3, so 270 returns 270 unflipped and 90 flipped, and 200
            // returns 200 unflipped and 20 flipped.
            if (intAngle == 1) {
                // Quadrant 1
                angleVal = 90;
            } else if (intAngle == 3 && !flip) {
                // When not flipped - Quadrant 3
                angleVal = 270;
            } else if (intAngle == 2 && !flip) {
                // When not flipped - Quadrant 2
                angleVal = 180;
            } else if (intAngle == 3 && flip) {
                // When flipped - Quadrant 3
                angleVal = 90;
            } else if (intAngle == 2 && flip) {
                // When flipped - Quadrant 2
                angleVal = 0;
            }

            angleVal = angleVal + rem;
            return angleVal;
        }

        /* Sets Window Level and width at each configAnnotation call */
        @Override
        protected void setRenderAttributes(XpAnnotationVc avc, XpImageRenderAttributesOwner iraOwner) {
            // Inherited attributes are applied first. The model then receives the current window
            // width and level, but only when both the model and the attributes exist.
            super.setRenderAttributes(avc, iraOwner);

            XpAnnotationModel am = avc.getAnnotationModel();
            XpImageRenderAttributes ira = iraOwner.getImageRenderAttributes();
            if ((am != null) && (ira != null)) {
                // Window width and level
                double ww = ira.getWindowWidth();
                double wl = ira.getWindowLevel();
                am.setProperty("windowWidth", ww);
                am.setProperty("windowLevel", wl);
            }
        }
    } // End MR class

    /**
     * Uses the outer configuration unchanged.
     */
    public static class CT extends XpCvApdAnnotationConfig {
    }

    public static class CTScout extends XpCvApdAnnotationConfig {
    }

    /**
     * Sets a one-based frame number, then runs the inherited configuration.
     */
    public static class Default extends XpCvApdAnnotationConfig {

        /**
         * Element read from the displayed frame. Its value is taken as a zero-based Integer frame
         * index.
         */
        XpDicomElement current_fr = new XpDicomElement(0x0000, 0x0001);

        @Override
        public void configAnnotation(XpAnnotationVc avc, JComponent jc) {
            XpAnnotationModel am = avc.getAnnotationModel();

            if (am == null) {
                return;
            }

            // jc must implement FrameOwner for this cast, and the frame must be an XpDicomObject
            // for the next one.
            FrameOwner fowner = (FrameOwner) jc;
            XpImage xi = fowner != null ? fowner.getFrame() : null;
            XpDicomObject dobj = (XpDicomObject) xi;

            if (dobj != null) {
                dobj.getValue(current_fr);

                if (current_fr.value != null) {
                    // Converts zero-based to one-based, so a stored 0 is shown as 1. The property
                    // is left untouched when the frame has no value.
                    int iCurrentFrame = ((Integer) current_fr.value).intValue() + 1;
                    am.setProperty("current_frame_number", "" + iCurrentFrame);
                }
            }

            // The inherited configuration runs after the frame number is set.
            super.configAnnotation(avc, jc);
        }
    } // End Default Subclass

    /**
     * Sets RAS corners, frame number, ROI labels, window min and max, zoom and orientation. The
     * inherited configAnnotation is not called.
     */
    public static class NM extends XpCvApdAnnotationConfig {

        XpDicomElement current_fr = new XpDicomElement(0x0000, 0x0001);
        XpDicomElement total_frames = new XpDicomElement(0x0028, 0x0008);

        @Override
        public void configAnnotation(XpAnnotationVc avc, JComponent jc) {
            XpAnnotationModel am = avc.getAnnotationModel();

            if (am == null) {
                return;
            }

            XpImageRenderAttributesOwner iraOwner = (XpImageRenderAttributesOwner) jc;
            XpVisualComponent vc = (XpVisualComponent) jc;

            // Holds the windowing units read from the frame. It is created per call, so units read
            // for an earlier frame are not reused.
            XpDicomElement wwwlUnits = new XpDicomElement(0x0054, 0x1001);

            setRASCorners(avc, vc);

            FrameOwner fowner = (FrameOwner) jc;
            XpImage xi = fowner != null ? fowner.getFrame() : null;
            XpDicomObject dobj = (XpDicomObject) xi;

            if (dobj != null) {
                dobj.getValue(wwwlUnits);
                dobj.getValue(current_fr);

                if (current_fr.value != null) {
                    int iCurrentFrame = ((Integer) current_fr.value).intValue() + 1;
                    am.setProperty("current_frame_number", "" + iCurrentFrame);
                }
            }

            // Window, zoom, orientation and ROI properties are set only for 2D medical image
            // components. The frame number above is set for any frame owner.
            if (jc instanceof XpMedicalImage2DVc) {
                XpMedicalImage2DVc mivc = (XpMedicalImage2DVc) jc;
                // ROI labels are gathered from the inner image component rather than from jc
                // itself.
                XpVisualComponent viewport = mivc.getImageVc();

                // For statistics annotation
                setROIInfo(avc, viewport);

                // Get current image render state
                XpImageRenderAttributes ira = iraOwner.getImageRenderAttributes();
                double wMax = 0.0;
                double wMin = 0.0;
                String windowingUnits = wwwlUnits.getStringValue();

                // BQML units divide both window ends by 1000, so a window max of 5000 is shown as
                // 5.0. Any other or missing units keep the raw values.
                if ((windowingUnits != null) && (windowingUnits.compareTo("BQML") == 0)) {
                    //internally windowing corrections are calculated CT-like.
                    //divide by the attenuation_offset to get
                    //desired results, here.
                    wMax = (ira.getWindowMax() / 1000.0);
                    wMin = (ira.getWindowMin() / 1000.0);
                } else {
                    wMax = (ira.getWindowMax());
                    wMin = (ira.getWindowMin());
                }

                double zoom = ira.getZoom();

                // Display orientation
                if (jc instanceof XpMedicalImage2DVc) {
                    XpMedicalImage2DVc mivc1 = (XpMedicalImage2DVc) jc;
                    XpImageOrientation ior = mivc1.getDisplayOrientation();
                    // String concatenation turns a null orientation into the text null rather than
                    // skipping the property.
                    String iorStr = "" + ior;
                    am.setProperty("currentOrientation", iorStr);
                }

                am.setProperty("windowMin", wMin);
                am.setProperty("windowMax", wMax);
                am.setProperty("zoomFactor", zoom);
            }
        }
    } // End NM class

    /**
     * Sets frame number, render attributes, orientation and ROI labels without calling the
     * inherited configAnnotation or setRASCorners.
     */
    public static class NoMarkers extends XpCvApdAnnotationConfig {

        XpDicomElement current_fr = new XpDicomElement(0x0000, 0x0001);

        @Override
        public void configAnnotation(XpAnnotationVc avc, JComponent jc) {
            XpAnnotationModel am = avc.getAnnotationModel();

            if (am == null) {
                return;
            }

            FrameOwner fowner = (FrameOwner) jc;
            XpImage xi = fowner != null ? fowner.getFrame() : null;
            XpDicomObject dobj = (XpDicomObject) xi;

            if (dobj != null) {
                dobj.getValue(current_fr);

                if (current_fr.value != null) {
                    int iCurrentFrame = ((Integer) current_fr.value).intValue() + 1;
                    am.setProperty("current_frame_number", "" + iCurrentFrame);
                }
            }

            if (jc instanceof XpMedicalImage2DVc) {
                XpMedicalImage2DVc mivc = (XpMedicalImage2DVc) jc;
                XpVisualComponent viewport = mivc.getImageVc();

                // Applies render-attribute properties through the inherited setRenderAttributes,
                // with the view itself as the attributes owner.
                setRenderAttributes(avc, mivc);

                // Display orientation
                XpImageOrientation ior = mivc.getDisplayOrientation();

                // Unlike NM and PET, a null orientation leaves currentOrientation unchanged.
                if (ior != null) {
                    String iorStr = ior.toString();
                    am.setProperty("currentOrientation", iorStr);
                }

                // ROI labels are gathered last, from the inner image component.
                setROIInfo(avc, viewport);
            }
        }
    } // End NoMarkers class

    /**
     * Like NM, but without the frame number. It also adds a stretch description taken from the
     * colormap and a list of applied image operation names.
     */
    public static class PET extends XpCvApdAnnotationConfig {

        @Override
        public void configAnnotation(XpAnnotationVc avc, JComponent jc) {
            XpAnnotationModel am = avc.getAnnotationModel();

            if (am == null) {
                return;
            }

            XpImageRenderAttributesOwner iraOwner = (XpImageRenderAttributesOwner) jc;
            XpVisualComponent vc = (XpVisualComponent) jc;
            FrameOwner fowner = (FrameOwner) jc;
            XpDicomElement wwwlUnits = new XpDicomElement(0x0054, 0x1001);

            XpImage xi = fowner != null ? fowner.getFrame() : null;
            XpDicomObject dobj = (XpDicomObject) xi;

            if (dobj != null) {
                dobj.getValue(wwwlUnits);
            }

            setRASCorners(avc, vc);

            if (jc instanceof XpMedicalImage2DVc) {
                XpMedicalImage2DVc mivc = (XpMedicalImage2DVc) jc;
                XpVisualComponent viewport = mivc.getImageVc();

                // Statistics annotation
                setROIInfo(avc, viewport);

                // Get current image render state
                XpImageRenderAttributes ira = iraOwner.getImageRenderAttributes();
                double wMax = 0.0;
                double wMin = 0.0;
                String windowingUnits = wwwlUnits.getStringValue();

                // Same BQML scaling as NM: both window ends are divided by 1000.
                if ((windowingUnits != null) && (windowingUnits.compareTo("BQML") == 0)) {

                    //internally windowing corrections are calculated CT-like.
                    //divide by the attenuation_offset to get
                    //desired results, here.
                    wMax = (ira.getWindowMax() / 1000.0);
                    wMin = (ira.getWindowMin() / 1000.0);
                } else {
                    wMax = (ira.getWindowMax());
                    wMin = (ira.getWindowMin());
                }

                double zoom = ira.getZoom();

                // Display orientation
                if (jc instanceof XpMedicalImage2DVc) {
                    XpMedicalImage2DVc mivc1 = (XpMedicalImage2DVc) jc;
                    XpImageOrientation ior = mivc1.getDisplayOrientation();
                    String iorStr = "" + ior;
                    am.setProperty("currentOrientation", iorStr);
                }

                am.setProperty("windowMin", wMin);
                am.setProperty("windowMax", wMax);
                am.setProperty("zoomFactor", zoom);

                // Colormap for Stretch
                IndexColorModel icm = ira.getColormap();

                // Image Processing operations, to identify a processed image
                // (Single or Dual Op)
                List ops = ira.getImageOperations();

                boolean setGSE = false;

                // Both descriptions are reset to three spaces on every call, so text from a
                // previous image is replaced when no stretch table or operation applies.
                am.setProperty("currentFilterDescription", "   ");
                am.setProperty("stretchDescription", "   ");

                if (icm != null) {
                    // The colormap's string form is searched for g1, g2 or g3 anywhere in it. Only
                    // a match makes that string the stretch description.
                    String ctableName = "" + icm;

                    // Only g1, g2 and g3 colortables are reported as stretch
                    if (!(ctableName.indexOf("g1") == -1)
                            || !(ctableName.indexOf("g2") == -1)
                            || !(ctableName.indexOf("g3") == -1)) {
                        setGSE = true;
                    }

                    if (setGSE) {
                        am.setProperty("stretchDescription", ctableName);
                    }
                }

                // get list of ops
                if (ops != null) {
                    int len = ops.size();
                    String filters = null;

                    // Operation names are joined with single spaces in list order. An empty list
                    // leaves filters null, so the placeholder stays.
                    for (int i = 0; i < len; i++) {
                        XpImageOp iop = (XpImageOp) ops.get(i);

                        if (i == 0) {
                            filters = "" + iop.getImageOpName();
                        } else {
                            filters = filters + " " + iop.getImageOpName();
                        }
                    }

                    if (filters != null) {
                        am.setProperty("currentFilterDescription", filters);
                    }
                }
            }
        } // End configAnnotation
    } // End PET class

    /**
     * Runs the inherited configuration first. It then sets a one-based frame index and a frame
     * type of NAT, or SUB when the render attributes hold a DSAImageOp.
     */
    public static class OEC extends XpCvApdAnnotationConfig {

        @Override
        public void configAnnotation(XpAnnotationVc avc, JComponent jc) {
            if (jc == null) {
                return;
            }

            super.configAnnotation(avc, jc);
            XpAnnotationModel am = avc.getAnnotationModel();

            if (am == null) {
                return;
            }

            FrameOwner fowner = (FrameOwner) jc;

            // Stays 1 when the frame is not backed by a DM image. Otherwise DM frame number 0
            // gives index 1 and 4 gives 5.
            int frameIndex = 1;
            int frameNo = 0;

            if (fowner.getFrame() instanceof XpMedicalDmImage) {
                XpMedicalDmImage mimage = ((XpMedicalDmImage) fowner.getFrame());
                DMImage dmImg = mimage.getDMImage();
                frameNo = dmImg.getFrameNumber();
                frameIndex = frameNo + 1;
            }

            am.setProperty("frameIndex", frameIndex);
            // NAT is written before the operations are checked, so a SUB from a previous frame
            // does not persist when no DSA operation is present.
            am.setProperty("frameType", "NAT");

            XpImageRenderAttributesOwner iraOwner = (XpImageRenderAttributesOwner) jc;
            XpImageRenderAttributes ira = iraOwner.getImageRenderAttributes();
            List imops = ira.getImageOperations();
            // The first DSAImageOp found sets SUB and ends the scan. The else branch writes the
            // same NAT value already set.
            if (imops.size() > 0) {
                Iterator it = imops.iterator();
                while (it.hasNext()) {
                    Object o = it.next();
                    if (o instanceof DSAImageOp) {
                        am.setProperty("frameType", "SUB");
                        break;
                    }
                }
            } else {
                am.setProperty("frameType", "NAT");
            }
        }
    } // End OEC class

    /**
     * Sets laterality, view name, zoom and orientation, all only when the frame is backed by a DM
     * image. The inherited configuration is not called.
     */
    public static class MG extends XpCvApdAnnotationConfig {

        @Override
        public void configAnnotation(XpAnnotationVc avc, JComponent jc) {
            if (jc == null) {
                return;
            }

            XpAnnotationModel am = avc.getAnnotationModel();

            if (am == null) {
                return;
            }

            FrameOwner fowner = (FrameOwner) jc;

            String laterality = null;
            String viewName = null;

            if (fowner.getFrame() instanceof XpMedicalDmImage) {
                XpImage xi = fowner.getFrame();
                DMImage dmImg = ((XpMedicalDmImage) xi).getDMImage();
                //Get dmComposite from DMImage to read laterality and view tags
                DMComposite dmComp = dmImg.getComposite();

                // Without a composite, laterality and view name are not written, but zoom and
                // orientation still are.
                if (dmComp != null) {
                    laterality = DicomUtils.getLaterality(dmComp);
                    String clinicalViewName = DicomUtils.getClinicalViewName(dmComp);
                    // Drops the first character of the clinical view name, so a name of length n
                    // keeps its last n - 1 characters.
                    viewName = clinicalViewName.substring(1, clinicalViewName.length());

                    am.setProperty("laterality", laterality);
                    am.setProperty("viewName", viewName);
                }

                XpImageRenderAttributesOwner iraOwner = (XpImageRenderAttributesOwner) jc;
                XpImageRenderAttributes ira = iraOwner.getImageRenderAttributes();

                double zoom = ira.getZoom();

                am.setProperty("zoomFactor", zoom);

                // Display orientation
                if (jc instanceof XpMedicalImage2DVc) {
                    XpMedicalImage2DVc mivc1 = (XpMedicalImage2DVc) jc;
                    XpImageOrientation ior = mivc1.getDisplayOrientation();

                    if (ior != null) {
                        am.setProperty("currentOrientation", "" + ior);
                    }
                }
            }
        }
    } // End MG class

    /**
     * Sets frame index, laterality and view name. It also reads acquisition parameters from the
     * first item of the X-ray 3D acquisition sequence, then sets zoom and orientation. Everything
     * except the frame index requires a DM-backed frame with a composite.
     */
    public static class DBT extends XpCvApdAnnotationConfig {

        /**
         * The sequence tag is read from the composite. The other tags are read from the sequence's
         * first item.
         */
        private static final DMTag XRAY_3D_ACQUISITION_SEQUENCE_TAG = new DMTag(0x0018, 0x9507);
        private static final DMTag START_ACQUISITION_DATETIME_TAG = new DMTag(0x0018, 0x9516);
        private static final DMTag EST_RADIO_MAG_FACTOR_TAG = new DMTag(0x0018, 0x1114);
        private static final DMTag EXPOSUE_CONTROL_MODE_TAG = new DMTag(0x0018, 0x7060);
        private static final DMTag KVP_TAG = new DMTag(0x0018, 0x0060);
        private static final DMTag EXPOSURE_TAG = new DMTag(0x0018, 0x9332);
        private static final DMTag EXPOSURE_TIME_TAG = new DMTag(0x0018, 0x9328);
        private static final DMTag ANODE_TARGET_MATERIAL_TAG = new DMTag(0x0018, 0x1191);
        private static final DMTag FILTER_MATERIAL_TAG = new DMTag(0x0018, 0x7050);
        private static final DMTag ORGAN_DOSE_TAG = new DMTag(0x0040, 0x0316);
        private static final DMTag BODY_PART_THICKNESS_TAG = new DMTag(0x0018, 0x11A0);
        private static final DMTag COMPRESSION_FORCE_TAG = new DMTag(0x0018, 0x11A2);
        private static final DMTag POSITIONER_PRIMARY_ANGLE_TAG = new DMTag(0x0018, 0x9510);
        private static final DMTag DETECTOR_ID_TAG = new DMTag(0x0018, 0x700A);
        private static final DMTag LAST_DETECTOR_CALIBRATION_DATE_TAG = new DMTag(0x0018, 0x700C);

        @Override
        public void configAnnotation(XpAnnotationVc avc, JComponent jc) {
            if (jc == null) {
                return;
            }

            XpAnnotationModel am = avc.getAnnotationModel();

            if (am == null) {
                return;
            }

            int frameIndex = 1;
            int frameNo = 0;
            String laterality = null;
            String viewName = null;

            FrameOwner fowner = (FrameOwner) jc;
            if (fowner.getFrame() instanceof XpMedicalDmImage) {
                XpImage xi = fowner.getFrame();
                DMImage dmImg = ((XpMedicalDmImage) xi).getDMImage();
                frameNo = dmImg.getFrameNumber();
                frameIndex = frameNo + 1;
                //Get dmComposite from DMImage to read laterality and view tags
                DMComposite dmComp = dmImg.getComposite();

                if (dmComp != null) {
                    laterality = DicomUtils.getLaterality(dmComp);
                    String clinicalViewName = DicomUtils.getClinicalViewName(dmComp);
                    viewName = clinicalViewName.substring(1, clinicalViewName.length());

                    am.setProperty("laterality", laterality);
                    am.setProperty("viewName", viewName);

                    //Annotation of Acquisition Parameters on DBT type images
                    DMSequence xray3DAcquisitionSequence = (DMSequence) dmComp.getValue(XRAY_3D_ACQUISITION_SEQUENCE_TAG);
                    // Only the first sequence item is consulted. An absent or empty sequence skips
                    // every acquisition property, but zoom and orientation are still set.
                    if (xray3DAcquisitionSequence != null && xray3DAcquisitionSequence.getNumberOfItems() > 0) {

                        String acquisitionDateTime = (String) xray3DAcquisitionSequence.getItem(0).getValue(START_ACQUISITION_DATETIME_TAG);
                        String estRadioMagFactor = (String) xray3DAcquisitionSequence.getItem(0).getValue(EST_RADIO_MAG_FACTOR_TAG);
                        String expControlMode = (String) xray3DAcquisitionSequence.getItem(0).getValue(EXPOSUE_CONTROL_MODE_TAG);
                        String kvp = (String) xray3DAcquisitionSequence.getItem(0).getValue(KVP_TAG);
                        // Exposure, exposure time and positioner angle are turned into text by
                        // concatenation whatever type the element holds. The other values are cast
                        // to String.
                        String exposure = "" + xray3DAcquisitionSequence.getItem(0).getValue(EXPOSURE_TAG);
                        String exposureTime = "" + xray3DAcquisitionSequence.getItem(0).getValue(EXPOSURE_TIME_TAG);
                        String anodeTargetMaterial = (String) xray3DAcquisitionSequence.getItem(0).getValue(ANODE_TARGET_MATERIAL_TAG);
                        String filterMaterial = (String) xray3DAcquisitionSequence.getItem(0).getValue(FILTER_MATERIAL_TAG);
                        String organDose = (String) xray3DAcquisitionSequence.getItem(0).getValue(ORGAN_DOSE_TAG);
                        String bodyPartThickness = (String) xray3DAcquisitionSequence.getItem(0).getValue(BODY_PART_THICKNESS_TAG);
                        String compressionForce = (String) xray3DAcquisitionSequence.getItem(0).getValue(COMPRESSION_FORCE_TAG);
                        String positionerPrimaryAngle = "" + xray3DAcquisitionSequence.getItem(0).getValue(POSITIONER_PRIMARY_ANGLE_TAG);
                        String detectorId = (String) xray3DAcquisitionSequence.getItem(0).getValue(DETECTOR_ID_TAG);
                        String lastcalibrationdate = (String) xray3DAcquisitionSequence.getItem(0).getValue(LAST_DETECTOR_CALIBRATION_DATE_TAG);

                        // Each property is written only when its value exists, so a missing tag
                        // leaves whatever the model already held under that name.
                        if (estRadioMagFactor != null) {
                            am.setProperty("estimatedRadioMagFactor", estRadioMagFactor);
                        }

                        if (expControlMode != null) {
                            am.setProperty("exposureControlMode", expControlMode);
                        }

                        if (kvp != null) {
                            am.setProperty("kvp", kvp);
                        }

                        if (exposure != null) {
                            am.setProperty("exposure", exposure);
                        }

                        if (exposureTime != null) {
                            am.setProperty("exposureTime", exposureTime);
                        }

                        if (anodeTargetMaterial != null) {
                            am.setProperty("anodeTargetMaterial", anodeTargetMaterial);
                        }

                        if (filterMaterial != null) {
                            am.setProperty("filterMaterial", filterMaterial);
                        }

                        if (organDose != null) {
                            am.setProperty("organDose", organDose);
                        }

                        if (bodyPartThickness != null) {
                            am.setProperty("bodyPartThickness", bodyPartThickness);
                        }

                        if (compressionForce != null) {
                            am.setProperty("compressionForce", compressionForce);
                        }

                        if (positionerPrimaryAngle != null) {
                            am.setProperty("positionerPrimaryAngle", positionerPrimaryAngle);
                        }

                        if (detectorId != null) {
                            am.setProperty("detectorID", detectorId);
                        }

                        if (lastcalibrationdate != null) {
                            am.setProperty("lastDetectorCalibrationDate", lastcalibrationdate);
                        }

                        // Splits at character 8: the first eight characters go to acquisitionDate
                        // and the rest to acquisitionTime, so a 14-character value splits into 8
                        // and 6.
                        if (acquisitionDateTime != null) {
                            am.setProperty("acquisitionDate", acquisitionDateTime.substring(0, 8));
                            am.setProperty("acquisitionTime", acquisitionDateTime.substring(8, acquisitionDateTime.length()));
                        }
                    }

                    // Zoom and orientation sit inside the composite check, so a frame without a
                    // composite gets neither.
                    XpImageRenderAttributesOwner iraOwner = (XpImageRenderAttributesOwner) jc;
                    XpImageRenderAttributes ira = iraOwner.getImageRenderAttributes();

                    double zoom = ira.getZoom();

                    am.setProperty("zoomFactor", zoom);

                    // Display orientation
                    if (jc instanceof XpMedicalImage2DVc) {
                        XpMedicalImage2DVc mivc1 = (XpMedicalImage2DVc) jc;
                        XpImageOrientation ior = mivc1.getDisplayOrientation();

                        if (ior != null) {
                            am.setProperty("currentOrientation", "" + ior);
                        }
                    }
                }
            }

            // Written on every call, and is 1 when the frame is not DM-backed.
            am.setProperty("frameIndex", frameIndex);
        }
    } // End DBT class

    /**
     * For DM-backed frames, sets frame index, a window text, zoom, image size and the operation
     * list. Orientation is set for any 2D image view.
     */
    public static class SecondaryCapture extends XpCvApdAnnotationConfig {

        /**
         * Prints up to two decimals and drops trailing zeros, so 1.5 prints 1.5 and 2.0 prints 2.
         */
        private static final DecimalFormat df = new DecimalFormat("##0.##");
        /**
         * Last seen slice size, kept between calls and overwritten whenever a slice is found.
         */
        private int imgWidth = 0;
        private int imgHeight = 0;

        @Override
        public void configAnnotation(XpAnnotationVc avc, JComponent jc) {
            if (jc == null) {
                return;
            }

            XpAnnotationModel am = avc.getAnnotationModel();

            if (am == null) {
                return;
            }

            FrameOwner fowner = (FrameOwner) jc;

            int frameNo = 0;
            int frameIndex = 1;
            String modality = null;
            boolean wwwlStyle = true;

            if (fowner.getFrame() instanceof XpMedicalDmImage) {
                XpImage xi = fowner.getFrame();
                DMImage dmImg = ((XpMedicalDmImage) xi).getDMImage();
                frameNo = dmImg.getFrameNumber();
                frameIndex = frameNo + 1;
                //Get dmComposite from DMImage to read the modality
                DMComposite dmComp = dmImg.getComposite();

                if (dmComp != null) {
                    modality = DicomUtils.getModality(dmComp);
                    // PT modality switches the window text from width and level to min and max;
                    // the comparison ignores case.
                    if ("PT".equalsIgnoreCase(modality)) {
                        wwwlStyle = false;
                    }
                }
                am.setProperty("frameIndex", frameIndex);

                XpImageRenderAttributesOwner iraOwner = (XpImageRenderAttributesOwner) jc;
                XpImageRenderAttributes ira = iraOwner.getImageRenderAttributes();

                double currWW = ira.getWindowWidth();
                double currWL = ira.getWindowLevel();
                double zoom = ira.getZoom();

                am.setProperty("zoomFactor", zoom);

                List currOperations = ira.getImageOperations();

                String WWWL_KEY = null;
                if (wwwlStyle == true) {
                    WWWL_KEY = "W: " + df.format(currWW) + "  L: " + df.format(currWL);
                } else {
                    // Min and max are the level minus and plus half the width. For example, width
                    // 400 and level 40 give Min: -160 Max: 240.
                    double HWW = currWW * 0.5;
                    double min = currWL - HWW;
                    double max = currWL + HWW;
                    WWWL_KEY = "Min: " + df.format(min) + " Max: " + df.format(max);
                }
                am.setProperty("wwwl_key", WWWL_KEY);

                // image_dim_key is left unchanged when the frame has no slice.
                if (xi != null) {
                    XpSlice slice = xi.getSlice();
                    if (slice != null) {
                        imgWidth = slice.width;
                        imgHeight = slice.height;
                        String IMAGE_DIM_KEY = "" + imgWidth + " x " + imgHeight;
                        am.setProperty("image_dim_key", IMAGE_DIM_KEY);
                    }

                }
                if (currOperations != null) {
                    int size = currOperations.size();
                    String ops = "";
                    boolean first = true;
                    // Names are joined with commas in list order. An empty list writes an empty
                    // string to single_op_key.
                    for (int i = 0; i < size; i++) {
                        XpImageOp iop = (XpImageOp) currOperations.get(i);
                        if (first == true) {
                            ops = iop.getImageOpName();
                        } else {
                            ops = ops + "," + iop.getImageOpName();
                        }
                        first = false;
                    }

                    am.setProperty("single_op_key", ops);
                }
            }

            // Orientation is set even when the frame is not DM-backed.
            if (jc instanceof XpMedicalImage2DVc) {
                XpMedicalImage2DVc mivc1 = (XpMedicalImage2DVc) jc;
                XpImageOrientation ior = mivc1.getDisplayOrientation();
                if (ior != null) {
                    am.setProperty("currentOrientation", ior.toString());
                }
            }
        }
    } // End SecondaryCapture class
}
