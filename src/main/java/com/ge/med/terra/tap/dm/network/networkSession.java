/*
 * Connects a TAP data-management session to a remote DICOM peer for queries, storage and echo
 * checks. init reads positional or name=value arguments, may set up a local file-backed DMSession
 * with a receiving scp server in a per-session temp directory, creates the cfind used for queries,
 * and starts a daemon job-manager thread. Queries pass through tapToDicomQuery into cfind, and
 * each match is wrapped as a networkObject. save(DMiObject) queues a networkJob, and the manager
 * thread runs it through runJob, save(DMiComposite) and install, which use C-STORE, or
 * N-SET/N-CREATE for the "pps" type. send messages turn association reuse on and off, and close
 * runs finalize to stop everything.
 */
package com.ge.med.terra.tap.dm.network;

import com.garberex.dicom.DDate;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.IllegalValueException;
import com.garberex.dicom.Person;
import com.garberex.dicom.UID;
import com.ge.med.terra.tap.Tap;
import com.ge.med.terra.tap.dm.DMEvent;
import com.ge.med.terra.tap.dm.DMEventListener;
import com.ge.med.terra.tap.dm.DMException;
import com.ge.med.terra.tap.dm.DMQuery;
import com.ge.med.terra.tap.dm.DMSession;
import com.ge.med.terra.tap.dm.DMUtils;
import com.ge.med.terra.tap.dm.peer.DMiComposite;
import com.ge.med.terra.tap.dm.peer.DMiJob;
import com.ge.med.terra.tap.dm.peer.DMiObject;
import com.ge.med.terra.tap.dm.peer.DMiObjectReceiver;
import com.ge.med.terra.tap.dm.peer.DMiSession;
import com.ge.med.terra.tap.util.SimpleUtilities;
import com.ge.med.terra.tap.util.dicom.DicomData;
import com.ge.med.terra.tap.util.dicom.FixedStream;
import com.ge.med.terra.tap.util.dicom.UsesJdt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

/**
 *
 * Implements a TAP protocol interface to a DICOM network repository. The
 * interface is 'semantic' and has support for entities (IEs) as defined in
 * native TAP (such as Patient, Study, etc.) with their standard relationships
 * (i.e. patient contains studies ...). Searching and storage is achieved using
 * TAP queries and tap objects. Some network parameters are read from
 * properties.
 *
 * tap.dm.nw.serverPort - Default 4006 tap.dm.nw.createSCP - Default true.
 * Creates a default SCP to accept images from the target repository.
 *
 * Repository types handled specially: PPS, MWL
 *
 *
 * @deprecated
 */
@Deprecated()
public class networkSession implements DMiSession {

  /**
   * Name of the named argument whose value parseNamedParams checks as a comma-separated list of
   * transfer syntax names before storing it.
   */
  public static final String TRANSFER_PARAMS = "TransferParams";
  /**
   * Argument names that parseNamedParams accepts without a warning; the static block copies them
   * into supportedParams.
   */
  private static String[] nwparams = {DMUtils.NW_INIT_CALLED_AE,
    DMUtils.NW_INIT_CALLED_HOST, DMUtils.NW_INIT_CALLED_PORT,
    DMUtils.NW_INIT_CALLING_AE, DMUtils.NW_INIT_IMPL_CLASS_UID,
    "TransferParams",};
  private static HashSet supportedParams = new HashSet();
  /**
   * Parallel to tsvalues: the name at index i maps to the code at index i in tsmap, so both arrays
   * must have the same length.
   */
  private static String[] tsparams = {"ImplicitVRLittleEndian",
    "ExplicitVRLittleEndian", "ExplicitVRBigEndian"};
  private static int[] tsvalues = {8193, 8194, 8195};
  private static HashMap tsmap =
          new HashMap(networkSession.tsparams.length);

  static {
    // Builds the name-to-code map used by parseTransferParams, e.g. "ExplicitVRBigEndian" maps to
    // 8195.
    for (int i = 0; i < tsparams.length; i++) {
      tsmap.put(tsparams[i], new Integer(tsvalues[i]));
    }
    networkSession.supportedParams.addAll(Arrays.asList(nwparams));
  }
  /**
   * Used only to number job-manager thread names, so it counts threads across every session in the
   * process.
   */
  private static int threadCount = 0;
  //Properties to be sent to the other network classes..
  Properties props = null;
  // Network Params
  String repType;
  String calledAE;
  String callingAE;
  String calledHost;
  int calledPort;
  /**
   * Read from the global properties when the object is built; init replaces it through
   * getProperty, where session arguments take precedence. A non-numeric value makes construction
   * throw NumberFormatException.
   */
  int myServerPort = Integer.parseInt(Tap.getProperty("tap.dm.nw.serverPort",
          "4006").trim());
  int myInternalPort = 4010;
  boolean createSCP = true;
  private DMSession localSession;
  /**
   * Pre-incremented by createTempDir, so the sessions of one process get session1, session2 and so
   * on as their directories.
   */
  private static int sessionNumber = 0;
  private String cstore_dir;
  /**
   * Static, so one server is shared by every session in the process; stopServer in any session
   * ends whichever server was started last.
   */
  static scp server;
  // Install events received from the local session
  private static Vector installEventQueue = new Vector(10);
  // *************************  NW Association Variables ****************** 
  boolean reuseAssociation = false;
  /**
   * True only after a cstore association succeeded; while it stays true, makeAssociation skips
   * opening a new one.
   */
  boolean associationMade = false;
  cstore global_cstore = null;
  /**
   * -1 means no association; otherwise it holds the code taken from cfind or cstore that
   * getTransferSyntax turns into a name.
   */
  int associationTransferSyntax = -1;
  protected Hashtable studyCache = new Hashtable();
  protected Hashtable seriesCache = new Hashtable();
  protected Hashtable imageCache = new Hashtable();
  /**
   * One slot per cache prefix that send recognises, in the order PCACHE, ECACHE, SCACHE, ICACHE,
   * each holding sorted tag pairs.
   */
  protected int[][][] prefetch = new int[4][][];
  /**
   * Created in init and used by every query; finalize releases its association.
   */
  protected cfind cf;
  /**
   * Serves as both job queue and monitor: save adds and notifies, the manager thread waits on it,
   * and finalize calls notifyAll to stop that thread.
   */
  ArrayList jobs = new ArrayList(10);
  /**
   * Set once by finalize; it makes later finalize calls return at once and makes the job-manager
   * loop exit.
   */
  boolean stopPending = false;

