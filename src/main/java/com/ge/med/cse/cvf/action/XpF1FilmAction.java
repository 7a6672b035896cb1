package com.ge.med.cse.cvf.action;

import com.ge.med.cse.cvf.annotation.XpApdAnnotationGenerator;
import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.cpanels.XPDisplayPrefsUtils;
import com.ge.med.cse.cvf.crossref.XpReferenceImageApp;
import com.ge.med.cse.cvf.log.CvGESyslogMessageCode;
import com.ge.med.cse.cvf.log.UserMessageLevel;
import com.ge.med.cse.cvf.print.PrinterStatus;
import com.ge.med.cse.cvf.print.XpPrintJobListener;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.cse.cvf.util.DicomPrintablePort;
import com.ge.med.idc.Capable;
import com.ge.med.idc.CineCapable;
import com.ge.med.idc.SelectionCapable;
import com.ge.med.terra.jami.XpFrameVisualizer;
import com.ge.med.terra.jami.XpSingularPort;
import com.ge.med.terra.jami.XpViewport;
import com.ge.med.terra.jami.annotation.XpAnnotationGenerator;
import com.ge.med.terra.xpv.cuiPanels.TransactionLogName;

import java.awt.Dimension;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.print.Printable;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.event.PrintJobListener;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Action that prints images, graphics, annotations or any kind of image or
 * graphic based content displayed in the viewable range of XpViewports using
 * Centricity FC Printers as DICOM HCOPY/BPRINT devices. This action applies to
 * <em>XpViewports</em> only. It will not affect layouts or any other JAMI-Core
 * components. Within a selection capable it prints the component under the
 * mouse (or the selected component), provided it is an <em>XpSingularPort</em>
 * or implements the <em>Printable</em> interface.
 */
public class XpF1FilmAction extends BaseAction
{
    /**
     * Logger for this class
     */
    private final Logger logger = Logger.getLogger(getClass().getName());

    /**
     * Read once when the class loads; true films the port under the mouse, false films the
     * selected port.
     */
    private static final boolean byMouseFocus = CvPropertiesManager.getBoolean("XpF1FilmAction.byMouseFocus", true);


    private PrintService service_ = null;


    /**
     * Creates a instance of this class
     */
    public XpF1FilmAction()
    {
    }

    /**
     * Gets the string identifier for this class to be used in the action xml
     * file
     */
    @Override
    protected String getName()
    {
        return "XP_F1_FILM";
    }

