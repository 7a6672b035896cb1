package com.ge.med.terra.jami;

import com.ge.med.terra.jami.render.XpImagePixelAttributes;
import com.ge.med.terra.jami.render.XpOffscreenRenderer;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents image layers that can be blended with in a view's displayed
 * image.
 */
public class XpImageLayer extends XpImageLayerBase
{
  /**
   * Maximum number of offscreen renderers.
   */
  private final static int MAX_IMAGE_LAYER_RENDERERS = Integer.parseInt(
      XpPropertiesManager.getProperty("jami.maximagelayer.renderers", "128"));

  /**
   * The image frame used to create this layer.
   */
  public XpImage frame = null;

  /**
   * The color map lookup table.
   */
  private int[] cmapTable = null;

  /**
   * The offscreen renderer used to render this layer.
   */
  private XpOffscreenRenderer offscreen = null;

  /**
   * Layer time stamp.
   */
  private long timeStamp = Long.MAX_VALUE;

  /**
   * Global list of layers.
   */
  private static List< XpImageLayer> items = new ArrayList<XpImageLayer>();


  /**
   * Constructs a new image layer.
   *
   * @param frame the image frame used to create this layer.
   * @param ipa the pixel attributes for this layer.
   */
  public XpImageLayer(XpImage frame, XpImagePixelAttributes ipa)
  {
    this.frame = frame;
    this.ipa =ipa;
  }

  /**
   * Constructs a new image layer.
   *
   * @param frame the image frame used to create this layer.
   */
  public XpImageLayer(XpImage frame)
  {
    this.frame = frame;
    this.ipa = new XpImagePixelAttributes();
  }

  /**
   * Updates the time stamp of the current layer.  We'll use this
   * to determine which offscreen renderers can be destroyed when
   * there are too many of them.
   */
  private void update()
  {
    // A layer that was never given a renderer keeps Long.MAX_VALUE, so it sorts as the most
    // recently used.
    timeStamp = System.currentTimeMillis();
  }

  /**
   * Return the index of the least recently update layer.
   *
   * @return index of the least recently update layers list.
   */
  private static int getLeastRecentlyUsed()
  {
    int idx = -1;
    long currTimeStamp = Long.MAX_VALUE;
    for (int i = 0; i < items.size(); i++)
    {
      XpImageLayer layer = items.get(i);
      // The first entry is always taken, so an empty list gives -1 and ties keep the earliest
      // index.
      if ( idx == -1 || currTimeStamp > layer.timeStamp )
      {
        idx = i;
        currTimeStamp = layer.timeStamp;
      }
    }
    return idx;
  }

  /**
   * Returns the offscreen renderer associated with this layer.
   *
   * @return the offscreen renderer associated with this layer.
   */
  public XpOffscreenRenderer getOffscreenRenderer()
  {
    // update the time stamp before we access the renderer
    if ( offscreen != null ) update();
    return offscreen;
  }

  /**
   * Disposes this layers offscreen renderer.
   */
  public void dispose()
  {
    // Removes the layer from the shared list so it is no longer a release candidate.
    items.remove(this);
    offscreen = null;
  }

  /**
   * Builds a new renderer only when there is none or its size differs; a same-size call leaves the
   * renderer and time stamp unchanged.
   */
  public void resizeOffscreenRenderer(int w, int h)
  {
    if ( offscreen == null ||
         offscreen.getWidth() != w ||
         offscreen.getHeight() != h )
    {
      offscreen = new XpOffscreenRenderer.ARGBAffineWWWL(w, h);
      items.remove(this);

      // The limit is checked before this layer is added, so the list may hold one more than
      // MAX_IMAGE_LAYER_RENDERERS. This layer is taken out of the list first, so it is never
      // chosen here.
      if ( items.size() > MAX_IMAGE_LAYER_RENDERERS )
      {
        int cleanIdx = getLeastRecentlyUsed();
        if ( cleanIdx >= 0 )
        {
          XpImageLayer toClean = items.get(cleanIdx);
          if ( toClean != null )
          {
            toClean.offscreen = null;
            items.remove(cleanIdx);
          }
        }
      }
      // The layer was removed above, so the list holds it only once.
      items.add(this);
      update();
    }
  }

  /**
   * Returns the image pixel attributes for this layer.
   *
   * @return the image pixel attribs.
   */
  public final XpImagePixelAttributes getImagePixelAttributes()
  {
    return ipa;
  }

  /**
   * Returns the current window level for this layer.
   *
   * @return the current window level for this layer.
   */
  public double getWindowLevel()
  {
    return ipa.getWindowLevel();
  }

  /**
   * Returns the current window width for this layer.
   *
   * @return the current window width for this layer.
   */
  public double getWindowWidth()
  {
    return ipa.getWindowWidth();
  }

  /**
   * Returns whether or not this layer is video inverted.
   *
   * @return whether or not this layer is video inverted.
   */
  public boolean isVideoInverted()
  {
    return ipa.isVideoInverted();
  }

  /**
   * Returns the current minimum pixel value used to thresh the current layer.
   *
   * @return the current minimum pixel value used to thresh the current layer.
   */
  public double getWindowMin()
  {
    return ipa.getWindowMin();
  }

  /**
   * Returns the current maximum pixel value used to thresh the current layer.
   *
   * @return the current maximum pixel value used to thresh the current layer.
   */
  public double getWindowMax()
  {
    return ipa.getWindowMax();
  }

  /**
   * Returns the color map for this layer.
   *
   * @return int [] the color map for this layer.
   */
  public int[] getColorMapTable()
  {
    return cmapTable;
  }


  /**
   * Resets the windowing attributes to the default ww and wl specified
   * by the frame used to create this layer.
   */
  public void resetWindowing()
  {
    if ( frame != null )
    {
      double ww = frame.getDefaultWindowWidth();
      double wl = frame.getDefaultWindowLevel();
      setWindowing(ww, wl);
      setVideoInverted(false);
    }
  }

  /**
   * Sets the window width and window level for this layer.
   *
   * @param ww the window width
   * @param wl the window level
   */
  public void setWindowing(double ww, double wl)
  {
    ipa.setWindowing(ww, wl);
    // The renderer keeps its own pixel attributes, so each change is pushed to it; with no
    // renderer the change waits for loadImagePixelAttributes.
    if ( offscreen != null ) offscreen.setImagePixelAttributes(ipa);
  }


  /**
   * Sets whether or not this layer is video inverted.
   *
   * @param ivvideo true if this layer is video inverted, else false
   */
  public void setVideoInverted(boolean ivvideo)
  {
    ipa.setVideoInverted(ivvideo);
    if ( offscreen != null ) offscreen.setImagePixelAttributes(ipa);
  }

  /**
   * Sets the min and max threshold pixel values for this layer.
   *
   * @param min the min threshold pixel value for this layer.
   * @param max the max threshold pixel value for this layer.
   */
  public void setWindowMinMax(double min, double max)
  {
    ipa.setWindowMinMax(min, max);
    if ( offscreen != null ) offscreen.setImagePixelAttributes(ipa);
  }

  // Called when someone wants to set an array of ints valued colormap
  // rather than getting an IndexColorModel from us
  public void setColorMap(int[] cMap)
  {
    cmapTable = cMap;
    setColorMapBase(cMap);
    if ( offscreen != null ) offscreen.setImagePixelAttributes(ipa);
  }



  /**
   * Loads the image pixel attributes for the current window center, width,
   * and color map.
   */
  public void loadImagePixelAttributes()
  {
    if ( offscreen != null )
      offscreen.setImagePixelAttributes(ipa);
  }

}
