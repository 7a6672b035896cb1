/*
 * Sends the selected viewport to the default print service as a DICOM film job. actionPerformed
 * runs a chain of guards and stops, after logging, at the first that fails: cine is off, a print
 * service exists, its PrinterStatus is true, a job is created and is not already printing, and the
 * selected component is Capable and has a frame. It then builds a Doc. A composite port becomes a
 * Book with one page per cell that holds a frame and could be copied, plus a rows-by-columns
 * attribute. A singular port becomes one Printable with a 1x1 attribute, and any other Printable
 * is passed through unchanged. The job prints with an XpPrintJobListener; on PrintException the
 * prepared printables are disposed and the listener is removed.
 */
package com.ge.med.cse.cvf.action;

import com.ge.med.cse.cvf.annotation.XpApdAnnotationGenerator;
import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.cpanels.XPDisplayPrefsUtils;
import com.ge.med.cse.cvf.crossref.XpReferenceImageApp;
import com.ge.med.cse.cvf.log.CvGESyslogMessageCode;
import com.ge.med.cse.cvf.log.UserMessageLevel;
import com.ge.med.cse.cvf.print.PrintRowColFormat;
import com.ge.med.cse.cvf.print.PrinterStatus;
import com.ge.med.cse.cvf.print.XpPrintJobListener;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.cse.cvf.util.DicomPageablePort;
import com.ge.med.cse.cvf.util.DicomPrintablePort;
import com.ge.med.idc.Capable;
import com.ge.med.idc.CineCapable;
import com.ge.med.idc.SelectionCapable;
import com.ge.med.terra.jami.XpCompositePort;
import com.ge.med.terra.jami.XpFrameVisualizer;
import com.ge.med.terra.jami.XpSingularPort;
import com.ge.med.terra.jami.XpViewport;
import com.ge.med.terra.jami.annotation.XpAnnotationGenerator;
import com.ge.med.terra.jami.capable.FrameOwner;
import com.ge.med.terra.xpv.cuiPanels.TransactionLogName;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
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

/**
 * 
 * The <code>XpF2FilmAction</code> is used to send the selected viewport to the
 * printer.
 * 
 */
public class XpF2FilmAction extends BaseAction {

	/**
	 * Default print service; it is looked up again on every action, so it only holds the result of
	 * the last lookup.
	 */
	PrintService service = null;

	Logger logger = Logger.getLogger(getClass().getName());

	boolean status;

