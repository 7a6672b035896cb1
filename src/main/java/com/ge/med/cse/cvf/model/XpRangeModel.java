package com.ge.med.cse.cvf.model;

import com.ge.med.idc.FramePositioningCapable;

import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A pair of spinner models for a 1-based frame range (from, to) of a port. The "from" value is
 * kept at or below "to": each bounds the other.
 */
public class XpRangeModel {

	private SpinnerNumberModel min = null;
	private SpinnerNumberModel max = null;

	/** The "from" model, starting at 1. */
	public SpinnerNumberModel getMinRangeSpinnerModel(FramePositioningCapable fpc) {
		build(fpc);
		return min;
	}

	/** The "to" model, starting at the number of frames. */
	public SpinnerNumberModel getMaxRangeSpinnerModel(FramePositioningCapable fpc) {
		build(fpc);
		return max;
	}

	private void build(FramePositioningCapable fpc) {
		// Built only once; later calls return the same models and ignore fpc.
		if (min != null) {
			return;
		}
		// A null port or one with no frames still gives a range of 1..1.
		int n = Math.max(1, (fpc == null) ? 1 : fpc.getNumFrames());
		min = new SpinnerNumberModel(1, 1, n, 1);
		max = new SpinnerNumberModel(n, 1, n, 1);
		min.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// With 10 frames, setting "from" to 4 keeps "to" at 4 or more.
				max.setMinimum((Integer) min.getValue());
			}
		});
		max.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// Lowering "to" to 6 keeps "from" at 6 or less.
				min.setMaximum((Integer) max.getValue());
			}
		});
	}
}
