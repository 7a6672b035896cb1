/*
 * Exposes a DICOMDIR file as a data-manager session: init turns name=value arguments into
 * properties, opens the Dicomdir and builds a composite writer over it. Queries walk the directory
 * records of one level, wrap each record as a DicomdirObject and pass it to a receiver that can
 * stop the walk; the array variants collect through such a receiver. Saving goes from objects to
 * composites to installFiles, which has the writer add records and then copies or compresses each
 * new file under the mount directory, firing event type 1. The cancel and closed flags, set by
 * send("endWrite") and close(), block saving until init runs again; send also handles encoding,
 * tool path, patientInfo and makeCD, which releases the DICOMDIR, burns it with external tools and
 * reopens the session.
 */
package com.ge.med.terra.tap.dm.dicomdir;

import com.garberex.dicom.DicomObject;
import com.garberex.dicom.TransferSyntax;
import com.garberex.dicom.codec.Compression;
import com.ge.med.terra.tap.Tap;
import com.ge.med.terra.tap.dm.DMEvent;
import com.ge.med.terra.tap.dm.DMEventListener;
import com.ge.med.terra.tap.dm.DMException;
import com.ge.med.terra.tap.dm.DMQuery;
import com.ge.med.terra.tap.dm.peer.DMiComposite;
import com.ge.med.terra.tap.dm.peer.DMiJob;
import com.ge.med.terra.tap.dm.peer.DMiObject;
import com.ge.med.terra.tap.dm.peer.DMiObjectReceiver;
import com.ge.med.terra.tap.dm.peer.DMiSession;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;

/**
 * Provides the data manager media transport session access to a DICOMDIR formatted file. This class includes methods
 * necessary to configure and access the file, store new composite objects, and release the file.
 *
 */
public class DicomdirSession implements DMiSession {
    /**
     * Size of the direct buffer that copyFileNIO fills on each read.
     */
    private static final int BUFFER = 8192;

    private Dicomdir dicomdir;
    private Properties sessionProps = new Properties();

    private File dicomMountDir;
    private String cdWritePath = null;

    /**
     * Listeners grouped by event type, where the array index is the event ID; a group's list is
     * created on its first add.
     */
    private ArrayList[] listenerList = new ArrayList[10];

    private DicomdirCompositeWriter compWriter;
    /**
     * Labels set by send("patientInfo=..."); entry i becomes the event message for the i-th object
     * of an array save, and the array is reset to empty after such a save completes.
     */
    private String[] patientInfo = new String[0];
    /**
     * Index of the object being saved by save(DMiObject[]); installFiles uses it to choose the
     * patientInfo entry.
     */
    private int trackForDMObject = 0;

    /**
     * Volatile so a save loop running on another thread sees a cancel or close set through send or
     * close.
     */
    protected volatile boolean cancel = false;
    protected volatile boolean closed = false;

    // error message when cancel happened or session was closed
    private final String cancelCloseMsg = "Either Session is closed or a cancel request has been received. " +
            "This session cannot be reused for saving.";

    /**
     * Initializes the session to access DICOMDIR format data
     *
     * @param pathToFile
     *            Path to a file that is formatted in DICOMDIR. Must not be null
     * @param args
     *            Arguments for initialization in the format [paramName1=paramValue1][paramName1=paramValue1]...
     */
    @Override
    public void init(String pathToFile, String[] args) {
        // Arguments count as named only when the first one contains '='; then every one must, so
        // {"a=1","b"} throws while {"b","a=1"} is ignored entirely.
        if (args != null) { // preProcess parameters
            if ((args.length > 0) && (args[0].indexOf("=") != -1)) {
                parseNamedParams(args);
            }
        }

        // Clearing both flags lets a closed session be reopened, as makeCD does after burning.
        cancel = false;
        closed = false;
        // sessionProps is never cleared, so properties from earlier init calls remain visible to
        // later ones.
        dicomdir = new Dicomdir(pathToFile, sessionProps);
        dicomMountDir = new File(dicomdir.getMountFilePath());
        compWriter = new DicomdirCompositeWriter(dicomdir);
    }

