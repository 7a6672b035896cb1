package com.ge.med.cse.cvf.controls;

import com.ge.med.cse.cvf.idc.MouseModeCapable;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.idc.Capable;
import com.ge.med.terra.jami.XpMouseController;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.event.MouseInputListener;

/**
 * This is one of the utility mouse controllers which holds multiple mouse
 * controllers, one for each mouse "mode". Each mouse mode has its own record
 * which includes: <br>
 * 1. mode - an integer value for the mouse mode which could be any app-specific
 * number <br>
 * 2. binding - an integer bitmask of extended InputEvent modifiers that
 * triggers this mouse mode via a mouse press event. <br>
 * 3. listener - A mouse listener - a MouseController which processes all your
 * mouse gestures in a specific mode
 * 
 * The MouseController takes care of activating the appropriate mouse listener
 * and forwarding all mouse events to that listener.
 */

public class MouseModeController implements MouseModeCapable,
		XpMouseController {
	/**
	 * Read once at class load; a non-numeric property value makes class initialisation throw
	 * NumberFormatException.
	 */
	public static final int MAX_CONTROLLER = Integer.parseInt(
			CvPropertiesManager.getProperty("cvf.MouseController.Max", "20"));

	protected JComponent target = null;
	protected MouseInputListener activeMouseController = null;
	protected Cursor previousCursor = null;

	private LinkedHashMap<Integer, MouseModeRecord> mouseModeMap;
	private LinkedHashMap<Integer, Integer> inputmaskToModeMap;
	private PropertyChangeSupport pcs;
	private transient int activeMouseButton = 0;

	/**
	 * Constructor for MouseController.
	 */
	public MouseModeController() {
		super();
		mouseModeMap = new LinkedHashMap<Integer, MouseModeRecord>();
		inputmaskToModeMap = new LinkedHashMap<Integer, Integer>();
		pcs = new PropertyChangeSupport(this);
	}

	/*
	 * Associate with view component (non-Javadoc)
	 * 
	 * @see
	 * com.ge.med.terra.jami.XpMouseController#setTarget(
	 * javax.swing.JComponent)
	 */
	public void setTarget(JComponent jc) {
		target = jc;
	}
	
	/**
	 * Sets the "cursor_property" cursor of the mode on the target component.
	 * If no cursor is set for the mode, the cursor is left unchanged.
	 * 
	 * @param mode
	 */
	protected void updateCursor(int mode) {
		if (target != null) {

			MouseModeRecord mmr = mouseModeMap.get(new Integer(mode));
			if (mmr != null) {
				Object c = mmr.getModeProperty("cursor_property");
				if (c != null) {
					target.setCursor((Cursor) c);
				}
			}
		}
	}	

	/**
	 * Returns the supported mouse modes
	 * 
	 * @return the modes
	 */
	public int[] getSupportedModes() {
		int[] smodes;

		List list = new ArrayList();
		int i = 0;
		// Modes are returned in first-registration order because the map is a LinkedHashMap;
		// hidden modes are left out, and the result is an empty array when none are visible.
		if (mouseModeMap.size() > 0) {
			Collection<MouseModeRecord> mmc = mouseModeMap.values();
			for (MouseModeRecord m : mmc) {
				if (m.isVisible()) list.add(m.getMouseMode());
			}
		}

		smodes = new int[list.size()];
		for (int j = 0; j < smodes.length; j++) {
			smodes[j] = ((Integer) list.get(j)).intValue();
		}

		return smodes;
	}

	/**
	 * Sets the binding for the mode. The "mode" will be associated with the
	 * inputmaskToModeMap bindings. A reverse lookup is not maintained on the
	 * binding. If a binding was already set for a mouse mode, the new binding
	 * is added to the mode's binding mask. Any registered listeners will be
	 * notified with a "MOUSEMODE" property change event.
	 * 
	 * @param mode
	 *            the mode
	 * @param binding
	 *            the binding for the mode. The binding is an integer bitmask of
	 *            InputEvent modifier values.
	 */
	public void setMouseMode(int mode, int binding) {
		Integer b = new Integer(binding);
		Integer m = new Integer(mode);
		MouseModeRecord mmr = mouseModeMap.get(m);
		if (mmr == null) {
			mmr = new MouseModeRecord(mode);
		}

		// Repeated calls OR the new binding into the stored mask, e.g. 16 then 64 stores 80, but
		// each binding is also looked up separately in inputmaskToModeMap.
		mmr.setBindingMask(binding);
		mouseModeMap.put(m, mmr);
		// A binding already mapped to another mode is silently reassigned to this one, while the
		// earlier mode keeps its bits in its own mask.
		inputmaskToModeMap.put(b, m);
		// The old value is null, so PropertyChangeSupport always fires this event.
		pcs.firePropertyChange("MOUSEMODE", null, new Integer[] {
				new Integer(mode), new Integer(binding) });
	}

	/**
	 * Returns the mouse mode for the binding mask
	 * 
	 * @param binding
	 * @return the mode, or -1 if none is bound
	 */
	public int getMouseMode(int binding) {
		int mode = -1;

		Object m = inputmaskToModeMap.get(new Integer(binding));
		if (m != null) {
			mode = ((Integer) m).intValue();
		}

		return mode;
	}

	/**
	 * Removes the specified property change listener for MOUSEMODE property
	 * 
	 * @param pcl
	 *            The listener to remove from listing for changes in the
	 *            "MOUSEMODE" property of this container.
	 */
	public void removePropertyChangeListener(PropertyChangeListener pcl) {
		pcs.removePropertyChangeListener("MOUSEMODE", pcl);
	}

	/**
	 * Adds the specified property change listener for MOUSEMODE property
	 * 
	 * @param pcl
	 *            The listener listing for changes in the "MOUSEMODE" properties
	 *            of this container.
	 */
	public void addPropertyChangeListener(PropertyChangeListener pcl) {
		pcs.addPropertyChangeListener("MOUSEMODE", pcl);
	}

	/**
	 * Returns the mouse mode binding for this mode
	 * 
	 * @param mode
	 * @return the binding mask, or -1 if the mode is not registered
	 */
	public int getModeBinding(int mode) {
		int binding = -1;
		MouseModeRecord mmr = mouseModeMap.get(new Integer(mode));
		if (mmr != null) {
			binding = mmr.getBindingMask();
		}
		return binding;
	}

	/**
	 * Sets the mouse listener for the specified mode, replacing any previous
	 * one. If no record exists for the mode, one is created.
	 * 
	 * @param mode
	 *            the mode
	 * @param listener
	 *            the listener receiving mouse events in that mode
	 */
	public void installMouseListener(int mode, MouseInputListener listener) {
		Integer m = new Integer(mode);
		MouseModeRecord mmr = mouseModeMap.get(m);
		if (mmr != null) {
			mmr.setModeMouseListener(listener);
		} else {
			// create mode mapping
			mmr = new MouseModeRecord(mode);
			mmr.setModeMouseListener(listener);
			mouseModeMap.put(m, mmr);
		}
	}

	/**
	 * Activate the mouse listener for the specified mouse mode.
	 * 
	 * @param mode
	 *            the mode to activate
	 */
	public void activateMouseListener(int mode) {
		MouseModeRecord mmr = mouseModeMap.get(new Integer(mode));
		// Disabled or unknown modes leave the current active controller untouched.
		if (mmr != null && mmr.isModeEnabled()) {
			MouseInputListener l = mmr.getModeMouseListener();
			// Listeners that are not XpMouseController are never activated, so a mode bound to a
			// plain MouseInputListener receives no events.
			if (l instanceof XpMouseController) {
				// Unhook current active controller if any
				if ((activeMouseController != null)
						&& (activeMouseController instanceof XpMouseController)) {
					((XpMouseController) activeMouseController)
							.setTarget(null);
				}
				// Also save a reference to the cursor of the viewport
				if (target != null) {
					// The cursor is captured before the mode cursor is applied so mouseReleased
					// can put it back.
					previousCursor = target.getCursor();
				}

				activeMouseController = l;
				// hook up the target with this new mouse controller
				((XpMouseController) l).setTarget(target);
				// Enable mode-specific cursor
				updateCursor(mode);
			}
		}
	}

	/**
	 * Gets the property value of a MouseMode record
	 * 
	 * @param mode
	 * @param property
	 * @return the value, or null if not set
	 */
	public Object getModeProperty(int mode, String property) {
		MouseModeRecord mmr = mouseModeMap.get(new Integer(mode));
		Object val = null;
		if (mmr != null) {
			val = mmr.getModeProperty(property);
		}
		return val;
	}

	/**
	 * Sets properties for the mouse mode
	 * 
	 * @param mode
	 * @param property
	 * @param value
	 */
	public void putModeProperty(int mode, String property, Object value) {
		Integer m = new Integer(mode);
		MouseModeRecord mmr = mouseModeMap.get(m);
		// A new record stores the value even when it is null, but an existing record ignores null
		// and keeps its old value.
		if (mmr == null) {
			mmr = new MouseModeRecord(mode);
			mmr.setModeProperty(property, value);
			mouseModeMap.put(m, mmr);
		} else if (value != null) {
			mmr.setModeProperty(property, value);
		}
	}

	/**
	 * Releases all the listeners, references and mode records.
	 */
	public void dispose() {
		// remove the property change listeners
		PropertyChangeListener[] lsnrs = pcs.getPropertyChangeListeners();
		int n = lsnrs.length;
		for (int i = 0; i < n; i++) {
			pcs.removePropertyChangeListener(lsnrs[i]);
		}

		target = null;
		activeMouseController = null;
		previousCursor = null;
		mouseModeMap.clear();
		inputmaskToModeMap.clear();
	}

	/**
	 * Mouse mode controller implementation. Each mouse mode processes its mouse
	 * events by registering a mouse controller with the MouseController.
	 * MouseController has the concept of "Active" controller which is decided
	 * based on the mouse event. All mouse events are delegated to active
	 * controller.
	 * 
	 */
	public void mousePressed(MouseEvent e) {
		// A press while another button is still held is ignored, so one gesture owns the
		// controller until its own button is released.
		if (activeMouseButton != 0) {
			return;
		}
		if (e.getButton() == MouseEvent.BUTTON1) {
			// The values 16, 8 and 4 only tag which button started the gesture; mouseReleased
			// compares against the same three values.
			activeMouseButton = 16;
		} else if (e.getButton() == MouseEvent.BUTTON2) {
			activeMouseButton = 8;
		} else if (e.getButton() == MouseEvent.BUTTON3) {
			activeMouseButton = 4;
		}

		// parse input to the mouse mode
		int binding = e.getModifiersEx() & ~MouseEvent.META_DOWN_MASK;
		// Lookup is by exact mask equality, so a binding must be registered with the same full
		// mask the press produces.
		Integer m = inputmaskToModeMap.get(new Integer(binding));
		if (m != null) {
			activateMouseListener(m.intValue());

			if (activeMouseController != null) {
				activeMouseController.mousePressed(e);
			}
		} else {
			// An unbound press drops the active controller, so later drags and clicks go nowhere
			// until a bound press.
			activeMouseController = null;
		}
	}

	public void mouseDragged(MouseEvent e) {
		if (activeMouseController != null) {
			activeMouseController.mouseDragged(e);
		}
	}

	/**
	 * Deactivates the active controller when the button that started the
	 * gesture is released, restoring the previous cursor.
	 */
	public void mouseReleased(MouseEvent e) {
		// Only the release of the button recorded in mousePressed ends the gesture; releases of
		// other buttons are ignored.
		if (((e.getButton() == MouseEvent.BUTTON1) && (activeMouseButton == 16))
				|| ((e.getButton() == MouseEvent.BUTTON2) && (activeMouseButton == 8))
				|| ((e.getButton() == MouseEvent.BUTTON3) && (activeMouseButton == 4))) {
			activeMouseButton = 0;
			if (activeMouseController != null) {
				// Restore cursor of viewport first
				if (target != null && previousCursor != null) {
					// The cursor is restored before the listener sees the release, so the listener
					// may still change it afterwards.
					target.setCursor(previousCursor);
				}

				activeMouseController.mouseReleased(e);
				((XpMouseController) activeMouseController).setTarget(null);
				activeMouseController = null;
			}
		}
	}

	public void mouseClicked(MouseEvent e) {
		if (activeMouseController != null) {
			activeMouseController.mouseClicked(e);
		}
	}

	public void mouseEntered(MouseEvent e) {
		if (activeMouseController != null) {
			activeMouseController.mouseEntered(e);
		}
	}

	public void mouseMoved(MouseEvent e) {
		if (activeMouseController != null) {
			activeMouseController.mouseMoved(e);
		}
	}

	public void mouseExited(MouseEvent e) {
		if (activeMouseController != null) {
			activeMouseController.mouseExited(e);
		}
	}

	/**
	 * A record of a mouseMode. The mode includes an integer ID for this mode, a
	 * binding to activate/deactivate. The mouse event processing for this mode
	 * is delegated to a mode mouse controller.
	 */
	private static class MouseModeRecord {
		private int mode = -1;
		private int modeBindingMask = 0;
		private MouseInputListener modeListener = null;
		private Properties modeProps = new Properties();
		private boolean enabled = false;
		private boolean visible = true;

		public MouseModeRecord(int m) {
			mode = m;
			enabled = true;
		}

		public int getMouseMode() {
			return mode;
		}

		public void setBindingMask(int mask) {
			if (modeBindingMask == 0) {
				modeBindingMask = mask;
			} else {
				modeBindingMask |= mask;
			}

		}

		public int getBindingMask() {
			return modeBindingMask;
		}

		public void setModeMouseListener(MouseInputListener ml) {
			modeListener = ml;
		}

		public MouseInputListener getModeMouseListener() {
			return modeListener;
		}

		public void setModeProperty(String prop, Object val) {
			modeProps.put(prop, val);
		}

		public Object getModeProperty(String prop) {
			return modeProps.get(prop);
		}

		public void setModeEnabled(boolean flag) {
			enabled = flag;
		}

		public boolean isModeEnabled() {
			return enabled;
		}

		public void setVisible(boolean flag) {
			visible = flag;
		}

		public boolean isVisible() {
			return visible;
		}
	}

	public void setVisible(int mode, boolean visible) {
		MouseModeRecord mmr = mouseModeMap.get(new Integer(mode));
		if (mmr != null) {
			mmr.setVisible(visible);
		}
	}

	public boolean isVisible(int mode) {
		MouseModeRecord mmr = mouseModeMap.get(new Integer(mode));
		if (mmr != null) {
			return mmr.isVisible();
		} else {
			return false;
		}
	}
	/**
	 * Sets whether the mouse mode is enabled or disabled. Disabled modes are
	 * not activated. If the mode has not been registered no action is taken.
	 * 
	 * @param mode
	 * @param enable
	 */
	public void setModeEnabled(int mode, boolean enable) {
		MouseModeRecord mmr = mouseModeMap.get(new Integer(mode));
		if (mmr != null) {
			mmr.setModeEnabled(enable);
		}
	}

	/**
	 * Returns whether the mode is enabled or disabled. If mode has not been
	 * registered the method returns false.
	 * 
	 * @param mode
	 */
	public boolean isModeEnabled(int mode) {
		MouseModeRecord mmr = mouseModeMap.get(new Integer(mode));
		if (mmr != null) {
			return mmr.isModeEnabled();
		} else {
			return false;
		}
	}
	
	/**
	 * Nothing to be done for repaint.
	 */
	@Override
	public void repaint() {
		//Do nothing
	}

	/**
	 * Returns false.
	 */
	@Override
	public boolean isAutoRepaint() {
		//always return false.
		return false;
	}

	/**
	 * Nothing to do in this methods.
	 * 
	 */
	@Override
	public void setAutoRepaint(boolean autoRepaint) {
		//Do Nothing
	}
	

	@Override
	public Capable getCapable(String capableIFName) {
		// Capabilities come only from the target; with no target, or one that is not Capable, null
		// is returned.
		if(target != null && target instanceof Capable){
			return ((Capable)target).getCapable(capableIFName);
		}
		return null;
	}

	/**
	 * Not in use. No Implementation
	 */
	@Override
	public void addPropertyChangeListener(String property,
			PropertyChangeListener listener) {
		// Do Nothing

	}

	/**
	 * Not in use. No Implementation
	 */
	@Override
	public void removePropertyChangeListener(String property,
			PropertyChangeListener listener) {
		//Do Nothing
	}




}
