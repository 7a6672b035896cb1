package com.ge.med.terra.jami.render;

/**
 *  The XpImagePixelAttributes contains the information used by the
 *  image pixel transfer/color mapping operations, building access for
 *  these controls.
 */
public class XpImagePixelAttributes extends XpImagePixelAttributesBase {
   
   /**
    * Creates a default XpImagePixelAttributes, window width = 600,
    * window level = 1200.
    */
   public XpImagePixelAttributes() {}

   /** Creates a new XpImagePixelAttributes with the specified values.
    * @param attributes the XpImagePixelAttributes to copy from
    */
   public XpImagePixelAttributes (XpImagePixelAttributes attributes) {
      set(attributes);
   }

   /**
    * colormap is shared by reference, not copied. The VOI LUT index is not copied either.
    */
   public final void set (XpImagePixelAttributes attrib) {
      windowWidth = attrib.windowWidth;
      windowLevel = attrib.windowLevel;
      colormap = attrib.colormap;
      
      inverseVideo = attrib.inverseVideo;
   }

   public Object clone() {
        return new XpImagePixelAttributes(this);
   }

   public final boolean equals (XpImagePixelAttributes attrib) {
      return equalsPixelTransfer(attrib);
   }
   
   /**
    * Defaults are width 600 and level 1200, so the window runs from 900 to 1500.
    */
   private double windowWidth = 600.0;
   private double windowLevel = 1200.0;

   /** The window width of the slice. */
   public final double getWindowWidth () {
      return windowWidth;
   }

   /** The window level of the slice. */
   public final double getWindowLevel () {
      return windowLevel;
   }

   /**
    * Width and level follow from the bounds. For example, min 900 and max 1500 give width 600 and
    * level 1200; if max < min, the width comes out negative, and nothing checks for that.
    */
   public final void setWindowMinMax(double min, double max) {
       windowWidth = max - min;
       windowLevel = (max + min)/2;
   }
   
   public final double getWindowMin() {
       // The maximum is level + width/2 and the minimum is level - width/2, the exact inverse of
       // setWindowMinMax.
       double winMax = ((2 * windowLevel) + windowWidth)/2.0;
       return (2 * windowLevel) - winMax;
   }

   public final double getWindowMax() {
       return ((2 * windowLevel) + windowWidth)/2.0;
   }

   /** Sets the window width of the slice.
    * @param w the window width of the slice
    */
   public final void setWindowWidth (double w) {
      // Negative widths are ignored without notice, and the previous width is kept.
      if (w >= 0) {
          windowWidth = w;
      }
   }

   /** Sets the window level of the slice.
    * @param l the window level of the slice
    */
   public final void setWindowLevel (double l) {
      windowLevel = l;
   }

   public final void setWindowing (double ww, double wl) {
      if(ww >= 0)
          windowWidth = ww;
      windowLevel = wl;
   }

   private boolean inverseVideo = false;

   public final void setVideoInverted (boolean inverse) {
      inverseVideo = inverse;
   }

   public final boolean isVideoInverted () {
      return inverseVideo;
   }

   public final void clearColorMap () {
      colormap = null;
   }

   /**
    * colormap is compared by identity; the VOI LUT index is not part of this comparison.
    */
   public final boolean equalsPixelTransfer (XpImagePixelAttributes attrib) {
      if (this == attrib) return true;
      if (windowWidth != attrib.windowWidth) return false;
      if (windowLevel != attrib.windowLevel) return false;
      if (colormap != attrib.colormap) return false;
      if (inverseVideo != attrib.inverseVideo) return false;
      return true;
   }
    
   /**
    * Uses the stored VOI LUT index, so only width, level and inversion actually decide the result.
    */
   protected final boolean equalsPixelTransfer (double windowWidth, double windowLevel, boolean invVideo) {
       return equalsPixelTransfer(windowWidth, windowLevel, activeVoiLutIndex_, invVideo);
   }
   
   protected final boolean equalsPixelTransfer (double windowWidth, double windowLevel, int voilutIndex, boolean invVideo) {
      if (windowWidth != this.windowWidth) return false;
      if (windowLevel != this.windowLevel) return false;
      if (voilutIndex != this.activeVoiLutIndex_) return false;
      if (invVideo != inverseVideo) return false;
      return true;
   }
   
   /**
    * -1 is the default and means no VOI LUT is selected; the base class also passes -1 when no
    * index is given.
    */
   private int activeVoiLutIndex_ = -1;
   public void setActiveVoiLutIndex(int index){ activeVoiLutIndex_ = index;};
   public int getActiveVoiLutIndex() { return activeVoiLutIndex_; };

   public final void reset () {
      inverseVideo = false;
      colormap = null;
   }

   /**
    * Unlike setWindowing, this sets the width without checking its sign.
    */
   public final void resetPixel (double ww, double wl) {
      windowLevel = wl;
      windowWidth = ww;
      inverseVideo = false;
      colormap = null;
   }

   public String toString() {
      return getClass().getName() + ": {"
      + windowWidth + "W " 
      + windowLevel + "L "
      + colormap + "=colormap "
      + "[" + inverseVideo + "]=inverseVideo" ;
   }
}
