/*
 * Loads into the selected composite port the next series, in the data browser's order, after the
 * series of the image shown there, staying inside the same exam. actionPerformed refuses the
 * request while a previous load is alive, cine is playing or ports are linked. It then builds a
 * worker thread that starts only while the paging component from setCapable has paging on. The
 * worker finds the current series in the local database and walks browser order until it reaches a
 * series that the image loader accepts and that is not GSPS. It loads that series on the Swing
 * event thread, but only when isFromSameExam holds; XpPageDownAction calls this action when a
 * page-down runs past the last frame with series binding on.
 */
package com.ge.med.cse.cvf.action;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.base.CvImageLoader;
import com.ge.med.cse.cvf.idc.PagingCapable;
import com.ge.med.cse.cvf.idc.XpLinkPortCapable;
import com.ge.med.cse.cvf.log.UserMessageLevel;
import com.ge.med.cse.cvf.util.CPIUtils;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.idc.Capable;
import com.ge.med.idc.CineCapable;
import com.ge.med.terra.jami.XpCompositePort;
import com.ge.med.terra.jami.XpDicomElement;
import com.ge.med.terra.jami.XpMedicalImage;
import com.ge.med.terra.jami.XpViewport;
import com.ge.med.terra.jami.capable.FrameOwner;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMQuery;
import com.ge.med.terra.tap.dm.DMSession;
import com.ge.med.terra.xpv.cuiPanels.TransactionLogName;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Action for loading images from the next series based on
 * the selected image's series UID
 */
public class XpNextSeriesAction extends BaseAction {
	/**
	 * Worker of the latest request; while it is alive, actionPerformed ignores new requests, so
	 * loads run one at a time.
	 */
	private Thread loaderThread = null;
	private Capable compcap = null;
	private static final XpDicomElement eid = new XpDicomElement(0x0020, 0x0010);
	private static final XpDicomElement euid = new XpDicomElement(0x0020, 0x000D);
	private static final XpDicomElement suid = new XpDicomElement(0x0020, 0x000E);
	private static final TransactionLogName tln = new TransactionLogName(
			"TID=" + "CV_NextSeriesAction");

