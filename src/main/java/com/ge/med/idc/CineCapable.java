package com.ge.med.idc;

/**
 * Cine (movie) playing of the frames of a port. Offsets are frame indexes; the skip is the
 * number of frames moved per step (negative plays backwards) and the rate the delay per step in
 * milliseconds.
 */
public interface CineCapable extends Capable {

	public void setCine(boolean cineOn);

	public boolean getCine();

	public void setCineMode(int cineMode);

	public int getCineMode();

	/**
	 * A larger rate is a longer delay and so slower play; 40 gives 25 steps a second.
	 */
	public void setCineRate(int rate);

	public int getCineRate();

	/**
	 * Skip 2 moves two frames per step, and -1 moves one frame backwards.
	 */
	public void setCineSkip(int skip);

	public int getCineSkip();

	public void setOffset(int offset);

	public int getOffset();

	public void setStartOffset(int offset);

	public int getStartOffset();

	public void setEndOffset(int offset);

	public int getEndOffset();

	public int getMaxFrame();

	public int getNumberShown();
}
