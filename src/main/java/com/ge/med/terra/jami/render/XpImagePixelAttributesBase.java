package com.ge.med.terra.jami.render;

import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;

/**
 *  The XpImagePixelAttributesBase contains the information used by the
 *  image pixel transfer/color mapping operations, building access for
 *  these controls.
 */
public abstract class XpImagePixelAttributesBase {
        // don't directly expose colormap to clients.
        protected IndexColorModel colormap = null; // represents current colormap

        /** The IndexColorModel used to map pixel values to colors. */
        public final IndexColorModel getColormap () {
            return colormap;
        }

        /** Sets the IndexColorModel used to map pixel values to colors. */
         public void setColormap (IndexColorModel c) {
            colormap = c;
         }
         public void setColormap (int[] cMap) {
             // Builds a 16-bit colour model with one entry per int, each read as ARGB (hasAlpha is
             // false, so alpha is ignored), with no transparent index and USHORT transfer type.
             // The array length must fit a 16-bit model.
             IndexColorModel colorModel = new IndexColorModel(16, cMap.length, cMap, 0, false, -1, DataBuffer.TYPE_USHORT);
             setColormap(colorModel);
         }
         
         /**
          * A colormap mismatch, checked by identity, short-circuits before the subclass compares
          * the remaining values.
          */
         public final boolean equalsPixelTransfer (double windowWidth, double windowLevel, boolean invVideo, IndexColorModel colormap) {
            if (colormap != this.colormap) return false;
            return equalsPixelTransfer (windowWidth, windowLevel, invVideo);
         }
         
         public final boolean equalsPixelTransfer (double windowWidth, double windowLevel, int voilutIndex, boolean invVideo, IndexColorModel colormap) {
            if (colormap != this.colormap) return false;
            return equalsPixelTransfer (windowWidth, windowLevel, voilutIndex, invVideo);
         }
         
         protected abstract boolean equalsPixelTransfer (double windowWidth, double windowLevel, boolean invVideo);
         protected abstract boolean equalsPixelTransfer (double windowWidth, double windowLevel, int voilutIndex, boolean invVideo);
}
