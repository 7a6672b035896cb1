/*
 * Declares the contract for managing reference viewports: their count, on state and selection, a
 * reference frame index, the reference image list, and commands to post a reference image or
 * disconnect.
 */
package com.ge.med.cse.cvf.crossref;

import com.ge.med.terra.jami.XpMedicalImage;
import com.ge.med.terra.jami.XpViewport;

public abstract interface XpReferenceImageManager
{
  public abstract int getReferenceFrameIndex();
  public abstract XpViewport[] getRefPorts();
  public abstract boolean isRefPortOn(int portindex);
  public abstract XpViewport getRefPort(int index);
  public abstract void postReferenceImage(boolean tag);
  public abstract void setReferenceImageList(XpMedicalImage[] imglist);
  public abstract void disconnectViewport(boolean terminateScreen);
  public abstract void setReferenceFrameIndex(int index);
  public abstract int getReferencePortCount();
  public abstract boolean canPostRefImage(XpViewport viewPort);
  public abstract int getSelectedRefPortIndex();
}
