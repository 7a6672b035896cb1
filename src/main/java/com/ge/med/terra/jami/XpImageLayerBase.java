package com.ge.med.terra.jami;

import com.ge.med.terra.jami.render.XpImagePixelAttributes;

import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;

/**
 * Base class representing image layers that can be blended with in a view's
 * displayed image.
 */
public abstract class XpImageLayerBase
{

  /**
   * This layer's image pixel attributes such as windowing parameters.
   */
  protected XpImagePixelAttributes ipa = null;

  /**
   * Gets the color map used to color wash this layer.
   *
   * @return the color map used to color wash this layer.
   */
  public IndexColorModel getColorMap()
  {
    return ipa.getColormap();
  }

  /**
   * Sets the color map used to color wash this layer.
   *
   * @param cMap the color map lookup table.
   */
  public void setColorMapBase( int[] cMap )
  {
    IndexColorModel colorModel = null;
    if( cMap != null )
    {
      // Builds a 16-bit indexed model with one entry per table value and no transparent index; a
      // null table clears the color map.
      colorModel = new IndexColorModel( 16, cMap.length, cMap, 0, false, -1,
                                        DataBuffer.TYPE_USHORT );
    }
    ipa.setColormap( colorModel );
  }


}
