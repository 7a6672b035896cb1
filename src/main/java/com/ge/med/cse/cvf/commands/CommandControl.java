package com.ge.med.cse.cvf.commands;

import com.ge.med.terra.xpv.base.PlasmaControl;

import javax.swing.Action;

/**
 * An action that can be run as a command and takes the command's parameters; it is bound to the
 * capable it operates on like any control.
 */
public interface CommandControl extends Action, PlasmaControl {

	/**
	 * The words after the command name; null when there are none.
	 */
	void setParams(String[] params);

	String[] getParams();
}
