/*
 * A toggle-button form of the row/column format selector: a click shows a popup with a grid list
 * and a label, hovering or dragging over the list moves the model selection, and hiding the popup
 * pushes that selection to the RowColCapable reached through cap_. A ListDataListener on the model
 * keeps the label and tooltip in step, so the mouse handlers and propertyChange only touch the
 * model. Selections use width as columns and height as rows. processRowColRequest and clone check
 * cap_ for null, so closing the popup or cloning before setCapable keeps the selection local.
 */
package com.ge.med.cse.cvf.ui;

import com.ge.med.cse.cvf.laf.LookAndFeelFactory;
import com.ge.med.cse.cvf.laf.RowColumnListUI;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.idc.Capable;
import com.ge.med.idc.RowColCapable;
import com.ge.med.terra.jami.capable.Replicable;
import com.ge.med.terra.xpv.base.PlasmaControl;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.border.Border;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class RowColFormatToggleButton extends JToggleButton implements
		PlasmaControl, MouseMotionListener, MouseListener,
		PropertyChangeListener, Replicable {
    private static final long serialVersionUID = 1000000000L;
	protected JPopupMenu popup = new JPopupMenu();
	protected JList list = new JList();
	protected JLabel infoLabel = new JLabel();
	protected JPanel labelPanel = new JPanel();
	protected JPanel leftPanel = new JPanel();
	protected Border labelBorder = BorderFactory.createLineBorder(
			LookAndFeelFactory.getColor("ListUI.color", "P9"));

	protected RowColumnListUI.ListDataModel model;
	protected Capable cap_;

	/**
	 * Read once per instance; when true the icon mirrors the model selection, otherwise it stays a
	 * fixed 2x2 grid.
	 */
	boolean paintRowCols = CvPropertiesManager.getBoolean("RowColFormatButton.paintRowCols", false);

	public String label;
	
	public RowColFormatToggleButton() {
		this(8, 8);
	}

	public RowColFormatToggleButton(int row, int col) {
		/*
		 * The Icon of the button is the RowColIcon. The description of this
		 * control is always the RowCol of the series linked to it. 
		 */
		setFocusable(false);
		setIcon(new RowColIcon());
		model = new RowColumnListUI.ListDataModel(new Dimension(row, col));
		// Any content change reported by the model rewrites the label as rows x cols and copies it
		// to the tooltip; this is the only place either is set.
		model.addListDataListener(new ListDataListener() {

			public void intervalRemoved(ListDataEvent e) {

			}

			public void intervalAdded(ListDataEvent e) {

			}

			public void contentsChanged(ListDataEvent e) {
				// For example, a selection of Dimension(3, 2) gives the label "2x3".
				int row = model.getSelected().height;
				int col = model.getSelected().width;
				String label = row + "x" + col;
				infoLabel.setText(label);
				setToolTipText(infoLabel.getText());
			}

		});
		list.setModel(model);
		list.setUI(new RowColumnListUI());

		/*
		 * The selection is tracked through the list's mouse events, which are
		 * handled by the button rather than by a list selection listener.
		 */
		list.addMouseMotionListener(this);
		list.addMouseListener(this);
		list.setName(RowColFormatToggleButton.class.getName() + "list");
		infoLabel.setName(RowColFormatToggleButton.class.getName() + "InfoLabel");
		leftPanel.setPreferredSize(new Dimension(25, 15));
		leftPanel.setName(RowColFormatToggleButton.class.getName() + "leftPanel");
		labelPanel.setLayout(new BorderLayout());
		labelPanel.add(leftPanel, BorderLayout.WEST);
		labelPanel.add(infoLabel, BorderLayout.CENTER);
		labelPanel.setBorder(labelBorder);
		labelPanel.setPreferredSize(new Dimension(40, 25));
		labelPanel.setName(RowColFormatToggleButton.class.getName() + "labelPanel");
		popup.add(list);
		JSeparator separator = new JSeparator();
		separator.setForeground(LookAndFeelFactory.getColor(
				"SEPARATOR_COLOR", "P9"));
		popup.add(separator);
		popup.add(labelPanel);
		popup.setName("FormatSelector");
		
		setName(this.getClass().getName());
		// Starts at 2x2 after the listener is installed, so the label and tooltip can follow it if
		// the model reports the change; setCapable later replaces it.
		model.setSelected(new Dimension(2,2));
		
		/*
		 * Handle the popup display for a click event on the toggle button
		 */
		this.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!popup.isVisible()) {
					popup.show((Component) e.getSource(), 0, RowColFormatToggleButton.this
									.getBounds().height);
				}
			}
		});
		
		// This fires on both show and hide; the isVisible check limits the apply step to hiding.
		popup.addPropertyChangeListener("visible",
				new java.beans.PropertyChangeListener() {
					public void propertyChange(java.beans.PropertyChangeEvent evt) {
						if (!popup.isVisible()) {
							processRowColRequest();
						}
					}
				});
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.event.MouseMotionListener#mouseMoved(java.awt.event.MouseEvent)
	 */
	public void mouseMoved(MouseEvent e) {
	
		// The model is set only when the hovered cell differs from the selection, so holding still
		// over one cell leaves it untouched.
		int index = list.locationToIndex(e.getPoint());
		Dimension dim = (Dimension) model.getElementAt(index);
		Dimension sel = model.getSelected();
		if (Double.compare(dim.getWidth(),sel.getWidth())!=0||Double.compare(dim.getHeight(),sel.getHeight())!=0){
			model.setSelected(dim);
		}
		list.repaint();
		repaint();
	}

	/**
	 * Rows are the selection's height and columns its width, the same order setRowCol receives.
	 */
	public int getRow(){
		return model.getSelected().height;
	}
	
	public int getCol(){
		return model.getSelected().width;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.event.MouseMotionListener#mouseDragged(java.awt.event.MouseEvent)
	 */
	public void mouseDragged(MouseEvent e) {
		// Same tracking as mouseMoved, so the highlight keeps following the pointer while a mouse
		// button is held over the list.
		int index = list.locationToIndex(e.getPoint());
		Dimension dim = (Dimension) model.getElementAt(index);
		Dimension sel = model.getSelected();
		if (Double.compare(dim.getWidth(),sel.getWidth())!=0||Double.compare(dim.getHeight(),sel.getHeight())!=0){
			model.setSelected(dim);
		}
		list.repaint();
		repaint();
	}

	public void setCapable(Capable capable) {
		cap_ = capable;
		RowColCapable rowColCap = getRowColCapable();
		// Seeds the selection from the capable; for example, 4 rows by 2 columns becomes
		// Dimension(2, 4), and the label follows through the model listener.
		model.setSelected(new Dimension(rowColCap.getCols(), rowColCap.getRows()));

		// Removing first stops repeated calls from registering this button twice per property.
		capable.removePropertyChangeListener("RowColumnProperty",this);
		capable.addPropertyChangeListener("RowColumnProperty", this);
		capable.removePropertyChangeListener("ComponentSelection", this);
		capable.addPropertyChangeListener("ComponentSelection", this);
	}

	/**
	 * Refreshes only the model; the label and tooltip follow through the model listener when the
	 * model reports the change.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		
		RowColCapable rowColCap = getRowColCapable();
		int rows = rowColCap.getRows();
		int cols = rowColCap.getCols();
		model.setSelected(new Dimension(cols, rows));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
	 */
	public void mouseReleased(MouseEvent e) {
		// Hiding the popup fires its "visible" listener, which applies the selection.
		popup.setVisible(false);
		repaint();
	}

	protected void processRowColRequest() {
		// Skips the apply while the popup is open or no capable is attached; for example,
		// Dimension(3, 2) calls setRowCol(2, 3).
		if (!popup.isVisible()&&cap_!=null) {
			Dimension sel = model.getSelected();
			RowColCapable rowColCap = getRowColCapable();
			rowColCap.setRowCol((int)sel.getHeight(),(int)sel.getWidth());
			rowColCap.repaint();
		}
		repaint();
	}

	public RowColCapable getRowColCapable() {
		// Returns null when no capable is attached.
		return (cap_!=null) ? (RowColCapable) cap_.getCapable(RowColCapable.class.getName()):null;
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mousePressed(MouseEvent e) {
	}

	/**
	 * Same grid icon as the plain button, drawn at 21 pixels square.
	 */
	private class RowColIcon implements Icon {
		static final int size = 21;
		Dimension dim = new Dimension(2, 2);

		public int getIconHeight() {
			return size;
		}

		public int getIconWidth() {
			return size;
		}

		public void paintIcon(Component component, Graphics graphics, int x,
				int y) {
			graphics.setColor(Color.GRAY.darker());
			graphics.fillRect(x, y, size, size);
			graphics.setColor(Color.white);
			graphics.drawRect(x, y, size, size);
			int i;
			if (paintRowCols) {
				dim = getDimension();
			}
			// For width 3 and size 21 the column lines land at x+7 and x+14; a width of 1 or less
			// draws none.
			for (i = 0; i < dim.width - 1; i++) {
				graphics.drawLine((i + 1) * size / dim.width + x, y, (i + 1)
						* size / dim.width + x, y + size - 1);
			}
			for (i = 0; i < dim.height - 1; i++) {
				graphics.drawLine(x, y + (i + 1) * size / dim.height, x + size
						- 1, y + (i + 1) * size / dim.height);
			}
		}
	}

	public Dimension getDimension() {
		return model.getSelected();
	}

	/**
	 * The copy is a fresh 8x8 button that shares the capable only when one is attached.
	 */
	public Object clone(){
		RowColFormatToggleButton rcfb = new RowColFormatToggleButton();
		if (cap_ != null) {
			rcfb.setCapable(cap_);
		}
		return rcfb;
	}
	
}
