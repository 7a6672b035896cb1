/*
 * Renders a JList as a grid of cells and marks a rectangular block anchored at the top-left corner
 * as selected. ListDataModel holds two sizes, the grid and the selected block. It keeps the block
 * inside the grid whenever either size is set, and notifies listeners after each change. The UI
 * reads both sizes from the list's model, so the list must use a ListDataModel, and flat indexes
 * map to cells in row-major order.
 */
package com.ge.med.cse.cvf.laf;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.ListUI;

public class RowColumnListUI extends ListUI {

	/**
	 * Factory method for the rendering component class
	 * 
	 * @param c The JComponent for which we are rendering
	 * @return A new component of this RowColumnListUI
	 */
	public static ComponentUI createUI(JComponent c)
	{
		return new RowColumnListUI();
	}

	/**
	 * Sizes the list at CELL_SIZE pixels per cell, ignoring insets, so a 4x3 grid asks for 80x60.
	 */
	public Dimension getPreferredSize(JComponent c)
	{
		Dimension dim =
			((ListDataModel)((JList)c).getModel()).getDimension();
		return new Dimension(CELL_SIZE * dim.width, CELL_SIZE * dim.height);
	}
	
	/**
	 * Collapses the index range to its larger end and returns that one cell's fixed CELL_SIZE
	 * square; with width 3, index 7 gives row 2, column 1, so the square starts at (20,40).
	 */
	public Rectangle getCellBounds(JList list, int index1, int index2)
	{
		ListDataModel model = (ListDataModel)list.getModel();
		Dimension shown = model.getDimension();
		Dimension s = list.getSize();
		Insets i = list.getInsets();

		// simplify to be both row & column for width
		index1 = Math.max(index1, index2);
		index2 = index1;

		int r = (int)Math.floor(index1 / shown.width);
		int c = (int)Math.floor(index1 % shown.width);

		return new Rectangle(Math.round(c * CELL_SIZE),
				     Math.round(r * CELL_SIZE),
				     CELL_SIZE,
				     CELL_SIZE);
	}

	public Point indexToLocation(JList list, int index)
	{
		return getCellBounds(list, index, index).getLocation();
	}
	
	/**
	 * Inverts row-major indexing using cells stretched to fill the list inside its insets: a
	 * 120x60 list with a 3x2 grid has 40x30 cells, so point (85,35) gives column 2, row 1, index
	 * 5.
	 */
	public int locationToIndex(JList list, Point location)
	{
		ListDataModel model = (ListDataModel)list.getModel();
		Dimension shown = model.getDimension();
		Dimension s = list.getSize();
		Insets i = list.getInsets();

		double[] cellSize = { (double) (s.width - (i.left + i.right)) / shown.width,
				      (double) (s.height - (i.top + i.bottom)) / shown.height };
		int c = (int)Math.floor((location.x - i.left) / cellSize[0]);
		int r = (int)Math.floor((location.y - i.top) / cellSize[1]);

		return (r * shown.width + c);
	}

	/**
	 * Uses the same stretched cell size as locationToIndex. Cells in the first actual.height rows
	 * and actual.width columns take the selection color and the rest take the base color. Each
	 * cell then gets a separator outline.
	 */
	public void paint(Graphics g, JComponent component)
	{
		super.paint(g, component);
		JList list = (JList)component;
		ListDataModel model = (ListDataModel)list.getModel();
		Dimension shown = model.getDimension();
		Dimension actual = model.getSelected();
		Dimension s = list.getSize();
		Insets i = list.getInsets();

		double[] cellSize = { (double) (s.width - (i.left + i.right)) / shown.width,
				      (double) (s.height - (i.top + i.bottom)) / shown.height };
		for (int r = 0; r < shown.height; r++)
			for (int c = 0; c < shown.width; c++)
			{
				// draw grid
				Color color = 
					(r < actual.height && c < actual.width)
					? LookAndFeelFactory.getColor("ListUI.selection.color", "P9")
					: LookAndFeelFactory.getColor("ListUI.color", "P2");
				if (color != null) g.setColor(color);
				g.fillRect((int) Math.round(c * cellSize[0]),
	                		  	(int) Math.round(r * cellSize[1]),
	                		  (int) Math.round((c + 1) * cellSize[0]),
	                		  (int) Math.round((r + 1) * cellSize[1]));

				g.setColor(LookAndFeelFactory.getColor("ListUI.cellSeparator.color", "P3"));
				g.drawRect((int) Math.round(c * cellSize[0]),
	                		  	(int) Math.round(r * cellSize[1]),
	                		  (int) Math.round((c + 1) * cellSize[0]),
	                		  (int) Math.round((r + 1) * cellSize[1]));
			}
	}

	/**
	 * Pixel side of one cell for preferred size and cell bounds; painting and hit-testing use the
	 * stretched size instead.
	 */
	static final int CELL_SIZE = 20;

	public static class ListDataModel implements ListModel
	{
		/**
		 * Copies the argument into both sizes, so the whole grid starts selected and later edits
		 * to the caller's Dimension have no effect.
		 */
		public ListDataModel(Dimension dimension)
		{
			selected_ = new Dimension(dimension.width, dimension.height);
			dimension_ = new Dimension(dimension.width, dimension.height);
		}

		public ListDataModel()
		{
			this (new Dimension(1, 1));
		}

		/**
		 * This start value and the one for dimension_ are replaced by the constructor body, which
		 * both constructors reach.
		 */
		protected Dimension selected_ = new Dimension(1, 1);
		public Dimension getSelected() { return selected_; }
		/**
		 * Grows the grid to contain the new block: a 2x2 grid with 3x1 selected becomes 3x2.
		 */
		public void setSelected(Dimension selected)
		{
			selected_ = new Dimension(selected.width, selected.height);
			if (selected_.width > dimension_.width || selected_.height > dimension_.height)
			{
				dimension_ 
					= new Dimension(Math.max(selected_.width, dimension_.width),
							Math.max(selected_.height, dimension_.height));
			}
			fireListDataChanged();
		}

		protected Dimension dimension_ = new Dimension(2, 2);
		public Dimension getDimension() { return dimension_; }
		/**
		 * Shrinks the selected block to fit the new grid: a 3x2 selection with a 2x4 grid becomes
		 * 2x2.
		 */
		public void setDimension(Dimension dimension)
		{
			dimension_ = new Dimension(dimension.width, dimension.height);
			if (selected_.width > dimension_.width || selected_.height > dimension_.height)
			{
				selected_ 
					= new Dimension(Math.min(selected_.width, dimension_.width),
							Math.min(selected_.height, dimension_.height));
			}
			fireListDataChanged();
		}
		
		

		protected List listeners_ = new ArrayList();

		/**
		 * Reports the whole range 0 to getSize()-1 as changed to each registered listener, in
		 * registration order.
		 */
		protected void fireListDataChanged()
		{
			ListDataEvent event = 
				new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, 0, getSize() - 1);
			for (Iterator i = listeners_.iterator(); i.hasNext(); )
				((ListDataListener)i.next()).contentsChanged(event);
		}

		public int getSize() { return dimension_.width * dimension_.height; }
		/**
		 * Returns the 1-based column and row of a row-major index; with width 3, index 7 gives
		 * (2,3).
		 */
		public Object getElementAt(int index)
		{
			return new Dimension(index % dimension_.width + 1,
							(index / dimension_.width) + 1);
		}

		public void addListDataListener(ListDataListener l)
		{
			listeners_.add(l);
		}

		public void removeListDataListener(ListDataListener l)
		{
			listeners_.remove(l);
		}

	}
}
