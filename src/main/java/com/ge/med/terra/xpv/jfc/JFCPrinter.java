/*
 * Lists the ".dev" device files under the user's home "app-defaults/devices" directory and lets
 * the user pick, delete or edit one. populateList fills the shared list model and records
 * devDirectory. The Delete, Update and Done handlers resolve the selected name against
 * devDirectory, so populateList has to run before those buttons are used. Those handlers, and Add
 * Dicom, call back into the owning JavaFilmComposer, which only the one-argument constructor sets.
 * Selecting an entry copies its name into the read-only text field.
 */
package com.ge.med.terra.xpv.jfc;

import com.ge.med.terra.xpv.laf.LafUtils;
import com.ge.med.terra.xpv.ui.TitlePanel;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class JFCPrinter extends JPanel {
  JPanel jPanel1 = new JPanel();
  BorderLayout borderLayout1 = new BorderLayout();
  JPanel jPanel2 = new JPanel();
  JPanel jPanel3 = new JPanel();
  TitlePanel jPanel4 = new TitlePanel();
  GridBagLayout gridBagLayout1 = new GridBagLayout();
  JScrollPane jScrollPane1 = new JScrollPane();
  JList jList1 = new JList();
  JLabel jLabel1 = new JLabel();
  JTextField txRemotePrinter = new JTextField();
  JButton jbDelete = new JButton();
  JButton jbUpdate = new JButton();
  JButton jbDone = new JButton();
  JPanel jPanel5 = new JPanel();
  JButton jbAddPostScript = new JButton();
  JButton jbAddDicom = new JButton();
  GridLayout gridLayout1 = new GridLayout();
  GridLayout gridLayout2 = new GridLayout();
  GridLayout gridLayout3 = new GridLayout();

  /**
   * Owner that the button handlers call back into; the no-argument constructor leaves it null.
   */
  JavaFilmComposer parent; 
  /**
   * Delegates to the no-argument constructor first, so the UI and list wiring exist before the
   * owner is stored.
   */
  public JFCPrinter(JavaFilmComposer parent) {
    this();
    this.parent = parent;
  }

  public JFCPrinter() {
    try {
      jbInit();
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Each button row uses a default GridLayout, which puts all of its components in one row. The
    // groups are therefore bordered as 1x2 and 1x3 grids, in the order the buttons were added.
    LafUtils.installButtonGroupBorder(new JComponent[]{jbAddDicom, jbAddPostScript}, 1, 2, true);
    LafUtils.installButtonGroupBorder(new JComponent[]{jbUpdate, jbDelete, jbDone}, 1, 3, true);

    // Single selection keeps getSelectedValue and getSelectedIndex on exactly one device file for
    // the handlers.
    jList1.setModel(devModel);
    jList1.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    jList1.addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        jList1_valueChanged(e);
      }
    });
  }

  /**
   * Copies the selected file name, including its .dev suffix, into the read-only field. It also
   * runs when delete reselects index 0.
   */
  private void jList1_valueChanged(ListSelectionEvent e) {
    this.txRemotePrinter.setText((String) jList1.getSelectedValue());
  }


  /**
   * Stand-alone preview in a 400x600 frame. No owner is passed and populateList is not called, so
   * the list starts empty.
   */
  public static void main(String args[]) {
    LafUtils.setupLAF();
    JFrame frame = new JFrame();
    JFCPrinter printer = new JFCPrinter();
    frame.setSize(400, 600);
    frame.setContentPane(printer);

    frame.setVisible(true);

  }

  /**
   * Absolute path of the devices directory from the last populateList call that found it. It stays
   * null until then and is the parent of every File the handlers build.
   */
  public String devDirectory = null;

  /**
   * Shared by the list, populateList, addRemotePrinter, setSelection and delete; entries are bare
   * file names such as "a.dev".
   */
  private DefaultListModel devModel = new DefaultListModel();

  public void populateList() {
    String userHome = System.getProperty("user.home");
    // Clearing first means a repeat call replaces entries instead of duplicating them. The list
    // ends empty when user.home or the directory is missing.
    devModel.clear();
    if (userHome != null) {
      userHome = userHome + File.separator + "app-defaults";
      File devicesDir = new File(userHome, "devices");
      // When the directory does not exist, devDirectory keeps whatever value it already had.
      if (devicesDir.isDirectory()) {
        devDirectory = devicesDir.getAbsolutePath();
        String[] devFiles = devicesDir.list();
        int count = 0;
        for (int i = 0; i < devFiles.length; i++) {
          String devName = devFiles[i];
          // Only names ending in ".dev" are kept, in the order File.list returns them; count
          // always equals the model size, so each match is appended. For example "x.dev",
          // "notes.txt", "y.dev" yields entry 0 "x.dev" and entry 1 "y.dev".
          if (devName.endsWith(".dev")) {
            System.err.println("in remoteCamera..." + devName + " is added");
            devModel.add(count, devName);
            count++;
          }
        }
      }
    }
  }

  private void jbInit() throws Exception {
    this.setLayout(borderLayout1);
    jPanel1.setLayout(gridBagLayout1);
    jLabel1.setText("Remote Printer Selected:   ");
    txRemotePrinter.setEditable(false);
    txRemotePrinter.setText("        ");
    jbDelete.setSelected(false);
    jbDelete.setText("Delete");
    jbDelete.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jbDelete_actionPerformed(e);
      }
    });
    jbUpdate.setText("Update");
    jbUpdate.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jbUpdate_actionPerformed(e);
      }
    });
    jbDone.setText("Done");
    jbDone.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jbDone_actionPerformed(e);
      }
    });
    jbAddPostScript.setText("Add PostScript");
    jbAddDicom.setText("Add Dicom");
    jbAddDicom.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jbAddDicom_actionPerformed(e);
      }
    });

    jPanel2.setLayout(gridLayout1);
    jPanel5.setLayout(gridLayout2);
    jScrollPane1.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
    jPanel4.setTitle("Remote Printer List");
    jPanel3.setLayout(gridLayout3);
    this.add(jPanel1, BorderLayout.CENTER);
    // Rows are placed by gridy, not by the order of the add calls. The titled list at y 0 has
    // weighty 10 and takes most of the spare height; the selection label is at y 1, the Add
    // buttons at y 2 and Update/Delete/Done at y 3.
    jPanel1.add(jPanel4, new GridBagConstraints(0, 0, 1, 1, 1.0, 10.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 0, 10), 0, 0));
    jPanel4.add(jScrollPane1, null);
    jScrollPane1.getViewport().add(jList1, null);
    jPanel1.add(jPanel3, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 10, 0, 10), 0, 0));
    jPanel3.add(jLabel1, null);
    jPanel3.add(txRemotePrinter, null);
    jPanel1.add(jPanel2, new GridBagConstraints(0, 3, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 10, 10), 0, 10));
    jPanel2.add(jbUpdate, null);
    jPanel2.add(jbDelete, null);
    jPanel2.add(jbDone, null);
    jPanel1.add(jPanel5, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 0, 10), 0, 10));
    jPanel5.add(jbAddDicom, null);
    jPanel5.add(jbAddPostScript, null);
  }

  /**
   * rowColChange is cleared only while the main panel is shown and is then set back to true. With
   * no selection the previous defaultPrinterSetting is kept.
   */
  void jbDone_actionPerformed(ActionEvent e) {
    parent.rowColChange = false;
    // The stored setting is the selected name under devDirectory; for example "a.dev" becomes
    // devDirectory/a.dev.
    String selected = (String) jList1.getSelectedValue();
    if (selected != null) {
      parent.defaultPrinterSetting = new File(devDirectory, selected);
    }
    parent.showMainPanel();
    parent.rowColChange = true;
  }

  void jbAddDicom_actionPerformed(ActionEvent e) {
    parent.showPreConfigurePanel();
  }


  /**
   * Appends to the end without checking for an existing entry. setSelection finds the entry only
   * if the name ends in ".dev".
   */
  public void addRemotePrinter(String devName) {
    devModel.add(devModel.getSize(), devName);
  }


  /**
   * Takes a device name without its suffix and selects the entry equal to that name plus ".dev".
   */
  public void setSelection(String dev) {
    if (dev == null && jList1.getModel().getSize() > 0) {
      jList1.setSelectedIndex(0);
    }
    jList1.setSelectedIndex(((DefaultListModel)jList1.getModel()).indexOf(dev + ".dev"));
  }


  void jbDelete_actionPerformed(ActionEvent e) {
    int index = jList1.getSelectedIndex();
    if (index >= 0) {
      DefaultListModel model = (DefaultListModel) jList1.getModel();
      // Deletes the file from disk when it is present, then removes the entry whether or not the
      // file existed.
      File deletedFile = new File(devDirectory, (String) model.getElementAt(index));
      if (deletedFile.exists())
        deletedFile.delete();
      model.removeElementAt(index);
      // Reselects the first remaining entry so the text field and the next Update or Delete have a
      // target.
      if (model.getSize() > 0) {
        jList1.setSelectedIndex(0);
      }
    }
  }

  /**
   * Does nothing when there is no selection.
   */
  void jbUpdate_actionPerformed(ActionEvent e) {
    int index = jList1.getSelectedIndex();
    if (index >= 0) {
      DefaultListModel model = (DefaultListModel) jList1.getModel();
      File modifyFile = new File(devDirectory, (String) model.getElementAt(index));
      // Both configuration objects receive the same file before the owner switches to the device
      // settings panel.
      parent.cameraConfig.setSetting(modifyFile);
      parent.advConfig.setSetting(modifyFile);
      parent.showPrinterSettingDev();
    }
  }

}
