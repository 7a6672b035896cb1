/*
 * Lays out a grid of buttons in the top area and, below it, a card area that shows one XPcaPanel
 * at a time. The addControl overloads build or accept a button, place it at the next grid cell and
 * register this panel as its listener. XPcaPanels are stored in panelmap under their class name,
 * which is also the button's name and the card's name. actionPerformed, setCapable and
 * setProperties use that shared name to get from a button back to its panel. A Capable or
 * Properties given before or after controls are added reaches both existing and later controls,
 * and a static copy of the last shown card area lets exitPanel hide it from anywhere.
 */
package com.ge.med.cse.cvf.ui;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.cse.cvf.util.ToolManager;
import com.ge.med.idc.Capable;
import com.ge.med.terra.xpv.base.PlasmaControl;
import com.ge.med.terra.xpv.base.XPcaPanel;
import com.ge.med.terra.xpv.base.XPscreen;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class XpGridButtonPanel extends JPanel implements ActionListener,
		PlasmaControl {
	private JPanel controlArea;
	/**
	 * Static, so it is shared by every instance; actionPerformed sets it whenever a panel is
	 * shown, and exitPanel hides whatever it holds.
	 */
	private static JPanel controlArea_Copy=null;
	private JPanel controlPanel;
	/**
	 * The panel that was last started; its panelStop is called before another panel starts, and it
	 * is cleared when an action-backed button is pressed.
	 */
	private XPcaPanel selectedPanel = null;
	private CardLayout card = new CardLayout();
	/**
	 * One constraints object is reused for every add; each addControl overwrites insets, weightx,
	 * gridx and gridy first. GridBagLayout copies constraints when a component is added, so later
	 * changes do not move buttons already placed.
	 */
	GridBagConstraints gbc = new GridBagConstraints();
	private Capable cap_ = null;
	/**
	 * row and col form the cursor for the next cell; col advances after each placement and wraps
	 * to 0 with row++ once it reaches colcount.
	 */
	int row = 0;
	int col = 0;
	/**
	 * Grid bounds from the constructor; rows are accepted while row <= rowcount, so rowcount 2
	 * allows rows 0, 1 and 2.
	 */
	int rowcount = 0;
	int colcount = 0;
	/**
	 * Maps an XPcaPanel's class name to the instance; that key equals the button name and the card
	 * name.
	 */
	private HashMap panelmap = new HashMap();
	/**
	 * Static, so setButtonSize on any instance changes icon scaling for every instance's later
	 * adds.
	 */
	private static int ICON_WIDTH = 20;
	private static int ICON_HEIGHT = 20;
	private Insets inset = new Insets(0, 0, 0, 0);
	/**
	 * Left inset given only to buttons in column 0.
	 */
	private int GRID_BEGIN_GAP = 25;
	/**
	 * Kept so panels added after setProperties also receive it.
	 */
	private Properties properties = null;
	private static final Logger logger_ = Logger
			.getLogger(XpGridButtonPanel.class.getName());

	public XpGridButtonPanel(int rows, int columns) {
		super(new BorderLayout());
		jbinit(rows, columns);
	}
	
	/**
	 * Builds the grid panel and the card area and places a filler cell that pushes the buttons to
	 * the left.
	 */
	private void jbinit(int rows, int columns) {
		controlPanel = new JPanel();
		controlArea = new JPanel();
		controlArea.addComponentListener(new ComponentListener(){

			@Override
			public void componentHidden(ComponentEvent arg0) {
				// revalidate and repaint the top-level container once the control area is hidden
				Component comp = SwingUtilities.getRoot(controlArea);
				if(null!=comp){
					comp.revalidate();
					comp.repaint();
				}
				
			}

			@Override
			public void componentMoved(ComponentEvent arg0) {
			}

			@Override
			public void componentResized(ComponentEvent arg0) {
				Component cc = SwingUtilities.getRoot(controlArea);
			}

			@Override
			public void componentShown(ComponentEvent arg0) {
			}
			
		});
		// The card area holds one card per XPcaPanel, named by the panel's class name.
		controlArea.setLayout(card);
		rowcount = rows;
		colcount = columns;
		controlPanel.setLayout(new GridBagLayout());
		JPanel panel = new JPanel();
		// The filler sits one column past the last button column with weightx 0.5; the buttons get
		// weightx 0, so this column takes all extra horizontal space and the buttons stay packed
		// at the left.
		gbc.gridx = columns + 1;
		gbc.gridy = rows;
		gbc.weightx = 0.5;
		controlPanel.add(panel, gbc);
		// Set after the filler is added, so NORTHWEST applies only to the buttons.
		gbc.anchor = GridBagConstraints.NORTHWEST;
		// Stays hidden until a panel-backed button is pressed.
		controlArea.setVisible(false);
		add(controlPanel, BorderLayout.NORTH);
		add(controlArea, BorderLayout.CENTER);
	}

	/**
	 * Instantiates the named class with its no-argument constructor and turns it into a button
	 * according to whether it is an action, an XPcaPanel or a PlasmaControl button.
	 */
	public void addControl(String classname) {

		Object o = null;
		JButton btn = null;

		// Wrap example: with colcount 3, the fourth add finds col 3, moves to col 0 and advances
		// row to 1.
		if (col == colcount) {
			col = 0;
			row++;
		}
		// Resets the 0.5 left on the shared constraints by the filler.
		gbc.weightx = 0;
		// Returns before the cursor moves, so once the grid is full, every further add is dropped.
		if (row > rowcount)
			return;
		if (col == 0) {
			Insets insets = new Insets(inset.top, GRID_BEGIN_GAP, inset.bottom,
					inset.right);
			gbc.insets = insets;
		} else
			gbc.insets = inset;
		gbc.gridx = col;
		gbc.gridy = row;
		// The cell is used up here, before instantiation, so a class that fails or is not
		// recognised leaves its cell empty.
		++col;

		if (classname != null) {
			try {
				
				o = CvUtils.getClass(classname).newInstance();
				if (o instanceof AbstractAction) {
					// Only a BaseAction gets the capable and a scaled icon; another AbstractAction
					// is used as is.
					if (o instanceof BaseAction) {
						if (cap_ != null)
							((BaseAction) o).setCapable(cap_);
						Icon icon = (Icon) ((Action) o).getValue("SmallIcon");
						if (icon != null)
							((BaseAction) o).putValue("SmallIcon", CvUtils
									.getScaledIcon(icon, ICON_WIDTH,
											ICON_HEIGHT));
					}
					btn = new JButton((AbstractAction) o);
					// The button name is the class name passed in, which getControl(String)
					// matches against.
					btn.setName(classname);
					btn.addActionListener(this);
					// An action with an icon shows only the icon, not its name.
					if (((Action) o).getValue("SmallIcon") != null)
						btn.setText("");
				} else if (o instanceof XPcaPanel) {
					XPcaPanel xpcapanel = (XPcaPanel) o;

					if (properties != null) 
						xpcapanel.setProperties(properties);
					
					// An XPscreen capable is passed with setScreen; any other capable goes through
					// setCapable, and then only if the panel is a PlasmaControl.
					if (cap_ != null && cap_ instanceof XPscreen)
						xpcapanel.setScreen((XPscreen) cap_);
					else if (xpcapanel instanceof PlasmaControl
							&& cap_ != null) {
						((PlasmaControl) xpcapanel).setCapable(cap_);
					}
					Icon icon = xpcapanel.getIcon();
					String text = xpcapanel.getName();
					// Registered before the button exists so actionPerformed can find the panel by
					// the button's name.
					panelmap.put(xpcapanel.getClass().getName(), xpcapanel);
					ImageIcon ic = null;
					if (icon != null)
						ic = (ImageIcon) icon;
					if (icon != null)
						btn = new JButton(CvUtils.getScaledIcon(ic,
								ICON_WIDTH, ICON_HEIGHT));
					else
						btn = new JButton(text);
					
					btn.setName(xpcapanel.getClass().getName());
					btn.setToolTipText(xpcapanel.getTitle());
					btn.addActionListener(this);
					// The card name equals the button name, which lets actionPerformed show this
					// card with that name.
					controlArea.add(xpcapanel, btn.getName());
				} else if (o instanceof PlasmaControl) {
					// Only a PlasmaControl that is also a JButton produces a button here.
					if (o instanceof JButton) {
						btn = (JButton) o;
						btn.addActionListener(this);
						if (cap_ != null)
							((PlasmaControl) o).setCapable(cap_);
					}else if(o instanceof JPanel){
					}
				} else
					logger_
							.log(
									Level.WARNING,
									"classname not recognized. This control won't be added to gridbuttonpanel.");
			} catch (InstantiationException e) {
				// Each failure is logged and btn stays null, so nothing is added for this class.
				e.printStackTrace();
				logger_
						.log(
								Level.WARNING,
								"class can not be initialized. This control won't be added to gridbuttonpanel, {0}",
								new Object[] { e });
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				logger_
						.log(
								Level.WARNING,
								"class can not be initialized. This control won't be added to gridbuttonpanel, {0}",
								new Object[] { e });
			} catch (Exception e) {
				e.printStackTrace();
				logger_
						.log(
								Level.WARNING,
								"class can not be initialized. This control won't be added to gridbuttonpanel, {0}",
								new Object[] { e });
			}
		}
		// A null btn leaves the cell empty and the cursor already advanced.
		if(btn!=null)
			controlPanel.add(btn, gbc);
	}

	/**
	 * Like addControl(String) but first moves the cursor to the given cell and also registers an
	 * XPcaPanel with ToolManager.
	 */
	public void addControl(String classname, int row, int col) {

		this.row = row;
		this.col = col;
		Object o = null;
		JButton btn = null;

		// row and col here are the parameters, which hide the fields; the wrap and the increment
		// below change only these locals, so the fields keep the values just assigned.
		if (col == colcount) {
			col = 0;
			row++;
		}
		if (row > rowcount)
			return;
		if (col == 0) {
			Insets insets = new Insets(inset.top, GRID_BEGIN_GAP, inset.bottom,
					inset.right);
			gbc.insets = insets;
		} else
			gbc.insets = inset;
		gbc.weightx = 0;
		gbc.gridx = col;
		gbc.gridy = row;
		++col;

		if (classname != null) {
			try {
				o = CvUtils.getClass(classname).newInstance();
				if (o instanceof AbstractAction) {
					if (o instanceof BaseAction) {
						if (cap_ != null)
							((BaseAction) o).setCapable(cap_);
						Icon icon = (Icon) ((Action) o).getValue("SmallIcon");
						if (icon != null)
							((BaseAction) o).putValue("SmallIcon", CvUtils
									.getScaledIcon(icon, ICON_WIDTH,
											ICON_HEIGHT));
					}
					btn = new JButton((AbstractAction) o);
					btn.setName(classname);
					btn.addActionListener(this);
					if (((Action) o).getValue("SmallIcon") != null)
						btn.setText("");
				} else if (o instanceof XPcaPanel) {
					XPcaPanel xpcapanel = (XPcaPanel) o;
					// Unlike the other overload, the panel is registered before its properties and
					// screen are set.
					panelmap.put(xpcapanel.getClass().getName(), xpcapanel);
					if (properties != null) {
						xpcapanel.setProperties(properties);
					}
					if (cap_ != null && cap_ instanceof XPscreen)
						xpcapanel.setScreen((XPscreen) cap_);
					else if (xpcapanel instanceof PlasmaControl
							&& cap_ != null) {
						((PlasmaControl) xpcapanel).setCapable(cap_);
					}
					Icon icon = xpcapanel.getIcon();
					String text = xpcapanel.getName();
					ImageIcon ic = null;
					if (icon != null)
						ic = (ImageIcon) icon;
					if (icon != null)
						btn = new JButton(CvUtils.getScaledIcon(ic,
								ICON_WIDTH, ICON_HEIGHT));
					else
						btn = new JButton(text);
					btn.setName(xpcapanel.getClass().getName());
					btn.setToolTipText(xpcapanel.getTitle());
					btn.addActionListener(this);
					// Only this overload registers the panel with ToolManager, under the same name
					// as the button.
					ToolManager.getInstance().setAction(btn.getName(),
							xpcapanel);
					controlArea.add(xpcapanel, btn.getName());
				} else if (o instanceof PlasmaControl) {
					if (o instanceof JButton) {
						btn = (JButton) o;
						if (cap_ != null)
							((PlasmaControl) o).setCapable(cap_);

						btn.addActionListener(this);
					} else if (o instanceof JPanel) {
					}
				} else
					logger_
							.log(
									Level.WARNING,
									"classname not recognized. This control won't be added to gridbuttonpanel.");
			} catch (InstantiationException e) {
				e.printStackTrace();
				logger_
						.log(
								Level.WARNING,
								"class can not be initialized. This control won't be added to gridbuttonpanel, {0}",
								new Object[] { e });
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				logger_
						.log(
								Level.WARNING,
								"class can not be initialized. This control won't be added to gridbuttonpanel, {0}",
								new Object[] { e });
			} catch (Exception e) {
				e.printStackTrace();
				logger_
						.log(
								Level.WARNING,
								"class can not be initialized. This control won't be added to gridbuttonpanel, {0}",
								new Object[] { e });
			}
		}
		if(btn!=null)
			controlPanel.add(btn, gbc);
	}

	/**
	 * Adds a button for an action at the next cell; no button name is set, so getControl(String)
	 * and the panelmap lookups never match it.
	 */
	public void addControl(AbstractAction action) {
		if (col == colcount) {
			col = 0;
			row++;
		}
		if (row > rowcount)
			return;
		if (col == 0) {
			Insets insets = new Insets(inset.top, GRID_BEGIN_GAP, inset.bottom,
					inset.right);
			gbc.insets = insets;
		} else
			gbc.insets = inset;
		gbc.weightx = 0;
		gbc.gridx = col;
		gbc.gridy = row;
		++col;
		// The action is cast to BaseAction whenever a capable is set or it has a small icon, so in
		// those cases it must be a BaseAction.
		if (cap_ != null)
			((BaseAction) action).setCapable(cap_);
		Icon icon = (Icon) action.getValue("SmallIcon");
		if (icon != null)
			((BaseAction) action).putValue("SmallIcon", CvUtils.getScaledIcon(
					icon, ICON_WIDTH, ICON_HEIGHT));
		JButton btn = new JButton(action);
		// A button built from an action already fires that action; this listener also runs, and
		// actionPerformed sees getAction() non-null and hides the card area.
		btn.addActionListener(this);
		if (action.getValue("SmallIcon") != null)
			btn.setText("");
		controlPanel.add(btn, gbc);

	}

	/**
	 * Same as the cursor version but starts at the given cell; the fields keep row and col as
	 * passed.
	 */
	public void addControl(AbstractAction action, int row, int col) {

		this.row = row;
		this.col = col;
		if (col == colcount) {
			col = 0;
			row++;
		}
		if (row > rowcount)
			return;
		if (col == 0) {
			Insets insets = new Insets(inset.top, GRID_BEGIN_GAP, inset.bottom,
					inset.right);
			gbc.insets = insets;
		} else
			gbc.insets = inset;
		gbc.weightx = 0;
		gbc.gridx = col;
		gbc.gridy = row;
		++col;
		if (cap_ != null)
			((BaseAction) action).setCapable(cap_);
		Icon icon = (Icon) action.getValue("SmallIcon");
		if (icon != null)
			((BaseAction) action).putValue("SmallIcon", CvUtils.getScaledIcon(
					icon, ICON_WIDTH, ICON_HEIGHT));
		JButton btn = new JButton(action);
		btn.addActionListener(this);
		if (action.getValue("SmallIcon") != null)
			btn.setText("");
		controlPanel.add(btn, gbc);
	}

	/**
	 * Adds a button for an already-built panel and registers the panel as a card.
	 */
	public void addControl(XPcaPanel xpcapanel) {
		if (col == colcount) {
			col = 0;
			row++;
		}
		if (row > rowcount)
			return;
		if (col == 0) {
			Insets insets = new Insets(inset.top, GRID_BEGIN_GAP, inset.bottom,
					inset.right);
			gbc.insets = insets;
		} else
			gbc.insets = inset;
		gbc.weightx = 0;
		gbc.gridx = col;
		gbc.gridy = row;
		++col;
		Icon ico = xpcapanel.getIcon();
		if (cap_ != null && cap_ instanceof XPscreen)
			xpcapanel.setScreen((XPscreen) cap_);
		else if (xpcapanel instanceof PlasmaControl && cap_ != null) {
			((PlasmaControl) xpcapanel).setCapable(cap_);
		}
		if (properties != null)
			xpcapanel.setProperties(properties);
		panelmap.put(xpcapanel.getClass().getName(), xpcapanel);
		String text = xpcapanel.getName();
		Object icon = xpcapanel.getIcon();
		Icon icon1 = null;
		ImageIcon ic = null;
		if (icon != null)
			ic = (ImageIcon) icon;
		// The button shows the scaled icon if the panel has one, otherwise the panel's name as
		// text.
		JButton btn = (ico != null) ? new JButton(CvUtils.getScaledIcon(ic,
				ICON_WIDTH, ICON_HEIGHT)) : new JButton(text);
		btn.setName(xpcapanel.getClass().getName());
		btn.setToolTipText(xpcapanel.getTitle());
		btn.addActionListener(this);
		controlArea.add(xpcapanel, btn.getName());
		controlPanel.add(btn, gbc);
	}

	/**
	 * Same as addControl(XPcaPanel) but placed at the given cell; the fields keep row and col as
	 * passed.
	 */
	public void addControl(XPcaPanel xpcapanel, int row, int col) {

		this.row = row;
		this.col = col;
		if (col == colcount) {
			col = 0;
			row++;
		}
		if (row > rowcount)
			return;
		if (col == 0) {
			Insets insets = new Insets(inset.top, GRID_BEGIN_GAP, inset.bottom,
					inset.right);
			gbc.insets = insets;
		} else
			gbc.insets = inset;
		gbc.weightx = 0;
		gbc.gridx = col;
		gbc.gridy = row;
		++col;
		Icon ic = null;
		xpcapanel.getIcon();
		if (cap_ != null && cap_ instanceof XPscreen)
			xpcapanel.setScreen((XPscreen) cap_);
		else if (xpcapanel instanceof PlasmaControl && cap_ != null) {
			((PlasmaControl) xpcapanel).setCapable(cap_);
		}
		if (properties != null)
			xpcapanel.setProperties(properties);

		Object icon = xpcapanel.getIcon();
		if (icon != null)
			ic = (ImageIcon) icon;
		panelmap.put(xpcapanel.getClass().getName(), xpcapanel);
		String text = xpcapanel.getName();

		JButton btn = (ic != null) ? new JButton(CvUtils.getScaledIcon(ic,
				ICON_WIDTH, ICON_HEIGHT)) : new JButton(text);
		btn.setName(xpcapanel.getClass().getName());
		btn.setToolTipText(xpcapanel.getTitle());
		btn.addActionListener(this);
		controlArea.add(xpcapanel, btn.getName());
		controlPanel.add(btn, gbc);
	}

	/**
	 * Places a caller-supplied button at the given cell; a null button takes no cell but the
	 * cursor fields are still set.
	 */
	public void addControl(JButton button, int row, int col) {

		this.row = row;
		this.col = col;
		if (col == colcount) {
			col = 0;
			row++;
		}
		if (row > rowcount)
			return;
		if (col == 0) {
			Insets insets = new Insets(inset.top, GRID_BEGIN_GAP, inset.bottom,
					inset.right);
			gbc.insets = insets;
		} else
			gbc.insets = inset;
		gbc.weightx = 0;
		gbc.gridx = col;
		gbc.gridy = row;
		++col;
		Icon icon = (button != null) ? button.getIcon() : null;
		// Replaces the caller's button icon with a scaled copy, so the button itself is changed.
		if(null!=icon){
			button.setIcon(CvUtils.getScaledIcon(icon,
				ICON_WIDTH, ICON_HEIGHT));
		}
		
		if (button != null) {
			button.addActionListener(this);
			if (button instanceof PlasmaControl
					&& cap_ != null) {
				((PlasmaControl) button).setCapable(cap_);
			}
				controlPanel.add(button, gbc);
		}
	}

	/**
	 * Places a caller-supplied button at the next cell; unlike the row/col version its icon is not
	 * scaled.
	 */
	public void addControl(JButton button) {
		if (col == colcount) {
			col = 0;
			row++;
		}
		if (row > rowcount)
			return;
		if (col == 0) {
			Insets insets = new Insets(inset.top, GRID_BEGIN_GAP, inset.bottom,
					inset.right);
			gbc.insets = insets;
		} else
			gbc.insets = inset;
		gbc.weightx = 0;
		gbc.gridx = col;
		gbc.gridy = row;
		++col;
		if (button != null) {
			button.addActionListener(this);
			if (button instanceof PlasmaControl
					&& cap_ != null) {
				((PlasmaControl) button).setCapable(cap_);
			}
			controlPanel.add(button, gbc);
		}
	}

	/**
	 * Finds controls by the cell in their stored constraints; every component in that cell is
	 * changed, not only the first.
	 */
	public void setEnabled(boolean enabled, int row, int col) {
		Component[] components = controlPanel.getComponents();
		GridBagLayout layout = (GridBagLayout) controlPanel.getLayout();
		for (int i = 0; i < components.length; i++) {
			GridBagConstraints constraints = layout
					.getConstraints(components[i]);
			if ((constraints.gridx == col) && (constraints.gridy == row))
				components[i].setEnabled(enabled);
		}
	}

	/**
	 * Returns the first component in add order whose constraints match the cell, or null.
	 */
	public Component getControl(int row, int col) {
		Component[] components = controlPanel.getComponents();
		GridBagLayout layout = (GridBagLayout) controlPanel.getLayout();
		for (int i = 0; i < components.length; i++) {
			GridBagConstraints constraints = layout
					.getConstraints(components[i]);
			if ((constraints.gridx == col) && (constraints.gridy == row)) {
				return components[i];
			}
		}
		return null;
	}
	
	/**
	 * Returns the button control whose name contains the given String.
	 * Useful when a full classname is passed, so that the control can be
	 * located on the panel.
	 * @param controlName : a String
	 * @return component whose name contains controlName or null if not found
	 */
	public Component getControl(String controlName) {
		// Matching is by substring, so "Zoom" finds the first named button whose name contains it,
		// such as a full class name ending in ZoomPanel; buttons without a name are skipped.
		Component[] components = controlPanel.getComponents();
		for (int i = 0; i < components.length; i++) {
			if(components[i] instanceof JButton){
				String componentName = components[i].getName();
				if(null!=componentName){
					if (componentName.contains(controlName)) {
						return components[i];
					}
				}
			}
		}
		return null;
	}
	

	/**
	 * Hides the card area with the panel only while a panel is selected; showing the panel again
	 * does not show the card area.
	 */
	public void setVisible(boolean aFlag) {
		super.setVisible(aFlag);

		if (aFlag == false && selectedPanel != null) {
			controlArea.setVisible(aFlag);
		}
	}

	/**
	 * Stores the capable for later adds and passes it to each existing button; a null capable is
	 * logged and the stored one is kept.
	 */
	public void setCapable(Capable cap) {
		if (cap != null) {
			cap_ = cap;
			Component[] components = controlPanel.getComponents();
			for (int i = 0; i < components.length; i++) {
				Component comp = components[i];
				if (comp instanceof JButton) {
					JButton controlbutton = (JButton) comp;
					Action action = controlbutton.getAction();
					// pass the reference of capable object to PlasmaControl
					if (controlbutton instanceof PlasmaControl) {
						((PlasmaControl) controlbutton).setCapable(cap_);
					} else if (action instanceof PlasmaControl) {
						((PlasmaControl) action).setCapable(cap);
					} else {
						XPcaPanel panel = null;
						String classname = controlbutton.getName();
						if (classname != null) {
							panel = (XPcaPanel) panelmap.get(classname);
							if (panel != null) {
								// Panels receive an XPscreen with setScreen and any other capable
								// only if they are a PlasmaControl, as when they are added.
								if (cap_ instanceof XPscreen)
									panel.setScreen((XPscreen) cap_);
								else if (panel instanceof PlasmaControl)
									((PlasmaControl) panel).setCapable(cap_);
							}
						}
					}
				}
			}
		} else
			logger_.log(Level.SEVERE, "The given capable is null");
	}

	public Capable getCapable() {
		return cap_;
	}
	/**
	 * Switches the card area according to whether the pressed button is action-backed or
	 * panel-backed.
	 */
	public void actionPerformed(ActionEvent event) {
		if (event.getSource() instanceof JButton) {
			JButton gridbutton = (JButton) event.getSource();
			if (gridbutton.getAction() != null) {
				// button backed by an action: hide the panel area
				selectedPanel = null;
				controlArea.setVisible(false);
			} else // button backed by a panel: show it
			{
				// The previous panel is stopped before the lookup, so it is stopped even if the
				// new name is not found.
				if (selectedPanel != null) {
					selectedPanel.panelStop();
				}

				XPcaPanel panel = null;
				String classname = ((JButton) event.getSource()).getName();

				if (classname != null) {
					panel = (XPcaPanel) panelmap.get(classname);
				}
				if (panel != null) {
					selectedPanel = panel;
					selectedPanel.panelStart();
					// Shows the card added under the same name as this button.
					card.show(controlArea, ((JButton) event.getSource())
							.getName());
					controlArea.setBorder(BorderFactory.createTitledBorder(panel
							.getTitle()));
					controlArea.setVisible(true);
					// Remembered in the static field so exitPanel can hide it later.
					controlArea_Copy=controlArea;
				} else {
					// A button whose name has no panel, such as a PlasmaControl button, just hides
					// the card area.
					controlArea.setVisible(false);
				}
			}
		}
	}
	
	
	/**
	 * Hides the control area that was last shown by any grid button panel.
	 */
	public static void exitPanel(){
		
		// Hides only the most recently shown card area across all instances; nothing happens if
		// none was shown.
		if (controlArea_Copy != null)
			controlArea_Copy.setVisible(false);
	}

	/**
	 * Stores the properties for later panels and passes them to each existing panel found through
	 * its button's name.
	 */
	public void setProperties(Properties prop) {
		properties = prop;
		Component[] components = controlPanel.getComponents();
		for (int i = 0; i < components.length; i++) {
			Component comp = components[i];
			if (comp instanceof JButton) {
				JButton controlbutton = (JButton) comp;
				XPcaPanel panel = null;
				String classname = controlbutton.getName();

				if (classname != null) {
					panel = (XPcaPanel) panelmap.get(classname);
					if (panel != null)
						panel.setProperties(prop);
				}
			}
		}
	}

	/**
	 * Used only by later adds; buttons already placed keep their insets.
	 */
	public void setGridGaps(int top, int left, int bottom, int right) {
		inset = new Insets(top, left, bottom, right);
	}

	public void setGapBeforeFirstButton(int left) {
		// Like the grid gaps, this applies only to buttons added afterwards in column 0.
		GRID_BEGIN_GAP = left;
	}

	public void setButtonSize(int width, int height) {
		// Changes the static sizes, so icons added later on any instance are scaled to them; icons
		// already scaled stay as they are.
		ICON_WIDTH = width;
		ICON_HEIGHT = height;
	}

	/**
	 * provides access to the grid holding core components
	 * which can be used for manipulating components directly on the grid
	 * @return the panel holding the grid controls
	 */
	public JPanel getControlPanel() {
		return controlPanel;
	}

	/**
	 * Sets the current column from the remaining component count.
	 * @param compCount number of components left on the grid
	 */
	public void updateColOnRemove(int compCount) {
		// Example: with 4 components left, col becomes 3, so the next cursor add goes to column 3
		// of the current row, or wraps if colcount is 3; row is not changed.
		col = compCount - 1;
	}
	
}
