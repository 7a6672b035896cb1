/*
 * A Swing legend made of check boxes, one per display name in the graph object's legend item map.
 * Each box toggles the visibility of the matching series in the plotter's chart. The panel
 * subscribes to the plotter and, on "UPDATE_LEGEND", discards and recreates every box from the
 * current map. The new boxes start selected, which matches the plotter having just made all series
 * visible again.
 */
package com.ge.med.cse.cvf.miroi;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import org.jfree.data.general.Dataset;
import org.jfree.data.xy.IntervalXYDataset;
import org.jfree.data.xy.XYSeriesCollection;

public class CvMiroiLegendPanel extends JPanel implements PropertyChangeListener{
    /**
     * Tracks the current boxes so that clearLegendPanel can detach the shared listener from each
     * one.
     */
    private List<JCheckBox> jcbList = new ArrayList<JCheckBox>();
    private transient GraphPlotter plotter = null;
    /**
     * Maps display name to series key; it is reread on every rebuild, so the item listener always
     * resolves names against the latest map.
     */
    private HashMap<String, String> legendItemMap = null;

    /**
     * The plotter must be an AbstractGraphPlotter and must already have a graph object with a
     * non-null legend map, since both are used immediately.
     */
    public CvMiroiLegendPanel(GraphPlotter p) {
        this.plotter = p;
        setLayout(new FlowLayout());
        ((AbstractGraphPlotter) this.plotter).addPropertyChangeListener(this);
        initLegendPanel();
    }

    /**
     * Read the legend item map from the graph object and initialize the components
     */
    private void initLegendPanel(){
        // HashMap iteration order decides the box order, so boxes do not follow insertion order.
        legendItemMap = plotter.getGraphObject().getLegendItemMap();
        Set keySet = legendItemMap.keySet();
        for(Iterator iterator = keySet.iterator(); iterator.hasNext();){
            String name = (String)iterator.next();
            JCheckBox jcb = new JCheckBox(name);
            jcb.setFocusable(false);
            jcb.setBackground(Color.BLACK);
            jcb.setForeground(Color.WHITE);
            // Boxes start checked because a rebuild follows the plotter resetting every series to
            // visible.
            jcb.setSelected(true);
            jcb.addItemListener(jcblistener);
            add(jcb);
            jcbList.add(jcb);
        }
        
    }
    /**
     * Clears all the check boxes and detaches their listeners
     */
    private void clearLegendPanel(){
        for(Iterator<JCheckBox> type = jcbList.iterator(); type.hasNext();){
            JCheckBox jcb = type.next();
            jcb.removeItemListener(jcblistener);
        }
        this.removeAll();
        jcbList.clear();
    }

    /**
     * Field initializers run before the constructor body, so this listener already exists when the
     * constructor calls initLegendPanel.
     */
    private transient ItemListener jcblistener = new ItemListener(){
        public void itemStateChanged(ItemEvent e){
            boolean state = true;
            // A value of 2 is ItemEvent.DESELECTED.
            if(e.getStateChange()==2) // 1=selected, 2=deselected
                state = false;
            else
                state = true;
            String name = ((JCheckBox) e.getSource()).getText();
            // Only the plot's primary dataset is searched.
            Dataset dset = plotter.getChart().getXYPlot().getDataset();
            int index = -1;
            // For example, if "Mean" maps to key "s1" and "s1" sits at index 2, unchecking "Mean"
            // hides series 2. Dataset types not listed here leave the index at -1.
            if(dset instanceof HistogramDataset)
                index = ((HistogramDataset)dset).indexOf(
                        (Comparable)legendItemMap.get(name));
            else if(dset instanceof XYSeriesCollection)
                index = ((XYSeriesCollection)dset).indexOf(
                        (Comparable)legendItemMap.get(name));
            else if (dset instanceof IntervalXYDataset)
                index = ((IntervalXYDataset)dset).indexOf(
                        (Comparable)legendItemMap.get(name));
            // An index of -1 means the key was not found, and the click changes nothing.
            if(index != -1)
                plotter.getChart().getXYPlot().getRenderer().setSeriesVisible(index, 
                    state);
        }//end of itemstatechanged
    }; //end of listener

    /**
     * Rebuilds the legend from the legend item map of the graph object.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        if(evt.getPropertyName().equals("UPDATE_LEGEND")){
            clearLegendPanel();
            initLegendPanel();
            // revalidate recomputes the FlowLayout after the boxes were removed and re-added, and
            // repaint redraws them.
            revalidate();
            repaint();
        }
        
    }
}
