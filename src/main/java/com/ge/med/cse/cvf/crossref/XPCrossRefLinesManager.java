/*
 * Places and removes cross-reference lines on the selected viewport of a shared screen. setScreen
 * must be called first, because both public commands read the static screen_ without a null check.
 * putCrossReferenceLines checks that the screen is ROI capable and resolves a reference series
 * through getReferenceSeries, using the selected port's current image and CvCrossRefUtils.
 * putCrossRefROI then turns an image-number range into slices on one XpSliceCollectionRoi kept
 * among the screen's ROIs. Status codes from these steps, where -1 means success, become user
 * messages through logUserMessage, and removeCrossReferenceLines takes that ROI off again.
 */
package com.ge.med.cse.cvf.crossref;

import com.ge.med.cse.cvf.comparators.DefaultImComparator;
import com.ge.med.cse.cvf.log.UserMessageLevel;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.cse.cvf.util.DicomUtils;
import com.ge.med.idc.SelectionCapable;
import com.ge.med.terra.jami.RoiActor;
import com.ge.med.terra.jami.XpMedicalImage;
import com.ge.med.terra.jami.XpViewport;
import com.ge.med.terra.jami.capable.FrameOwner;
import com.ge.med.terra.jami.capable.ROICapable;
import com.ge.med.terra.jami.platform.dm.XpMedicalDmImage;
import com.ge.med.terra.tap.dm.DMImage;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMQuery;
import com.ge.med.terra.tap.dm.DMSession;
import com.ge.med.terra.tap.dm.DMSystem;
import com.ge.med.terra.tap.dm.DMTag;
import com.ge.med.terra.xpv.base.XPscreen;
import com.ge.med.terra.xpv.cuiPanels.TransactionLogName;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;

public class XPCrossRefLinesManager
{
    private static final Logger logger = Logger.getLogger(XPCrossRefLinesManager.class.getName());
    
    /**
     * Screen shared by every static method; it stays null until setScreen is called.
     */
    private static XPscreen screen_ = null;
    /**
     * Transaction tags passed as the {0} log argument, so each log line of an add or remove
     * command carries its tag.
     */
    private static TransactionLogName addCRTln = new TransactionLogName("TID=CV_addCrossReferenceCmd");
    private static TransactionLogName removeCRTln = new TransactionLogName("TID=CV_removeCrossReferenceCmd");

    public static void setScreen(XPscreen screen)
    {
        screen_ = screen;
    }

    /* Methods for placing/clear cross reference lines */
    public static boolean putCrossReferenceLines(int seriesNo, int from, int to,
            int interval, boolean append)
    {
        // A seriesNo of -1 lets getReferenceSeries choose a valid series itself. from and to are
        // image numbers, where a negative value means the first or last image. interval is the
        // step between drawn slices, and append keeps slices already on the ROI. Returns true only
        // once the ROI is posted.
        logger.log(Level.INFO, "{0} begin", addCRTln);

        //step 1 : Check if the View Port/Component is ROI capable.
        ROICapable roic = (ROICapable)screen_.getCapable(ROICapable.class.getName());
        if(roic == null)
        {
            logger.log(Level.WARNING, "{0} SEV5 Not ROICapable.", addCRTln);
            return false;
        }
        // Only status -1 means the reference series is valid; any other value aborts with a user
        // message, and a null result is reported as status 0.
        int status = -1;

        // step 2: Find the reference series.
        CvCrossRefUtils.CrossRefResult result = getReferenceSeries(seriesNo);
        if(result == null)
        {
            logger.log(Level.WARNING, "{0} Not a valid series for cross reference.", addCRTln);
            status = 0;
        }
        else
            status = result.status;

        // step 3 : Check if reference series is found, else log an user message.
        if(status != -1)
        {
            logUserMessage(status);
            return false;
        }

        RoiActor ra = null;

        // step 4 : Find and create the cross reference ROI object.
        ra = putCrossRefROI(roic, result.refSeries, from, to, interval, append);
        // putCrossRefROI returns null on each failure, and for an empty or too large series it has
        // already logged the user message.
        if(ra == null)
        {
            logger.log(Level.WARNING, "{0} SEV5 Failed to post cross reference ROI.", addCRTln);
            return false;
        }
        logger.log(Level.INFO, "{0} end", addCRTln);
        return true;
    }

