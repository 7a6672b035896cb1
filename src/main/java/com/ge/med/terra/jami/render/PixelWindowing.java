/*
 * Builds a lookup table that maps each stored pixel value to an opaque ARGB colour. It applies a
 * window width and level, plus an optional VOI LUT or sigmoid curve, an optional colour map and
 * video inversion. The public overloads take window, level, inversion and colour map from an
 * attributes object and hand them to the base class. The base class caches the colour map entries
 * in cmap and then calls the protected fillColorTable here. Non-grey entries of a colour model
 * loaded through loadColorOverrides are kept in cover and written over the finished table on every
 * fill.
 */
package com.ge.med.terra.jami.render;

import com.ge.med.terra.jami.DICOMLut;
import com.ge.med.terra.jami.XpLog;

public class PixelWindowing extends PixelWindowingBase{
  /**
   * Null until initializeColorOverrides runs; fillColorTable applies overrides only once this
   * exists and holds at least one entry.
   */
  private ColorOverrides cover = null;
  
  /**
   * Fill the Lookup table <code>rgb</code> with windowed pixel data 
   */
  public final void fillColorTable(XpImageRenderAttributes attr,
	                               int[] rgb,
	                               double rescaleSlope,
	                               double rescaleIntercept,
	                               int pixelRepresentation,
	                               VoiType voiType,
	                               DICOMLut voiLut) {
	  // Uses the inversion flag from attr. The overloads that take invVideo use the caller's flag
	  // instead, and those without a VOI type pass VOI_LINEAR with no LUT.
	  fillColorTable(attr.getWindowWidth(), attr.getWindowLevel(),attr.isVideoInverted(),attr.getColormap(),
	                 rgb, rescaleSlope, rescaleIntercept, pixelRepresentation,voiType,voiLut);
  }
	  
  /**
   * Fill the Lookup table <code>rgb</code> with windowed pixel data 
   */
  public final void fillColorTable(XpImagePixelAttributes attr,
	                               int[] rgb,
	                               double rescaleSlope,
	                               double rescaleIntercept,
	                               int pixelRepresentation,
	                               VoiType voiType,
	                               DICOMLut voiLut) {
	  fillColorTable(attr.getWindowWidth(), attr.getWindowLevel(),attr.isVideoInverted(),attr.getColormap(),
	                 rgb, rescaleSlope, rescaleIntercept, pixelRepresentation,voiType,voiLut);
  }

  public final void fillColorTable(XpImageRenderAttributes attr,
                                   int[] rgb,
                                   boolean invVideo,
                                   double rescaleSlope,
                                   double rescaleIntercept,
                                   int pixelRepresentation,
                                   VoiType voiType,
                                   DICOMLut voiLut) {
      fillColorTable(attr.getWindowWidth(), attr.getWindowLevel(), invVideo, attr.getColormap(),
              rgb, rescaleSlope, rescaleIntercept, pixelRepresentation,voiType,voiLut);
  }

  public final void fillColorTable(XpImagePixelAttributes attr,
                                   int[] rgb,
                                   boolean invVideo,
                                   double rescaleSlope,
                                   double rescaleIntercept,
                                   int pixelRepresentation,
                                   VoiType voiType,
                                   DICOMLut voiLut) {
      fillColorTable(attr.getWindowWidth(), attr.getWindowLevel(), invVideo, attr.getColormap(),
              rgb, rescaleSlope, rescaleIntercept, pixelRepresentation,voiType,voiLut);
  }

  public final void fillColorTable(XpImageRenderAttributes attr,
                                   int[] rgb,
                                   double rescaleSlope,
                                   double rescaleIntercept,
                                   int pixelRepresentation) {
      fillColorTable(attr.getWindowWidth(), attr.getWindowLevel(),attr.isVideoInverted(),attr.getColormap(),
              rgb, rescaleSlope, rescaleIntercept, pixelRepresentation,VoiType.VOI_LINEAR,null);
  }

  public final void fillColorTable(XpImagePixelAttributes attr,
                                   int[] rgb,
                                   double rescaleSlope,
                                   double rescaleIntercept,
                                   int pixelRepresentation) {
      fillColorTable(attr.getWindowWidth(), attr.getWindowLevel(),attr.isVideoInverted(),attr.getColormap(),
              rgb, rescaleSlope, rescaleIntercept, pixelRepresentation,VoiType.VOI_LINEAR,null);
  }

