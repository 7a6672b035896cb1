/*
 * Browses a DMSession as three linked tables. Choosing exams fills the series table from their
 * related "series" objects, and choosing series fills the image table from their "image" objects.
 * Each read runs on its own daemon thread and hands its result to the event thread. The Reader
 * stored as a client property on the target table marks the latest request, so results of older or
 * cancelled reads are dropped. Task monitors hear when each read begins, ends or fails.
 */
package com.ge.med.terra.tap.dmui;

import com.ge.med.idc.TaskMonitor;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMSession;
import com.ge.med.terra.tap.dmui.table.DmuTable;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Browses a DMSession in three tables: exams (with their patients), the series of the selected
 * exams and the images of the selected series. Reading runs on a background thread and is
 * reported to the task monitors.
 */
public class DmuBrowser extends JPanel {
  private static final long serialVersionUID = 1L;

  /** Exams. */
  public final DmuTable jtab1 = new DmuTable(
      new String[] {"Patient Name", "Patient ID", "Exam", "Date", "Description"},
      new int[][] {{0x0010, 0x0010}, {0x0010, 0x0020}, {0x0020, 0x0010}, {0x0008, 0x0020}, {0x0008, 0x1030}});
  /** Series of the selected exams. */
  public final DmuTable jtab2 = new DmuTable(
      new String[] {"Series", "Modality", "Description", "Images"},
      new int[][] {{0x0020, 0x0011}, {0x0008, 0x0060}, {0x0008, 0x103E}, {0x0020, 0x1002}});
  /** Images of the selected series. */
  public final DmuTable jtab3 = new DmuTable(
      new String[] {"Image", "Location", "Thickness"},
      new int[][] {{0x0020, 0x0013}, {0x0020, 0x1041}, {0x0018, 0x0050}});

  /**
   * Guarded by its own lock, since monitors may be added from any thread while reads report from
   * the event thread.
   */
  private final List<TaskMonitor> monitors = new ArrayList<TaskMonitor>();
  private DMSession session;

  public DmuBrowser() {
    setLayout(new BorderLayout());
    JSplitPane lower = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(jtab2), new JScrollPane(jtab3));
    lower.setResizeWeight(0.6);
    JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(jtab1), lower);
    split.setResizeWeight(0.5);
    add(split, BorderLayout.CENTER);
    jtab1.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        // Only the final event of a selection change starts a read, so dragging across rows does
        // not start one read per step.
        if (!e.getValueIsAdjusting()) {
          load(jtab1.getSelectedObjects(), "series", jtab2, jtab3);
        }
      }
    });
    jtab2.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        if (!e.getValueIsAdjusting()) {
          load(jtab2.getSelectedObjects(), "image", jtab3, null);
        }
      }
    });
  }

  public void addTaskMonitor(TaskMonitor m) {
    synchronized (monitors) {
      monitors.add(m);
    }
  }

  /**
   * Returns a copy, so callbacks run without holding the lock.
   */
  private List<TaskMonitor> monitors() {
    synchronized (monitors) {
      return new ArrayList<TaskMonitor>(monitors);
    }
  }

  /** Shows the exams of a session. */
  public void setDB(DMSession dms) {
    session = dms;
    // Clearing the Reader tokens first makes any read still running for the old session drop its
    // result instead of filling a table.
    jtab1.putClientProperty(Reader.class, null);
    jtab2.putClientProperty(Reader.class, null);
    jtab3.putClientProperty(Reader.class, null);
    jtab1.setObjects(null);
    jtab2.setObjects(null);
    jtab3.setObjects(null);
    if (dms != null) {
      read("Reading exams", new Reader() {
        public DMObject[] read() {
          return session.getRelated("study");
        }
      }, jtab1);
    }
  }

  /**
   * The selected objects of the deepest table with a selection: images, else series, else
   * exams.
   */
  public DMObject[] getSelection() {
    DMObject[] s = jtab3.getSelectedObjects();
    if (s.length == 0) {
      s = jtab2.getSelectedObjects();
    }
    if (s.length == 0) {
      s = jtab1.getSelectedObjects();
    }
    return s;
  }

  private interface Reader {
    DMObject[] read();
  }

  private void load(final DMObject[] parents, final String level, DmuTable target, DmuTable below) {
    // A new choice above invalidates the level two steps down; e.g. new exams clear the image
    // table and cancel its pending read, while the series table gets a fresh token in read.
    if (below != null) {
      below.putClientProperty(Reader.class, null);
      below.setObjects(null);
    }
    read("Reading " + level, new Reader() {
      public DMObject[] read() {
        List<DMObject> out = new ArrayList<DMObject>();
        // Children of all chosen parents are joined in parent order; with no parents the result is
        // an empty array, which empties the target.
        for (DMObject p : parents) {
          for (DMObject o : p.getRelated(level)) {
            out.add(o);
          }
        }
        return out.toArray(new DMObject[out.size()]);
      }
    }, target);
  }

  /** Reads on a background thread, then fills the table on the event thread. */
  private void read(final String task, final Reader reader, final DmuTable target) {
    for (TaskMonitor m : monitors()) {
      m.taskBegin(task, 1);
    }
    // Set before the thread starts, so the check on the event thread sees either this reader or a
    // newer one.
    target.putClientProperty(Reader.class, reader);
    Thread t = new Thread("DmuBrowser") {
      public void run() {
        try {
          final DMObject[] objs = reader.read();
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              // Only the latest request for this table may fill it. Monitors still hear taskDone
              // when the result is dropped.
              if (target.getClientProperty(Reader.class) == reader) {
                target.setObjects(objs);
              }
              for (TaskMonitor m : monitors()) {
                m.taskDone(task);
              }
            }
          });
        } catch (final RuntimeException ex) {
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              for (TaskMonitor m : monitors()) {
                m.taskFailed(task, String.valueOf(ex.getMessage()), ex);
              }
            }
          });
        }
      }
    };
    // Daemon, so a pending read does not keep the JVM alive.
    t.setDaemon(true);
    t.start();
  }
}
