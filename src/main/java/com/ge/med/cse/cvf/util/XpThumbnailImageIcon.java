package com.ge.med.cse.cvf.util;

import com.ge.hc.cse.commons.interfaces.Formatter;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.XpMedicalImage;
import com.ge.med.terra.jami.platform.dm.XpMedicalDmImage;
import com.ge.med.terra.jami.render.PixelWindowing;
import com.ge.med.terra.jami.render.XpImageRenderAttributes;
import com.ge.med.terra.tap.dm.DMImage;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMTag;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * For thumbnail view UI Tool
 * 
 * 
 */

public class XpThumbnailImageIcon extends JPanel {

	private JLabel imgiconlabel = new JLabel();

	private JPanel label = new JPanel();

	private DMObject dmImage = null;

	private boolean ICON_ONLY = false;

	private static final Logger logger_ = Logger.getLogger(XpThumbnailImageIcon.class.getName());


	/**
	 * Read once when the class loads; the value must look like "WIDTHxHEIGHT", e.g. "128x128".
	 */
	public static String ICON_DIM = CvPropertiesManager.getProperty("cvf.listview_image_icon_SIZE", "128x128");
	/**
	 * Static and shared: each constructor replaces it with a new object holding the size of the
	 * thumbnail being built, so earlier thumbnails keep their own size.
	 */
	private static Dimension ICON_DIMENSION = new Dimension();
	

	public XpThumbnailImageIcon(DMObject img) {
		String[] dimension = ICON_DIM.split("x");
		ICON_DIMENSION = new Dimension(Integer.parseInt(dimension[0]), Integer.parseInt(dimension[1]));
		this.initUI(img);
	}

	public XpThumbnailImageIcon(DMObject img, boolean icononly) {
		ICON_ONLY = icononly;
		String[] dimension = ICON_DIM.split("x");
		ICON_DIMENSION = new Dimension(Integer.parseInt(dimension[0]), Integer.parseInt(dimension[1]));
		this.initUI(img);
	}

	/**
	 * Parameterized constructor to populate the Thumbnail
	 * 
	 * @param img
	 *            Object of TAP DMObject
	 * @param icononly
	 *            boolean value to set only icon
	 * @param dimension
	 *            Dimension to be set
	 */
	public XpThumbnailImageIcon(DMObject img, boolean icononly, Dimension dimension) {
		ICON_ONLY = icononly;
		ICON_DIMENSION = new Dimension(dimension);
		this.initUI(img);
	}

	/**
	 * Private method to populate the Thumbnail
	 * 
	 * @param img
	 *            Object of TAP DMObject
	 */

	private void initUI(DMObject img) {
		this.setLayout(new BorderLayout());
		// Only the first wrapped image is drawn; an object with no images fails at index 0.
		DMImage[] imgs = img.getImages(null);
		XpMedicalImage[] xpMedicalImages = XpMedicalDmImage.wrapDMImages(imgs);
		XpImage img1 = xpMedicalImages[0];
		BufferedImage finalimage = applyWWWL(img1);
		// apply wwwl to imgicon

		java.awt.Image img2 = null;
		if (finalimage != null) {

			// Scaled to the exact target size, so the aspect ratio is not kept.
			img2 = finalimage.getScaledInstance(ICON_DIMENSION.width, ICON_DIMENSION.height, java.awt.Image.SCALE_SMOOTH);
			ImageIcon icon = new ImageIcon(img2);

			imgiconlabel.setIcon(icon);
		}
		imgiconlabel.setPreferredSize(ICON_DIMENSION);
		imgiconlabel.setMinimumSize(ICON_DIMENSION);
		imgiconlabel.setMaximumSize(ICON_DIMENSION);

		this.add(imgiconlabel, BorderLayout.NORTH);
		if (!ICON_ONLY) {
			setLabel(img);
			this.add(label, BorderLayout.CENTER);
		}
	}

	/**
	 * Private method to apply window width and window level on the image
	 * 
	 * @param img1
	 *            XPImage Object
	 */
	private BufferedImage applyWWWL(XpImage img1) {
		BufferedImage bi = (BufferedImage) img1.getPixelData();
		double windowlevel = img1.getDefaultWindowLevel();
		double windowwidth = img1.getDefaultWindowWidth();
		XpImageRenderAttributes attributes = new XpImageRenderAttributes();
		attributes.setWindowing(windowwidth, windowlevel);
		PixelWindowing pixwin = new PixelWindowing();
		// 65536 entries give one colour for every possible 16-bit pixel value.
		int[] colorTable = new int[65536];
		pixwin.fillColorTable(attributes, colorTable, img1.getRescaleSlope(), img1.getRescaleIntercept(), 0);
		// A 16-bit indexed model over unsigned shorts maps each raw pixel through the windowed
		// table.
		IndexColorModel cm = new IndexColorModel(16, 65536, colorTable, 0, false, -1, DataBuffer.TYPE_USHORT);
		BufferedImage finalimage = null;
		// Only 16-bit images get the window applied, reusing the source raster without copying it;
		// any other depth is returned as it was.
		if (bi.getColorModel().getPixelSize() == 16) {
			WritableRaster raster = bi.getRaster();
			finalimage = new BufferedImage(cm, raster, false, null);
		} else {
			finalimage = bi;
		}
		return finalimage;
	}

	/**
	 * Public method to add the label
	 * 
	 * @param lab
	 *            Additional Label
	 */
	public void addLabel(String lab) {
		label.add(new JLabel(lab));
	}

	/**
	 * Private method to set the label
	 * 
	 * @param img
	 *            Object of TAP DMObject
	 */
	private void setLabel(DMObject img) {
		try {
			// read labels from config file
			Properties properties = new Properties();
			try {
				properties.load(XpThumbnailImageIcon.class.getResourceAsStream("ListView.properties"));

			} catch (IOException e) {
				e.printStackTrace();
			}
			label.setLayout(new BoxLayout(label, BoxLayout.Y_AXIS));
			// Each entry is "group,element,formatter" separated by "|"; the literal "null" means
			// the DICOM tag is read directly.
			String[] labels = properties.getProperty("Labels").split("\\|");
			Font font = label.getFont();
			// Allows 25 pixels of height per configured label.
			label.setPreferredSize(new Dimension(ICON_DIMENSION.width, labels.length * 25));
			for (int i = 0; i < labels.length; i++) {
				Object objAns = null;
				String[] sepersted = labels[i].split("\\,");
				String strgroup = sepersted[0];
				String strelement = sepersted[1];
				String formatterclass = sepersted[2];
				if (!formatterclass.equals("null")) {
					// formatter is not null
					Class c = CvUtils.getClass(formatterclass);
					Formatter f = (Formatter) c.newInstance();
					objAns = f.format(img);
				} else {
					// formatter is null
					int group = Integer.parseInt(strgroup.substring(2, strgroup.length()), 16);
					int element = Integer.parseInt(strelement.substring(2, strelement.length()), 16);
					DMTag tag = new DMTag(group, element);
					objAns = img.getValue(tag);
				}
				// Empty or blank values add no label line.
				if(objAns!=null && !objAns.toString().trim().equals(""))
				{
					final JLabel label1 = new JLabel(objAns.toString());
					label1.setFont(new Font(font.getFontName(), Font.BOLD, Integer.parseInt(CvPropertiesManager.getProperty("cvf.listview_label_fontsize", "16"))));
					label.add(label1);
				}
			}
		} catch (Exception e) {
			logger_.log(Level.SEVERE, "{0} Error while seting the labels to thumbnailview" + e.getMessage(), e);
		}
	}
}