	@Override
	protected String getName() {
		return "XP_F2_FILM";
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Transaction tag passed as the parameter of the log calls below, so the begin, failure
		// and end records of one run share one identifier.
		TransactionLogName tln = new TransactionLogName("TID=CV_F2FilmAction");
		logger.log(Level.INFO, "{0} begin", tln);

		// The capability is looked up by class name and may be null; when it is null, filming goes
		// ahead.
		CineCapable cc = (CineCapable) getCapable().getCapable(
				CineCapable.class.getName());

		// The action does not film while cine is on.
		if (cc != null && cc.getCine()) {
			logger.log(Level.INFO, "F2 Film action failed as Cine is On.", tln);
			return;
		}

		service = CvUtils.getDefaultPrintService();

		if (null == service) {
			logger.log(Level.INFO, "{0} Sev5 No print services found !!", tln);
			logger.log(
					Level.SEVERE,
					CvGESyslogMessageCode.CV_PRINT_ERROR
							.getLocalizedMessage(),
					new Object[] { CvGESyslogMessageCode.CV_PRINT_ERROR,
							CvUtils.getResourceBundle().getString("FC_NOT_RUN") });
			return;
		}

		boolean status = false;

		// A service without a PrinterStatus attribute leaves status false, which is handled the
		// same as a filmer that is not running.
		PrinterStatus attr = service
				.getAttribute(PrinterStatus.class);

		if (attr != null) {
			status = attr.getValue();
		}

		if (!status) {
			String error = CvUtils.getResourceBundle().getString("FC_NOT_RUN");

			logger.log(UserMessageLevel.USER_MSG, error);
			logger.log(Level.INFO, "filmer is not running", tln);
			logger.log(Level.SEVERE,
					CvGESyslogMessageCode.CV_PRINT_ERROR
							.getLocalizedMessage(), new Object[] {
							CvGESyslogMessageCode.CV_PRINT_ERROR, error });
			return;
		}

		DocPrintJob job = service.createPrintJob();

		if (null == job) {
			logger.log(Level.INFO, "Error in printing : NULL Dicom Print Job",
					tln);
			logger.log(
					Level.SEVERE,
					CvGESyslogMessageCode.CV_PRINT_ERROR
							.getLocalizedMessage(),
					new Object[] { CvGESyslogMessageCode.CV_PRINT_ERROR,
							CvUtils.getResourceBundle().getString("FC_NULL_JOB") });
			return;
		}

		// Stops here so that a second job is not started while an earlier film job is still
		// running.
		if (CvUtils.isFilmPrintingInProgress(job)) {
			logger.log(Level.WARNING, "{0} Printing already in Progress", tln);
			return;
		}
		
		
		SelectionCapable selcap = getSelectionCapable();

		// The component must be Capable, because every branch below casts it to Capable.
		JComponent comp = selcap.getViewportComponent(selcap
				.getComponentSelection());

		if (null == comp || !(comp instanceof Capable)) {
			logger.log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle()
					.getString("FILM_NOT_SUPP"));
			logger.log(Level.INFO, "Filming not supported ", tln);
			return;
		}

		// Do not proceed further if the port has no image
		if ((comp instanceof FrameOwner)
				&& (((FrameOwner) comp).getFrame() == null)) {
			logger.log(Level.INFO, "Selected port is empty", tln);
			return;
		}

		// The film annotation level and the custom mask are read once and applied to every
		// printable built below.
		String filmAnnotLevel = XPDisplayPrefsUtils
				.getFilmAnnotationLevel();

		int filmCustAnnoMask = XPDisplayPrefsUtils
				.getFilmCustomAnnotationLevel();

		// Here Conversion of XpComponent to Document is Done

		Doc doc = null;

		Capable cpb = (Capable) comp;

		Book book = null;

		PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();
		int annotkey[] = null;
		String imageType = null;
		// imageType stays null for components that are not FrameOwners, and null is what goes into
		// the large-font key lookup.
		if (cpb instanceof FrameOwner)
			imageType = CvUtils.getImageTypeKey((Capable) comp);

