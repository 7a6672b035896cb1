/*
 * Calibrates pixel size for images that lack pixel spacing. actionPerformed rejects unsupported
 * viewports and frames that already have pixel spacing. It then adds a calibration marker to the
 * main viewport's image and listens for its "calibration_done_property" event. When that event
 * fires, the listener writes the marker's calibrated factor into the X and Y pixel size of every
 * frame's slice.
 */
package com.ge.med.cse.cvf.action;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.idc.XjVolumeCapable;
import com.ge.med.cse.cvf.log.UserMessageLevel;
import com.ge.med.cse.cvf.roi.CvCalibrateVc;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.idc.Capable;
import com.ge.med.terra.jami.XpDicomObject;
import com.ge.med.terra.jami.XpFrameVisualizer;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.XpSlice;
import com.ge.med.terra.jami.capable.FrameCapable;
import com.ge.med.terra.jami.marker.XpMarker;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;

/**
 * This Class listens for Calibration property change event generated from CvCalibrateVc .
 * Sets the same pixel size value to the current series slices.
 */
public class XpCalibrationAction extends BaseAction
{
    private static final Logger logger = Logger.getLogger( XpCalibrationAction.class.getName() );
    /**
     * One marker instance per action is reused on every invocation. The listener casts it back to
     * CvCalibrateVc to read the factor.
     */
    private XpMarker xm = new CvCalibrateVc();

    @Override
    protected String getName()
    {
        return "XP_CALIBRATE";
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        logger.log( Level.INFO , "XpCalibrationAction.actionPerformed()" );

        XjVolumeCapable volCap = (XjVolumeCapable) this.getCapable().getCapable( XjVolumeCapable.class.getName());
        FrameCapable frameCapable = (FrameCapable) this.getCapable().getCapable(FrameCapable.class.getName());
        
        // Volume viewports pass. Otherwise a frame with valid measurements is required.
        if (volCap == null){ 
            if(frameCapable == null || !CvUtils.measurementsValid(frameCapable.getFrame())){
                this.getLogger().log(UserMessageLevel.USER_MSG,CvUtils.getResourceBundle().getString("CMD_NOT_SUPPORTED"));
                return;
            }
        }

        if (frameCapable != null){
           XpImage img = frameCapable.getFrame();
           if (img instanceof XpDicomObject){
              XpDicomObject dicomObj = (XpDicomObject)img;
              boolean pixelSpacing = CvUtils.isPixelSpacingPresent(dicomObj);
              // Frames that already carry pixel spacing are refused, so calibration applies only
              // to images without it.
              if (pixelSpacing){
                this.getLogger().log(UserMessageLevel.USER_MSG,CvUtils.getResourceBundle().getString("CMD_NOT_SUPPORTED"));
                return;
              }
           }
        }

          JComponent comp =  this.getSelectedMainViewport();
          if( comp instanceof XpFrameVisualizer ) {
                 ((XpFrameVisualizer )comp).getMedicalImageVc().getImageVc().add(xm);
                  // Removing before adding keeps a single registration when the action is
                  // repeated. A second one would apply the factor twice per event.
                  xm.removePropertyChangeListener("calibration_done_property", calibChangeListener);
                  xm.addPropertyChangeListener("calibration_done_property", calibChangeListener);
                  comp.revalidate();
          }   
    }
    
    transient PropertyChangeListener calibChangeListener = new PropertyChangeListener()
      {
            public void propertyChange( PropertyChangeEvent evt )
            {
                 // The new value is parsed through its string form. -1 means no calibration, and a
                 // non-numeric value throws NumberFormatException.
                 double propValue = Double.parseDouble(evt.getNewValue()+""); 
                 FrameCapable fcap = getFrameCapable();
                
                 if(  propValue != -1 && fcap != null) {              
                      // The counter runs from 1 to the frame count and indexes i-1. For example,
                      // with 3 frames it updates frames 0, 1 and 2.
                      for(int i=1; i<=fcap.getNumFrames();i++ ) {
                            XpImage xpImg = fcap.getFrame(i-1);
                            XpSlice slice = xpImg.getSlice();
                            // The same factor is written to both axes, so calibrated pixels are
                            // square.
                            slice.pixelSizeX = ((CvCalibrateVc)xm).calibratedFactor;
                            slice.pixelSizeY = ((CvCalibrateVc)xm).calibratedFactor;
                      }
                 }
            }
      };
      
     
    public void setCapable( Capable cap ) 
    {
        // Only delegates to the base class.
        super.setCapable( cap );       
    }
}
