/*
 * Holds a fixed table of named colors, filled once by the static initializer when the class loads
 * and read through getColor. Lookups are exact, case-sensitive HashMap gets, so an unknown name
 * returns null rather than a default. A given name returns the same Color instance on every call,
 * and nothing modifies the map after initialization.
 */
package com.ge.med.terra.xpv.laf;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

public class PtkColors {

  /** key=String name, value=color */
  private static final Map<String, Color> properties = new HashMap<String, Color>();


  static {
	    properties.put("P1", new Color(255, 255, 255));
	    properties.put("P2", new Color(240, 242, 247));
	    properties.put("P2.2", new Color(200, 206, 226));
	    properties.put("P3", new Color(186, 190, 204));
	    properties.put("P4", new Color(134, 140, 161));
	    properties.put("P5", new Color(228, 231, 241));
	    properties.put("P7", new Color(186, 193, 218));
	    properties.put("P8", new Color(141, 152, 190));
	    properties.put("P9", new Color(104, 117, 163));
	    properties.put("P10", new Color(47, 61, 110));
	    properties.put("P10.4", new Color(16, 28, 73));
	    properties.put("P11", new Color(0, 0, 0));
	    properties.put("P12", new Color(238, 229, 186));
	    properties.put("P13", new Color(255, 241, 171));
	    properties.put("Red", new Color(237, 28, 39));
	    properties.put("Yellow", new Color(255, 229, 6));
	    properties.put("Green", new Color(0, 171, 89));
	    properties.put("Orange", new Color(255, 141, 0));
	  }

	  public static final Color getColor(String name) {
	    return properties.get(name);
	  }
	
}