    /**
     * Splits at the first '=': "k=a=b" gives key "k" and value "a=b"; a later duplicate key
     * overwrites the earlier value.
     */
    private void parseNamedParams(String[] args) {
        for (int i = 0; i < args.length; i++) {
            String param = args[i];
            int ind = param.indexOf("=");
            if (ind == -1) {
                throw new IllegalArgumentException("Wrong parameter syntax: " + param);
            }
            String pname = param.substring(0, ind);
            String pvalue = param.substring(ind + 1);
            sessionProps.setProperty(pname, pvalue);
        }
    }

    public Dicomdir getDicomdir() {
        return dicomdir;
    }

    @Override
    public DMiObject[] getChildren(final DMQuery q) {

        // The top-level children of the session are the PATIENT records.
        return getRelated("PATIENT", q);
    }

    @Override
    public void getChildren(final DMQuery q, final DMiObjectReceiver cb) {
        getRelated("PATIENT", q, cb);
    }

    @Override
    public DMiObject[] getRelated(final String ieType, final DMQuery q) {
        // The receiver returns true every time, so the walk never stops early and the list holds
        // every match.
        final ArrayList<DMiObject> list = new ArrayList<DMiObject>();
        final DMiObjectReceiver rcvr = new DMiObjectReceiver() {
            @Override
            public boolean gotOne(DMiObject ob) {
                list.add(ob);
                return true;
            }
        };
        getRelated(ieType, q, rcvr);
        return list.toArray(new DMiObject[0]);
    }

    @Override
    public void getRelated(final String ieType, final DMQuery q, final DMiObjectReceiver cb) {
        // A null query accepts every record; the loop ends as soon as the receiver returns false.
        List<DirectoryRecord> drs = dicomdir.getDirectoryRecords(ieType);

        for (int i = 0; i < drs.size(); i++) {
            DicomdirObject obj = new DicomdirObject(ieType, dicomdir, drs.get(i).getOffset(), drs.get(i).getTags());
            if (q == null || q.valid(obj)) {
                if (!cb.gotOne(obj)) {
                    return;
                }
            }
        }
    }

    @Override
    public DMiComposite getComposite(String id) {
        // The id is taken as a filesystem path; a missing path or a directory gives null.
        File f = new File(id);
        if (f.exists() && !f.isDirectory()) {
            return new DicomdirComposite(f, dicomdir);
        }
        return null;
    }

    @Override
    public DMiComposite[] getComposites() {
        // returns all the composites under top level Patients Node of the
        // Dicomdir

        List<DirectoryRecord> rootDRs = dicomdir.getDirectoryRecords("PATIENT");

        // Flattens the composite records found beneath each patient into one list, patient by
        // patient.
        ArrayList<DirectoryRecord> compositeDRs = new ArrayList<DirectoryRecord>();
        for (DirectoryRecord dr : rootDRs) {
            compositeDRs.addAll(Arrays.asList(dicomdir.getAllCompositeDirectoryRecords(dr)));
        }

        DMiComposite[] compList = new DMiComposite[compositeDRs.size()];
        for (int i = 0; i < compList.length; i++) {
            // Each file path comes from the record's Referenced File ID resolved against the mount
            // directory.
            compList[i] = new DicomdirComposite(new File(compositeDRs.get(i).getRepCompositePath()), dicomdir);
        }

        return compList;
    }

    @Override
    public int getNumberOfComposites() {
        // The count is found by building the full composite array on each call.
        return getComposites().length;
    }

    @Override
    public void save(DMiObject[] dmos, Hashtable prop) {
        // Checked before each object, so a cancel or close stops the loop at the next object
        // boundary; files already installed stay in the DICOMDIR.
        for (int i = 0; i < dmos.length; i++) {
            if (cancel || closed) {
                throw new DMException(cancelCloseMsg);
            }
            // Recorded before the save so installFiles can label its event with this object's
            // patientInfo entry.
            trackForDMObject = i;
            save(dmos[i], prop);
        }
        // Reached only when every object saved; an exception leaves the previous patientInfo in
        // place.
        patientInfo = new String[0];
    }

