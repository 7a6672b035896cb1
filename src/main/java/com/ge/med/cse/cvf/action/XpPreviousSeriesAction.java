/*
 * Loads the next valid series of the same study into the selected composite viewport, doing the
 * work on a background thread. actionPerformed refuses when a load is still running, when cine is
 * playing or when ports are linked. Otherwise it builds a thread that reads the shown image's
 * study and series identifiers, finds that series in the local database and walks the browser from
 * it to the first series the image loader accepts that is not GSPS. The pick is loaded only if it
 * has the same study UID and study ID as the start series, and the port is then moved to its first
 * frame, or to its last when setStartFromFirstImage(false) was called beforehand. The thread
 * starts only while the bound component has paging on, and setCapable ties the action's enabled
 * state to that component's paging property.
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
 * An Action to load adjacent series in the browser
 */
public class XpPreviousSeriesAction extends BaseAction {
	/**
	 * Last loader thread; a new request is dropped while it is alive.
	 */
	private java.lang.Thread loaderThread = null;
	private Capable compcap = null;

	private static final XpDicomElement eid = new XpDicomElement(0x0020,0x0010);
	private static final XpDicomElement euid = new XpDicomElement(0x0020,0x000d);
	private static final XpDicomElement suid = new XpDicomElement(0x0020,0x000e);
	/**
	 * One-shot flag read on the event thread after a load; it is set back to true once a
	 * last-frame position has been applied, so false affects a single load only.
	 */
	private boolean startFromFirstImage = true;
	private static final TransactionLogName tln = new TransactionLogName("TID=CV_PreviousSeriesAction");

	/** (non-Javadoc)
	 * @see com.ge.med.cse.cvf.base.BaseAction#getName()
	 */
	@Override
	protected String getName() {
		return "XP_PREVIOUS_SERIES";
	}