  public final void fillColorTable(XpImageRenderAttributes attr,
                                   int[] rgb,
                                   boolean invVideo,
                                   double rescaleSlope,
                                   double rescaleIntercept,
                                   int pixelRepresentation) {
      fillColorTable(attr.getWindowWidth(), attr.getWindowLevel(), invVideo, attr.getColormap(),
              rgb, rescaleSlope, rescaleIntercept, pixelRepresentation,VoiType.VOI_LINEAR,null);
  }

  public final void fillColorTable(XpImagePixelAttributes attr,
                                   int[] rgb,
                                   boolean invVideo,
                                   double rescaleSlope,
                                   double rescaleIntercept,
                                   int pixelRepresentation) {
      fillColorTable(attr.getWindowWidth(), attr.getWindowLevel(), invVideo, attr.getColormap(),
              rgb, rescaleSlope, rescaleIntercept, pixelRepresentation,VoiType.VOI_LINEAR,null);
  }

  /**
   * Fill the Lookup table <code>rgb</code> with windowed pixel data 
   */
  @Override
  protected final void fillColorTable(double winwidth,
      double winlevel,
      boolean ivideo,
      boolean isCMAP,
      boolean changeCM,
      int[] rgb,
      double rescaleSlope,
      double rescaleIntercept,
      int pixelRepresentation,
      VoiType voiType,
      DICOMLut voilut) {
	boolean videoInverted = ivideo;
    // Converts width and level from rescaled units into stored pixel units, because the table is
    // indexed by stored value. For example, width 400, level 40, slope 1 and intercept -1024 give
    // ww 400 and wl 1064, so the window starts at plo 864.
    double ww = winwidth / rescaleSlope;
    double wl = (winlevel - rescaleIntercept) / rescaleSlope;
    double plo = wl - 0.5 * ww;  // lower limit of the window in stored pixel values
    int ilo = (int) plo;
    int[] voilutdata = null;
    double voiRange = 0;
    if (ilo >= rgb.length) ilo = rgb.length - 1;   // clip in case wl is outside

    // For unsigned data (pixelRepresentation 0) the indices run 0..length-1; for signed data they
    // run -half..half-1, e.g. -32768..32767 for a 65536-entry table.
    int half = rgb.length >> 1;
    int X_LO = (pixelRepresentation==0) ? 0 : -half;
    int X_HI = (pixelRepresentation==0) ? rgb.length - 1 : half - 1;

    int lIdx = X_LO;
    int hIdx = X_HI;

    // Both outcomes of this test leave lIdx at X_LO, so filling always begins at the lowest
    // representable value.
    if (ilo <= lIdx) lIdx = Math.max(ilo,X_LO);     
    int i=Math.max(lIdx,X_LO);
    int overflowIdx = X_HI;
    // The number of output steps: the colour map size, or 256 grey levels.
    int len = (isCMAP)?cmap.length:256;
    int OFFSET = 0;       // OFFSET is 0 for non-inverted video
    int SIGN = 1;         // sign -1 if videoInverted, 1 if not videoInverted
    int MINRGB = 0xFF000000;    //alpha=0xFF,RGB = (0,0,0) 
    int MAXRGB = 0xFFFFFFFF;    //alpha =0xFF, RGB =(255,255,255)
    if (voilut != null) {
      voilutdata = voilut.getLutdata();
      // voiRange is the full scale of the LUT's output values, 2^numBits, e.g. 4096 for 12 bits.
      voiRange = 1 << voilut.getNumBits();
  	  // Set sanity LUT values, if available
  	  if (null != voilutdata) {
  	  	// The grey levels used below and above the window come from the LUT's first and last
  	  	// entries scaled to 0..255. For example, a 12-bit LUT ending at 4095 gives 255*4095/4096,
  	  	// which truncates to 254.
  	  	int min_rgb = (int) (255d / voiRange * voilutdata[0]);
  	  	int max_rgb = (int) (255d / voiRange * voilutdata[voilutdata.length - 1]);
  	  	MINRGB = 0xFF000000 | (min_rgb << 16) | (min_rgb << 8) | min_rgb;
  	  	MAXRGB = 0xFF000000 | (max_rgb << 16) | (max_rgb << 8) | max_rgb;
  	  }
    }
    
    int MINVALUE = (isCMAP) ? cmap[0] : MINRGB;    
    int MAXVALUE = (isCMAP) ? cmap[len - 1] : MAXRGB;
       
    // Inversion maps step b to len-1-b and swaps the colours used outside the window.
    if (videoInverted) {
      OFFSET = len-1;
      SIGN = -1;
      int TEMP = MINVALUE;
      MINVALUE = MAXVALUE;
      MAXVALUE = TEMP;
    }

    // The mask folds signed indices into the array, which needs rgb.length to be a power of two.
    // With 65536 entries, -1 lands at 65535 and -32768 at 32768.
    int M_VALUE = rgb.length - 1;
	try {
    // Every value from the lowest one through ilo gets the below-window colour. For sigmoid this
    // loop is skipped, because the curve itself is evaluated for those values.
    for ( ; i <= ilo  && 
    	      // No need to paint pixels for sigmoid algorithm globally
    		  (VoiType.VOI_SIGMOID != voiType); ++i) {
    	rgb[i & M_VALUE] = MINVALUE;
    }

    if (null != voilutdata) {
        // dp is LUT entries per stored value, so the window spans the whole LUT; 4096 entries over
        // ww 400 give 10.24, and i = ilo+100 reads entry 1024. d_dp rescales the LUT output from
        // 0..voiRange to a colour map index or a 0..255 grey level.
        double dp = voilutdata.length / ww;
        double d_dp = (isCMAP) ? cmap.length / voiRange : 255d / voiRange;
        if (isCMAP) {
  	      for ( ; i <= X_HI; ++i) {
  	          int b = (int)((i - ilo) * dp);	
  	          // Past the LUT's last entry the loop stops, and the values left over get the
  	          // above-window colour in the loop after these branches.
  	          if (b > voilutdata.length -1) {
  	    	     overflowIdx  = i; 		    
  	    	     break;
  	          }
    	      int rgbidx = (int)(voilutdata[b] * d_dp);
    	      rgbidx = OFFSET + (SIGN * rgbidx);
    	      rgb[i & M_VALUE] = cmap[rgbidx];
  	      }
        } else {
  	      for ( ; i <= X_HI; ++i) {
  	          int b = (int)((i - ilo) * dp);	
  	          if (b > voilutdata.length -1) {
  	    	      overflowIdx = i;			    
  	    	      break;
  	          }
  	          int rgbidx = (int)(voilutdata[b] * d_dp);
  	          rgbidx = OFFSET + (SIGN * rgbidx);
  	          // A grey level repeats the index in the red, green and blue bytes, with full alpha.
  	          int rgbval =  0xFF000000 | (rgbidx << 16) | (rgbidx << 8) | rgbidx;
  	  	      rgb[i & M_VALUE] = rgbval;
          }       	
        }        
    } else if (VoiType.VOI_SIGMOID != voiType) {
       // Linear ramp that spreads len or 255 steps across the window. With ww 400 in grey, dp is
       // 0.6375, giving level 127 at ilo+200; the loop stops at ilo+402, where b first exceeds
       // 255.
       double dp = (isCMAP) ? cmap.length / ww : 255d / ww;
       if (isCMAP) {
  	      for ( ; i <= X_HI; ++i) {
  	          int b = (int) ((i - ilo) * dp);
  	          if (b > len - 1) {
  	    	     overflowIdx = i;
  	    	     break;
  	          }
  	          b = OFFSET + (SIGN * b);
  	          rgb[i & M_VALUE] = cmap[b];
  	      }
       } else {
  	      for ( ; i <= X_HI; ++i) {
  	          int b = (int) ((i - ilo) * dp);
  	          if (b > 255) {
  	    	     overflowIdx = i;
  	    	     break;
  	          }
  	          b = OFFSET + (SIGN * b);
  	          int x = 0xFF000000 | (b << 16) | (b << 8) | b;
  	          rgb[i & M_VALUE] = x;
  	       }    	   
       }
	}  else {
		// Sigmoid VOI function
	    if (isCMAP) {
	      for ( ; i <= hIdx; ++i) {
	          // Logistic curve centred on wl rather than on the window's lower edge. At i = wl it
	          // gives 128, and at wl plus or minus ww/2 it gives 225 and 30. The clamp keeps a
	          // result of 256 inside the colour map or grey range.
	          int rgbidx = (int) (256d / (1 + Math.exp((-4 * (i - wl) / (ww)))));
	          rgbidx = Math.min(rgbidx, len - 1);
	          rgbidx = OFFSET + (SIGN * rgbidx);
	          rgb[i & M_VALUE] = cmap[rgbidx];
		      }
	    } else {
	      for ( ; i <= hIdx; ++i) {
	          int rgbidx = (int) (256d / (1 + Math.exp(-4 * (i - wl) / (ww))));
	          rgbidx = Math.min(rgbidx, len - 1);
	          rgbidx = OFFSET + (SIGN * rgbidx);
	          int rgbval =	0xFF000000 | (rgbidx << 16) | (rgbidx << 8) | rgbidx;
	          rgb[i & M_VALUE] = rgbval;
	      }
	    }
		
	}		      

    // Values from where the ramp stopped up to the top of the range get the above-window colour.
    // Sigmoid skips this loop because it has already filled that range.
    for ( ; i <= hIdx && voiType != VoiType.VOI_SIGMOID; ++i) {
      rgb[i & M_VALUE] = MAXVALUE;
    }

   // Overrides are written last, so they replace whatever the window produced at their indices.
   if ((cover != null) && (cover.length > 0)) {
    	applyColorOverride(rgb);
   }
	
  }
  catch(ArrayIndexOutOfBoundsException aie) {
    	int idx = i & M_VALUE; // bitwise index to accommodate semicircular WW/WL
    	// An out-of-range index in any lookup ends the fill here. Entries not yet written keep
    	// their earlier contents, and the failing i, its masked index and ilo are logged.
    	XpLog.logger().severe("Exception: WW/WL bad index="+i+" uindex="+idx+" ilo="+ilo);
  }
 }
  
