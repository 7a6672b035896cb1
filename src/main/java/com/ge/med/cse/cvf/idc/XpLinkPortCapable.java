package com.ge.med.cse.cvf.idc;

import com.ge.med.idc.Capable;

/**
 * Linking of the ports of a screen, so that paging, cine and other changes follow each other.
 */
public interface XpLinkPortCapable extends Capable {

	public boolean getPortsLinked();

	/**
	 * When linked, paging and cine in one port follow in the others.
	 */
	public void setPortsLinked(boolean linkPorts);
}
