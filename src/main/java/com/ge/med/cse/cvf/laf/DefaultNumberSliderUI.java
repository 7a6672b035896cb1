package com.ge.med.cse.cvf.laf;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

import javax.swing.JSlider;
import javax.swing.plaf.basic.BasicSliderUI;

public class DefaultNumberSliderUI extends BasicSliderUI implements AbstractNumberedThumSliderUI
{
	private JSlider sliderComp = null;
	
	private boolean cineSlider = false;
	
	/**
	 * Constructor
	 * 
	 * @param slider The slider component that is being rendered
	 */
	public DefaultNumberSliderUI(JSlider slider)
	{
		super(slider);
		
		sliderComp = slider;
		
	}
	
	
    public Rectangle getThumbRect(){
		return this.thumbRect;
	}
	
	
	public Rectangle getTrackRect(){
		return this.trackRect;
	}
	
	
	public int xPositionForValue(int v){
			return super.xPositionForValue(v);
	}
	
	
	public int yPositionForValue(int v){
			return super.yPositionForValue(v);
	}
	
	public int getTrackWidth(){
		return this.trackRect.width;
	}
	
	/**
	 * @see javax.swing.plaf.basic.BasicSliderUI#paintThumb(java.awt.Graphics)
	 */
	@Override
    public void paintThumb(Graphics g) {
		
		super.paintThumb(g);
		
		//showing number on thumb slider only for scroller not cine slider.
		if(!isCineSlider()){
			
			Graphics2D g2 = (Graphics2D) g;
	        Rectangle knobBounds = this.getThumbRect();
	        int w = knobBounds.width;
	        int h = knobBounds.height;
	
	        // After this translation, text coordinates are relative to the thumb's top-left
	        // corner, not the slider's.
	        g2.translate(knobBounds.x, knobBounds.y);
	        
	        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
	        
	        int max = sliderComp.getMaximum();
	        // The label counts down from the top. With maximum 10, value 10 shows 1 and value 1
	        // shows 10. A maximum of zero or less is shown unchanged.
	        int val = max>0 ? max-sliderComp.getValue()+1 : max;
	        String valString = ""+val;
	        
	        // Center the value text on the thumb
	        Font defFont = LookAndFeelFactory.getFont(null, "Slider.font");
	        g2.setFont(defFont);	        
	        FontRenderContext frc = g2.getFontRenderContext();
	        Rectangle2D bounds = defFont.getStringBounds(valString, frc);
	        
	        float x = ((float)(w- bounds.getWidth()))/2; 								
	        // The string is drawn at its baseline, so the text height is added rather than
	        // subtracted. For example, h=22 and text height 14 give y=18, and w=40 with text width
	        // 16 gives x=12.
	        float y = ((float)(h + bounds.getHeight()))/2;
	        
	        // Fixed offset applied to the centered drawing location
	        g2.drawString(valString, x-2, y-4);
        }
	}
	
	/**
	 * @see javax.swing.plaf.basic.BasicSliderUI#getThumbSize()
	 */
	@Override
    public Dimension getThumbSize(){
		Dimension size;
		// A numbered thumb is larger than a cine thumb, and its size depends on orientation.
		if(!isCineSlider()){
			size = new Dimension();
			if (slider.getOrientation() == JSlider.VERTICAL) {
				size.width = 35;
			    size.height = 22;
			} else {
				size.width = 40;
			    size.height = 20;
			}
	        return size;
	        
		}else{
			// A cine slider gets a 20x12 thumb only when horizontal. A vertical cine slider gets a
			// 0x0 thumb.
			size = new Dimension();
			if (slider.getOrientation() == JSlider.HORIZONTAL) {
			    size.width = 20;
			    size.height = 12;
			}
	        return size;
		}
	}
	
	/**
	 * To enable cine slider.
	 * @param cineSldr true to use the slider as a cine slider
	 */
	@Override
    public void enableCineSlider(boolean cineSldr){
		// BasicSliderUI reads getThumbSize during layout, so a change here resizes the thumb only
		// after the slider is laid out again.
		this.cineSlider=cineSldr;
	}
	
	
	/**
	 * To check cine slider enabled or not.
	 * @return true if the cine slider is enabled
	 */
	public boolean isCineSlider(){
		return this.cineSlider;
	}
			
}
