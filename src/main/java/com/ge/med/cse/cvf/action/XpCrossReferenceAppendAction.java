/*
 * Does the same parsing as the add action but passes true as the last argument of
 * putCrossReferenceLines. appendCrossReferenceLines reads and clears the parameters, refuses the
 * reference port in compare mode, sets the manager's screen and branches on the parameter count.
 * Unlike the add action, it does not look up another port's series when parameters are missing.
 * Its parse failures are only logged at INFO, with no INV_PARAM user message.
 */
package com.ge.med.cse.cvf.action;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.crossref.XPCrossRefLinesManager;
import com.ge.med.cse.cvf.crossref.XpReferenceImageApp;
import com.ge.med.cse.cvf.log.UserMessageLevel;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.terra.jami.XpViewport;
import com.ge.med.terra.xpv.base.XPscreen;

import java.awt.event.ActionEvent;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Action Class to Add/append Cross Reference lines functionality in new CV framework.
 *
 */
public class XpCrossReferenceAppendAction extends BaseAction {
    /**
     * Index and sentinel constants; MINUS_ONE is used as the -1 sentinel, as the "not found"
     * result of indexOf, and as the split limit that keeps trailing empty strings.
     */
    private static final int ONE = 1;
    private static final int TWO = 2;
    private static final int ZERO = 0;
    private static final int MINUS_ONE = -1;
    private static final int THREE = 3;

    /**
     * {@inheritDoc}
     */
    @Override

    protected String getName() {

        return "XP_CROSS_REFERENCE_APPEND"; //$NON-NLS-1$

    }

    /**
     * {@inheritDoc}
     */
    @Override

    public void actionPerformed(final ActionEvent evt) {
        try {
            // Both a false result and any exception, including index errors from malformed
            // parameters, end as a logged warning.
            if (!appendCrossReferenceLines()) {
                getLogger().log(Level.WARNING, "Unable to append the cross reference lines."); //$NON-NLS-1$
            }
        } catch (Exception exp) {
            getLogger().log(Level.WARNING, "Exception during appending cross reference lines, stack trace {0}", //$NON-NLS-1$
                            new Object[] {exp});
        }
    }