    /**
     * This method includes the logic that is executed when this action item is
     * invoked
     * 
     * @param e
     *            the event that caused the method to be called
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        TransactionLogName tln = new TransactionLogName("TID=CV_F1FilmAction");

        logger.log(Level.INFO, "{0} begin", tln);

        // The action does not film while cine is on.
        CineCapable cc = (CineCapable) getCapable().getCapable(CineCapable.class.getName());
        if (cc != null)
        {
            if (cc.getCine())
            {
                logger.log(Level.INFO, "F1 Film action failed as Cine is On.", tln);
                return;
            }
        }

        // The service is looked up again on every invocation, so a print server started later is
        // found.
        service_ = CvUtils.getDefaultPrintService();

        if (service_ == null)
        {
            logger.log(Level.INFO, "{0} Sev5 No print services found !!", tln);
            logger.log(Level.SEVERE, CvGESyslogMessageCode.CV_PRINT_ERROR.getLocalizedMessage(), new Object[] { CvGESyslogMessageCode.CV_PRINT_ERROR, CvUtils.getResourceBundle().getString("FC_NOT_RUN") });
            return;
        }

        // Check the status of the Print Server (FC)
        PrinterStatus attr = service_.getAttribute(PrinterStatus.class);
        // A missing PrinterStatus attribute counts as not running.
        boolean status = false;

        if (attr != null)
        {
            status = attr.getValue();
        }

        // Handle errors in case FC is not running
        if (status == false)
        {
            String error = CvUtils.getResourceBundle().getString("FC_NOT_RUN");
            logger.log(UserMessageLevel.USER_MSG, error);
            logger.log(Level.INFO, "{0} Sev5 Error in printing : Film Composer may not be running", tln);
            logger.log(Level.SEVERE, CvGESyslogMessageCode.CV_PRINT_ERROR.getLocalizedMessage(), new Object[] { CvGESyslogMessageCode.CV_PRINT_ERROR, error });
            return;
        }

        DocPrintJob job = service_.createPrintJob();

        // If job is null as Film composer crashed or something
        if (job == null)
        {
            logger.log(Level.INFO, "{0} Sev5 Error in printing : NULL Dicom Print Job", tln);
            logger.log(Level.SEVERE, CvGESyslogMessageCode.CV_PRINT_ERROR.getLocalizedMessage(), new Object[] { CvGESyslogMessageCode.CV_PRINT_ERROR, CvUtils.getResourceBundle().getString("FC_NULL_JOB") });
            return;
        }

        // Printing in progress check
        if (CvUtils.isFilmPrintingInProgress(job))
        {
            logger.log(Level.WARNING, "{0} Printing already in Progress", tln);
            return;
        }

        JComponent selPort = (JComponent) getCapable();
        JComponent mainVp = selPort;
        // Index of the chosen port inside its SelectionCapable parent; the reference image check
        // uses it together with mainVp.
        int selPortIdx = 0;       // selected component index (mostly 0)

        if (byMouseFocus)
        {
            System.err.println("=================== Film Image By Mouse Focus");
            Point mousePt = MouseInfo.getPointerInfo().getLocation();
            Point dispPt = new Point(mousePt);
            // Selection capables may be nested; each level is descended until a non-selection
            // component is reached, and mainVp ends as the innermost container.
            while (selPort instanceof SelectionCapable)
            {
                SelectionCapable selCap = (SelectionCapable) selPort;
                mainVp = selPort;
                // Defaults to the selected component when the mouse lies over none of the
                // children.
                selPortIdx = selCap.getComponentSelection();
                selPort = selCap.getViewportComponent(selPortIdx);
                for (int i=0; i < selCap.getNumComponents(); i++)
                {
                    JComponent c = selCap.getViewportComponent(i);
                    // dispPt is reset from the screen point for each child, since
                    // convertPointFromScreen changes it in place.
                    dispPt.setLocation(mousePt);
                    SwingUtilities.convertPointFromScreen(dispPt, c);
                    // A port under a window over the screen (a film panel's) is not pointed at.
                    if (c.contains(dispPt) && c.getMousePosition() != null)
                    {
                        selPort = c;
                        selPortIdx = i;
                        break;
                    }
                }
            }
        }
        else
        {
            while (selPort instanceof SelectionCapable)
            {
                SelectionCapable selCap = (SelectionCapable) selPort;
                mainVp = selPort;
                selPortIdx = selCap.getComponentSelection();
                selPort = selCap.getViewportComponent(selPortIdx);
            }
        }
        
        // if it is XpViewport, print the XpViewport directly
        if (selPort != null && selPort instanceof Capable)
        {
            Doc doc = null;
            PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();

            if (selPort instanceof XpSingularPort)
            {
                XpSingularPort fv = (XpSingularPort) selPort;
                // An empty port is not filmed.
                if (fv.getFrame() == null)
                {
                    logger.log(Level.WARNING, "{0} Selected port empty", tln);
                    return;
                }
                String imageType = CvUtils.getImageTypeKey((Capable)selPort);
                // Large font annotation keys come from the live port before cloning, so the film
                // uses the on-screen settings.
                int[] annotkey = XPDisplayPrefsUtils.getLargeFontAnnotationKeys(fv, imageType, XPDisplayPrefsUtils.getFilmLargeFontAnnotationLevel());
                XpViewport clonePort = null;
                // When the reference image is shown, the clone takes the reference port with it,
                // so the film includes the cross reference.
                if (mainVp instanceof XpViewport && XpReferenceImageApp.isRefPortOn((XpViewport)mainVp, selPortIdx))
                {
                    clonePort = (XpViewport) XpReferenceImageApp.cloneWithRefPort((XpViewport)mainVp, selPortIdx);
                    // The second isRefPortOn check repeats the first and holds unless cloning
                    // changes that state.
                    if (clonePort != null && XpReferenceImageApp.isRefPortOn((XpViewport)mainVp, selPortIdx))
                    {
                        clonePort.putClientProperty("reference_viewport", "true");
                    }
                }
                else
                {
                    String renderer = CvPropertiesManager.getProperty("cvf.print.renderer");
                    // A configured print renderer builds the copy only for frame visualizers;
                    // other ports are cloned as they are.
                    if (fv instanceof XpFrameVisualizer && renderer != null)
                    {
                            clonePort = CvUtils.createViewPortCopy((XpFrameVisualizer)fv, renderer);
                    }
                    else
                    {
                            clonePort = (XpViewport) fv.clone();
                    }
                }
                if (clonePort != null)
                {
                    // The clone has no size of its own, so it takes the on-screen size for the
                    // film layout.
                    clonePort.setSize(new Dimension(fv.getWidth(), fv.getHeight()));

                    // Copy the current parameters from the active viewport to cloned viewport.
                    // This will include the Annotations, etc..
                    XpAnnotationGenerator annotGen = fv.getAnnotationGenerator();
                    Properties props = (annotGen instanceof XpApdAnnotationGenerator) ? ((XpApdAnnotationGenerator)annotGen).getProperties() :  null;
                    // Only APD generators pass their properties; any other generator is recreated
                    // from its class with null properties.
                    clonePort.setAnnotationGenerator(annotGen.getClass(), props);
                    
                    /* Read the Annotation Items from the preferences (Custom Annotation, Lettercode, etc..) from the prefs menu.
                     * Set it in print viewport via the Dicom printable, which refers to the preferences of the currently active viewport.
                     */
                    String filmAnnotLevel = XPDisplayPrefsUtils.getFilmAnnotationLevel();
                    int filmCustAnnoMask = XPDisplayPrefsUtils.getFilmCustomAnnotationLevel();
                    
