/*
 * Connects a DMiSession to a remote DICOM peer and runs its work as jobs created and executed by a
 * NetworkJobManager. init must run first: it stores the called AE title, host and port, may copy
 * TLS settings into JVM system properties, and creates the job manager that asynSend, getJobs,
 * executeJob, close and every query or store call depend on. Text commands are routed by their
 * prefix to the manager's create methods. The blocking calls (getRelated, getChildren, save,
 * installFiles) build a NetworkCommand, submit its argument string through asynSend, then poll the
 * job's JOB_COMPLETE property every 50 ms before reading RESULT. The two echo checks bypass the
 * manager and open their own EchoSCU connections.
 */
package com.ge.med.terra.tap.dm.dicomnetwork;

import com.ge.med.terra.tap.Tap;
import com.ge.med.terra.tap.dm.DMEventListener;
import com.ge.med.terra.tap.dm.DMException;
import com.ge.med.terra.tap.dm.DMQuery;
import com.ge.med.terra.tap.dm.DMSession;
import com.ge.med.terra.tap.dm.dicomnetwork.JobManagement.NetworkCommand;
import com.ge.med.terra.tap.dm.dicomnetwork.JobManagement.NetworkJob;
import com.ge.med.terra.tap.dm.dicomnetwork.JobManagement.NetworkJobManager;
import com.ge.med.terra.tap.dm.dicomnetwork.scu.EchoSCU;
import com.ge.med.terra.tap.dm.peer.DMiComposite;
import com.ge.med.terra.tap.dm.peer.DMiJob;
import com.ge.med.terra.tap.dm.peer.DMiJob2;
import com.ge.med.terra.tap.dm.peer.DMiObject;
import com.ge.med.terra.tap.dm.peer.DMiObjectReceiver;
import com.ge.med.terra.tap.dm.peer.DMiSession;
import com.ge.med.terra.tap.dmui.DmuBrowser;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class NetworkSession implements DMiSession
{
    /**
     * Read once per instance from the Tap property, trimmed, defaulting to 50000; a non-numeric
     * value makes construction throw NumberFormatException. sendFindRequest compares it with
     * milliseconds slept without job progress.
     */
    public final int REQ_TIME_OUT = Integer.parseInt(Tap.getProperty("tap.dm.nw.scu.reqtimeout", "50000").trim());
    
    private String calledAE = null;
    private String calledHost = null;
    private int calledPort = 0;
    
    private NetworkJobManager jobMgr = null;
    private List<DMEventListener> listenerList = null;
    /**
     * Set only by init, when the session type is "mwl"; it is passed to every C-FIND command this
     * session builds.
     */
    private boolean isSessionTypeMwl = false;

    /**
     * Also selects the socket factory for both echo checks.
     */
    private boolean useSSL;

    public NetworkSession()
    {
        listenerList = new ArrayList<>();
        isSessionTypeMwl = false;
        useSSL = false;
    }
    
    /**
     * Initialize this session with given parameters:
     * <br><code>[0]</code> - remote Called AE title
     * <br><code>[1]</code> - remote Called AE host
     * <br><code>[2]</code> - remote Called AE port
     * <br><code>[3]</code> - optional flag whether TLS is used
     * @param sessType is either <code>mwl</code> or anything else
     * @param args is an array of various service parameters listed above
     */
    public void init(String sessType, String[] args) 
    {
        // A null args array fails here with NullPointerException, before any field is set.
        StringBuffer message = new StringBuffer();
        message.append("Initializing the Network Session: ");
        
        message.append("Parameters(");
        message.append(sessType);
        
        for (int i = 0; i < args.length; i++) {
            message.append(",");
            message.append(args[i]);
        }
        message.append(")");
            
        Tap.log.log(Level.INFO, message.toString());

        // The match ignores case, and a null sessType leaves the flag false.
        if (null != sessType && sessType.equalsIgnoreCase("mwl")) {
            isSessionTypeMwl = true;
        }
        // args must hold at least three entries, or this throws ArrayIndexOutOfBoundsException;
        // the port is trimmed, so " 4006 " parses, but a non-numeric port throws
        // NumberFormatException.
        calledAE = args[0];
        calledHost = args[1];
        calledPort = Integer.parseInt(args[2].trim());

        // Boolean.parseBoolean yields true only for "true" in any case, so any other fourth value
        // leaves TLS off.
        if (args.length >= 4) {
            useSSL = Boolean.parseBoolean(args[3]);
            if (useSSL) {
                setTLSConfigurations();
            }
        }

        Tap.log.log(Level.INFO, "Initializing the Network Job Manager.");
        // Created last, after all connection fields are set; the manager receives this session.
        jobMgr = new NetworkJobManager(this);
    }

    /**
     * Loads a properties file named by the JVM system property TLS_CONFIG_FILE_PATH and copies
     * every entry into the JVM-wide system properties, so the values affect all code in the
     * process, not just this session.
     */
    private static void setTLSConfigurations() {
        String tlsFilePath = System.getProperty("TLS_CONFIG_FILE_PATH", null);
        Properties tlsProps = new Properties();

        // The labeled block lets a successful load leave early with break; the finally clause
        // still closes the stream. If loading fails, a warning is logged and whatever entries were
        // read are still copied below.
        tlsLoad:
        if (tlsFilePath != null && new File(tlsFilePath).isFile()) {
            InputStream fin = null;
            try {
                fin = new FileInputStream(tlsFilePath);
                tlsProps.load(fin);
                break tlsLoad;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Tap.log.warning("file " + tlsFilePath +  " not found. No TLS properties set, using default values in VM");
            } catch (IOException e) {
                e.printStackTrace();
                Tap.log.warning("properties loading failure while accessing " + tlsFilePath + ". No TLS properties set, using default values in VM");
            } finally {
                try {
                    if (fin != null) {
                        fin.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else if (tlsFilePath == null) {
            Tap.log.warning("no TLS properties set, using default values in VM");
        } else {
            Tap.log.warning("invalid TLS properties file \"" + tlsFilePath + "\", default values in VM used");
        }

        // Keys and values loaded by Properties.load are Strings, so these casts hold for
        // file-loaded entries.
        for (Map.Entry<Object, Object> entry : tlsProps.entrySet()) {
            String tlsPropKey = (String)entry.getKey();
            String tlsPropValue = (String)entry.getValue();
            System.setProperty(tlsPropKey, tlsPropValue);
        }
    }

    /**
     * Calls the appropriate create<i>SERVICE</i>Job() method of the NetworkJobManager and initializes job based on the input command.
     * A null value is returned if the input string does not start with a supported keyword
     * 
     * @param inputStr is a string representation command
     * @return a new NetworkJob represented by a DMiJob object or <code>null</code>
     */
    public DMiJob asynSend(String inputStr) 
    {
        Tap.log.log(Level.FINE, "The input command string to be executed: " + inputStr);
        NetworkJob nwJob = null;
        
        // Prefixes are tested in this order and are case-sensitive: "retrieve ..." creates a
        // C-MOVE job, while an unmatched string such as "ECHO" returns null. A null inputStr
        // throws NullPointerException.
        if (inputStr.startsWith("echo"))
        {
            nwJob = jobMgr.createECHOJob(inputStr);
        }
        else if (inputStr.startsWith("find"))
        {
            nwJob = jobMgr.createFINDJob(inputStr);
        }
        else if (inputStr.startsWith("retrieve"))
        {
            nwJob = jobMgr.createMOVEJob(inputStr);
        }
        else if (inputStr.startsWith("store"))
        {
            nwJob = jobMgr.createSTOREJob(inputStr);
        }
        return nwJob;        
    }

    /**
     * Copies the manager's current job set into a new array, so later job changes do not show in
     * the result.
     */
    public DMiJob[] getJobs() {
        Set<NetworkJob> jobList = jobMgr.getJobs();
        return jobList.toArray(new DMiJob[jobList.size()]);
    }

    /**
     * eventType and freq are ignored; adding the same listener twice keeps two entries, and
     * removal drops only the first.
     */
    public void addDMEventListener(int eventType, int freq, DMEventListener listener) {
        listenerList.add(listener);
    }

    public void removeDMEventListener(DMEventListener listener) {
        listenerList.remove(listener);
    }

    /**
     * Returns the live list, so callers see and can change the registrations.
     */
    public List<DMEventListener> getListenerList() {
        return listenerList;
    }

    public String getCalledAE() {
        return calledAE;
    }

    public String getCalledHost() {
        return calledHost;
    }

    public int getCalledPort() {
        return calledPort;
    }

    public boolean isSessionTypeMwl() {
        return isSessionTypeMwl;
    }

    /**
     * Delegates the job execution to the NetworkJobManager.
     * @param job
     */
    public void executeJob(NetworkJob job) {
        jobMgr.executeJob(job);
    }
    
    public void close()
    {
        jobMgr.close();
    }

    public DMiObject[] getRelated(String ieType, DMQuery q) 
    {
        return sendFindRequest(ieType, q, null);
    }

    public void getRelated(String ieType, DMQuery q, DMiObjectReceiver cb) 
    {
        sendFindRequest(ieType, q, cb);        
    }

    /**
     * Both getChildren forms always query at PATIENT level, whatever the query targets.
     */
    public DMiObject[] getChildren(DMQuery q) 
    {
        return sendFindRequest("PATIENT", q, null);
    }

    public void getChildren(DMQuery q, DMiObjectReceiver cb) 
    {
        sendFindRequest("PATIENT", q, cb);        
    }

    /**
     * Gathers the file of every composite under the given objects and stores them without deleting
     * them; prop is not used by any save overload.
     */
    public void save(DMiObject[] o, Hashtable prop) {
        DMiComposite[] allComps = getAllComposites(o);

        File[] filesToSave = new File[allComps.length];
        for (int i = 0; i < allComps.length; i++)
        {
            filesToSave[i] = new File(allComps[i].getFilePath());
        }
        installFiles(filesToSave, false);
    }

    public  void save(DMiObject o, Hashtable prop) {
        DMiObject[] dmoList = { o };
        save(dmoList, prop);
    }

    public void save(DMiComposite o, Hashtable prop) {
        File[] filesToSave = {
                new File(o.getFilePath()) 
        };
        installFiles(filesToSave, false);        
    }
    
    public void installFiles(File[] files, boolean destroy)
    {
        // The store job is not started here; this method only waits for the manager to finish it.
        NetworkCommand storeCmd = NetworkCommand.createNetworkCommandForSTORE(files, true);
        DMiJob storeJob = asynSend(storeCmd.getCommandArgString());
        
        // Blocks with no timeout, unlike sendFindRequest; an interrupted sleep is printed and
        // polling continues.
        while(!(Boolean) storeJob.getProperty("JOB_COMPLETE")) {
            try {
                Thread.sleep(50);
            } catch (Exception ex) {
                System.out.println("Exception occured while putting the thread to sleep");
            }
        }     
        Tap.log.log(Level.INFO, "C-STORE Job ID: " + storeJob.getJobHandle() + " completed with status = " + storeJob.getStatusString());
        // The stored study, series and SOP UID map is only logged at FINE; nothing is returned to
        // the caller.
        Object val = storeJob.getProperty("RESULT");
        if (val != null) {
            Map <String, Map <String, List <String>>>  resMap = (Map <String, Map <String, List <String>>>) val;
            Tap.log.log(Level.FINE,"Map of Stored StudyUID, Series UID and SopUID: " + resMap);            
        }
        
        // When destroy is true each file is deleted after the job completes; a failed delete is
        // reported on stderr and the rest are still tried.
        if (destroy) {
            for(int i=0; i<files.length; i++) {
                boolean del = files[i].delete();
                if (!del) {
                    System.err.println("Unable to delete the file: " + files[i].getAbsolutePath());
                }
            }
        }     
    }
    
    public boolean isLocalServerAlive()
    {
        try {
            NetworkCommand echoCmd = NetworkCommand.createNetworkCommandForECHO(false);
            EchoSCU ce = new EchoSCU(jobMgr.SCP_TITLE, "127.0.0.1", jobMgr.SCP_PORT);
            ce.setSocketFactory(isSSLused() ? SSLSocketFactory.getDefault() : SocketFactory.getDefault());
            Object result = ce.executeCmd (echoCmd, null);

            if ((Integer)result != 0) {
                return false;
            }
            return true;
        }
        catch (Exception e) {
            Tap.log.log(Level.WARNING, "Exception caught in isServerAlive: ", e);
            return false;
        }

    }
    
    /**
     * Works like isLocalServerAlive but targets the AE title, host and port stored by init.
     */
    public boolean pingRemote()
    {
        try {
            NetworkCommand echoCmd = NetworkCommand.createNetworkCommandForECHO(false);
            // The ping to the remote peer uses the same TLS choice as this session.
            EchoSCU ce = new EchoSCU(calledAE, calledHost, calledPort);
            ce.setSocketFactory(isSSLused() ? SSLSocketFactory.getDefault() : SocketFactory.getDefault());
            Object result = ce.executeCmd (echoCmd, null);

            if ((Integer)result != 0) {
                return false;
            }
            return true;
        }
        catch (Exception e) {
            Tap.log.log(Level.WARNING, "Exception caught in pingRemote: ", e);
            return false;
        }

    }

    /**
     * These DMiSession lookups, cache and install operations are unsupported and always throw.
     */
    public DMiObject getDMiObject(String type, String id) {
        throw new UnsupportedOperationException("Not supported.");
    }

    public DMiComposite getComposite(String id) {
        throw new UnsupportedOperationException("Not supported.");
    }

    public DMiComposite[] getComposites() {
        throw new UnsupportedOperationException("Not supported.");
    }

    public int getNumberOfComposites() {
        throw new UnsupportedOperationException("Not supported.");
    }

    public void install(InputStream is) throws IOException
    {
        throw new UnsupportedOperationException("Not supported.");
    }
    
    /**
     * Prints a hint to use the asynchronous path before throwing.
     */
    public String[] send(String str)
    {
        System.err.println("Please use asyncSend() method instead..");
        throw new UnsupportedOperationException("Not supported.");       
    }

    public void ClearCache()
    {
        throw new UnsupportedOperationException("Not supported.");
    }

    
    // Backend methods
    
    private DMiObject[] sendFindRequest(String ieType, DMQuery q, DMiObjectReceiver cb)
    {
        // Runs a C-FIND and waits for it; with no callback the results are returned, otherwise
        // they are delivered to cb and an empty array is returned.
        DMiObject[] nwDMOs = new DMiObject[0];
        
        // Any other level, such as "VISIT", falls back to lowercase "patient" with a warning;
        // valid levels keep their original case.
        if (!ieType.equalsIgnoreCase("PATIENT") && 
        	!ieType.equalsIgnoreCase("STUDY") && 
        	!ieType.equalsIgnoreCase("EXAM") && 
        	!ieType.equalsIgnoreCase("SERIES") && 
        	!ieType.equalsIgnoreCase("IMAGE"))   {
            Tap.log.log(Level.WARNING, "The ieType of \"" + ieType + "\" is not supported; defaulting to \"patient\"");
            ieType = "PATIENT".toLowerCase();
        } 
        
        NetworkSession mySession = this;
        
	    // Create a job and a command.
	    NetworkCommand findCmd;
	    
	    // Failures while building the command surface as DMException.
	    try {
	        findCmd = NetworkCommand.createNetworkCommandForFIND(ieType, q, isSessionTypeMwl, false);
	    } catch (Exception ex) {
	        throw new DMException("could not create C-FIND job", ex);
	    }
	    
        DMiJob findJob =  asynSend(findCmd.getCommandArgString());
        // The find job is started at once, unlike the store job in installFiles.
        findJob.executeImmediately();

        // servicedTime grows only for DMiJob2 jobs and resets whenever progress rises; plain
        // DMiJob jobs never time out. With the default 50000 and 50 ms sleeps, 1001 polls without
        // progress give 50050 and throw.
        int servicedTime = 0;
        int sleepTime    = 50;
        long oldProgress = 0;
        
        // Poll until the job completes; the timeout restarts whenever the job reports progress.
        while(!(Boolean) findJob.getProperty("JOB_COMPLETE")) {
          try {
            Thread.sleep(sleepTime);

            if (findJob instanceof DMiJob2) {
                long newProgress = ((DMiJob2) findJob).getJobProgress();

                if (newProgress>oldProgress) {
                    servicedTime = 0;
                    oldProgress = newProgress;
                } else {
                    servicedTime += sleepTime;
                    oldProgress = newProgress;
                }
            }
            if (servicedTime>REQ_TIME_OUT) {
            	throw new DMException("Request Timed out for Job ID: " + findJob.getJobHandle());
            }
          } 
          catch (Exception ex) {
              throw new DMException(ex);
          }
        }
        
        // RESULT is expected to be a DMiObject array; when it is null the empty array stays.
        Object val = findJob.getProperty("RESULT");
        if (null != val)
        {
            nwDMOs = (DMiObject[]) val;
        } 
        
        // After the last result, one more NetworkObject built with null arguments and this session
        // is passed to cb.
        if (cb != null) {
            for(int i=0; i<nwDMOs.length; i++) {
                cb.gotOne(nwDMOs[i]);
            }
            cb.gotOne(new NetworkObject(null, mySession, null));
            return new DMiObject[0];
        } else {
        	return nwDMOs;
        }
    }
  
    /**
     * Flattens the composites of each object, in order, by calling getComposites with null.
     */
    private DMiComposite[] getAllComposites(DMiObject[] dmiObjects) 
    {
        List<DMiComposite> list = new ArrayList<>(dmiObjects.length);

        for (int i = 0; i < dmiObjects.length; i++)
        {
            DMiObject object = dmiObjects[i];

            DMiComposite[] composites = object.getComposites(null);
            for (int compositesIndex = 0; compositesIndex < composites.length; compositesIndex++)
            {
                list.add(composites[compositesIndex]);
            }
        }
        return list.toArray(new DMiComposite[0]);
    }
    
    /**
     * Manual test that registers this class under a session name, opens a DMSession with three
     * connection arguments, and shows it in a DmuBrowser window.
     */
    public static void main(String[] args)
    {
        String remoteAE = "REMOTE_AE";
        String remoteHost = "203.0.113.10";
        String remotePort = "4006";
        
        String[] nwArgs = { remoteAE, remoteHost, remotePort };
               
        System.err.println("Creating New Network Session..");
        DMSession.insertSession("NewTapNetwork", "com.ge.med.terra.tap.dm.dicomnetwork.NetworkSession");
        DMSession tapNWS = new DMSession("NewTapNetwork", null, nwArgs);
        
        
        JFrame jf = new JFrame("Test Frame");
        JPanel jp = new JPanel(new BorderLayout());
        DmuBrowser dmu = new DmuBrowser();
        dmu.setDB(tapNWS);
        jp.add(dmu, BorderLayout.CENTER);
        jf.add(jp);
        jf.setPreferredSize(new Dimension(700, 700));
        jf.pack();
        jf.setVisible(true);
        // Called after setVisible, so the window is centred on screen once it is already shown.
        jf.setLocationRelativeTo(null);
    }

    /**
     * False until init receives a fourth argument of "true".
     */
    public boolean isSSLused() {
        return useSSL;
    }
}
