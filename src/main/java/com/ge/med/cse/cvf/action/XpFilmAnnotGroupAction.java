/*
 * Turns one custom film annotation group on or off with a two-word command such as "on 2" or "off
 * w". First it checks the argument count and resolves the image type key of the annotation-capable
 * viewport. The first word becomes an on/off flag. The second becomes a 1-based group number,
 * either parsed directly or found by group name. That group's bit is then set in or cleared from
 * the current film custom annotation level, saved through XPDisplayPrefsUtils and published on the
 * component. Bad input is reported to the user and logged, and the action returns before the level
 * is touched.
 */
package com.ge.med.cse.cvf.action;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.cpanels.XPDisplayPrefsUtils;
import com.ge.med.cse.cvf.log.UserMessageLevel;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.terra.jami.capable.AnnotCapable;
import com.ge.med.terra.xpv.cuiPanels.TransactionLogName;

import java.awt.event.ActionEvent;
import java.util.logging.Level;

import javax.swing.JComponent;

/**
 * Action class to show annotation group
 * eg, 
 * <command action="film annot group">on 2</command>
 * <command action="film annot group">off 2</command>
 *
 */
public class XpFilmAnnotGroupAction extends BaseAction {

    @Override
    protected String getName() {
        return "XP_FILM_ANN_GROUP";
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The transaction name fills the {0} placeholder in the SEV5 warning messages below.
        TransactionLogName tln = new TransactionLogName("TID=CV_filmannotationGroup_custom");
        try {
            String[] params = getParams();
            AnnotCapable annotCap = getAnnotCapable();
            if (params == null) {
                getLogger().log(UserMessageLevel.USER_MSG,
                        CvUtils.getResourceBundle().getString("INSUFF_PARAM"));
                getLogger().log(Level.WARNING, "Argument missing");
                return;
            }
            int length = params.length;
            // Exactly two arguments are accepted. "on" alone gives INSUFF_PARAM, and "on 2 3"
            // gives TOO_MANY_PARAM.
            if (length < 2) {
                getLogger().log(UserMessageLevel.USER_MSG,
                        CvUtils.getResourceBundle().getString("INSUFF_PARAM"));
                getLogger().log(Level.WARNING, "Missing some argument");
                return;
            } else if (length > 2) {
                getLogger().log(UserMessageLevel.USER_MSG,
                        CvUtils.getResourceBundle().getString("TOO_MANY_PARAM"));
                getLogger().log(Level.WARNING, "Too many argument");
                return;
            }
            String imgType = CvUtils.getImageTypeKey(annotCap);
            // The group list is keyed by image type, so without a key nothing can be resolved.
            // Only a warning is logged here, with no user message.
            if (imgType == null) {
                getLogger().log(Level.WARNING,
                        "{0} SEV5 image type could not be evaluated", tln);
                return;
            }
            boolean onoff = false;
            // The match ignores case, so "ON" and "Off" are both accepted. Any other word is
            // rejected before the group argument is read.
            if (params[0].equalsIgnoreCase("on")) {
                onoff = true;
            } else if (params[0].equalsIgnoreCase("off")) {
                onoff = false;
            } else {
                getLogger().log(UserMessageLevel.USER_MSG,
                        CvUtils.getResourceBundle().getString("INV_PARAM"));
                getLogger().log(Level.WARNING, "{0} SEV5 Invalid argument", tln);
                return;
            }
            // on off number or on off w/g
            int index = 0;
            try {
                // A numeric argument is taken as a 1-based group number, so "2" addresses the
                // second entry of the group list.
                index = Integer.parseInt(params[1]);
            } catch (NumberFormatException nfe) {                    
                // If parsing fails, index stays 0 unless the name lookup below succeeds. An index
                // of 0 is later rejected by the range check.
                if (params[1] == null || params[1].equals("")) {
                     getLogger().log(UserMessageLevel.USER_MSG,
                            CvUtils.getResourceBundle().getString("INV_PARAM"));
                    getLogger().log(Level.WARNING, "{0} Invalid argument list :" + nfe.getLocalizedMessage(), tln);
                } else if (params[1].equalsIgnoreCase("w")) { //Windowing
                    // "w" and "g" are shortcuts resolved by group name. getIndex returns the same
                    // 1-based numbering as a typed number, or 0 if that group is not configured.
                    index = getIndex("Windowing",annotCap,imgType);
                } else if (params[1].equalsIgnoreCase("g")) { //graphics
                    index = getIndex("Graphic_Results",annotCap,imgType);
                } else {
                    getLogger().log(UserMessageLevel.USER_MSG,
                            CvUtils.getResourceBundle().getString("INV_PARAM"));
                    getLogger().log(Level.WARNING, "{0} Invalid argument list :" + nfe.getLocalizedMessage(), tln);
                }
			}
            String[] groups = XPDisplayPrefsUtils.getCustomAnnotationGroups(annotCap, imgType);
            // Valid numbers run from 1 to groups.length. For example, with 3 groups, "4", "0",
            // "-1" or an unresolved name all fall to the else branch.
            if (groups != null && (index >= 1) && (index <= groups.length)) {
                // The current film level is the starting point, so bits belonging to other groups
                // are kept.
                int mask = XPDisplayPrefsUtils.getFilmCustomAnnotationLevel();
                if (onoff) {
                    // The 1-based index becomes the 0-based argument of the mask lookup. "on 2"
                    // ORs in getCustomAnnotationGroupMask(1).
                    mask |= XPDisplayPrefsUtils.getCustomAnnotationGroupMask(index - 1);
                } else {
                    // ANDing with the complement clears only this group's bits. For example, if
                    // the group mask were 0b0010, a level of 0b0111 would become 0b0101.
                    mask &= ~XPDisplayPrefsUtils.getCustomAnnotationGroupMask(index - 1);
                }
                //Update film custom Ann level
                XPDisplayPrefsUtils.updateFilmCustomAnnotationLevel(mask);
                //Publish the new level as a client property of the component
                ((JComponent) annotCap).putClientProperty("film_custom_annotation_level", new Integer(mask));
            } else {
                 getLogger().log(UserMessageLevel.USER_MSG,
                        CvUtils.getResourceBundle().getString("INV_PARAM"));
                 // This branch covers both a null group list and an out-of-range index.
                 getLogger().log(Level.WARNING, "{0} SEV5 NULL Custom groups", tln);
                 return;
            }
        } catch (Exception ex) {
            // Runtime failures, such as annotCap not being a JComponent, are only logged, not
            // shown to the user.
            getLogger().log(Level.WARNING, "Invalid argument", ex);
        }
    }
    /**
     * Does a case-insensitive linear search of the configured group names and returns the first
     * match's position plus one. It returns 0 when the list is null or the name is absent, which
     * the caller's range check treats as invalid.
     */
    private int getIndex(String gname,AnnotCapable acap ,String imgType) {
        String[] groupElemts = XPDisplayPrefsUtils.getCustomAnnotationGroups(acap, imgType);
       if (groupElemts != null) {
            int eleLength = groupElemts.length;
            for (int i = 0; i < eleLength; i++) {
                if (groupElemts[i].equalsIgnoreCase(gname)) {
                    return (i + 1);
                }
            }
        }
		return 0;
    }
}
