/*
 * Parses the parameters of the cross-reference add command and hands a series number, an image
 * range, a step and a flag to XPCrossRefLinesManager.putCrossReferenceLines. actionPerformed calls
 * addCrossReferenceLines, which reads the stored parameters, falls back to the series number shown
 * in another port when there are none, and returns early when the selected port is the reference
 * port in compare mode. It then points the manager at the current screen and branches on the
 * parameter count. One parameter is a series with an optional image; two are a series with an
 * interval, a range, 'extrema' or an image; three are a series, a range and an interval. Every
 * call here passes false as the last argument, where the append action passes true.
 */
package com.ge.med.cse.cvf.action;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.crossref.XPCrossRefLinesManager;
import com.ge.med.cse.cvf.crossref.XpReferenceImageApp;
import com.ge.med.cse.cvf.log.UserMessageLevel;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.idc.Capable;
import com.ge.med.terra.jami.XpDicomElement;
import com.ge.med.terra.jami.XpDicomObject;
import com.ge.med.terra.jami.XpViewport;
import com.ge.med.terra.jami.capable.FrameOwner;
import com.ge.med.terra.xpv.base.XPscreen;

import java.awt.event.ActionEvent;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;

/**
 * Action Class to Add Cross Reference lines functionality in new CV framework.
 *
 */
public class XpCrossReferenceAddAction extends BaseAction {

    /**
     * Index and sentinel constants; MINUS_ONE is used as the -1 sentinel for ends and step, as the
     * "not found" result of indexOf, and as the split limit that keeps trailing empty strings.
     */
    private static final int ONE = 1;
    private static final int MINUS_ONE = -1;
    private static final int TWO = 2;
    private static final int THREE = 3;
    private static final int ZERO = 0;

    /**
     * {@inheritDoc}
     */
    @Override

    protected String getName() {

        return "XP_CROSS_REFERENCE_ADD"; //$NON-NLS-1$

    }

    /**
     * {@inheritDoc}
     */
    @Override

    public void actionPerformed(final ActionEvent evt) {
        try {
            // A false result and any exception, including index errors from malformed parameters,
            // both end here as a logged warning, so nothing is thrown to the caller.
            if (!addCrossReferenceLines()) {
                getLogger().log(Level.WARNING, "Unable to add the cross reference lines."); //$NON-NLS-1$
            }
        } catch (Exception exp) {
            getLogger().log(Level.WARNING, "Exception during adding cross reference lines, stack trace {0}", //$NON-NLS-1$
                            new Object[] {exp});
        }
    }


