/*
 * Wraps a DMiSession peer that does the real work. The peer is chosen by a type string looked up
 * in a static registry of factories, and a type that is not registered is taken as a class name.
 * LocalSessionFactory falls back to a null session when loading fails. The constructors that take
 * type, rep and args record them as properties, then create the peer and call its init.
 * getSession(String[]) caches one DMSession per distinct argument list, and close removes that
 * entry. Query, save, event, install and job calls are forwarded to the peer, and returned objects
 * are wrapped as DMObject or DMComposite tied to this session.
 */
package com.ge.med.terra.tap.dm;

import com.ge.med.idc.XjLoader;
import com.ge.med.terra.tap.Tap;
import com.ge.med.terra.tap.dm.peer.DMiComposite;
import com.ge.med.terra.tap.dm.peer.DMiJob;
import com.ge.med.terra.tap.dm.peer.DMiObject;
import com.ge.med.terra.tap.dm.peer.DMiObjectReceiver;
import com.ge.med.terra.tap.dm.peer.DMiSession;
import com.ge.med.terra.tap.dm.peer.DMiSessionFactory;
import com.ge.med.terra.tap.dm.ram.RAMSessionFactory;
import com.ge.med.terra.tap.dm.sessionNull.nullSession;
import com.ge.med.terra.tap.util.SimpleUtilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;

/** A session on a data source. The actual work is delegated to a
    DMiSession peer chosen by session type.
    DMComposites and DMObjects are retrieved through it.
 */
public class DMSession {
  static {
    // Static initializers run in textual order, so this runs once at class load, before the
    // registry below is filled.
    XjLoader.initialize();
  }
  /**
   * Set by every constructor; each public instance operation forwards to it.
   */
  DMiSession peer;


  /**
   * Taken from Tap's log level at class load. The static block below can also turn it on from the
   * TAP_TRACE_FLAG system property, and every trace call in this class checks it before logging.
   */
  public static boolean TAP_TRACE_FLAG = Tap.logLevel == Tap.LEVEL_FINEST;

/* ------------------ FACTORY METHODS --------------------------------------*/
  private static HashMap<String, DMiSessionFactory> sessFactories = new HashMap<String, DMiSessionFactory>(13);

  // built-in session types
  static {
    // These entries hold only class names, and the class is loaded each time a session of that
    // type is created. A type whose class is absent is therefore found only at that point, and it
    // gets a null session. "archive" and "dicomdir" share one class.
    insertSession("default", new LocalSessionFactory("com.ge.med.terra.tap.dm.sessionNull.nullSession"));
    insertSession("file", new LocalSessionFactory("com.ge.med.terra.tap.dm.sessionFile.fileSession"));
    insertSession("terra", new LocalSessionFactory("com.ge.med.xjplugins.tap.dm.terra.terraSession"));
    insertSession("archive", new LocalSessionFactory("com.ge.med.terra.tap.dm.dicomdir.DicomdirSession"));
    insertSession("dicomdir", new LocalSessionFactory("com.ge.med.terra.tap.dm.dicomdir.DicomdirSession"));
    insertSession("remote", new LocalSessionFactory("com.ge.med.terra.tap.dm.rm.RmSession"));
    insertSession("network", new LocalSessionFactory("com.ge.med.terra.tap.dm.network.networkSession"));
    insertSession("dicomnetwork", new LocalSessionFactory("com.ge.med.terra.tap.dm.dicomnetwork.NetworkSession"));
    insertSession("aw", new LocalSessionFactory("com.ge.med.terra.tap.dm.aw.AWSession"));
    insertSession("pesi", new LocalSessionFactory("com.ge.med.terra.tap.dm.pesi.PesiSession"));
    insertSession("umai", new LocalSessionFactory("com.ge.med.xjplugins.tap.dm.umai.UMAISession"));
    insertSession("sql", new LocalSessionFactory("com.ge.med.terra.tap.dm.sql.SqlSession"));
    insertSession("list", new LocalSessionFactory("com.ge.med.terra.tap.dm.list.ListSession"));
    insertSession("hyper", new LocalSessionFactory("com.ge.med.terra.tap.dm.hyperpesi.HyperPesiSession"));
    insertSession("ram", new RAMSessionFactory());
    try {
      // System.getProperty can throw SecurityException; any exception leaves the flag as it was.
      if (System.getProperty("TAP_TRACE_FLAG", "false").equals("true")) {
        TAP_TRACE_FLAG = true;
      }
    } catch (Exception ex) {}
  }

