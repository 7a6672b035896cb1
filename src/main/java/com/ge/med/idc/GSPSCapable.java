package com.ge.med.idc;

import java.io.InputStream;

/**
 * Grayscale softcopy presentation state of a display, read from and written to a stream.
 */
public interface GSPSCapable extends Capable {

	public void setGSPS(InputStream stream);

	public InputStream getGSPS();
}
