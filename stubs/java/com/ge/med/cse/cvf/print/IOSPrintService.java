/*
 * Stand-in for the film printer (a DICOM film composer device). It is a plain javax.print
 * service: each job renders the pages of the Printable or Pageable it is given, laid out rows by
 * columns (PrintRowColFormat, default 1x1) on sheets written as PNG files into the folder named
 * by the system property cvf.print.filmdir (default: <java.io.tmpdir>/film). It reports
 * PrinterStatus (running while that folder can be written), PrintProgress for every page, and
 * the usual job events. Like a film composer, it keeps the last sheet of a series filming
 * (SeriesPrint) that is not full for the next job of the same layout unless ForcePrint is asked;
 * a job is also a PrinterJob, so it can be cancelled.
 */
package com.ge.med.cse.cvf.print;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.ServiceUIFactory;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashPrintJobAttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintJobAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttribute;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.event.PrintJobAttributeEvent;
import javax.print.event.PrintJobAttributeListener;
import javax.print.event.PrintJobEvent;
import javax.print.event.PrintJobListener;
import javax.print.event.PrintServiceAttributeListener;

public class IOSPrintService implements PrintService {

    private static final Logger logger = Logger.getLogger(IOSPrintService.class.getName());

    /** system property naming the folder the film sheets go to */
    public static final String DIR_PROPERTY = "cvf.print.filmdir";

    /** system property giving the pixels per page point (default 2) */
    public static final String SCALE_PROPERTY = "cvf.print.filmscale";

    /** film failure event types (see XpFilmErrorLookup) */
    static final int ERR_NOT_READY = 201;
    static final int ERR_WRITE = 203;
    static final int ERR_RENDER = 204;

    private static final int MAX_PAGES = 10000;

    private static final DocFlavor[] FLAVORS = {
        DocFlavor.SERVICE_FORMATTED.PAGEABLE, DocFlavor.SERVICE_FORMATTED.PRINTABLE };

    private static final AtomicInteger jobCount = new AtomicInteger();

    /** the job in progress; handed out again while it prints */
    private FilmJob current;

    /** cells of a series' last sheet that was not full, kept for the next job of that layout */
    private final List<BufferedImage> pending = new ArrayList<BufferedImage>();
    private int pendingRows;
    private int pendingCols;

    public IOSPrintService() {
    }

    /**
     * @return the folder the sheets are written to
     */
    public static File getFilmDir() {
        String dir = System.getProperty(DIR_PROPERTY);
        if (dir == null || dir.trim().length() == 0) {
            dir = new File(System.getProperty("java.io.tmpdir"), "film").getPath();
        }
        return new File(dir);
    }

    private static boolean isReady() {
        File d = getFilmDir();
        return (d.isDirectory() || d.mkdirs()) && d.canWrite();
    }

    @Override
    public String getName() {
        return "IOS Film Printer";
    }

    @Override
    public synchronized DocPrintJob createPrintJob() {
        if (current != null && current.isPrinting()) {
            return current;
        }
        current = new FilmJob();
        return current;
    }

    /**
     * In this stub both listener methods ignore the listener, so no service attribute event is
     * ever sent, even when the film folder stops being writable. The javax.print contract has the
     * service register the listener and report changes to it.
     */
    @Override
    public void addPrintServiceAttributeListener(PrintServiceAttributeListener listener) {
    }

    @Override
    public void removePrintServiceAttributeListener(PrintServiceAttributeListener listener) {
    }

