package com.ge.med.terra.jami;

/**
 * Anything that wishes to be notified of image changes should implement
 * this listener.
 */
public interface XpImageListener
{

  /**
   * Invoked when an XpImage changes.
   *
   * @param obj the originating object generating the event.
   * @param image the image that changed.
   */
  public void imageChanged(Object obj, XpImage image);
 
}
