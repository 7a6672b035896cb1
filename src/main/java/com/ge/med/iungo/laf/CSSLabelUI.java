/*
 * Styles labels from CSS through one UI instance shared by every label, created lazily. installUI
 * sets a CSSBorderResource and makes the label non-opaque. It also attaches a hidden companion
 * label, marked as a "before" pseudo element pointing back at the label. With a CSSBorder, paint
 * draws background and text into a pooled buffer and copies it out at the style opacity. Otherwise
 * paint only swaps in the style font when the current font is a UIResource. getPreferredSize
 * follows the same two paths and adds border insets to any positive style size.
 */
package com.ge.med.iungo.laf;

import com.ge.med.iungo.border.CSSBorder;
import com.ge.med.iungo.border.CSSBorderResource;
import com.ge.med.iungo.css.BackgroundInfo;
import com.ge.med.iungo.css.CSS;
import com.ge.med.iungo.graphics.Background;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.LookAndFeel;
import javax.swing.border.Border;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicLabelUI;

import sun.swing.SwingUtilities2;

public class CSSLabelUI extends BasicLabelUI 
{
	private static final Logger LOGGER = Logger.getLogger( CSSLabelUI.class.getName() );

	/**
	 * Shared by all labels, so the UI keeps no per-label state; per-label data lives in client
	 * properties on each label.
	 */
	private static ComponentUI ui_ = null;

	public static ComponentUI createUI( JComponent c ) 
	{
		assert( c instanceof JLabel );

		LOGGER.entering( CSSLabelUI.class.getName(), "createUI" );

		if ( ui_ == null )
		{
			synchronized( CSSLabelUI.class )
			{
				// The second check inside the lock stops two threads that both saw null from each
				// creating an instance.
				if ( ui_ == null )
				{
					ui_ = new CSSLabelUI();
				}
			}
		}

		return( ui_ );
	}

	public void installUI( JComponent c )
	{
		LOGGER.entering( CSSLabelUI.class.getName(), "installUI" );

		super.installUI( c );

		c.setBorder( new CSSBorderResource() );

		// installProperty changes opaque only if the application has not set it explicitly.
		LookAndFeel.installProperty( c, "opaque", Boolean.FALSE );  

		JComponent before = new JLabel()
		{
			// JLabel's constructor calls updateUI; the empty override keeps this UI off the
			// companion, so installing it cannot create a further companion without end.
			public void updateUI() {}
		};

		// The companion refers back to the label, and the label stores the companion under
		// css_pseudo_before, so each can be found from the other.
		before.putClientProperty( "css_relative", c );       
		before.putClientProperty( "css_pseudo", true );       
		before.putClientProperty( "css_before", true );       

		c.putClientProperty( "css_pseudo_before", before );    
	}

	public void paint( Graphics g, JComponent c )
	{	
		BackgroundInfo info = CSS.getInfo( c );

		Border border = c.getBorder();        

		if ( border instanceof CSSBorder )
		{
			Background.updateComponentProperties( c, info );

			// The buffer comes from Background's pool and must be returned with recycleBuffer once
			// it has been copied to the screen.
			BufferedImage bi = Background.getBuffer( c.getSize() );

			Graphics2D g2 = bi.createGraphics();                
			Background.paintBackgroundToBuffer( g2, c, info, ( CSSBorder )border );
			g2.setFont( c.getFont() );
			Background.addFontRenderingHints( g2, c );

			super.paint( g2, c );                

			Background.paintFromBuffer( g, bi, info.opacity );    
			Background.recycleBuffer( bi );
		}
		else
		{
			Font font = c.getFont();

			// Only a UIResource font is replaced, so a font the application set itself is kept;
			// the equals test avoids setting the same font again.
			if ( info.font != null && font instanceof UIResource && ! info.font.equals( font ) )
			{
				c.setFont( info.font );
			}

			Background.addFontRenderingHints( ( Graphics2D )g, c );

			super.paint( g, c );
		}    
	}

	public Dimension getPreferredSize( JComponent c )
	{
		BackgroundInfo info = CSS.getInfo( c );

		Border border = c.getBorder();
		Dimension     size;    

		if ( border instanceof CSSBorder )
		{
			Background.updateComponentProperties( c, info );

			size = super.getPreferredSize( c );        

			Insets in = border.getBorderInsets( c );

			if ( info.size.width > 0 )
				size.width = in.left + in.right + info.size.width;

			if ( info.size.height > 0 )
				size.height = in.top + in.bottom + info.size.height;
		}
		else
		{
			Font font = c.getFont();

			if ( info.font != null && font instanceof UIResource && ! info.font.equals( font ) )
			{
				c.setFont( info.font );
			}

			size = super.getPreferredSize( c );
		}

		return size;
	}

	protected void paintDisabledText( JLabel l, Graphics g, String s, int textX, int textY )
	{
		int mnemIndex = l.getDisplayedMnemonicIndex();

		Color fg = l.getForeground();

		// Halves the foreground's alpha, so an opaque colour with alpha 255 is drawn at 127.
		fg = new Color( fg.getRed(), fg.getGreen(), fg.getBlue(), fg.getAlpha() / 2 );

		g.setColor( fg );

		SwingUtilities2.drawStringUnderlineCharAt( l, g, s, mnemIndex, textX, textY );
	}

}
