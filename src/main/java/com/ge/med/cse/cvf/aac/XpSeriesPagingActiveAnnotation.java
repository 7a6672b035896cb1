/*
 * Moves a viewport to another series in the browser when the user presses the left or right mouse
 * button on an image port. mousePressed first filters the press: the port must not be in cine and
 * its ports must not be linked. It then builds a background thread. The thread reads the study and
 * series identifiers from the displayed image and queries the local database for the current
 * series. It walks the browser with getNextInBrowser until it finds a series that is valid and not
 * GSPS, then selects that series and loads it on the event thread. The thread starts only when the
 * capable set through listenTo or setCapable reports paging on.
 */
package com.ge.med.cse.cvf.aac;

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

/**
 * When PagingCapable.isPagingOn modifier key is clicked on the viewport
 * this class will query for current series and will load previous or next series according
 * to modifier and load the series in the same viewport.
 */
public class XpSeriesPagingActiveAnnotation implements ActiveAnnotationControl {
    private final static Logger  logger = Logger.getLogger(XpSeriesPagingActiveAnnotation.class.getName());
    /**
     * Holds the most recently built loader thread. It is replaced on every accepted press, even
     * when paging is off and the thread is never started.
     */
    private Thread loaderThread = null;
    /**
     * Null until setCapable runs. mousePressed casts it to PagingCapable, so it must hold the
     * component itself or its PagingCapable facet.
     */
    private Capable compcap = null;
    
    // (0020,0010) Study ID
    private static final XpDicomElement eid = new XpDicomElement(0x0020, 0x0010);
    // (0020,000D) Study Instance UID
    private static final XpDicomElement euid = new XpDicomElement(0x0020, 0x000D);
    // (0020,000E) Series Instance UID
    private static final XpDicomElement suid = new XpDicomElement(0x0020, 0x000E);
    
   /** {@inheritDoc}
     */
    public String getShortDescription() {
        // Tooltip text comes from the shared resource bundle key, not a literal.
        return CvUtils.getResourceBundle().getString("AA_SERIES_TOOLTIP");
    }

    /** {@inheritDoc}
     */
    public void listenTo(final Component c) {
        // Components that do not implement Capable leave compcap unchanged, so paging stays off
        // for them.
        if (c instanceof Capable) {
            this.setCapable((Capable)c);
        }
    }

    /** {@inheritDoc}
     */
    public void setCapable(Capable cap) {
        this.compcap = cap;
        // A JComponent capable is kept as is. Any other capable is swapped for its PagingCapable
        // facet. A null lookup leaves compcap null, which disables paging.
        if (!(cap instanceof JComponent)) {
           Capable jcap = this.compcap.getCapable(PagingCapable.class.getName());
           this.compcap = jcap;
        }
    }

    /** {@inheritDoc}
     */
    public void mouseClicked(MouseEvent e) {
    }

    /** {@inheritDoc}
     */
    public void mouseEntered(MouseEvent e) {
        //do nothing on entry
    }

    /** {@inheritDoc}
     */
    public void mouseDragged(MouseEvent e) {
        //do nothing on drag
    }

    /** {@inheritDoc}
     */
    public void mouseExited(MouseEvent e) {
        //do nothing on exit
    }

