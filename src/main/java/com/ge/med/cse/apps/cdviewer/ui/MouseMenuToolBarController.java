/*
 * Builds one toolbar button for each mouse mode the CvMouseController supports, and keeps the
 * selected button and the controller's mode in step in both directions. A button click looks up
 * the mode by the button's action command, moves the selected state from the old button to the new
 * one, and sets that mode on the controller. A property change from the controller moves the
 * selection the same way without setting the mode back. currentSelectedMode starts at -1, so no
 * button is selected until the first change.
 */
package com.ge.med.cse.apps.cdviewer.ui;

import com.ge.med.cse.cvf.controls.CvMouseController;
import com.ge.med.cse.cvf.controls.CvMouseControllerUtil;
import com.ge.med.cse.cvf.util.CvPropertiesManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * <code>MouseMenuToolBarController</code> is responsible for handling mouse
 * tool bar menu actions.
 */
public class MouseMenuToolBarController implements ActionListener {

	/**
	 * Maps each button's action command, which is the mode's name property, back to its mode
	 * number. If two modes share a name, only the last one stays here.
	 */
	private HashMap<String, Integer> mouseActionCmds = new HashMap<String, Integer>();

	final int ICON_SIZE = 20;
	List<JButton> mouseMenuOptions = new ArrayList<JButton>();
	CvMouseController cvMouseController = null;
	private int currentSelectedMode = -1;
	private HashMap<Integer, JButton> mouseControllers = new HashMap<Integer, JButton>();

	public MouseMenuToolBarController(CvMouseController cvMouseController) {
		this.cvMouseController = cvMouseController;
		try {
			cvMouseController.addPropertyChangeListener(mouseModeChangeListener);
		} catch (Exception e) {

		}
		createController();
	}

	public void createController() {

		int[] modes = cvMouseController.getSupportedModes();
		for (int mode : modes) {
			JButton btn = new JButton();
			btn.addActionListener(this);
			btn.setIcon((Icon) cvMouseController.getModeProperty(
					mode,
					"icon_property"));
			btn.setToolTipText((String) cvMouseController.getModeProperty(mode,
					"name_property"));
			btn.setActionCommand((String) cvMouseController.getModeProperty(
					mode,
					"name_property"));

			btn.setName((String) cvMouseController.getModeProperty(mode,
					"name_property"));
			mouseControllers.put(mode, btn);
			// Both maps are filled together, so a mode reached through its command always has a
			// button in mouseControllers.
			mouseActionCmds.put(btn.getActionCommand(), mode);
			mouseMenuOptions.add(btn);
		}

	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The command comes from a button built in createController, so it maps to the mode that
		// button stands for.
		int newMode = mouseActionCmds.get(e.getActionCommand());
		if (newMode != -1
				&& currentSelectedMode != newMode) {
			// The old button may be missing, for example while currentSelectedMode is still -1, so
			// it is checked before being deselected.
			if (mouseControllers.get(currentSelectedMode) != null)
				mouseControllers.get(currentSelectedMode).setSelected(false);
			currentSelectedMode = newMode;
			if (mouseControllers.get(newMode) != null) {
				mouseControllers.get(newMode).setSelected(true);
			}
			// The listener is detached while the mode is set, so a change event the controller
			// fires during setMouseMode is not handled here; the selection was already updated
			// above. It is attached again afterwards.
			cvMouseController.removePropertyChangeListener(mouseModeChangeListener);
			cvMouseController.setMouseMode(newMode,
					CvMouseControllerUtil.getMouseModeToApplyButton(CvPropertiesManager
							.getProperties()));
			cvMouseController.addPropertyChangeListener(mouseModeChangeListener);
		}

	}

	public List<JButton> getMouseMenuOptions() {
		return mouseMenuOptions;
	}

	PropertyChangeListener mouseModeChangeListener = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {

			// The new value is read as a two-element Integer array whose first element is the
			// mode; arrays of any other length are ignored.
			Integer[] newValue = (Integer[]) evt.getNewValue();
			if (newValue.length == 2) {
				int newMode = newValue[0];
				if (currentSelectedMode != newMode) {
					if (mouseControllers.get(currentSelectedMode) != null)
						mouseControllers.get(currentSelectedMode).setSelected(
								false);
					currentSelectedMode = newMode;
					if (mouseControllers.get(newMode) != null) {
						mouseControllers.get(newMode).setSelected(true);
					}

				}
			}
		}
	};

}
