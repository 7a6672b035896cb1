package com.ge.med.cse.cvf.cpanels;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * A panel whose title is shown in its border.
 */
public class SubTitlePanel extends JPanel {

	private static final long serialVersionUID = 1L;

	public void setTitle(String title) {
		// Replaces any border; revalidate is needed because a new title can change the insets.
		setBorder(BorderFactory.createTitledBorder(title));
		revalidate();
		repaint();
	}
}
