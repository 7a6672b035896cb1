/*
 * Holds the settings for drawing one image: pixel settings such as window, inversion, color map
 * and VOI LUT index are passed to the XpImagePixelAttributes from the base class, and pan and
 * angle are passed to its XpImageOrientation. Zoom, the presentation size mode, a list of image
 * operations and a color overlay are stored here. Equality is split into a geometry check and a
 * pixel-transfer check, which equals combines.
 */
package com.ge.med.terra.jami.render;

import com.ge.med.terra.jami.XpImageOrientation;
import com.ge.med.terra.jami.filter.XpImageOp;

import java.util.ArrayList;
import java.util.List;

/**
 *  The XpImageRenderAttributes contains the information used by the
 *  affine transformation, building access for
 *  these controls.
 */
public class XpImageRenderAttributes extends XpImageRenderAttributesBase implements Cloneable {
   
   /**
    * Values for presentationSizeMode; setPresentationSizeMode does not check its argument against
    * them.
    */
   public static final int SCALE_TO_FIT = 100;
   public static final int TRUE_SIZE = 101;
   public static final int MAGNIFY = 102;
   
   public final double getWindowWidth () {
      return getImagePixelAttributes().getWindowWidth();
   }

   public final double getWindowLevel () {
      return getImagePixelAttributes().getWindowLevel();
   }

   public final void setWindowMinMax(double min, double max) {
      getImagePixelAttributes().setWindowMinMax(min, max);
   }
   
   public final double getWindowMin() {
      return getImagePixelAttributes().getWindowMin();
   }

   public final double getWindowMax() {
      return getImagePixelAttributes().getWindowMax();
   }

   public final void setWindowWidth (double w) {
      getImagePixelAttributes().setWindowWidth(w);
   }

   public final void setWindowLevel (double l) {
      getImagePixelAttributes().setWindowLevel(l);
   }

   public final void setWindowing (double ww, double wl) {
      getImagePixelAttributes().setWindowing(ww, wl);
   }

   public final double getPanX () {
      return getImageOrientation().getPanX();
   }

   public final double getPanY () {
      return getImageOrientation().getPanY();
   }

   public final void setPan (double panx, double pany) {
      getImageOrientation().setPan(panx, pany);
   }

   private double zoom = 1.0;
   private int presentationSizeMode = SCALE_TO_FIT;

   public final double getZoom () {
      return zoom;
   }

   public final void setZoom (double z) {
      zoom = z;
   }
   
   public final int getPresentationSizeMode () {
      return presentationSizeMode;
   }   
   public final void setPresentationSizeMode (int presentationSizeMode) {
      this.presentationSizeMode = presentationSizeMode;
   }
   
   public final double getAngle () {
      return getImageOrientation().getAngle();
   }

   public void setAngle (double a) {
         getImageOrientation().setAngle(a);
   }

   public final void setVideoInverted (boolean inverse) {
      getImagePixelAttributes().setVideoInverted(inverse);
   }

   public final boolean isVideoInverted () {
      return getImagePixelAttributes().isVideoInverted();
   }

   /**
    * This class owns the list; set and setImageOperationList copy element references into it and
    * never share the caller's list.
    */
   private List imageOpList = new ArrayList();
   public final void addImageOperation (XpImageOp imageOp) {
	   imageOpList.add(imageOp);
   }
   public final void setImageOperationList (List imgOpList) {
	   // sync imageOpList with the passed list.
	   if(imgOpList == imageOpList) return;	// self assignment check
	   imageOpList.clear();
	   for (int i = 0, len = imgOpList.size(); i < len ; i++) {
		   Object o = imgOpList.get(i);
		   imageOpList.add(o);
	   }
   }
   public final List getImageOperations() {
       return imageOpList;
   }
   public final void clearImageOperations() {
       imageOpList.clear();
   }
   
   public final void clearColorMap () {
      getImagePixelAttributes().clearColorMap();
   }

   public final void setImageOrientation (XpImageOrientation aior) {
      getImageOrientation().set(aior);
   }
   
   private XpColorOverlay cOverlay = null;
   public final void setColorOverlay(XpColorOverlay overlay) {
	   cOverlay = overlay;
   }
   public final XpColorOverlay getColorOverlay() {
	   return cOverlay;
   }
   
