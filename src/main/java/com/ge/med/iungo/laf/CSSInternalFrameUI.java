/*
 * Paints a Swing internal frame with a CSS border and background by drawing it into an offscreen
 * ARGB image, then blending that image onto the screen at the style's opacity. createUI builds one
 * UI per frame and keeps that frame. installUI gives the frame a CSSBorder and makes it
 * non-opaque. paint and getPreferredSize apply CSS behaviour only while the border is a CSSBorder.
 * Otherwise they fall back to the basic internal frame behaviour.
 */
package com.ge.med.iungo.laf;

import com.ge.med.iungo.border.CSSBorder;
import com.ge.med.iungo.css.BackgroundInfo;
import com.ge.med.iungo.css.CSS;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.border.Border;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicInternalFrameUI;

/**
 * An InternalFrameUI implementation that supports CSS
 *
 */

public class CSSInternalFrameUI extends BasicInternalFrameUI {

	//
	// Constants
	//
	private static final Logger LOGGER = Logger.getLogger( CSSInternalFrameUI.class.getName() );

	/**
	 * Each frame gets its own UI instance, because the instance keeps the component it was created
	 * for.
	 */
	public static ComponentUI createUI( JComponent component ) {

		assert( component instanceof JInternalFrame );

		LOGGER.entering( CSSInternalFrameUI.class.getName(), "createUI" );

		return new CSSInternalFrameUI( component );

	}

	protected CSSInternalFrameUI( JComponent component ) 
	{
		super( ( JInternalFrame )component );

		component_ = component;
	}

	public void installUI( JComponent c ) 
	{
		assert( c == component_ );

		LOGGER.entering( CSSInternalFrameUI.class.getName(), "installUI" );

		super.installUI( c );

		// paint and getPreferredSize check for this border, so replacing it with another border
		// later turns off all CSS painting and sizing.
		c.setBorder( new CSSBorder() );
		c.setOpaque( false );

	}

	private final JComponent component_;

	public void paint( Graphics g , JComponent c )
	{
		Border border = c.getBorder();

		if ( border instanceof CSSBorder )
		{
			Graphics2D g2 = ( Graphics2D )g;

			Composite savedComposite = g2.getComposite();

			BackgroundInfo info = CSS.getInfo( c );

			// A new full-size ARGB image is made on each paint so transparent pixels survive and
			// the whole frame can be blended in one step.
			BufferedImage bi = new BufferedImage( c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_ARGB );

			Graphics2D big = bi.createGraphics();

			big.setClip( new Rectangle( c.getWidth(), c.getHeight() ) );

			( ( CSSBorder )border ).paintBorderAndBackground( c, big, 0, 0, c.getWidth(), c.getHeight() );

			// The composite is set on the screen graphics, so it applies only to the single
			// drawImage below: an opacity of 0.5 draws border, background and contents at half
			// strength together.
			g2.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, info.opacity ) );

			big.setFont( c.getFont() );

			// Sets the style foreground only when it differs from the current one, so the basic
			// painting below uses the CSS colour.
			if ( info.foreground != null && ! info.foreground.equals( c.getForeground() ) )
			{
				c.setForeground( info.foreground );
			}

			// Basic painting goes into the image rather than onto g, so the frame contents get the
			// same opacity as the background.
			super.paint( big, c );

			g2.drawImage( bi, 0, 0, null );

			g2.setComposite( savedComposite );
		}
		else
		{
			super.paint( g, c );
		}
	}

	public Dimension getPreferredSize( JComponent c ) 
	{
		assert( c == component_ );

		Dimension size = super.getPreferredSize( c );

		Border border = c.getBorder();

		if ( border instanceof CSSBorder )
		{
			Insets in = border.getBorderInsets( c );

			LOGGER.fine( "SIZE:" + size + "\tINSETS:" + in );

			BackgroundInfo info = CSS.getInfo( c );

			// With insets of 5 on each side and a style width of 200, the width becomes 210; a
			// zero or negative style value keeps the basic size.
			if ( info.size.width > 0 )
				size.width = in.left + in.right + info.size.width;

			if ( info.size.height > 0 )
				size.height = in.top + in.bottom + info.size.height;
		}

		return size;
	}


}
