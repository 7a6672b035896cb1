package com.ge.med.cse.cvf.miroi;

import java.awt.Color;
import java.awt.Stroke;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Arrays;
import java.util.HashMap;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.general.Dataset;
import org.jfree.data.xy.IntervalXYDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.Layer;

/**
 * Holds one JFreeChart plus the titles, axis labels, annotation color and axis markers applied to
 * it. The chart is rebuilt by plotGraph, and the setters update it only when one exists.
 */
public abstract  class AbstractGraphPlotter implements GraphPlotter {
	
	private JFreeChart chart = null;
	
	protected GraphConstants.PlotType plottype = GraphConstants.PlotType.LINE;
	
	private PlotOrientation orientation = PlotOrientation.VERTICAL;
	
	public  static final String XAXIS_MARKER_POSITION = "xaxis_marker_position";
	public static final String YAXIS_MARKER_POSITION = "yaxis_marker_position";
	
	
	/**
	 * Pointer to a GraphObject which contains various
	 * Graph related data points and various Graph related
	 * meta data.
	 * 
	 * It is null by default.
	 */
	
	
	private GraphObject gobj = null;
	
	
	/**
	 * JFreeChart specific data structure to internally
	 * manage the data points used for plotting
	 * 
	 * It is corresponding to GraphDataSet, but in a different
	 * format that JFreeChart understands
	 * 
	 * 
	 */
	
	private Dataset dataset = null;

	/**
	 * A meta data specifying title of the graph. 
	 * 
	 * It is a array of String. A graph can contain multiple
	 * titles and each title is considered to be a separate
	 * subtitle of the graph in JFreeChart
	 * 
	 * Default value is null
	 */
	private String gtitle[] = null;
	
	/**
	 * A meta data specifying X axis label  of the graph.
	 * Default is empty string
	 * 
	 */
	private String xAxisLabel = "";
	
	/**
	 * A meta data specifying Y axis label  of the graph.
	 * Default is empty string
	 */
	private String yAxisLabel = "";
	
	
	/** 
	 * Constructor without any parameters is useful when the user
	 * doesn't have any data objects to display at startup time
	 */

	
	public AbstractGraphPlotter()
	{
		this(null, GraphConstants.PlotType.LINE, null, "", "", PlotOrientation.VERTICAL);
	}
	
	/**
	 * Constructor with a preferred plot type
	 * 
	 * @param pt
	 */
	
	public AbstractGraphPlotter(GraphConstants.PlotType pt)
	{
		this(null, pt, null, "", "", PlotOrientation.VERTICAL);
	}
	
	
	/**
	 * Constructor with a graph object and a preferred plot type
	 * 
	 * When the constructor is invoked with a valid graph object, 
	 * the graph is created with the preferred plot type
	 * 
	 * @param obj
	 * @param pt
	 */
	
	public AbstractGraphPlotter(GraphObject obj, GraphConstants.PlotType pt)
	{
		this(obj, pt, null, "", "", PlotOrientation.VERTICAL);
	}
	
	
	/**
	 * Constructor with a graph object, preferred plot type and
	 * graph title information
	 * 
	 * @param obj
	 * @param pt
	 * @param title
	 */
	public AbstractGraphPlotter(GraphObject obj, GraphConstants.PlotType pt,
				String title[] )
	{
		this(obj, pt, title, "", "", PlotOrientation.VERTICAL);
	}
	
	
	/**
	 * 
	 * Constructor with a graph object, preferred plot type and
	 * graph title and x, y axis labels
	 * 
	 * @param obj
	 * @param pt
	 * @param title
	 * @param xaxistitle
	 * @param yaxistitle
	 */
	
	public AbstractGraphPlotter(GraphObject obj, GraphConstants.PlotType pt,
			String title[], String xaxistitle,
			String yaxistitle )
	{
		this(obj, pt, title, xaxistitle, yaxistitle, PlotOrientation.VERTICAL );
	}
	