  /**
   *
   * @deprecated
   * 
   */
  public networkSession() {
  }

  /**
   *
   * @deprecated
   *
   */
  public void finalize() {
    // Shutdown order: flag the stop, wake the job manager, release the query association, stop the
    // server, and then remove the local SCP state. Any Throwable is logged instead of propagated.
    try {
      if (stopPending) {
        return;
      }
      stopPending = true;
      // notifyAll must be called while holding the jobs monitor; it wakes the manager thread from
      // jobs.wait so it sees stopPending and breaks.
      synchronized (jobs) {
        jobs.notifyAll();
      }
      cf.releaseAssociation();
      stopServer();
      if (createSCP) {
        localSession.close();
        synchronized (installEventQueue) {
          installEventQueue.clear();
        }
        // Deletes whatever directory cstore_dir names at this point, which is the one chosen by a
        // later MSG_CSTORE_DIR message if one was sent.
        SimpleUtilities.deleteFilesRecursively(new File(cstore_dir));
        // delete all objects that we imported
      }
      super.finalize();
    } catch (Throwable t) {
      Tap.log.log(Level.WARNING, "Exception caught in finalize: ", t);
    }
  }
  
  /**
   *
   * @deprecated
   *
   * @return
   */
  public static boolean debug() {
    // True only for the value "true" in any letter case; every other value, including the default,
    // gives false.
    return Tap.getProperty("tap.dm.nw.debug", "false").equalsIgnoreCase("true");
  }

  /* DMiSession methods */
  /**
   *
   * @deprecated
   *
   * @param id
   * @return
   */
  public DMiComposite getComposite(String id) {
    throw new UnsupportedOperationException(
            "Method getComposite() not yet implemented.");
  }

  /**
   *
   * @deprecated
   *
   * @return
   */
  public DMiComposite[] getComposites() {
    throw new UnsupportedOperationException(
            "Method getComposites() not yet implemented.");
  }

  /**
   *
   * @deprecated
   *
   * @return
   */
  public int getNumberOfComposites() {
    throw new UnsupportedOperationException(
            "Method getNumberOfComposites() not yet implemented.");
  }

  /**
   *
   * @deprecated
   *
   * @param q
   * @return
   */
  public DMiObject[] getChildren(DMQuery q) {
    // Blocking query at the "patient" level; returns null when the association cannot be made.
    return internalGetRelated("patient", q, null);
  }

  // t is the type of the related object and q is the query
  // if cb == null then this call is blocking
  /**
   *
   * Runs a C-FIND, either blocking or delivering results to the callback.
   *
   * @deprecated
   *
   * @param t
   * @param q
   * @param cb
   * @return
   */
  private networkObject[] internalGetRelated(final String t, DMQuery q,
          final DMiObjectReceiver cb) {
    final String ieType = t;
    final DMiObjectReceiver callback = cb;
    final networkSession myself = this;
    // Built before any association is attempted; it is null if the TAP query could not be
    // converted.
    final DicomObject dataSet = this.tapToDicomQuery(ieType, q);

    // Used only on the callback path: each match becomes a networkObject of the requested type,
    // and the callback's boolean is returned to cfind.
    DicomObjectReceiver r = new DicomObjectReceiver() {

      public boolean gotOne(DicomObject obj) {
        networkObject newObj = new networkObject(ieType, myself, obj);
        return callback.gotOne(newObj);
      }
    };
    try {
      // A return of 0 means the association succeeded. The transfer syntax is recorded so
      // send(MSG_NETWORK_ASSOCIATION_TYPE) can report it.
      if (cf.makeAssociation() == 0) {
        associationTransferSyntax = cf.getTransferSyntax();
        // Blocking path: all results are collected first, then wrapped one-for-one in the same
        // order.
        if (callback == null) {
          cf.doFind(dataSet);
          DicomObject[] objs = cf.getObjects();
          networkObject[] nObjs = new networkObject[objs.length];
          for (int i = 0; i < objs.length; i++) {
            nObjs[i] = new networkObject(ieType, myself, objs[i]);
          }
          return nObjs;
        } else {
          cf.doFind(dataSet, r);
          return null;
        }
      } else {
        // On failure both modes return null rather than an empty array, and the callback is never
        // called.
        Tap.log.fine(
                "Failed to make C-FIND association in internalGetRelated()");
        return null;
      }
    } catch (Exception ex) {
      // Every failure, including one thrown by the callback, is rethrown as a DMException that
      // carries only the original message.
      throw new DMException(ex.getMessage());
    }
  }

  /**
   *
   * @deprecated
   *
   * @param ieType
   * @param q
   * @return
   */
  public DMiObject[] getRelated(String ieType, DMQuery q) {
    return internalGetRelated(ieType, q, null);
  }

  /**
   *
   * @deprecated
   *
   * @param ieType
   * @param q
   * @param cb
   */
  public void getRelated(String ieType, DMQuery q, DMiObjectReceiver cb) {
    internalGetRelated(ieType, q, cb);
  }

  /**
   *
   * @deprecated
   *
   * @param q
   * @param cb
   */
  public void getChildren(DMQuery q, DMiObjectReceiver cb) {
    internalGetRelated("patient", q, cb);
  }

