/*
 * A chart plotter that listens to its graph object and keeps the chart consistent after the data
 * changes. When it receives an "UPDATE_DATASET" property change, it makes every series visible
 * again. It then pulls each value marker that lies outside the current axis range back inside that
 * range, and fires "UPDATE_LEGEND" so listeners such as CvMiroiLegendPanel rebuild. The
 * constructors all chain into the six-argument one, which subscribes to the graph object and
 * builds the chart panel once.
 */
package com.ge.med.cse.cvf.miroi;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.ValueMarker;

public class CvMiroiGraphPlotter extends AbstractGraphPlotter implements PropertyChangeListener {    
	private ChartPanel cpanel = null;
		
    /**
     * Defaults are no graph object, a line plot, no title, empty axis labels and vertical
     * orientation.
     */
    public CvMiroiGraphPlotter(){
        this(null, GraphConstants.PlotType.LINE, null, "", "", PlotOrientation.VERTICAL);
    }
	
	public CvMiroiGraphPlotter(GraphConstants.PlotType pt) {
	    this(null, pt, null, "", "", PlotOrientation.VERTICAL);
	}
	
    public CvMiroiGraphPlotter(GraphObject obj, GraphConstants.PlotType pt) {
        this(obj, pt, null, "", "", PlotOrientation.VERTICAL);
    }
	
    public CvMiroiGraphPlotter(GraphObject obj, GraphConstants.PlotType pt, String[] title) {
        this(obj, pt, title, "", "", PlotOrientation.VERTICAL);
    }
	
	public CvMiroiGraphPlotter(GraphObject obj, GraphConstants.PlotType pt, String[] title, String xaxistitle, String yaxistitle) {
		this(obj, pt, title, xaxistitle, yaxistitle, PlotOrientation.VERTICAL);
	}
	
	/**
	 * The panel is created once here and returned by getChartPanel; setGraphObject later changes
	 * only the dataset, not the panel.
	 */
	public CvMiroiGraphPlotter(GraphObject obj, GraphConstants.PlotType pt, String[] title, String xaxistitle, String yaxistitle, PlotOrientation o) {
		super(obj, pt, title, xaxistitle, yaxistitle, o);
		// A null graph object skips the subscription; a non-null one must be an
		// AbstractGraphObject or the cast fails.
		if( obj != null)
		    ((AbstractGraphObject)obj).addPropertyChangeListener(this);
		cpanel = new CvMiroiChartPanel(getChart());
	}
	
	/**
	 * A null argument does nothing. Otherwise, subscribing here is what routes the object's later
	 * UPDATE_DATASET events into propertyChange, and the dataset is fetched in the form of the
	 * current plot type.
	 */
	public void setGraphObject(GraphObject go) {
	    if(go!=null) {
	        ((AbstractGraphObject)go).addPropertyChangeListener(this);
	        setDataset(go.getGraphDataset(plottype));
	    }
	}
	
	public ChartPanel getChartPanel() {
		return cpanel;
	}
	
    /**
     * Events with any other property name are ignored.
     */
    public void propertyChange(PropertyChangeEvent evt) {        
        if(evt.getPropertyName().equals( "UPDATE_DATASET" )) {
            //make all series of the renderer visible again
            getChart().getXYPlot().getRenderer().setBaseSeriesVisible(true);
            for(int s=0; s<getChart().getXYPlot().getSeriesCount(); s++){
                getChart().getXYPlot().getRenderer().setSeriesVisible(s, null);
            }
            Marker xmarkers[] = this.getAllxaxisMarkers();
            for(int i=0; i<xmarkers.length; i++){            
                Marker xmarker = xmarkers[i];
                if(xmarker instanceof ValueMarker){
                    double oldval = ((ValueMarker)xmarker).getValue();
                    double xval = oldval;
                    // The bounds are reread for every marker, so they reflect the axis range after
                    // the new dataset was applied.
                    double xmax = getChart().getXYPlot().getDomainAxis().getUpperBound();
                    double xmin =getChart().getXYPlot().getDomainAxis().getLowerBound();
                    // An out-of-range marker is pulled back inside by 2.5 percent of the bound.
                    // For example, on an axis from 10 to 200, a marker at 250 moves to 200 - 5 =
                    // 195, and one at 4 moves to 10 + 0.25 = 10.25.
                    if(xval > xmax){
                        xval = xmax-(xmax * 0.025);
                    }
                    if(xval < xmin){
                        xval =xmin+(xmin * 0.025);
                    }
                    // The marker is replaced only when it actually moved, and a new ValueMarker is
                    // installed at the same index.
                    if(xval != oldval){
                        ValueMarker marker = new ValueMarker(xval);
                        setXAxisMarker(i, marker);
                    }                    
                }
                else if(xmarker instanceof GroupMarker){
                    //group markers are left where they are
                }
            }
             
            Marker ymarkers[] = this.getAllyaxisMarkers();
            for(int i=0; i<ymarkers.length; i++){            
                Marker ymarker = ymarkers[i];
                // Every y marker is cast to ValueMarker with no type check, so the y axis may hold
                // only value markers.
                double oldval = ((ValueMarker)ymarker).getValue();
                double yval = oldval;
                double ymax = getChart().getXYPlot().getRangeAxis().getUpperBound();
                double ymin =getChart().getXYPlot().getRangeAxis().getLowerBound();
                if(yval > ymax){
                    yval = ymax-(ymax * 0.025);
                }
                if(yval < ymin){
                    yval =ymin+(ymin * 0.025);
                }
                if(yval != oldval){                    
                    setYAxisMarker(i, new ValueMarker(yval));
                    // Listeners receive the old and new value of each moved y marker.
                    firePropertyChange("xaxis_marker_position", oldval, yval);
                }
            }
            // This is fired after every dataset update, whether or not any marker moved, so the
            // legend is always rebuilt.
            firePropertyChange("UPDATE_LEGEND", null, null);
        }
    }
}
