/*
 * Renders each list value as a label tagged as an "a" element inside an "li" inside a "ul", so CSS
 * rules for that nesting style the cells. Constructing it registers the instance in UIManager as
 * the List.cellRenderer default. Each call reuses this one label and two placeholder parents,
 * resetting their client properties.
 */
package com.ge.med.iungo.laf;

import java.awt.Component;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;

public class CSSListCellRenderer extends JLabel implements ListCellRenderer 
{

	private static final Logger LOGGER = Logger.getLogger( CSSListCellRenderer.class.getName() );

	private JComponent ul_ = new JComponent() {};
	private JComponent li_ = new JComponent() {};

	public CSSListCellRenderer()
	{
		UIManager.put( "List.cellRenderer", this );

		setName( "List.cellRenderer" );

	}

	@Override
	public Component 
	getListCellRendererComponent( JList list, Object value, int index, boolean isSelected, boolean cellHasFocus ) 
	{	
		// A null value shows an empty cell.
		setText( value != null ? value.toString() : "" );

		putClientProperty( "css_element", "a" );

		putClientProperty( "css_parent", li_ );		
		// The item's class, not the label's, records selection: "active" for a selected row, empty
		// otherwise.
		li_.putClientProperty( "css_class", isSelected ? "active" : "" );
		li_.putClientProperty( "css_element", "li" );
		li_.putClientProperty( "css_parent", ul_ );
		ul_.putClientProperty( "css_element", "ul" );
        ul_.putClientProperty( "css_id", "stackedTabList" );
		ul_.putClientProperty( "css_class", "nav nav-list" );

		setFont( list.getFont().deriveFont( list.getFont().getSize2D() ) );

		return this;
	}

}
