/*
 * Adds a user annotation, a text label with a target point, to the selected viewport, driven by
 * command-line parameters or by defaults. Parameters either start with quoted text, in which case
 * the positions come from the ROI utilities, or start with four image coordinates, optionally
 * followed by quoted text. parseParams checks the coordinates against the image size and converts
 * them with the visual component that getImageVc finds, and parseUAText joins the quoted words.
 * The text and points are kept in fields and passed to a new CvUserAnnotationModel, and focus then
 * moves to the annotation's component.
 */
package com.ge.med.cse.cvf.action;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.log.UserMessageLevel;
import com.ge.med.cse.cvf.roi.CvUserAnnotationModel;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.idc.Capable;
import com.ge.med.idc.SelectionCapable;
import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.jami.XpCompositePort;
import com.ge.med.terra.jami.XpImage2DVc;
import com.ge.med.terra.jami.XpUserAnnotationModel;
import com.ge.med.terra.jami.XpVisualComponent;
import com.ge.med.terra.jami.capable.UserAnnoCapable;
import com.ge.med.terra.jami.j3d.T3DComponent;
import com.ge.med.terra.jami.j3d.T3DViewport;

import java.awt.event.ActionEvent;
import java.util.logging.Level;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
* This action is used to invoke a "User Annotation" on the current active
* viewport. If there is no actively selected viewport at the time of
* invocation, then nothing happens.
*
*/
public class XpUserAnnoAction extends BaseAction {

    /**
    * The default text for the user annotation text
    */
    private final String defaultUserText = "Edit";

    /**
     * Text, target and text anchor are fields, so they keep the values from the previous
     * invocation until a branch assigns them again.
     */
    private String uatext = null;
    private CPoint target = null;
    private CPoint textanchor = null;

    /**
    * get the action name
    */
    @Override
    protected String getName() {
        return "XP_USER_ANNO";
    }

