/*
 * Shows a modal dialog that asks for a protocol name in a text field and an anatomy chosen from a
 * combo box filled from CvUtils.getAnatomyList. The constructor builds the whole UI through
 * jbInit, and the title is applied last. A caller attaches its OK handler with
 * addSaveActionListener and shows the dialog. It then reads the entered values with
 * getSeriesDescription and getSelectedAnatomy.
 */
package com.ge.med.cse.cvf.j3d.cpanels;

import com.ge.med.cse.cvf.saveimage.SaveDialog;
import com.ge.med.cse.cvf.util.CvUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Logger;

import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Custom dialog to get the protocol name and anatomy for saving a protocol
 * 
 */
public class SaveAsProtocolDialog extends JDialog {
	protected JButton okBtn = new JButton("OK");
	protected JButton cancelBtn = new JButton("Cancel");

	protected JTextField protocolNameTxt = new JTextField();
	protected JComboBox anatomyCB = new JComboBox();

	private String title = null;
	/**
	 * Parent panel, used only to position the dialog.
	 */
	private JPanel owner = null;
	static {
	    // load the batch protocols before the anatomy list is read
	    CvUtils.parseBatchProtocolFiles();
	}
	/**
	 * Logs under SaveDialog's class name rather than this class's name.
	 */
	private static final Logger logger = Logger.getLogger(SaveDialog.class.getName());

	/**
	 * Constructor
	 * 
	 * @param owner
	 * @param title
	 */
	public SaveAsProtocolDialog(JPanel owner, String title) {
		this.owner = owner;
		this.title = title;
		jbInit();
	}

	/**
	 * init the ui component.
	 */
	protected void jbInit() {
		setSize(new Dimension(300, 100));
		// Because the dialog is modal, setVisible(true) blocks the caller until the dialog is
		// hidden, for example by Cancel.
		setModal(true);

		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());

		getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.X_AXIS));
		getContentPane().add(mainPanel);

		JPanel protocAnatomyPanel = new JPanel();
		protocAnatomyPanel.setLayout(new GridBagLayout());
		
		// fill the combo box with the anatomy list
		anatomyCB.setModel(new DefaultComboBoxModel(CvUtils.getAnatomyList()));
		// Index -1 leaves nothing preselected, so getSelectedAnatomy returns null until the user
		// picks an entry.
		anatomyCB.setSelectedIndex(-1);

		JPanel protocolNamePanel = new JPanel();
		protocolNamePanel.setLayout(new GridBagLayout());

		JLabel lblProtocolName = new JLabel("Protocol Name : ");
		protocolNamePanel.add(lblProtocolName, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(3, 5, 3, 5), 0, 0));

		// The minimum and preferred sizes match, so GridBagLayout keeps the field at 200x25 even
		// when space is short.
		protocolNameTxt.setMinimumSize(new Dimension(200, 25));
		protocolNameTxt.setName("SaveAsProtocolDialogProtocolNameTxt");
		protocolNameTxt.setPreferredSize(new Dimension(200, 25));
		protocolNamePanel.add(protocolNameTxt, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(3, 5, 3, 5), 0, 0));

		JPanel anatomyPanel = new JPanel();
		anatomyPanel.setLayout(new GridBagLayout());
		JLabel lblAnatomy = new JLabel("Anatomy :    ");
		anatomyPanel.add(lblAnatomy, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(3, 5, 3, 5), 0, 0));
		anatomyCB.setMinimumSize(new Dimension(200, 25));
		anatomyCB.setName("SaveAsProtocolDialogAnatomyText");
		anatomyCB.setPreferredSize(new Dimension(200, 30));

		// This empty label serves as a fixed 15-pixel gap in grid column 1, between the anatomy
		// label and the combo box.
		JLabel emptylbl = new JLabel();
		emptylbl.setSize(new Dimension(15, 20));
		emptylbl.setPreferredSize(new Dimension(15, 20));
		anatomyPanel.add(emptylbl, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(3, 5, 3, 5), 0, 0));

		anatomyPanel.add(anatomyCB, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(3, 5, 3, 5), 0, 0));

		// The name row goes in grid row 0 and the anatomy row in row 1 of the same column, both
		// anchored to the top.
		protocAnatomyPanel.add(protocolNamePanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH,
				GridBagConstraints.NONE, new Insets(3, 5, 3, 5), 0, 0));
		protocAnatomyPanel.add(anatomyPanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH,
				GridBagConstraints.NONE, new Insets(3, 5, 3, 5), 0, 0));

		JPanel okCancelPanel = new JPanel();
		okCancelPanel.setLayout(new GridBagLayout());

		okBtn.setMinimumSize(new Dimension(80, 25));
		okBtn.setName("SaveDialogOkBtn");
		okBtn.setPreferredSize(new Dimension(80, 25));
		cancelBtn.setMinimumSize(new Dimension(80, 25));
		cancelBtn.setPreferredSize(new Dimension(80, 25));
		// Only Cancel gets a listener here; OK does nothing until a caller registers a listener
		// through addSaveActionListener.
		cancelBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				cancelAction();
			}
		});

		okCancelPanel.add(okBtn, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(3, 5, 3, 5), 0, 0));
		okCancelPanel.add(cancelBtn, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(3, 5, 3, 5), 0, 0));

		mainPanel.add(protocAnatomyPanel, BorderLayout.NORTH);
		mainPanel.add(okCancelPanel, BorderLayout.CENTER);

		// setLocationRelativeTo overrides the 100,100 position set just before; with a null owner
		// it centres the dialog on the screen.
		setLocation(100, 100);
		setLocationRelativeTo(owner);

		// pack() resizes the dialog to the preferred size of its contents, replacing the 300x100
		// size set at the start.
		pack();
		repaint();
		validate();
		setTitle(title);
	}

    private void cancelAction() {
		// The dialog is hidden rather than disposed, so its entered values stay readable and it
		// can be shown again.
		setVisible(false);
	}

	/**
	 * Add the action listener for ok action;
	 * 
	 * @param listener
	 */
	public void addSaveActionListener(ActionListener listener) {
		// This class never hides the dialog on OK, so a listener must hide it to end a modal show.
		this.okBtn.addActionListener(listener);
	}

	/**
	 * return the entered protocol name
	 * 
	 * @return
	 */
	public String getSeriesDescription() {
		// The text is trimmed; an empty or all-blank field gives an empty string.
		return protocolNameTxt.getText().trim();
	}

	/**
	 * return the selected anatomy
	 * 
	 * @return
	 */
	public String getSelectedAnatomy() {
        // Returns null when nothing is selected; the cast expects the anatomy list to hold
        // Strings.
        return (String)anatomyCB.getSelectedItem();
    }

	/**
	 * test method
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		// With a null owner and a null title, the dialog opens centred on the screen with no
		// title.
		SaveAsProtocolDialog dialog = new SaveAsProtocolDialog(null, null);
		dialog.setVisible(true);
	}

}