	/**
	 * Constructor for Graphics plot 
	 * 
	 * @param obj ( Graph Data Object)
	 * @param pt ( Plot type )
	 * @param title ( Graph title)
	 * @param xaxistitle  ( axis title)
	 * @param yaxistitle  ( axis title)
	 * @param o (orientation )
	 */
	
	public AbstractGraphPlotter(GraphObject obj, GraphConstants.PlotType pt,
			String title[], String xaxistitle,
			String yaxistitle, PlotOrientation o)
	{
		// Fields are set before plotGraph because the chart factories read the axis labels and
		// orientation from them.
		this.gobj = obj;
		this.plottype = pt;
		this.xAxisLabel = xaxistitle;
		this.yAxisLabel = yaxistitle;
		this.orientation = o;
		// Titles are applied after the chart exists. While plotGraph runs, gtitle is still null,
		// so the title reset inside it adds no subtitles and setGraphTitle adds each one once.
		plotGraph(this.plottype, this.gobj);
		setGraphTitle(title);
	}
	
	@Override
	public void plotGraph(GraphConstants.PlotType pt, GraphObject gob)
	{
		// generate JFreeChart based on a known graph type
		 // converts GraphDataSet into a Dataset object that JFreeChart can understand
		if(pt != null)
		{
			JFreeChart previous = this.chart;
			// Every case builds a new chart with no legend, tooltips or URLs. It uses the dataset
			// currently held, which is null on first use, and setDataset below replaces it. The
			// histogram ignores the axis labels. A null or unmatched plot type leaves the current
			// chart as it is.
			switch(pt)
			{
			case LINE:
				this.chart = ChartFactory.createXYLineChart("", this.xAxisLabel, this.yAxisLabel, (XYDataset)dataset, orientation, false, false, false);
				break;
			case HISTOGRAM:
				this.chart = ChartFactory.createHistogram("", null, null, (IntervalXYDataset)dataset, orientation, false, false, false);
				break;
			case SCATTER:
				this.chart = ChartFactory.createScatterPlot("", this.xAxisLabel, this.yAxisLabel, (XYDataset)dataset, orientation, false, false, false);
				break;
			case LINE_BAR:
				this.chart = ChartFactory.createXYBarChart("", this.xAxisLabel, false, this.yAxisLabel, (IntervalXYDataset)dataset, orientation, false, false, false);
				break;
			case AREA:
				this.chart = ChartFactory.createXYAreaChart("", this.xAxisLabel, this.yAxisLabel, (XYDataset)dataset, orientation, false, false, false);	
				break;
			default:
				break;
			}
			// the annotation color is drawn on the viewer's black, as the legend panel beside it
			if(this.chart != null)
			{
				this.chart.setBackgroundPaint(Color.BLACK);
				// a rebuilt chart shows the stored axis markers again
				if(this.chart != previous)
				{
					for(Object mk : xmarkers.values())
					{
						this.chart.getXYPlot().addDomainMarker((Marker)mk, Layer.BACKGROUND);
					}
					for(Object mk : ymarkers.values())
					{
						this.chart.getXYPlot().addRangeMarker((Marker)mk, Layer.BACKGROUND);
					}
				}
			}
			// Since an empty graph can be created without a graph object, check for a valid 
			// graph object before setting data
			if(gob != null)
			{
				this.gobj = gob;
				this.setDataset(gob.getGraphDataset(pt));
			}
			// reset the graph annotation color even if is the current color
			resetGraphAnnotationColor();
			// Curve colors must be specified as a part of the graph object
			resetCurveColors();
			
		}
	}

	
	@Override
	public void setGraphTitle(String[] title)
	{
		// Reset the local title	
		if( title != null)
		{
			// Copied, so later changes to the caller's array do not change the stored titles.
			this.gtitle = Arrays.copyOf(title, title.length);
		}
		else
		{
			this.gtitle = null;
		}
		
		if(this.gtitle != null)
		{
			// Without a chart, the titles are only stored.
			if(this.chart != null)
			{
				this.chart.clearSubtitles();
				for(int i=0; i < this.gtitle.length; i++)
				{
					TextTitle t = new TextTitle( this.gtitle[i]);
					t.setPaint(this.annotationcolor);
					this.chart.addSubtitle(t);
				}
			}// if(this.chart != null)
		} // end of if(this.gtitle != null)
		
	}
	
