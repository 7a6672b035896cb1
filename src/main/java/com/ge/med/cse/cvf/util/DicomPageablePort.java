package com.ge.med.cse.cvf.util;

import com.ge.med.cse.cvf.annotation.XpApdAnnotationGenerator;
import com.ge.med.cse.cvf.crossref.XpReferenceImageApp;
import com.ge.med.cse.cvf.textpage.TextPage;
import com.ge.med.idc.FramePositioningCapable;
import com.ge.med.terra.jami.XpCompositePort;
import com.ge.med.terra.jami.XpFrameVisualizer;
import com.ge.med.terra.jami.XpViewport;
import com.ge.med.terra.jami.annotation.XpAnnotationGenerator;

import java.awt.Dimension;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.JComponent;

/**
 *
 * A Pageable to return Printable of Dicom ports/textpages
 *
 * With LAZY loading.
 */
public class DicomPageablePort implements Pageable
{

    private XpViewport port_ = null;
    private JComponent comp_ = null;

    private int start_ = 0;
    private int end_ = 0;
    private int interval_ = 1;
    private int numpages = 0;

    private boolean isRefAllOn_ = false;
    private String annotLevel_;
    private int customAnnotMask_;
    private int[] annotkey = null;

    private Dimension portSize_ = null;
    private HashMap<Integer, Printable> cache = new HashMap<Integer, Printable>();

    /**
     *
     * Creation, given a port and frame range
     *
     * @param port
     * @param startindex e.g. =0
     * @param endindex e.g. =nframes-1
     * @param interval frame step between pages
     */
    public DicomPageablePort(final XpViewport port, final int startindex, final int endindex, final int interval)
    {
        if (port instanceof FramePositioningCapable)
        {
            port_ = port;

            start_ = startindex < 0 ? 0 : startindex;
            // Only the upper end is clamped to the last frame; an end index below the start is
            // kept as given and yields a count of zero or less.
            end_ = endindex >= ((FramePositioningCapable) port_).getNumFrames() ? ((FramePositioningCapable) port_).getNumFrames() - 1: endindex;

            interval_ = interval;

            // Page count is inclusive of both ends, e.g. start 2, end 10, interval 3 gives (8/3)+1
            // = 3 pages for frames 2, 5 and 8. An interval of zero throws ArithmeticException
            // here.
            numpages = (end_ - start_) / interval_ + 1;
        }
        else
            throw new IllegalArgumentException("Port not FramePositioningCapable !!");
    }

    /**
     *
     * Creation, given a TextPage
     *
     * @param comp
     */
    public DicomPageablePort(final JComponent comp)
    {
        if (comp instanceof TextPage)
        {
            this.comp_ = (TextPage) comp;
            // The page count is read once here, so later changes to the TextPage's page count are
            // not seen.
            this.numpages = ((TextPage)comp_).getPageCount();
        }
        else
            throw new IllegalArgumentException("This component cant be made as DicomPageablePort !!");
    }
    
    /**
     * 
     * @param refOn
     */
    public void setReferenceOn(final boolean refOn)
    {
        isRefAllOn_ = refOn;
    }

    /**
     *
     * Sets the size used for the printed viewport copies
     *
     * @param dim
     */
    public void setSize(final Dimension dim)
    {
        portSize_ = dim;
    }

    /**
     *
     * Gets the Size of the DicomPageablePort
     *
     */
    public Dimension getSize()
    {
        return portSize_;
    }

    /**
     *
     * Dispose method
     *
     */
    public void dispose()
    {
        // Each cached page is released before the cache is emptied, and the reference image is
        // removed before the port itself is disposed, while port_ is still set.
        Iterator<Printable> it = cache.values().iterator();
        while (it.hasNext())
        {
            Printable p = it.next();
            if (p instanceof DicomPrintablePort)
                ((DicomPrintablePort) p).dispose();
        }
        cache.clear();
        
        // Remove the reference image here
        if (isRefAllOn_)
            XpReferenceImageApp.removeReferenceImage(port_, false);
        if (port_ != null)
            port_.dispose();
        port_ = null;
    }

     /**
     * @param annotLevel = FilmAnnotLevel
     */
    public void setFilmAnnotationSetting(final String annotLevel, final int customAnnotMask)
    {
        annotLevel_ = annotLevel;
        customAnnotMask_ = customAnnotMask;
    }

    public void setLargeFontKeys(final int[] akey)
    {
        // The keys are copied so later changes to the caller's array do not reach pages built
        // afterwards.
        if (akey != null)
            annotkey = Arrays.copyOf(akey, akey.length);
        else
            annotkey = null;
    }

    // ------------------------------- Pageable related method overrides --------------------------------
    /**
     *
     * Get the number of pages for this Pageable
     *
     */
    @Override
    public int getNumberOfPages()
    {
        return numpages;
    }

