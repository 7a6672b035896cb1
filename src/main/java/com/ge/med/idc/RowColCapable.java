package com.ge.med.idc;

/**
 * Row by column layout of the images of a port.
 */
public interface RowColCapable extends Capable {

	/**
	 * Sets both at once, so 2 rows by 3 columns lay out six images.
	 */
	public void setRowCol(int rows, int cols);

	public void setRows(int rows);

	public int getRows();

	public void setCols(int cols);

	public int getCols();
}
