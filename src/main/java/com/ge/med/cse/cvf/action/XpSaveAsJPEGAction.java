package com.ge.med.cse.cvf.action;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.terra.jami.XpFrameVisualizer;
import com.ge.med.terra.jami.XpSingularPort;
import com.ge.med.terra.jami.j3d.T3DViewport;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

/**
 * Saves the current display as JPEG or PNG
 */
public class XpSaveAsJPEGAction extends BaseAction {

	private static final long serialVersionUID = 1L;

	/**
	 * Performs the save as JPEG operation
	 * 
	 * @param e
	 *            event
	 */
	public void actionPerformed(ActionEvent e) {

		// Stays null when the event source is not a button, so dialogs then have no owning frame.
		JFrame parent = null;
		if (e.getSource() instanceof AbstractButton) {
			Component parentComp = ((AbstractButton) e.getSource()).getParent();

			// A menu item inside a popup has no window ancestor of its own, so the frame is found
			// through the component that opened the popup.
			if (parentComp instanceof JPopupMenu) {
				JPopupMenu popup = (JPopupMenu) (parentComp);
				parent = (JFrame) SwingUtilities.getWindowAncestor(popup
						.getInvoker());
			} else {
				// The cast to JFrame throws ClassCastException if the button sits in a dialog or
				// other non-JFrame window.
				parent = (JFrame) SwingUtilities
						.getWindowAncestor((JComponent) e.getSource());
			}
		}

		try {
			// Resolve the target path before painting, so a cancelled dialog skips the capture
			// entirely.
			String finalpath = getPathToSave(parent);
			if (finalpath != null) {
				Component comp = getSelectedViewport();
				if (comp instanceof XpSingularPort) {
					// The check is for XpSingularPort but the cast is to XpFrameVisualizer; a port
					// that is not a frame visualizer fails here and lands in the catch block.
					XpSingularPort saveFrame = (XpFrameVisualizer) comp;
					BufferedImage viewerImage = new BufferedImage(saveFrame
							.getWidth(), saveFrame.getHeight(),
							BufferedImage.TYPE_3BYTE_BGR);
					// Renders the viewport into an off-screen image the size of the component; a
					// zero width or height makes the BufferedImage constructor throw.
					saveFrame.paint(viewerImage.getGraphics());
					// The extension match is case-sensitive, so "photo.JPG" gets ".jpeg" appended
					// and becomes "photo.JPG.jpeg".
					if (finalpath.endsWith(".jpg")
							|| finalpath.endsWith(".jpeg")) {
						ImageIO.write(viewerImage, "jpeg", new File(finalpath));
					} else if (finalpath.endsWith(".png")) {
						ImageIO.write(viewerImage, "png", new File(finalpath));
					} else {
						finalpath += ".jpeg";
						ImageIO.write(viewerImage, "jpeg", new File(finalpath));
					}
				} else if (comp instanceof T3DViewport) {
					T3DViewport j3dVp = (T3DViewport) comp;
					BufferedImage viewerImage = new BufferedImage(j3dVp.getWidth(), j3dVp.getHeight(), 
							BufferedImage.TYPE_3BYTE_BGR);
					j3dVp.paint(viewerImage.getGraphics());
					if (finalpath.endsWith(".jpg")
							|| finalpath.endsWith(".jpeg")) {
						ImageIO.write(viewerImage, "jpeg", new File(finalpath));
					} else if (finalpath.endsWith(".png")) {
						ImageIO.write(viewerImage, "png", new File(finalpath));
					} else {
						finalpath += ".jpeg";
						ImageIO.write(viewerImage, "jpeg", new File(finalpath));
					}
				}
			}
		} catch (Exception ex) {
			// Every failure, including an unsupported viewport cast, shows the same generic export
			// error.
			JOptionPane
					.showMessageDialog(
							parent,
							com.ge.med.cse.cvf.util.CvUtils.getResourceBundle().getString("ERROR_FAILED_TO_EXPORT"),
							"", JOptionPane.ERROR_MESSAGE);
			ex.printStackTrace();
		}
	}

	/**
	 * 
	 * This class designated to use the FileFilter to hide the files and
	 * directories according to the file extension specified.
	 */
	private class JPEGFileFilter extends FileFilter {

		/**
		 * This function accept and rejects the files and directories
		 * accordingly
		 * 
		 * @param file
		 *            the file object
		 * @return true of false depending upon acceptance of files/dir
		 */
		public boolean accept(File file) {
			String filename = file.getName();
			// Directories must be accepted so the user can navigate the chooser.
			return filename.endsWith(".jpeg") | filename.endsWith(".jpg")
					|| file.isDirectory() || filename.endsWith(".png");
		}

		/**
		 * Returns the description of the Filter
		 * 
		 * @return desc the description
		 */
		public String getDescription() {
			return "*.jpeg , *.png";
		}
	}

	/**
	 * Gets the action name
	 * 
	 * @return return the action name
	 */
	protected String getName() {
		return "XP_EXPORT_AS_JPEG_PNG";
	}

	/**
	 * Gets the file path to save
	 * 
	 * @param parent
	 *            the parent component
	 * @return filepath or return null
	 */
	protected String getPathToSave(Component parent) {
		// When the IMAGE_SAVE_PATH system property is set, the dialog is bypassed and that path is
		// used on every save, overwriting the same file.
		if (System.getProperty("IMAGE_SAVE_PATH") != null) {
			return System.getProperty("IMAGE_SAVE_PATH");
		} else {
			JFileChooser jfc = new JFileChooser();
			jfc.addChoosableFileFilter(new JPEGFileFilter());
			// Only the image filter is offered, but the user can still type any name; the caller
			// appends ".jpeg" when needed.
			jfc.setAcceptAllFileFilterUsed(false);
			int selectedOpetion = jfc.showSaveDialog(parent);
			if (selectedOpetion == JFileChooser.APPROVE_OPTION) {
				File saveFile = jfc.getSelectedFile();
				return saveFile.getAbsolutePath();
			}
		}
		return null;
	}
}
