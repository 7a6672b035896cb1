package com.ge.med.cse.cvf.ui;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A panel for holding description panels for Xpanels
 * @see DescriptionPanel
 *
 */
public class XpDescriptionPanel extends JPanel {
      private JLabel desc_lbl = new JLabel();
      private JPanel panel = null;
      private GridBagConstraints gbc = new GridBagConstraints();
      private Insets dafaultinset = new Insets(0,0,0,0);
      /**
       * Constructor takes a given Xpanel-description panel that is to be wrapped
       * @param panel - Xpanel to be wrapped
       */
      public XpDescriptionPanel(DescriptionPanel panel) {
            setLayout(new BorderLayout());
            this.panel = panel;
            init();
      }

      private void init() {
            if(panel instanceof DescriptionPanel) {
                  desc_lbl.setText(((DescriptionPanel)panel).getShortDescription());
            }
            add(desc_lbl,BorderLayout.NORTH);
            add(panel,BorderLayout.CENTER);
      }

      /**
       * Hiding swaps in the description text: the label is visible exactly when the wrapped panel
       * is not. This wrapper itself never changes visibility.
       */
      public void setVisible(boolean aFlag) {
            panel.setVisible(aFlag);
            desc_lbl.setText(((DescriptionPanel)panel).getShortDescription());
            desc_lbl.setVisible(!aFlag);
            validate();
            updateUI();
      }
      
      /**
       * Reports the wrapped panel's visibility flag, not whether anything is actually on screen.
       */
      public boolean isShowing() {
            return panel.isVisible();
      }
}