  /**
   *
   * @deprecated
   *
   * @param repType
   * @param args
   */
  public void init(String repType, String[] args) {
    // The argument string is built only when fine logging is enabled.
    if (Tap.logLevel >= Tap.LEVEL_FINE) {
      StringBuffer sb = new StringBuffer();
      sb.append("init(");
      sb.append(repType);
      for (int i = 0; i < args.length; i++) {
        sb.append(",");
        sb.append(args[i]);
      }
      sb.append(")");
      Tap.log.fine(sb.toString());
    }
    this.repType = repType;

    // Positional params: CalledAE, CallingAE, TargetHost, TargetPort

    if (args[0].indexOf("=") == -1) {
      calledAE = args[0];
      callingAE = args[1];
      calledHost = args[2];
      calledPort = Integer.parseInt(args[3].trim());
    } else {
      // Named mode requires the called AE, host, port and calling AE names; a missing one makes
      // trim throw NullPointerException. The implementation class UID is optional.
      parseNamedParams(args);
      calledAE = props.getProperty(DMUtils.NW_INIT_CALLED_AE).trim();
      calledHost = props.getProperty(DMUtils.NW_INIT_CALLED_HOST).trim();
      calledPort = Integer.parseInt(props.getProperty(
              DMUtils.NW_INIT_CALLED_PORT).trim());
      callingAE = props.getProperty(DMUtils.NW_INIT_CALLING_AE).trim();
      String implclassuid = props.getProperty(
              DMUtils.NW_INIT_IMPL_CLASS_UID);
      if (null != implclassuid) {
        NWUtils.setImplementationClassUID(implclassuid);
      }
    }

    // Now load other params
    myServerPort = Integer.parseInt(getProperty("tap.dm.nw.serverPort",
            "4006"));
    createSCP = getProperty("tap.dm.nw.createSCP",
            "true").equalsIgnoreCase("true");
    if (Tap.logLevel >= Tap.LEVEL_FINE) {
      Tap.log.fine("createSCP flag is: " + createSCP);
    }
    // Local receiver setup: a temp directory, a "file" DMSession rooted there whose type-1 events
    // are queued, then the server. A failure here is only logged, and init goes on without the
    // receiver.
    if (createSCP) {
      try {
        cstore_dir = createTempDir();
        localSession = new DMSession(new String[]{"file",
                  cstore_dir});
        localSession.addDMEventListener(1,
                new DMEventListener() {

                  public void actionPerformed(DMEvent e) {
                    synchronized (installEventQueue) {
                      installEventQueue.add(e);
                      installEventQueue.notify();
                    }
                  }
                });
        startServer();
      } catch (Exception e) {
        Tap.log.warning("Failed to setup scp");
      }
    }

    try {
      // In positional mode props is null here. The association is opened at once only for a null
      // or "mwl" type; other types connect on the first query.
      cf = new cfind(calledAE, calledHost, calledPort, callingAE,
              repType, props);
      if (repType == null || repType.equalsIgnoreCase("mwl")) {
        cf.makeAssociation();
        associationTransferSyntax = cf.getTransferSyntax();
      }
    } catch (Exception ex) {
      Tap.log.warning("Unable to establish C-FIND association");
      // close runs finalize before the wrapped exception propagates, so a failed init leaves no
      // server or temp directory behind.
      close();
      throw new RuntimeException(ex);
    }
    // Started last, so the job thread exists only after an init that succeeded.
    setupJobManager();
  }

  /**
   * Splits each argument at its first '=', so a value may itself contain '='. Unknown names are
   * still stored but produce a warning.
   */
  private void parseNamedParams(String[] args) {
    // Each argument is a separate name=value string.
    props = new Properties();
    for (int i = 0; i < args.length; i++) {
      String param = args[i];
      int ind = param.indexOf("=");
      if (ind == -1) {
        throw new RuntimeException("Wrong parameter syntax: " + param);
      }
      String pname = param.substring(0, ind);
      String pvalue = param.substring(ind + 1);
      if (pname.equals(TRANSFER_PARAMS)) {
        try {
          // Called only to validate the list, since the parsed codes are discarded. An unknown
          // name unboxes a null, and the resulting exception is reported as an unknown transfer
          // syntax.
          networkSession.parseTransferParams(pvalue);
        } catch (Exception ex) {
          throw new RuntimeException("Unknown transfer syntax: " + param);
        }
      }
      props.setProperty(pname, pvalue);
      if (!supportedParams.contains(pname)) {
        Tap.log.log(Level.WARNING,
                "Non networkSession Parameter: {0}", pname);
      }
    }
  }

  /**
   *
   * @deprecated
   *
   * @param tp
   * @return
   */
  static int[] parseTransferParams(String tp) {
    //split by comma
    String[] p = tp.split("\\,");
    // Example: "ExplicitVRLittleEndian, ExplicitVRBigEndian" gives {8194, 8195}. Names must match
    // exactly after trimming, and an empty item such as a trailing comma fails.
    int[] tsids = new int[p.length];
    for (int i = 0; i < p.length; i++) {
      tsids[i] = (Integer) tsmap.get(p[i].trim());
    }
    return tsids;
  }

  /**
   *
   * @deprecated
   *
   * @param name
   * @return
   */
  public String getProperty(String name) {
    return getProperty(name, null);
  }

  /**
   *
   * @deprecated
   *
   * @param name
   * @param def
   * @return
   */
  public String getProperty(String name, String def) {
    // Looks in the session's named arguments first, then in the global Tap properties with the
    // default. The result is trimmed and is null only when neither source has the name and the
    // default is null.
    String prop = null;
    if (props != null) {
      prop = props.getProperty(name);
    }
    if (prop == null) {
      prop = Tap.getProperty(name, def);
    }
    return prop != null ? prop.trim() : null;
  }

