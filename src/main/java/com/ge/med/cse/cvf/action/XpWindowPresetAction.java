/*
 * Applies a per-modality window preset, looked up by key in WWWLModel, to a window-level view, and
 * keeps the action's display name in step with the preset's title and shortcut. Each nested
 * PresetN fixes its key in its constructor. setCapable sets the label once and registers a
 * listener that refreshes it on data, content or viewport selection changes. On each action,
 * prepareModel reloads the model for the current modality, and setLevels turns the stored
 * width/level pair into a min/max window.
 */
package com.ge.med.cse.cvf.action;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.model.WWWLModel;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.idc.Capable;
import com.ge.med.idc.WindowLevelCapable;
import com.ge.med.terra.xpv.cuiPanels.TransactionLogName;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.logging.Level;

import javax.swing.Action;
import javax.swing.JComponent;

public class XpWindowPresetAction extends BaseAction {
   private static final long serialVersionUID = 1L;

   /**
    * Model for the modality last seen by setPresetTitle or prepareModel; setLevels uses whatever
    * is stored here.
    */
   private WWWLModel model = null;

   private String presetKey = null;

   private String presetTitle = null;

   /**
    * Read once when the class loads, default false. When true, setLevels targets the viewport
    * CvUtils reports as selected instead of this action's own view.
    */
   private static final boolean byMouseFocus = CvPropertiesManager.getBoolean("XpWindowPresetAction.byMouseFocus",
         false);

   private TransactionLogName preset = null;

   @Override
   protected String getName() {
      return "XpWindowPresetAction";
   }

   /**
    * Sets the preset key and the transaction log name. It does not refresh the label;
    * setPresetTitle does that.
    */
   public void setPreset(String presetkey) {
      this.presetKey = presetkey;
      preset = new TransactionLogName(presetkey);
   }

   /**
    * Builds the label as the title plus the shortcut in brackets, e.g. title Lung with key F1
    * gives "Lung (F1)". The label is left unchanged when the modality, key, model or title is
    * null.
    */
   public void setPresetTitle() {
      String modality = getCurrentModality();

      if (modality != null && presetKey != null) {
         model = WWWLModel.getModel(modality);

         if (model != null) {
            presetTitle = model.getTitle(presetKey);
            String key = model.getShortCutKey(presetKey);

            if (presetTitle != null) {
               presetTitle = presetTitle + " (" + key + ")";
               this.putValue(Action.NAME, presetTitle);
            }
         }
      }
   }

   /**
    * Replaces the model only when a modality is known, so a null modality leaves the previous
    * model in place.
    */
   protected void prepareModel() {
      String modality = getCurrentModality();

      if (modality != null) {
         model = WWWLModel.getModel(modality);
      }
   }

   /**
    * Last viewport seen on a ComponentSelection event, starting as null. It is used to skip
    * repeated events for the same viewport.
    */
   private JComponent selectedComp = null;

   protected void setLevels() {
      if (model == null) {
         return;
      }

      // setting[0] is the width and setting[1] the level, so {400, 40} gives min -160 and max 240.
      double[] setting = model.getWWWL(presetKey);

      if (setting == null || setting.length < 2) {
         return;
      }

      double min = setting[1] - (setting[0] / 2.0);
      double max = min + setting[0];

      if (byMouseFocus) {
         JComponent selPort = (JComponent) getCapable();
         //  TODO: check if getselectedviewport works in case of MPR view
         // If performance degrades due to this, then use a propertychange listener for this
         // line of code.
         JComponent autoSelPort = CvUtils.getSelectedViewportComp(selPort);

         // If the selected component is not a WindowLevelCapable, nothing is applied. Only a null
         // result falls back to this action's own view.
         if (autoSelPort != null) {

            if (autoSelPort instanceof WindowLevelCapable) {
               WindowLevelCapable winCap = (WindowLevelCapable) autoSelPort;
               winCap.setWinMinMax(min, max);
               winCap.repaint();
            }
         } else {
            getWindowLevelCapable().setWinMinMax(min, max);
            getWindowLevelCapable().repaint();
         }
      } else {
         getWindowLevelCapable().setWinMinMax(min, max);
         getWindowLevelCapable().repaint();
      }
   }

   @Override
   public void setCapable(Capable cap) {
      super.setCapable(cap);
      setPresetTitle();
      // The property names data_changed and CONTENT_CHANGED are matched exactly;
      // ComponentSelection is matched ignoring case.
      cap.addPropertyChangeListener(new PropertyChangeListener() {
         @Override
         public void propertyChange(PropertyChangeEvent evt) {

            if (evt.getPropertyName().equals("data_changed") || evt.getPropertyName().equals("CONTENT_CHANGED")
                  || evt.getPropertyName().equalsIgnoreCase("ComponentSelection")) {
               // On data change or when a different viewport is selected, set the action's label again.

               if (evt.getPropertyName().equalsIgnoreCase("ComponentSelection")) {
                  // After layout change the component selection propert change will get triggered as well.
                  // we won't be needing the subsequent processing in that condition.
                  if (getSelectedViewport() == selectedComp) {
                     return;
                  }
                  selectedComp = getSelectedViewport();
               }

               setPresetTitle();
            }
         }
      });
   }

   @Override
   public void actionPerformed(ActionEvent e) {
      getLogger().log(Level.FINE, "{0} " + presetKey + "Key Action Begin " + preset);
      // The model is reloaded on each action, so the preset matches the current modality rather
      // than the one in effect when the label was built.
      prepareModel();
      setLevels();
      getLogger().log(Level.FINE, "{0} " + presetKey + "Key Action END " + preset);
   }

   /**
    * Each PresetN differs only in the name returned by getName(), which becomes both its preset
    * key and its transaction log name.
    */
   public static class Preset1 extends XpWindowPresetAction {
      public Preset1() {
         setPreset(this.getName());
      }

      @Override
      protected String getName() {
         return "Predef1";
      }
   }

   public static class Preset2 extends XpWindowPresetAction {
      public Preset2() {
         setPreset(this.getName());
      }

      @Override
      protected String getName() {
         return "Predef2";
      }
   }

   public static class Preset3 extends XpWindowPresetAction {
      public Preset3() {
         setPreset(this.getName());
      }

      @Override
      protected String getName() {
         return "Predef3";
      }
   }

   public static class Preset4 extends XpWindowPresetAction {
      public Preset4() {
         setPreset(this.getName());
      }

      @Override
      protected String getName() {
         return "Predef4";
      }
   }

   public static class Preset5 extends XpWindowPresetAction {
      public Preset5() {
         setPreset(this.getName());
      }

      @Override
      protected String getName() {
         return "Predef5";
      }
   }

   public static class Preset6 extends XpWindowPresetAction {
      public Preset6() {
         setPreset(this.getName());
      }

      @Override
      protected String getName() {
         return "Predef6";
      }
   }
}
