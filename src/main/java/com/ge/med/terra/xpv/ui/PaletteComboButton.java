package com.ge.med.terra.xpv.ui;

import com.ge.med.terra.xpv.laf.LafUtils;
import com.ge.med.terra.xpv.laf.ptk.ImageUtilities;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public class PaletteComboButton extends ComboButton {
	protected ListCellRenderer defaultRenderer_;

	public PaletteComboButton() {
		this(new Vector());
	}

	public PaletteComboButton(Object[] buttons) {
		this(new Vector(Arrays.asList(buttons)));
	}

	boolean borderLineShown_ = true;
	/**
	 * Without the PaletteComboButton.rollover system property the border line is always shown;
	 * with it, the line shows only while the mouse is inside or, if PaletteComboButton.focus is
	 * set, while focus is within this component.
	 */
	protected void updateBorderLineShown(MouseEvent e){
		// only show the line button border when mouse is in
		if(!Boolean.getBoolean("PaletteComboButton.rollover"))
		{
			borderLineShown_ = true;
			return;
		}

		// A null event, as from focus changes and the constructor, counts as mouse outside.
		boolean mouseIn = e != null ? contains(SwingUtilities.convertPoint((Component)e.getSource(), e.getPoint(), this)) : false;
		
		// only show the line when mouse in (or focus)
		Component focus = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
		boolean focusIn = Boolean.getBoolean("PaletteComboButton.focus") && focus != null ? SwingUtilities.isDescendingFrom(focus, this) : false;
			
		borderLineShown_ = mouseIn || focusIn;
		// The borders are built again for the new state and set on the buttons.
		borders_ = null;
		((JButton) getClientProperty("ComboBox.button")).setBorder(getBorder(false));
		for (int i = 0; i < getItemCount(); i++)
			((AbstractButton) getItemAt(i)).setBorder(getBorder(true));
	}

	protected MouseListener mouseListener_;
	/**
	 * Created once and cached so the same listener instance is added to every button.
	 */
	protected MouseListener getMouseListener()
	{
		if(mouseListener_ != null)
			return mouseListener_;
		mouseListener_ = new MouseAdapter()
		{
			public void mouseEntered(MouseEvent e) {
				updateBorderLineShown(e);
				repaint();
			}
			public void mouseExited(MouseEvent e) {
				updateBorderLineShown(e);
				repaint();
			}
		};
		return mouseListener_;
	}

	protected FocusListener focusListener_;
	protected FocusListener getFocusListener()
	{
		if(focusListener_ != null)
			return focusListener_;
		focusListener_ = new FocusListener()
		{
			public void focusGained(FocusEvent e) {
				updateBorderLineShown(null);
				repaint();
			}
			public void focusLost(FocusEvent e) {
				updateBorderLineShown(null);
				repaint();
			}
		};
		return focusListener_;
	}

	protected Border[] borders_;
	protected static Border[][] staticBorders_;

	/**
	 * Borders are built once per side and cached in borders_ (index 0 left, 1 right), and built
	 * again by updateBorderLineShown for a new borderLineShown_. The static array is shared by
	 * all instances and set from the property value seen on first call.
	 */
	protected Border getBorder(boolean left) 
	{
		boolean comboBorder = Boolean.getBoolean("PaletteComboButton.comboBorder");
		if (staticBorders_ == null)
			staticBorders_ = LafUtils.getStaticBorder(comboBorder);

		Border b;
		if (borders_ == null)
			borders_ = new Border[2];

		if(borders_[left ? 0 : 1] != null)
			b = borders_[left ? 0 : 1];
		else 		
			borders_[left ? 0 : 1] = b = LafUtils.getPaletteComboButtonBorder(left, staticBorders_, borderLineShown_);
		return b;
	}

	/**
	 * Creates a new PaletteComboButton instance
	 */
	
	public PaletteComboButton(Vector buttons) {
		super(buttons);
		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				((AbstractButton) getSelectedItem()).doClick();
			}
		});

		// Expert mode must stay on while the client properties below are read; it is switched off
		// again at the end.
		setExpertMode(true);	// allow access to ancestor's combo property

		// by default the LAF might one to show color background (like Metal's
		// default look).
		// In our case we don't need it.
		defaultRenderer_ = getRenderer();
		// Wraps the LAF renderer so unselected items get the button-group border and selected
		// items an empty 2-pixel border, with button colours as background. The cast assumes the
		// default renderer returns a JLabel.
		setRenderer(
				new ListCellRenderer() {
					public Component getListCellRendererComponent(JList list,Object value, int index, boolean selected, boolean focus)
					{
						// the item is guaranteed to be AbtractButton
						JLabel c = (JLabel) defaultRenderer_.getListCellRendererComponent(list, value, index, selected, focus);
						if (!selected)
							LafUtils.installButtonGroupBorder(new JComponent[]{c}, 1, 1, focus);
						else
							c.setBorder(new EmptyBorder(2,2,2,2));
						c.setBackground(UIManager.getColor(!selected ? "Button.background" : "Button.select"));
						return c;
					}
				}
				);

		((JButton) getClientProperty("ComboBox.button")).setBorder(getBorder(false));

		int popupBorder = Integer.getInteger("PaletteComboButton.popupBorder",0); // 0: no viewport and popup border, 1: no popup border, other: keep borders
		// Intentional fall-through: 0 clears both the viewport and popup borders, 1 clears only
		// the popup border, other values keep both.
		switch(popupBorder)
		{
		case 0:
			((JScrollPane) getClientProperty("ComboBox.scrollPane")).setViewportBorder(null);
		case 1:
			((JPopupMenu) getClientProperty("ComboBox.popup")).setBorder(new EmptyBorder(0,0,0,0));
		case 2:
		default:
			break;
		}

		JButton comboButton = (JButton) getClientProperty("ComboBox.button"); // same button object as above
		comboButton.addMouseListener(getMouseListener());
		if(Boolean.getBoolean("PaletteComboButton.focus")){
			comboButton.addFocusListener(getFocusListener());
		}

		setExpertMode(false);

		// Sets the initial line state with no mouse event.
		updateBorderLineShown(null);
	}

	public String getUIClassID() {
		return "PaletteComboBoxUI"; // make sure we are marked correctly when we re-tune the UI
	}

	/**
	 * Each added button gets the left border and the same shared hover and focus listeners as the
	 * arrow button.
	 */
	protected AbstractButton addButton(AbstractButton button) {
		super.addButton(button);
		button.setBorder(getBorder(true));
		button.addMouseListener(getMouseListener());
		if(Boolean.getBoolean("PaletteComboButton.focus")){
			button.addFocusListener(getFocusListener());
		}
		return button;
	}

	public static void main(String[] argv) {
		// using  LookAndFeel so we can really see the effects of
		// border interations
		try {
			UIManager.setLookAndFeel(System.getProperty("laf", "com.ge.med.ptk.laf.CuiLookAndFeel"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		UIManager.getLookAndFeelDefaults().put(
				"PaletteComboBoxUI",
		"com.ge.med.terra.xpv.ui.CuiPaletteComboBoxUI");

		JFrame frame = new JFrame();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().setLayout(new BorderLayout());



		JPanel top = new JPanel(new FlowLayout());
		top.setBorder(new EmptyBorder(10, 10, 10, 10));

		// add a combo button with text only choices
		AbstractButton buttons[] = new AbstractButton[8];
		for (int i = 0; i < buttons.length; i++) {
			buttons[i] = new JButton("Button" + (i + 1));
			buttons[i].addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						System.out.println(
								((AbstractButton) e.getSource())
								.getActionCommand());
					}
				}
			);
		}

		ComboButton b1;
		top.add(b1 = new PaletteComboButton(buttons));

		// add a combo button with icon choices
		buttons = new AbstractButton[2];
		for (int i = 0; i < buttons.length; i++) {
			buttons[i] = new JButton();
			buttons[i].setIcon(icons_[i]);
			buttons[i].setPressedIcon(icons_[i]);
			buttons[i].setMargin(new Insets(0, 0, 0, 0));
		}

		ComboButton b2;
		top.add(b2 = new PaletteComboButton(buttons));


		frame.getContentPane().add(top);

		frame.pack();
		frame.setVisible(true);
	}

	/**
	 * Static icons used only by main; they are loaded when the class initialises.
	 */
	static Icon[] icons_ = new Icon[]{
			new ImageIcon(ImageUtilities.getScaledImage("com/ge/med/terra/xpv/cuiIcons/return_default.gif")),
			new ImageIcon(ImageUtilities.getScaledImage("com/ge/med/terra/xpv/cuiIcons/dispaly_normal.gif"))
	};
}