  /**
   *
   * @deprecated
   *
   
   */
  public void save(DMiObject o, Hashtable prop) {
    // The prop table must be non-null with String keys. Each entry becomes a job property, the job
    // is queued, and the caller blocks in waitForCompletion.
    networkJob j = new networkJob(o);
    Enumeration en = prop.keys();
    String key = null;
    while (en.hasMoreElements()) {
      key = (String) en.nextElement();
      j.setProperty(key, prop.get(key));
    }
    // Wakes the manager thread, which runs the first queued job whose state is 2.
    synchronized (jobs) {
      jobs.add(j);
      jobs.notify();
    }
    j.waitForCompletion();
  }

  /**
   *
   * @deprecated
   *
   
   */
  public void save(DMiObject[] o, Hashtable prop) {
    // Saves run one after another; each waits for its own job before the next is queued.
    for (int i = 0; i < o.length; i++) {
      save(o[i], prop);
    }
  }

  /**
   *
   * @deprecated
   *
   * @param j
   */
  private void runJob(networkJob j) {
    // Brackets the job with reuse and close messages so every composite shares one cstore
    // association. The close is sent even after a failure because the catch does not rethrow.
    send(DMUtils.MSG_REUSE_NETWORK_ASSOCIATION);
    try {
      // total and done decide the final state below.
      DMiComposite[] comps = j.objectToSave.getComposites(null);
      j.total = comps.length;
      j.done = 0;
      // State 6 ends the loop early. State 3 makes it wait instead of saving, and the composite at
      // that index is tried again after the wait.
      for (int i = 0; i < comps.length && j.getState() != 6;
              i++) {
        if (j.getState() == 3) {
          j.waitForResume();
          i--;
        } else {
          j.setState(1);
          // Goes to the DMiComposite overload, which ignores the property table.
          save(comps[i], null);
          j.done++;
          j.completed();
        }
      }
    } catch (Exception e) {
      // The first failing composite stops the loop, and later composites are not attempted.
      j.fail(e);
    }
    send(DMUtils.MSG_CLOSE_NETWORK_ASSOCIATION);
    // Example: five composites with the third failing gives done=2 and total=5, so the state
    // becomes 4 unless it was 6. Jobs ending in state 0 or 4 leave the list. This runs inside the
    // manager's lock on jobs.
    if (j.done == j.total) {
      j.state = 0;
    } else if (j.state != 6) {
      j.state = 4;
    }

    if (j.state == 0 || j.state == 4) {
      jobs.remove(j);
      j = null;
    }
  }

  /**
   *
   * @deprecated
   *
   * @param o
   * @param prop
   */
  public void save(DMiComposite o, Hashtable prop) {
    // The "pps" type updates the peer with N-SET on a fresh association. Any other type stores the
    // composite through install.
    if (repType != null && repType.equalsIgnoreCase("pps")) {
      InputStream is = null;
      try {
        nset ns = new nset(calledAE, calledHost, calledPort, callingAE);
        // When the association is refused, the method returns without sending anything or
        // throwing.
        if (ns.makeAssociation() == nset.OK) {
          DicomObject dataSet = new DicomObject();
          is = o.getInputStream();
          // UsesJdt streams already hold a parsed object, so no read is needed.
          if (is instanceof UsesJdt) {
            dataSet = ((UsesJdt) is).getDicomObject();
          } else {
            dataSet.read(is);
          }
          is.close();

          // A failed N-SET aborts the association and throws; a successful one releases it.
          if (ns.doNSet(dataSet) != nset.OK) {
            String errmsg = "N-SET Failed";
            Tap.log.fine("N-SET Failed");
            ns.abortAssociation();
            throw new DMException("N-SET Failed");
          } else {
            ns.releaseAssociation();
          }
        }
      } catch (Exception e) {
        // Closes the stream on the error path before rethrowing with only the message.
        if (null != is) {
          try {
            is.close();
          } catch (IOException t) {
            // ignore
          }
        }
        throw new DMException(e.getMessage());
      }

    } else
    {
      try {
        // The composite's stream is wrapped in a FixedStream before it is parsed in
        // install(InputStream).
        install(new FixedStream(o.getInputStream()));
      } catch (IOException e) {
        throw new DMException(e.getMessage());
      }
    }

  }

  /**
   *
   * @deprecated
   *
   * @param eventType
   * @param propFlag
   * @param listener
   */
  public void addDMEventListener(int eventType, int propFlag,
          DMEventListener listener) {
  }

  /**
   *
   * @deprecated
   *
   * @param listener
   */
  public void removeDMEventListener(DMEventListener listener) {
  }

  /**
   * Saves the data read from the stream into the repository (note, not
   * relative to another object)
   *
   * @deprecated
   *
   * @param is
   * @throws com.ge.med.terra.tap.dm.DMException
   */
  public void install(InputStream is) throws DMException {
    // Parses the stream unless it supplies a parsed object, then delegates; any failure is logged
    // and wrapped, including a DMException from the delegate.
    DicomObject dataSet = new DicomObject();
    try {
      if (is instanceof UsesJdt) {
        dataSet = ((UsesJdt) is).getDicomObject();
      } else {
        dataSet.read(is);
      }
      this.install(dataSet);
    } catch (Exception ex) {
      Tap.log.log(Level.WARNING, "Exception caught in install: ", ex);
      throw new DMException(ex);
    }

  }

