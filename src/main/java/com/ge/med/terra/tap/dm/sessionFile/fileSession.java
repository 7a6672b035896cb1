/*
 * Builds an in-memory patient, study, series and image tree from the DICOM files found at init or
 * installed later, and serves it as DMiObject entities. index reads six tags per file through one
 * shared parser and files it under keys of the form "level:id". Each entity reads its tag values
 * from one representative file, made into a composite only when first asked for. Queries walk the
 * tree and filter with DMQuery, while installs copy files into the folder, index them and notify
 * listeners.
 */
package com.ge.med.terra.tap.dm.sessionFile;

import com.ge.med.terra.tap.Tap;
import com.ge.med.terra.tap.dm.DMElement;
import com.ge.med.terra.tap.dm.DMEvent;
import com.ge.med.terra.tap.dm.DMEventListener;
import com.ge.med.terra.tap.dm.DMException;
import com.ge.med.terra.tap.dm.DMQuery;
import com.ge.med.terra.tap.dm.DMTag;
import com.ge.med.terra.tap.dm.DMTagValueInterface;
import com.ge.med.terra.tap.dm.pesi.PesiComposite;
import com.ge.med.terra.tap.dm.peer.DMiComposite;
import com.ge.med.terra.tap.dm.peer.DMiImage;
import com.ge.med.terra.tap.dm.peer.DMiJob;
import com.ge.med.terra.tap.dm.peer.DMiObject;
import com.ge.med.terra.tap.dm.peer.DMiObjectReceiver;
import com.ge.med.terra.tap.dm.peer.DMiSession;
import com.ge.med.terra.tap.util.SimpleUtilities;
import com.ge.med.terra.tap.util.dicom.dicomParser;
import com.ge.med.terra.tap.util.dicom.tagValue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.logging.Level;

/**
 * A session on plain DICOM files: a folder searched recursively (or one file), plus any files
 * named in the extra arguments. The files are sorted into patients (by name, ID and birth date),
 * studies, series and images by their UIDs. Installing copies files into the folder.
 */
public class fileSession implements DMiSession {
  /**
   * An entity's level is its index here, so 0 is patient and 3 is image, and byKey keys begin with
   * that number.
   */
  private static final String[] LEVELS = {"patient", "study", "series", "image"};

  /**
   * Null when init got no repository; installFiles then indexes files where they are instead of
   * copying them.
   */
  protected File rootDir;
  private final List<Entity> patients = new ArrayList<Entity>();
  /**
   * Keys are level plus id, e.g. "2:" and a series UID, so equal ids on different levels never
   * clash and indexing a known file again finds the existing entities.
   */
  private final Map<String, Entity> byKey = new LinkedHashMap<String, Entity>();
  private final List<DMEventListener> listeners = new ArrayList<DMEventListener>();
  /**
   * Shared by all indexing; index is synchronized, so only one file is set on it at a time.
   */
  private final dicomParser parser = new dicomParser();

  public fileSession() {
  }

  public void init(String rep, String[] args) {
    rootDir = rep == null ? null : new File(rep);
    if (rootDir != null) {
      for (File f : SimpleUtilities.getFilesRecursively(rootDir)) {
        index(f);
      }
    }
    if (args != null) {
      for (String a : args) {
        // Arguments containing '=' are skipped; every other one is read as a file or folder path.
        if (a != null && a.indexOf('=') < 0) {
          for (File f : SimpleUtilities.getFilesRecursively(new File(a))) {
            index(f);
          }
        }
      }
    }
  }

  /** The composite for a file of this session. */
  protected DMiComposite makeComposite(File f) {
    // Subclasses override this, as PesiSession does, to make their own composites.
    return new PesiComposite(f);
  }

  private static int levelIndex(String type) {
    if (type == null) {
      return -1;
    }
    // Matching ignores case and surrounding blanks and treats "exam" as "study", so " Exam " gives
    // 1; an unknown or null name gives -1, which callers treat as no match.
    String t = type.trim().toLowerCase(Locale.ENGLISH);
    if (t.equals("exam")) {
      t = "study";
    }
    for (int i = 0; i < LEVELS.length; i++) {
      if (LEVELS[i].equals(t)) {
        return i;
      }
    }
    return -1;
  }

