/*
 * Enumerations shared by the plotting classes; PlotType selects which dataset form getGraphDataset
 * returns.
 */
package com.ge.med.cse.cvf.miroi;

public interface GraphConstants {
	static enum PlotType { LINE, HISTOGRAM, SCATTER, LINE_BAR, AREA }; //creating a typesafe enum
	static enum DataElement { MEAN, AREA, STANDARD_DEVIATION, MAX, MIN, PIXEL, TIME, LOCATION }; 
}