  /**
   *
   * @deprecated
   *
   * @param dataSet
   * @throws java.lang.Exception
   */
  public void install(DicomObject dataSet) throws Exception {
    // The "pps" type creates the object with N-CREATE. Any other type sends a C-STORE for the SOP
    // class UID read from key 62.
    if (repType != null && repType.equalsIgnoreCase("pps")) {
      try {
        ncreate nc = new ncreate(calledAE, calledHost, calledPort,
                callingAE);
        if (nc.makeAssociation() == ncreate.OK) {
          if (nc.doNCreate(dataSet) != ncreate.OK) {
            String errmsg = "N-CREATE Failed";
            Tap.log.warning("N-CREATE Failed");
            nc.abortAssociation();
            throw new DMException("N-CREATE Failed");
          } else {
            nc.releaseAssociation();
          }
        }
      } catch (Exception e) {
        throw new DMException(e);
      }
    } else {
      try {
        String sopClassUID = (String) dataSet.get(62);
        cstore cs = makeAssociation(sopClassUID);
        associationTransferSyntax = cs.associationTransferSyntax;
        // -1 means no association was made; nothing is stored and no error is raised.
        if (associationTransferSyntax != -1) {
          if (cs.doStore(dataSet) != cstore.OK) {
            String errmsg = "C-STORE Failed";
            Tap.log.warning("C-STORE Failed");
            // With reuse on, the association stays open for the next composite and
            // send(MSG_CLOSE_NETWORK_ASSOCIATION) ends it. Otherwise each install releases or
            // aborts its association and resets the flags.
            if (!reuseAssociation) {
              cs.abortAssociation();
              associationMade = false;
              associationTransferSyntax = -1;
            }
            throw new DMException("C-STORE Failed");
          } else if (!reuseAssociation) {
            cs.releaseAssociation();
            associationMade = false;
            associationTransferSyntax = -1;


          }
        }
      } catch (Exception ex) {
        throw new DMException(ex);
      }
    }
  }

  /**
   * Sets associationMade only when cs.makeAssociation succeeds, so a refused association is tried again.
   */
  private cstore makeAssociation(String sopClassUid) throws Exception {
    cstore cs = null;
    // With reuse on, one cstore is created lazily and shared until
    // send(MSG_CLOSE_NETWORK_ASSOCIATION) clears it.
    if (reuseAssociation) {
      if (global_cstore == null) {
        global_cstore = new cstore(calledAE, calledHost, calledPort,
                callingAE, props);
      }
      cs = global_cstore;
    } else {
      cs = new cstore(calledAE, calledHost, calledPort, callingAE, props);
    }
    // Once an association exists, it is reused even when a later dataset has a different SOP class
    // UID.
    if (!associationMade) {
      associationMade = cs.makeAssociation(sopClassUid) == cstore.OK;
    }
    return cs;
  }

  /**
   *
   * @deprecated
   *
   * @param files
   * @param destroy
   * @throws java.io.FileNotFoundException
   * @throws java.io.IOException
   */
  public void installFiles(File[] files, boolean destroy)
          throws FileNotFoundException, IOException {

    // Uses one cstore with a separate association per file: open, store, release. A file is
    // deleted only after a successful store when destroy is set.
    FileInputStream fis = null;
    cstore cs = null;
    try {
      cs = new cstore(calledAE, calledHost, calledPort, callingAE, props);
    } catch (Exception e) {
      Tap.log.log(Level.WARNING, "Exception caught when calling cstore: ", e);
      return;
    }
    // be optimist.
    int failed = 0;
    for (int i = 0; i < files.length; i++) {
      try {
        try {
          // A file that cannot be opened is skipped. A read or store exception ends the whole run
          // with a DMException.
          fis = new FileInputStream(files[i]);
        } catch (Exception e) {
          Tap.log.log(Level.WARNING, "Exception caught when creating input stream: ", e);
          // go on to the next file
          continue;
        }
        DicomObject dataSet = new DicomObject();
        dataSet.read(fis);
        fis.close();
        // Make the association only when we read the file in.
        if (cs.makeAssociation((String) dataSet.get(62)) == cstore.OK) {
          if (cs.doStore(dataSet) == cstore.OK) {
            cs.releaseAssociation();
            if (destroy) {
              files[i].delete();
            }
          } else {
            failed++;
            Tap.log.warning("C-STORE Failed");
            cs.abortAssociation();
          }
        }
      } catch (Exception e) {
        Tap.log.log(Level.WARNING, "Exception caught in installFiles: ", e);
        throw new DMException(e.toString());
      }
    }
    // Example: 10 files with 2 failed stores gives "C-STORE Failed for 2 of 10 files", thrown
    // after all files were tried.
    if (failed > 0) {
      throw new DMException("C-STORE Failed for " + failed + " of " + files.length + " files");
    }
  }

  /**
   * Returns null when msg lacks the prefix, so send tries the next one. Otherwise the rest of msg
   * is parsed as a DMQuery, and its tag pairs are sorted by the first value, then the second.
   */
  protected int[][] loadCache(String name, String msg) {
    if (msg.startsWith(name)) {
      int[][] t = new DMQuery(msg.substring(name.length())).getTags();
      Arrays.sort(t, new Comparator() {

        public int compare(Object o1, Object o2) {
          int[] i1 = (int[]) o1;
          int[] i2 = (int[]) o2;
          if (i1[0] != i2[0]) {
            return i1[0] - i2[0];
          }
          return i1[1] - i2[1];
        }
      });
      // Makes equal neighbours share one array object. HashSet compares int[] by identity, so it
      // then folds such a shared pair; e.g. (8,16),(8,16),(16,32) becomes (8,16),(16,32).
      for (int i = 1, k = 0; i < t.length; i++, k++) {
        if (t[i][0] == t[k][0] && t[i][1] == t[k][1]) {
          t[k] = t[i];
        }
      }
      //array to set
      HashSet set = new HashSet(Arrays.asList(t));
      //set to array
      t = (int[][]) set.toArray(new int[set.size()][]);
      //sort again
      Arrays.sort(t, new Comparator() {

        public int compare(Object o1, Object o2) {
          int[] i1 = (int[]) o1;
          int[] i2 = (int[]) o2;
          if (i1[0] != i2[0]) {
            return i1[0] - i2[0];
          }
          return i1[1] - i2[1];
        }
      });
      return t;
    }
    return null;
  }

