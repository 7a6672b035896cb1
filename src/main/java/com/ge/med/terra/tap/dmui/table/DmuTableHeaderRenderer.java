package com.ge.med.terra.tap.dmui.table;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * Draws table column headers as buttons; the column the table is sorted by shows an arrow and
 * looks pushed. An application may restyle the buttons through a TableHeaderRendererConfig.
 */
public class DmuTableHeaderRenderer implements TableCellRenderer {

  /** Restyles a header button before it is drawn. */
  public interface TableHeaderRendererConfig {
    void configButton(JButton btn, boolean rightAligned, boolean sorted, boolean pushed);
  }

  /**
   * One button is reused for every header cell, so every property is set again on each call.
   */
  private final JButton button = new JButton();
  private TableHeaderRendererConfig config;
  private int sortedColumn = -1;
  private boolean ascending = true;
  private int pushedColumn = -1;

  public void setConfig(TableHeaderRendererConfig config) {
    this.config = config;
  }

  /** The model column the table is sorted by (-1 for none) and its direction. */
  public void setSorted(int modelColumn, boolean ascending) {
    this.sortedColumn = modelColumn;
    this.ascending = ascending;
  }

  /** The model column whose header is being pressed, or -1. */
  public void setPushed(int modelColumn) {
    this.pushedColumn = modelColumn;
  }

  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
      boolean hasFocus, int row, int column) {
    // Without a table, the view column is taken as the model column.
    int modelColumn = table == null ? column : table.convertColumnIndexToModel(column);
    boolean sorted = modelColumn == sortedColumn;
    boolean pushed = modelColumn == pushedColumn;
    // The DmuTable model reports Object for every column through AbstractTableModel, so its
    // headers stay left-aligned.
    boolean right = table != null && Number.class.isAssignableFrom(table.getModel().getColumnClass(modelColumn));
    String text = value == null ? "" : value.toString();
    button.setText(sorted ? text + (ascending ? " \u25b2" : " \u25bc") : text);
    button.setHorizontalAlignment(right ? SwingConstants.RIGHT : SwingConstants.LEFT);
    // Pressed and armed together draw the button pushed in.
    button.getModel().setPressed(pushed);
    button.getModel().setArmed(pushed);
    // The config runs last, so its settings override the ones above.
    if (config != null) {
      config.configButton(button, right, sorted, pushed);
    }
    return button;
  }
}
