/*
 * Holds the colour map and colour override tables shared with a windowing subclass, and calls into
 * that subclass. fillColorTable copies the entries of a newly seen IndexColorModel into cmap,
 * reusing the array when the size matches. It then calls the subclass's protected fillColorTable
 * with flags for whether a colour map is in use and whether it changed. loadColorOverrides has the
 * subclass size cmTable, copies the model's entries into it, then has the subclass pick out the
 * override entries; cmTable must exist before getRGBs fills it.
 */
package com.ge.med.terra.jami.render;

import com.ge.med.terra.jami.DICOMLut;

import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;

public abstract class PixelWindowingBase {
  /**
   * The last colour model seen; it is compared by identity to decide whether cmap must be
   * reloaded.
   */
  private IndexColorModel cmapModel = null;
  protected int[] cmap = null;
  protected int[] cmTable = null;  

  /**
   * Fill the Lookup table <code>rgb</code> with windowed pixel data 
   */
  public final void fillColorTable(double winwidth,
                                   double winlevel,
                                   boolean ivideo,
                                   IndexColorModel icm,
                                   int[] rgb,
                                   double rescaleSlope,
                                   double rescaleIntercept,
                                   int pixelRepresentation) {

      // No VOI type or LUT given, so the linear function is used.
      fillColorTable(winwidth,winlevel,ivideo,icm,rgb,rescaleSlope,rescaleIntercept,pixelRepresentation,VoiType.VOI_LINEAR,null);

  }

  public final void fillColorTable(double winwidth,
                                   double winlevel,
                                   boolean ivideo,
                                   IndexColorModel icm,
                                   int[] rgb,
                                   double rescaleSlope,
                                   double rescaleIntercept,
                                   int pixelRepresentation,
                                   VoiType voiType,
                                   DICOMLut voilut) {
    IndexColorModel newCMAP = icm;
    boolean isCMAP = (newCMAP != null);
    boolean changeCM = false;
    // Going from a model to null also counts as a change. cmap then keeps its old entries, but
    // isCMAP is false, so they aren't read.
    if (cmapModel != newCMAP) changeCM = true;
    if (cmapModel != newCMAP && isCMAP) {
      int size = newCMAP.getMapSize();
      if ((cmap == null) || (size != cmap.length)) {
        cmap = new int[size];
      }
      newCMAP.getRGBs(cmap); 
    }
    cmapModel = newCMAP;

    fillColorTable(winwidth,winlevel,ivideo,isCMAP,changeCM,rgb,rescaleSlope,rescaleIntercept,pixelRepresentation,voiType,voilut);
  }
  
  /**
   * A model that isn't an IndexColorModel leaves the existing overrides and cmTable untouched.
   */
  public void loadColorOverrides(final ColorModel cm) {
    if (cm instanceof IndexColorModel) {
	  IndexColorModel icm = (IndexColorModel) cm;
	  int size = icm.getMapSize();
	  initializeColorOverrides(size);
	  icm.getRGBs(cmTable);
	  loadColorOverrides(size);
    }
  }
  
  protected abstract void fillColorTable(final double winwidth,
		                                      final double winlevel,
		                                      final boolean ivideo,
		                                      final boolean isCMAP,
		                                      final boolean changeCM,
                                      int[] rgb,
                                      double rescaleSlope,
                                      double rescaleIntercept,
                                      int pixelRepresentation,
                                      VoiType voiType,
                                      DICOMLut voilut);

  protected abstract void initializeColorOverrides(int size);
  protected abstract void loadColorOverrides(int size);
 
}