                    Printable printable = CvUtils.getDicomPrintable(clonePort);
                    // Film annotation items and large font keys can only be set when the printable
                    // is a DicomPrintablePort.
                    if (printable instanceof DicomPrintablePort)
                    {
                        ((DicomPrintablePort)printable). setFilmAnnotationItems(filmAnnotLevel, filmCustAnnoMask);
                        if(annotkey != null)
                            ((DicomPrintablePort)printable). setLargeFontAnnotation(annotkey);
                    }
                    
                    doc = new SimpleDoc(printable, DocFlavor.SERVICE_FORMATTED.PRINTABLE, null);
                }
            }
            else
            {
                if (selPort instanceof Printable)
                {
                    doc = new SimpleDoc((Printable) selPort, DocFlavor.SERVICE_FORMATTED.PRINTABLE, null);
                }
                else
                {
                    logger.log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("FILM_NOT_SUPP"));
                    logger.log(Level.WARNING, "{0} Filming not supported", tln);
                    return;
                }
            }

            if (doc == null)
            {
                logger.log(Level.SEVERE, "{0} Sev5 Error in printing : NULL Dicom Print doc", tln);
                logger.log(Level.SEVERE, CvGESyslogMessageCode.CV_PRINT_ERROR.getLocalizedMessage(), new Object[] { CvGESyslogMessageCode.CV_PRINT_ERROR, CvUtils.getResourceBundle().getString("FC_NULL_JOB") });
                return;
            }

            // The listener is added before print() so no job event is missed.
            PrintJobListener lsnr = new XpPrintJobListener(doc);

            try
            {
                job.addPrintJobListener(lsnr);
                job.print(doc, aset);
            }
            catch (PrintException pe)
            {
                logger.log(Level.SEVERE, "{0} Error in printing due to " + pe.getMessage(), tln);
                logger.log(Level.SEVERE, CvGESyslogMessageCode.CV_PRINT_ERROR.getLocalizedMessage(), new Object[] { CvGESyslogMessageCode.CV_PRINT_ERROR, pe.getMessage() });
                // When printing fails the DICOM printable is disposed and the listener removed, so
                // nothing of the failed job remains; an IOException from getPrintData leaves data
                // null and skips the dispose.
                Object data = null;
				try {
					data = doc.getPrintData();
				} catch (IOException ioe) {
				
				}
                if(data instanceof DicomPrintablePort)
                    ((DicomPrintablePort)data).dispose();
                job.removePrintJobListener(lsnr);
            }
            logger.log(Level.INFO, "{0} end", tln);
            return;
        }
        logger.log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("FILM_NOT_SUPP"));
        logger.log(Level.WARNING, "{0} Filming not supported", tln);
        return;

    }
}