		if (cpb instanceof XpCompositePort) {

			// The large-font keys come from cell 0 only and are applied to every page of the book.
			annotkey = XPDisplayPrefsUtils
					.getLargeFontAnnotationKeys(
							((XpCompositePort) cpb).getPort(0), imageType,
							XPDisplayPrefsUtils
									.getFilmLargeFontAnnotationLevel());

			XpCompositePort port = (XpCompositePort) cpb;
			// A 2x3 grid gives 6 cells, visited as indexes 0 to 5; a cell without a frame adds no
			// page.
			int numImages = port.getRows() * port.getCols();
			book = new Book();
			// check if REF is ON for the composite port.
			boolean refVpOn = XpReferenceImageApp.isRefPortOn(port);

			for (int i = 0; i < numImages; i++) {

				XpFrameVisualizer fv = port.getPort(i);

				if (fv.getFrame() != null) {

					// Print the REF viewport when the user has REF ON.
					XpViewport clonePort = null;
					
					// When reference is on for the composite, each cell is cloned together with
					// its reference port; only indexes where reference is on for that cell get the
					// reference_viewport marker.
					if (refVpOn && (fv.getFrame() != null)) {
						// check if REF is ON for this port/img index. 
						clonePort = (XpViewport) XpReferenceImageApp.cloneWithRefPort(port, i);
						
						if (clonePort != null
								&& (XpReferenceImageApp.isRefPortOn(port, i))) {
							
							// Mark the clone as a reference viewport.
							clonePort.putClientProperty("reference_viewport", "true");
							
						}
					} else {
						// In case the renderer to use is specified, create a
						// viewport overriding the port's with the renderer.
						String renderer = CvPropertiesManager
								.getProperty("cvf.print.renderer");

						// If the cvf.print.renderer property is set, the copy uses that renderer;
						// otherwise it is a plain clone of the cell.
						if (renderer != null) {
							clonePort = CvUtils.createViewPortCopy(fv,
									renderer);
						} else {
							clonePort = (XpViewport) fv.clone();
						}
					}

					if (clonePort != null) {

						// The clone takes the on-screen cell's width and height, so it renders at
						// the displayed size.
						clonePort.setSize(new Dimension(fv.getWidth(), fv
								.getHeight()));
						XpAnnotationGenerator annotGen = fv
								.getAnnotationGenerator();

						// Only APD generators carry properties, which the clone receives; other
						// generator classes are set with null properties.
						Properties props = annotGen instanceof XpApdAnnotationGenerator ? ((XpApdAnnotationGenerator) annotGen)
								.getProperties() : null;

						clonePort.setAnnotationGenerator(
								annotGen.getClass(), props);

						Printable printable = CvUtils
								.getDicomPrintable((clonePort));

						// The film annotation settings reach only DicomPrintablePort printables,
						// and the large-font keys are set only when the lookup returned some.
						if (printable instanceof DicomPrintablePort) {
							((DicomPrintablePort) printable)
									.setFilmAnnotationItems(filmAnnotLevel,
											filmCustAnnoMask);

							if (annotkey != null) {
								((DicomPrintablePort) printable)
										.setLargeFontAnnotation(annotkey);
							}
						}

					// Every page uses a default PageFormat; the grid layout goes to the service
					// through the attribute added below.
					book.append(printable, new PageFormat());

					} //if(clonePort != null)
				}
			}

			// A document is built only from a book with pages.
			if(book.getNumberOfPages() > 0) {
			
				// If no cell produced a page, doc stays null and the null check below ends the
				// action.
				doc = new SimpleDoc(book,
						DocFlavor.SERVICE_FORMATTED.PAGEABLE, null);
			
			}
			
			aset = new HashPrintRequestAttributeSet();

			// This tells the service the film layout; for example, a 2x3 port is sent as
			// PrintRowColFormat(2, 3).
			aset.add(new PrintRowColFormat(port.getRows(), port.getCols()));

		} else if (cpb instanceof XpSingularPort) {

			annotkey = XPDisplayPrefsUtils
					.getLargeFontAnnotationKeys(
							(XpSingularPort) cpb,
							imageType,
							XPDisplayPrefsUtils
									.getFilmLargeFontAnnotationLevel());

			XpViewport vp = null;
			// For a single port the order is: clone with the reference port at index 0 when
			// reference is on, else a copy with the configured renderer, else a plain clone.
			if (true == XpReferenceImageApp.isRefPortOn((XpViewport) cpb)) {
				// check if REF is ON for this port/img index.
				vp = (XpViewport) XpReferenceImageApp
						.cloneWithRefPort((XpViewport) cpb, 0);
				if (vp != null) {
					// Mark the clone as a reference viewport.
					vp.putClientProperty("reference_viewport", "true");
				}
			} else if (CvPropertiesManager.getProperty("cvf.print.renderer") != null) {
				// In case the renderer to use is specified, create a viewport
				// overriding the port's with the renderer.
				vp = CvUtils.createViewPortCopy((XpFrameVisualizer) cpb,
						CvPropertiesManager
								.getProperty("cvf.print.renderer"));
			} else {
				vp = (XpSingularPort) ((XpSingularPort) cpb).clone();
			}

			if (null != vp) {

				vp.setSize(new Dimension(((XpSingularPort) cpb).getWidth(),
						((XpSingularPort) cpb).getHeight()));

				// Only the generator class is copied here; no properties are passed to it.
				vp
						.setAnnotationGenerator(((XpSingularPort) cpb)
								.getAnnotationGenerator().getClass(), null);

				Printable printable = CvUtils.getDicomPrintable(vp);

				if (printable instanceof DicomPrintablePort) {
					((DicomPrintablePort) printable).setFilmAnnotationItems(
							filmAnnotLevel, filmCustAnnoMask);

					if (annotkey != null) {
						((DicomPrintablePort) printable)
								.setLargeFontAnnotation(annotkey);
					}

				}

				aset = new HashPrintRequestAttributeSet();

				// Print a page format of one row 1 column

				aset.add(new PrintRowColFormat(1, 1));

				// One page goes out with the PRINTABLE flavor, while the composite book uses
				// PAGEABLE.
				doc = new SimpleDoc(printable,
						DocFlavor.SERVICE_FORMATTED.PRINTABLE, null);

			}

		}

