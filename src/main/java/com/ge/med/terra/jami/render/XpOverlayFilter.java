package com.ge.med.terra.jami.render;

/**
 * The interface of a filter that is applied to an overlay.
 */
public interface XpOverlayFilter {

    /**
     * Applies the filter to a region of overlay data.
     */
    public void filter(Object idat, int len, Object lut, int offset, int idx, int dat);
  
}
