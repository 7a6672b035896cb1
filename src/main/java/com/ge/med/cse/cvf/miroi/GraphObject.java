package com.ge.med.cse.cvf.miroi;

import java.awt.Color;
import java.util.HashMap;

import org.jfree.data.general.Dataset;
import org.jfree.data.general.Series;

public interface GraphObject {
    /**
     * The plotter calls this with its own plot type whenever a graph object is set.
     */
    public Dataset getGraphDataset(GraphConstants.PlotType pt);
    
    public void setCurverColor(int key, Color c);
    public Color getCurveColor(int key);
        
    public Dataset addSeries(Series s);
    public Dataset removeSeries(Series s);    
    public void setAbsolute(boolean absolute);    
    public HashMap<String, Series> getSeriesMap();
    
    /**
     * This is a map which ia used by CvMiroiLegendPanel to generate the legend panel.
     * For this to work, this map must have enteries with <Display Name, Series unique name> combination.
     * The unique name must be used during the addseries call.
     * This map must be updated during the addseries and removeseries call
     **/    
    public HashMap<String, String> getLegendItemMap();
}