	/**
	 * Pass false to have the next load open on its last frame; true keeps the default of the first
	 * frame.
	 */
	public void setStartFromFirstImage(boolean fisrtOrLastImage) {
		startFromFirstImage = fisrtOrLastImage;
	}
	/** (non-Javadoc)
	 * 
	 * @see com.ge.med.cse.cvf.base.BaseAction#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent ae) {
		// Only one load runs at a time; the cine and linked-port checks also run before any thread
		// is built, so a refused request leaves loaderThread as it was.
		if(loaderThread != null && loaderThread.isAlive()) {
			getLogger().log(Level.INFO, "{0} An ESI load action already processing", tln);
			return;
		}
		CineCapable cc = (CineCapable)getCapable().getCapable(CineCapable.class.getName());
		if(cc != null && cc.getCine()) {
			getLogger().log(Level.INFO, "{0} Cine on, cannot process load series request", tln);
			getLogger().log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("CINE_ON_IMGLOAD_FAILED"));
			return;
		}
		XpLinkPortCapable lpcap = (XpLinkPortCapable)getCapable().getCapable(XpLinkPortCapable.class.getName());
		if(lpcap != null && lpcap.getPortsLinked()) {
			getLogger().log(Level.SEVERE, "{0} Unlink ports to load a different exam/series", tln);
			getLogger().log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("UNLINK_PORT_TOLOAD_EXAM"));
			return;
		}
		loaderThread = new Thread(){
			public void run(){
				XpMedicalImage image = null;
				// An absent FrameOwner, or a frame that is not an XpMedicalImage, ends the run as
				// an empty port.
				FrameOwner fpc = (FrameOwner)getCapable().getCapable(FrameOwner.class.getName());
				//retrieving images
				if(fpc != null)
					if(fpc.getFrame() instanceof XpMedicalImage)
						image = (XpMedicalImage)fpc.getFrame();
				if(image == null) {
					getLogger().info("Selected port is empty");
					return;
				}

				DMSession sess = CvUtils.getDMSystem().getLocalDB();
				if(sess == null){//database is not found
					getLogger().info("No DMSystem found");
					return;
				}
				//make query
				final XpDicomElement eid = new XpDicomElement(0x0020,0x0010);
				final XpDicomElement euid = new XpDicomElement(0x0020,0x000d);
				final XpDicomElement suid = new XpDicomElement(0x0020,0x000e);
				image.getValue(eid);
				image.getValue(euid);
				image.getValue(suid);

				String query = "(0x0020, 0x000D) = " + euid.getStringValue();
				// The Study ID clause is skipped when it is blank, but the series UID clause is
				// always appended, so the query pins one series, as "... = <study uid> AND
				// (0x0020, 0x000E) = <series uid>".
				if(eid.getStringValue() != null && eid.getStringValue().trim().length() > 0) 
					query += " AND (0x0020, 0x0010) = " + eid.getStringValue();
				query += " AND (0x0020, 0x000E) = " + suid.getStringValue();
				DMObject[] objs = sess.getRelated("series",new DMQuery(query));
				if(objs == null || objs.length == 0){
					getLogger().info("Current series query returned null, query : " + query);
					return;
				}
				//getting series
				DMObject current  = objs[0];
				DMObject sel = null;
				// A null first element in a non-empty result leaves sel null, so nothing is
				// loaded.
				if(current != null) {
					// Steps object by object through the browser and takes the first one the
					// loader accepts that is not GSPS; it stops early when the browser returns
					// null or the same object, or when the walk comes back to the start series.
					do{
						DMObject next = CvUtils.getDMSystem().getNextInBrowser(current, true);
						if(next != null){
							//reached end of the list
							if(current.equals(next)) break;
							if(CvImageLoader.getInstance().isValid(new DMObject[]{next}) && !CPIUtils.isGSPS(next)) sel = next;
							current = next;
						} else break;
					} while(sel == null && !objs[0].equals(current));
				}
				//load series
				if(sel != null && isFromSameExam(objs[0], sel)){//only within the same exam
					CvUtils.getDMSystem().setSelection(new DMObject[]{sel});
					// The viewport is looked up on this thread before the hand-off, and the
					// composite-port check is repeated in each path because the lookup may return
					// another viewport type or null.
					final XpViewport selectedPort = findSelectedViewportByClass(XpCompositePort.class);
					final DMObject selection = sel;

					try{
						// invokeAndWait runs the load on the event thread and blocks here; if the
						// wait is interrupted or the load throws, the same load is run directly on
						// this thread.
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() {
								//to make sure composite port is loaded with series.
								if(selectedPort instanceof XpCompositePort) {
									CvImageLoader.getInstance().loadData((XpCompositePort)selectedPort, new DMObject[]{selection}, true);
								}else
									getLogger().log(Level.WARNING, "Selected viewport is not a XpCompositePort");
							}
						});
					}catch(InterruptedException ie){
						if(selectedPort instanceof XpCompositePort) {
							getLogger().info("Loading in normal way in thread");
							CvImageLoader.getInstance().loadData((XpCompositePort)selectedPort, new DMObject[]{selection}, true);
						}else
							getLogger().log(Level.WARNING, "Selected viewport is not a XpCompositePort");
					}
					catch(InvocationTargetException i){
						if(selectedPort instanceof XpCompositePort) {
							getLogger().info("Loading in normal way in thread");
							CvImageLoader.getInstance().loadData((XpCompositePort)selectedPort, new DMObject[]{selection}, true);
						}else
							getLogger().log(Level.WARNING, "Selected viewport is not a XpCompositePort");
					}

					// Queued only after the load call has returned; with 20 frames and
					// startFromFirstImage false, the index is 20 - 1 = 19.
					SwingUtilities.invokeLater(new Runnable(){
						public void run(){
							if(!(selectedPort instanceof XpCompositePort))
								return;
							XpCompositePort port = ((XpCompositePort)selectedPort);
							//last frame when not starting from the first image
							int index = startFromFirstImage ? 0 : port.getNumFrames() - 1;
							((XpCompositePort)selectedPort).setFrameIndex(index);
							if(!startFromFirstImage)
								startFromFirstImage = true;
						}
					});
				}
			}
		};
		if(compcap != null && ((PagingCapable)compcap).isPagingOn()) {
			loaderThread.setName("ImageLoader_PreviousSeries");
			loaderThread.start();
		}
	}
	
	/** (non-Javadoc)
	 * @see com.ge.med.cse.cvf.base.BaseAction#setCapable(com.ge.med.idc.Capable)
	 */
	@Override
	public void setCapable(Capable cap) {
		// A capable that is not a component is replaced by its PagingCapable, and only a
		// JComponent result is handed to the base class.
		compcap = cap;
		if(!(cap instanceof JComponent)) {
			compcap = cap.getCapable(PagingCapable.class.getName());
		}
		// The listener is removed and then added, so calling setCapable again with the same
		// component does not register it twice.
		if(compcap != null && compcap instanceof JComponent) {
			super.setCapable(compcap);
			((JComponent)compcap).removePropertyChangeListener(paginglistener);
			((JComponent)compcap).addPropertyChangeListener(paginglistener);
		}
	}

	//enables the action as paging is switched on or off
	private transient PropertyChangeListener paginglistener = new PropertyChangeListener() {
		boolean val;
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			// Any "paging_property" change enables or disables the action to match the new Boolean
			// value; other properties are ignored.
			if(evt.getPropertyName().equals("paging_property")) {
				val = (Boolean)evt.getNewValue();
				XpPreviousSeriesAction.this.setEnabled(val);
			}
		}
	};

	/**
	 * Both the Study Instance UID and the Study ID read from each object must be equal for the
	 * series to count as the same exam.
	 */
	private boolean isFromSameExam(DMObject current, DMObject next){
		return (current.getValue(0x0020, 0x000d).equals(next.getValue(0x0020, 0x000d)) && current.getValue(0x0020, 0x0010).equals(next.getValue(0x0020, 0x0010)));
	}

}
