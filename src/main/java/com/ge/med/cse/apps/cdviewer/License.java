/*
 * A license agreement panel shown over the application frame. It fills a read-only text area from
 * numbered resource bundle entries and waits for a choice. While attached, it blocks mouse input
 * to the frame through a transparent layer. Agreeing fires "licenseagreed" on the top-level window
 * and tears down the panel and the blocking layer; declining exits the JVM.
 */
package com.ge.med.cse.apps.cdviewer;

import com.ge.med.cse.apps.cdviewer.lnf.LookAndFeelUtil;
import com.ge.med.cse.cvf.util.CvUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class License extends JPanel {
		
		JButton agree = new JButton();
		JButton disagree = new JButton();
		JTextArea lic = new JTextArea();
		JPanel buttonPAnel = new JPanel();
		JPanel glassPane;
		ResourceBundle bundle = CvUtils.getResourceBundle();
		/**
		 * This is a resource bundle key, not the displayed title.
		 */
		private static String titleString = "MEDIAVIEWER_LESENCE_AGREEMENT";
		JLabel titlelbl = new JLabel();
	
		public License() {
			this.setLayout(new BorderLayout());
			this.setName("MediaViewerLicenceTitlePanel");
			
			agree.setText( bundle.getString("LICENSE_AGREE"));
			agree.setName(this.getClass().getName()+".agree");
			LookAndFeelUtil.apply_LnF_CSS_onComp (agree, "primary.button.css.class");
			LookAndFeelUtil.apply_LnF_CSS_onComp (this, "panel.css.class");
			disagree.setText(bundle.getString("LICENSE_CANCEL"));
			disagree.setName(this.getClass().getName()+".cancel");
			lic.setEditable(false);
			LookAndFeelUtil.set_LnF_UI_onLicense (lic, "license.ui");           
            LookAndFeelUtil.apply_LnF_CSS_onComp (lic, "MediaViewer.component.css.class");		
			lic.setLineWrap(true);
			lic.setWrapStyleWord(true);		
			this.setSize(650, 512);
			// LicenseLineCount must parse as an integer; with "3", entries License_0 to License_2
			// are appended, each followed by a blank line.
			String lineCount = bundle.getString("LicenseLineCount");
			int licenseCount = Integer.parseInt(lineCount);
			for (int i=0; i<licenseCount;i++){
				lic.append(bundle.getString("License_"+i));
				lic.append("\n");
				lic.append("\n");
			}
			agree.setPreferredSize(new Dimension(100,30));
			disagree.setPreferredSize(new Dimension(100,30));
			buttonPAnel.add(agree);
			buttonPAnel.add(disagree);
			agree.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setVisible(false);
					// The event is fired and the panel removed while it is still attached, so the
					// window can be reached through getTopLevelAncestor. glassPane exists only
					// once addNotify has run.
					License.this.getTopLevelAncestor().firePropertyChange("licenseagreed",0L,1L);
					License.this.getTopLevelAncestor().remove(License.this);
					glassPane.setVisible(false);
					License.this.getTopLevelAncestor().validate();
					License.this.getTopLevelAncestor().repaint();
				}
			});

			disagree.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Terminates the whole JVM with status 0.
					System.exit(0);
				}
			});
			add(new JScrollPane(lic,JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));
			add(buttonPAnel,BorderLayout.SOUTH);
			add(titlelbl,BorderLayout.NORTH);
			LookAndFeelUtil.apply_LnF_CSS_onComp(titlelbl, "label.inverse.css.class");
			titlelbl.setHorizontalAlignment(SwingConstants.CENTER);
			titlelbl.setText(bundle.getString(titleString));			
			titlelbl.setPreferredSize(new Dimension(650,25));
			// Colors come from the look-and-feel defaults under keys P7 and P10; setting the label
			// opaque is needed for its background to paint.
			titlelbl.setForeground(UIManager.getColor ("P7"));
			titlelbl.setBackground(UIManager.getColor ("P10"));            
			titlelbl.setOpaque(true);
			Dimension scrnDim = Toolkit.getDefaultToolkit().getScreenSize();
			// On a 1920x1080 screen this gives x = 960 - 375 = 585 and y = 540 - 256 = 284;
			// setBounds then fixes the size at 650x512.
			int x = (scrnDim.width/2)-375;
			int y = (scrnDim.height/2)-256;
			this.setLocation(x,y);
			this.setBounds(x,y,650,512);
			agree.setFocusable(true);				
		}
		
		// Blocks mouse input to the rest of the frame while the license is shown
		public void addNotify() {
			super.addNotify();
			// The window ancestor must be a JFrame, otherwise this cast fails.
			JFrame frame = (JFrame) SwingUtilities.getWindowAncestor(this);
			glassPane = new JPanel();
			glassPane.addMouseListener(new MouseListener() {
				
				@Override
				public void mouseClicked(MouseEvent e) {
					e.consume();
				}
				@Override
				public void mouseEntered(MouseEvent e) {
					e.consume();
				}
				@Override
				public void mouseExited(MouseEvent e) {
					e.consume();
				}
				@Override
				public void mousePressed(MouseEvent e) {
					e.consume();
				}
				@Override
				public void mouseReleased(MouseEvent e) {
					e.consume();
				}
			});
			// The layer is invisible, but with a mouse listener at PALETTE_LAYER it receives the
			// clicks over the frame's content, which sits on a lower layer, and consumes them.
			glassPane.setOpaque(false);
			glassPane.setBounds(frame.getBounds());
			frame.getRootPane().getLayeredPane().add( glassPane, JLayeredPane.PALETTE_LAYER );
			// Keyboard focus goes to the agree button once the panel is displayable.
			agree.requestFocusInWindow();	
		}
	}
