package com.ge.med.cse.cvf.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.event.PrintJobAdapter;
import javax.print.event.PrintJobAttributeEvent;
import javax.print.event.PrintJobAttributeListener;
import javax.print.event.PrintJobEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Film pages, sheets and job events of the film printer stand-in.
 */
public class IOSPrintServiceTest {

    private File dir;

    @Before
    public void setUp() throws Exception {
        dir = Files.createTempDirectory("film").toFile();
        System.setProperty(IOSPrintService.DIR_PROPERTY, dir.getPath());
        System.setProperty(IOSPrintService.SCALE_PROPERTY, "0.25");
    }

    @After
    public void tearDown() {
        File[] fs = dir.listFiles();
        if (fs != null) {
            for (File f : fs) {
                f.delete();
            }
        }
        dir.delete();
        System.clearProperty(IOSPrintService.DIR_PROPERTY);
        System.clearProperty(IOSPrintService.SCALE_PROPERTY);
    }

    /** page i is filled white when white[i] */
    private static Printable page(final boolean white) {
        return new Printable() {
            public int print(Graphics g, PageFormat pf, int index) {
                if (index > 0) {
                    return NO_SUCH_PAGE;
                }
                g.setColor(white ? Color.WHITE : Color.BLACK);
                g.fillRect(0, 0, (int) pf.getWidth(), (int) pf.getHeight());
                return PAGE_EXISTS;
            }
        };
    }

    private static Pageable book(final int pages) {
        return new Pageable() {
            public int getNumberOfPages() {
                return pages;
            }

            public PageFormat getPageFormat(int i) {
                return new PageFormat();
            }

            public Printable getPrintable(int i) {
                if (i < 0 || i >= pages) {
                    throw new IndexOutOfBoundsException();
                }
                return page(true);
            }
        };
    }

    /** prints and waits for the end; returns the progress values seen, then the final event */
    private static List<Integer> print(DocPrintJob job, Object data, DocFlavor flavor, PrintRequestAttributeSet aset,
            final int[] endEvent) throws Exception {
        final List<Integer> progress = Collections.synchronizedList(new ArrayList<Integer>());
        final CountDownLatch done = new CountDownLatch(1);
        job.addPrintJobAttributeListener(new PrintJobAttributeListener() {
            public void attributeUpdate(PrintJobAttributeEvent e) {
                progress.add(((PrintProgress) e.getAttributes().get(PrintProgress.class)).getValue());
            }
        }, null);
        job.addPrintJobListener(new PrintJobAdapter() {
            public void printJobCompleted(PrintJobEvent e) {
                endEvent[0] = e.getPrintEventType();
            }

            public void printJobFailed(PrintJobEvent e) {
                endEvent[0] = e.getPrintEventType();
            }

            public void printJobNoMoreEvents(PrintJobEvent e) {
                done.countDown();
            }
        });
        job.print(new SimpleDoc(data, flavor, null), aset);
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return progress;
    }

    @Test
    public void statusFollowsTheFilmFolder() {
        IOSPrintService s = new IOSPrintService();
        assertTrue(s.getAttribute(PrinterStatus.class).getValue());
        File blocker = new File(dir, "blocker");
        System.setProperty(IOSPrintService.DIR_PROPERTY, new File(blocker, "x").getPath());
        try {
            assertTrue(blocker.createNewFile());
            assertFalse(s.getAttribute(PrinterStatus.class).getValue());
        } catch (Exception e) {
            throw new AssertionError(e);
        } finally {
            System.setProperty(IOSPrintService.DIR_PROPERTY, dir.getPath());
        }
    }