  /** insert a single new type of session to the list pointing to a class
     * You can access any new type of session this way
   * @param type  e.g. file, pesi, dicomdir
   */
  public static void insertSession(String type, String className) {
    // Registering an existing type replaces its factory.
    sessFactories.put(type, new LocalSessionFactory(className));
  }

  /** insert a single new type of session factory
   */
  public static void insertSession(String type, DMiSessionFactory sessFactory) {
    sessFactories.put(type, sessFactory);
  }

  /**
   * An unregistered type is treated as a fully qualified class name and loaded directly. Each call
   * creates a new peer.
   */
  private static DMiSession getSession(String type) {
    DMiSessionFactory sessFactory = sessFactories.get(type);
    if (sessFactory == null) {
      String classname = type;
      sessFactory = new LocalSessionFactory(classname);
    }
    return sessFactory.createSession();
  }
  //---------------------------------

  private static HashMap<List<String>, DMSession> factorymap = new HashMap<List<String>, DMSession>();
  /**
   * Arrays.asList compares element by element, so two arrays holding the same strings, e.g.
   * {"file", "/data"}, return the same DMSession. Only the first such call runs the String[]
   * constructor.
   */
  public static DMSession getSession(String[] args) {
    List<String> l = Arrays.asList(args);
    if (!factorymap.containsKey(l)) {
      factorymap.put(l, new DMSession(args));
    }
    return factorymap.get(l);
  }
  /**
   * Matches by identity and removes only the first key mapped to dms. A session that is not cached
   * is ignored.
   */
  public static void removeSession(DMSession dms) {
    if (!factorymap.containsValue(dms)) {
      return;
    }
    List<String> theKey = null;
    Iterator<List<String>> iter = factorymap.keySet().iterator();
    while (iter.hasNext()) {
      List<String> key = iter.next();
      DMSession d = factorymap.get(key);
      if (d == dms) {
        theKey = key;
        break;
      }
    }
    if (theKey != null) {
      factorymap.remove(theKey);
    }
  }
  /**
   * Like the overload above, but it finds the entry whose wrapped peer is dms.
   */
  public static void removeSession(DMiSession dms) {
    List<String> theKey = null;
    Iterator<List<String>> iter = factorymap.keySet().iterator();
    while (iter.hasNext()) {
      List<String> key = iter.next();
      DMSession d = factorymap.get(key);
      if (d.peer == dms) {
        theKey = key;
        break;
      }
    }
    if (theKey != null) {
      factorymap.remove(theKey);
    }
  }

/* ------------------ DM SESSION -------------------------------------------*/
  public DMSession() {
    // Uses the "default" factory. Unlike setup, it records no properties and does not call init.
    peer = getSession("default");
  }

  /**
   * The given peer is used as is, with no init call, no properties and no caching.
   */
  public DMSession(DMiSession peer) {
    this.peer = peer;
  }

  /**
   * Config layout is [type, rep, args...], so {"file", "/data", "a", "b"} gives type "file", rep
   * "/data" and args {"a", "b"}. Missing entries stay null.
   */
  public DMSession(String[] config) {
    String type = null;
    String rep = null;
    String[] args = null;
    if (config.length > 0) {
      type = config[0];
    }
    if (config.length > 1) {
      rep = config[1];
    }
    if (config.length > 2) {
      args = new String[config.length - 2];
      for (int i = 2; i < config.length; i++) {
        args[i - 2] = config[i];
      }
    }
    setup(type, rep, args);
  }

  public DMSession(String type, String rep, String[] args) {
    setup(type, rep, args);
  }

