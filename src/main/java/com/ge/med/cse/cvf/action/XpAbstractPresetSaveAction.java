/*
 * Stores the current viewport's window width and level as a preset in the window/level model for
 * its modality, under a function key. Each nested class F6 to F11 only fixes the key string and
 * its action name. setCapable must be called before actionPerformed, because cap_ is dereferenced
 * with no null check.
 */
package com.ge.med.cse.cvf.action;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.model.WWWLModel;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.idc.Capable;
import com.ge.med.idc.WindowLevelCapable;

import java.awt.event.ActionEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This Abstract action associates WW, WL with current modality model for current viewport and its related
 * instances based on function key.
 *
 */
public abstract class XpAbstractPresetSaveAction extends BaseAction {

    /**
     * Source of both the modality and the window-level facet. It is null until setCapable runs.
     */
    protected Capable cap_;
    /**
     * Names the preset slot that this instance writes. Each subclass passes its own key.
     */
    private String strFuncKey = "";

    public XpAbstractPresetSaveAction(String strFncKey) {
        this.strFuncKey = strFncKey;
    }

    public void setCapable(Capable s)     {
        cap_ = s;
    }
    private static final Logger logger_ = Logger.getLogger(XpAbstractPresetSaveAction.class.getName());

    public void actionPerformed(ActionEvent e) {
        String modality = CvUtils.getCurrentModality(cap_);

        WWWLModel model = WWWLModel.getModel(modality);
        // When the returned model reports a different modality, nothing is saved.
        if (model.getModality().equalsIgnoreCase(modality)) {
            WindowLevelCapable wlc = (WindowLevelCapable)cap_.getCapable(WindowLevelCapable.class.getName());
            if (wlc != null) {
                // Width is the span and level is the midpoint of the window. For example, min -100
                // and max 300 give WW 400 and WL 100.
                double WW = (wlc.getWinMax() - wlc.getWinMin());
                double WL = ((wlc.getWinMax() + wlc.getWinMin()) / 2.00);
                // The preset is resolved from the key on every call, so the model's current key
                // mapping decides which slot is overwritten.
                model.setWWWL(
                        model.getPresetForKey(strFuncKey),
                        new double[]{WW, WL});
            } else {
                logger_.log(Level.INFO, "Viewport is not window level capable. so this action can not be performed on this viewport");
            }
        }
    }

    /**
     * Binds the "F6" key; F7 to F11 below follow the same pattern with their own key names.
     */
    public static class F6 extends XpAbstractPresetSaveAction {

        public F6() {
            super("F6");
        }

        protected String getName() {
            return "F6";
        }
    }

    public static class F7 extends XpAbstractPresetSaveAction {

        public F7() {
            super("F7");
        }

        protected String getName() {
            return "F7";
        }
    }

    public static class F8 extends XpAbstractPresetSaveAction {

        public F8() {
            super("F8");
        }

        protected String getName() {
            return "F8";
        }
    }

    public static class F9 extends XpAbstractPresetSaveAction {

        public F9() {
            super("F9");
        }

        protected String getName() {
            return "F9";
        }
    }

    public static class F10 extends XpAbstractPresetSaveAction {

        public F10() {
            super("F10");
        }

        protected String getName() {
            return "F10";
        }
    }

    public static class F11 extends XpAbstractPresetSaveAction {

        public F11() {
            super("F11");
        }

        protected String getName() {
            return "F11";
        }
    }
}
