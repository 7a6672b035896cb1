package com.ge.med.cse.cvf.commands;

import javax.swing.Action;

/**
 * An action that can be run as a command and takes the command's parameters.
 */
public interface CommandControl extends Action {

	void setParams(String[] params);

	String[] getParams();
}
