/*
 * A toolbar button whose click drops a popup holding a row/column grid list, a separator and a
 * label panel, and which writes the picked layout to the RowColCapable reached through the
 * attached Capable. Moving the mouse over the list moves the model's selection. Releasing the
 * mouse hides the popup, and the popup's "visible" listener then calls processRowColRequest to
 * apply that selection. Selections are Dimensions with width as columns and height as rows, so
 * they are swapped to (rows, cols) when passed to setRowCol. setCapable must run before the popup
 * first closes, because processRowColRequest and propertyChange read cap_ without a null check.
 */
package com.ge.med.cse.cvf.ui;

import com.ge.med.cse.cvf.laf.LookAndFeelFactory;
import com.ge.med.cse.cvf.laf.RowColumnListUI;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.cse.cvf.util.CvUtils;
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
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.border.Border;

public class RowColFormatButton extends JButton implements
		PlasmaControl, MouseMotionListener, MouseListener, PropertyChangeListener, Replicable {
    private static final long serialVersionUID = 1000000000L;
	/**
	 * Popup shown under the button; it holds the list, a separator and labelPanel in that order,
	 * and hiding it is what applies the selection.
	 */
	JPopupMenu popup = new JPopupMenu();
	protected JList list = new JList();
	protected JLabel infoLabel = new JLabel();
	JPanel labelPanel = new JPanel();
	JPanel leftPanel = new JPanel();
	Border labelBorder = BorderFactory.createLineBorder(LookAndFeelFactory
			.getColor("ListUI.color", "P9"));

	/**
	 * Grid model shared by the list and the icon; its selected Dimension carries columns as width
	 * and rows as height, as setCapable and propertyChange build it.
	 */
	protected RowColumnListUI.ListDataModel model;
	Capable cap_;

	/**
	 * Read once per instance from the properties; when true the icon redraws the current
	 * selection, otherwise it keeps its fixed 2x2 grid.
	 */
	boolean paintRowCols = CvPropertiesManager.getBoolean(
			"RowColFormatButton.paintRowCols", false);

	private String XP_SPLIT_SERIES_TOOLTIP = CvUtils.getResourceBundle()
			.getString("XP_SPLIT_SERIES_TOOLTIP");

	public RowColFormatButton() {
		this(5, 5);
	}

	public RowColFormatButton(int row, int col) {
		/*
		 * The Icon of the button is the RowColIcon. The description of this
		 * control is always the RowCol of the series linked to it. 
		 */
		setFocusable(false);
		setIcon(new RowColIcon());
		model = new RowColumnListUI.ListDataModel(new Dimension(row, col));

		list.setModel(model);
		list.setUI(new RowColumnListUI());

		/*
		 * The selection is tracked through the list's mouse events, which are
		 * handled by the button rather than by a list selection listener.
		 */
		list.addMouseMotionListener(this);
		list.addMouseListener(this);
		list.setName(RowColFormatButton.class.getName() + "list");
		infoLabel.setName(XP_SPLIT_SERIES_TOOLTIP);
		// A new JLabel starts with empty text, so the button first shows the bare tooltip; the
		// listener below appends the size once the label is set.
		if ("".equals(infoLabel.getText())) {
			setToolTipText(XP_SPLIT_SERIES_TOOLTIP);
		}
		// Every label text change, from mouseMoved or propertyChange, rewrites the button tooltip
		// as the tooltip string, " : " and the label text.
		infoLabel.addPropertyChangeListener("text",
				new java.beans.PropertyChangeListener() {
					public void propertyChange(java.beans.PropertyChangeEvent evt) {
						RowColFormatButton.this.setToolTipText(RowColFormatButton.this.XP_SPLIT_SERIES_TOOLTIP
										+ " : "+ RowColFormatButton.this.infoLabel.getText());
					}
				});
		leftPanel.setPreferredSize(new Dimension(25, 15));
		leftPanel.setName(RowColFormatButton.class.getName() + "leftPanel");
		labelPanel.setLayout(new BorderLayout());
		labelPanel.add(leftPanel, BorderLayout.WEST);
		labelPanel.add(infoLabel, BorderLayout.CENTER);
		labelPanel.setBorder(labelBorder);
		labelPanel.setPreferredSize(new Dimension(40, 25));
		labelPanel.setName(RowColFormatButton.class.getName() + "labelPanel");
		labelPanel.setToolTipText(XP_SPLIT_SERIES_TOOLTIP);

		popup.add(list);
		JSeparator separator = new JSeparator();
		separator.setForeground(LookAndFeelFactory.getColor(
				"SEPARATOR_COLOR", "P9"));
		popup.add(separator);
		popup.add(labelPanel);
		popup.setName("FormalSelector");
		
		setName(this.getClass().getName());

		// Places the popup at the button's left edge just below its bottom, and only when it is
		// not already showing.
		this.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!popup.isVisible()) {
					popup.show((Component) e.getSource(), 0, RowColFormatButton.this
									.getBounds().height);
				}
			}
		});
		// This fires on both show and hide; the isVisible check limits the apply step to hiding,
		// whether through mouseReleased or any other hide.
		popup.addPropertyChangeListener("visible",
				new java.beans.PropertyChangeListener() {
					public void propertyChange(java.beans.PropertyChangeEvent evt) {
						if (!popup.isVisible()) {
							processRowColRequest();
						}
					}
				});
	}

	public void setCapable(Capable capable) {
		cap_ = capable;
		RowColCapable rowColCap = getRowColCapable();
		// Seeds the model from the capable; for example, 2 rows by 3 columns becomes Dimension(3,
		// 2) and the tooltip ends in "2X3".
		model.setSelected(new Dimension(rowColCap.getCols(), rowColCap.getRows()));
		setToolTipText(XP_SPLIT_SERIES_TOOLTIP + " : "
				+ rowColCap.getRows() + "X" + rowColCap.getCols());

		// Removing before adding stops repeated setCapable calls on the same capable from
		// registering this button twice for either property.
		capable.removePropertyChangeListener("RowColumnProperty",this);
		capable.addPropertyChangeListener("RowColumnProperty", this);
		capable.removePropertyChangeListener("ComponentSelection", this);
		capable.addPropertyChangeListener("ComponentSelection", this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.event.MouseMotionListener#mouseMoved(java.awt.event.MouseEvent)
	 */
	public void mouseMoved(MouseEvent e) {
		// Maps the pointer to the list cell under it and makes that cell's Dimension the selection
		// when it differs, so the highlight follows the mouse while the popup is open.
		int index = list.locationToIndex(e.getPoint());
		Dimension dim = (Dimension) ((RowColumnListUI.ListDataModel) list.getModel()).getElementAt(index);
		Dimension sel = ((RowColumnListUI.ListDataModel) list.getModel()).getSelected();
		int col = (int) sel.getWidth();
		int row = (int) sel.getHeight();
		String label = row + "x" + col;
		infoLabel.setText(label);
		if (dim.getWidth() != sel.getWidth() || dim.getHeight() != sel.getHeight()) {
			((RowColumnListUI.ListDataModel) list.getModel()).setSelected(dim);
		}
		list.repaint();
		repaint();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
	 */
	public void mouseReleased(MouseEvent e) {
		// Hiding the popup fires its "visible" listener, which applies the current selection
		// through processRowColRequest.
		popup.setVisible(false);
		repaint();
	}

	/**
	 * Applies the model selection only while the popup is hidden; for example, Dimension(3, 2)
	 * calls setRowCol(2, 3), rows first, then repaints the target.
	 */
	protected void processRowColRequest() {
		if (!popup.isVisible()) {
			Dimension sel = model.getSelected();
			RowColCapable rowColCap = getRowColCapable();
			rowColCap.setRowCol((int) sel.getHeight(), (int) sel.getWidth());
			rowColCap.repaint();
		}
		repaint();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		// Pulls the capable's current layout into the label, which also updates the tooltip, and
		// into the model, for both registered properties.
		RowColCapable rowColCap = getRowColCapable();
		int rows = rowColCap.getRows();
		int cols = rowColCap.getCols();
		infoLabel.setText(rows + "X" + cols);
		model.setSelected(new Dimension(cols, rows));
	}

	/**
	 * Looks up the RowColCapable facet by its class name on the attached Capable; setCapable must
	 * have run first.
	 */
	public RowColCapable getRowColCapable() {
		return (RowColCapable) cap_.getCapable(RowColCapable.class.getName());
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mousePressed(MouseEvent e) {
	}

	public void mouseDragged(MouseEvent event) {
	}

	/**
	 * Square icon drawn as a dark gray fill with a white frame, split by white lines into
	 * dim.width columns and dim.height rows.
	 */
	private class RowColIcon implements Icon {
		static final int size = 20;
		Dimension dim = new Dimension(2, 2);

		public int getIconHeight() {
			return size;
		}

		public int getIconWidth() {
			return size;
		}

		public void paintIcon(Component component, Graphics graphics, int x, int y) {
			graphics.setColor(Color.GRAY.darker());
			graphics.fillRect(x, y, size, size);
			graphics.setColor(Color.white);
			graphics.drawRect(x, y, size, size);
			int i;
			if (paintRowCols) {
				dim = getDimension();
			}
			// Column lines fall at (i+1)*size/width with integer division; for width 3 and size 20
			// they land at x+6 and x+13, and a width of 1 or less draws none.
			for (i = 0; i < dim.width - 1; i++) {
				graphics.drawLine((i + 1) * size / dim.width + x, y, (i + 1) * size / dim.width
						+ x, y + size - 1);
			}
			for (i = 0; i < dim.height - 1; i++) {
				graphics.drawLine(x, y + (i + 1) * size / dim.height, x + size - 1, y
						+ (i + 1) * size / dim.height);
			}
		}
	}

	public Dimension getDimension() {
		return model.getSelected();
	}

	/**
	 * The copy is a default 5x5 button attached to the same capable, so it picks up that capable's
	 * layout and events.
	 */
	public Object clone() {
		RowColFormatButton rcfb = new RowColFormatButton();
		rcfb.setCapable(cap_);
		return rcfb;
	}
}