    /** {@inheritDoc}
     */
    public void mousePressed(MouseEvent e) {
        // Only the left and right buttons matter. For example, a right press sets BUTTON3_MASK, so
        // mbutton3 is non-zero, while a middle press alone falls through and does nothing.
        int modifiers = e.getModifiers();
        int mbutton1 = modifiers & InputEvent.BUTTON1_MASK;
        int mbutton3 = modifiers & InputEvent.BUTTON3_MASK;
        if ((mbutton1 != 0) || (mbutton3 != 0)) {
            Component o = (Component) e.getSource(); // clicked component
            // The event source may be a child inside the port, so the code climbs to the nearest
            // XpCompositePort ancestor.
            if (!(o instanceof XpCompositePort)) {
                o = SwingUtilities.getAncestorOfClass(XpCompositePort.class, o);
            }
            // No port found, or a port playing cine, means the press is ignored.
            if ((!(o instanceof XpCompositePort)) || ((o instanceof CineCapable) && ((CineCapable)o).getCine()) ) {
                return;
            }

            Container c = SwingUtilities.getAncestorOfClass(XpLinkPortCapable.class, o);
            // Paging linked ports is refused with a user message rather than loading into only one
            // of them.
            if ((c != null) && ((XpLinkPortCapable)c).getPortsLinked()) {
               logger.log(UserMessageLevel.USER_MSG,CvUtils.getResourceBundle().getString("UNLINK_PORT_TOLOAD_EXAM"));
               return;
            }

            // The right button passes true as the direction flag to getNextInBrowser, and the left
            // button passes false.
            final boolean prev = (mbutton3 != 0);
            final XpCompositePort port = (XpCompositePort)o;
            
            // Querying and walking the browser run off the event thread. Only the final load is
            // handed back to Swing.
            loaderThread = new Thread() { 
                public void run() {
                    XpMedicalImage image = (XpMedicalImage)port.getFrame();
                    if (image == null) {
                        logger.info("Selected port in empty");
                        return;
                    }

                    // The local database session is required. Without it the thread ends quietly
                    // after logging.
                    DMSession sess = CvUtils.getDMSystem().getLocalDB();
                    if (sess==null) {
                        logger.info("No DMSystem found");
                        return;
                    }

                    // getValue fills the elements in place, so each loader thread uses its own
                    // elements and threads running at once cannot overwrite each other's values.
                    final XpDicomElement eid = new XpDicomElement(0x0020, 0x0010);
                    final XpDicomElement euid = new XpDicomElement(0x0020, 0x000D);
                    final XpDicomElement suid = new XpDicomElement(0x0020, 0x000E);
                    image.getValue(eid);
                    image.getValue(euid);
                    image.getValue(suid);

                    // Study UID and series UID are always in the query, and Study ID only when it
                    // is non-blank. For example, with a blank Study ID the query is "(0x0020,
                    // 0x000D) = u1 AND (0x0020, 0x000E) = s1".
                    String query = "(0x0020, 0x000D) = " + euid.getStringValue();
                    if (eid.getStringValue() != null && eid.getStringValue().trim().length() > 0) {
                        query += " AND (0x0020, 0x0010) = " + eid.getStringValue();
                    }
                    query += " AND (0x0020, 0x000E) = " + suid.getStringValue();
                    DMObject[] objs = sess.getRelated("series", new DMQuery(query));

                    // An empty result stops paging, because there is no starting point for the
                    // browser walk.
                    if (objs==null || objs.length==0) {
                        logger.info("Current series query returned null, query : "+query);
                        return;
                    }

                    // The walk starts from the first match. It stops on a null neighbour, on a
                    // neighbour equal to the current series, on a selectable series, or on
                    // returning to the start. For example, from A it checks B (GSPS, skipped),
                    // then C (valid), and selects C.
                    DMObject current = objs[0];
                    DMObject sel = null;
                    do {
                        DMObject next = CvUtils.getDMSystem().getNextInBrowser(current, prev);
                        if (next != null) {
                            if (next.equals(current)) { //only one series in the browser
                                break;
                            }
                            // Only series the image loader accepts, and that are not GSPS, can be
                            // selected. Skipped ones still advance current.
                            if (CvImageLoader.getInstance().isValid(new DMObject[]{next}) && !CPIUtils.isGSPS(next)) {
                                sel = next;
                            }
                            current = next;
                        } else {
                            break;
                        }
                    } while (sel==null && !objs[0].equals(current));
                    if (sel != null) {
                        // The selection is set before loading so that loadData acts on it.
                        // invokeAndWait blocks this thread until the load finishes on the event
                        // thread.
                        CvUtils.getDMSystem().setSelection(new DMObject[]{sel});
                        try {
                            SwingUtilities.invokeAndWait(new Runnable() {
                                public void run() {
                                    CvImageLoader.getInstance().loadData(true);
                                }
                            });
                        } catch (InterruptedException e) {
                            // If the hand-off is interrupted or the load throws, loadData is
                            // called again directly on the loader thread.
                            logger.info("Loading in normal way in thread");
                            CvImageLoader.getInstance().loadData(true);
                        } catch (InvocationTargetException e) {
                                logger.info("Loading in normal way in thread");
                                CvImageLoader.getInstance().loadData(true);
                        }
                    }
                }
            };
            
           // The paging-on check is done last, so every earlier filter still runs even when paging
           // is off.
           if ((this.compcap != null) && (((PagingCapable)this.compcap).isPagingOn()) ) {
                loaderThread.setName("ImageLoader_" + "SeriesActiveAnnotation");
                loaderThread.start();
           }
        }
    }

    /** {@inheritDoc}
     */
    public void mouseMoved(MouseEvent e) {
    }

    /** {@inheritDoc}
     */
    public void mouseReleased(MouseEvent e) {
        // do nothing on mouse release
    }
}
