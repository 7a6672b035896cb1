package com.ge.med.cse.cvf.util;

import com.ge.med.terra.jami.XpComponentSave;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.util.dicom.DicomComposite;
import com.ge.med.terra.tap.util.dicom.UidGenerator;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JComponent;

/**
 * Captures a component as a DICOM secondary capture image (RGB, explicit VR little endian),
 * with the patient and study of a reference object, ready to install in the database.
 */
public final class ScreenSaveUtil {

	private static final String SC_SOP_CLASS = "1.2.840.10008.5.1.4.1.1.7";

	private ScreenSaveUtil() {
	}

	/**
	 * The component painted at its size, scaled to fit width x height with its proportions kept,
	 * as a DICOM stream; null when the component has no size.
	 */
	public static InputStream getScreenCapture(DMObject ref, JComponent comp, int width, int height, String comments) {
		// A size of zero or less would leave nothing to scale, so no image is made.
		if (comp == null || comp.getWidth() <= 0 || comp.getHeight() <= 0 || width <= 0 || height <= 0) {
			return null;
		}
		// laid out before painting, as a component that is not on screen has not been
		BufferedImage src = new XpComponentSave().renderOffscreen(comp, comp.getWidth(), comp.getHeight(), 4);
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		// the component keeps its proportions, centred on black
		double scale = Math.min((double) width / src.getWidth(), (double) height / src.getHeight());
		// A component of 800 x 600 into 400 x 400 gives scale 0.5, so it is drawn 400 x 300 at y
		// 50.
		int dw = (int) Math.round(src.getWidth() * scale);
		int dh = (int) Math.round(src.getHeight() * scale);
		g.drawImage(src, (width - dw) / 2, (height - dh) / 2, dw, dh, null);
		g.dispose();
		// There are three bytes per pixel (red, green, blue), row by row, so 640 x 480 gives
		// 921600 bytes.
		byte[] pixels = new byte[width * height * 3];
		int k = 0;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int rgb = img.getRGB(x, y);
				pixels[k++] = (byte) (rgb >> 16);
				pixels[k++] = (byte) (rgb >> 8);
				pixels[k++] = (byte) rgb;
			}
		}
		String now = new SimpleDateFormat("yyyyMMdd").format(new Date());
		String time = new SimpleDateFormat("HHmmss").format(new Date());
		// Without a study UID in the reference a new one is made, so the capture still belongs to
		// a study.
		String studyUid = val(ref, 0x20, 0x0d);
		DicomComposite dc = new DicomComposite();
		// These are triples of group, element and value. The new series and instance UIDs make
		// each capture a series of its own. The pixel tags (3 samples, interleaved, 8 unsigned
		// bits) match the bytes above.
		Object[] elements = { 0x08, 0x08, "DERIVED\\SECONDARY", 0x08, 0x16, SC_SOP_CLASS, 0x08, 0x18, UidGenerator.newInstanceUID(),
				0x08, 0x20, val(ref, 0x08, 0x20), 0x08, 0x23, now, 0x08, 0x30, val(ref, 0x08, 0x30), 0x08, 0x33, time,
				0x08, 0x50, val(ref, 0x08, 0x50), 0x08, 0x60, "OT", 0x08, 0x64, "WSD", 0x08, 0x103e, "Screen Save",
				0x10, 0x10, val(ref, 0x10, 0x10), 0x10, 0x20, val(ref, 0x10, 0x20), 0x10, 0x30, val(ref, 0x10, 0x30),
				0x10, 0x40, val(ref, 0x10, 0x40), 0x20, 0x0d, studyUid.isEmpty() ? UidGenerator.newInstanceUID() : studyUid,
				0x20, 0x0e, UidGenerator.newInstanceUID(), 0x20, 0x10, val(ref, 0x20, 0x10), 0x20, 0x11, "999", 0x20, 0x13, "1",
				0x20, 0x4000, comments == null ? "" : comments, 0x28, 0x02, 3, 0x28, 0x04, "RGB", 0x28, 0x06, 0,
				0x28, 0x10, height, 0x28, 0x11, width, 0x28, 0x100, 8, 0x28, 0x101, 8, 0x28, 0x102, 7, 0x28, 0x103, 0,
				0x7fe0, 0x10, pixels };
		// The array must hold whole triples with Integer group and element, or this loop fails.
		for (int i = 0; i < elements.length; i += 3) {
			dc.setValue((Integer) elements[i], (Integer) elements[i + 1], elements[i + 2]);
		}
		return dc.getInputStream();
	}

	private static String val(DMObject ref, int g, int e) {
		Object v = (ref == null) ? null : ref.getValue(g, e);
		// A null reference or a missing tag gives an empty value.
		return (v == null) ? "" : v.toString();
	}
}