  /** Adds a DICOM file to the hierarchy; other files are skipped. Returns whether it was added. */
  protected synchronized boolean index(File f) {
    // SOP Instance UID, patient name, patient ID, birth date, study UID and series UID, in that
    // order; the indexes below rely on it.
    tagValue[] keys = {new tagValue(0x0008, 0x0018), new tagValue(0x0010, 0x0010),
      new tagValue(0x0010, 0x0020), new tagValue(0x0010, 0x0030), new tagValue(0x0020, 0x000D),
      new tagValue(0x0020, 0x000E)};
    try {
      parser.setFile(f.getAbsolutePath());
      parser.fill(keys);
    } catch (Exception ex) {
      // Files the parser cannot read count as not DICOM.
      return false;
    } finally {
      parser.clearFile();
    }
    // Patient values may be missing, but without the SOP, study and series UIDs the file cannot be
    // placed.
    if (keys[0].value == null || keys[4].value == null || keys[5].value == null) {
      return false;
    }
    // Missing patient values become the text "null", so name A with ID 7 and no birth date gives
    // the patient id "A7null".
    String[] ids = {"" + keys[1].value + keys[2].value + keys[3].value, (String) keys[4].value,
      (String) keys[5].value, (String) keys[0].value};
    Entity parent = null;
    for (int level = 0; level < LEVELS.length; level++) {
      String key = level + ":" + ids[level];
      Entity e = byKey.get(key);
      if (e == null) {
        e = new Entity(level, ids[level], parent);
        byKey.put(key, e);
        if (parent == null) {
          patients.add(e);
        } else {
          parent.children.add(e);
        }
      }
      // Each entity keeps the first file filed under it as its representative; later files never
      // replace it.
      if (e.repFile == null) {
        e.repFile = f;
      }
      parent = e;
    }
    return true;
  }

  /** An information entity: patient, study, series or image. */
  private class Entity implements DMiObject, DMTagValueInterface {
    final int level;
    final String id;
    final Entity parent;
    final List<Entity> children = new ArrayList<Entity>();
    File repFile;
    /**
     * Made from repFile on first use and dropped again by ClearCache.
     */
    DMiComposite rep;

    Entity(int level, String id, Entity parent) {
      this.level = level;
      this.id = id;
      this.parent = parent;
    }

    DMiComposite rep() {
      if (rep == null) {
        rep = makeComposite(repFile);
      }
      return rep;
    }

    public String getID() {
      return id;
    }

    public String getType() {
      return LEVELS[level];
    }

    /**
     * Values come from the representative file, so a patient or study shows the tags of the first
     * image indexed for it.
     */
    public Object getValue(DMTag t) {
      return rep().getValue(t);
    }

    public void getValues(DMElement[] elements) {
      rep().getValues(elements);
    }

    public void setValues(DMElement[] elements) {
      throw new UnsupportedOperationException("Values of files are not changed");
    }

    public DMTag[] getTags() {
      return rep().getTags();
    }

    /**
     * Depth-first walk that stops at the first entity of level lvl; asking for a level above this
     * one finds nothing.
     */
    void collect(int lvl, List<Entity> out) {
      if (level == lvl) {
        out.add(this);
        return;
      }
      for (Entity c : children) {
        c.collect(lvl, out);
      }
    }

    public DMiComposite[] getComposites(DMQuery q) {
      List<Entity> imgs = new ArrayList<Entity>();
      collect(LEVELS.length - 1, imgs);
      List<DMiComposite> out = new ArrayList<DMiComposite>();
      for (Entity e : imgs) {
        // The query is checked against each image entity, not against this entity.
        if (q == null || q.valid(e)) {
          out.add(e.rep());
        }
      }
      return out.toArray(new DMiComposite[out.size()]);
    }

    public int getNumberOfComposites(DMQuery q) {
      // Builds the whole array just to count it.
      return getComposites(q).length;
    }

    public DMiObject[] getRelated(String ieType, DMQuery q) {
      return gather(cb -> getRelated(ieType, q, cb));
    }