  /**
   * name is put first in args, so name "n" with args {"x"} gives {"n", "x"}. When name is null,
   * nargs stays null and args are not passed to setup.
   */
  public DMSession(String type, String rep, String name, String[] args) {
    String[] nargs = null;
    if (name != null) {

      if (args == null) {
        nargs = new String[]{name};
      } else {
        nargs = new String[1 + args.length];
        nargs[0] = name;
        System.arraycopy(args, 0, nargs, 1, args.length);
      }
    }
    setup(type, rep, nargs);
  }

  /**
   * Properties are stored before the peer is created so that getSessionArgs can rebuild the
   * configuration later.
   */
  private void setup(String type, String rep, String[] args) {
    // Hashtable throws NullPointerException on null values, so only the non-null parts are stored.
    if (type != null) {
      setProperty(DMUtils.PROPERTY_SESSION_TYPE, type);
    }
    if (rep != null) {
      setProperty(DMUtils.PROPERTY_SESSION_REP, rep);
    }

    if (args != null) {
      setProperty(DMUtils.PROPERTY_SESSION_ARGS, args);
    }

    peer = getSession(type);
    peer.init(rep, args);
  }

/* ------------------ GETTERS (COMPOSITES) ---------------------------------*/
  public DMComposite[] getComposites() {
    // Each peer composite is wrapped with a back reference to this session.
    DMiComposite[] ci = peer.getComposites();
    DMComposite[] c = new DMComposite[ci.length];
    for (int i = 0; i < c.length; i++) {
      c[i] = new DMComposite(ci[i], this);
    }
    return c;
  }

  public DMComposite getComposite(String id) {
    DMiComposite ci = peer.getComposite(id);
    // An unknown id yields null rather than a wrapper.
    if (ci == null) {
      return null;
    }
    return new DMComposite(ci, this);
  }

  public int getNumberOfComposites() {
    return peer.getNumberOfComposites();
  }

/* ----------------- GETTERS (CHILDREN) ------------------------------------*/
  /** Retrieve child objects.
   */
  public DMObject[] getChildren() {
    // Passes a null query on to the peer.
    return getChildren(null);
  }

  public DMObject[] getChildren(DMQuery q) {
    if (TAP_TRACE_FLAG) {
      Tap.log.fine("getChildren(" + q + ")");
    }
    DMiObject[] oi = peer.getChildren(q);
    DMObject[] o = new DMObject[oi.length];
    for (int i = 0; i < o.length; i++) {
      o[i] = new DMObject(oi[i], this);
    }
    return o;
  }

  /** Retrieve child objects, passing each one to the receiver.
   */
  public void getChildren(DMQuery q, final DMObjectReceiver cb) {
    if (TAP_TRACE_FLAG) {
      Tap.log.fine("getChildren(" + q + ",cb)");
    }
    // Captured for the anonymous receiver, where this would refer to the receiver itself.
    final DMSession session = this;
    peer.getChildren(q, new DMiObjectReceiver() {
      public boolean gotOne(DMiObject o) {
        // Each object is wrapped as it arrives, and the receiver's boolean is handed back to the
        // peer unchanged.
        return cb.gotOne(new DMObject(o, session));
      }
    });
  }
/* ----------------- GETTERS (RELATED) ------------------------------------*/
  /** allow one or more objects of the given IE type to be returned.
   */
  public DMObject[] getRelated(String ieType) {
    return getRelated(ieType, null);
  }

  /** allow one or more objects of the given IE type matching the query
     * to be returned.
   */
  public DMObject[] getRelated(String ieType, DMQuery q) {
    if (TAP_TRACE_FLAG) {
      Tap.log.fine("getRelated(" + ieType + "," + q + ")");
    }
    DMiObject[] oi = peer.getRelated(ieType, q);
    DMObject[] o = new DMObject[oi.length];
    for (int i = 0; i < o.length; i++) {
      o[i] = new DMObject(oi[i], this);
    }
    return o;
  }

