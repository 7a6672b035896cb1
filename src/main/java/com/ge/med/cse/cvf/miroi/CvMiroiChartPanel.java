package com.ge.med.cse.cvf.miroi;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;

/**
 * A simple extension to ChartPanel, but restricting changes 
 * to ChartPanel class.
 * 
 *
 */
public class CvMiroiChartPanel extends ChartPanel {

	private static final long serialVersionUID = -3584087611829550689L;

	public CvMiroiChartPanel(JFreeChart chart) {
		super(chart);
	}

	/**
	 * Makes the protected Component.firePropertyChange callable from ChartpanelMouseListener.
	 */
	public void fireProperty(String propertyName, Object oldValue,
			Object newValue) {
		firePropertyChange(propertyName, oldValue, newValue);
	}
}