    private static CvCrossRefUtils.CrossRefResult getReferenceSeries(int seriesno)
    {
        CvCrossRefUtils.CrossRefResult result = new CvCrossRefUtils.CrossRefResult();
        // Default status for every early return below, so the caller shows the message that
        // logUserMessage maps to 7.
        result.status = 7;
        // Also false when screen_ is null, in which case the status-7 result is returned
        // unchanged.
        if(screen_ instanceof XPscreen)
        {
            // step 1: Get the local DataManager database session
            DMSystem dmsys = null;
            try
            {
                dmsys = CvUtils.getDMSystem();
            }
            catch(Exception ex)
            {
                logger.log(Level.INFO, "{0} SEV5 Unable to get DMSession.", addCRTln);
            }
            // A failure to get the DM system is only logged, and it then leaves through this
            // null-session exit.
            DMSession sess = (dmsys != null) ? dmsys.getLocalDB() : null;
            if(sess == null)
            {
                logger.log(Level.INFO, "{0} SEV5 DMSession is NULL.", addCRTln);
                return result;
            }

            //step 2: Get the selected port from the screen
            JComponent comp = getSelectedPort();
            if(comp == null)
            {
                logger.log(Level.INFO, "{0} SEV5 No selected port found.", addCRTln);
                return result;
            }
            XpViewport comPort = null;
            if(comp instanceof XpViewport)
                comPort = (XpViewport)comp;
            
            // The port must be a FrameOwner so that its current frame can serve as the image the
            // candidate series are checked against.
            if(comPort == null || !(comPort instanceof FrameOwner))
            {
                logger.log(Level.INFO, "{0} SEV5 Cross ref not supported by the selected port.", addCRTln);
                return result;
            }
            
            // step 3 : Get the images from the selected port
            if(comPort.getImages() == null || comPort.getImages().length == 0)
            {
                logger.log(Level.INFO, "{0} SEV5 Images not available.", addCRTln);
                return result;
            }

            // The image is taken, in order, from the frame of the selected sub-viewport when the
            // port supports selection, from the port's own frame, and from the first image it
            // holds. Each is cast to XpMedicalDmImage, so the port must show data-manager images.
            DMImage img = null;
            if(comPort instanceof SelectionCapable)
            {
                int sel = ((SelectionCapable)comPort).getComponentSelection();
                JComponent port = ((SelectionCapable)comPort).getViewportComponent(sel);
                if(port instanceof FrameOwner)
                {
                    img = ((XpMedicalDmImage) ((FrameOwner)port).getFrame()).getDMImage();
                }
            }
            if(img == null)
                img = ((XpMedicalDmImage) ((FrameOwner)comPort).getFrame()).getDMImage();
            if(img == null)
                img = ((XpMedicalDmImage) comPort.getImages()[0]).getDMImage();
            if(img == null)
            {
                logger.log(Level.INFO, "{0} SEV5 Images not available.", addCRTln);
                return result;
            }
            
            // step 4: find the reference series. If series number is specified then check for
            //         validity of reference series before assigning it.
            if(seriesno != -1)
            {
                String examid = (String) img.getValue(new DMTag(0x0020, 0x0010));   // Exam ID
                String examuid = (String) img.getValue(new DMTag(0x0020, 0x000D));  // Exam UID
                // Restricts the query to series of the current image's exam; the exam ID clause is
                // added only when that ID is not blank, and the last clause matches the requested
                // number. Example: UID U, blank ID and seriesno 3 give "(0x0020, 0x000D) = U AND
                // (0x0020, 0x0011) = 3".
                String query = "(0x0020, 0x000D) = " + examuid;
                if(examid != null && examid.trim().length() > 0)
                    query = query + " AND (0x0020, 0x0010) = " + examid;
                query = query + " AND (0x0020, 0x0011) = " + seriesno;
                DMObject[] series = sess.getRelated("series", new DMQuery(query));
                if(series != null && series.length > 0)
                {
                    for(int i = 0; i < series.length; i++)
                    {
                        // The first candidate that passes with status -1 is returned with
                        // refSeries set. If none passes, the last check's result is returned; it
                        // may be null, which the caller reports as status 0. When the query finds
                        // no series, the status-7 result is kept.
                        result = CvCrossRefUtils.isSeriesValidForCrossReference(series[i], img);
                        if(result != null && result.status == -1)
                        {
                            result.refSeries = series[i];
                            return result;
                        }
                    }
                    return result;
                }
            }
            else
                result = CvCrossRefUtils.fetchValidReferenceSeries(sess, img);
        }
        return result;

    }