   public XpImageRenderAttributes () {
   }

   public XpImageRenderAttributes (XpImageRenderAttributes attributes) {
      set(attributes);
   }

   /**
    * The pixel attributes, zoom, clip shapes, orientation and operation list are copied;
    * presentationSizeMode and cOverlay keep their current values.
    */
   public final void set (XpImageRenderAttributes attrib) {
      getImagePixelAttributes().set(attrib.getImagePixelAttributes());
      zoom = attrib.zoom;
      clipShape = attrib.clipShape;
      imageClipShape = attrib.imageClipShape;
      getImageOrientation().set(attrib.getImageOrientation());
      setImageOperationList(attrib.getImageOperations());
   }

   public Object clone() {
        return new XpImageRenderAttributes(this);
   }

   public final boolean equals (XpImageRenderAttributes attrib) {
      // The VOI LUT index takes no part here, because the pixel-attribute comparison checks width,
      // level, color map and inversion only.
      return equalsPixelTransfer(attrib) && equalsGeometry (attrib);
   }

   /**
    * Zoom and pan are compared directly before the orientation's own equals is called.
    */
   public final boolean equalsGeometry (XpImageRenderAttributes attrib) {
      if (this == attrib) return true;
      if (zoom != attrib.getZoom()) return false;
      if (getImageOrientation().getPanX() != attrib.getImageOrientation().getPanX()) return false;
      if (getImageOrientation().getPanY() != attrib.getImageOrientation().getPanY()) return false;
      return getImageOrientation().equals (attrib.getImageOrientation());
   }
      
   public final boolean equalsPixelTransfer (XpImageRenderAttributes attrib) {
      if (this == attrib) return true;

      if (!getImagePixelAttributes().equalsPixelTransfer(attrib.getImagePixelAttributes())) {
            return false;
      }

      // The color overlay is compared by reference, not by content.
      if (cOverlay != attrib.cOverlay) return false;
      return true;
   }

   /**
    * Called by the base class's value-based equalsPixelTransfer overloads after the pixel values
    * have matched.
    */
   protected final boolean equalsPixelTransfer (XpColorOverlay cOverlay) {
      if (cOverlay != this.cOverlay) return false;
      return true;
   }

   /**
    * Window width, level and VOI LUT index are kept; only the inversion and color map are cleared
    * in the pixel attributes.
    */
   public final void reset () {
      resetAffine();
      clipShape = null;
      imageClipShape = null;
      getImagePixelAttributes().reset();
      cOverlay = null;
   }

   public final void resetAffine () {
      // Pan is zeroed before the orientation is reset.
      getImageOrientation().setPan(0.0, 0.0);
      zoom = 1.0;
      getImageOrientation().reset();
   }

   /**
    * Sets the window to the given values, clears inversion and the color map, and drops the color
    * overlay.
    */
   public final void resetPixel (double ww, double wl) {
      getImagePixelAttributes().resetPixel(ww, wl);
      cOverlay = null;
   }

   /**
    * The inversion flag and presentation size mode are not included in this text.
    */
   public String toString() {
      double windowWidth = getImagePixelAttributes().getWindowWidth();
      double windowLevel = getImagePixelAttributes().getWindowLevel();
      return getClass().getName() + ": {"
      + windowWidth + "W " 
      + windowLevel + "L "
      + "VOILutIndex " + this.getActiveVoiLutIndex() + " "
      + "(" + getImageOrientation().getPanX() + "," + getImageOrientation().getPanY() + ")=pan "
      + zoom + "=zoom "
      + getImageOrientation().getAngle() + "=angle "
      + getImagePixelAttributes().getColormap() + "=colormap "
      + "[" + clipShape + "]=clipShape "
      + "[" + imageClipShape + "]=imageClipShape}" ;
   }
   
   /**
    * The index lives in the pixel attributes, so set and the copy constructor carry it over.
    */
   public void setActiveVoiLutIndex( int index ){ getImagePixelAttributes().setActiveVoiLutIndex(index);}  ;
   public int getActiveVoiLutIndex(){ return getImagePixelAttributes().getActiveVoiLutIndex(); }; 	
   
}
