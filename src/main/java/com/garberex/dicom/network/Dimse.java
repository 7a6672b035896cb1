package com.garberex.dicom.network;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Pairs a command with its optional data set. The data set is either held as an object or read
 * lazily from a stream.
 */
public class Dimse implements ULServiceMessage {

    private int presentationContextId;

    private Command command;

    private DicomObject dataset;

    private InputStream in;

    private OutputStream out;

    private int ts;

    private boolean deferredWriting = false;

    /**
     * For internal use ONLY!
     */
    Dimse(int pcId, Command command, InputStream in) {
        this.presentationContextId = pcId;
        this.command = command;
        this.in = in;
        this.ts = this.ts;
    }

    public Dimse(int pcId, Command command, DicomObject dataset) {
        this.presentationContextId = pcId;
        this.command = command;
        this.dataset = dataset;
    }

    public int getMessageType() {
        return 1004;
    }

    public int getPresentationContextId() {
        return presentationContextId;
    }

    public Command getCommand() {
        return command;
    }

    /**
     * @return Returns the dataset.
     */
    public DicomObject getDataSet() throws IOException, DicomException {
        // After the first successful read, the parsed object is cached and returned on every later
        // call.
        if (dataset != null) {
            return dataset;
        }
        if (in == null) {
            return null;
        }

        DicomObject ds = new DicomObject();
        // Parses with whatever transfer syntax setDatasetTransferSyntax stored. It must therefore
        // be set before the first call.
        ds.read(in, ts, true);
        dataset = ds;
        // The stream is closed and dropped, so getDataSetInputStream returns null after this.
        in.close();
        in = null;
        return dataset;
    }

    /**
     * True for a parsed data set or for a stream not yet read.
     */
    boolean hasDataSet() {
        return dataset != null || in != null;
    }

    /**
     * Read/write the data set directly from a stream.
     */

    public InputStream getDataSetInputStream() {
        // Null when the message was built from a DicomObject or once getDataSet has consumed the
        // stream.
        return in;
    }

    void setDatasetTransferSyntax(int ts) {
        this.ts = ts;
    }

    public OutputStream getDataSetOutputStream() {
        return out;
    }

    void setDataSetOutputStream(OutputStream out) {
        this.out = out;
    }

    public boolean isDeferredWriting() {
        return deferredWriting;
    }

    /**
     * When deferredWriting is true, the dataset-PDV is <b>not</b> written to the
     * output stream immediately. This gives the application user the
     * opportunity to handle the dataset-PDV on the fly. Default is false.
     * 
     * @param deferredWriting
     * @see #isDeferredWriting
     */
    public void setDeferredWriting(boolean deferredWriting) {
        this.deferredWriting = deferredWriting;
    }

}
