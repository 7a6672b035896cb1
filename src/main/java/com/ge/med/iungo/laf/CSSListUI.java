/*
 * Draws a JList with CSS styling and per-row hover state. installUI replaces the basic renderer
 * pane with one that prepares the renderer before each cell is painted. The renderer gets a shared
 * CSSBorder and is tagged as a link under a placeholder list item. That item's class and hover
 * flags carry the row's selection and mouse state. A mouse adapter tracks the hovered row in
 * mouseCell_ and repaints the cells whose state changed. paint draws through a pooled buffer when
 * the list has a CSSBorder, and getPreferredSize adds border insets to any positive style size.
 */
package com.ge.med.iungo.laf;

import com.ge.med.iungo.border.CSSBorder;
import com.ge.med.iungo.css.BackgroundInfo;
import com.ge.med.iungo.css.CSS;
import com.ge.med.iungo.graphics.Background;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.logging.Logger;

import javax.swing.CellRendererPane;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.border.Border;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicListUI;

public class CSSListUI extends BasicListUI 
{

	//
	// Constants
	//
	private static final Logger LOGGER = Logger.getLogger( CSSListUI.class.getName() );

	//
	// Constructors
	//
	public static ComponentUI createUI( JComponent component ) {

		assert( component instanceof JList );

		LOGGER.entering( CSSListUI.class.getName(), "createUI" );

		return new CSSListUI( component );

	}

	protected CSSListUI( JComponent component ) 
	{
		component_ = component;
	}

	//
	// Instance Attributes
	//
	private final JComponent component_;

	/**
	 * Placeholders for the item and list ancestors of each cell; one pair serves all rows, so
	 * their properties are overwritten before every cell is painted.
	 */
	private JComponent ul_ = new JComponent() {};
	private JComponent li_ = new JComponent() {};

	private CSSBorder border_ = new CSSBorder();

	/**
	 * Row under the mouse, or -1 when none; paintComponent compares each painted row against it to
	 * set hover.
	 */
	private int mouseCell_ = -1;

	public void uninstallUI( JComponent c )
	{
		LOGGER.entering( CSSTableUI.class.getName(), "uninstallUI" );

		// Removing the listeners stops a list that no longer uses this UI from tracking hover.
		c.removeMouseListener( mouseAdapter_ );
		c.removeMouseMotionListener( mouseAdapter_ );

		super.uninstallUI( c );
	}

	public void installUI( JComponent component )
	{
		assert( component == component_ );

		LOGGER.entering( CSSListUI.class.getName(), "installUI" );

		super.installUI( component );

		// BasicListUI paints cells through the rendererPane field, so replacing the pane routes
		// every cell through the overrides below.
		component.remove( rendererPane );

		rendererPane = new CellRendererPane()
		{
			// CellRendererPane.paintComponent adds the renderer to the pane, which calls addImpl;
			// this flag makes addImpl skip its tagging then, so it does not overwrite the row
			// state just set.
			private boolean painting_ = false;

			public void addImpl( Component c, Object constraints, int index )
			{
				// Outside painting, the renderer still gets the same border, element and parent,
				// so styles looked up then match those used when painted.
				if ( ! painting_ )
				{
					if ( c instanceof JComponent )
					{
						JComponent jc = ( JComponent )c;

						jc.setOpaque( false );
						jc.setBorder( border_ );

						jc.putClientProperty( "css_element", "a" );

						jc.putClientProperty( "css_parent", li_ );

						int w = jc.getWidth();
						int h = jc.getHeight();

						// The row state is not known here, so plain state is assumed
						boolean selected = false;
						boolean rollover = false;

						li_.putClientProperty( "css_class", selected ? "active" : "" );
						li_.putClientProperty( "css_hover", rollover );

						jc.putClientProperty( "css_hover", rollover );

						String cacheKey = "?" + System.identityHashCode( jc ) + "|" + selected + "|" + rollover + "|" + w +  "x" + h + "|"  + System.identityHashCode( this );

						jc.putClientProperty( "css_cacheKey", cacheKey );
					}
				}

				super.addImpl( c, constraints, index );

			}

			@Override
			public void paintComponent( Graphics g, Component c, Container p, int x, int y, int w, int h, boolean shouldValidate )
			{
				if ( c instanceof JComponent )
				{
					JComponent jc = ( JComponent )c;

					jc.setOpaque( false );
					jc.setBorder( border_ );

					jc.putClientProperty( "css_element", "a" );		

					jc.putClientProperty( "css_parent", li_ );

					JList list = ( JList ) component_;

					// The row is found from the cell's top-left corner, so a cell painted at row
					// 3's position reads row 3's selection and hover.
					int row = list.locationToIndex( new Point( x, y ) );

					boolean selected = list.isSelectedIndex( row );
					boolean rollover = ( row == mouseCell_ );

					li_.putClientProperty( "css_class", selected ? "active" : "" );
					li_.putClientProperty( "css_hover", rollover );

					jc.putClientProperty( "css_hover", rollover );

					// Any change in renderer, selection, hover, size, colours or pane gives a
					// different key, so a cached result for one row state is not reused for
					// another.
					String cacheKey = "" + System.identityHashCode( jc ) + "|" + selected + "|" + rollover + "|" + w +  "x" + h + "|" + jc.getBackground() + jc.getForeground() + "|"  + System.identityHashCode( this ); 

					jc.putClientProperty( "css_cacheKey", cacheKey );
				}
				painting_ = true;
				super.paintComponent( g, c, p, x, y, w, h, shouldValidate );
				painting_ = false;
			}

		};

		component.add( rendererPane );

		component.addMouseListener( mouseAdapter_ );
		component.addMouseMotionListener( mouseAdapter_ );

		// The defaults apply only when the application has not already set an element or class.
		if ( component.getClientProperty( "css_element" ) == null )
		{
			component.putClientProperty( "css_element", "ul" );
		}
		if ( component.getClientProperty( "css_class" ) == null )
		{
			component.putClientProperty( "css_class", "nav-list" );
		}

		li_.putClientProperty( "css_element", "li" );
		li_.putClientProperty( "css_parent", ul_ );
		ul_.putClientProperty( "css_element", "ul" );
		ul_.putClientProperty( "css_id", "stackedTabList" );
		ul_.putClientProperty( "css_class", "nav nav-list" );
		// Links the list to the placeholder list, which the cell items use as their parent.
		component.putClientProperty( "css_listparent", ul_ );

		component.setOpaque( false );

	}

