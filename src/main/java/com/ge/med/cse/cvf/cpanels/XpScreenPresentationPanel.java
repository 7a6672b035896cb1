package com.ge.med.cse.cvf.cpanels;

import com.ge.med.cse.cvf.appframework.ContextProvider;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.terra.xpv.autoControls.XPcaAutoControlPanel;
import com.ge.med.terra.xpv.base.XPscreen;
import com.ge.med.terra.xpv.cuiPanels.TransactionLogName;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

@SuppressWarnings("serial")
public class XpScreenPresentationPanel extends XPcaAutoControlPanel implements ItemListener {

	/**
	 * The list model
	 */
	private DefaultComboBoxModel screenListModel = new DefaultComboBoxModel();

	/**
	 * 
	 * The combo box will show the list of screens
	 */

	private JComboBox screenLists = new JComboBox(screenListModel);

	/**
	 * The label used to give a name for this panel.
	 */
	private JLabel label;

	private static final Logger logger = Logger.getLogger("com.ge.med.cse.cvf.cpanels");

	private VScreenSupport vsSupport;

	public XpScreenPresentationPanel() {
		TransactionLogName tid = new TransactionLogName("TID=ScreenPresentationPanel");
		logger.log(Level.FINE, "{0} begin, Creating screen presentation panel", tid);
		initUI();
		logger.log(Level.FINE, "{0} end, Creating screen presentation panel", tid);
	}

	private void initUI() {
		this.setLayout(new BorderLayout());
		// "P10", "P8" and "P7" are UIManager color keys; if a key is not defined, getColor returns
		// null.
		this.setBorder(BorderFactory.createLineBorder(UIManager.getColor("P10")));
		this.setName("screenPresentationPanel");
		screenLists.setName("screenPresentationList");
		screenLists.setRenderer(new ItemRenderer());

		label = new JLabel(" " + CvUtils.getResourceBundle().getString("XP_SCREEN_PRESENTATION_LEBEL"));

		JPanel screenLayoutsPanel = new JPanel();
		screenLayoutsPanel.setLayout(new GridLayout(1, 2));
		screenLayoutsPanel.setBackground(UIManager.getColor("P8"));
		screenLayoutsPanel.add(label);
		screenLayoutsPanel.add(screenLists);
		add(screenLayoutsPanel, BorderLayout.NORTH);
		screenLists.addItemListener(this);
	}

	/**
	 * Supplies the virtual screens and switches between them.
	 */
	public interface VScreenSupport {
		String[] getVScreens();

		void setVScreen(String screenName);
	}

	/**
	 * 
	 * Its a rendered class for the combo box items.
	 */

	private class ItemRenderer extends JLabel implements ListCellRenderer {
		public ItemRenderer() {
			setOpaque(true);
			setIconTextGap(10);
			setHorizontalAlignment(SwingConstants.LEFT);
		}

		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			if (isSelected) {
				setBackground(UIManager.getColor("P8"));
				setForeground(list.getSelectionForeground());
			} else {
				setBackground(UIManager.getColor("P7"));
				setForeground(list.getForeground());
			}

			// Each render adds 20 to the width the renderer's natural preferred size reports. The
			// preferred size set on the previous call is cleared first, so the width does not build
			// up from one cell to the next.
			setPreferredSize(null);
			int width = (int) this.getPreferredSize().getWidth();
			// The height is always fixed at 20 pixels.
			if (width != 0)
				setPreferredSize(new Dimension(width + 20, 20));

			if (value instanceof String) {
				setText((String) value);
			} else {
				// Values that are not Strings keep the text of the last cell painted, because this
				// renderer is reused for every cell.
				logger.log(Level.INFO, "Item = " + value + " is not valid for screen presentation.");
			}
			return this;
		}
	}

	@Override
	public void setScreen(XPscreen screen) {
		super.setScreen(screen);
	}

	private void addItems(String[] screens) {
		// The model is cleared first so a new VScreenSupport replaces the old list instead of
		// adding to it.
		screenListModel.removeAllElements();
		for (int i = 0; i < screens.length; i++) {
			screenListModel.addElement(screens[i]);
		}
	}

	public static void main(String[] args) {
		JFrame frame = new JFrame("XpScreenPresentationPanel");
		frame.getContentPane().add(new XpScreenPresentationPanel());
		frame.setSize(new Dimension(512, 512));
		frame.pack();
		frame.setVisible(true);
	}

	/**
	 * Sets the virtual screen support and fills the list with its screens.
	 */
	public void setVScreenSupport(VScreenSupport vscreenSupport) {
		this.vsSupport = vscreenSupport;
		if (vsSupport != null) {
			// Filling the model can select the first entry, which fires itemStateChanged;
			// vsSupport is assigned before the fill, so that first screen is applied at once.
			addItems(vsSupport.getVScreens());
		}

	}

	/**
	 * 
	 * Sets the choosen screen layout as the screen layout
	 */
	public void itemStateChanged(ItemEvent e) {
		// ItemEvent fires for both deselection and selection, so a switch changes the screen
		// twice: first to the old item, then to the new one.
		if (e.getItem() instanceof String && vsSupport != null) {
			String screen = (String) e.getItem();
			// The client property APP_IDENTIFIER must be set on the screen; the application
			// context for it is updated before the virtual screen is switched.
			ContextProvider.getApplicationContext((String) getScreen().getClientProperty("APP_IDENTIFIER")).setCurrentScreen(screen);
			vsSupport.setVScreen(screen);
		}
	}
}