  /**
   * send processing for NW session
   *
   * @deprecated
   *
   * @param msg
   * @return
   */
  public String[] send(String msg) {
    // The cache prefixes are checked before the other messages; a matching one fills its prefetch
    // slot and exits the loop. Only association-type, make-association and ping messages return a
    // value; all others return null.
    Tap.log.info("network send = " + msg);
    String[] cache = {"PCACHE=", "ECACHE=", "SCACHE=", "ICACHE="};
    for (int i = 0; i < cache.length; i++) {
      int[][] tmp = loadCache(cache[i], msg);
      if (tmp != null) {
        prefetch[i] = tmp;
        break;
      }
    }
    // Only turns reuse on; the association itself is opened lazily by makeAssociation.
    if (msg.equals(DMUtils.MSG_REUSE_NETWORK_ASSOCIATION)) {
      reuseAssociation = true;
    } else if (msg.equals(DMUtils.MSG_CLOSE_NETWORK_ASSOCIATION)) {
      // Releases the shared association only if one was made, then resets all reuse state so the
      // next install starts a fresh association.
      try {
        if (associationMade) {
          global_cstore.releaseAssociation();
        }
      } catch (Exception e) {
        Tap.log.log(Level.WARNING, "Exception caught while releasing association: ", e);
      }
      associationMade = false;

      reuseAssociation = false;
      global_cstore = null;
    } else if (msg.startsWith(DMUtils.MSG_CSTORE_DIR)) {
      // The directory is the text after the prefix and two following separator characters. Like
      // the port message below, it only affects later server or cleanup calls.
      cstore_dir =
              msg.substring(DMUtils.MSG_CSTORE_DIR.length() + 2,
              msg.length());
    } else if (msg.startsWith(DMUtils.MSG_SCP_PORT)) {
      myServerPort =
              Integer.parseInt(msg.substring(DMUtils.MSG_SCP_PORT.length() +
              2, msg.length()));
    } else if (msg.equals(DMUtils.MSG_NETWORK_ASSOCIATION_TYPE)) {
      return new String[]{getTransferSyntax()};
    } else if (msg.startsWith(DMUtils.MSG_MAKE_NETWORK_ASSOCIATION)) {
      try {
        if (reuseAssociation) {
          // The SOP class UID starts one character after the prefix. This message is accepted only
          // while reuse is on; otherwise it throws a DMException.
          String sopClassUid =
                  msg.substring(DMUtils.MSG_MAKE_NETWORK_ASSOCIATION.length()
                  + 1, msg.length());
          cstore cStore = makeAssociation(sopClassUid);
          associationTransferSyntax = cStore.associationTransferSyntax;
          return new String[]{getTransferSyntax()};
        } else {
          throw new IllegalArgumentException();
        }
      } catch (Exception ex) {
        throw new DMException(ex);
      }
    } else if (msg.equals(DMUtils.MSG_PING_REMOTE_SCP)) {
      boolean isUp = pingRemote();
      // Returns "true" or "false" from a C-ECHO to the peer.
      return new String[]{(new Boolean(isUp)).toString()};
    } else if (msg.equals(DMUtils.MSG_NETWORK_STOP_SERVER)) {
      stopServer();
    }
    return null;
  }

  /* Helper methods for send */
  private String getTransferSyntax() {
    // The association's code is looked up in the UID table. Its constant matches the tsmap values,
    // so 8194 gives TS_ELE; -1 or any other code gives TS_UNKOWN.
    try {
      switch (UID.getUIDEntry(associationTransferSyntax).getConstant()) {
        case 8193:
          return DMUtils.TS_ILE;
        case 8194:
          return DMUtils.TS_ELE;
        case 8195:
          return DMUtils.TS_EBE;
      }
    } catch (IllegalValueException ex) {
      return DMUtils.TS_UNKOWN;
    }
    return DMUtils.TS_UNKOWN;
  }
  // Job Management Methods

  /**
   *
   * @deprecated
   *
   * @param str
   * @return
   */
  public DMiJob asynSend(String str) {
    throw new UnsupportedOperationException(
            "Method asynSend() not yet implemented.");
  }

  /**
   *
   * @deprecated
   *
   * @param type
   * @param id
   * @return
   */
  public DMiObject getDMiObject(String type, String id) {
    throw new UnsupportedOperationException(
            "Method getDMiObject() not yet implemented.");
  }

  /**
   *
   * @deprecated
   *
   */
  public void ClearCache() {
  }

  /**
   *
   * @deprecated
   *
   * @return
   */
  public DMiJob[] getJobs() {
    return (DMiJob[]) jobs.toArray(new DMiJob[0]);
  }

  // Fills in the default C-FIND keys for the given query level
  private static void setDefaultQuery(DicomObject dataSet, String level,
          cfind cf) throws Exception {
    // The level matches case-insensitively. Each level sets key 78 to a level name and adds the
    // keys wanted in matches, with "*" on key 147 so any value matches. An unknown level adds
    // nothing.
    if (level.equalsIgnoreCase("Patient")) {
      // Key 78 is "PATIENT" only when the query model code is 4132; with any other model, patient
      // queries run at "STUDY" level with patient keys.
      if (cf.getQueryRetrieveInfoModel() == 4132) {
        dataSet.set(78, "PATIENT");
      } else {
        dataSet.set(78, "STUDY");
      }
      dataSet.set(147, "*");
      dataSet.set(148, null);
      dataSet.set(150, null);
      dataSet.set(151, null);
      dataSet.set(152, null);
    } else if (level.equalsIgnoreCase("Study")
            || level.equalsIgnoreCase("Exam")) {
      dataSet.set(147, "*");
      dataSet.set(148, null);
      dataSet.set(150, null);
      dataSet.set(151, null);
      dataSet.set(152, null);

      dataSet.set(78, "STUDY");
      dataSet.set(425, null);
      dataSet.set(427, null);
      dataSet.set(64, null);
      dataSet.set(70, null);
      dataSet.set(81, null);
      dataSet.set(95, null);
    } else if (level.equalsIgnoreCase("Series")) {
      dataSet.set(78, "SERIES");
      dataSet.set(426, null);
      dataSet.set(65, null);
      dataSet.set(71, null);
      dataSet.set(97, null);
      dataSet.set(428, null);
      dataSet.set(669, null);

      dataSet.set(147, "*");
    } else if (level.equalsIgnoreCase("Image")) {
      dataSet.set(78, "IMAGE");
      dataSet.set(63, null);
      dataSet.set(665, null);
      dataSet.set(430, null);
      dataSet.set(81, null);
    }
  }

