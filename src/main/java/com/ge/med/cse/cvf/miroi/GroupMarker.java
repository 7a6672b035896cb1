package com.ge.med.cse.cvf.miroi;

import org.jfree.chart.plot.IntervalMarker;

/**
 * Interval marker that also carries a group number; the plotter leaves these in place on dataset
 * updates.
 */
public class GroupMarker extends IntervalMarker {
	private double startValue;
	private double endValue;
	
	/*  This member is used for encapsulating the start and end values. */
	private Double[] values = new Double[2];
	/* This number is used only to group the markers */
	private int index = 0;
	
	public GroupMarker(int index, double start, double end){
		super(start,end);
		
		this.startValue = start;
		this.endValue = end;
		
		this.values[0]=start;
		this.values[1]=end;
		
		this.index = index;
	}
	
	/**
	 * Only the local copies change; the interval drawn by the parent marker keeps the constructor
	 * bounds.
	 */
	public void setStartValue(double startValue) {
	    this.startValue = startValue;
	    this.values[0]=startValue;
	}
	
	public Double[] getValues(){
	    // Returns the live array, so writes by callers change this marker's start and end values.
	    return this.values;
	}
	
	public void setEndValue(double endValue){
	    this.endValue = endValue;
	    this.values[1]=endValue;
	}
	
	public int getIndex(){
	    return this.index;
	}
}
