/*
 * Lets callers add one image to an in-memory store or empty the store.
 */
package com.ge.med.terra.tap.dm.ram;

import com.ge.med.idc.XjImage;

public interface RAMImageDBIf {
    public void install( XjImage handler);
    public void clearDB();

}