    private boolean addCrossReferenceLines() {
        String[] params = getParams();
        // Only an empty parameter list on a screen is replaced by the other port's series, which
        // then takes the one-parameter path; a null result falls through to the INSUFF_PARAM
        // message at the end.
        if ((params == null || params.length == 0) && getCapable() instanceof XPscreen) {
            // from the viewer's menu (no parameters): the series shown in another port
            params = otherPortSeries((XPscreen) getCapable());
        }
        // setParams(null) runs before every return below, including those for input that fails to
        // parse.
        setParams(null);
        if (params != null && params.length > 0 && getCapable() != null && (getCapable() instanceof XPscreen)) {
            XPscreen screen = (XPscreen) getCapable();
            // In compare mode the selected port is cast to XpViewport, and when it is the
            // reference port no lines are drawn.
            if (XpReferenceImageApp.isCompareMode()
                    && XpReferenceImageApp.isRefPortOn((XpViewport) screen.getSelectedPort())) {
                getLogger().log(Level.WARNING, "Unable to add the cross reference lines."); //$NON-NLS-1$
                return false;
            }

            XPCrossRefLinesManager.setScreen((XPscreen) getCapable());
            int seriesNo = ZERO;

            switch (params.length) {


            case TWO:
                try {
                    // A leading 's' is stripped by splitting: "s12" gives ["", "12"], so val[1] is
                    // 12; a bare "s" leaves no second element, and the resulting
                    // ArrayIndexOutOfBoundsException is caught only in actionPerformed.
                    if (params[ZERO].startsWith("s")) { //$NON-NLS-1$
                        String[] val = params[ZERO].split("s"); //$NON-NLS-1$
                        seriesNo = Integer.parseInt(val[ONE]);
                    } else {
                        seriesNo = Integer.parseInt(params[ZERO]);
                    }

                    // The interval-only form ":3" splits into ["", "3"], giving a step of 3 over
                    // the whole series, with -1 for both ends.
                    if (params[ONE].startsWith(":")) { //$NON-NLS-1$
                        String interval = params[ONE];
                        String[] val = interval.split(":"); //$NON-NLS-1$
                        int n = Integer.parseInt(val[ONE]);

                        return XPCrossRefLinesManager.putCrossReferenceLines(seriesNo, MINUS_ONE, MINUS_ONE, n, false);
                    } else if (params[ONE].indexOf("-") != MINUS_ONE) { //$NON-NLS-1$

                        String range = params[ONE];
                        int from = ZERO;
                        int to = ZERO;

                        // The negative limit keeps trailing empty strings, so "5-" gives ["5", ""]
                        // rather than ["5"], and val[1] exists for the open-ended case.
                        String[] val = range.split("-", MINUS_ONE); //$NON-NLS-1$
                        // A '%' or empty side becomes -1: "%-20" gives from -1 and to 20, "5-"
                        // gives 5 and -1, and "-5" also lands here, giving -1 and 5.
                        if (val[ZERO].equals("%") || val[ZERO].equals("")) { //$NON-NLS-1$ //$NON-NLS-2$
                            from = -ONE;
                        } else {
                            from = Integer.parseInt(val[ZERO]);
                        }
                        if (val[ONE].equals("%") || val[ONE].equals("")) { //$NON-NLS-1$ //$NON-NLS-2$
                            to = -ONE;
                        } else {
                            to = Integer.parseInt(val[ONE]);
                        }

                        return XPCrossRefLinesManager.putCrossReferenceLines(seriesNo, from, to, ONE, false);
                    } else if (params[ONE].equalsIgnoreCase("extrema")) { //$NON-NLS-1$
                        // "extrema", in any letter case, passes -1 for from, to and the step.
                        return XPCrossRefLinesManager.putCrossReferenceLines(seriesNo, MINUS_ONE, MINUS_ONE, MINUS_ONE, false);
                    } else {
                        int imgNo = -1;
                        // "i7" or "7" sets both ends to 7 with step 1; any other text makes
                        // parseInt throw NumberFormatException, which is reported below with the
                        // INV_PARAM message.
                        if (params[ONE].startsWith("i")) { //$NON-NLS-1$
                            String[] val = params[ONE].split("i"); //$NON-NLS-1$
                            imgNo = Integer.parseInt(val[ONE]);
                        } else {
                            imgNo = Integer.parseInt(params[ONE]);
                        }
                        return XPCrossRefLinesManager.putCrossReferenceLines(seriesNo, imgNo, imgNo, ONE, false);
                    }
                } catch (NumberFormatException nfe) {
                    getLogger().log(Level.INFO, "Series/Image no. is not integer, stack trace {0}", new Object[] {nfe}); //$NON-NLS-1$
                    getLogger().log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("INV_PARAM")); //$NON-NLS-1$
                }

                return false;

            case THREE:
                try {
                    // For {"12", "1-20", ":2"} the series is 12, the range is 1 to 20 and the step
                    // is 2; unlike the two-parameter form, the series takes no 's' prefix here.
                    String range = params[ONE];
                    int from = ZERO;
                    int to = ZERO;
                    seriesNo = Integer.parseInt(params[ZERO]);

                    // A range without '-' yields a single element, so val[1] throws
                    // ArrayIndexOutOfBoundsException, which this block does not catch.
                    String[] val = range.split("-", MINUS_ONE); //$NON-NLS-1$
                    if (val[ZERO].equals("%") || val[ZERO].equals("")) { //$NON-NLS-1$ //$NON-NLS-2$
                        from = -ONE;
                    } else {
                        from = Integer.parseInt(val[ZERO]);
                    }
                    // Only this three-parameter form accepts "extrema" as the upper bound, mapping
                    // it to -1.
                    if (val[ONE].equals("%") || val[ONE].equals("") || val[ONE].equalsIgnoreCase("extrema")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        to = -ONE;
                    } else {
                        to = Integer.parseInt(val[ONE]);
                    }

                    String interval = params[TWO];
                    // The ':' may appear anywhere: "x:2" splits into ["x", "2"] and still gives a
                    // step of 2.
                    if (interval.indexOf(":") != MINUS_ONE) { //$NON-NLS-1$

                        String[] val1 = interval.split(":"); //$NON-NLS-1$
                        int n = Integer.parseInt(val1[ONE]);


                        return XPCrossRefLinesManager.putCrossReferenceLines(seriesNo, from, to, n, false);
                    }
                    // Reached when the third parameter has no ':', for example "2", and the method
                    // then returns false.
                    getLogger().log(Level.INFO, "Invalid format."); //$NON-NLS-1$
                    getLogger().log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("INV_PARAM")); //$NON-NLS-1$
                } catch (NumberFormatException nfe) {
                    getLogger().log(Level.INFO, "Series/Image no. is not integer, stack trace {0}", new Object[] {nfe}); //$NON-NLS-1$
                    getLogger().log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("INV_PARAM")); //$NON-NLS-1$
                }
                return false;

