/*
 * Loads the first displayable series of the exam that follows, in the data browser's order, the
 * exam of the image shown in the selected port. actionPerformed checks a configuration flag, a
 * running load, cine playback and port linking on the calling thread. It then hands the database
 * search to a worker thread, which starts only while paging is on. The worker finds the current
 * study in the local database and walks the browser forward until a study yields a series that the
 * image loader accepts and that is not GSPS. It selects that series and loads it on the Swing
 * event thread; setCapable supplies the paging component whose flag gates the start and whose
 * 'paging_property' events drive the enabled state.
 */
package com.ge.med.cse.cvf.action;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.base.CvImageLoader;
import com.ge.med.cse.cvf.idc.PagingCapable;
import com.ge.med.cse.cvf.idc.XpLinkPortCapable;
import com.ge.med.cse.cvf.log.UserMessageLevel;
import com.ge.med.cse.cvf.util.CPIUtils;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.cse.cvf.util.DicomUtils;
import com.ge.med.idc.Capable;
import com.ge.med.idc.CineCapable;
import com.ge.med.terra.jami.XpDicomElement;
import com.ge.med.terra.jami.XpMedicalImage;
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
 * Action for loading images from the next exam in the ESI db
 * based on the selected image's exam UID
 */
public class XpNextExamAction extends BaseAction {
	/**
	 * Worker of the most recent request; kept so that a new request is refused while it is still
	 * alive, which makes loads run one at a time.
	 */
	private Thread loaderThread = null;
	/**
	 * Paging component chosen by setCapable; it both gates whether the worker starts and sends the
	 * paging changes that enable or disable the action.
	 */
	private Capable compcap = null;
	private static final XpDicomElement eid = new XpDicomElement(0x0020, 0x0010);
	private static final XpDicomElement euid = new XpDicomElement(0x0020, 0x000D);
	/**
	 * Read once when the class loads, from property cvf.examnavigation with default true; when
	 * false, every request only shows the INV_CMD message to the user.
	 */
	private static final boolean isExamEnabled = CvPropertiesManager.getBoolean(
			"cvf.examnavigation", true);
	private static final TransactionLogName tln = new TransactionLogName(
			"TID=" + "CV_NextExamAction");

	@Override
	protected String getName() {
		return "XP_NEXT_EXAM";
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (!isExamEnabled) {
			this.getLogger().log(UserMessageLevel.USER_MSG,
					CvUtils.getResourceBundle().getString("INV_CMD"));
			return;
		}

		if (loaderThread != null && loaderThread.isAlive()) {

			this.getLogger()
					.log(Level.INFO, "{0} An ESI load action already processing", tln);
			return;
		}

		// Cine playback and linked ports each block the load with a log entry and a
		// resource-bundle message, and both checks return before any thread is created.
		CineCapable cc = (CineCapable) getCapable().getCapable(
				CineCapable.class.getName());
		if (cc != null && cc.getCine()) {
			this.getLogger().log(Level.INFO,
					"{0} Cine on, cannot process load next exam request", tln);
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

		// The thread is built on every request that passes the checks but started only at the end;
		// a request made with paging off leaves an unstarted thread, which isAlive reports as not
		// alive, so it never blocks later requests.
		loaderThread = new Thread() {
			@Override
			public void run() {

				FrameOwner fc;
				XpMedicalImage image = null;
				fc = (FrameOwner) getCapable().getCapable(
						FrameOwner.class.getName());
				// Only an XpMedicalImage carries the DICOM attributes read below; an empty port or
				// another frame type ends the load quietly.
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

				//	 get the next exam
				final XpDicomElement eid = new XpDicomElement(0x0020, 0x0010);
				final XpDicomElement euid = new XpDicomElement(0x0020, 0x000D);
				image.getValue(eid);
				image.getValue(euid);

				// Query matches the DICOM Study Instance UID (0020,000D), and also the Study ID
				// (0020,0010) when that is not blank; e.g. UID u with ID 7 gives '(0x0020, 0x000D)
				// = u AND (0x0020, 0x0010) = 7'.
				String query = "(0x0020, 0x000D) = " + euid.getStringValue();
				if (eid.getStringValue() != null
						&& eid.getStringValue().trim().length() > 0)
					query = query + " AND (0x0020, 0x0010) = "
					+ eid.getStringValue();
				DMObject[] objs = sess.getRelated("study", new DMQuery(query));

				if (objs == null || objs.length == 0) {
					getLogger().info("Current exam query returned null, query : " + query);
					return;
				}

				// Only the first match is used as the starting study; objs[0] also marks where the
				// walk stops if browser order wraps back around.
				DMObject current = objs[0];
				DMObject next = null;
				DMObject sel = null;

				do {
					// The walk ends when the browser has no next study or returns the same one;
					// the UID logging is guarded so a failed lookup never stops the walk.
					next = CvUtils.getDMSystem().getNextInBrowser(current, false);

					if(next != null) {
						try{
							getLogger().info("Current exam S UID:" + current.getValue(0x0020,0x000D));
							getLogger().info("Next exam S UID:" + next.getValue(0x0020,0x000D));
						}catch (Exception e) {
							getLogger().info(e.getLocalizedMessage());
						}
						if(next.equals(current))
							break;
					}
					else {
						break;
					}

					// Series are sorted with CvUtils.sortSeriesByBase before the scan, so that
					// order decides which acceptable series of the exam wins: the first that the
					// loader validates and that is not GSPS.
					DMObject[] sers = next.getRelated("series");
					if (sers != null && sers.length > 0) {
						CvUtils.sortSeriesByBase(sers);
						for (int s = 0; s < sers.length; s++) {
							try{
								getLogger().info("\t\t series :" + s +" "+ DicomUtils.getModality(sers[s]));
							}catch (Exception e) {
								getLogger().info(e.getLocalizedMessage());
							}
							if (CvImageLoader.getInstance().isValid(new DMObject[] {sers[s]})){
								if(!CPIUtils.isGSPS(sers[s])){
									sel = sers[s];
									break;
								}
							}
						}
					}
					// Advancing before the loop test lets the walk stop on reaching the starting
					// study again; e.g. a browser of studies A, B, C starting at A tries B, then
					// C, and stops when it returns to A.
					current = next;
				} while (sel == null && !objs[0].equals(current));

				if (sel != null) {
					// The selection is set first and the load follows; loadData here is given no
					// objects, so the selection just made is the only link to what gets loaded.
					CvUtils.getDMSystem().setSelection(new DMObject[] {sel});
					try {
						// invokeAndWait runs the load on the Swing event thread and blocks this
						// worker until it finishes, keeping loaderThread alive and further
						// requests refused; if the wait is interrupted or the load throws, loading
						// falls back to this worker thread.
						SwingUtilities.invokeAndWait(new Runnable() {
							@Override
							public void run() {
								CvImageLoader.getInstance().loadData(true);
							}
						});
					} catch (InterruptedException e) {
						getLogger().info("Loading in normal way in thread");
						CvImageLoader.getInstance().loadData(true);
					} catch (InvocationTargetException e) {
						getLogger().info("Loading in normal way in thread");
						CvImageLoader.getInstance().loadData(true);
					}
				}
			}
		};

		// compcap is cast to PagingCapable; without a paging component, or with paging off, the
		// worker never starts.
		if (compcap != null && ((PagingCapable)compcap).isPagingOn()) {
			loaderThread.setName("ImageLoader_NextExam");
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

		if (compcap != null && compcap instanceof JComponent) {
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
}