    @Override
    public void save(DMiObject dmo, Hashtable prop) {
        DMiComposite[] comps = dmo.getComposites(null);
        for (int i = 0; i < comps.length; i++) {
            if (cancel || closed) {
                throw new DMException(cancelCloseMsg);
            }
            save(comps[i], prop);
        }
    }

    @Override
    public void save(DMiComposite comp, Hashtable prop) {
        Tap.log.log(Level.INFO, "Installing: " + comp.getFilePath());
        // Installed with destroy false, so the caller's file is kept.
        File[] toInstall = { new File(comp.getFilePath()) };
        try {
            installFiles(toInstall, false);
        } catch (IOException ex) {
            ex.printStackTrace();
            // The IOException is rethrown as a DMException carrying its message.
            throw new DMException("Installation failed: " + ex.getMessage());
        }
    }

    @Override
    public void install(InputStream is) throws IOException {
        // installing is not possible on read-only media
        if (dicomdir.isReadOnly()) {
            // Checked before the stream is read; on this path the stream is left open.
            throw new IllegalStateException("Can't install: READ-ONLY MEDIA");
        }

        // The stream is spooled to a temporary file because installation works on files; destroy
        // true deletes it afterwards, and deleteOnExit covers the case where installation throws
        // first.
        File destFile = File.createTempFile("comp", ".dcm");
        destFile.deleteOnExit();
        FileOutputStream fos = new FileOutputStream(destFile);
        // len starts at 1 only to enter the loop; a read of 0 writes nothing and -1 ends it.
        int len = 1;
        byte[] bbuff = new byte[32768];
        while (len != -1) {
            len = is.read(bbuff);
            if (len > 0)
                fos.write(bbuff, 0, len);
        }
        fos.close();
        is.close();
        installFiles(new File[] { destFile }, true);
    }

