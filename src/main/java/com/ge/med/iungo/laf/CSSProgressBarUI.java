package com.ge.med.iungo.laf;

import com.ge.med.iungo.css.BackgroundInfo;
import com.ge.med.iungo.css.CSS;
import com.ge.med.iungo.graphics.Background;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JProgressBar;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicProgressBarUI;

/**
 * <code>JProgressBar</code> delegate based on the <code>BasicProgressBarUI</code> implementation.
 */
public class CSSProgressBarUI extends BasicProgressBarUI 
{
	private static final Logger logger_ = Logger.getLogger(CSSProgressBarUI.class.getName()); 
	private final JProgressBar progress_;
	
	//Stand-in for the filled bar, matched in CSS as "progress-bar" with the progress component as its parent.
	private final JComponent progress_bar_ = new JComponent() {};

	/**
	 * @see javax.swing.plaf.ComponentUI#createUI(javax.swing.JComponent)
	 */
	public static ComponentUI createUI(JComponent _component) 
	{
		assert _component instanceof JProgressBar;
		logger_.entering (CSSProgressBarUI.class.getName(), "createUI");
		return new CSSProgressBarUI(_component);
	}
	
	protected CSSProgressBarUI(JComponent _component) 
	{
		progress_ = (JProgressBar) _component;
		progress_bar_.putClientProperty("css_class", "progress-bar");
		progress_bar_.putClientProperty("css_parent", progress_);
	}

	/**
	 * @see javax.swing.plaf.ComponentUI#installUI(javax.swing.JComponent)
	 */
	public void installUI(JComponent _component)
	{
		
		assert _component == progress_;
		logger_.entering (CSSProgressBarUI.class.getName(), "installUI");
		super.installUI(_component);
	}

	//Put the minimum information into the component for it to go find something. progress
	private void prepareForCssMatching(JProgressBar _progress)
	{
		assert _progress == progress_;
		//Set the css class to "progress" unless it already contains it.
        String css_class = (String) progress_.getClientProperty("css_class");
        
        // Only adds the class when missing; a class already containing "progress" stays as set,
        // though any other class is replaced entirely.
        if (css_class == null || !css_class.contains("progress"))
        	progress_.putClientProperty("css_class","progress");
	}

	//Use the CSS to update the properties of the component
	private void matchCssAndUpdateProperties(JProgressBar _progress)
	{
		assert _progress == progress_;
		BackgroundInfo bar_info = CSS.getInfo(progress_bar_);
		BackgroundInfo progress_info = CSS.getInfo(progress_);

		//The bar's CSS background becomes the foreground the superclass paints the bar with.
		if (bar_info.background != null)
			progress_.setForeground(bar_info.background);
		
		// A null CSS background keeps the colour already on the component.
		if (progress_info.background != null)
			progress_.setBackground(progress_info.background);
	}

	/**
	 * @see javax.swing.plaf.ComponentUI#paint(java.awt.Graphics, 
	 * 	javax.swing.JComponent)
	 */
	public void paint(Graphics g, JComponent _component)
	{
		assert _component == progress_;
		// Matching runs on every paint so CSS changes show at once; the class must be set before
		// the lookup reads it.
		prepareForCssMatching(progress_);
		matchCssAndUpdateProperties(progress_);
		Background.addFontRenderingHints((Graphics2D)g, _component);
		super.paint(g, progress_);
	}
}
