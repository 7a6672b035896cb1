package com.ge.med.iungo.laf;

import com.ge.med.iungo.css.CSS;

import cz.vutbr.web.css.CSSException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * A more or less simple L&F based on the usage of a styling file (CSS) for all
 * GUI-Elements<br>
 * The selectors are applied to XML-element-names in lower-case and the class
 * attribute<br>
 * For all not selected object a basic UI element will be set and configures at
 * least for opacity<br>
 * <br>
 * This implementation takes the path to the HDS css file and the site where to
 * place a binary representation.</br>
 * 
 * 
 */
public class HDxLightsOffLookAndFeel extends CSSLookAndFeel {
	private static final long serialVersionUID = 7006490747909344246L;
	/**
	 * Resolved through the CSS stream handler instead of the file system, even though the URL
	 * scheme is file.
	 */
	private static final String CSS_PATH = "hdx/css/hds-lights-off.css";
	/**
	 * Location of the serialized form of the parsed stylesheet; each theme uses its own file name.
	 */
	private static final String SERIAL_PATH = "hds-lights-off.ser";

	public HDxLightsOffLookAndFeel() throws CSSException, IOException, MalformedURLException {
		// The URL constructor with a handler lets the CSS handler resolve both paths.
		super(new URL("file", "", 0, CSS_PATH, CSS.getURLStreamHandler()), new URL("file", "", 0, SERIAL_PATH, CSS.getURLStreamHandler()));
	}

	@Override
	public String getName() {
		return "GEHC HDx Lights-Off";
	}

	@Override
	public String getID() {
		return "HDxLightsOff";
	}
}
