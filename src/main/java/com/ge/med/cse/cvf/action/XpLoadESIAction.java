/*
 * Parses the command with one pattern and builds a series query from the typed exam and series
 * numbers, taking any part left out from the image currently shown. It loads the first matching
 * series into the selected composite port, then moves to the typed image, always on the Swing
 * event thread.
 */
package com.ge.med.cse.cvf.action;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.base.CvImageLoader;
import com.ge.med.cse.cvf.log.UserMessageLevel;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.idc.FramePositioningCapable;
import com.ge.med.terra.jami.XpCompositePort;
import com.ge.med.terra.jami.XpDicomElement;
import com.ge.med.terra.jami.XpMedicalImage;
import com.ge.med.terra.jami.XpViewport;
import com.ge.med.terra.jami.capable.FrameOwner;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMQuery;
import com.ge.med.terra.tap.dm.DMSession;

import java.awt.event.ActionEvent;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Loads an exam, series and image typed as a command: "e&lt;exam&gt; s&lt;series&gt;
 * i&lt;image&gt;" (any of the three, in that order; "e" and "s" default to the exam and series
 * shown). The image number selects the frame after loading.
 */
public class XpLoadESIAction extends BaseAction {

    /**
     * All three parts are optional but must come in the order e, s, i, with spaces allowed
     * anywhere and either case. "s3 i12" gives groups null, "3", "12"; "i5 s3" does not match.
     */
    private static final Pattern ESI =
        Pattern.compile("^\\s*(?:e\\s*(\\d+))?\\s*(?:s\\s*(\\d+))?\\s*(?:i\\s*(\\d+))?\\s*$", Pattern.CASE_INSENSITIVE);

    private static final XpDicomElement eid = new XpDicomElement(0x0020, 0x0010);
    /**
     * These are the DICOM Study Instance UID and Series Number; they are filled from the shown
     * image and supply its exam and series as defaults.
     */
    private static final XpDicomElement euid = new XpDicomElement(0x0020, 0x000D);
    private static final XpDicomElement sno = new XpDicomElement(0x0020, 0x0011);

    @Override
    protected String getName() {
        return "XP_LOAD_ESI";
    }

    /**
     * @return true when the command is an exam/series/image selection
     */
    public boolean validateCommand(String command) {
        if (command == null || command.trim().length() == 0) {
            return false;
        }
        Matcher m = ESI.matcher(command);
        // A command made only of spaces matches the pattern with every group null, so at least one
        // group must be present.
        return m.matches() && (m.group(1) != null || m.group(2) != null || m.group(3) != null);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        String command = (e != null) ? e.getActionCommand() : null;
        if (!validateCommand(command)) {
            getLogger().log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("INV_PARAM"));
            return;
        }
        Matcher m = ESI.matcher(command);
        // A new matcher has to run matches() again before group() can be called on it.
        m.matches();
        final String exam = m.group(1);
        final String series = m.group(2);
        // -1 marks "no image given"; the frame step later runs only for values above 0.
        final int image = (m.group(3) != null) ? Integer.parseInt(m.group(3)) : -1;

        FrameOwner fo = (FrameOwner) getCapable().getCapable(FrameOwner.class.getName());
        XpMedicalImage current = (fo != null && fo.getFrame() instanceof XpMedicalImage) ? (XpMedicalImage) fo.getFrame() : null;
        DMSession sess = CvUtils.getDMSystem().getLocalDB();
        if (sess == null) {
            getLogger().log(Level.INFO, "No DMSystem found");
            return;
        }
        String query = null;
        // A typed exam is looked up by Study ID; otherwise the shown image's study UID is used.
        // For "s3" the query becomes "(0x0020, 0x000D) = <uid> AND (0x0020, 0x0011) = 3".
        if (exam != null) {
            query = "(0x0020, 0x0010) = " + exam;
        } else if (current != null) {
            current.getValue(euid);
            query = "(0x0020, 0x000D) = " + euid.getStringValue();
        }
        String seriesNo = series;
        if (seriesNo == null && current != null) {
            current.getValue(sno);
            seriesNo = sno.getStringValue();
        }
        // With no typed exam and no shown image there is no study to query, and the same holds for
        // the series.
        if (query == null || seriesNo == null) {
            getLogger().log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("INV_PARAM"));
            return;
        }
        query += " AND (0x0020, 0x0011) = " + seriesNo.trim();
        // When several series match, only the first is loaded.
        final DMObject[] objs = sess.getRelated("series", new DMQuery(query));
        if (objs == null || objs.length == 0) {
            getLogger().log(Level.INFO, "No series for query " + query);
            getLogger().log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("INV_PARAM"));
            return;
        }
        final XpViewport port = findSelectedViewportByClass(XpCompositePort.class);
        Runnable load = new Runnable() {
            @Override
            public void run() {
                // "i7" on its own loads nothing; it only moves the frame in the selected viewport.
                boolean loadNeeded = exam != null || series != null;
                if (loadNeeded && port instanceof XpCompositePort) {
                    CvUtils.getDMSystem().setSelection(new DMObject[] { objs[0] });
                    CvImageLoader.getInstance().loadData((XpCompositePort) port, new DMObject[] { objs[0] }, true);
                }
                if (image > 0) {
                    JComponent sel = getSelectedViewport();
                    if (sel instanceof FramePositioningCapable) {
                        FramePositioningCapable fpc = (FramePositioningCapable) sel;
                        // Frame indexes are zero-based and the image number is capped at the frame
                        // count: i12 on a 10-frame port gives index 9.
                        fpc.setFrameIndex(Math.min(image, fpc.getNumFrames()) - 1);
                    }
                }
            }
        };
        // The load and frame change touch Swing components, so they run on the event thread,
        // immediately when the action is already on it.
        if (SwingUtilities.isEventDispatchThread()) {
            load.run();
        } else {
            SwingUtilities.invokeLater(load);
        }
    }
}