    /**
     * @method : getSelectedPort
     * @purpose : This method return the selected port from the screen.
     */
    private static JComponent getSelectedPort()
    {
        // Screens can nest, so the loop follows getSelectedPort down until it reaches a component
        // that is not an XPscreen, or null when nothing is selected.
        JComponent c = null;
        if(screen_ != null && screen_ instanceof XPscreen)
        {
            c = screen_.getSelectedPort();
        
            while(c != null && c instanceof XPscreen)
                c = ((XPscreen)c).getSelectedPort();
            return c;
        }
        return c;
    }
    
    /**
     * putCrossRefROI() : Draw the cross reference roi
     */
    private static RoiActor putCrossRefROI(ROICapable roic, DMObject series, int startimg, int endimg, int interval, boolean append)
    {
        // startIndex and endIndex become inclusive indexes into the sorted image array; the method
        // returns the posted ROI or null.
        int startIndex = 0;
        int endIndex = 0;
        if(roic == null)
        {
            logger.log(Level.INFO, "{0} Sev5 ROICapable is null.", addCRTln);
            return null;
        }
        if(series == null)
        {
            logger.log(Level.INFO, "{0} Sev5 Cross reference series object is null.", addCRTln);
            return null;
        }

        // Screen-save images cannot carry the graphics, so the frame on the viewport is checked
        // first; when roic is not a FrameOwner this check is skipped.
        if(roic instanceof FrameOwner)
        {
            XpMedicalImage img = (XpMedicalImage) ((FrameOwner)roic).getFrame();
            if(img == null)
            {
                logger.log(Level.INFO, "{0} Sev5 Viewport has no image.", addCRTln);
                return null;
            }
            if("SSAVE".equals(DicomUtils.getImageType(img, false)))
            {
                logger.log(Level.INFO, "{0} Sev5 Cannot apply graphics on a screen save image.", addCRTln);
                return null;
            }
        }        

        int numImgs = series.getNumberOfRelated("image");
        if(numImgs == 0)
        {
            logger.log(Level.INFO, "{0} Sev5 Cross reference series has no images.", addCRTln);
            logUserMessage(7);
            return null;
        }

        // Series larger than CvUtils.getLargeSeriesSize are refused with user message 9 before
        // their images are loaded.
        if(numImgs > CvUtils.getLargeSeriesSize())
        {
            logger.log(Level.INFO, "{0} Sev5 Cross reference not supported for series size > " + CvUtils.getLargeSeriesSize(), addCRTln);
            logUserMessage(9);
            return null;
        }
        XpMedicalImage[] imgs = CvUtils.getXpImages(new DMObject[] { series });
        if(imgs == null || imgs.length == 0)
        {
            logger.log(Level.INFO, "{0} Sev5 Cross reference series has no images.", addCRTln);
            return null;
        }
        // The binary searches below compare an Integer image number against images, so they only
        // work on an array sorted by this same comparator.
        Arrays.sort(imgs, new DefaultImComparator());
        // An end of -1 means the last image, so it is exempt from this check.
        if(endimg < startimg && endimg != -1)
        {
            logger.log(Level.INFO, "{0} Sev5 Invalid image range for cross reference : [" + startimg + "," + endimg + "]", addCRTln);
            return null;
        }

        // A negative start means the first image.
        if(startimg < 0)
            startIndex = 0;
        else
        {
            startIndex = Arrays.binarySearch(imgs, new Integer(startimg), new DefaultImComparator());
            // When start equals end, the exact image must exist; otherwise a missing start rounds
            // up to the next higher image number. For example, for images 1, 3 and 5 with start 2,
            // binarySearch returns -2 and startIndex becomes 1. If start is past the last image,
            // the range is not valid.
            if(startimg == endimg && startIndex < 0)
            {
                logger.log(Level.INFO, "{0} Sev5 Not a valid image range.", addCRTln);
                return null;
            }
            if(startIndex < 0 && (Math.abs(startIndex + 1) < imgs.length))
                startIndex = Math.abs(startIndex + 1);
            if(startIndex < 0)
            {
                logger.log(Level.INFO, "{0} Sev5 Not a valid image range.", addCRTln);
                return null;
            }
        }

        // A negative end means the last image.
        if(endimg < 0)
            endIndex = imgs.length - 1;
        else
        {
            endIndex = Arrays.binarySearch(imgs, new Integer(endimg), new DefaultImComparator());
            //if start image number and end image number are same and a binary search
            //does not result in a valid index, then it is an invalid image range.
            if(startimg == endimg && endIndex < 0)
            {
                logger.log(Level.INFO, "{0} Sev5 Not a valid image range.", addCRTln);
                return null;
            }
            // A missing end rounds down to the next lower image, because adding 2 to -(insertion
            // point)-1 and taking the absolute value gives the insertion point minus 1. For images
            // 1, 3 and 5, an end of 4 makes binarySearch return -3, giving endIndex 1 (image 3).
            // An end of 6 returns -4, giving endIndex 2.
            if(endIndex < 0 && (Math.abs(endIndex + 2) < imgs.length))
                endIndex = Math.abs(endIndex + 2);
        }
        int last = -1;
        XpSliceCollectionRoi cr = null;
        boolean exists = false;
        // Only the first XpSliceCollectionRoi on the viewport is reused, so repeated calls update
        // one set of lines; a new one is added to roic only when none exists.
        List roilist = roic.getRois();
        for(int i = 0;i < roilist.size(); i++)
        {
            if(roilist.get(i) instanceof XpSliceCollectionRoi)
            {
                cr = (XpSliceCollectionRoi)roilist.get(i);
                exists = true;
                break;
            }
        }
        if(cr == null)
            cr = new XpSliceCollectionRoi();
        if(!append) //remove all previously selected reference slices
            cr.removeAllSlices();

        //add new reference slices
        if(interval <= 0)
        {
            cr.addSlice(imgs[0]);
            cr.addSlice(imgs[imgs.length - 1]);
        }

        else
        {
            last = -1;
            // The loop steps from startIndex by interval and then adds endIndex if the step
            // skipped it, so the range end is marked. For startIndex 0, endIndex 4 and interval 3,
            // slices 0 and 3 are added, then 4.
            for(int i = startIndex; i <= endIndex; i += interval)
            {
                cr.addSlice(imgs[i]);
                last = i;
            }
            if(last != endIndex)
                cr.addSlice(imgs[endIndex]);
        }
        if(!exists)
            roic.add(cr);
        cr.setVisible(cr.isVisible());
        return cr;
    }

