/*
 * Sends the selected viewport to the default print service as a single DICOM film page tagged with
 * a MIDPrint attribute. actionPerformed checks in turn that cine is off, that a service exists and
 * reports a true PrinterStatus, that the selected component is Capable, and that a job is created
 * and not already printing. It logs and returns at the first check that fails. A composite or
 * singular port is cloned whole through DicomPrintablePort.cloneViewport into one Printable, and a
 * component that is already Printable is passed through. On PrintException the printable is
 * disposed and the listener is removed.
 */
package com.ge.med.cse.cvf.action;

import com.ge.med.cse.cvf.annotation.XpApdAnnotationGenerator;
import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.cpanels.XPDisplayPrefsUtils;
import com.ge.med.cse.cvf.crossref.XpReferenceImageApp;
import com.ge.med.cse.cvf.log.CvGESyslogMessageCode;
import com.ge.med.cse.cvf.log.UserMessageLevel;
import com.ge.med.cse.cvf.print.MIDPrint;
import com.ge.med.cse.cvf.print.PrinterStatus;
import com.ge.med.cse.cvf.print.XpPrintJobListener;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.cse.cvf.util.DicomPageablePort;
import com.ge.med.cse.cvf.util.DicomPrintablePort;
import com.ge.med.idc.Capable;
import com.ge.med.idc.CineCapable;
import com.ge.med.idc.SelectionCapable;
import com.ge.med.terra.jami.XpCompositePort;
import com.ge.med.terra.jami.XpSingularPort;
import com.ge.med.terra.jami.XpViewport;
import com.ge.med.terra.jami.annotation.XpAnnotationGenerator;
import com.ge.med.terra.jami.capable.FrameOwner;
import com.ge.med.terra.xpv.cuiPanels.TransactionLogName;

import java.awt.event.ActionEvent;
import java.awt.print.Printable;
import java.io.IOException;
import java.util.Locale;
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

/**
 * The <code>XpF3FilmAction</code> is used to send the selected viewport to the
 * printer.
 * 
 */
public class XpF3FilmAction extends BaseAction {

    /**
     * Default print service; it is looked up again on every action, so it only holds the result of
     * the last lookup.
     */
    PrintService service_ = null;

    Logger logger = Logger.getLogger(getClass().getName());

    @Override
    protected String getName() {
        return "XP_F3_FILM";
    }

    @Override
    public void actionPerformed(ActionEvent e) {
    	TransactionLogName tln = new TransactionLogName("TID=CV_F3FilmAction");
        logger.log(Level.INFO, "{0} begin", tln);
        // The capability is looked up by class name; a null result lets filming proceed.
        CineCapable cc = (CineCapable) getCapable().getCapable(CineCapable.class.getName());

        // The action does not film while cine is on.
        if (cc != null && cc.getCine()) {
            logger.log(Level.INFO, "F3 Film action failed as Cine is On.", tln);
            return;
        }

        service_ = CvUtils.getDefaultPrintService();

        if (service_ == null) {
            logger.log(Level.INFO, "{0} Sev5 No print services found !!", tln);
            logger.log(Level.SEVERE, CvGESyslogMessageCode.CV_PRINT_ERROR.getLocalizedMessage(), 
            		new Object[]{CvGESyslogMessageCode.CV_PRINT_ERROR, CvUtils.getResourceBundle().getString("FC_NOT_RUN")});
            return;
        }

        // A missing PrinterStatus attribute leaves status false, so the action stops as if the
        // filmer were not running.
        PrinterStatus attr = service_.getAttribute(PrinterStatus.class);
        boolean status = false;

        if (attr != null) {
            status = attr.getValue();
        }

        if (!status) {
            logger.log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("FC_NOT_RUN"));
            logger.log(Level.INFO, "{0} Sev5 Error in printing : Film Composer may not be running", tln);
            logger.log(Level.SEVERE, CvGESyslogMessageCode.CV_PRINT_ERROR.getLocalizedMessage(), 
            		new Object[]{CvGESyslogMessageCode.CV_PRINT_ERROR, CvUtils.getResourceBundle().getString("FC_NOT_RUN")});

            return;
        }