    @Override
    public PrintServiceAttributeSet getAttributes() {
        PrintServiceAttributeSet set = new HashPrintServiceAttributeSet();
        set.add(new PrinterStatus(isReady()));
        return set;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends PrintServiceAttribute> T getAttribute(Class<T> category) {
        if (category == PrinterStatus.class) {
            return (T) new PrinterStatus(isReady());
        }
        return null;
    }

    @Override
    public DocFlavor[] getSupportedDocFlavors() {
        return FLAVORS.clone();
    }

    @Override
    public boolean isDocFlavorSupported(DocFlavor flavor) {
        for (DocFlavor f : FLAVORS) {
            if (f.equals(flavor)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Class<?>[] getSupportedAttributeCategories() {
        return new Class<?>[] { PrintRowColFormat.class, SeriesPrint.class, ForcePrint.class,
            MIDPrint.class, DndPrint.class };
    }

    @Override
    public boolean isAttributeCategorySupported(Class<? extends Attribute> category) {
        for (Class<?> c : getSupportedAttributeCategories()) {
            if (c == category) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Object getDefaultAttributeValue(Class<? extends Attribute> category) {
        return category == PrintRowColFormat.class ? new PrintRowColFormat(1, 1) : null;
    }

    /**
     * Returns null for every category, which javax.print defines as meaning the category is not
     * supported. Yet isAttributeCategorySupported in this stub reports five categories as
     * supported.
     */
    @Override
    public Object getSupportedAttributeValues(Class<? extends Attribute> category, DocFlavor flavor,
            AttributeSet attributes) {
        return null;
    }

    @Override
    public boolean isAttributeValueSupported(Attribute attrval, DocFlavor flavor, AttributeSet attributes) {
        return isAttributeCategorySupported(attrval.getCategory());
    }

    /**
     * Returns null without looking at the attributes, which javax.print reads as every attribute
     * being supported.
     */
    @Override
    public AttributeSet getUnsupportedAttributes(DocFlavor flavor, AttributeSet attributes) {
        return null;
    }

    @Override
    public ServiceUIFactory getServiceUIFactory() {
        return null;
    }

    @Override
    public String toString() {
        return getName() + " (" + getFilmDir() + ")";
    }

    /**
     * One film job. print() returns at once; the sheets are made on a thread of the job.
     */
    private class FilmJob extends PrinterJob implements DocPrintJob {

        private final int id = jobCount.incrementAndGet();
        private final PrintJobAttributeSet attributes = new HashPrintJobAttributeSet();
        private final List<PrintJobListener> listeners = new CopyOnWriteArrayList<PrintJobListener>();
        private final List<PrintJobAttributeListener> attrListeners =
            new CopyOnWriteArrayList<PrintJobAttributeListener>();
        private volatile boolean printing;
        private volatile boolean cancelled;
        private String jobName = "Film";

        boolean isPrinting() {
            return printing;
        }

        @Override
        public PrintService getPrintService() {
            return IOSPrintService.this;
        }

        @Override
        public PrintJobAttributeSet getAttributes() {
            return attributes;
        }

        @Override
        public void addPrintJobListener(PrintJobListener listener) {
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        @Override
        public void removePrintJobListener(PrintJobListener listener) {
            listeners.remove(listener);
        }

        @Override
        public void addPrintJobAttributeListener(PrintJobAttributeListener listener, PrintJobAttributeSet attrs) {
            if (listener != null && !attrListeners.contains(listener)) {
                attrListeners.add(listener);
            }
        }

        @Override
        public void removePrintJobAttributeListener(PrintJobAttributeListener listener) {
            attrListeners.remove(listener);
        }

        @Override
        public synchronized void print(Doc doc, PrintRequestAttributeSet request) throws PrintException {
            if (printing) {
                throw new PrintException("A film job is already in progress");
            }
            if (doc == null || !isDocFlavorSupported(doc.getDocFlavor())) {
                throw new PrintException("Document flavor not supported by the film printer");
            }
            final Object data;
            try {
                data = doc.getPrintData();
            } catch (IOException e) {
                throw new PrintException(e);
            }
            if (!(data instanceof Pageable) && !(data instanceof Printable)) {
                throw new PrintException("No printable data in the document");
            }
            int rows = 1;
            int cols = 1;
            if (request != null && request.get(PrintRowColFormat.class) != null) {
                PrintRowColFormat f = (PrintRowColFormat) request.get(PrintRowColFormat.class);
                rows = f.getRows();
                cols = f.getCols();
            }
            final int r = rows;
            final int c = cols;
            final boolean hold = request != null && request.get(SeriesPrint.class) != null
                && request.get(ForcePrint.class) == null;
            printing = true;
            cancelled = false;
            attributes.add(new PrintProgress(0));
            Thread t = new Thread("IOSFilmJob-" + id) {
                @Override
                public void run() {
                    runJob(data, r, c, hold);
                }
            };
            t.setDaemon(true);
            t.start();
        }

        private void runJob(Object data, int rows, int cols, boolean hold) {
            fire(PrintJobEvent.DATA_TRANSFER_COMPLETE);
            if (!isReady()) {
                finish(ERR_NOT_READY);
                return;
            }
            double scale = 2.0;
            try {
                scale = Double.parseDouble(System.getProperty(SCALE_PROPERTY, "2"));
            } catch (NumberFormatException e) {
                scale = 2.0;
            }
            String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
            List<BufferedImage> cells = new ArrayList<BufferedImage>();
            int sheet = 0;
            int page = 0;
            try {
                synchronized (IOSPrintService.this) {
                    if (!pending.isEmpty() && (pendingRows != rows || pendingCols != cols)) {
                        writeSheet(pending, pendingRows, pendingCols, stamp, ++sheet);
                    } else {
                        cells.addAll(pending);
                    }
                    pending.clear();
                }
                while (page < MAX_PAGES) {
                    if (cancelled) {
                        finish(PrintJobEvent.JOB_CANCELED);
                        return;
                    }
                    Printable p;
                    PageFormat pf;
                    int index;
                    if (data instanceof Pageable) {
                        Pageable pg = (Pageable) data;
                        int n = pg.getNumberOfPages();
                        if (n != Pageable.UNKNOWN_NUMBER_OF_PAGES && page >= n) {
                            break;
                        }
                        try {
                            p = pg.getPrintable(page);
                            pf = pg.getPageFormat(page);
                        } catch (IndexOutOfBoundsException e) {
                            break;
                        }
                        index = 0;
                        if (p instanceof Pageable || p == null) {
                            break;
                        }
                    } else {
                        p = (Printable) data;
                        pf = new PageFormat();
                        index = page;
                    }
                    BufferedImage cell = renderPage(p, pf, index, scale);
                    if (cell == null) {
                        break;
                    }
                    cells.add(cell);
                    page++;
                    if (cells.size() == rows * cols) {
                        writeSheet(cells, rows, cols, stamp, ++sheet);
                        cells.clear();
                    }
                    PrintProgress pp = new PrintProgress(page);
                    attributes.add(pp);
                    fireProgress();
                }
                if (!cells.isEmpty() && hold) {
                    synchronized (IOSPrintService.this) {
                        pending.addAll(cells);
                        pendingRows = rows;
                        pendingCols = cols;
                    }
                } else if (!cells.isEmpty()) {
                    writeSheet(cells, rows, cols, stamp, ++sheet);
                }
            } catch (IOException e) {
                logger.log(Level.WARNING, "Film sheet could not be written", e);
                finish(ERR_WRITE);
                return;
            } catch (Exception | Error e) {
                // every job ends with an event, whatever went wrong
                logger.log(Level.WARNING, "Film page could not be rendered", e);
                finish(ERR_RENDER);
                return;
            }
            logger.log(Level.INFO, "Film job " + id + ": " + page + " page(s) on " + sheet + " sheet(s) in " + getFilmDir());
            finish(PrintJobEvent.JOB_COMPLETE);
        }

        /** @return the page image, or null when the printable has no such page */
        private BufferedImage renderPage(Printable p, PageFormat pf, int index, double scale) throws Exception {
            int w = Math.max(1, (int) Math.round(pf.getWidth() * scale));
            int h = Math.max(1, (int) Math.round(pf.getHeight() * scale));
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            try {
                g.setColor(Color.BLACK);
                g.fillRect(0, 0, w, h);
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.scale(scale, scale);
                if (p.print(g, pf, index) != Printable.PAGE_EXISTS) {
                    return null;
                }
            } finally {
                g.dispose();
            }
            return img;
        }

        private void writeSheet(List<BufferedImage> cells, int rows, int cols, String stamp, int sheet)
                throws IOException {
            int cw = 0;
            int ch = 0;
            for (BufferedImage b : cells) {
                cw = Math.max(cw, b.getWidth());
                ch = Math.max(ch, b.getHeight());
            }
            BufferedImage out = new BufferedImage(cw * cols, ch * rows, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = out.createGraphics();
            g.setColor(Color.BLACK);
            g.fillRect(0, 0, out.getWidth(), out.getHeight());
            for (int i = 0; i < cells.size(); i++) {
                g.drawImage(cells.get(i), (i % cols) * cw, (i / cols) * ch, null);
            }
            g.dispose();
            File f = new File(getFilmDir(), String.format("film_%s_job%d_sheet%03d.png", stamp, id, sheet));
            if (!ImageIO.write(out, "png", f)) {
                throw new IOException("No PNG writer");
            }
        }

        // PrinterJob: only cancel is used (the film panel's Cancel); the job prints through print(Doc, ...)

        @Override
        public void cancel() {
            cancelled = true;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * These setters ignore their arguments in this stub. A JDK PrinterJob keeps the document
         * given here for print().
         */
        @Override
        public void setPrintable(Printable painter) {
        }

        @Override
        public void setPrintable(Printable painter, PageFormat format) {
        }

        @Override
        public void setPageable(Pageable document) {
        }

        /**
         * A JDK PrinterJob shows a dialog here and returns whether the user confirmed it. This
         * stub shows nothing and always returns false, as if the dialog had been cancelled.
         */
        @Override
        public boolean printDialog() {
            return false;
        }

        @Override
        public PageFormat pageDialog(PageFormat page) {
            return page;
        }

        @Override
        public PageFormat defaultPage(PageFormat page) {
            return (PageFormat) page.clone();
        }

        @Override
        public PageFormat validatePage(PageFormat page) {
            return page;
        }

        /**
         * Does nothing in this stub, whereas a JDK PrinterJob prints the document that was set.
         * Here sheets are made only through print(Doc, ...).
         */
        @Override
        public void print() {
        }

        /**
         * The copy count is ignored, and getCopies below always reports 1.
         */
        @Override
        public void setCopies(int copies) {
        }

        @Override
        public int getCopies() {
            return 1;
        }

        @Override
        public String getUserName() {
            return System.getProperty("user.name", "");
        }

        @Override
        public void setJobName(String jobName) {
            this.jobName = jobName;
        }

        @Override
        public String getJobName() {
            return jobName;
        }

        private void finish(int reason) {
            attributes.remove(PrintProgress.class);
            printing = false;
            if (reason == PrintJobEvent.JOB_COMPLETE) {
                fire(PrintJobEvent.JOB_COMPLETE);
            } else {
                fire(reason);
            }
            fire(PrintJobEvent.NO_MORE_EVENTS);
        }

        private void fireProgress() {
            PrintJobAttributeSet set = new HashPrintJobAttributeSet();
            Attribute pp = attributes.get(PrintProgress.class);
            if (pp != null) {
                set.add(pp);
            }
            PrintJobAttributeEvent e = new PrintJobAttributeEvent(this, set);
            for (PrintJobAttributeListener l : attrListeners) {
                l.attributeUpdate(e);
            }
        }

        private void fire(int reason) {
            PrintJobEvent e = new PrintJobEvent(this, reason);
            for (PrintJobListener l : listeners) {
                try {
                    switch (reason) {
                    case PrintJobEvent.DATA_TRANSFER_COMPLETE:
                        l.printDataTransferCompleted(e);
                        break;
                    case PrintJobEvent.JOB_COMPLETE:
                        l.printJobCompleted(e);
                        break;
                    case PrintJobEvent.JOB_CANCELED:
                        l.printJobCanceled(e);
                        break;
                    case PrintJobEvent.NO_MORE_EVENTS:
                        l.printJobNoMoreEvents(e);
                        break;
                    case PrintJobEvent.REQUIRES_ATTENTION:
                        l.printJobRequiresAttention(e);
                        break;
                    default:
                        l.printJobFailed(e);
                        break;
                    }
                } catch (RuntimeException ex) {
                    logger.log(Level.WARNING, "Film job listener failed", ex);
                }
            }
        }
    }
}