	@Override
	protected String getName() {
		return "XP_NEXT_SERIES";
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (loaderThread != null && loaderThread.isAlive()) {

			this.getLogger()
					.log(Level.INFO, "{0} An ESI load action already processing", tln);
			return;
		}

		// Cine playback and linked ports each refuse the load with a log entry and a
		// resource-bundle message to the user, before any thread is built.
		CineCapable cc = (CineCapable) getCapable().getCapable(
				CineCapable.class.getName());
		if (cc != null && cc.getCine()) {
			this.getLogger().log(Level.INFO,
					"{0} Cine on, cannot process load series request", tln);
			this.getLogger().log(UserMessageLevel.USER_MSG,
					CvUtils.getResourceBundle().getString("CINE_ON_IMGLOAD_FAILED"));
			return;
		}

		XpLinkPortCapable lpcap = (XpLinkPortCapable) getCapable()
				.getCapable(XpLinkPortCapable.class.getName());
		if (lpcap != null && lpcap.getPortsLinked()) {
			this.getLogger().log(Level.SEVERE,
					"{0} Unlink ports to load a different exam/series", tln);
			this.getLogger().log(UserMessageLevel.USER_MSG,
					CvUtils.getResourceBundle().getString("UNLINK_PORT_TOLOAD_EXAM"));
			return;
		}

		// Built on every accepted request but started only at the end of actionPerformed; an
		// unstarted thread is not alive, so it never blocks the next request.
		loaderThread = new Thread() {
			@Override
			public void run() {
				FrameOwner fc;
				XpMedicalImage image = null;
				fc = (FrameOwner) getCapable().getCapable(
						FrameOwner.class.getName());
				// Without an XpMedicalImage in the port there are no UIDs to query, so the load
				// ends.
				if (fc != null && fc.getFrame() instanceof XpMedicalImage)
					image = (XpMedicalImage) fc.getFrame();

				if (image == null) {
					getLogger().info("Selected port is empty");
					return;
				}

				DMSession sess = CvUtils.getDMSystem().getLocalDB();
				if (sess == null) {
					getLogger().info("No DMSystem found");
					return;
				}

				//	 get the next series
				final XpDicomElement eid = new XpDicomElement(0x0020, 0x0010);
				final XpDicomElement euid = new XpDicomElement(0x0020, 0x000D);
				final XpDicomElement suid = new XpDicomElement(0x0020, 0x000E);
				image.getValue(eid);
				// These calls fill elements local to this load, which are read just below.
				image.getValue(euid);
				image.getValue(suid);
				// Query uses the DICOM Study Instance UID (0020,000D), the Study ID (0020,0010)
				// only when it is not blank, and the Series Instance UID (0020,000E); a blank
				// Study ID gives '(0x0020, 0x000D) = u AND (0x0020, 0x000E) = s'.
				String query = "(0x0020, 0x000D) = " + euid.getStringValue();
				if (eid.getStringValue() != null
						&& eid.getStringValue().trim().length() > 0)
					query = query + " AND (0x0020, 0x0010) = "
							+ eid.getStringValue();

				query = query + " AND (0x0020, 0x000E) = "
						+ suid.getStringValue();

				DMObject[] objs = sess.getRelated("series", new DMQuery(query));
				
				if (objs == null || objs.length == 0) {
					getLogger().info("Current series query returned null, query : " + query);
					return;
				}

				// The first matching series is where the walk starts and, through objs[0], where
				// it ends if browser order wraps back around.
				DMObject current = objs[0];

				DMObject sel = null;
				if (current != null) {
					DMObject next;
					do {
						// Each step asks the browser for the entry after current; no entry, or the
						// same entry returned again, ends the walk with sel still null.
						next = CvUtils.getDMSystem().getNextInBrowser(current, false);

						if(next != null) {
							if(current.equals(next))
								break;
						}
						else {
							break;
						}
						// The first entry that the image loader validates and that is not GSPS is
						// chosen, and other entries are stepped over; e.g. a GSPS entry followed
						// by a valid image series selects the second.
						if (CvImageLoader.getInstance().isValid(new DMObject[] {next})){
							if(!CPIUtils.isGSPS(next))
								sel = next;
						}
						current = next;
					} while (sel == null && !objs[0].equals(current));
				}

				// A chosen series from a different exam is not loaded and the walk does not
				// resume, so reaching an exam boundary leaves the port unchanged.
				if (sel != null && isFromSameExam(objs[0], sel)) {
					CvUtils.getDMSystem().setSelection(new DMObject[] {sel});

					// The target port is looked up on this worker before moving to the event
					// thread; only an XpCompositePort can receive the load, and any other port
					// just logs a warning.
					final XpViewport selectedPort = findSelectedViewportByClass(XpCompositePort.class);
					final DMObject selection = sel;
					try {
						// invokeAndWait blocks the worker until the event thread finishes the
						// load, so loaderThread stays alive for that time; on interruption or a
						// failure in the load, the same port-checked load runs on this worker
						// instead.
						SwingUtilities.invokeAndWait(new Runnable() {
							@Override
							public void run() {
								if (selectedPort instanceof XpCompositePort) {
									CvImageLoader.getInstance().loadData((XpCompositePort) selectedPort,
											new DMObject[]{selection}, true);
									
								} else {
									getLogger().log(Level.WARNING, "Selected viewport is not a XpCompositePort");
								}
							}
						});
					} catch (InterruptedException e) {
						if (selectedPort instanceof XpCompositePort) {
							getLogger().info("Loading in normal way in thread");
							CvImageLoader.getInstance().loadData((XpCompositePort) selectedPort,
									new DMObject[]{selection}, true);
						} else {
							getLogger().log(Level.WARNING, "Selected viewport is not a XpCompositePort");
						}
					} catch (InvocationTargetException e) {
						if (selectedPort instanceof XpCompositePort) {
							getLogger().info("Loading in normal way in thread");
							CvImageLoader.getInstance().loadData((XpCompositePort) selectedPort,
									new DMObject[]{selection}, true);
						} else {
							getLogger().log(Level.WARNING, "Selected viewport is not a XpCompositePort");
						}
					}
				}
			}
		};

		// compcap is cast to PagingCapable; without a paging component, or with paging off, the
		// worker never starts.
		if (compcap != null && ((PagingCapable)compcap).isPagingOn()) {
			loaderThread.setName("ImageLoader_NextSeries");
			loaderThread.start();
		}
	}

	@Override
	public void setCapable(Capable cap) {
		// A JComponent is used as given; anything else is asked for its PagingCapable. Only a
		// JComponent result becomes the action's capable and gets the listener, and removing it
		// before adding stops repeated calls from registering it twice.
		compcap = cap;
		if (!(cap instanceof JComponent))
			compcap = cap.getCapable(PagingCapable.class.getName());

		if (compcap != null
				&& compcap instanceof JComponent) {
			super.setCapable(compcap);
			compcap.removePropertyChangeListener(paginglistener);
			compcap.addPropertyChangeListener(paginglistener);
		}
	}

	private transient PropertyChangeListener paginglistener = new PropertyChangeListener() {
		boolean val;

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			// Enabled state follows the Boolean new value of 'paging_property'; other properties
			// are ignored.
			if (evt.getPropertyName().equals("paging_property")) {
				val = (Boolean) evt.getNewValue();
				setEnabled(val);
			}
		}
	};
	
	/**
	 * True only when the DICOM Study Instance UID (0020,000D) and the Study ID (0020,0010) of the
	 * two objects are both equal, each compared with equals on the first object's value.
	 */
	private boolean isFromSameExam(DMObject current, DMObject next){
		return ((current.getValue(0x0020, 0x000D).equals(next.getValue(0x0020, 0x000D)) &&
				current.getValue(0x0020, 0x0010).equals(next.getValue(0x0020, 0x0010))));
	}
}
