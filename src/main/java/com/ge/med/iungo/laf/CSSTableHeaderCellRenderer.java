/*
 * Renders header cells with the table cell renderer, but tags itself as a th under a placeholder
 * table > thead > tr chain, marking the first and last columns. It also copies the real table's
 * css_class onto the table placeholder, so header styles follow class rules on the table.
 */
package com.ge.med.iungo.laf;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JTable;

public class CSSTableHeaderCellRenderer extends CSSTableCellRenderer {
    
	private JComponent table_ = new JComponent() {};
	private JComponent thead_ = new JComponent() {};
	private JComponent tr_ = new JComponent() {};

	public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean focus, final int row, final int column) {
        // A null value shows an empty cell.
        setText(value != null ? value.toString() : "");
        
        prepareComponent(row, column, table);
        
        return this;
    }
	
	/**
	 * One renderer serves every column, so the tags are rewritten on each call; tr and thead are
	 * always marked first-child because a header has a single row.
	 */
	private void prepareComponent(final int row, final int column, final JTable table) {
		putClientProperty("css_element", "th");
		putClientProperty("css_parent", tr_);
		putClientProperty("css_first-child", column == 0);
		putClientProperty("css_last-child", column == table.getColumnCount() - 1);

        tr_.putClientProperty("css_element", "tr");
        tr_.putClientProperty("css_parent", thead_);
        tr_.putClientProperty("css_first-child", Boolean.TRUE);
        
        thead_.putClientProperty("css_element", "thead");
        thead_.putClientProperty("css_parent", table_);
        thead_.putClientProperty("css_first-child", Boolean.TRUE);
        
        table_.putClientProperty("css_class", table.getClientProperty("css_class"));
	}
	
}
