/*
 * Captures the selected main viewport as a screen save, installs it into the local database and
 * reports the outcome to the user. actionPerformed brackets doScreenSave with begin and end log
 * lines, then shows the message whose resource key doScreenSave returned: INV_PARAM, SCNSAVE_DONE
 * or SCNSAVE_FAIL. doScreenSave first finds the database object the capture belongs to. It uses
 * the DICOM identifiers of the displayed frame when there is one, and otherwise the data system's
 * representative object.
 */
package com.ge.med.cse.cvf.action;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.log.UserMessageLevel;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.cse.cvf.util.ScreenSaveUtil;
import com.ge.med.terra.jami.XpDicomElement;
import com.ge.med.terra.jami.XpDicomObject;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.capable.FrameOwner;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMQuery;
import com.ge.med.terra.xpv.cuiPanels.TransactionLogName;

import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;

import javax.swing.JComponent;

public class XpScreenSaveAction extends BaseAction {
    private static final long serialVersionUID = 1L;
    private static final TransactionLogName tln = new TransactionLogName(
            "TID=CV_screenSaveAction");
    private BufferedImage scrnSaveimage;

    public String getName() {
        return "XP_SCREEN_SAVE";
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent event) {
        getLogger().log(Level.INFO,"{0} begin",tln);
        String status = doScreenSave();
        getLogger().log(Level.INFO," {0} end",tln);
        // The returned status is used directly as a resource bundle key, so every status string
        // doScreenSave returns needs an entry in that bundle.
        getLogger().log(UserMessageLevel.USER_MSG,
                CvUtils.getResourceBundle().getString(status));
    }
    
    /**
     * These element holders are instance fields, made anew for each save before getValue fills
     * them, so no value from an earlier save stays in them.
     */
    private XpDicomElement examid = new XpDicomElement(0x0020, 0x0010);
    private XpDicomElement examuid = new XpDicomElement(0x0020, 0x000D);
    private XpDicomElement imageuid = new XpDicomElement(0x0008, 0x0018);

    private String doScreenSave() {
        String[] params = getParams();
        // Any argument at all is rejected, and it is cleared so the next run starts without it.
        if (params != null && params.length > 0) {
            getLogger().log(Level.WARNING, "Invalid argument.");
            setParams(null);
            return "INV_PARAM";
        }
        JComponent port = getSelectedMainViewport();
        DMObject dmObject = null;
        InputStream is = null;
        try {
            if (port != null) {
                XpImage frame = null;
                // The frame path is taken only when the viewport owns a frame that is a DICOM
                // object; the assignment inside the condition keeps that frame for the cast below.
                if(port instanceof FrameOwner && (frame = ((FrameOwner)port).getFrame()) instanceof XpDicomObject){
                    XpDicomObject img = (XpDicomObject) frame;
                    examid = new XpDicomElement(0x0020, 0x0010);
                    examuid = new XpDicomElement(0x0020, 0x000D);
                    imageuid = new XpDicomElement(0x0008, 0x0018);
                    img.getValue(examid);
                    img.getValue(examuid);
                    img.getValue(imageuid);
                    String query = "(0x0020, 0x000D) = "+ examuid.value;
                    // The exam id clause is added only when that id is present and not blank; for
                    // an id of "  " the query holds just the exam UID and image UID clauses.
                    if(examid.value != null && examid.getStringValue().trim().length() > 0){
                        query += " AND (0x0020, 0x0010) = "+ examid.value;
                    }
                    query += " AND (0x0008, 0x0018) = "+ imageuid.value;
                    DMObject[] dmo = CvUtils.getDMSystem().getLocalDB().getRelated("image", new DMQuery(query));
                    // Of several matches the first is used; when none match, dmObject stays null
                    // and the save fails below, with no fallback to the representative object.
                    if(dmo != null && dmo.length > 0)
                        dmObject = dmo[0]; 
                }else{
                    dmObject = CvUtils.getDMSystem().getRepresentativeDMObjet();
                }
                if(dmObject == null){
                    getLogger().log(Level.WARNING,"Representative DMObject is NULL !!!");
                    return "SCNSAVE_FAIL";
                }
                is = ScreenSaveUtil.getScreenCapture(dmObject, port, 512, 512, null);
                CvUtils.getDMSystem().getLocalDB().install(is);
                return "SCNSAVE_DONE";
            } else {
                getLogger().log(Level.WARNING, "No Port is selected");
                return "SCNSAVE_FAIL";
            }
        } catch (Exception exp) {
            // Any failure in lookup, capture or install ends as SCNSAVE_FAIL rather than reaching
            // actionPerformed as an exception.
            getLogger().log(Level.WARNING, "Exception during Screen Save creation",
                    new Object[]{exp});
            return "SCNSAVE_FAIL";
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException exp) {
                    getLogger().log(Level.WARNING, "Exception during closing inputstream",new Object[]{exp});
                    exp.printStackTrace();
                }
            }
        }
    }
}