		else if (cpb instanceof Printable) {
			// A component that is itself Printable is printed as it is, with the empty attribute
			// set created earlier.
			doc = new SimpleDoc((Printable) cpb,
					DocFlavor.SERVICE_FORMATTED.PRINTABLE, null);
		} else {

			logger.log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle()
					.getString("FILM_NOT_SUPP"));

			logger.log(Level.INFO, "{0} Filming not supported ", tln);
			return;
		}

		// doc is null when the single-port copy failed or the composite book ended up with no
		// pages.
		if (null == doc) {
			logger.log(Level.INFO, "{0} Sev5 Error in printing : NULL Dicom Print doc",tln);
			logger.log(
					Level.SEVERE,
					CvGESyslogMessageCode.CV_PRINT_ERROR
							.getLocalizedMessage(),
					new Object[] { CvGESyslogMessageCode.CV_PRINT_ERROR,
							CvUtils.getResourceBundle().getString("FC_NULL_JOB") });
			return;
		}

		// The listener is built around the doc that this job prints.
		PrintJobListener lsnr = new XpPrintJobListener(doc);

		try {

			job.addPrintJobListener(lsnr);

			job.print(doc, aset);

		} catch (PrintException pe) {
			logger.log(Level.INFO, "{0} Error in printing due to " + pe.getMessage(), tln);
			logger.log(
					Level.SEVERE,
					CvGESyslogMessageCode.CV_PRINT_ERROR
							.getLocalizedMessage(), new Object[] {
							CvGESyslogMessageCode.CV_PRINT_ERROR,
							pe.getMessage() });

			// dispose all the printable/pageable
			Object data = null;
			try {
				// If reading the print data fails, data stays null and nothing is disposed.
				data = doc.getPrintData();
			} catch (IOException re) {
			}

			// Disposal covers a single DicomPrintablePort, a DicomPageablePort, or each
			// DicomPrintablePort page of any other Pageable, such as the Book built above.
			if (data instanceof DicomPrintablePort) {
				((DicomPrintablePort) data).dispose();
			} else if (data instanceof DicomPageablePort) {
				((DicomPageablePort) data).dispose();
			} else if (data instanceof Pageable) {
				int count = ((Pageable) data).getNumberOfPages();
				for (int i = 0; i < count; i++) {
					Printable p = ((Pageable) data).getPrintable(i);

					if ((p instanceof DicomPrintablePort)) {
						((DicomPrintablePort) p).dispose();
					}
				}

			}

			// The listener is removed only on failure; after a successful print call it stays
			// attached to the job.
			job.removePrintJobListener(lsnr);
		}
		// The end record is written both after a successful print call and after a handled
		// PrintException.
		logger.log(Level.INFO, "{0} end", tln);
	}

}
