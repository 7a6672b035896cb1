/*
 * Shows DMObjects as table rows, with one column per {group, element} tag. setObjects reads each
 * tag value once into a values list kept parallel to rows. The model serves cells from those
 * cached values, and sortBy reorders both lists together. Header clicks sort by that column, and
 * the header renderer is told which column is sorted and which is pressed so it can draw them.
 */
package com.ge.med.terra.tap.dmui.table;

import com.ge.med.terra.tap.dm.DMObject;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

/**
 * A table of DMObjects, one row each, with one column per tag. Clicking a header sorts by that
 * column (again to reverse); headers are drawn by a DmuTableHeaderRenderer.
 */
public class DmuTable extends JTable {
  private static final long serialVersionUID = 1L;

  private final String[] names;
  private final int[][] tags;
  private final List<DMObject> rows = new ArrayList<DMObject>();
  private final List<Object[]> values = new ArrayList<Object[]>();
  private final DmuTableHeaderRenderer headerRenderer = new DmuTableHeaderRenderer();
  /**
   * -1 until a sort is chosen; once set, every setObjects sorts again by it.
   */
  private int sortColumn = -1;
  private boolean ascending = true;

  private final AbstractTableModel model = new AbstractTableModel() {
    private static final long serialVersionUID = 1L;

    public int getRowCount() {
      return rows.size();
    }

    public int getColumnCount() {
      return names.length;
    }

    public String getColumnName(int c) {
      return names[c];
    }

    public Object getValueAt(int r, int c) {
      return values.get(r)[c];
    }
  };

  /** A table showing the tags (each {group, element}) under the given column names. */
  public DmuTable(String[] names, int[][] tags) {
    this.names = names.clone();
    this.tags = tags.clone();
    setModel(model);
    setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    getTableHeader().setDefaultRenderer(headerRenderer);
    getTableHeader().addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent e) {
        // Pressing only marks the header as pushed; sorting waits for the release.
        headerRenderer.setPushed(convertColumnIndexToModel(getTableHeader().columnAtPoint(e.getPoint())));
        getTableHeader().repaint();
      }

      public void mouseReleased(MouseEvent e) {
        headerRenderer.setPushed(-1);
        int c = convertColumnIndexToModel(getTableHeader().columnAtPoint(e.getPoint()));
        if (c >= 0) {
          // A release on the sorted column flips the direction; a release on any other column
          // starts ascending. columnAtPoint gives -1 outside any column, and the check skips that
          // case.
          sortBy(c, c == sortColumn ? !ascending : true);
        }
      }
    });
  }

  /** Lets the application restyle the header buttons. */
  public void setTableHeaderModifier(DmuTableHeaderRenderer.TableHeaderRendererConfig cfg) {
    headerRenderer.setConfig(cfg);
    getTableHeader().repaint();
  }

  /** Replaces the rows (read on the calling thread; call from the event thread). */
  public void setObjects(DMObject[] objs) {
    // Selection is cleared first, since its row indexes would point at the old rows.
    clearSelection();
    rows.clear();
    values.clear();
    if (objs != null) {
      for (DMObject o : objs) {
        Object[] v = new Object[tags.length];
        for (int i = 0; i < tags.length; i++) {
          Object x = o.getValue(tags[i][0], tags[i][1]);
          // Missing values become empty strings, so the model and compareValues never see null.
          v[i] = x == null ? "" : x;
        }
        rows.add(o);
        values.add(v);
      }
    }
    if (sortColumn >= 0) {
      sortBy(sortColumn, ascending);
    } else {
      model.fireTableDataChanged();
    }
  }

  /** The objects of the selected rows. */
  public DMObject[] getSelectedObjects() {
    int[] sel = getSelectedRows();
    DMObject[] out = new DMObject[sel.length];
    for (int i = 0; i < sel.length; i++) {
      out[i] = rows.get(convertRowIndexToModel(sel[i]));
    }
    return out;
  }

  private void sortBy(final int column, boolean asc) {
    sortColumn = column;
    ascending = asc;
    List<Integer> order = new ArrayList<Integer>();
    for (int i = 0; i < rows.size(); i++) {
      order.add(i);
    }
    // The comparator reads this snapshot by original index, because values is rebuilt below while
    // order still refers to the old positions.
    final List<Object[]> v = new ArrayList<Object[]>(values);
    Comparator<Integer> cmp = new Comparator<Integer>() {
      public int compare(Integer a, Integer b) {
        return compareValues(v.get(a)[column], v.get(b)[column]);
      }
    };
    // Collections.sort is stable, so rows with equal values keep their prior order; descending
    // reverses the comparator, not the finished list.
    Collections.sort(order, asc ? cmp : Collections.reverseOrder(cmp));
    List<DMObject> r = new ArrayList<DMObject>(rows);
    rows.clear();
    values.clear();
    for (int i : order) {
      rows.add(r.get(i));
      values.add(v.get(i));
    }
    headerRenderer.setSorted(column, asc);
    model.fireTableDataChanged();
    getTableHeader().repaint();
  }

  /** Blanks first, then numbers compared as numbers, then everything else compared as text. */
  private static int compareValues(Object a, Object b) {
    String sa = a.toString().trim();
    String sb = b.toString().trim();
    // Example ascending: "", "10", "9", "abc" sort as "", "9", "10", "abc", since the blank parses
    // as negative infinity and numbers come before text.
    Double da = parseNumber(sa);
    Double db = parseNumber(sb);
    if (da != null && db != null) {
      return Double.compare(da.doubleValue(), db.doubleValue());
    }
    if (da != null || db != null) {
      return da != null ? -1 : 1;
    }
    return sa.compareToIgnoreCase(sb);
  }

  private static Double parseNumber(String s) {
    try {
      return s.isEmpty() ? Double.NEGATIVE_INFINITY : Double.valueOf(s);
    } catch (NumberFormatException ex) {
      return null;
    }
  }
}
