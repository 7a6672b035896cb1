/*
 * Provides a zoom control: pressing or releasing the popup trigger over a pan/zoom-capable
 * component opens a popup with a vertical slider set to that component's zoom. Moving the slider
 * writes the new zoom back and repaints. Zoom factors are held on the slider as integers scaled by
 * 100, so a factor of 1.5 is slider value 150, with bounds taken from CvUtils' minimum and maximum
 * zoom. Every press or release re-reads zoomCap from the PanZoomCapable ancestor of the event's
 * component, and that is the target the slider then changes.
 */
package com.ge.med.cse.cvf.aac;

import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.idc.Capable;
import com.ge.med.idc.PanZoomCapable;
import com.ge.med.terra.xpv.cuiPanels.TransactionLogName;
import com.ge.med.terra.xpv.ui.ActiveAnnotationControl;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class CVAAZoom implements ActiveAnnotationControl {

	/**
	 * LOGGER
	 */
	protected final static Logger logger = Logger
			.getLogger(ActiveAnnotationControl.class.getName());

	private static final TransactionLogName tln = new TransactionLogName(
			"TID=CV_AA_ZOOM");

	/**
	 * Rounds slider-derived factors to one decimal place, for example 1.37 to "1.4".
	 */
	private DecimalFormat df = new DecimalFormat("###0.0");

	private JPopupMenu popup = new JPopupMenu();

	private SliderMenuItem _smi = null;

	protected PanZoomCapable zoomCap = null;

	/**
	 * The limits are read once per instance, and the slider and its labels are built from them in
	 * the constructor.
	 */
	private double MIN_ZOOM = CvUtils.getMinZoom();
	private double MAX_ZOOM = CvUtils.getMaxZoom();

	private static final int FIFTEEN = 15;
	private static final int HUNDRED = 100;

	public CVAAZoom() {

		// Bounds are the zoom limits times 100, cast to int, and the start value is 100, which is
		// zoom 1.0; a maximum of 8.0 gives an upper bound of 800.
		_smi = new SliderMenuItem(JSlider.VERTICAL,
				(int) (MIN_ZOOM * HUNDRED), (int) (MAX_ZOOM * HUNDRED), HUNDRED);

		_smi.setName(CVAAZoom.class.getName() + "_smi");
		_smi.setFocusable(false);
		// An empty focused input map, together with setFocusable(false), keeps keyboard keys from
		// moving the slider.
		_smi.setInputMap(JComponent.WHEN_FOCUSED, new InputMap());
		popup.add(_smi);
		popup.setName("Magnification");

	}

	/**
	 * @return the shortDescription
	 */
	public String getShortDescription() {
		return CvUtils.getResourceBundle().getString(
				"AA_ZOOM_TOOLTIP");
	}

	/**
	 * @param c
	 *            The Component to listen for (event) messages
	 */
	public void listenTo(Component c) {

		if (c instanceof Capable) {
			setCapable((Capable) c);
		}

	}

	public void mouseClicked(MouseEvent e) {
	}

	/**
	 * @param e
	 *            MouseEvent trigger
	 */
	public void mouseEntered(MouseEvent e) {
	}

	/**
	 * @param e
	 *            MouseEvent trigger
	 */
	public void mouseExited(MouseEvent e) {
	}

	/**
	 * @param e
	 *            MouseEvent trigger
	 */
	public void mousePressed(MouseEvent e) {

		maybeShowPopup(e);
	}

	/**
	 * @param e
	 *            MouseEvent trigger
	 */
	public void mouseReleased(MouseEvent e) {

		maybeShowPopup(e);
	}

	public void mouseDragged(MouseEvent e) {

	}

	/**
	 * Set the zoom of the bg slot.
	 * 
	 * @param zoom
	 *            the zoom factor to apply
	 */
	protected void setZoom(double zoom) {

		if (zoomCap != null) {
			zoomCap.setZoom(zoom);
			zoomCap.repaint();
		}

	}

	private void maybeShowPopup(MouseEvent e) {
		// Re-resolved on every press and release, before the trigger test, so zoomCap follows the
		// most recently clicked component, and it may become null.
		zoomCap = (PanZoomCapable) SwingUtilities.getAncestorOfClass(
				PanZoomCapable.class, e.getComponent());
		if (e.isPopupTrigger() && (zoomCap != null)) {

			// The slider is preset to the current zoom times 100, for example 2.5 becomes 250.
			// Because the slider listens to itself, a changed value also runs stateChanged and
			// calls setZoom with the rounded factor.
			_smi.setValue((int) (zoomCap.getZoom() * HUNDRED));

			if (!popup.isShowing()) {
				// The popup opens 15 pixels below the pointer; a popup that is already open is
				// left where it is.
				popup.show(e.getComponent(), e.getX(), e.getY() + FIFTEEN);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.ge.med.terra.xpv.ui.ActiveAnnotationControl#setCapable(com.ge.med.idc.Capable)
	 */
	public void setCapable(Capable capable) {
		// The target becomes whatever PanZoomCapable the capable returns for that class name,
		// until the next mouse press or release replaces it.
		zoomCap = (PanZoomCapable) capable.getCapable(PanZoomCapable.class
				.getName());

	}

	class SliderMenuItem extends JSlider implements ChangeListener {

		private static final int THREE = 3;
		private static final int TWO = 2;
		private static final int FOUR = 4;
		private static final int ONE = 1;
		private static final int _HUNDRED = 100;

		public SliderMenuItem(int orientation, int min, int max, int initval) {
			super(orientation, min, max, initval);
			addChangeListener(this);

			NumberFormat numberFormatter = NumberFormat.getNumberInstance();
			numberFormatter.setMinimumFractionDigits(ONE);

			// Create the label table
			Hashtable<Integer, JLabel> labelTable = new Hashtable<Integer, JLabel>();

			// Labels sit at the minimum, at 1.0, and at a quarter, half, three quarters and all of
			// the maximum, each keyed by its scaled slider value. With a maximum of 8.0, the keys
			// 200, 400, 600 and 800 are labelled 2.0, 4.0, 6.0 and 8.0.
			labelTable.put(new Integer((int) (MIN_ZOOM * HUNDRED)),
					new JLabel("" + numberFormatter.format(MIN_ZOOM)));

			labelTable.put(new Integer(_HUNDRED), new JLabel("" + numberFormatter.format(1.0)));

			labelTable.put(new Integer((int) (MAX_ZOOM * HUNDRED * ONE / FOUR)),
					new JLabel("" + numberFormatter.format(MAX_ZOOM / FOUR)));

			labelTable.put(new Integer((int) (MAX_ZOOM * HUNDRED / TWO)),
					new JLabel("" + numberFormatter.format(MAX_ZOOM / TWO)));

			labelTable.put(new Integer((int) (MAX_ZOOM * HUNDRED * THREE / FOUR)),
					new JLabel("" + numberFormatter.format(MAX_ZOOM * THREE / FOUR)));

			labelTable.put(new Integer((int) (MAX_ZOOM * HUNDRED)),
					new JLabel(numberFormatter.format(MAX_ZOOM)));

			setLabelTable(labelTable);

			// One minor tick every 100 slider units, that is one for each whole zoom step.
			setMinorTickSpacing(100);
			setPaintTicks(true);
			setPaintLabels(true);

		}

		public void stateChanged(ChangeEvent e) {
			try {
				int val = getValue();
				// Traced: value 137 becomes 1.37, df formats it as "1.4", and parsing that back
				// gives 1.4, which is applied. Any exception leaves the zoom as it was.
				double zoom = val / 100.0;

				String zo = df.format(zoom);
				NumberFormat numberFormatter = NumberFormat.getNumberInstance();
				Number number = numberFormatter.parse(zo);
				zoom = number.doubleValue();
				setZoom(zoom);
				logger.log(Level.FINEST, "{0} Set zoom factor to " + zoom, tln);
			} catch (Exception expt) {
			}
		}
	}

}
