package com.ge.med.cse.cvf.laf.hds;

import com.ge.med.cse.cvf.laf.AbstractNumberedThumSliderUI;
import com.ge.med.cse.cvf.laf.LookAndFeelFactory;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicSliderUI;

/**
 * This class draws a slider
 */
public class HDSSliderUI extends BasicSliderUI implements AbstractNumberedThumSliderUI {

	private JSlider sliderComp = null;

	/*
	 * if cineSlider is true then it is used for paging otherwise it is normal
	 * slider
	 */
	private boolean cineSlider = false;

	/**
	 * constructor
	 * 
	 * @param slider passed slider
	 */
	public HDSSliderUI(JSlider slider) {
		super(slider);
		sliderComp = slider;
	}

	@Override
	public void enableCineSlider(boolean cineSldr) {
		cineSlider = cineSldr;
	}

	/**
	 * if cineSlider is true then it is used for paging otherwise it is normal slider
	 * 
	 * @return boolean condition
	 */
	public boolean isCineSlider() {
		return cineSlider;
	}

	@Override
	public Rectangle getThumbRect() {
		// Returns the live layout rectangle, not a copy.
		return thumbRect;
	}

	@Override
	public Rectangle getTrackRect() {
		return trackRect;
	}

	/**
	 * Widens the protected BasicSliderUI method to public.
	 */
	@Override
	public int xPositionForValue(int v) {
		return super.xPositionForValue(v);
	}

	@Override
	public int yPositionForValue(int v) {
		return super.yPositionForValue(v);
	}

	@Override
	public void paintThumb(Graphics g) {
		// The base thumb is painted first so the number is drawn over it.
		super.paintThumb(g);
		if (!isCineSlider()) {
			Graphics2D g2 = (Graphics2D) g;
			Rectangle knobBounds = getThumbRect();
			int w = knobBounds.width;
			int h = knobBounds.height;
			// Coordinates below are relative to the thumb's top-left corner.
			g2.translate(knobBounds.x, knobBounds.y);
			// Enable anti-aliasing for text rendering.
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

			// Count the slices from the end (if more than one) to get the user
			// reference to the slice. Like slice #4 out of 6 slices.
			// This assumes all slices are numbered sequentially and
			// are in reverse order when we are dealing with more than one
			int max = sliderComp.getMaximum();
			// Shows the value counted from the end: with max 6 and value 2 the thumb shows 5. If
			// max is 0 or less, max itself is shown.
			int val = max > 0 ? max - sliderComp.getValue() + 1 : max;
			String valString = "" + val;

			Font defFont = LookAndFeelFactory.getFont(null, "Slider.font");

			// Without a "Slider.font" entry the thumb is painted with no number.
			if (defFont != null) {
				g2.setFont(defFont);

				FontRenderContext frc = g2.getFontRenderContext();
				Rectangle2D bounds = defFont.getStringBounds(valString, frc);
				// Centres the text in the thumb, then shifts it 2 px left and 4 px up; for a 40 px
				// wide thumb and 14 px wide text, x is 13 and the text starts at 11.
				float x = (float) (w - bounds.getWidth()) / 2;
				float y = (float) (h + bounds.getHeight()) / 2;
				g2.drawString(valString, x - 2, y - 4);
			}
		}
	}

	/**
	 * Returns the width of the track. Note : Given a constant scalar the width of the track is variable.
	 * 
	 * @return the width of the track
	 */
	@Override
	public int getTrackWidth() {
		// This is kind of a magic number, match to thumb width
		double kIdealTrackWidth = 7.0;
		double kIdealThumbHeight = 16.0;
		// The track is 7/16 of the thumb's cross size, truncated: a 20 px high horizontal thumb
		// gives 8, a 35 px wide vertical one gives 15.
		double kWidthScalar = kIdealTrackWidth / kIdealThumbHeight;
		if (slider.getOrientation() == SwingConstants.HORIZONTAL) {
			return (int) (kWidthScalar * thumbRect.height);
		} else {
			return (int) (kWidthScalar * thumbRect.width);
		}
	}

	/**
	 * Returns the thumb size, depending on the orientation and on whether this is a cine slider
	 */
	@Override
	public Dimension getThumbSize() {
		if (!isCineSlider()) {
			Dimension size = new Dimension();
			if (slider.getOrientation() == SwingConstants.VERTICAL) {
				size.width = 35;
				size.height = 22;
			} else {
				size.width = 40;
				size.height = 20;
			}
			return size;
		} else {
			Dimension size = new Dimension();
			// A vertical cine slider gets a 0 x 0 thumb.
			if (slider.getOrientation() == SwingConstants.HORIZONTAL) {
				size.width = 15;
				size.height = 12;
			}
			return size;
		}
	}

}
