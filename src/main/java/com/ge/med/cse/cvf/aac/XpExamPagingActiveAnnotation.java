/*
 * Moves the viewer to the previous or next exam in the browser when a port is clicked with button
 * 1 or button 3. After its checks (feature flag on, a composite port found, cine not running,
 * ports not linked), it builds a background thread. The thread reads the frame's (0020,000D) and
 * (0020,0010) values and finds the matching study in the local DM session. It then walks the
 * browser with getNextInBrowser until it reaches a study with a series that CvImageLoader accepts
 * and for which CPIUtils.isGSPS is false, then selects that series and loads it on the Swing
 * thread. The thread is started only when the stored capable reports paging on.
 */
package com.ge.med.cse.cvf.aac;

import com.ge.med.cse.cvf.base.CvImageLoader;
import com.ge.med.cse.cvf.idc.PagingCapable;
import com.ge.med.cse.cvf.idc.XpLinkPortCapable;
import com.ge.med.cse.cvf.log.UserMessageLevel;
import com.ge.med.cse.cvf.util.CPIUtils;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.idc.Capable;
import com.ge.med.idc.CineCapable;
import com.ge.med.terra.jami.XpCompositePort;
import com.ge.med.terra.jami.XpDicomElement;
import com.ge.med.terra.jami.XpMedicalImage;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMQuery;
import com.ge.med.terra.tap.dm.DMSession;
import com.ge.med.terra.xpv.ui.ActiveAnnotationControl;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

@SuppressWarnings("deprecation")
public class XpExamPagingActiveAnnotation implements ActiveAnnotationControl {


	private final static Logger logger = Logger.getLogger(XpExamPagingActiveAnnotation.class
			.getName());

	private Thread loaderThread = null;
	private Capable compcap = null;
	/**
	 * Tag (0020,0010) and (0020,000D); the run loop below fills its own copies of these tags
	 * for each lookup.
	 */
	private final static XpDicomElement eid = new XpDicomElement(0x0020, 0x0010);

	private final static XpDicomElement euid = new XpDicomElement(0x0020, 0x000D);
	
	/**
	 * Read once when the class loads; it defaults to true when the property is absent.
	 */
	private final static boolean isExamEnabled = CvPropertiesManager.getBoolean("cvf.examnavigation", true);

	public XpExamPagingActiveAnnotation() {

	}

	/**
	 * @return the shortDescription
	 */
	public String getShortDescription() {
		return CvUtils.getResourceBundle().getString(
				"AA_EXAM_TOOLTIP");
	}