  /**
   * The template is the same for every level; key 587 holds a nested object with its own set of
   * keys.
   */
  private static void setMWLQuery(DicomObject dataSet)
          throws Exception {
    dataSet.set(57, null);
    DicomObject spsSeq = new DicomObject();
    dataSet.set(587, spsSeq);
    //Sps sequence
    spsSeq.set(574, null);
    spsSeq.set(575, null);
    spsSeq.set(576, null);
    spsSeq.set(81, null);
    spsSeq.set(579, null);
    spsSeq.set(580, null);
    spsSeq.set(581, null);
    spsSeq.set(582, null);

    dataSet.set(547, null);
    dataSet.set(548, null);
    dataSet.set(589, null);
    dataSet.set(425, null);
    dataSet.set(107, null);
    dataSet.set(77, null);
    dataSet.set(88, null);

    //Patient Info
    dataSet.set(147, "*");
    dataSet.set(148, null);
    dataSet.set(150, null);
    dataSet.set(152, null);
    dataSet.set(571, null);
    dataSet.set(173, null);
    dataSet.set(174, null);
    dataSet.set(165, null);
    dataSet.set(166, null);
    dataSet.set(568, null);

  }

  /**
   *
   * @deprecated
   *
   * @param level
   * @param q
   * @return
   */
  public DicomObject tapToDicomQuery(String level, DMQuery q) {
    // The "mwl" type always uses the MWL template, whatever the level. The query conditions are
    // written into the same object after the template, and null is returned on any failure.
    DicomObject dataSet = new DicomObject();
    try {
      if (repType != null && repType.equalsIgnoreCase("mwl")) {
        setMWLQuery(dataSet);
      } else {
        setDefaultQuery(dataSet, level, cf);
      }
      if (q != null) {
        DicomData dc = new DicomData(dataSet);
        q.writeDicom(dc);
      }
      return dataSet;
    } catch (Exception ex) {
      Tap.log.log(Level.WARNING, "Error converting TAP query to DICOM stream: ", ex);
    }
    return null;
  }

  /**
   *
   * @deprecated
   *
   * @param dataSet
   * @param q
   * @return
   */
  public static DicomObject apppendDMQuery(DicomObject dataSet, DMQuery q) {
    // A leaf query sets its own group, element and value. A compound one sets each child and then
    // recurses into it, so a leaf child is set twice with the same value. Exceptions are
    // swallowed, and the object is returned as far as it was filled.
    try {
      if (q.lhs == null && q.rhs == null) {
        dataSet.set_ge(q.group, q.element, q.sval);
      } else {
        if (q.lhs != null) {
          dataSet.set_ge(q.lhs.group, q.lhs.element, q.lhs.sval);
          dataSet = apppendDMQuery(dataSet, q.lhs);
        }
        if (q.rhs != null) {
          dataSet.set_ge(q.rhs.group, q.rhs.element, q.rhs.sval);
          dataSet = apppendDMQuery(dataSet, q.rhs);
        }
      }
    } catch (Exception ex) {
    }
    return dataSet;
  }

  /**
   * Identity of a patient record used by clubTogether, built from key 147 as a Person, key 148 and
   * key 150 as a DDate, each kept as a string when present.
   */
  class patient {
    String name;
    String id;
    String dob;

    public patient(DicomObject p) {
      if (p.get(147) != null) {
        name = ((Person) p.get(147)).toDICOMString();
      }
      id = (String) p.get(148);
      if (p.get(150) != null) {
        dob = ((DDate) p.get(150)).toDICOMString();
      }
    }

    /**
     * @param o
     */
    public boolean equals(Object o) {
      if (o instanceof patient) {
        patient p = (patient) o;
        // Null-safe comparison of each field: two nulls are equal, and a null never equals a
        // value.
        return (((p.name == null && name == null)
                || (p.name != null && p.name.equals(name)))
                && ((p.id == null && id == null)
                || (p.id != null && p.id.equals(id)))
                && ((p.dob == null && dob == null)
                || (p.dob != null && p.dob.equals(dob))));
      }
      return false;
    }

    // Consistent with equals so equal patients share a hash key
    public int hashCode() {
      // Combines the same three fields with the usual 31 multiplier, treating null as 0.
      int h = name == null ? 0 : name.hashCode();
      h = 31 * h + (id == null ? 0 : id.hashCode());
      h = 31 * h + (dob == null ? 0 : dob.hashCode());
      return h;
    }
  }

