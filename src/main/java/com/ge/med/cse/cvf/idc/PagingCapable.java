/*
 * Frame positioning contract adding a paging on/off switch and its property name.
 */
package com.ge.med.cse.cvf.idc;

import com.ge.med.idc.FramePositioningCapable;

public interface PagingCapable extends FramePositioningCapable
{
	public static final String PAGING_PROPERTY = "paging_property";

    public void setPaging(boolean paging);
    public boolean isPagingOn();
}
