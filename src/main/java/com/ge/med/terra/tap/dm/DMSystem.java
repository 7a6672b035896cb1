package com.ge.med.terra.tap.dm;

import javax.print.PrintService;

/**
 * The host system the viewer runs in: its name, local database session, print service and
 * browser order. An application provides a subclass, created by class name. Without a browser of
 * its own, the selection and the representative object are simply kept as set.
 */
public abstract class DMSystem {
  public abstract String getSystemName();

  /** The session of the local database, where saved images are installed. */
  public abstract DMSession getLocalDB();

  public abstract PrintService getPrintService();

  /** The object after (or, with previous true, before) current in the system's browser, or null. */
  public abstract DMObject getNextInBrowser(DMObject current, boolean previous);

  /**
   * Never null, because setSelection stores an empty array for null.
   */
  private DMObject[] selection = new DMObject[0];
  private DMObject representative;
  /**
   * Handles start at 1, so a granted handle is never -1.
   */
  private int nextSpaceHandle = 1;

  /** The objects selected in the system's browser (here: as last set). */
  public synchronized DMObject[] getSelection() {
    // Returns a copy, so callers cannot change the stored selection.
    return selection.clone();
  }

  /** Selects objects in the system's browser. */
  public synchronized void setSelection(DMObject[] selection) {
    // Copied, so later changes to the caller's array do not show here.
    this.selection = selection == null ? new DMObject[0] : selection.clone();
  }

  /** The object standing for what is displayed (e.g. the loaded series). */
  public synchronized DMObject getRepresentativeDMObjet() {
    return representative;
  }

  public synchronized void setRepresentativeDMObjet(DMObject dmo) {
    representative = dmo;
  }

  /** Sends a command to the system, e.g. "GET_IMAGE_TO_DISPLAY"; null when it has no answer. */
  public String send(String command) {
    // Subclasses that can answer commands override this.
    return null;
  }

  /** Reserves disk space for saving (size as the system counts it); returns a handle, or -1. */
  public synchronized int spaceReserve(int size) {
    // A size of zero is granted. Each call takes the next handle, e.g. 1, 2, 3.
    return size < 0 ? -1 : nextSpaceHandle++;
  }

  /** Releases space reserved with spaceReserve. */
  public void spaceRelease(int handle) {
  }
}