	/**
	 * @param c
	 *            The Component to listen for (event) messages
	 */
	public void listenTo(Component c) {
		if (c instanceof Capable) {
			setCapable((Capable) c);
		}

	}
	/**
	 * @param e
	 *            MouseEvent trigger
	 */
	public void mouseClicked(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	/**
	 * @param e
	 *            MouseEvent trigger
	 */
	public void mousePressed(MouseEvent e) {
		if(!isExamEnabled){
			logger.info("Exam Navigation not enabled !!");
			return;
		}
		
		// If both buttons are set, button 1 wins, so prev is true.
		final int modifiers = e.getModifiers();

		final int mbutton1 = modifiers & InputEvent.BUTTON1_MASK;
		final int mbutton3 = modifiers & InputEvent.BUTTON3_MASK;

		if (mbutton1 == InputEvent.BUTTON1_MASK
				|| mbutton3 == InputEvent.BUTTON3_MASK) {
			Component o = (Component) e.getSource();

			// The port is either the event source itself or its nearest XpCompositePort ancestor;
			// with neither, the press does nothing.
			if (!(o instanceof XpCompositePort)) {
				o = SwingUtilities.getAncestorOfClass(XpCompositePort.class, o);

			}

			if (!(o instanceof XpCompositePort)) {
				return;
			}

			if (o instanceof CineCapable) {
				final CineCapable v = (CineCapable) o;
				if (v.getCine())
					return;
			}
			Container c = SwingUtilities.getAncestorOfClass(
					XpLinkPortCapable.class, o);
			if (c != null) {
				XpLinkPortCapable xp = (XpLinkPortCapable) c;
				// While ports are linked, paging is refused and the user is shown a message asking
				// them to unlink.
				if (xp.getPortsLinked()) {
					logger.log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle()
							.getString(
									"UNLINK_PORT_TOLOAD_EXAM"));
					return;
				}
			}
			final boolean prev = mbutton1 == InputEvent.BUTTON1_MASK;

			final XpCompositePort port = (XpCompositePort) o;
			loaderThread = new Thread() {
				@Override
				public void run() {

					XpMedicalImage image = (XpMedicalImage) port.getFrame();
					if (image == null) {
						logger.info("Selected port is empty");
						return;
					}
					
					DMSession sess = CvUtils.getDMSystem().getLocalDB();
					if (sess == null) {
						logger.info("No DMSystem found");
						return;
					}

					final XpDicomElement eid = new XpDicomElement(0x0020, 0x0010);
					final XpDicomElement euid = new XpDicomElement(0x0020, 0x000D);
					image.getValue(eid);
					image.getValue(euid);

					// The query always matches (0020,000D), and adds (0020,0010) only when that
					// value is not blank, giving "(0x0020, 0x000D) = X AND (0x0020, 0x0010) = Y".
					String query = "(0x0020, 0x000D) = " + euid.getStringValue();

					if (eid.getStringValue() != null
							&& eid.getStringValue().trim().length() >0)

					{
						query += " AND (0x0020, 0x0010) = "
								+ eid.getStringValue();
					}
					// Get currently selected exam
					DMObject[] objs = sess.getRelated("study", new DMQuery(
							query));

					if (objs == null || objs.length == 0) {
						logger.info("Current exam query returned null, query : " + query);
						return;
					}


					// The first matching study is the starting point for the walk.
					DMObject current = objs[0];
					DMObject sel = null;
					// Each pass moves one study in the prev direction. The walk stops when the
					// browser returns null, returns the same study, a suitable series is found, or
					// it arrives back at the starting study. Within a study, the series are sorted
					// with sortSeriesByBase and the first one that passes both checks is chosen.
					while (true) {

						DMObject next = CvUtils.getDMSystem().getNextInBrowser(
							current, prev);

						if (next != null) {

							if (next.equals(current)) {

								// No changes in selection. Come out of the loop.

								break;
							} else {
								DMObject[] sers = next.getRelated("series");
								if (sers != null && sers.length > 0) {
									CvUtils.sortSeriesByBase(sers);
									for (int i = 0; i < sers.length; i++) {
										if (CvImageLoader.getInstance()
												.isValid(new DMObject[] { sers[i] })
												&& !CPIUtils.isGSPS(sers[i])) {
											sel = sers[i];
											break;
										}
									}

								}
							}

							current = next;
						} else {
							break;
						}

						// Arriving back at objs[0] means every study reached has been tried
						// without a match, which ends the walk instead of looping forever.
						if (sel != null || objs[0].equals(current)) {
							break;
						}
					}
					// Load images from new study fetched.
					if (sel != null) {
						// The selection is set from this background thread, and the load itself
						// then runs on the event thread.
						CvUtils.getDMSystem().setSelection(
								new DMObject[] { sel });

						// Waits for the later to finish.

						try {

							// This thread waits for the load to finish. If the wait is interrupted
							// or the load throws, loadData is called again directly on this
							// thread.
							SwingUtilities.invokeAndWait(new Runnable() {

								public void run() {
									CvImageLoader.getInstance().loadData(true);
								}

							});
						} catch (InterruptedException e) {
							logger.info("Loading in normal way in thread");
							CvImageLoader.getInstance().loadData(true);
						} catch (InvocationTargetException e) {
							logger.info("Loading in normal way in thread");
							CvImageLoader.getInstance().loadData(true);
						}

					}
				}
			};
			// The thread is built on every qualifying press but started only when paging is on.
			// compcap is cast to PagingCapable here, so the stored capable must implement it.
			if (compcap != null && ((PagingCapable)compcap).isPagingOn()) {
				loaderThread.setName("ImageLoader_ExamActiveAnnotation");
				loaderThread.start();
			}

		}

	}

	public void mouseReleased(MouseEvent e) {
	}

	public void setCapable(Capable cap) {
		compcap = cap;
		// A capable that is a JComponent is stored as it is; any other is asked for its
		// PagingCapable by class name.
		if (!(cap instanceof JComponent)) {
			compcap = cap.getCapable(PagingCapable.class.getName());
		}

	}

	public void mouseDragged(MouseEvent e) {
	}

	public void mouseMoved(MouseEvent e) {

	}
}