    /**
     * removeCrossReferenceLines() - Removes the reference lines from the active
     * tile
     *
     */
    public static boolean removeCrossReferenceLines()
    {
        logger.log(Level.INFO, "{0} begin", removeCRTln);
        ROICapable roic = (ROICapable) screen_.getCapable(ROICapable.class.getName());
        if(roic == null)
        {
            logger.log(Level.WARNING, "{0} Sev5 ROICapable is null.", removeCRTln);
            return false;
        }

        List roilist = roic.getRois();
        if(roilist == null)
            return false;

        // Only the first XpSliceCollectionRoi is removed. The method returns false when there is
        // no ROI list, and true both after a removal and when no cross-reference ROI was found.
        for(int i = 0; i < roilist.size(); i++)
        {
            if(roilist.get(i) instanceof XpSliceCollectionRoi)
            {
                RoiActor ra = (RoiActor)roilist.get(i);
                if(ra != null)
                    roic.remove(ra);
                return true;
            }
        }
        logger.log(Level.INFO, "{0} Sev5 No Cross Reference ROI on selected port.", removeCRTln);
        logger.log(Level.INFO, "{0} end", removeCRTln);
        return true;
    }

    /**
     * Maps a status from the cross-reference checks to a localized message from CvUtils' resource
     * bundle. -1 shows nothing, 0 and 7 share one message, and 6 and 10 share another. Any value
     * without its own branch, such as 8, gets the default failure message.
     */
    public static void logUserMessage(int status)
    {
        if(status != -1)
        {
            if(status == 0)
                logger.log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("XR_INVALID_SERIES_TYPE"));
            else if(status == 1)
                logger.log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("XR_INVALID_EXAM"));
            else if(status == 2)
                logger.log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("XR_INVALID_SERIES"));
            else if(status == 3)
                logger.log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("XR_INVALID_PAT_POS"));
            else if(status == 4)
                logger.log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("XR_INVALID_PAT_ORIENTATION"));
            else if(status == 5)
                logger.log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("XR_INVALID_LANDMARK"));
            else if(status == 6 || status == 10)
                logger.log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("XR_INVALID_SCAN_PLANE"));
            else if(status == 7)
                logger.log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("XR_INVALID_SERIES_TYPE"));
            else if(status == 9)
                logger.log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("XP_SERIES_TOO_LAREG_FOR_CMD"));
            else
                logger.log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("DEFAULT_FAIL_MSG"));

        }
    }
}