    public void getRelated(String ieType, DMQuery q, DMiObjectReceiver cb) {
      int want = levelIndex(ieType);
      if (want < 0) {
        return;
      }
      // An ancestor or this entity itself is wanted: walk up the parent links and deliver at most
      // one entity, so the receiver's answer is not used.
      if (want <= level) {
        Entity e = this;
        while (e != null && e.level > want) {
          e = e.parent;
        }
        if (e != null && (q == null || q.valid(e))) {
          cb.gotOne(e);
        }
        return;
      }
      List<Entity> found = new ArrayList<Entity>();
      collect(want, found);
      for (Entity e : found) {
        // A receiver returning false stops delivery at once.
        if ((q == null || q.valid(e)) && !cb.gotOne(e)) {
          return;
        }
      }
    }

    public int getNumberOfRelated(String ieType, DMQuery q) {
      return getRelated(ieType, q).length;
    }

    public BufferedImage[] getPixelData(DMTag[] tags) {
      List<BufferedImage> out = new ArrayList<BufferedImage>();
      for (DMiComposite c : getComposites(null)) {
        for (BufferedImage b : c.getPixelData(tags)) {
          out.add(b);
        }
      }
      return out.toArray(new BufferedImage[out.size()]);
    }

    public DMiImage[] getImages(DMTag[] tags) {
      List<DMiImage> out = new ArrayList<DMiImage>();
      for (DMiComposite c : getComposites(null)) {
        DMiImage[] im = c.getImages(tags);
        // A composite's null image array is skipped rather than treated as an error.
        if (im != null) {
          for (DMiImage i : im) {
            out.add(i);
          }
        }
      }
      return out.toArray(new DMiImage[out.size()]);
    }

    public void delete() {
      throw new UnsupportedOperationException("Deleting is not supported");
    }

    /**
     * Locking and attaching have no effect here, and getLock always reports 0.
     */
    public void setLock(int lockType) {
    }

    public int getLock() {
      return 0;
    }

    public void attach() {
    }

    public void detach() {
    }

    public String toString() {
      return "[id=" + id + ", type=" + getType() + "]";
    }
  }

  public synchronized DMiComposite getComposite(String id) {
    // The id is taken as a file path; the composite is made new on each call and the file is not
    // added to the tree.
    File f = new File(id);
    if (f.isFile()) {
      return makeComposite(f);
    }
    return null;
  }

  public synchronized DMiComposite[] getComposites() {
    List<DMiComposite> out = new ArrayList<DMiComposite>();
    // Images come out patient by patient in the order they were first indexed.
    for (Entity p : patients) {
      for (DMiComposite c : p.getComposites(null)) {
        out.add(c);
      }
    }
    return out.toArray(new DMiComposite[out.size()]);
  }

  public int getNumberOfComposites() {
    return getComposites().length;
  }

  public DMiObject[] getChildren(DMQuery q) {
    return getRelated("patient", q);
  }

  public void getChildren(DMQuery q, DMiObjectReceiver cb) {
    getRelated("patient", q, cb);
  }

  /** The objects a getRelated call hands to its receiver, as an array. */
  private static DMiObject[] gather(Consumer<DMiObjectReceiver> call) {
    final List<DMiObject> out = new ArrayList<DMiObject>();
    // ArrayList.add returns true, so this receiver never stops delivery early.
    call.accept(o -> out.add(o));
    return out.toArray(new DMiObject[out.size()]);
  }

  public DMiObject[] getRelated(String ieType, DMQuery q) {
    return gather(cb -> getRelated(ieType, q, cb));
  }

  public void getRelated(String ieType, DMQuery q, DMiObjectReceiver cb) {
    int want = levelIndex(ieType);
    if (want < 0) {
      return;
    }
    List<Entity> found = new ArrayList<Entity>();
    // Only the walk holds the lock; delivery below runs without it, so a slow receiver does not
    // block index on other threads.
    synchronized (this) {
      for (Entity p : patients) {
        p.collect(want, found);
      }
    }
    for (Entity e : found) {
      if ((q == null || q.valid(e)) && !cb.gotOne(e)) {
        return;
      }
    }
  }