	private MouseAdapter mouseAdapter_ = new MouseAdapter() 
	{

		public void mouseMoved( MouseEvent me ) 
		{
			JList list = ( JList )component_;

			int mouseCell = locationToIndex( list, me.getPoint() );

			if ( mouseCell != mouseCell_ )
			{
				// Repaints the range between the old and new hovered rows; when one is -1 the
				// other is used for both ends. Moving from row 2 to row 5 repaints rows 2 through
				// 5, and moving from -1 to 4 repaints only row 4.
				Rectangle rect = getCellBounds( list, ( mouseCell != -1 ? mouseCell : mouseCell_ ), ( mouseCell_ != -1 ? mouseCell_ : mouseCell ) );

				mouseCell_ = mouseCell;

				if ( rect != null )
					component_.repaint( rect );
			}

		}

		public void mouseExited( MouseEvent me ) 
		{
			if ( mouseCell_ != -1) 
			{
				Rectangle rect = getCellBounds( ( JList )component_, mouseCell_, mouseCell_ );

				// The row is cleared after its bounds are taken, so its cell is repainted without
				// hover.
				mouseCell_ = - 1;

				if ( rect != null )
					component_.repaint( rect );
			}

		}

		public void mousePressed( MouseEvent me ) 
		{			
			// A press clears hover, so the pressed row is drawn in its plain or selected state.
			if ( mouseCell_ != -1) 
			{
				Rectangle rect = getCellBounds( ( JList )component_, mouseCell_, mouseCell_ );

				mouseCell_ = - 1;

				if ( rect != null )
					component_.repaint( rect );
			}
		}

	};

	public void paint( Graphics g , JComponent c )
	{
		assert( c == component_ );

		BackgroundInfo info = CSS.getInfo( c );

		// Style properties are applied on every paint, in both branches, before any basic painting
		// reads them.
		Background.updateComponentProperties( c, info );

		Border border = c.getBorder();

		if ( border instanceof CSSBorder )
		{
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
			super.paint( g, c );
		}
	}

	@Override
	public Dimension getPreferredSize( JComponent c )
	{
		assert( c == component_ );

		Dimension size;

		Border border = c.getBorder();

		if ( border instanceof CSSBorder )
		{
			BackgroundInfo info = CSS.getInfo( c );

			Background.updateComponentProperties( c, info );

			size = super.getPreferredSize( c );

			Insets in = border.getBorderInsets( c );

			// As with the other sizes, insets of 4 on each side and a style width of 150 give 158;
			// non-positive style values keep the basic size.
			if ( info.size.width > 0 )
				size.width = in.left + in.right + info.size.width;

			if ( info.size.height > 0 )
				size.height = in.top + in.bottom + info.size.height;
		}
		else
		{
			size = super.getPreferredSize( c );
		}
		return size;
	}
}