  public void getRelated(String ieType, DMQuery q, final DMObjectReceiver cb) {
    if (TAP_TRACE_FLAG) {
      Tap.log.fine("getRelated(" + ieType + "," + q + ",cb)");
    }
    final DMSession session = this;
    // Streams related objects and wraps each one the same way as getChildren does.
    peer.getRelated(ieType, q, new DMiObjectReceiver() {
      public boolean gotOne(DMiObject o) {
        return cb.gotOne(new DMObject(o, session));
      }
    });
  }

/* ------------------ SETTERS ----------------------------------------------*/
  public void save(DMObject dmo) {
    if (TAP_TRACE_FLAG) {
      Tap.log.fine("save(dmo)");
    }
    // Metadata for the peer: "To" is this session, "From" is the session the object came from, and
    // "Date" is the time of the call.
    Hashtable prop = new Hashtable();
    prop.put("To",this);
    prop.put("From",dmo.getSession());
    prop.put("Date",new Date());
    prop.put("Object",dmo);
    peer.save(dmo.peer, prop);
  }

  public void save(DMObject[] dmo) {
    if (TAP_TRACE_FLAG) {
      Tap.log.fine("save([]dmo)");
    }
    Hashtable prop = new Hashtable();
    prop.put("To",this);
    // The first object's session is used as the source for the whole batch, and an empty array
    // makes this throw ArrayIndexOutOfBoundsException.
    prop.put("From",dmo[0].getSession());
    prop.put("Date",new Date());
    prop.put("Object",dmo);
    // The peer receives the unwrapped DMiObjects, while "Object" keeps the wrapped array.
    DMiObject[] obj = new DMiObject[dmo.length];
    for (int i=0;i<dmo.length;i++) {
      obj[i] = dmo[i].getPeer();
    }
    peer.save(obj, prop);
  }

  public void save(DMComposite dmc) {
    if (TAP_TRACE_FLAG) {
      Tap.log.fine("save(DMComposite dmc)");
    }
    Hashtable prop = new Hashtable();
    prop.put("To",this);
    prop.put("From",dmc.getSession());
    prop.put("Date",new Date());
    // Stored under "Composite" rather than "Object".
    prop.put("Composite",dmc);
    peer.save(dmc.peer, prop);
  }
/* ------------------ DM IE EVENT LISTENERS --------------------------------*/
/** Receive DICOM (or other UnSolicited) Events */
  public void addDMEventListener(int eventType, DMEventListener listener) {
    // Registers with a freq of 0.
    addDMEventListener(eventType, 0, listener);
  }

  public void addDMEventListener(int eventType, int freq, DMEventListener listener) {
    if (TAP_TRACE_FLAG) {
      Tap.log.fine("addDMEventListener(" + eventType + "," + freq + ",listener)");
    }
    peer.addDMEventListener(eventType, freq, listener);
  }

  public void removeDMEventListener(DMEventListener listener) {
    if (TAP_TRACE_FLAG) {
      Tap.log.fine("removeDMEventListener(listener)");
    }
    peer.removeDMEventListener(listener);
  }

  public DMiSession getPeer() {
    return peer;
  }
/* ----------------------------- PERSISTENCE --------------------------------*/

  public void ClearCache() {
    peer.ClearCache();
  }

  public void install(InputStream is) throws IOException {
    peer.install(is);
  }

  public void installFiles(File[] files) throws FileNotFoundException, IOException {
    // Delegates with destroy set to false.
    installFiles(files, false);
  }

  public void installFiles(File[] files, boolean destroy) throws FileNotFoundException, IOException {
    if (TAP_TRACE_FLAG) {
      // Logs the first file and the count, e.g. "installFiles([a.dcm...3],false".
      Tap.log.fine("installFiles([" + (files.length > 0 ? files[0] + "..." + files.length : "") + "]," + destroy);
    }
    // A directory adds each file found under it.
    Vector vect = new Vector();
    for (int i = 0; i < files.length; i++) {
      if (files[i].isDirectory()) {
        vect.addAll(Arrays.asList(SimpleUtilities.getFilesRecursively(files[i])));
      } else {
        vect.add(files[i]);
      }
    }
    // The peer takes an array, so the collected files are copied out in the order they were found.
    File[] actualFiles = new File[vect.size()];
    for (int i = 0; i < actualFiles.length; i++) {
      actualFiles[i] = (File) vect.get(i);
    }

    peer.installFiles(actualFiles, destroy);
  }
/* ------------------ SMBase ------------------------------------------------*/
  private static class LocalSessionFactory implements DMiSessionFactory {
    /**
     * Fully qualified name of the DMiSession implementation to load.
     */
    private String sessClassName = null;

