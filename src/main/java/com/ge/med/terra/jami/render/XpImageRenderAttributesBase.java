package com.ge.med.terra.jami.render;

import com.ge.med.terra.jami.XpImageOrientation;

import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.image.IndexColorModel;

/**
 *  The XpImageRenderAttributesBase contains the information used by the
 *  affine transformation, building access for
 *  these controls.
 */
public abstract class XpImageRenderAttributesBase {   
   private XpImageOrientation	ior  	 = new XpImageOrientation();
   public final XpImageOrientation getImageOrientation () {
	   return ior;
   }
   
   private XpImagePixelAttributes ipa = new XpImagePixelAttributes();
   public final XpImagePixelAttributes getImagePixelAttributes() {
	   return ipa;
   }
   
   /**
    * Reuses one Point2D instance, so callers that keep the result see it change on the next getPan
    * call.
    */
   private Point2D cpan = new Point2D.Double();
   public final Point2D getPan () {
      cpan.setLocation(ior.getPanX(), ior.getPanY());
      return cpan;
   }

   public final void setPan (Point2D p) {
      ior.setPan(p.getX(), p.getY());
   }

   public final java.awt.image.IndexColorModel getColormap () {
      return ipa.getColormap();
   }

   public void setColormap (java.awt.image.IndexColorModel c) {
      ipa.setColormap(c);
   }

   protected Shape clipShape = null;
   protected Shape imageClipShape = null;
   
   /** The shape used for clipping when painting the slice. */
   public final Shape getClipShape () {
      return clipShape;
   }

   /** Sets the shape used for clipping when painting the slice. */
   public final void setClipShape (Shape s) {
      clipShape = s;
   }

   /** Sets the image shape used for clipping during pixel transfer. */
   public final void setImageClip (Shape s) {
      imageClipShape = s;
   }

   /** The image shape used for clipping during pixel transfer. */
   public final Shape getImageClip () {
      return imageClipShape;
   }

   /**
    * Passes -1 as the VOI LUT index, so this matches only when no VOI LUT is active.
    */
   public final boolean equalsPixelTransfer (double windowWidth, double windowLevel, boolean invVideo, IndexColorModel colormap, XpColorOverlay cOverlay) {
        return equalsPixelTransfer(windowWidth, windowLevel, -1, invVideo, colormap, cOverlay);
   }
   
   public final boolean equalsPixelTransfer (double windowWidth, double windowLevel, int voilutIndex, boolean invVideo, IndexColorModel colormap, XpColorOverlay cOverlay) {
      if(!ipa.equalsPixelTransfer (windowWidth, windowLevel, voilutIndex, invVideo, colormap))
          return false;
      return equalsPixelTransfer (cOverlay);
   }
   
   protected abstract boolean equalsPixelTransfer (XpColorOverlay cOverlay);
}
