/*
 * Contract for a component that holds named ports, reachable by position or by name.
 */
package com.ge.med.cse.cvf.idc;

import javax.swing.JComponent;

public interface AppComponentCapable {
	public void addPort(JComponent comp, int x, String portName);
	public String getPortName(int pos);
	public JComponent getPort(int pos);
	public JComponent getPort(String portName);
}
