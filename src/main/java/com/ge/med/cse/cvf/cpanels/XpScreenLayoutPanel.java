package com.ge.med.cse.cvf.cpanels;

import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.cse.cvf.util.ScreenLayoutHelper;
import com.ge.med.terra.xpv.autoControls.XPcaAutoControlPanel;
import com.ge.med.terra.xpv.base.XPscreen;
import com.ge.med.terra.xpv.base.XPscreenLayout;
import com.ge.med.terra.xpv.cuiPanels.TransactionLogName;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ButtonGroup;
import javax.swing.JToggleButton;

/**
 * <p>
 * Title: ScreenLayoutPanel
 * </p>
 * <p>
 * Description: The panel will help to layout the screen according to the user requirement.
 * </p>
 */
@SuppressWarnings("serial")
public class XpScreenLayoutPanel extends XPcaAutoControlPanel {

	/** Instance of the logger class. */
	private final Logger logger = Logger.getLogger("com.ge.med.cse.cvf.cpanels");

	/** key for the load_data property. */
	public static final String LOAD_DATA = "load_data";

	/** Screen layout button to represent the layout types. */
	private JToggleButton[] layoutBtn = null;

	/** The tooltip of the screen layout. */
	private static final String XP_SCREEN_LAYOUT_TOOLTIP = CvUtils.getResourceBundle().getString("XP_SCREEN_LAYOUT_TOOLTIP");

	/** The name of the panel. */
	private static final String XP_SCREEN_LAYOUT_NAME = CvUtils.getResourceBundle().getString("XP_SCREEN_LAYOUT_NAME");

	/** Default constructor. */
	public XpScreenLayoutPanel() {
		TransactionLogName tid = new TransactionLogName("TID=ScreenLayoutPanel");
		logger.log(Level.FINE, "{0} begin, Creating ScreenLayout panel", tid);
		initUI();
		logger.log(Level.FINE, "{0} end, Creating ScreenLayout panel", tid);
	}

	/** Designs the layout panel. */
	private void initUI() {
		final HashMap<String, XPscreenLayout> layouts = ScreenLayoutHelper.getInstance().getConfiguredLayouts();
		setIcon(CvUtils.getIcon("XP_LAYOUT_ICON"));
		setTitle(XP_SCREEN_LAYOUT_NAME);
		setOpaque(false);
		setName("screenLayoutPanel");
		setToolTipText(XP_SCREEN_LAYOUT_TOOLTIP);
		setLayout(new GridBagLayout());

		final ButtonGroup bg = new ButtonGroup();
		// The button order follows the HashMap key order, which is not guaranteed, so the first
		// button and the left-to-right order depend on that order.
		String[] names = layouts.keySet().toArray(new String[layouts.size()]);
		layoutBtn = new JToggleButton[names.length];
		for (int i = 0; i < names.length; i++) {
			// Each layout name picks an icon key with the form XP_<name>_ICON; the name is
			// trimmed, so a key with stray spaces still finds its icon.
			layoutBtn[i] = new JToggleButton(CvUtils.getIcon("XP_" + names[i].trim() + "_ICON"));
			// set name to uniquely identify the icon.
			layoutBtn[i].setName(names[i].trim());
			layoutBtn[i].setPreferredSize(new Dimension(60, 40));
			layoutBtn[i].setMargin(new Insets(0, 0, 0, 0));
			bg.add(layoutBtn[i]);

			add(layoutBtn[i], new GridBagConstraints(i + 1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(
					20, 0, 0, 0), 0, 0));

			final String key = names[i];
			layoutBtn[i].addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					final JToggleButton button = (JToggleButton) e.getSource();
					// The lookup uses the configured map key as is, so a key that has
					// surrounding spaces still finds its layout.
					getScreen().setLayout(layouts.get(key));
				}
			});
		}

		// This throws ArrayIndexOutOfBoundsException when no layouts are configured.
		layoutBtn[0].setSelected(true);
	}

	@Override
	public void setScreen(XPscreen screen) {
		super.setScreen(screen);
		// Removing before adding keeps one registration per screen when setScreen is called more
		// than once.
		screen.removePropertyChangeListener("layout_changed", vpListener);
		screen.addPropertyChangeListener("layout_changed", vpListener);
		if (this.getScreen().getLayout() instanceof XPscreenLayout) {
			final XPscreenLayout scrnLayout = (XPscreenLayout) this.getScreen().getLayout();
			String layout = XPscreenLayout.getLayoutName(scrnLayout.getLayoutString());
			for (int i = 0; i < layoutBtn.length; i++) {
				// Matching ignores case; a layout with no matching button leaves the current
				// selection unchanged.
				if (layoutBtn[i].getName().equalsIgnoreCase(layout)) {
					logger.log(Level.INFO, "Screen layout changed to:" + layout);
					if (!layoutBtn[i].isSelected()) {
						layoutBtn[i].setSelected(true);
					}
					break;
				}
			}
		}
	}

	/** Keeps the selected layout button in step with the screen layout. */
	transient PropertyChangeListener vpListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
			if (evt.getPropertyName().equalsIgnoreCase("layout_changed")) {
				// The listener reads getScreenLayout while setScreen reads getLayout; both go
				// through the same name matching.
				if (getScreen().getScreenLayout() instanceof XPscreenLayout) {
					final XPscreenLayout scrnLayout = getScreen().getScreenLayout();
					String layout = XPscreenLayout.getLayoutName(scrnLayout.getLayoutString());
					for (int i = 0; i < layoutBtn.length; i++) {
						if (layoutBtn[i].getName().equalsIgnoreCase(layout)) {
							logger.log(Level.INFO, "Screen layout changed to:" + layout);
							if (!layoutBtn[i].isSelected()) {
								layoutBtn[i].setSelected(true);
							}
							break;
						}
					}
				}
			}
		}
	};

	@Override
	public String getName() {
		return CvUtils.getResourceBundle().getString("XP_SCREEN_LAYOUT_NAME");
	}
}