	private Color annotationcolor = Color.WHITE;

	/**
	 * Set the annotation color for the graph. 
	 * Changing annotation color implies changing the
	 * color of various items in the graph such as 
	 * Title, Y, X Axes and tick marks
	 * Legends are excluded from this
	 */
	
	@Override
	public void setAnnotationColor(Color c)
	{ 
		this.annotationcolor = c;
		resetGraphAnnotationColor();
	}
	
	/**
	 * Reset the title color 
	 */
	
	private void resetTitleAnnotationColor()
	{
		JFreeChart chrt  = this.getChart();
		if(chrt != null)
		{
			if(this.gtitle != null)
			{
				// set graph title to current color
		
				chrt.getTitle().setPaint(this.annotationcolor);
				// Each call replaces the subtitles on the chart with the stored titles.
				chrt.clearSubtitles();
				for(int i=0; i < this.gtitle.length; i++)
				{
					TextTitle t = new TextTitle( this.gtitle[i]);
					t.setPaint(this.annotationcolor);
					chrt.addSubtitle(t);
				}
			} // if(this.gtitle != null)
		} // if(chrt != null)
	}
	
	/**
	 * Reset X axis label and tick mark colors to a
	 * current annotation color
	 */
	private void resetXAxisAnnotationColor()
	{
		JFreeChart chrt  = this.getChart();
		if(chrt != null)
		{		
			chrt.getXYPlot().getDomainAxis().setLabelPaint(this.annotationcolor);
			chrt.getXYPlot().getDomainAxis().setTickLabelPaint(this.annotationcolor);		
		}
	}
	
	/**
	 * Reset Y axis label and tick mark colors to a
	 * current annotation color
	 */
	private void resetYAxisAnnotationColor()
	{
		JFreeChart chrt  = this.getChart();
		if(chrt != null)
		{
			chrt.getXYPlot().getRangeAxis().setLabelPaint(this.annotationcolor);
			chrt.getXYPlot().getRangeAxis().setTickLabelPaint(this.annotationcolor);	
		}
	}
	
	/**
	 * Reset the all annotation color (Title, X, Y axis label and tick marks
	 * to a current annotation color
	 */
	private void resetGraphAnnotationColor()
	{
		resetTitleAnnotationColor();
		resetXAxisAnnotationColor();
		resetYAxisAnnotationColor();	
	}
	
	/**
	 * If the curve has the distinct color, it is set here
	 */
	private void resetCurveColors()
	{
		JFreeChart chrt  = this.getChart();
		GraphObject go = this.getGraphObject();
		if( (chrt != null) && ( go != null))
		{
			// Find out the number of curves and set their color
			int count = chrt.getXYPlot().getSeriesCount();
			for( int i=0; i < count; i++)
			{
				chrt.getXYPlot().getRenderer().setSeriesPaint(i, 
										go.getCurveColor(i+1));
			}

		}
	}
	
	public void setDataset(Dataset datas)
	{
		this.dataset = datas;
		// IntervalXYDataset extends XYDataset, so both kinds are handled by this first branch.
		// Assumes a chart already exists.
		if(this.dataset instanceof XYDataset)
		{
			this.getChart().getXYPlot().setDataset((XYDataset)this.dataset);
		}
		else if(this.dataset instanceof IntervalXYDataset)
		{
			this.getChart().getXYPlot().setDataset((XYDataset)this.dataset);
		}
	}
	
	@Override
	public String[] getGraphTitle()
	{
		return this.gtitle;
	}

	
	@Override
	public JFreeChart getChart()
	{
		return this.chart; 
	}


	@Override
	public GraphObject getGraphObject() {
		return this.gobj;
	}

