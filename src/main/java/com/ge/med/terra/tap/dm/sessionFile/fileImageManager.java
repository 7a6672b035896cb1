package com.ge.med.terra.tap.dm.sessionFile;

import com.ge.med.terra.tap.Tap;
import com.ge.med.terra.tap.dm.peer.DMiImage;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;

/**
 * Loads and unloads the pixels of file images on one background thread. Images a caller waits
 * for (MUST_LOAD) come first; images asked to preload are loaded while not paused. Loaded images
 * are kept in least recently used order and the oldest are unloaded when they use more memory
 * than the property "tap.dm.ImageMemory" (megabytes, default 300) allows.
 */
public final class fileImageManager {
  private static fileImageManager instance;

  /**
   * Weak references, so images their callers have dropped can still be collected.
   */
  private final List<WeakReference<DMiImage>> images = new ArrayList<WeakReference<DMiImage>>();
  /**
   * Access-ordered: iteration starts at the least recently used image. Each value is that image's
   * size in bytes when it was loaded.
   */
  private final LinkedHashMap<DMiImage, Integer> loaded = new LinkedHashMap<DMiImage, Integer>(64, 0.75f, true);
  private long loadedBytes;
  private volatile boolean paused;
  private final Thread worker;

  private fileImageManager() {
    worker = new Thread("fileImageManager") {
      public void run() {
        work();
      }
    };
    // Daemon, so the loader never keeps the JVM alive.
    worker.setDaemon(true);
    worker.start();
  }

  public static synchronized fileImageManager getInstance() {
    // Made on first use; its worker thread starts with it.
    if (instance == null) {
      instance = new fileImageManager();
    }
    return instance;
  }

  private long memoryLimit() {
    try {
      // Read on each load, so a changed property takes effect. "300" gives 300*1024*1024 =
      // 314572800 bytes, and unparsable values fall back to that.
      return Long.parseLong(Tap.getProperty("tap.dm.ImageMemory", "300").trim()) * 1024L * 1024L;
    } catch (NumberFormatException ex) {
      return 300L * 1024L * 1024L;
    }
  }

  /** Registers a new image (unloaded). */
  public synchronized void addImage(DMiImage img) {
    img.setState(State.UNLOADED);
    images.add(new WeakReference<DMiImage>(img));
    // Every 1024 registrations, references to collected images are dropped, so the list stays
    // bounded even while the loader is idle.
    if (images.size() % 1024 == 0) {
      purge();
    }
  }

  private void purge() {
    for (Iterator<WeakReference<DMiImage>> it = images.iterator(); it.hasNext();) {
      if (it.next().get() == null) {
        it.remove();
      }
    }
  }

  /** While paused, preloading waits; images a caller waits for are still loaded. */
  public synchronized void setPause(boolean pause) {
    paused = pause;
    notifyAll();
  }

  public synchronized void setPreLoad(DMiImage img) {
    // An image that is already loaded or awaited keeps its state.
    if (img.getState() != State.LOADED && img.getState() != State.MUST_LOAD) {
      img.setState(State.PRELOAD);
      notifyAll();
    }
  }

  public synchronized void setPreUnload(DMiImage img) {
    // Only loaded images and pending preloads are marked; an image a caller waits for is never
    // marked for unloading.
    if (img.getState() == State.LOADED || img.getState() == State.PRELOAD) {
      img.setState(State.PREUNLOAD);
      notifyAll();
    }
  }

  /** Wakes the loader (after an image was marked MUST_LOAD). */
  public synchronized void startLoading() {
    notifyAll();
  }

  /** Notes a use of the image for the least recently used order. */
  public synchronized void access(DMiImage img) {
    img.setAccess(img.getAccess() + 1);
    if (loaded.containsKey(img)) {
      // A get on the access-ordered map moves the image to the newest end.
      loaded.get(img);
    }
  }

  /** Next job: an image to load, or null when there is nothing to do. */
  private synchronized DMiImage next() {
    DMiImage pre = null;
    for (Iterator<WeakReference<DMiImage>> it = images.iterator(); it.hasNext();) {
      DMiImage img = it.next().get();
      if (img == null) {
        it.remove();
        continue;
      }
      int st = img.getState();
      // MUST_LOAD wins at once, even ahead of pending unloads later in the list.
      if (st == State.MUST_LOAD) {
        return img;
      } else if (st == State.PREUNLOAD) {
        // Pending unloads are carried out during the scan while the manager's lock is held.
        unload(img);
      } else if (st == State.PRELOAD && pre == null && !paused) {
        pre = img;
      }
    }
    return pre;
  }

  private void unload(DMiImage img) {
    Integer size = loaded.remove(img);
    if (size != null) {
      loadedBytes -= size;
    }
    img.unloadImage();
    img.setState(State.UNLOADED);
  }

  private synchronized void loadedOne(DMiImage img) {
    int size = img.memorySize();
    Integer old = loaded.put(img, size);
    // Loading an image that is already listed replaces its old size rather than counting it twice.
    loadedBytes += size - (old == null ? 0 : old);
    img.setState(State.LOADED);
    long limit = memoryLimit();
    int keep = 8; // the newest few stay, so callers just woken still find their pixels
    // The 8 newest entries are never evicted: with 20 loaded, only the 12 oldest are candidates.
    int evictable = loaded.size() - keep;
    for (Iterator<java.util.Map.Entry<DMiImage, Integer>> it = loaded.entrySet().iterator();
        loadedBytes > limit && evictable > 0 && it.hasNext();) {
      java.util.Map.Entry<DMiImage, Integer> e = it.next();
      DMiImage oldest = e.getKey();
      evictable--;
      // The image just loaded and images a caller waits for are skipped, but they still use up a
      // candidate place.
      if (oldest == img || oldest.getState() == State.MUST_LOAD) {
        continue;
      }
      it.remove();
      loadedBytes -= e.getValue();
      oldest.unloadImage();
      oldest.setState(State.UNLOADED);
    }
  }

  private void work() {
    while (true) {
      DMiImage img;
      synchronized (this) {
        // Waits holding the lock; every state change above calls notifyAll to wake it.
        while ((img = next()) == null) {
          try {
            wait();
          } catch (InterruptedException ex) {
            // An interrupt ends the worker for good.
            return;
          }
        }
      }
      // Loading runs outside the lock, so callers can mark images in the meantime.
      try {
        img.loadImage();
      } catch (RuntimeException ex) {
        Tap.log.log(Level.WARNING, "Unable to load image", ex);
      }
      // Runs even after a failed load, so the image always leaves MUST_LOAD.
      loadedOne(img);
    }
  }
}