    /**
     * Both streams are closed in finally; a FileNotFoundException from opening either file
     * propagates to the caller.
     */
    private void compressImage(File srcFile, File destFile) throws FileNotFoundException {
        FileInputStream fis = new FileInputStream(srcFile);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(destFile);
            compressImage(fis, fos);
        } finally {
            closeOpenStream(fis);
            closeOpenStream(fos);
        }
    }

    /**
     * Without JPEG lossless encoding the object is read and written back unchanged; on any failure
     * the object as read is written instead, and errors from that fallback are ignored.
     */
    private void compressImage(InputStream is, FileOutputStream fos) {
        DicomObject dcm = new DicomObject();
        try {
            dcm.read(is);

            Compression compressedDicom = new Compression(dcm);

            if (dicomdir.getEncoding().equalsIgnoreCase("JPEGLossLess")) {
                // The Transfer Syntax UID is updated as well, so the file meta information names
                // the syntax of the compressed pixel data.
                compressedDicom.compress(8197);
                // Transfer Syntax UID (0002,0010)
                compressedDicom.getDicomObject().set_ge(0x0002, 0x0010,
                        TransferSyntax.JPEGLosslessUID.getValue());
            }

            compressedDicom.getDicomObject().write(fos, true);

        } catch (Exception ex) {
            ex.printStackTrace();
            try {
                dcm.write(fos, true);
            } catch (Exception ex1) {
            }
        }
    }

    public void sendEvent(int eventType, String msg, Object source) {
        fireEvent(new DMEvent(eventType, msg, source));
    }

    /**
     * An event ID with no listener list, or outside the array, is dropped; listeners run
     * synchronously on the caller's thread in the order they were added.
     */
    public void fireEvent(DMEvent event) {
        try {
            if (listenerList[event.getID()] == null) {
                return;
            }
        } catch (ArrayIndexOutOfBoundsException ex) {
            return;
        }

        Iterator i = listenerList[event.getID()].iterator();
        while (i.hasNext()) {
            ((DMEventListener) i.next()).actionPerformed(event);
        }
    }

    @Override
    public void addDMEventListener(int eventType, int freq, DMEventListener listener) {
        // freq is not used. Adding the same listener twice registers it twice, so it is notified
        // twice per event.
        if (listenerList[eventType] == null)
            listenerList[eventType] = new ArrayList();
        listenerList[eventType].add(listener);
    }

    @Override
    public void removeDMEventListener(DMEventListener l) {
        // Removes one occurrence of the listener from every event-type list.
        if (listenerList != null) {
            for (int i = 0; i < listenerList.length; i++) {
                if (listenerList[i] != null)
                    listenerList[i].remove(l);
            }
        }
    }

    @Override
    public String[] send(String str) {
        // Only "endWrite" is matched ignoring case; the other commands are case-sensitive
        // prefixes, and only patientInfo returns a non-null result.
        if (null == str) {
            Tap.log.log(Level.INFO, "Ignoring NULL command received from user. ");
            return null;
        }

        Tap.log.log(Level.INFO, "Received user-sent input command string = " + str);

        if (str.equalsIgnoreCase("endWrite")) {
            Tap.log.log(Level.WARNING, "Cancel signal received from User. The current session will be cancelled and "
                    + "it cannnot be reused.");
            // cancel is set before closing so running save loops fail at their next check.
            cancel = true;
            close();
        } else if (str.startsWith("Encoding")) {
            // processValue returns the text after the first '=', or null when there is none.
            String encoding = processValue(str);
            dicomdir.setEncoding(encoding);
        } else if (str.startsWith("path")) {
            cdWritePath = processValue(str);
        } else if (str.startsWith("makeCD")) {
            boolean closedHere = false;
            try {
                // Read before close(), which drops the dicomdir reference; used only in the
                // fine-level log below.
                int position = dicomdir.getBufferPosition();
                close();
                closedHere = true;
                // The ISO is written to the working directory, and a leftover one is deleted
                // first.
                String iso = "archive.iso";
                String mkisofsCmd = "mkisofs -R -o " + iso + "  " + dicomMountDir;
                String cdrecordCmd = "cdrecord dev=1,0,0 ";

                File isoFile = new File(iso);
                if (isoFile.exists()) {
                    isoFile.delete();
                }

                String[] devs = getCdRom(cdWritePath);

                // The session is reopened before throwing so it stays usable when no drive is
                // found.
                if (devs == null || devs.length == 0) {
                    // no CD-ROM drive, reopen the session
                    init(dicomMountDir.getPath(), null);
                    throw new IllegalStateException("No CD-ROM drive found");
                }

                // On Windows cdrecord is started through cmd.exe, and an explicit path is joined
                // with a backslash.
                if (System.getProperty("os.name").startsWith("Windows")) {
                    if (cdWritePath == null) {
                        mkisofsCmd = "mkisofs -R -o " + iso + "  " + dicomMountDir;
                        cdrecordCmd = "cmd.exe /c start cdrecord ";
                    } else {
                        mkisofsCmd = cdWritePath + "\\mkisofs -R -o " + iso + "  " + dicomMountDir;
                        cdrecordCmd = "cmd.exe /c start " + cdWritePath + "\\cdrecord ";

                    }
                    // Only the first drive reported by getCdRom is used.
                    cdrecordCmd += "dev=" + devs[0] + " ";
                } else {
                    // "path" names the folder of cdrecord here too; without it cdrecord is found on PATH
                    cdrecordCmd = (cdWritePath == null ? "" : cdWritePath + "/") + "cdrecord dev=" + devs[0] + " ";
                }
                // Both output streams are drained on background threads so the child process
                // cannot stall on a full pipe.
                Process p1 = Runtime.getRuntime().exec(mkisofsCmd);
                devnull(p1.getInputStream());
                devnull(p1.getErrorStream());
                int t = p1.waitFor();
                t = p1.exitValue();
                Tap.log.log(Level.INFO, "makeCD: exitValue = {0}" + p1.exitValue());
                // The ISO is burned only when mkisofs exits with status 0.
                if (t == 0) {
                    p1 = Runtime.getRuntime().exec(cdrecordCmd + iso);
                    devnull(p1.getInputStream());
                    devnull(p1.getErrorStream());
                    t = p1.waitFor();
                    t = p1.exitValue();
                    if (Tap.logLevel >= Tap.LEVEL_FINE) {
                        Tap.log.fine("exitValue===" + p1.exitValue());
                        Tap.log.fine("position===" + position);
                    }
                }
                // reopen the session (close() released the DICOMDIR for mkisofs)
                init(dicomMountDir.getPath(), null);
            } catch (Exception ex) {
                ex.printStackTrace();
                // Reopens only when this call closed the session and it has not been reopened yet.
                if (closedHere && dicomdir == null) {
                    init(dicomMountDir.getPath(), null);
                }
                throw new DMException("makeCD failed: " + ex.getMessage());
            }
        } else if (str.startsWith("patientInfo")) {
            // patientInfo passed to the DM lib is sent in the form of:
            // patientName-mrn-birthDate patientInfoDelimiter patientName-mrn-birthDate
            // patientInfoDelimiter is implemented as follows:
            String multi_patient_info_delimiter = Tap.getProperty("muliti_patient_info_delimiter", "\\\\\\\\");
            // The delimiter is applied as a regular expression by String.split.
            String val = processValue(str);

            if (val != null) {
                val = val.trim();
                // An empty or missing value leaves the previous patientInfo, which is still
                // returned.
                if (!val.equalsIgnoreCase("")) {
                    patientInfo = val.split(multi_patient_info_delimiter);
                }
            }

            Tap.log.log(Level.INFO, "patientInfo :" + Arrays.asList(patientInfo));
            return patientInfo;
        }

        return null;
    }

    /**
     * "path=/opt/tools" gives "/opt/tools"; "path" alone gives null.
     */
    private String processValue(String str) {
        int index = str.indexOf('=');
        if (index >= 0) {
            return str.substring(index + 1, str.length());
        }
        return null;
    }

    /**
     * Runs cdrecord -scanbus and keeps the first token of each line containing "Removable CD-ROM"
     * beyond index 1; an IOException yields an empty array, never null.
     */
    public static String[] getCdRom(String path) {
        ArrayList<String> al = new ArrayList<String>(3);
        try {
            String scanBus = null;
            if (System.getProperty("os.name").startsWith("Windows")) {
                if (path == null) {
                    scanBus = "cdrecord -scanbus";
                } else {
                    scanBus = path + "\\cdrecord -scanbus";
                }
            } else {
                scanBus = (path == null ? "" : path + "/") + "cdrecord -scanbus";
            }
            Process p = Runtime.getRuntime().exec(scanBus);
            devnull(p.getErrorStream());

            LineNumberReader l = new LineNumberReader(new InputStreamReader(p.getInputStream()));
            while (true) {
                String str = l.readLine();
                if (str == null)
                    break;
                if (str.indexOf("Removable CD-ROM") > 1) {
                    StringTokenizer st = new StringTokenizer(str);
                    al.add(st.nextToken());
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return al.toArray(new String[al.size()]);
    }

    /**
     * Reads and discards the stream on a daemon thread so it cannot keep the JVM alive; read
     * errors end it silently and the stream is not closed.
     */
    public static void devnull(final InputStream is) {
        Thread t = new Thread() {
            public void run() {
                byte[] buff = new byte[2000];
                try {
                    for (int len; (len = is.read(buff)) >= 0;) {
                    }
                } catch (IOException ex) {
                }
            }
        };
        t.setDaemon(true);
        t.setName("devnull");
        t.start();
    }

    @Override
    public void close() {
        System.out.println("Closing the Dicomdir Session");
        // dicomdir and compWriter are nulled, so methods that use them need init again before use.
        dicomdir.close();
        compWriter = null;
        dicomdir = null;
        closed = true;

    }

    @Override
    public void installFiles(File[] files, boolean destroy) throws IOException {

        // Same guard as the save methods, so a direct installFiles call is also refused after a
        // cancel or close.
        if (cancel || closed) {
            throw new DMException("Either Session is closed or a cancel request has been received and save "
                    + "operation has been cancelled. This session cannot be reused for saving.");
        }

        // installing is not possible on read-only media
        if (dicomdir.isReadOnly()) {
            throw new IllegalStateException("Can't install: READ-ONLY MEDIA");
        }

        long start = System.currentTimeMillis();
        String addedDetails = "";

        // install files, skipping those already present in the DICOMDIR
        for (int i = 0; i < files.length && !cancel && !closed; i++) {
            Tap.log.log(Level.INFO, "Installing [{0}]", files[i].getAbsolutePath());
            // The writer adds the file's records and returns details used as the default event
            // message; isAlreadyExists then tells whether the file was already present, in which
            // case nothing is copied and no event fires.
            addedDetails = compWriter.updateDicomdir(files[i]);
            if (!compWriter.isAlreadyExists()) {
                // actual installation
                File destFile = new File(compWriter.getRefFileIDPath());
                File fDir = destFile.getParentFile();
                if (!fDir.exists())
                    fDir.mkdirs();

                if (dicomdir.getEncoding().equalsIgnoreCase("JPEGLossless")) {
                    compressImage(files[i], destFile);
                } else {
                    copyFileNIO(files[i], destFile);
                }
                // The message is this object's patientInfo entry when one exists, otherwise the
                // writer's details; the source is the destination path.
                sendEvent(1, patientInfo.length > trackForDMObject ? patientInfo[trackForDMObject]
                        : addedDetails, destFile.getAbsolutePath());
            }
        }
        long timeExec = System.currentTimeMillis() - start;
        Tap.log.log(Level.FINE, "Total time taken for Installing: " + files.length + "  Files in millisecs : "
                + timeExec);
        // With destroy true every input is deleted, including skipped duplicates and files not
        // reached after a cancel.
        if (destroy) {
            for (File f : files) {
                f.delete();
            }
        }
    }

    @Override
    public DMiObject getDMiObject(String ieType, String offset) {
        // The offset string is parsed as a decimal long, so non-numeric text throws
        // NumberFormatException.
        DirectoryRecord dr = dicomdir.getDirectoryRecord(ieType, Long.parseLong(offset));

        if (null != dr) {
            // The record is returned only if its level equals the requested type, ignoring case.
            if (ieType.equalsIgnoreCase(dr.getLevel())) {
                return new DicomdirObject(ieType, dicomdir, dr.getOffset(), dr.getTags());
            }
        }

        return null;
    }

    @Override
    public DMiJob asynSend(String str) {
        throw new UnsupportedOperationException("Method asynSend() not yet implemented.");
    }

    @Override
    public DMiJob[] getJobs() {
        throw new UnsupportedOperationException("Method getJobs() not yet implemented.");
    }

    /**
     * No cache is kept, so there is nothing to clear.
     */
    @Override
    public void ClearCache() {

    }

    /**
     * FileOutputStream truncates an existing destination, so the copy fully replaces it.
     */
    private void copyFileNIO(File sourceFile, File destFile) throws IOException {
        if (!destFile.exists()) {
            destFile.createNewFile();
        }

        FileChannel source = new FileInputStream(sourceFile).getChannel();
        FileChannel dest = new FileOutputStream(destFile).getChannel();

        ByteBuffer buffer = ByteBuffer.allocateDirect(BUFFER);
        try {
            // Writes repeat until the buffer is drained because a channel write can be partial;
            // clear readies the buffer for the next read.
            while (source.read(buffer) != -1) {
                buffer.flip();
                while (buffer.hasRemaining()) {
                    dest.write(buffer);
                }
                buffer.clear();
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            closeOpenStream(source);
            closeOpenStream(dest);
        }
    }

    /**
     * Close errors are printed and ignored so a failure on one stream still lets the other close.
     */
    private static void closeOpenStream(Closeable closable) {
        if (closable != null) {
            try {
                closable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }
}