	@Override
	public void setGraphXAxisLabel(String label) {
		this.xAxisLabel = label;
		JFreeChart c = this.getChart();
		if(c != null)
		{
			c.getXYPlot().getDomainAxis().setLabel(label);
			// Uses titlecolor, which is separate from the color given to setAnnotationColor.
			c.getXYPlot().getDomainAxis().setLabelPaint(titlecolor);
		}
		
	}

	@Override
	public void setGraphYAxisLabel(String label) {
		this.yAxisLabel = label;	
		JFreeChart c = this.getChart();
		if(c != null)
		{
			c.getXYPlot().getRangeAxis().setLabel(label);	
			c.getXYPlot().getRangeAxis().setLabelPaint(titlecolor);
		}
		
	}
	
	  
	@Override
	public String getGraphXAxisLabel() {
		return this.xAxisLabel;
	}

	@Override
	public String getGraphYAxisLabel() {
		return this.yAxisLabel;
	}
	
	@Override
	public void setGraphOrientation(PlotOrientation o)
	{
		this.orientation = o;
		// Assumes plotGraph has already created a chart.
		this.getChart().getXYPlot().setOrientation(this.orientation);
	}
	
	/** 
	 * Axis markers, their colors and stroke, keyed by marker index
	 */
	
	private HashMap xmarkers = new HashMap();
	/**
	 * Keys are autoboxed int indices, so xmarkers.get(i) finds the entry stored with index i.
	 */
	private HashMap ymarkers = new HashMap();
	
	private Color titlecolor = Color.WHITE;
	private HashMap xmarkercolors  = new HashMap();
	private HashMap ymarkercolors  = new HashMap();
	private Stroke markerstroke = null;
	/**
	 *  Set X axis markers 
	 */
	
	@Override
	public void setXAxisMarker(int index, Marker m)
	{
		// Save it here in case, if follow on operations are not possible
		Marker old = (Marker)xmarkers.put(index, m);
		// Now update the graph as needed
		// check if there is a marker color
		if(xmarkercolors.get(index) != null)
		{
			Color markercolor = (Color)xmarkercolors.get(index);
			m.setPaint(markercolor);
		}
		// check if there is a marker stroke
		if(markerstroke != null)
		{
			// Set it
			m.setStroke(markerstroke);
		}
		
		if(this.getChart() != null )
		{
			// Background layer. ChartpanelMouseListener looks for domain markers only in this
			// layer.
			if(old != null)
			{
				this.getChart().getXYPlot().removeDomainMarker(old, Layer.BACKGROUND);
			}
			this.getChart().getXYPlot().addDomainMarker(m, Layer.BACKGROUND);
		}
		
	}
	
	@Override
	public void setYAxisMarker(int index, Marker m)
	{
		// Save it here in case, if follow on operations are not possible
		Marker old = (Marker)ymarkers.put(index, m);
		// Now update the graph as needed
		// check if there is a marker color
		if(ymarkercolors.get(index) != null)
		{
			Color markercolor = (Color)ymarkercolors.get(index);
			m.setPaint(markercolor);
		}
		// check if there is a marker stroke
		if(markerstroke != null)
		{
			// Set it
			m.setStroke(markerstroke);
		}
		
		if( this.getChart() != null)
		{
			if(old != null)
			{
				this.getChart().getXYPlot().removeRangeMarker(old, Layer.BACKGROUND);
			}
			this.getChart().getXYPlot().addRangeMarker(m, Layer.BACKGROUND);
		}
	}
	
	/**
	 * Get a graph marker
	 * @param index
	 */
	@Override
	public Marker getXAxisMarker(int index)
	{ 
		return (Marker)xmarkers.get(index);
	}
	
	/**
	 * Get all x-axis markers for the indices 0 to count-1.
	 * Entries are null when the marker indices are not
	 * contiguous from zero.
	 */
	
	@Override
	public Marker[] getAllxaxisMarkers()
	{
		// Sized by the count, not by the largest index. With markers at 0 and 2, this gives [m0,
		// null] and m2 is left out.
		Marker[] allxmarkers = new Marker[this.xmarkers.size()];
		for( int i = 0; i < this.xmarkers.size();  i++)
		{
			allxmarkers[i] = (Marker)xmarkers.get(i);
		}
		
		return allxmarkers;
	}
	