  private static String printRGB(int idx, int v) {
	  int r = (v & 0x00FF0000) >> 16;
	  int g = (v & 0x0000FF00) >> 8;
	  int b = v & 0x000000FF;
	  String rgb = "("+r+","+g+","+b+")";
	  
	  short val = (short) idx;
	  return rgb;
  }
  
  private void applyColorOverride(int[] rgb) {
    	for (int j=0; j < cover.length; j++) {
    		// Each recorded override puts its colour at its luminance index, keeping only the low
    		// 16 bits of that index.
    		int idx = (cover.luminance[j] & 0x0000FFFF);
    		int color = cover.color[j];
    		rgb[idx] = color;
    	}    	
  }
  
  @Override
  protected void initializeColorOverrides(int size) {
	   // cmTable and cover are reallocated only when the model size changes, so repeated loads of
	   // same-sized models reuse both arrays.
	   if ((cmTable == null) || (cmTable.length != size)) {
		   cmTable = new int[size];
		   cover = new ColorOverrides(size);
	   }
	   cover.reset();// reset the override count before  loading color table	   
  }
 
  @Override
  protected void loadColorOverrides(int size) {
	  for (int i=0; i< size; i++) {
		  int pixVal = cmTable[i];
		  int red = (pixVal & 0x00FF0000) >> 16;
		  int green = (pixVal & 0x0000FF00) >> 8;
		  int blue = (pixVal & 0x000000FF);		
		  // Only entries whose red, green and blue differ are recorded; for example 0xFFFF0000 is
		  // kept and the grey 0xFF808080 is skipped.
		  if ((red != green) || (red != blue)) {
			  cover.overrideColors(i, pixVal);
		  }
	  }
  }
     
  // Save luminance indices and colors that override grey pixels
  // i.e. R != G || R != B
  private static class ColorOverrides {
	  /**
	   * Entry k of luminance and entry k of color form one override. length counts the filled
	   * entries and stays within the constructed size, because loadColorOverrides records at most
	   * one entry per table index.
	   */
	  public int[] luminance = null;
	  public int[] color = null;
	  public int length = 0;
	  public ColorOverrides(int size) {
		  luminance = new int[size];
		  color = new int[size];
	  }
	  public final void reset() {
	  	length = 0;
	  }
	  /**
	   * Appends with no bounds check, so the caller must keep the count within the size.
	   */
	  public final void overrideColors(int lumIndex, int colorVal) {
	  	luminance[length] = lumIndex;
	  	color[length] = colorVal;
	  	length++;
	  }	  
  }  
}
