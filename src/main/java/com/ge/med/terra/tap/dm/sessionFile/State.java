package com.ge.med.terra.tap.dm.sessionFile;

import com.ge.med.terra.tap.dm.peer.DMiImage;

/** Load states of file images, as kept by the image manager. */
public final class State {
  /** Pixels not in memory. */
  public static final int UNLOADED = 0;
  /** Pixels wanted soon: loaded when the manager has time. */
  public static final int PRELOAD = 1;
  /** Pixels needed now: a caller waits for them. */
  public static final int MUST_LOAD = 2;
  /** Pixels in memory. */
  public static final int LOADED = 3;
  /** Pixels no longer wanted: unloaded when the manager has time. */
  public static final int PREUNLOAD = 4;

  private State() {
  }

  /** Marks an image as needed now. */
  public static void setMustLoad(DMiImage img) {
    // Only sets the state; fileImageManager.startLoading must still be called to wake the loader.
    img.setState(MUST_LOAD);
  }
}
