/*
 * Builds a fixed 640 by 480 panel: a read-only editor pane inside a scroll pane, and a Close
 * button below it. The page is loaded from the class's package. If the page is absent or cannot be
 * read, a short notice is shown instead.
 */
package com.ge.med.cse.apps.cdviewer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The help page bundled with the viewer (help/MediaViewerHelp.html beside this class), shown
 * in a panel on the window's layered pane. The Help menu shows and hides it.
 */
public class MediaViewerHelpPage extends JPanel {

	private static final long serialVersionUID = 1L;

	public MediaViewerHelpPage() {
		super(new BorderLayout());
		setName("MediaViewerHelpPage");
		setBorder(BorderFactory.createRaisedBevelBorder());
		JEditorPane page = new JEditorPane();
		page.setEditable(false);
		// The path is resolved relative to this class's package folder, so the page must ship
		// beside the class.
		URL url = MediaViewerHelpPage.class.getResource("help/MediaViewerHelp.html");
		try {
			if (url != null) {
				page.setPage(url);
			} else {
				page.setText("Help is not available.");
			}
		} catch (IOException e) {
			// A failed read leaves the same notice as a missing file, so the panel still opens.
			page.setText("Help is not available.");
		}
		add(new JScrollPane(page), BorderLayout.CENTER);
		JButton close = new JButton("Close");
		close.setName("HelpCloseButton");
		close.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Close only hides the panel, so it can be shown again without being rebuilt.
				setVisible(false);
			}
		});
		JPanel south = new JPanel();
		south.add(close);
		add(south, BorderLayout.SOUTH);
		Dimension d = new Dimension(640, 480);
		setPreferredSize(d);
		// The actual size is set as well as the preferred size, because a layered pane does not
		// lay out its children and would otherwise leave the panel with zero size.
		setSize(d);
	}
}
