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
public class HDxLightsOnLookAndFeel extends CSSLookAndFeel {
	private static final long serialVersionUID = 7006490747909344246L;
	/**
	 * Resolved through the CSS stream handler even though the URL scheme is file.
	 */
	private static final String CSS_PATH = "hdx/css/hds.css";
	/**
	 * Serialized form of this stylesheet; it must differ from the Lights-Off file name.
	 */
	private static final String SERIAL_PATH = "hds.ser";

	public HDxLightsOnLookAndFeel() throws CSSException, IOException, MalformedURLException {
		// The URL constructor with a handler makes the CSS handler resolve both paths.
		super(new URL("file", "", 0, CSS_PATH, CSS.getURLStreamHandler()), new URL("file", "", 0, SERIAL_PATH, CSS.getURLStreamHandler()));
	}

	@Override
	public String getName() {
		return "GEHC HDx Lights-On";
	}

	@Override
	public String getID() {
		return "HDxLightsOn";
	}
}