  public synchronized DMiObject getDMiObject(String ieType, String id) {
    int level = levelIndex(ieType);
    // An id that does not exist at that level, or an unknown level name, gives null.
    return level < 0 ? null : byKey.get(level + ":" + id);
  }

  public void save(DMiObject o, Hashtable prop) {
    // Each composite's stream is installed into this session; prop is not used.
    for (DMiComposite c : o.getComposites(null)) {
      save(c, prop);
    }
  }

  public void save(DMiObject[] o, Hashtable prop) {
    for (DMiObject x : o) {
      save(x, prop);
    }
  }

  public void save(DMiComposite o, Hashtable prop) {
    try {
      install(o.getInputStream());
    } catch (IOException ex) {
      // IOException is rethrown unchecked because save declares none.
      throw new DMException(ex);
    }
  }

  public void install(InputStream is) throws IOException {
    // The stream is first written to a temporary file; installFiles with destroy set then deletes
    // it once it is copied into the folder.
    File tmp = File.createTempFile("comp", ".dcm");
    OutputStream os = new FileOutputStream(tmp);
    try {
      byte[] b = new byte[32768];
      for (int n; (n = is.read(b)) > 0;) {
        os.write(b, 0, n);
      }
    } finally {
      os.close();
      // Both streams are closed even when reading fails, and the input stream is closed for the
      // caller.
      is.close();
    }
    installFiles(new File[] {tmp}, true);
  }

  /** Copies the files into the session folder (or, without one, uses them where they are). */
  public void installFiles(File[] files, boolean destroy) throws FileNotFoundException, IOException {
    for (File f : files) {
      File dest = f;
      // Without a folder the file is indexed where it is, and destroy has no effect.
      if (rootDir != null && rootDir.isDirectory()) {
        // A name from the nanosecond clock keeps repeated installs from overwriting one another.
        dest = new File(rootDir, "IM" + System.nanoTime() + ".dcm");
        copy(f, dest);
        if (destroy) {
          f.delete();
        }
      }
      if (index(dest)) {
        // Listeners hear of a file only after it was indexed, with event type 1 and its absolute
        // path.
        fire(new DMEvent(1, "", dest.getAbsolutePath()));
      } else {
        Tap.log.log(Level.WARNING, "Not a DICOM composite: " + f);
      }
    }
  }

  private static void copy(File from, File to) throws IOException {
    InputStream in = new FileInputStream(from);
    try {
      OutputStream out = new FileOutputStream(to);
      try {
        byte[] b = new byte[32768];
        for (int n; (n = in.read(b)) > 0;) {
          out.write(b, 0, n);
        }
      } finally {
        out.close();
      }
    } finally {
      in.close();
    }
  }

  private void fire(DMEvent e) {
    List<DMEventListener> l;
    synchronized (listeners) {
      // Listeners run on a copy outside the lock, so one may add or remove listeners while being
      // notified.
      l = new ArrayList<DMEventListener>(listeners);
    }
    for (DMEventListener x : l) {
      x.actionPerformed(e);
    }
  }

  public void addDMEventListener(int eventType, int freq, DMEventListener listener) {
    synchronized (listeners) {
      // Adding a listener twice makes it hear each event twice; remove takes away one copy.
      listeners.add(listener);
    }
  }

  public void removeDMEventListener(DMEventListener listener) {
    synchronized (listeners) {
      listeners.remove(listener);
    }
  }

  public String[] send(String command) {
    // Commands and jobs are not supported: send and asynSend give null and there are never any
    // jobs.
    return null;
  }

  public DMiJob asynSend(String command) {
    return null;
  }

  public DMiJob[] getJobs() {
    return new DMiJob[0];
  }

  public synchronized void ClearCache() {
    for (Entity e : byKey.values()) {
      // Entities stay; each makes a fresh composite from its repFile when next asked.
      e.rep = null;
    }
  }

  public synchronized void close() {
    // Only the tree is cleared; listeners and the folder remain, and entities handed out earlier
    // keep their links.
    patients.clear();
    byKey.clear();
  }
}
