/*
 * Keeps an ordered list of collapsible panels. Given a control name, it searches each panel's
 * grid-button control panel for that name, expands every panel that holds a match and clicks the
 * match when it is a button.
 */
package com.ge.med.cse.cvf.ui;

import java.awt.Component;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JPanel;

public class XpCollapsablePanelController {

      /**
       * Panels added by addCollapsablePanel are searched in the order they were added, and
       * duplicates are kept.
       */
      ArrayList<XpCollapsablePanel> collapsablepanelList = new ArrayList<XpCollapsablePanel>();

      public void addCollapsablePanel(XpCollapsablePanel panel) {
            collapsablepanelList.add(panel);
      }

      /** 
       * find the panel and make it selected
       */
      public void setSelectedItem(String componentname) {
            // The loop does not stop at the first match, so every panel containing the name is
            // expanded; a name found nowhere leaves all panels unchanged.
            for (int i = 0; i < collapsablepanelList.size(); i++) {
                  XpCollapsablePanel collapsablePanel = collapsablepanelList.get(i);
                  JPanel panel = collapsablePanel.getControlPanel();
                  if (panel instanceof XpGridButtonPanel) {
                        XpGridButtonPanel gridButtonPanel = (XpGridButtonPanel) panel;
                        Component comp = gridButtonPanel.getControl(componentname);
                        if (comp != null) {
                              collapsablePanel.setCollapsed(false);
                              if(comp instanceof JButton){
                                    JButton button = (JButton)comp;
                                    button.doClick();
                              }
                        }
                  }
            }
      }
}