    private LocalSessionFactory(String className) {
      sessClassName = className;
    }

    public DMiSession createSession() {
      // Starts as a null session so that a missing class or a failing constructor still returns a
      // usable peer, with a warning logged.
      DMiSession session = new nullSession();
      try {
        Class sessionClass = SimpleUtilities.loadClassFromLoader(sessClassName, null);
        if (sessionClass == null) {
          Tap.log.log(Level.WARNING, "Error: Unable to find session. Using \"null\" session.");
        } else {
          // newInstance calls the no-argument constructor, and a class that is not a DMiSession
          // fails the cast into the catch.
          session = (DMiSession) sessionClass.newInstance();
        }
      } catch (Exception ex) {
        Tap.log.log(Level.WARNING, "Error: Unable to create session. Using \"null\" session. ", ex);
      }
      return session;
    }
  }

  private Hashtable properties = new Hashtable();

  /**
   * Attempts to retrieve a property for the session, returns null
   * if not set.
   */
  public Object getProperty(String key) {
    // setup stores the values under DMUtils.PROPERTY_SESSION_TYPE, PROPERTY_SESSION_REP and
    // PROPERTY_SESSION_ARGS.
    return properties.get(key);
  }

  /**
   * Hashtable rejects a null key or value with NullPointerException.
   */
  public void setProperty(String key, Object value) {
    properties.put(key, value);
  }

  /**
   * Rebuilds the [type, rep, args...] layout that the String[] constructor takes, e.g. {"file",
   * "/data", "a"}. A type or rep that was never set appears as null, and absent args give a
   * two-element array.
   */
  public String[] getSessionArgs() {
    String type = (String) getProperty(DMUtils.PROPERTY_SESSION_TYPE);
    String rep = (String) getProperty(DMUtils.PROPERTY_SESSION_REP);
    String[] args = (String[]) getProperty(DMUtils.PROPERTY_SESSION_ARGS);
    if (args == null) {
      args = new String[]{};
    }
    String[] ret = new String[2 + args.length];
    ret[0] = type;
    ret[1] = rep;
    System.arraycopy(args, 0, ret, 2, args.length);
    return ret;
  }

/* ------------------ RECONSTITUTE ------------------------------------------*/
  /** Looks up an object by IE type and id through the peer session.
     * Returns null if the peer has no such object.
     */
  public DMObject getDMObject(String type, String id) {
    DMiObject object = peer.getDMiObject(type, id);
    if (object == null) {
      return null;
    }
    return new DMObject(object, this);
  }
  public String[] send(String command) {
    return peer.send(command);
  }
/* ------------------ ASYNCHRONOUS  ------------------------------------------*/
  public DMJob asyncSend(String command) {
    // The peer's asynSend starts the command, and the job handle it returns is wrapped as a DMJob.
    return new DMJob(peer.asynSend(command));
  }
  public DMJob[] getJobs(){
    // A null job list from the peer is returned as null, not as an empty array.
    DMiJob[] iJobs = peer.getJobs();
    if(iJobs != null){
      DMJob[] jobs = new DMJob[iJobs.length];
      for(int i = 0;i<jobs.length;i++){
        jobs[i] = new DMJob(iJobs[i]);
      }
      return jobs;
    }
    return null;
  }
/* ------------------ CLOSE --------------------------------------------------*/
  public void close() {
    // The peer is closed first, then this wrapper leaves the cache, so a later getSession call
    // with the same arguments builds a new session.
    peer.close();
    removeSession(this);
  }
}