	/**
	 * Get all y-axis markers for the indices 0 to count-1.
	 * Entries are null when the marker indices are not
	 * contiguous from zero.
	 */
	
	public Marker[] getAllyaxisMarkers()
	{
		Marker[] allymarkers = new Marker[this.ymarkers.size()];
		for( int i = 0; i < this.ymarkers.size();  i++)
		{
			allymarkers[i] = (Marker)ymarkers.get(i);
		}
		
		return allymarkers;
	}
	
	@Override
	public Marker getYAxisMarker(int index)
	{ 
		return (Marker)ymarkers.get(index);
	}
	
	/**
	 *  Set X axis marker color
	 *  This operation is a signal that the marker will be added later 
	 *  This information can be used during setXAxisMarker
	 * In addition, if the marker is already available, it is 
	 * changed to the given color. 
	 */
	
	@Override
	public void setXAxisMarkerColor(int index, Color c)
	{
		// Stored even when no marker exists yet, so setXAxisMarker can apply it later.
		xmarkercolors.put(index, c);
		// Now Check if the marker is already available
		// If so, change it
		if(xmarkers.get(index) != null)
		{
			Marker xmarker = (Marker)xmarkers.get(index);
			xmarker.setPaint(c);
		}
	}
	/**
	 *  Set Y axis marker color
	 *  This operation is a signal that the marker will be added later 
	 *  This information can be used during setYAxisMarker
	 * In addition, if the marker is already available, it is 
	 * changed to the given color. 
	 */

	@Override
	public void setYAxisMarkerColor(int index, Color c)
	{
		ymarkercolors.put(index, c);
		// Now Check if the marker is already available
		// If so, change it
		if(ymarkers.get(index) != null)
		{
			Marker ymarker = (Marker)ymarkers.get(index);
			ymarker.setPaint(c);
		}
	}
	
	/**
	 * Clears all Y markers from the graph
	 */
	@Override
	public void clearAllYAxisMarkers()
	{
		// Delete from graph
		if(this.getChart() != null)
		{
			this.getChart().getXYPlot().clearRangeMarkers();
		}
		
		// The color map is kept, so a marker added later at the same index gets its color again.
		ymarkers.clear();
	}
	
	/**
	 * Clears all X markers from the graph
	 */
	@Override
	public void clearAllXAxisMarkers()
	{
		// Delete from graph
		if(this.getChart() != null)
		{
			this.getChart().getXYPlot().clearDomainMarkers();
		}
		
		xmarkers.clear();
	}
	
	
	
	    @Override
	    public String toString() {
			StringBuffer buffer = new StringBuffer();
			buffer.append("GraphObject Type: ");
			buffer.append(this.getClass().getSimpleName());
			return buffer.toString();
		}
		
		 /**
		  * A separate support object from AbstractGraphObject's. Events carry this plotter as
		  * their source.
		  */
		 protected PropertyChangeSupport pcs = new PropertyChangeSupport(this);
		    
		    /**
		     * Add PropertyChangeListener for a named property.
		     * 
		     * @param propName
		     * @param pcl
		     */
		    public final void addPropertyChangeListener(String propName, PropertyChangeListener pcl)
		    {
		        pcs.addPropertyChangeListener(propName, pcl);
		    }
		    
		    /**
		     * Add PropertyChangeListener.
		     * 
		     * @param pcl
		     */
		    public final void addPropertyChangeListener(PropertyChangeListener pcl)
		    {
		        pcs.addPropertyChangeListener(pcl);
		    }

		 
		    public final void removePropertyChangeListener(String propName, PropertyChangeListener pcl)
		    {
		        pcs.removePropertyChangeListener(propName, pcl);
		    }
		    
		    /**
		     * Fire property change
		     */
		    protected final void firePropertyChange(String propertyName, Object oldValue, Object newValue)
		    {
		        pcs.firePropertyChange(propertyName, oldValue, newValue);
		    }

}
