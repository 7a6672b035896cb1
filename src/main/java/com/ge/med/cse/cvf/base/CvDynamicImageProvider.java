package com.ge.med.cse.cvf.base;

import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.terra.jami.XpCompositePort;
import com.ge.med.terra.jami.XpDicomElement;
import com.ge.med.terra.jami.XpDicomObject;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.platform.dm.XpMedicalDmImage;
import com.ge.med.terra.tap.dm.DMComposite;
import com.ge.med.terra.tap.dm.DMEvent;
import com.ge.med.terra.tap.dm.DMEventListener;
import com.ge.med.terra.tap.dm.DMImage;
import com.ge.med.terra.tap.dm.DMSession;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/** Adds images created in the local database to a composite port
 *  when they belong to the series currently shown on it.
 */

public class CvDynamicImageProvider {
	private static final Logger logger = 
			Logger.getLogger(CvDynamicImageProvider.class.getName());
	
	/**
	 * This is static and shared by all instances. Each constructor fetches the local database
	 * again and overwrites it.
	 */
	private static DMSession session_ = null;
	private XpCompositePort port_ = null;

	private String seriesUID_ = null;
	private String seriesID_ = null;

	/**
	 * These elements are reused as output holders filled by getValues.
	 */
	private XpDicomElement suid = new XpDicomElement(0x0020,0x000e);
	private XpDicomElement sid = new XpDicomElement(0x0020,0x0011);
	
	private ArrayList<DMImage> _imageList = new ArrayList<DMImage>();
	/**
	 * The queue flushes once it holds more than this, i.e. at the sixth image.
	 */
	private static final int MAX_IMAGES = 5;
	
	/**
	 * Tracks whether this instance's dmEventListener is currently registered with the session.
	 */
	private boolean notAdded = true;

	CvDynamicImageProvider(XpCompositePort port) {
		session_ = CvUtils.getDMSystem().getLocalDB();
		attachPort(port);
	}
	
	public void attachPort(XpCompositePort port) {
		// Reattaching the same port is a no-op, keeping its listeners and queued images.
		if(this.port_ == port)	return;
		
		if(this.port_ != null) {
			this.port_.removePropertyChangeListener("CONTENT_CHANGED", 
					seriesChangeListener);
			this.port_.removePropertyChangeListener("FrameIndex", updateListener);
			
			if(CvDynamicImageProvider.session_ != null) {
				CvDynamicImageProvider.session_.removeDMEventListener(this.dmEventListener);
				notAdded = true;
			}
		}
		
		this.port_ = port;
		
		seriesID_ = null;
		seriesUID_ = null;
		// The series identity and pending images belong to the old port and are reset.
		synchronized(this) {
			_imageList.clear();
		}
		
		if(this.port_ != null) {			
			// The DM listener is registered here only when the port has frames. Otherwise
			// seriesChangeListener registers it on the next content change.
			if(port_.getNumFrames() > 0) {
				XpImage img = port_.getFrame(0);
				
				if(img instanceof XpDicomObject) {
					((XpDicomObject)img).getValues(new XpDicomElement[] {suid, sid});
					seriesID_ = sid.getStringValue();
					seriesUID_ = suid.getStringValue();
				}
				
				if((session_ != null) && (notAdded == true)) {
					// 1 = image created event
					session_.addDMEventListener(1, 
							dmEventListener);
					notAdded = false;	
				}
			}

			port_.addPropertyChangeListener("CONTENT_CHANGED", 
					seriesChangeListener);			
			port_.addPropertyChangeListener("FrameIndex", updateListener);
		}
	}
	
	protected void handleFilteredDMEvent(DMEvent event) {
		// A new image has been created in the local database; queue it
		// if it belongs to the displayed series
		DMComposite comp = 
				session_.getComposite(event.getSource().toString());
		
		if(comp != null) {
			String uid = (String)comp.getValue(0x0020,0x000e);
			String id = (String)comp.getValue(0x0020,0x0011);
			
			// Only the first image of a composite is queued, and only when both series values
			// match.
			if(uid.equals(seriesUID_) && id.equals(seriesID_)) {
				synchronized(this) {
					_imageList.add(comp.getImages(null)[0]);
				}
			}
			
			// Runs even when nothing was queued, so a port with spare display slots can flush
			// earlier images.
			updateImages(false);
		}
	}
	
	/**
	 * Synchronized because it is reached from both DM events and frame index changes.
	 */
	private synchronized void updateImages(boolean forceUpdate) {
		// If images were added to the series, update the screen when:
		// 1. Requested through an 'update' signal
		if(_imageList.size() > 0) {
			// During cine paging, the queue is kept for a later update.
			if(port_.getCine() == true) {
				logger.fine("updateImages() : Cine paging in progress, cannot update image list !!");
				return;
			}
			
			// For example, a 2x2 layout gives 4 ports, so with 3 frames the queue is flushed at
			// once.
			int nports = port_.getRows() * port_.getCols();
			
			// 2. When the number of queued images becomes greater than MAX_IMAGES
			// 3. When there are more display ports than frames in the port
			if( (forceUpdate == true) || (_imageList.size() > MAX_IMAGES) || 
					(nports > port_.getNumFrames())) {
				logger.fine("updateImages() : Updating image list with " + 
						_imageList.size() + " images");

				// The queue is copied and cleared here, while images are added later on the Swing
				// event thread.
				final DMImage[] imgs = 
						_imageList.toArray(new DMImage[_imageList.size()]);
				
				_imageList.clear();
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						port_.addImages(XpMedicalDmImage.wrapDMImages(imgs));
						port_.repaint();
					}
				});
			}
		}
	}

	// Registers the DMEvent listener with the local database and resets the
	// tracked series (and pending images) when the port shows a different series.
	private PropertyChangeListener seriesChangeListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
			if(session_ == null) {
				session_ = CvUtils.getDMSystem().getLocalDB();
			}
			
			if(session_ != null) {
				if(notAdded == true) {
					// Removing first prevents a double registration of the same listener.
					session_.removeDMEventListener(dmEventListener);
					session_.addDMEventListener(1, dmEventListener);
					notAdded = false;
				}
			} else {
				logger.info("CvDynamicImageProvider.seriesChangeListener : session is NULL !!");
			}
			
			if(port_.getNumFrames() > 0) {				
				XpImage img = port_.getFrame(0);
				
				if(img instanceof XpDicomObject) {
					((XpDicomObject)img).getValues(new XpDicomElement[] {suid, sid});
					
					if((suid.getStringValue() != null) && (sid.getStringValue() != null)) {
						if(!(suid.getStringValue().trim().equals(seriesUID_) &&
								sid.getStringValue().trim().equals(seriesID_))) {
							seriesID_ = sid.getStringValue();
							seriesUID_ = suid.getStringValue();
							// Pending images from the previous series are discarded.
							synchronized(CvDynamicImageProvider.this) {
								_imageList.clear();
							}
						}
					}
				}
			}
		}
	};
	
	// Notifies when an update was requested
	private PropertyChangeListener updateListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
			// Every frame index change forces a flush of queued images.
			updateImages(true);
		}
	};
	
	// Called when an image or series is added to the local DB
	private DMEventListener dmEventListener = new DMEventListener() {
		public void actionPerformed(DMEvent event) {
			// Only image created events are handled
			if(event.getID() == 1) {
				handleFilteredDMEvent(event);
			}
		}
	};
}