  /**
   *
   * @deprecated
   *
   * @param objects
   * @param ieType
   * @return
   */
  public DicomObject[] clubTogether(DicomObject[] objects, String ieType) {
    // Removes duplicate objects by a per-level key, and a later object with the same key replaces
    // the earlier one. Output order follows the hash table, not the input. Example: three patient
    // records, two with the same name, id and birth date, give two results.
    Hashtable hash = new Hashtable();
    DicomObject[] clubbed = null;
    if (objects == null || ieType == null) {
      return clubbed;
    }
    for (int i = 0; i < objects.length; i++) {
      if (ieType.equalsIgnoreCase("Patient")) {
        hash.put(new networkSession.patient(objects[i]), objects[i]);
      } else if (ieType.equalsIgnoreCase("Study")
              || ieType.equalsIgnoreCase("Exam")) {
        // Hashtable refuses null keys, so an object lacking this key makes put throw
        // NullPointerException.
        hash.put(objects[i].get(425), objects[i]);
      } else if (ieType.equalsIgnoreCase("Series")) {
        hash.put(objects[i].get(426), objects[i]);
      } else if (ieType.equalsIgnoreCase("Image")) {
        hash.put(objects[i].get(63), objects[i]);
      } else {
        // An unknown type is keyed by index, so every object is kept.
        hash.put(new Integer(i), objects[i]);
        Tap.log.log(Level.WARNING, "Don't know how to club IE Type: {0}", ieType);
      }
    }
    clubbed = new DicomObject[hash.size()];
    Enumeration en = hash.keys();
    int i = 0;
    while (en.hasMoreElements()) {
      Object key = en.nextElement();
      clubbed[i] = (DicomObject) hash.get(key);
      i++;
    }
    return clubbed;
  }

  private void startServer() {
    // A C-ECHO to the local port decides this; if anything answers there, no new server is
    // created.
    if (!isServerAlive()) {
      if (Tap.logLevel >= Tap.LEVEL_FINE) {
        Tap.log.fine("Starting Server");
      }
      try {
        server = new scp(callingAE, myServerPort, cstore_dir, props);
        scp.setSession(localSession);
        // Daemon thread, so the server does not keep the JVM running.
        server.setDaemon(true);
        server.start();
      } catch (Exception e) {
        Tap.log.log(Level.WARNING, "Exception caught in startServer: ", e);
      }
    } else {
      Tap.log.info("Server already up");
    }
  }

  private void stopServer() {
    if (server != null) {
      server.end();
    }
  }

  private String createTempDir() {
    // The temp root must be a readable, writable directory. The result is
    // <temp>/TapNetwork/<pid>/session<N>, created if missing.
    File tmp = new File(SimpleUtilities.getTempDir());
    if (!tmp.isDirectory()) {
      throw new DMException(tmp.getAbsolutePath() + " is not a directory.");
    }
    if (!tmp.canRead()) {
      throw new DMException("Cannot Read from temp directory "
              + tmp.getAbsolutePath());
    }
    if (!tmp.canWrite()) {
      throw new DMException("Cannot Write to temp directory "
              + tmp.getAbsolutePath());
    }
    // Make the temp dir - TapNetwork/pid/session1

    String pid = Integer.toString(SimpleUtilities.getProcessID());
    File pidDir = new File(tmp, "TapNetwork" + File.separator + pid);
    File tempDir = new File(pidDir
            + File.separator + "session" + (++sessionNumber));
    if (!tempDir.exists()) {
      boolean ok = tempDir.mkdirs();
      if (!ok) {
        throw new DMException("Cound not make temp directory "
                + tempDir.getAbsolutePath());
      }
    }
    // Registered for deletion at exit; File.deleteOnExit removes a directory only if it is empty
    // by then.
    pidDir.deleteOnExit();

    return tempDir.getAbsolutePath();
  }

  /**
   *
   * @deprecated
   *
   * @return
   */
  public boolean isServerAlive() {
    try {
      // Echoes to this process's own server on localhost, using callingAE as both called and
      // calling title. A result of 0 means alive; an exception means not alive.
      cecho ce = new cecho(callingAE, "localhost", myServerPort,
              callingAE, props);
      if (ce.doEcho() != 0) {
        return false;
      }
      return true;
    } catch (Exception e) {
      Tap.log.log(Level.WARNING, "Exception caught in isServerAlive: ", e);
      return false;
    }
  }

  /**
   *
   * @deprecated
   *
   * @return
   */
  public boolean pingRemote() {
    try {
      // Same echo test against the peer from init.
      cecho ce = new cecho(calledAE, calledHost, calledPort, callingAE,
              props);
      if (ce.doEcho() != 0) {
        return false;
      }
      return true;
    } catch (Exception e) {
      Tap.log.log(Level.WARNING, "Exception caught in pingRemote: ", e);
      return false;
    }
  }

  /**
   *
   * @deprecated
   *
   */
  public void close() {
    Tap.log.fine("closing NW session ..");
    // Calls finalize directly; a later call, such as when the object is collected, does nothing.
    finalize();
    Tap.log.fine("NW sesion closed.");
  }

  private void setupJobManager() {
    // Each pass sleeps 200 ms, then waits on jobs while it is empty and no stop is pending, exits
    // on stop, and runs at most one job in state 2. runJob runs while holding the lock, so save
    // calls block on it until the job ends. Exceptions are logged and the loop continues.
    Thread th = new Thread(new Runnable() {

      public void run() {
        while (true) {
          try {
            Thread.sleep(200);

            synchronized (jobs) {
              while (jobs.isEmpty() && !stopPending) {
                jobs.wait();
              }
              if (stopPending) {
                break;
              }
              for (int i = 0; i < jobs.size(); i++) {
                if (((networkJob) jobs.get(i)).getState() == 2) {
                  runJob((networkJob) jobs.get(i));
                  break;
                }
              }
            }

          } catch (Exception e) {
            Tap.log.log(Level.WARNING, "Exception caught in setupJobManager: ", e);
          }
        }
        Tap.log.fine("NW Jobs stopeed.");
      }
    });
    th.setDaemon(true);
    th.setName("nwjobmgr:" + threadCount);
    th.start();
    threadCount++;
  }

  /**
   *
   * @param args
   */
  public static void main(String[] args) {
    // Runs without init, so props is null and no association or job thread exists.
    networkSession nw = new networkSession();
    nw.send("foo");
  }

}