    private boolean appendCrossReferenceLines() {
        final String[] params = getParams();
        // Parameters are cleared before any branch runs, so input that fails to parse is also
        // cleared.
        setParams(null);
        if (params != null && params.length > 0 && getCapable() != null && getCapable() instanceof XPscreen) {

            XPscreen screen = (XPscreen) getCapable();

            // When compare mode is on and the selected port, cast to XpViewport, is the reference
            // port, nothing is appended.
            if (XpReferenceImageApp.isCompareMode()
                    && XpReferenceImageApp.isRefPortOn((XpViewport) screen.getSelectedPort())) {
                getLogger().log(Level.WARNING, "Unable to add the cross reference lines."); //$NON-NLS-1$
                return false;
            }

            XPCrossRefLinesManager.setScreen(screen);
            int seriesNo = ZERO;

            switch (params.length) {


            case TWO:

                try {
                    // "s12".split("s") gives ["", "12"], so the 's' prefix is optional; a bare "s"
                    // leaves no val[1] and the exception reaches actionPerformed.
                    if (params[ZERO].startsWith("s")) { //$NON-NLS-1$
                        String[] val = params[ZERO].split("s"); //$NON-NLS-1$
                        seriesNo = Integer.parseInt(val[ONE]);
                    } else {
                        seriesNo = Integer.parseInt(params[ZERO]);
                    }

                    // ":3" gives a step of 3 with -1 for both ends.
                    if (params[ONE].startsWith(":")) { //$NON-NLS-1$
                        String interval = params[ONE];
                        String[] val = interval.split(":"); //$NON-NLS-1$
                        int n = Integer.parseInt(val[ONE]);
                        return XPCrossRefLinesManager.putCrossReferenceLines(seriesNo, MINUS_ONE, MINUS_ONE, n, true);
                    } else if (params[ONE].indexOf("-") != MINUS_ONE) { //$NON-NLS-1$
                        String range = params[ONE];
                        int from = ZERO;
                        int to = ZERO;

                        // The -1 limit keeps the trailing empty string of "5-", so val[1] is ""
                        // and maps to -1 rather than being missing.
                        String[] val = range.split("-", MINUS_ONE); //$NON-NLS-1$
                        // A '%' or empty side becomes -1: "%-20" gives -1 to 20; "-5" also arrives
                        // here, as -1 to 5.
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

                        return XPCrossRefLinesManager.putCrossReferenceLines(seriesNo, from, to, ONE, true);
                    } else if (params[ONE].equalsIgnoreCase("extrema")) { //$NON-NLS-1$
                        return XPCrossRefLinesManager.putCrossReferenceLines(seriesNo, MINUS_ONE, MINUS_ONE, MINUS_ONE, true);
                    } else {
                        int imgNo = -1;
                        // "i7" and "7" both give image 7 as a one-image range with step 1.
                        if (params[ONE].startsWith("i")) { //$NON-NLS-1$
                            String[] val = params[ONE].split("i"); //$NON-NLS-1$
                            imgNo = Integer.parseInt(val[ONE]);
                        } else {
                            imgNo = Integer.parseInt(params[ONE]);
                        }
                        return XPCrossRefLinesManager.putCrossReferenceLines(seriesNo, imgNo, imgNo, ONE, true);
                    }
                } catch (NumberFormatException nfe) {
                    // A NumberFormatException is only logged here; the user sees no message from
                    // this action.
                    getLogger().log(Level.INFO, "Series/Image no. is not integer, stack trace {0}", new Object[] {nfe}); //$NON-NLS-1$
                }

                return false;

            case THREE:
                try {
                    String range = params[ONE];
                    int from = ZERO;
                    int to = ZERO;
                    // The series must be a plain number in this form, for example {"12", "1-20",
                    // ":2"}, which gives series 12, range 1 to 20 and step 2.
                    seriesNo = Integer.parseInt(params[ZERO]);

                    String[] val = range.split("-", MINUS_ONE); //$NON-NLS-1$
                    if (val[ZERO].equals("%") || val[ZERO].equals("")) { //$NON-NLS-1$ //$NON-NLS-2$
                        from = -ONE;
                    } else {
                        from = Integer.parseInt(val[ZERO]);
                    }
                    // Only in this form is "extrema" accepted as the upper bound, mapped to -1.
                    if (val[ONE].equals("%") || val[ONE].equals("") || val[ONE].equalsIgnoreCase("extrema")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        to = -ONE;
                    } else {
                        to = Integer.parseInt(val[ONE]);
                    }

                    String interval = params[TWO];
                    // Any ':' in the third parameter is enough; "2" without it logs "Invalid
                    // format." and returns false.
                    if (interval.indexOf(":") != MINUS_ONE) { //$NON-NLS-1$

                        String[] val1 = interval.split(":"); //$NON-NLS-1$
                        int n = Integer.parseInt(val1[ONE]);

                        return XPCrossRefLinesManager.putCrossReferenceLines(seriesNo, from, to, n, true);
                    }
                    getLogger().log(Level.INFO, "Invalid format."); //$NON-NLS-1$
                } catch (NumberFormatException nfe) {
                    getLogger().log(Level.INFO, "Series/Image no. is not integer, stack trace {0}", new Object[] {nfe}); //$NON-NLS-1$
                }

                return false;
            case ONE:
                final String param = params[ZERO];
                // Group 1 is the series and group 3 the optional image: "s12/i5" gives 12 and 5,
                // while "12" gives image -1.
                final String regexpr = "s?(\\d+)(\\/i?(\\d+))?"; //$NON-NLS-1$
                if (!param.matches(regexpr)) {
                    getLogger().log(Level.INFO, "Regular expression not matched."); //$NON-NLS-1$
                    return false;
                }
                // The case-sensitive String.matches has already passed, so this matcher is rebuilt
                // only to read the groups.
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
                        return XPCrossRefLinesManager.putCrossReferenceLines(seriesNo, imageNo, imageNo, ONE, true);
                    } catch (Exception e) {
                        getLogger().log(Level.INFO, "Series/Image no. is not integer, stack trace {0}", new Object[] {e}); //$NON-NLS-1$
                        return false;
                    }
                }
                break;
            default:
                // Four or more parameters return false here without a user message.
                return false;

            }
            return false;
        }
        getLogger().log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("INSUFF_PARAM")); //$NON-NLS-1$
        return false;
    }
}
