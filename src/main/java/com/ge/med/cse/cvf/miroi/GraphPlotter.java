/*
 * The contract for a chart plotter that builds a JFreeChart from a GraphObject for a chosen
 * PlotType. It exposes the chart's Swing panel, titles, axis labels, orientation and markers
 * addressed by index on each axis. CvMiroiLegendPanel relies on getChart and getGraphObject to map
 * legend names to series.
 */
package com.ge.med.cse.cvf.miroi;

import java.awt.Color;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.PlotOrientation;

public interface GraphPlotter {	
	public void plotGraph(GraphConstants.PlotType pt, GraphObject go);
	public JFreeChart getChart();
	
	public GraphObject getGraphObject();
	public ChartPanel getChartPanel();
	
	public void setGraphTitle(String[] title);
	public String[] getGraphTitle();
	
	public void setGraphXAxisLabel(String xlabel);
	public String getGraphXAxisLabel();
	
	public void setGraphYAxisLabel(String ylabel);
	public String getGraphYAxisLabel();
	
	public void setGraphOrientation(PlotOrientation o);
	
	public void setXAxisMarker(int index, Marker marker);
	public void setYAxisMarker(int index, Marker marker);
	
	public Marker getXAxisMarker(int index);
	public Marker getYAxisMarker(int index);
	
	public void setXAxisMarkerColor(int index, Color c);
    public void setYAxisMarkerColor(int index, Color c);
	
	/**
	 * Only x markers have a bulk getter here; getAllyaxisMarkers, used by CvMiroiGraphPlotter, is
	 * declared outside this interface.
	 */
	public Marker[] getAllxaxisMarkers();
				
	public void clearAllYAxisMarkers();
	public void clearAllXAxisMarkers();
	
	public void setAnnotationColor(Color c);
}