        SelectionCapable selcap = getSelectionCapable();

        // The component must be Capable, because the code below casts it without another check.
        JComponent comp = selcap.getViewportComponent(selcap.getComponentSelection());

        if (null == comp || !(comp instanceof Capable)) {
            logger.log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("FILM_NOT_SUPP"));

            logger.log(Level.INFO, "{0} Filming not supported ", tln);
            return;
        }
        
        // The job is created only after the selection has been checked, so an unsupported
        // selection never creates one.
        DocPrintJob job = service_.createPrintJob();

        if (null == job) {
            logger.log(Level.INFO, "{0} Sev5 Error in printing : NULL Dicom Print Job ", tln);
            logger.log(Level.SEVERE, CvGESyslogMessageCode.CV_PRINT_ERROR.getLocalizedMessage(), 
            		new Object[]{CvGESyslogMessageCode.CV_PRINT_ERROR, CvUtils.getResourceBundle().getString("FC_NULL_JOB")});
            return;
        }

        // Stops here so that a second job is not started while an earlier film job is still in
        // progress.
        if (CvUtils.isFilmPrintingInProgress(job)) {
            logger.log(Level.WARNING, "{0} Printing already in Progress", tln);
            return;
        }

        // The film annotation level and the custom mask are read once and applied to the printable
        // built below.
        String filmAnnotLevel = XPDisplayPrefsUtils.getFilmAnnotationLevel();

        int filmCustAnnoMask = XPDisplayPrefsUtils.getFilmCustomAnnotationLevel();

        // Here Conversion of XpComponent to Document is Done
        Doc doc = null;

        Capable cpb = (Capable) comp;
        
        int annotkey[] = null;
		String imageType = null;
		// imageType stays null for non-FrameOwner components and is passed as null to the key
		// lookup.
		if (cpb instanceof FrameOwner)
			imageType = CvUtils.getImageTypeKey(cpb);

        Properties props = null;
		
        if (cpb instanceof XpCompositePort) {
        
        // The large-font keys are taken from cell 0 but applied to the whole composite print.
        annotkey = XPDisplayPrefsUtils
				.getLargeFontAnnotationKeys(
						 ((XpCompositePort) cpb).getPort(0), 
								imageType, XPDisplayPrefsUtils
								.getFilmLargeFontAnnotationLevel());
        	
            // The whole composite is cloned as one viewport, so the grid is printed through a
            // single Printable and not as one page per cell.
            XpViewport compPort = DicomPrintablePort.cloneViewport((XpCompositePort) cpb, -1);

            if (compPort != null) {

                // The clone takes the on-screen size, so the layout matches the display.
                compPort.setSize(((XpCompositePort) cpb).getWidth(), ((XpCompositePort) cpb).getHeight());

                // Print the REF port for the composite port.
                if(XpReferenceImageApp.isRefPortOn((XpCompositePort) cpb)) {
                	// The reference marker depends only on whether reference is on for the
                	// composite as a whole.
                	compPort.putClientProperty("reference_viewport", "true");
                }
                
                XpAnnotationGenerator annotGen = ((XpCompositePort) cpb).getAnnotationGenerator();
                
                // Only APD generators carry properties; for other generators, null properties are
                // passed to the clone.
                props = annotGen instanceof XpApdAnnotationGenerator ?
                        ((XpApdAnnotationGenerator)annotGen).getProperties() : null;

                compPort.setAnnotationGenerator(annotGen.getClass(), props);
                Printable printable = CvUtils.getDicomPrintable((compPort));

                // The film annotation settings reach only DicomPrintablePort printables, and the
                // large-font keys are set only when present.
                if (printable instanceof DicomPrintablePort) {
                    ((DicomPrintablePort) printable).setFilmAnnotationItems(filmAnnotLevel, filmCustAnnoMask);
                    
                    if (annotkey != null) {
                        ((DicomPrintablePort) printable).setLargeFontAnnotation(annotkey);
                    }
                }
                doc = new SimpleDoc(printable, DocFlavor.SERVICE_FORMATTED.PRINTABLE, null);
            }

        } else if (cpb instanceof XpSingularPort) {

			annotkey = XPDisplayPrefsUtils
					.getLargeFontAnnotationKeys(((XpSingularPort) cpb),
							imageType, XPDisplayPrefsUtils
									.getFilmLargeFontAnnotationLevel());        	
        	
            // A single port follows the same path as the composite: clone, size, reference marker,
            // annotation generator, printable.
            XpSingularPort vp = (XpSingularPort) DicomPrintablePort.cloneViewport((XpSingularPort) cpb, -1);

            if (null != vp) {

                vp.setSize(((XpSingularPort) cpb).getWidth(), ((XpSingularPort) cpb).getHeight());

                // Print the REF port for the singular port.
                if(XpReferenceImageApp.isRefPortOn((XpSingularPort) cpb)) {
                	vp.putClientProperty("reference_viewport", "true");
                }

                XpAnnotationGenerator annotGen = ((XpSingularPort) cpb).getAnnotationGenerator();
                
                props = annotGen instanceof XpApdAnnotationGenerator ?
                        ((XpApdAnnotationGenerator)annotGen).getProperties() : null;

                vp.setAnnotationGenerator(annotGen.getClass(), props);

                Printable printable = CvUtils.getDicomPrintable(vp);

                if (printable instanceof DicomPrintablePort) {
                    ((DicomPrintablePort) printable).setFilmAnnotationItems(filmAnnotLevel, filmCustAnnoMask);

                    if (annotkey != null) {
                        ((DicomPrintablePort) printable).setLargeFontAnnotation(annotkey);
                    }

                }

                doc = new SimpleDoc(printable, DocFlavor.SERVICE_FORMATTED.PRINTABLE, null);
            }
        } else if (cpb instanceof Printable) {
            // A component that is itself Printable is printed directly, without cloning or
            // annotation settings.
            doc = new SimpleDoc((Printable) cpb, DocFlavor.SERVICE_FORMATTED.PRINTABLE, null);
        } else {
            logger.log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("FILM_NOT_SUPP"));

            logger.log(Level.INFO, "{0} Filming not supported ", tln);
            return;
        }

        // doc is null only when cloneViewport returned null, and then the user is told that
        // filming is not supported.
        if (null == doc) {
            logger.log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("FILM_NOT_SUPP"));
            logger.log(Level.INFO, "{0} Sev5 Error in printing : NULL Dicom Print doc", tln);
            logger.log(Level.SEVERE, CvGESyslogMessageCode.CV_PRINT_ERROR.getLocalizedMessage(), 
            		new Object[]{CvGESyslogMessageCode.CV_PRINT_ERROR, CvUtils.getResourceBundle().getString("FC_NULL_JOB")});

            return;
        }

        PrintJobListener lsnr = new XpPrintJobListener(doc);

        // The attribute set is built only after the doc exists and holds just the MIDPrint
        // attribute, with no row and column format.
        PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();

        aset.add(new MIDPrint("MIDPrint", new Locale("en")));

        try {

            job.addPrintJobListener(lsnr);

            job.print(doc, aset);

        } catch (PrintException pe) {
            logger.log(Level.INFO, "{0} Error in printing due to " + pe.getMessage(), tln);
            logger.log(Level.SEVERE, CvGESyslogMessageCode.CV_PRINT_ERROR.getLocalizedMessage(), 
            		new Object[]{CvGESyslogMessageCode.CV_PRINT_ERROR, pe.getMessage()});

            // dispose all the printable/pageable
            Object data = null;
            try {
                // If reading the print data fails, data stays null and nothing is disposed.
                data = doc.getPrintData();
            } catch (IOException re) {
            }

            // Only DicomPrintablePort and DicomPageablePort data are disposed; a plain Printable
            // component is left as it is.
            if (data instanceof DicomPrintablePort) {
                ((DicomPrintablePort) data).dispose();
            } else if (data instanceof DicomPageablePort) {
                ((DicomPageablePort) data).dispose();
            }

            // The listener is removed only on failure; after a successful print call it stays
            // attached.
            job.removePrintJobListener(lsnr);

        }
        logger.log(Level.INFO, "{0} end", tln);
    }
}