    /**
     *
     * Returns a default PageFormat for any valid page
     *
     * @param pageIndex
     */
    @Override
    public PageFormat getPageFormat(final int pageIndex) throws IndexOutOfBoundsException
    {
        // Any index in range gets a fresh default PageFormat; no page carries its own format.
        if (pageIndex < 0 || pageIndex >= numpages)
            throw new ArrayIndexOutOfBoundsException(pageIndex + " >= " + numpages);

        return new PageFormat();
    }

    /**
     *
     * To properly de-reference a page in the Pageable to clean up
     * any allocated objects.
     *
     * @param pageIndex
     */
    public void disposePrintable(final int pageIndex)
    {
        // Disposing a page not in the cache does nothing; only DicomPrintablePort entries own
        // resources to release.
        Printable p = cache.get(new Integer(pageIndex));

        if (p instanceof DicomPrintablePort)
            ((DicomPrintablePort) p).dispose();

        cache.remove(new Integer(pageIndex)); // remove from cache
    }

    /**
     *
     * Obtain the Printable implementation for this pageIndex. A (Deep Copy) of
     * the Printable to the DicomPageablePort object is generated
     *
     *
     * @param pageIndex Must be in range [0..(numpages-1)].
     */
    @Override
    public Printable getPrintable(final int pageIndex) throws IndexOutOfBoundsException
    {
        if (pageIndex < 0 || pageIndex >= numpages)
            throw new ArrayIndexOutOfBoundsException(pageIndex + " >= " + numpages);
        
        Printable printable = null;
        
        // Pages are built once and reused, so each page's viewport copy lives until
        // disposePrintable or dispose is called.
        if ( (printable = cache.get(new Integer(pageIndex))) != null)
            return printable;
        
        // if TextPage given
        if (comp_ != null && comp_ instanceof TextPage)
        {
            TextPage pageToPrint = (TextPage)comp_;
            pageToPrint.setPage(pageIndex);
            // The Printable is taken after setPage so it renders the requested page; the repaint
            // then refreshes the on-screen component.
            printable = CvUtils.getDicomPrintable(pageToPrint); // Sets size over here use TextPage size
            
            pageToPrint.revalidate();
            pageToPrint.repaint();
            
            cache.put(new Integer(pageIndex), printable);
            return printable;
        }
        else
        {
            // ---------------------------------------- ASSUME its frame range's viewport -----------------------------------------
            int frameindex = start_ + pageIndex * interval_;
            // The frame is checked against the live frame count, which may have shrunk since
            // construction when the page count was fixed.
            if (frameindex < 0 || frameindex >= ((FramePositioningCapable) port_).getNumFrames())
                throw new ArrayIndexOutOfBoundsException(frameindex + " >= " + ((FramePositioningCapable) port_).getNumFrames());
            
            ((FramePositioningCapable) port_).setFrameIndex(frameindex);

            XpViewport vp = null;
            // For any port that is not a composite, vp stays null and the null is passed on to
            // getDicomPrintable.
            if (port_ instanceof XpCompositePort)
            {
                vp = ((XpCompositePort) port_).getPort(0);
                String renderer = CvPropertiesManager.getProperty("cvf.print.renderer");
                if (renderer != null)
                    vp = CvUtils.createViewPortCopy((XpFrameVisualizer) vp, renderer);
                else
                    vp = (XpViewport) ((XpCompositePort) port_).getPort(0).clone();
                
                // portSize_ must be set through setSize before the first frame page is requested
                // for a composite port, otherwise this throws NullPointerException.
                vp.setSize((int) portSize_.getWidth(), (int) portSize_.getHeight());
            }

            // REFERENCE is NOT a part of port_, its an overlay object
            if (isRefAllOn_)
            {
                // The reference overlay is copied onto the printed viewport because it is not
                // carried by the port clone.
                XpReferenceImageApp.copyRefPort(port_, vp, 0);
                if (vp != null)
                    vp.putClientProperty("reference_viewport", "true");
            }

            XpAnnotationGenerator annotGen = port_.getAnnotationGenerator();
            // Only the XpApdAnnotationGenerator exposes properties; other generators are recreated
            // on the copy from their class with null properties.
            Properties props = (annotGen instanceof XpApdAnnotationGenerator) ? ((XpApdAnnotationGenerator) annotGen).getProperties() : null;

            try
            {
                if (vp != null)
                    vp.setAnnotationGenerator(annotGen.getClass(), props);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // On failure nothing is cached and null is returned, so a later call for the same
                // page tries again.
                return printable;
            }

            printable = CvUtils.getDicomPrintable(vp); // Sets size over here use vp size
            if (printable instanceof DicomPrintablePort)
            {
                ((DicomPrintablePort)printable).setFilmAnnotationItems(annotLevel_, customAnnotMask_);
                if (annotkey != null)
                    ((DicomPrintablePort)printable).setLargeFontAnnotation(annotkey);
            }

            cache.put(new Integer(pageIndex), printable);
            return printable;
        }
    }
}