    @Test
    public void pagesAreLaidRowsByColumnsOnSheets() throws Exception {
        IOSPrintService s = new IOSPrintService();
        DocPrintJob job = s.createPrintJob();
        PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();
        aset.add(new SeriesPrint("SeriesPrint", null));
        aset.add(new PrintRowColFormat(2, 2));
        int[] end = new int[1];
        List<Integer> progress = print(job, book(5), DocFlavor.SERVICE_FORMATTED.PAGEABLE, aset, end);
        assertEquals(PrintJobEvent.JOB_COMPLETE, end[0]);
        // one progress event per page, counting from 1
        assertEquals(java.util.Arrays.asList(1, 2, 3, 4, 5), progress);
        // 5 pages on 2x2 sheets: a full sheet and a sheet with one page
        File[] sheets = dir.listFiles();
        assertEquals(2, sheets.length);
        java.util.Arrays.sort(sheets);
        BufferedImage first = ImageIO.read(sheets[0]);
        BufferedImage last = ImageIO.read(sheets[1]);
        assertEquals(first.getWidth(), last.getWidth());
        int cw = first.getWidth() / 2;
        int ch = first.getHeight() / 2;
        // the full sheet is white in every cell; the last has only its first cell printed
        assertEquals(0xFFFFFF, first.getRGB(cw + cw / 2, ch + ch / 2) & 0xFFFFFF);
        assertEquals(0xFFFFFF, last.getRGB(cw / 2, ch / 2) & 0xFFFFFF);
        assertEquals(0, last.getRGB(cw + cw / 2, ch + ch / 2) & 0xFFFFFF);
        // the job no longer counts as printing
        assertTrue(job.getAttributes().get(PrintProgress.class) == null);
    }

    @Test
    public void printableWithoutFormatIsOneByOne() throws Exception {
        IOSPrintService s = new IOSPrintService();
        int[] end = new int[1];
        List<Integer> progress = print(s.createPrintJob(), page(true), DocFlavor.SERVICE_FORMATTED.PRINTABLE,
            new HashPrintRequestAttributeSet(), end);
        assertEquals(PrintJobEvent.JOB_COMPLETE, end[0]);
        assertEquals(Collections.singletonList(1), progress);
        assertEquals(1, dir.listFiles().length);
    }

    @Test
    public void busyPrinterHandsOutTheRunningJob() throws Exception {
        IOSPrintService s = new IOSPrintService();
        DocPrintJob job = s.createPrintJob();
        final CountDownLatch release = new CountDownLatch(1);
        final CountDownLatch done = new CountDownLatch(1);
        Printable slow = new Printable() {
            public int print(Graphics g, PageFormat pf, int index) {
                try {
                    release.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return index == 0 ? PAGE_EXISTS : NO_SUCH_PAGE;
            }
        };
        job.addPrintJobListener(new PrintJobAdapter() {
            public void printJobNoMoreEvents(PrintJobEvent e) {
                done.countDown();
            }
        });
        job.print(new SimpleDoc(slow, DocFlavor.SERVICE_FORMATTED.PRINTABLE, null), null);
        assertNotNull(job.getAttributes().get(PrintProgress.class));
        assertSame(job, s.createPrintJob());
        try {
            job.print(new SimpleDoc(page(true), DocFlavor.SERVICE_FORMATTED.PRINTABLE, null), null);
            throw new AssertionError("second print accepted");
        } catch (PrintException expected) {
            // one job at a time
        }
        release.countDown();
        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertFalse(job == s.createPrintJob());
    }

    @Test
    public void renderFailureFailsTheJob() throws Exception {
        IOSPrintService s = new IOSPrintService();
        Printable bad = new Printable() {
            public int print(Graphics g, PageFormat pf, int index) {
                throw new IllegalStateException("broken page");
            }
        };
        int[] end = new int[1];
        print(s.createPrintJob(), bad, DocFlavor.SERVICE_FORMATTED.PRINTABLE, null, end);
        assertEquals(IOSPrintService.ERR_RENDER, end[0]);
        assertEquals(0, dir.listFiles().length);
    }

    @Test(expected = PrintException.class)
    public void unsupportedFlavor() throws Exception {
        new IOSPrintService().createPrintJob().print(new SimpleDoc("text", DocFlavor.STRING.TEXT_PLAIN, null), null);
    }

    @Test
    public void rowColFormatIsAtLeastOneByOne() {
        PrintRowColFormat f = new PrintRowColFormat(0, -3);
        assertEquals(1, f.getRows());
        assertEquals(1, f.getCols());
        assertEquals(new PrintRowColFormat(2, 3), new PrintRowColFormat(2, 3));
        assertEquals("Film printer is out of film", XpFilmErrorLookup.getErrorString(202));
        assertTrue(XpFilmErrorLookup.getErrorString(999).endsWith("999"));
    }
}