            case ONE:
                final String param = params[ZERO];
                // Matches "12", "s12", "12/5" and "s12/i5": group 1 is the series, group 3 the
                // optional image.
                final String regexpr = "s?(\\d+)(\\/i?(\\d+))?"; //$NON-NLS-1$
                if (!param.matches(regexpr)) {
                    getLogger().log(Level.INFO, "Regular expression not matched."); //$NON-NLS-1$
                    getLogger().log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("INV_PARAM")); //$NON-NLS-1$
                    return false;
                }
                // String.matches has already applied the pattern case-sensitively; the matcher is
                // built again to read the groups, so "s12/i5" gives series 12 and image 5, while
                // "12" leaves group 3 null and the image at -1.
                final Pattern p = Pattern.compile(regexpr, Pattern.CASE_INSENSITIVE);
                final Matcher m = p.matcher(param);
                if (m.matches()) {
                    try {
                        final String series = m.group(ONE);
                        seriesNo = Integer.parseInt(series);
                        int imageNo = -1;
                        if (m.group(THREE) != null) {
                            final String image = m.group(THREE);
                            imageNo = Integer.parseInt(image);
                        }
                        return XPCrossRefLinesManager.putCrossReferenceLines(seriesNo, imageNo, imageNo, ONE, false);
                    } catch (Exception e) {
                        getLogger().log(Level.INFO, "Series/Image no. is not integer, stack trace {0}", new Object[] {e}); //$NON-NLS-1$
                        getLogger().log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("INV_PARAM")); //$NON-NLS-1$
                        return false;
                    }
                }
                break;
            // Four or more parameters return false with no user message; INSUFF_PARAM below is
            // only for missing parameters or a capable that is not a screen.
            default:
                break;
            }
            return false;
        }
        getLogger().log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("INSUFF_PARAM")); //$NON-NLS-1$
        return false;
    }

    /** The series number (0020,0011) of the first port other than the selected one, or null. */
    private static String[] otherPortSeries(final XPscreen screen) {
        // Ports are scanned in index order, skipping the selected port and any port that is not
        // Capable. The first frame that is an XpDicomObject with a non-null (0020,0011) value
        // wins, and its trimmed value, for example "7" from " 7 ", then goes through the
        // one-parameter regex.
        for (int i = 0; i < screen.getNumPorts(); i++) {
            JComponent port = screen.getPort(i);
            FrameOwner fo = (port instanceof Capable && port != screen.getSelectedPort())
                    ? (FrameOwner) ((Capable) port).getCapable(FrameOwner.class.getName()) : null;
            if (fo != null && fo.getFrame() instanceof XpDicomObject) {
                XpDicomElement series = new XpDicomElement(0x0020, 0x0011);
                ((XpDicomObject) fo.getFrame()).getValue(series);
                if (series.getStringValue() != null) {
                    return new String[] {series.getStringValue().trim()};
                }
            }
        }
        return null;
    }

}
