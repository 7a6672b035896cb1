/*
 * Renders each cell as a transparent label that carries CSS client properties ("css_element",
 * "css_parent", "css_class", first and last child) and links it to row, body and table
 * placeholders, so anything that reads these properties sees a full table structure.
 */
package com.ge.med.iungo.laf;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Renders table cells as a "td" in an implicit table > tbody > tr chain so CSS table rules
 * apply; the row placeholder is "active" for a selected row.
 */
public class CSSTableCellRenderer extends JLabel implements TableCellRenderer {

	/**
	 * The placeholders are never added to a component tree, and one set serves every cell, so they
	 * always describe the cell rendered last.
	 */
	private JComponent table_ = new JComponent() {};
	private JComponent tbody_ = new JComponent() {};
	private JComponent tr_ = new JComponent() {};

	public CSSTableCellRenderer() {
		setOpaque(false);
	}

	public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean focus, final int row, final int column) {
		setText(value == null ? "" : value.toString());

		putClientProperty("css_element", "td");
		putClientProperty("css_parent", tr_);
		// A one-column table marks its only cell as both first and last child.
		putClientProperty("css_first-child", column == 0);
		putClientProperty("css_last-child", column == table.getColumnCount() - 1);

		tr_.putClientProperty("css_element", "tr");
		// An empty class rather than null when unselected, so the previous "active" is
		// overwritten.
		tr_.putClientProperty("css_class", isSelected ? "active" : "");
		tr_.putClientProperty("css_parent", tbody_);
		tbody_.putClientProperty("css_element", "tbody");
		tbody_.putClientProperty("css_parent", table_);
		table_.putClientProperty("css_element", "table");
		// Copies the JTable's own css_class, so classes set on the table reach the placeholder.
		table_.putClientProperty("css_class", table.getClientProperty("css_class"));

		setFont(table.getFont());
		return this;
	}

}
