/*
 * Loads the first usable series of the study that follows the current one in the browser, doing
 * the work on a background thread so the query and browser walk stay off the event thread.
 * actionPerformed refuses to start when exam navigation is disabled by property, when a load is
 * still running, when cine is playing or when ports are linked. Otherwise it builds a thread that
 * reads the shown image's study identifiers, finds that study in the local database, walks the
 * browser to a study with a valid non-GSPS series, selects that series and loads it on the event
 * thread. setCapable binds the action to a paging-capable component whose paging property enables
 * and disables the action, and the thread starts only while paging is on.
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
 * Action that loads the first valid series of the adjacent exam in the browser
 */
public class XpPreviousExamAction extends BaseAction {
	/**
	 * Holds the last loader thread so a new request can be refused while it is alive; it is
	 * replaced on every accepted request, even when paging is off and the thread never starts.
	 */
	private java.lang.Thread loaderThread = null;
	/**
	 * The paging-capable component chosen in setCapable; actionPerformed reads its paging state,
	 * so while this is null no load is ever started.
	 */
	private Capable compcap = null;
	
	private static final XpDicomElement eid = new XpDicomElement(0x0020,0x0010);
	private static final XpDicomElement euid = new XpDicomElement(0x0020,0x000d);
	/**
	 * Read once when the class is initialised and defaulting to true, so a later change to
	 * cvf.examnavigation does not affect the running action.
	 */
	private static final boolean isExamEnabled = CvPropertiesManager.getBoolean("cvf.examnavigation", true);
	private static final TransactionLogName tln = new TransactionLogName("TID=CV_PreviousExamAction");

	/** (non-Javadoc)
	 * @see com.ge.med.cse.cvf.base.BaseAction#getName()
	 */
	@Override
	protected String getName() {
		return "XP_PREVIOUS_EXAM";
	}

	/** (non-Javadoc)
	 * 
	 * @see com.ge.med.cse.cvf.base.BaseAction#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent ae) {
		if(!isExamEnabled) {
			getLogger().log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("INV_CMD"));
			return;
		}
		// Only one load runs at a time: a second request while the previous thread is alive is
		// logged and dropped rather than queued.
		if(loaderThread != null && loaderThread.isAlive()) {
			getLogger().log(Level.INFO, "{0} An ESI load action already processing", tln);
			return;
		}
		// The cine and linked-port checks both run before any thread is created, so a refused
		// request leaves loaderThread as it was.
		CineCapable cc = (CineCapable)getCapable().getCapable(CineCapable.class.getName());
		if(cc != null && cc.getCine()) {
			getLogger().log(Level.INFO, "{0} Cine on, cannot process load previous exam request", tln);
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
				// The frame comes from the bound component's FrameOwner; a missing owner and a
				// frame that is not an XpMedicalImage both end the run as an empty port.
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
				image.getValue(eid);
				image.getValue(euid);
				String query = "(0x0020, 0x000D) = " + euid.getStringValue();
				// The Study ID clause is added only when the image has a non-blank one, so an
				// image whose ID is all spaces is matched by the UID alone, as "(0x0020, 0x000D) =
				// <uid>".
				if(eid.getStringValue() != null && eid.getStringValue().trim().length() > 0) 
					query += " AND (0x0020, 0x0010) = " + eid.getStringValue();
				DMObject[] objs = sess.getRelated("study",new DMQuery(query));
				if(objs == null || objs.length == 0){
					getLogger().info("Current exam query returned null, query : " + query);
					return;
				}
				//getting series
				DMObject current  = objs[0];
				DMObject sel = null;
				// Advances study by study until a qualifying series is found, the browser returns
				// null or the same object again, or the walk comes back round to the start study.
				do{
					DMObject next = CvUtils.getDMSystem().getNextInBrowser(current, true);
					if(next != null){
						//reached end of the list
						if(next.equals(current)) break;
						DMObject[] sers = next.getRelated("series");
						if(sers != null && sers.length > 0){
							// The series are sorted before scanning, so the pick is the first one
							// in that order that the image loader accepts and that is not a GSPS
							// object.
							CvUtils.sortSeriesByBase(sers);
							for(int i = 0; i < sers.length; i ++){
								if(CvImageLoader.getInstance().isValid(new DMObject[]{sers[i]}) && !CPIUtils.isGSPS(sers[i])) {
									sel = sers[i];
									break;
								}
							}
						}
						current = next;
					} else break;
				} while(sel == null && !objs[0].equals(current));
				//load series
				if(sel != null){
					// The series becomes the DM system selection before loadData is called;
					// loadData itself takes no series argument.
					CvUtils.getDMSystem().setSelection(new DMObject[]{sel});
					//wait for the load on the event thread
					try{
						// invokeAndWait blocks this thread until the load has run on the event
						// thread; if the wait is interrupted or loadData throws there, the load is
						// run again directly on this background thread.
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() {
							    CvImageLoader.getInstance().loadData(true);//do in paint thread
							}
						});
					}catch(InterruptedException ie){
						getLogger().info("Loading in normal way in thread");
						CvImageLoader.getInstance().loadData(true);
					}
					catch(InvocationTargetException ive){
						getLogger().info("Loading in normal way in thread");
						CvImageLoader.getInstance().loadData(true);
					}
				}
			}
		};
		// The thread starts only when the bound component reports paging on; otherwise the request
		// does nothing beyond building it.
		if(compcap != null && ((PagingCapable)compcap).isPagingOn()) {
			loaderThread.setName("ImageLoader_PreviousExam");
			loaderThread.start();
		}
	}
	
	/** (non-Javadoc)
	 * @see com.ge.med.cse.cvf.base.BaseAction#setCapable(com.ge.med.idc.Capable)
	 */
	@Override
	public void setCapable(Capable cap) {
		// A capable that is not a component is asked for its PagingCapable, and only a result that
		// is also a JComponent is passed to the base class and listened to.
		compcap = cap;
		if(!(cap instanceof JComponent)) {
			compcap = cap.getCapable(PagingCapable.class.getName());
		}
		// Removing the listener before adding it means repeated setCapable calls on the same
		// component leave a single registration.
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
			// Every "paging_property" change sets the action's enabled state to the new Boolean
			// value; other property names are ignored.
			if(evt.getPropertyName().equals("paging_property")) {
				val = (Boolean)evt.getNewValue();
				XpPreviousExamAction.this.setEnabled(val);
			}
		}
	};
}
