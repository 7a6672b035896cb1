/*
 * Bounded range model for a slab position. It also carries a fractional position, a slab thickness
 * with a maximum, a thickness-control switch and marker positions. Each of these setters fires a
 * change event only when its value changes. Integer updates overwrite the fractional value.
 * setDoubleValue keeps the fraction and passes its truncated integer to the inherited value.
 */
package com.ge.med.cse.cvf.j3d;

import java.util.Arrays;

import javax.swing.DefaultBoundedRangeModel;

/**
 * Simple implementation of a <CODE>J3DSlabLocationRangeModel</CODE>
 */

public class J3DDefaultSlabLocationRangeModel extends DefaultBoundedRangeModel implements J3DSlabLocationRangeModel {

	/**
	 * Gives each new instance a sequential number starting at 0.
	 */
	private static int instanceCnt=0;
	private int instanceNum=instanceCnt++;
	private double thickDelta=0.0;
	/**
	 * -1 until a value is first set.
	 */
	private double doubleVal=-1.0;
	private double[] indices=null;
	private double maxThickness=0.0;
	private boolean thicknessChangeEnabled=true;

	/**
	 * Constructs a J3DSlabLocationRangeModel. Creates new model with value 0, <CODE>minimum</CODE> of 0, <CODE>maximum</CODE> of 100, 
	 * and <CODE>extent</CODE> 0.
	 */
	public J3DDefaultSlabLocationRangeModel() {
	}
	public double getThickness(){
	  return thickDelta;
	}
	public void setThickness(double thickness){
	  double oldDelta = thickDelta;
	  thickDelta = thickness;
	  if(oldDelta != thickDelta) this.fireStateChanged();
	}
	public double getDoubleValue(){
	  return doubleVal;
	}
	public double getMaxThickness(){
	  return maxThickness;
	}
	public void setMaxThickness(double mm){
	  double oldVal = maxThickness;
	  maxThickness = mm;
	  if(oldVal != maxThickness) this.fireStateChanged();
	}
	public void setThicknessControlEnabled(boolean enabled){
	  boolean oldVal = thicknessChangeEnabled;
	  thicknessChangeEnabled = enabled;
	  if(oldVal != thicknessChangeEnabled) this.fireStateChanged();
	}
	public boolean isThicknessControlEnabled(){
	  return thicknessChangeEnabled;	
	}
	
	/**
	 * Set while setDoubleValue calls setValue, so the overrides below keep the fractional value
	 * instead of replacing it with the integer.
	 */
	boolean isSource = false;
	public void setDoubleValue(double val) {
	  doubleVal = val;
	  int currVal = this.getValue();
	  // Example: with value 3, setDoubleValue(3.7) keeps 3.7 and only fires a change event, since
	  // the integer part is unchanged. setDoubleValue(4.2) sets the integer to 4 and keeps 4.2.
	  if( ((int)val) != currVal){
	  	isSource = true;
	    this.setValue((int)val);
	  	isSource = false;
	  }
	  else{
 	    this.fireStateChanged();
	  }
	}
	public void setValue(int val) {
	  if(!isSource) doubleVal = val;  
	  super.setValue(val);
	}
	public void setRangeProperties(int newValue, int newExtent, int newMin, int newMax, boolean adjusting) {
	  if( !isSource ) doubleVal = newValue;  
	  super.setRangeProperties(newValue, newExtent, newMin, newMax, adjusting);
	}
	public double[] getMarkerIndices(){
	  return indices;
	}
	public void setMarkerIndices(double[] indices){
	  double[] oldVal = this.indices;
	  // A copy is stored, so later edits to the caller's array don't alter the markers.
	  if(indices != null) this.indices = Arrays.copyOf(indices, indices.length);
	  else this.indices = null;
	  
	  if(oldVal == null && this.indices != null){ this.fireStateChanged(); return; }
	  if(oldVal != null && this.indices == null){ this.fireStateChanged(); return; }
	  if(this.indices == null) return;
	  
	  // Events fire when markers appear, disappear, change length or differ at any index. Arrays
	  // with equal contents fire nothing.
	  if(oldVal.length != this.indices.length) this.fireStateChanged();
	  else{
		int len = this.indices.length;
		for(int i=0; i<len; i++){
		  if(oldVal[i] != this.indices[i]){
		    this.fireStateChanged();
		    break;
		  }
		}
	  }
	}
}
