package com.ge.med.idc;

import java.awt.Component;

/**
 * A control shown on a port; it follows the given component and drives the given capable.
 */
public interface OnPortControl {

	public void listenTo(Component c);

	public void setCapable(Capable capable);
}
