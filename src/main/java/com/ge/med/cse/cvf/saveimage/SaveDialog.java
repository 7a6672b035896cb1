package com.ge.med.cse.cvf.saveimage;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Asks for the series description of the images about to be saved. Save tells the save
 * listeners; Cancel closes the dialog.
 */
public class SaveDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    /** longest series description DICOM allows */
    private static final int MAX_DESCRIPTION = 64;

    private final JTextField description = new JTextField(30);
    private final JButton saveButton = new JButton("Save");

    /**
     * @param owner the component the dialog is shown over
     * @param title the dialog title
     */
    public SaveDialog(Component owner, String title) {
        // A null owner gives the dialog no owner window. Modeless, so the views stay usable while
        // it is open.
        super(owner == null ? null : SwingUtilities.getWindowAncestor(owner), title, ModalityType.MODELESS);
        // Closing the window only hides it, like Cancel, so the dialog and its save listeners can
        // be shown again.
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        JPanel center = new JPanel(new BorderLayout(6, 6));
        center.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        center.add(new JLabel("Series description:"), BorderLayout.WEST);
        center.add(description, BorderLayout.CENTER);
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
            }
        });
        saveButton.setName("SaveDialogSaveBtn");
        description.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Enter in the field clicks Save, so the save listeners run just as for a mouse
                // click.
                saveButton.doClick();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(saveButton);
        buttons.add(cancel);
        getContentPane().add(center, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(owner);
    }

    /** listener told when Save is pressed */
    public void addSaveActionListener(ActionListener l) {
        // Listeners are added, never replaced, and Save itself does not hide the dialog; a
        // listener has to.
        saveButton.addActionListener(l);
    }

    /**
     * @return the typed description, trimmed and cut to 64 characters
     */
    public String getSeriesDescription() {
        String s = description.getText().trim();
        // An empty field gives "", never null. Example: 70 characters left after trimming become
        // the first 64.
        return (s.length() > MAX_DESCRIPTION) ? s.substring(0, MAX_DESCRIPTION) : s;
    }
}
