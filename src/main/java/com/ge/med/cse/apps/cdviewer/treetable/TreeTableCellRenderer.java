/*
 * Renders cells of the phase tree table: column 0 holds one-character markers that are drawn as
 * tree graphics, and other columns render as plain text. "+" and "-" show the closed and open
 * sublist icons, "|" shows a mid-branch icon and "#" an end-branch icon, and the marker text
 * itself is cleared.
 */
package com.ge.med.cse.apps.cdviewer.treetable;

import java.awt.Color;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * The Cell Renderer for both the Tree and Child Table of the
 * Phase Tree
 *
 */
public class TreeTableCellRenderer extends DefaultTableCellRenderer {
	public static ImageIcon lastSubItemIcon = null;
	public static ImageIcon midSubItemIcon = null;
	public static Icon sublistClosedIcon = null;
	public static Icon sublistOpenIcon = null;
	
	/**
	 * A failed load is ignored without a message, leaving that icon and every later one null.
	 */
	static
	{
		try
		{
			lastSubItemIcon = new ImageIcon(TreeTableCellRenderer.class.getResource("icons/treeBranchEnd.gif"));
			midSubItemIcon = new ImageIcon(TreeTableCellRenderer.class.getResource("icons/treeBranchBtw.gif"));
			if(sublistClosedIcon == null)
				sublistClosedIcon = new ImageIcon(TreeTableCellRenderer.class.getResource("icons/subList-closed.gif"));
			if(sublistOpenIcon == null)
				sublistOpenIcon = new ImageIcon(TreeTableCellRenderer.class.getResource("icons/subList-open.gif"));
		}
		catch(Exception e)
		{
		}
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		if(column > 0)
		{
			// One component renders every cell, so an icon left from a column-0 cell must be
			// cleared before default rendering.
			setIcon(null);
			return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		}
		
		// A null marker returns the component exactly as the previous cell left it.
		if(value == null)
			return this;
		
		String text = (String)value;
        setText("");
        if(text.equals("+"))
        	setIcon(sublistClosedIcon);
        else if(text.equals("-"))
        	setIcon(sublistOpenIcon);
        else if(text.equals("|"))
        	setIcon(midSubItemIcon);
        else if(text.equals("#"))
            setIcon(lastSubItemIcon);
        else
          	setIcon(null);
        
        // Column 0 skips the superclass call, so colors are set here; a selected cell changes only
        // its background and keeps the previous foreground.
        if(isSelected)
        {
            setBackground(table.getSelectionBackground());
        }
        else
        {
            Color foreground = table.getForeground();
            Color background = table.getBackground();

            if((row%2)==0){
                setForeground(foreground);
                setBackground(background);
            }
            else{
                if(foreground != null)
                    setForeground(foreground);
                if(background != null)
                    setBackground(background);
            }
        }
        return this;
	}
}
