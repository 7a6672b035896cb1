/*
 * Watches one print job for a single doc and logs each event. Failures are logged with the film
 * error text for the event type. Completed, failed, canceled and no-more-events all call release,
 * which disposes the doc's print data when it is a DICOM pageable or printable port. Data-transfer
 * and attention events only log.
 */
package com.ge.med.cse.cvf.print;

import com.ge.med.cse.cvf.util.DicomPageablePort;
import com.ge.med.cse.cvf.util.DicomPrintablePort;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.print.Doc;
import javax.print.event.PrintJobEvent;
import javax.print.event.PrintJobListener;

/**
 * Logs the events of a film job and frees the printed copies of the doc once the job has ended.
 */
public class XpPrintJobListener implements PrintJobListener {

    private static final Logger logger = Logger.getLogger(XpPrintJobListener.class.getName());

    /** the doc being printed; released once */
    private Doc doc;

    public XpPrintJobListener(Doc doc) {
        this.doc = doc;
    }

    @Override
    public void printDataTransferCompleted(PrintJobEvent pje) {
        logger.log(Level.INFO, "Film data transfer completed");
    }

    @Override
    public void printJobCompleted(PrintJobEvent pje) {
        logger.log(Level.INFO, "Film job completed");
        release();
    }

    @Override
    public void printJobFailed(PrintJobEvent pje) {
        logger.log(Level.WARNING, "Film job failed: " + XpFilmErrorLookup.getErrorString(pje.getPrintEventType()));
        release();
    }

    @Override
    public void printJobCanceled(PrintJobEvent pje) {
        logger.log(Level.INFO, "Film job canceled");
        release();
    }

    @Override
    public void printJobNoMoreEvents(PrintJobEvent pje) {
        logger.log(Level.INFO, "Film job has no more events");
        release();
    }

    @Override
    public void printJobRequiresAttention(PrintJobEvent pje) {
        logger.log(Level.WARNING, "Film job requires attention");
    }

    /**
     * Disposes the port copies made for printing, once per job.
     */
    private synchronized void release() {
        // One job can send several ending events, such as completed followed by no more events.
        // After the first call the doc is null, so later calls return here.
        if (doc == null) {
            return;
        }
        Object data = null;
        try {
            data = doc.getPrintData();
        } catch (Exception e) {
            logger.log(Level.FINE, "No print data to release", e);
        }
        // The doc is cleared before disposing, so the work runs at most once even when
        // getPrintData or dispose throws.
        doc = null;
        if (data instanceof DicomPageablePort) {
            ((DicomPageablePort) data).dispose();
        } else if (data instanceof DicomPrintablePort) {
            ((DicomPrintablePort) data).dispose();
        }
    }
}