    /**
    * Plot a user annotation added using keyboard argument either using text and
    * coordinates or by coordinates only
    */
    @Override
    public void actionPerformed(ActionEvent e) {

        String[] params = getParams();

        UserAnnoCapable userAnno = getUserAnnotationCapable();

        if (userAnno != null) {

            String text = null;
            CPoint[] points = new CPoint[2];

            try {
                if (params != null) {

                    //If the parameters include text, then parse the text and position

                    if (params[0].startsWith("\"")) { //If user has passed text for UA
                        // Text-first form: the position comes from the existing annotation
                        // coordinates, and only the text is taken from the parameters.
                        points = CvUtils.getROIUtils().getUserAnnotationCoordinates(userAnno);

                        if (points != null) {
                            textanchor = points[0];
                            target = points[1];
                            uatext = parseUAText(params);
                        }

                        // Also reached when no coordinates were found. uatext may then still hold
                        // text from an earlier call; only a null value stops here.
                        if (uatext == null) {
                            getLogger().log(Level.WARNING, "Parameters passed are not valid");
                            getLogger().log(UserMessageLevel.USER_MSG,
                                            CvUtils.getResourceBundle().getString("INV_PARAM"));
                            return;
                        }
                    } else {

                        //If coordinates are passed as parameters, parse them along with any following text
                        points = parseParams(params);

                        // parseParams returns null for a bad parameter count, an unparsable
                        // number, out-of-range coordinates or an unsupported viewport. It may
                        // already have logged its own message before these.
                        if (points == null) {
                            getLogger().log(Level.WARNING, "Parameters passed are not valid");
                            getLogger().log(UserMessageLevel.USER_MSG,
                                            CvUtils.getResourceBundle().getString("INV_PARAM"));
                            return;
                        }

                        // parseParams puts the text anchor at index 0 and the target at index 1,
                        // the same order used with getUserAnnotationCoordinates.
                        textanchor = points[0];
                        target = points[1];
                    }

                    // Clears the parameters once they are consumed, so a later invocation without
                    // arguments takes the default branch.
                    setParams(null);
                } else {

                    //If there are no parameters return existing UA points else default position in Image coordinates
                    points = CvUtils.getROIUtils().getUserAnnotationCoordinates(userAnno);
                    textanchor = points[0];
                    target = points[1];
                    // The default text comes from the resource bundle here, while coordinate-only
                    // parameters get the literal "Edit".
                    uatext = CvUtils.getResourceBundle().getString("USER_ANNOT_DEFAULT_TEXT");
                }

                //Show the custom UA
                CvUserAnnotationModel uam = new CvUserAnnotationModel(uatext, textanchor, target);
                userAnno.add(uam);
                // Focus is requested later on the event thread, after add has returned. The window
                // that holds the annotation component is focused first, then the component itself.
                // If the annotation has no component, nothing is focused.
                final XpUserAnnotationModel ua = uam;

                //put focus to the UA text field.
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        JComponent userAnnoVc = ua.getUserAnnotationVc();

                        if (userAnnoVc != null) {
                            SwingUtilities.getWindowAncestor(userAnnoVc).requestFocus();
                            ua.getUserAnnotationVc().requestFocus();
                        }
                    }
                });

            } catch (Exception exp) {
                getLogger().log(Level.WARNING, "Exception during the user annotation add", exp);
            }
        }
    }

    /**
    * Parse the coordinates and optional text from the parameters; without text
    * the default text "Edit" is used
    */
    private CPoint[] parseParams(String[] params) {

        String text = null;

        try {
            CPoint[] point = new CPoint[2];

            UserAnnoCapable ucap = getUserAnnotationCapable();

            double x1 = 0;
            double y1 = 0;
            double x2 = 0;
            double y2 = 0;

            // Exactly four parameters give coordinates only, one to three are rejected, and five
            // or more give coordinates followed by text.
            if (params.length == 4) {

                x1 = Double.parseDouble(params[0]);
                y1 = Double.parseDouble(params[1]);
                x2 = Double.parseDouble(params[2]);
                y2 = Double.parseDouble(params[3]);

                //If no text has been passed, then set the default text for the UA
                uatext = "Edit";

            } else if (params.length < 5) {
                getLogger().log(Level.WARNING, "Invalid parameters.");
                getLogger().log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("INV_PARAM"));

                return null;
            } else {

                x1 = Double.parseDouble(params[0]);
                y1 = Double.parseDouble(params[1]);
                x2 = Double.parseDouble(params[2]);
                y2 = Double.parseDouble(params[3]);

                // The fifth and later parameters are copied out and must form quoted text. For
                // example, 10 20 30 40 "Hi there" arrives as the words "\"Hi" and "there\"", which
                // become Hi there.
                String[] dest = new String[params.length - 4];
                System.arraycopy(params, 4, dest, 0, params.length - 4);

                text = parseUAText(dest);

                if (text == null) {
                    return null;
                } else {
                    uatext = text;
                }

            }

            //Convert image coordinates into local vc coordinates.
            XpVisualComponent vc = getImageVc(ucap);

            if (vc instanceof XpImage2DVc) {
                int iw = ((XpImage2DVc) vc).getImage().getWidth();
                int ih = ((XpImage2DVc) vc).getImage().getHeight();

                // Each coordinate must lie inside the image in pixels. For a 512 by 512 image,
                // values from 0 to 511 inclusive are accepted and 512 is rejected.
                if (((x1 < 0) || (x1 > iw - 1)) || ((y1 < 0) || (y1 > ih - 1)) || ((x2 < 0) || (x2 > iw - 1)) || ((y2 < 0) || (y2 > ih - 1))) {
                    getLogger().log(Level.WARNING, "Incorrect points for posting the User Annotation :[" + x1 + "," + y1 + "] [" + x2 + "," + y2 + "]");
                    return null;
                }

                // The second pair (x2, y2) becomes the text anchor, converted through the
                // component with mode 1 and then mode 3. The first pair stays in image coordinates
                // as the target.
                CPoint ipt = new CPoint(x2, y2, 0, (byte) 0);
                CPoint dpt = new CPoint();
                vc.transform(ipt, dpt, (byte) 1);

                point[0] = new CPoint();
                vc.transform(dpt, point[0], (byte) 3);

                point[1] = new CPoint(x1, y1, 0, (byte) 0);

            } else if (vc instanceof T3DComponent) {

                int ih = ((T3DComponent) vc).getFrame().getPixelData().getHeight();
                int iw = ((T3DComponent) vc).getFrame().getPixelData().getWidth();

                if (((x1 < 0) || (x1 > iw - 1)) || ((y1 < 0) || (y1 > ih - 1)) || ((x2 < 0) || (x2 > iw - 1)) || ((y2 < 0) || (y2 > ih - 1))) {
                    getLogger().log(Level.WARNING, "Incorrect points for posting the User Annotation :[" + x1 + "," + y1 + "] [" + x2 + "," + y2 + "]");
                    return null;
                }

                point[0] = new CPoint();
                point[1] = new CPoint();

                // For a 3D component both pairs are converted with mode 5. The second pair again
                // gives the anchor and the first pair the target.
                CPoint dpt = new CPoint(x2, y2, 0, (byte) 1);
                ((T3DComponent) vc).transform(dpt, point[0], (byte) 5);

                dpt = new CPoint(x1, y1, 0, (byte) 1);
                ((T3DComponent) vc).transform(dpt, point[1], (byte) 5);
            } else {
                // Any other component type yields null, which the caller reports as invalid
                // parameters.
                return null;
            }

            return point;

        } catch (Exception e) {
            // A number-format error in any coordinate is caught here and yields null.
            getLogger().log(Level.WARNING, "Exception while parsing parameters", e);
        }

        return null;
    }

    /**
    * Return the local vc
    */
    private static XpVisualComponent getImageVc(Capable c) {
        Capable cap = c;

        // Only a SelectionCapable can lead to a component, through the viewport of its current
        // selection. A composite port gives the image component of its selected port and a T3D
        // viewport gives its 3D component; anything else gives null.
        if (cap instanceof SelectionCapable) {
            cap = (Capable) ((SelectionCapable) cap).getViewportComponent(((SelectionCapable) cap).getComponentSelection());

            if (cap instanceof XpCompositePort) {
                XpCompositePort cp = (XpCompositePort) cap;

                if (cp.getSelectedPort() != null) {
                    return cp.getSelectedPort().getMedicalImageVc().getImageVc();
                }

                return null;

            } else if (cap instanceof T3DViewport) {
                return ((T3DViewport) cap).getT3DComponent();
            }
        }

        return null;
    }

    /**
    * Parse text for user annotation
    */
    private String parseUAText(String[] args) {
        String text = null;
        StringBuffer txt = null;

        // The text must start with a quote; otherwise null is returned and the caller treats the
        // parameters as invalid.
        if (args[0].startsWith("\"")) {
            text = "";
            txt = new StringBuffer(text);
            // Every quote character is stripped from the first word. With a single argument this
            // is the whole text, so "\"Hi\"" becomes Hi.
            txt.append(args[0].replaceAll("\"", ""));

            if (args.length >= 2) {

                // Middle words are appended with single spaces. The last word follows a space, and
                // a quote is removed only from its final character, so quotes elsewhere in that
                // word remain.
                for (int i = 1; i <= args.length - 2; i++) {
                    txt.append(" ");
                    txt.append(args[i]);
                }

                txt.append(" ");
                int len = args[args.length - 1].length();

                String laststr = args[args.length - 1].substring(0, len - 1);
                String end = args[args.length - 1].substring(len - 1, len).replaceAll("\"", "");
                txt.append(laststr);
                txt.append(end);

            }

            return txt.toString();
        }

        return null;
    }

}
