/*
 * Builds the viewer's toolbar and menu bar from a Properties description, then keeps the enabled
 * and visible state of their controls in step with events from the screen and the application.
 * setProperties creates each configured entry by class name and records it in allComponentMap and
 * actionCache under that class name, and every later lookup depends on those maps. setCapable
 * registers listeners on the screen for content, selection, view type, cine, pause and mask
 * events, and on the MediaViewer application for 2D/3D mode, data loading and screen display.
 * Groups marked 2D or 3D are held aside so set2DControlPanel and set3DControlPanel can swap them
 * in place, and the layout combo fires LAYOUTCHANGE.
 */
package com.ge.med.cse.apps.cdviewer.ui;

import com.ge.med.cse.apps.cdviewer.CineSlider;
import com.ge.med.cse.apps.cdviewer.DataSelector;
import com.ge.med.cse.apps.cdviewer.MVAppConstants;
import com.ge.med.cse.apps.cdviewer.MVColorMapCombo;
import com.ge.med.cse.apps.cdviewer.MediaViewerHelpPage;
import com.ge.med.cse.apps.cdviewer.lnf.LookAndFeelUtil;
import com.ge.med.cse.cvf.action.XpAngleROIAction;
import com.ge.med.cse.cvf.action.XpCalibrationAction;
import com.ge.med.cse.cvf.action.XpCineOnOffAction;
import com.ge.med.cse.cvf.action.XpCinePlayPauseAction;
import com.ge.med.cse.cvf.action.XpEllipseROIAction;
import com.ge.med.cse.cvf.action.XpGridAction;
import com.ge.med.cse.cvf.action.XpLineROIAction;
import com.ge.med.cse.cvf.action.XpMaskOnOffAction;
import com.ge.med.cse.cvf.action.XpRectangularROIAction;
import com.ge.med.cse.cvf.action.XpSelectMaskAction;
import com.ge.med.cse.cvf.appframework.ApplicationContext;
import com.ge.med.cse.cvf.appframework.ContextProvider;
import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.base.BaseScreen;
import com.ge.med.cse.cvf.base.CvSeriesDisplayer;
import com.ge.med.cse.cvf.controls.CvMouseController;
import com.ge.med.cse.cvf.idc.DisplayModeCapable;
import com.ge.med.cse.cvf.idc.ViewTypeCapable;
import com.ge.med.cse.cvf.idc.XpCineCapable;
import com.ge.med.cse.cvf.j3d.J3DViewport;
import com.ge.med.cse.cvf.ui.RowColFormatButton;
import com.ge.med.cse.cvf.ui.XpComboButton;
import com.ge.med.cse.cvf.util.CvDSAImageUtils;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.idc.Capable;
import com.ge.med.idc.SelectionCapable;
import com.ge.med.idc.TaskMonitor;
import com.ge.med.terra.jami.XpDicomObject;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.capable.AnnotCapable;
import com.ge.med.terra.jami.capable.FrameCapable;
import com.ge.med.terra.jami.capable.FrameOwner;
import com.ge.med.terra.jami.j3d.T3DViewport;
import com.ge.med.terra.jami.platform.dm.XpMedicalDmImage;
import com.ge.med.terra.xpv.base.PlasmaControl;
import com.ge.med.terra.xpv.base.XPscreen;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * Builds and manages the toolbar, the menu bar and the related controls of the
 * media viewer.
 */
public class ControlPanel extends JComponent implements ActionListener {

	/**
	 * Menu bar for Media Viewer
	 */
	public JMenuBar menuBar = null;

	/**
	 * Toolbar for Media Viewer
	 */
	public JToolBar toolbar = null;

	/**
	 * Help panel window
	 */
	public MediaViewerHelpPage help = null;

	/**
	 * Data Selector window component
	 */
	private DataSelector ds = new DataSelector();
	
	/**
	 * Progress Bar window component
	 */
	private MVImageLoadProgress progressBar = null;
	
	/**
	 * Properties file
	 */
	private Properties prop = null;

	/**
	 * Layout change event
	 */
	public static final String LAYOUTCHANGE = "LayoutChange";
	
	/**
	 * Not For Clinical Use
	 */
	private static JLabel notForClinicaluse = null;
	
	/**
	 * Property file constants
	 */
	private final static String apps = "apps";

	/**
	 * These pieces are joined into keys such as app.toolbar.0.3.count.2D or app.menu.1.name, where
	 * app is the value of the apps key; the toolbar and menu builders show the full scheme.
	 */
	private final static String dot = ".";

	private final static String menu = "menu";

	private final static String count = "count";

	private final static String name = "name";

	private final static String toolbar0 = "toolbar.0";

	private final static String groups = "groups";

	private final static String mode = "mode";

	private final static String component = "component";

	/**
	 * Toolbar button dimensions
	 */
	private final static Dimension buttonDim = new Dimension(22, 22);

	/**
	 * Icons are capped at 18x18 inside 22x22 buttons; getScaledIcon clamps each side on its own.
	 */
	private final static Dimension iconSize = new Dimension(18, 18);

	/**
	 * Pixels of horizontal strut placed on each side of every toolbar control, so two neighbouring
	 * controls sit 4 pixels apart.
	 */
	private final static int toolbarComponentGap = 2;
	
	/**
	 * Resource file
	 */
	private ResourceBundle resource = ResourceBundle.getBundle("com.ge.med.cse.apps.cdviewer.MvResource");	

	/**
	 * List of all the components created
	 */
	private HashMap<String, JComponent> allComponentMap = new HashMap<String, JComponent>();
	
	/**
	 * List of all the Actions created
	 */
	private HashMap<String, Action> actionCache = new HashMap<String, Action>();
	
	/**
	 * Toolbar groups for both 2D and 3D
	 */
	private HashMap<Integer, JToolBar> toolbarGroups = new HashMap<Integer, JToolBar>();
	
	/**
	 * Toolbar groups for 2D
	 */
	private HashMap<Integer, JToolBar> toolbarGroups2d = new HashMap<Integer, JToolBar>();
	
	/**
	 * Toolbar groups for 3D
	 */
	private HashMap<Integer, JToolBar> toolbarGroups3d = new HashMap<Integer, JToolBar>();
	
	/**
	 * Menu item groups for 2D in MenuBar
	 */
	private HashMap<String, ArrayList<JMenuItem>> menubarGroups2d = new HashMap<String, ArrayList<JMenuItem>>();
	
	/**
	 * Menu item groups for 3D in MenuBar
	 */
	private HashMap<String, ArrayList<JMenuItem>> menubarGroups3d = new HashMap<String, ArrayList<JMenuItem>>();
	
	/**
	 * Mouse Button Controller Modes ToolBar
	 */
	private JToolBar mouseModes = null;
	
	/**
	 * ANNOTATION COMBO BOX DIMENSIONS
	 */
	private final static int ANNOTATION_LEVEL_JCOMBOBOX_WIDTH = Integer
			.parseInt(CvPropertiesManager.getProperty(
					"mv.annotation_level.combobox.width", "150"));

	/**
	 * Like the width, this comes from CvPropertiesManager with the default shown and is parsed
	 * once when the class loads, so a non-numeric value fails class initialization with
	 * NumberFormatException.
	 */
	private final static int ANNOTATION_LEVEL_JCOMBOBOX_HEIGHT = Integer
			.parseInt(CvPropertiesManager.getProperty(
					"mv.annotation_level.combobox.height", "28"));
	
	/**
	 * DISPLAY MODE COMBO BOX DIMENSIONS
	 */
	private final static int DISPLAY_MODE_JCOMBOBOX_WIDTH = Integer
			.parseInt(CvPropertiesManager.getProperty(
					"mv.display_mode.combobox.width", "160"));

	/**
	 * Display mode combo height, default 28 pixels, read once at class load like the other three
	 * sizes.
	 */
	private final static int DISPLAY_MODE_JCOMBOBOX_HEIGHT = Integer
			.parseInt(CvPropertiesManager.getProperty(
					"mv.display_mode.combobox.height", "28"));
	
	/**
	 * Screen Layout drop down
	 */
	public JComboBox layoubox = new JComboBox(new String[] {
			MVAppConstants.I18N.DEFAULTFUSED, MVAppConstants.I18N.PET_LAYOUT, MVAppConstants.I18N.CT_LAYOUT,
			MVAppConstants.I18N.FUSED_LAYOUT_1, MVAppConstants.I18N.FUSED_LAYOUT_2, MVAppConstants.I18N.FUSED_LAYOUT_3,
			MVAppConstants.I18N.FUSED_LAYOUT_4, MVAppConstants.I18N.FUSED_LAYOUT_5});
	
	/**
	 * Last active component stored
	 */
	private JComponent lastSelectedComp = null;
	
	/**
	 * Enable all components
	 */
	public void enableAll() {
		// Both calls go through enableAllComp, so even here a button whose action is disabled
		// stays disabled, and measurement buttons stay disabled for MG images.
		enableAllComp(toolbar, true);
		enableAllComp(menuBar, true);
	}

	/**
	 * Disable all components
	 */
	public void disableAll() {
		// Disables every direct child and every child of nested toolbars; enableAllComp switches
		// the not-for-clinical-use label back on afterwards.
		enableAllComp(toolbar, false);
		enableAllComp(menuBar, false);
	}

	/**
	 * Margin for the toolbar buttons
	 */
	private Insets margin = new Insets(0, 0, 0, 0);

	/**
	 * Capable class instance
	 */
	private XPscreen cap = null;

	/**
	 * Frame capability of the screen, fetched again on every run of dataLoadListener.
	 */
	private FrameCapable frCap = null;

	/**
	 * True until dataLoadListener first runs after setCapable; that first run enables all controls
	 * and hides cine play/pause, and later runs only refresh the modality-dependent controls.
	 */
	private boolean firstTimeLoad = true;
	
	/**
	 * Property change listener for data load event
	 */
	private transient PropertyChangeListener dataLoadListener = new PropertyChangeListener() {
		@SuppressWarnings("deprecation")
		public void propertyChange(PropertyChangeEvent evt) {
			// Only the first content update after setCapable enables the bars, which setProperties
			// leaves disabled.
			if (firstTimeLoad) {
				enableAllComp(toolbar, true);
				enableAllComp(menuBar, true);
				// Cine Play/Pause stays disabled and hidden until cine is started
				allComponentMap.get(XpCinePlayPauseAction.class.getName()).setEnabled(false);
				allComponentMap.get(XpCinePlayPauseAction.class.getName()).setVisible(false);
				firstTimeLoad = false;
			}
			// ROI ellipse and rectangle actions are enabled for any modality except PT and MG, a
			// null modality included; for example "CT" enables both, and "pt" disables both
			// because the test ignores case.
			String modality = CvUtils.getCurrentModality(cap);
			if (!"PT".equalsIgnoreCase(modality) && ! "MG".equalsIgnoreCase(modality)) {
				actionCache.get(XpEllipseROIAction.class
						.getName()).setEnabled(true);
				actionCache.get(XpRectangularROIAction.class
						.getName()).setEnabled(true);
			} else {
				actionCache.get(XpEllipseROIAction.class
						.getName()).setEnabled(false);
				actionCache.get(XpRectangularROIAction.class
						.getName()).setEnabled(false);
			}
			// Calibration is offered only when the current frame is a DICOM object without pixel
			// spacing; a non-DICOM frame or a missing frame capability leaves its state unchanged.
			frCap = (FrameCapable) cap
			.getCapable(FrameCapable.class.getName());
			if (frCap != null) {
				XpImage img = frCap.getFrame();		
				if (img instanceof XpDicomObject) {
					XpDicomObject dicomObj = (XpDicomObject)img;
					boolean pixelSpacing = CvUtils.isPixelSpacingPresent(dicomObj);
					if (!pixelSpacing) {
						allComponentMap
								.get(XpCalibrationAction.class.getName()).setEnabled(true);
						allComponentMap
								.get(XpCalibrationAction.class.getName()).setVisible(true);
						actionCache
						.get(XpCalibrationAction.class.getName()).setEnabled(true);
					} else {
						allComponentMap
								.get(XpCalibrationAction.class.getName()).setEnabled(false);
						allComponentMap
								.get(XpCalibrationAction.class.getName()).setVisible(false);
						actionCache
						.get(XpCalibrationAction.class.getName()).setEnabled(false);
					}
				}				
			}
			// MG turns off every measurement action and shows the display mode drop-down. Any
			// other modality turns line, grid and angle back on and hides the drop-down, leaving
			// ellipse, rectangle and calibration as set earlier.
			if ("MG".equalsIgnoreCase(modality)) {
				actionCache.get(XpCalibrationAction.class
						.getName()).setEnabled(false);
				actionCache.get(XpEllipseROIAction.class
						.getName()).setEnabled(false);
				actionCache.get(XpLineROIAction.class
						.getName()).setEnabled(false);	
				actionCache.get(XpGridAction.class
						.getName()).setEnabled(false);
				actionCache.get(XpAngleROIAction.class
						.getName()).setEnabled(false);
				actionCache.get(XpRectangularROIAction.class
						.getName()).setEnabled(false);
				allComponentMap
						.get(DisplayModeDropDown.class.getName()).setEnabled(true);
				allComponentMap
						.get(DisplayModeDropDown.class.getName()).setVisible(true);
			} else {
				actionCache.get(XpLineROIAction.class
						.getName()).setEnabled(true);	
				actionCache.get(XpGridAction.class
						.getName()).setEnabled(true);
				actionCache.get(XpAngleROIAction.class
						.getName()).setEnabled(true);
				allComponentMap
						.get(DisplayModeDropDown.class.getName()).setEnabled(false);
				allComponentMap
						.get(DisplayModeDropDown.class.getName()).setVisible(false);

			}
			
			// The listener removes itself, so it runs once per CONTENT_CHANGED; the
			// CONTENT_CHANGED listener in setCapable adds it back for the next load.
			cap.removePropertyChangeListener("CONTENT_UPDATED",
					dataLoadListener);
		}
	};
	
	/**
	 * Set the capable class instance
	 *
	 * @param screen
	 *            XPscreen
	 */
	public void setCapable(XPscreen screen) {		
		// The screen set here is handed to each PlasmaControl as setProperties builds it, and the
		// mouse-mode toolbar reads the screen's first port, so setCapable needs to run before
		// setProperties. The listeners below look controls up in the maps that setProperties
		// fills.
		cap = screen;
		// The data selector works on the same screen.
		ds.setCapable(screen);
		firstTimeLoad = true;			
		
		// Each content change arms dataLoadListener for the next CONTENT_UPDATED event, and that
		// listener then disarms itself.
		cap.addPropertyChangeListener("CONTENT_CHANGED", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				cap.addPropertyChangeListener("CONTENT_UPDATED", dataLoadListener);
			}
		});
		
		cap.addPropertyChangeListener("ComponentSelection", new PropertyChangeListener() {

			public void propertyChange(PropertyChangeEvent evt) {
				if (cap != null) {
					SelectionCapable scCap = (SelectionCapable)cap.getCapable(SelectionCapable.class.getName());
					if (scCap != null) {
						JComponent comp = scCap.getViewportComponent(scCap.getComponentSelection());
						// Mouse controls are refreshed only when the selected viewport component
						// actually changes, so repeated selection events for the same component
						// skip the reflection work in update3DMouseController.
						if (comp != lastSelectedComp) {
							update3DMouseController();
							lastSelectedComp = comp;
						}

						// Re-evaluates the ROI actions for the selected viewport's modality. A
						// null modality passes the outer test but is stopped by the inner one, so
						// both actions keep their previous state.
						if (comp instanceof Capable) {
							Capable capable = (Capable)comp;
							String modality = CvUtils.getCurrentModality(capable);
							if (!"PT".equalsIgnoreCase(modality) && ! "MG".equalsIgnoreCase(modality)) {
								if (modality != null) {
									actionCache.get(XpEllipseROIAction.class
											.getName()).setEnabled(true);
									actionCache.get(XpRectangularROIAction.class
											.getName()).setEnabled(true);
								}
							} else {
								actionCache.get(XpEllipseROIAction.class
										.getName()).setEnabled(false);
								actionCache.get(XpRectangularROIAction.class
										.getName()).setEnabled(false);
							}
						}
					}
				}
			}

		});

		// A change of view type can allow or forbid rotation, so the mouse controls are
		// recomputed.
		cap.addPropertyChangeListener("viewType",  new PropertyChangeListener() {

			public void propertyChange(PropertyChangeEvent evt) {
				update3DMouseController();
			}
		});

		cap.addPropertyChangeListener("Cine", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				// The new value is compared with Boolean true through autoboxing, and true means
				// cine started. Everything is disabled first, then only cine on/off, the slider
				// and play/pause are turned back on and shown.
				if (evt.getNewValue().equals(true)) {
					disableAll();
					allComponentMap
							.get(XpCineOnOffAction.class.getName())
							.setEnabled(true);
					allComponentMap
							.get(CineSlider.class.getName()).setEnabled(true);
					allComponentMap
							.get(CineSlider.class.getName()).setVisible(true);
					allComponentMap
							.get(XpCinePlayPauseAction.class.getName())
							.setEnabled(true);
					allComponentMap
							.get(XpCinePlayPauseAction.class.getName())
							.setVisible(true);
					
					SelectionCapable scal = (SelectionCapable)cap.getCapable(SelectionCapable.class.getName());
					if (scal != null) {
						JComponent port = scal.getViewportComponent(scal.getComponentSelection());
						// Mask controls stay disabled while cine runs. They are shown only when
						// CvDSAImageUtils.isDSASupported accepts the composite of the selected
						// port's frame, and are hidden otherwise; a selected port that is not a
						// FrameOwner leaves them as they were.
						if (port instanceof FrameOwner) {
							XpImage img = ((FrameOwner)port).getFrame();
							allComponentMap
									.get(XpMaskOnOffAction.class.getName()).setEnabled(false);
							allComponentMap
									.get(XpSelectMaskAction.class.getName()).setEnabled(false);
							if (img instanceof XpMedicalDmImage && CvDSAImageUtils.isDSASupported(((XpMedicalDmImage)img).getDMImage().getComposite())) {
								allComponentMap
										.get(XpMaskOnOffAction.class.getName()).setVisible(true);
								allComponentMap
										.get(XpSelectMaskAction.class.getName()).setVisible(true);
							} else {
								allComponentMap
										.get(XpMaskOnOffAction.class.getName()).setVisible(false);
								allComponentMap
										.get(XpSelectMaskAction.class.getName()).setVisible(false);								
							}
						}
					}
				} else {
					// Cine stopped: everything is re-enabled, and the cine-only controls and both
					// mask controls are disabled and hidden.
					enableAll();
					allComponentMap
							.get(CineSlider.class.getName()).setEnabled(false);
					allComponentMap
							.get(CineSlider.class.getName()).setVisible(false);
					allComponentMap
							.get(XpCinePlayPauseAction.class.getName())
							.setEnabled(false);
					allComponentMap
							.get(XpCinePlayPauseAction.class.getName())
							.setVisible(false);
					allComponentMap
							.get(XpMaskOnOffAction.class.getName())
							.setEnabled(false);
					allComponentMap
							.get(XpMaskOnOffAction.class.getName())
							.setVisible(false);
					allComponentMap
							.get(XpSelectMaskAction.class.getName())
							.setEnabled(false);
					allComponentMap
							.get(XpSelectMaskAction.class.getName())
							.setVisible(false);
				}
			}
		});

		cap.addPropertyChangeListener("CinePause", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				// This first block mirrors the Cine listener; the second block runs after it on
				// the same value, so its settings are the ones that remain.
				if (evt.getNewValue().equals(true)) {
					disableAll();
					allComponentMap
							.get(XpCineOnOffAction.class.getName())
							.setEnabled(true);
					allComponentMap
							.get(CineSlider.class.getName()).setEnabled(true);
					allComponentMap
							.get(CineSlider.class.getName()).setVisible(true);
					allComponentMap
							.get(XpCinePlayPauseAction.class.getName())
							.setEnabled(true);
					allComponentMap
							.get(XpCinePlayPauseAction.class.getName())
							.setVisible(true);
					allComponentMap
							.get(XpMaskOnOffAction.class.getName())
							.setEnabled(false);
					allComponentMap
							.get(XpSelectMaskAction.class.getName())
							.setEnabled(false);
				} else {
					enableAll();
					allComponentMap
							.get(CineSlider.class.getName()).setEnabled(false);
					allComponentMap
							.get(CineSlider.class.getName()).setVisible(false);
					allComponentMap
							.get(XpCinePlayPauseAction.class.getName())
							.setEnabled(false);
					allComponentMap
							.get(XpCinePlayPauseAction.class.getName())
							.setVisible(false);
					allComponentMap
							.get(XpMaskOnOffAction.class.getName())
							.setEnabled(false);
					allComponentMap
							.get(XpSelectMaskAction.class.getName())
							.setEnabled(false);
				}
				// Net result when paused: all controls are enabled except row/column format, and
				// the slider and play/pause stay visible from the first block. Mask on/off is
				// enabled for a supported frame, and mask selection is enabled too unless the
				// port's mask_applied_property is Boolean true.
				if (evt.getNewValue().equals(true)) {
					enableAll();	
					allComponentMap.get(RowColFormatButton.class.getName()).setEnabled(false);
					SelectionCapable scal = (SelectionCapable)cap.getCapable(SelectionCapable.class.getName());
					if (scal != null) {
						JComponent port = scal.getViewportComponent(scal.getComponentSelection());
						if (port instanceof FrameOwner) {
							XpImage img = ((FrameOwner)port).getFrame();
							if (img instanceof XpMedicalDmImage && CvDSAImageUtils.isDSASupported(((XpMedicalDmImage)img).getDMImage().getComposite())) {
								enableAll();
								actionCache
								.get(XpMaskOnOffAction.class.getName()).setEnabled(true);	
								allComponentMap
										.get(XpMaskOnOffAction.class.getName()).setEnabled(true);
								// For example, a client property of Boolean.TRUE disables mask
								// selection, while null, Boolean.FALSE or a non-Boolean value
								// enables it.
								Object val = port.getClientProperty("mask_applied_property");
								if ((val != null) && (val instanceof Boolean) && ((Boolean)val).booleanValue()) {
									allComponentMap
											.get(XpSelectMaskAction.class.getName()).setEnabled(false);
								} else {
									allComponentMap
											.get(XpSelectMaskAction.class.getName()).setEnabled(true);
								}
							} else {
								allComponentMap
										.get(XpMaskOnOffAction.class.getName()).setEnabled(false);
								allComponentMap
										.get(XpSelectMaskAction.class.getName()).setEnabled(false);								
							}
						}
					} 				
				} else {
					// Resumed: the bars are disabled again and only cine on/off, the slider and
					// play/pause stay usable with both mask controls off, the same state as a
					// running cine.
					disableAll();
					allComponentMap
							.get(XpCineOnOffAction.class.getName())
							.setEnabled(true);
					allComponentMap
							.get(CineSlider.class.getName()).setEnabled(true);
					allComponentMap
							.get(CineSlider.class.getName()).setVisible(true);
					allComponentMap
							.get(XpCinePlayPauseAction.class.getName())
							.setEnabled(true);
					allComponentMap
							.get(XpCinePlayPauseAction.class.getName())
							.setVisible(true);
					allComponentMap.get(XpMaskOnOffAction.class
							.getName()).setEnabled(false);					
					allComponentMap.get(XpSelectMaskAction.class
							.getName()).setEnabled(false);
				}				
			}
		});

		cap.addPropertyChangeListener("MaskRemoved",
				new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent evt) {
						// True re-enables mask selection only for a supported frame on a selected
						// FrameOwner port; false always disables it.
						if (evt.getNewValue().equals(true)) {
							SelectionCapable scal = (SelectionCapable)cap.getCapable(SelectionCapable.class.getName());
							if (scal != null) {
								JComponent port = scal.getViewportComponent(scal.getComponentSelection());
								if (port instanceof FrameOwner) {
									XpImage img = ((FrameOwner)port).getFrame();
									if (img instanceof XpMedicalDmImage && CvDSAImageUtils.isDSASupported(((XpMedicalDmImage)img).getDMImage().getComposite())) {
										allComponentMap
												.get(XpSelectMaskAction.class.getName()).setEnabled(true);
									}
								}
							}
						} else {
							allComponentMap
									.get(XpSelectMaskAction.class.getName()).setEnabled(false);							
						}

					}
				});

		// One listener on the MediaViewer application handles every application property change,
		// dispatching by property name.
		ApplicationContext  ac = ContextProvider
				.getApplicationContext("MediaViewer");
		ac.getApplication().addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {				
				// This runs before the name is checked, so any application event while cine is
				// paused clicks the cine on/off button. The screen is cast to XpCineCapable and
				// has to implement it.
				if( ((XpCineCapable) cap).isPaused())
					((AbstractButton) allComponentMap.get(XpCineOnOffAction.class.getName())).doClick();
				                
				if ("MODE3D".equals(evt.getPropertyName())) {
					System.err.println(">>>>>>>>>>>>>>>>>>>>>> MODE3D");
					set3DControlPanel();	
				} else if ("MODE2D".equals(evt.getPropertyName())) {
					System.err.println(">>>>>>>>>>>>>>>>>>>>>> MODE2D");
					set2DControlPanel();
						
				} else if ("data_loading_begin".equals(evt.getPropertyName())) {
					System.err.println(">>>>>>>>>>>>>>>>>>>>>> DATA LOADING BEGIN :" + evt.getNewValue());
					// A load start rebuilds the mouse-mode toolbar for the current first port and
					// hides the layout combo until loading finishes.
					addMouseControlsToToolBar();
					disableLayout();					
				} else if ("data_loading_complete".equals(evt.getPropertyName())) {
					System.err.println(">>>>>>>>>>>>>>>>>>>>>> DATA LOADING COMPLETE :" + evt.getNewValue());
					// After loading, the bars are re-enabled and the colour map combo is forced
					// on. The layout combo returns only when the event's new value names the
					// volume fusion task.
					enableAllComp(menuBar, true);
					enableAllComp(toolbar, true);					
					allComponentMap.get(MVColorMapCombo.class.getName())
							.setEnabled(true);
					if ("DATA_LOADING_TASK_VOLUME_FUSION".equals(evt.getNewValue())) {
						enableLayout();
					}
					updateAPSIRL();
					toolbar.revalidate();
					toolbar.repaint();												
				} else if ("ScreenDisplayed".equals(evt.getPropertyName())) {
					// The layout combo appears for the DefaultFused screen. Row/column format is
					// shown only for the single and compare 2D screens and hidden for every other
					// screen.
					if ("DefaultFused".equals(evt.getNewValue())) {
						enableLayout();
					}
					if ("Image2DSingle".equals(evt.getNewValue()) 
							|| "Image2DCompare".equals(evt.getNewValue())) {
						allComponentMap.get(RowColFormatButton.class.getName()).setEnabled(true);
						allComponentMap.get(RowColFormatButton.class.getName()).setVisible(true);						
					} else {
						allComponentMap.get(RowColFormatButton.class.getName()).setEnabled(false);	
						allComponentMap.get(RowColFormatButton.class.getName()).setVisible(false);						
					}
					addMouseControlsToToolBar();
				}
			}
		});
	}	
	
	/**
	 * The listener is removed before resetting to the first layout, so setSelectedIndex does not
	 * fire LAYOUTCHANGE. Removing first also keeps it from being registered twice when it is added
	 * back.
	 */
	private void enableLayout() {
		layoubox.setName("ScreenLayout");
		layoubox.setVisible(true);
		layoubox.removeActionListener(this);
		layoubox.setSelectedIndex(0);
		LookAndFeelUtil.apply_LnF_CSS_onComp(layoubox, "dropdown.css.class");
		layoubox.addActionListener(this);
		enableAllComp(layoubox, true);
	}
	/**
	 * Hides the combo and detaches this panel, so no layout change is fired while data loads.
	 */
	private void disableLayout() {		
		layoubox.setVisible(false);
		layoubox.removeActionListener(this);
		enableAllComp(layoubox, false);
	}
	

	/**
	 * Null until setProperties has built the menu bar, which is where the progress component is
	 * created.
	 */
	public TaskMonitor getTaskMonitor() {
		return progressBar;
	}
	
	public JToolBar getToolBar() {
		return toolbar;
	}
	
	public JMenuBar getMenuBar() {
		return menuBar;
	}
	
	public DataSelector getDataSelector() {
		return ds;
	}

	public JComponent getHelpPanel() {
		return help;
	}

	/**
	 * Builds the toolbar before the menu bar, because menu entries reuse toolbar actions found in
	 * actionCache. Both start disabled until the first content update enables them in
	 * dataLoadListener.
	 */
	public void setProperties(Properties properties) {
		prop = properties;
		toolbar = addToolBar();
		menuBar = addMenuBar();
		enableAllComp(menuBar, false);
		enableAllComp(toolbar, false);
	}

	/**
	 * Check whether the current modality image is MG (mammographic) modality
	 */
	private boolean isMgModalityImage()
	{		
		// A null modality gives false, and the comparison is exact, so only the upper-case string
		// matches.
		boolean isMgImage = false;
		String modality = CvUtils.getCurrentModality(cap);
		if (modality != null && modality.equals("MG"))
		{
			isMgImage = true;     
		}
		return isMgImage;
	}

	/**
	 * Enable all the components
	 *
	 * @param comp
	 *            JComponent
	 * @param status
	 *            boolean
	 */
	private void enableAllComp(JComponent comp, boolean status) {
		// Visits only direct children and the children of nested toolbars. A toolbar one level
		// deeper, such as the mouse-mode toolbar inside a group toolbar, is switched as a single
		// component without visiting its buttons.
		Component[] allComp = comp.getComponents();

		for (int i = 0; i < allComp.length; i++) {
			if (allComp[i] instanceof JToolBar) {
				Component[] allSubComp = ((JToolBar) allComp[i]).getComponents();

				for (Component c : allSubComp) {
					// Priority: a measurement button on an MG image is always disabled. Otherwise,
					// when enabling, an action-backed button takes its action's enabled state, and
					// anything else (XpComboButton, or any component when disabling) takes the
					// given status. Example: status true with a disabled ellipse action leaves its
					// button disabled.
					if (c instanceof AbstractButton && !(c instanceof XpComboButton) &&
							isMgModalityImage() && ((AbstractButton)c).getAction() != null
							&& isActionInstanceOfMeasurementAction(((AbstractButton)c).getAction())) {
						//  If current image modality is MG , then just set all toolbar buttons
						//  of Measurement Action to enabled to false
						c.setEnabled(false);
					} else if (status && c instanceof AbstractButton && !(c instanceof XpComboButton)
							&& ((AbstractButton)c).getAction() != null) {
						// The button follows the enabled state of its action
						c.setEnabled(status & ((AbstractButton)c).getAction().isEnabled());
					} else {
						// Set enabled attribute of the component to the status passed to this method
						c.setEnabled(status);
					}
				}
			} else {
				// The same logic has been applied as above
				if (allComp[i] instanceof AbstractButton && !(allComp[i] instanceof XpComboButton) &&
						isMgModalityImage() && ((AbstractButton)allComp[i]).getAction() != null
						&& isActionInstanceOfMeasurementAction(((AbstractButton)allComp[i]).getAction())) {
					allComp[i].setEnabled(false);
				} else if (status && allComp[i] instanceof AbstractButton && !(allComp[i] instanceof XpComboButton)
						&& ((AbstractButton)allComp[i]).getAction() != null) {
					allComp[i].setEnabled(status & ((AbstractButton)allComp[i]).getAction().isEnabled());						
				} else				
					allComp[i].setEnabled(status);
			}
		}
		// The static label sits in the menu bar, so it is switched back on after every pass to
		// stay readable.
		if (notForClinicaluse != null)
			notForClinicaluse.setEnabled(true);
	}
	

	/**
	 * Checks whether the passed action is of the type defined as measurement actions
	 * @param action Action
	 * @return boolean true if the action is created from within any of these
	 * classes false otherwise
	 */
	private static boolean isActionInstanceOfMeasurementAction(Action action)	
	{
		// Covers the six calibration, ROI and grid action types that enableAllComp keeps disabled
		// for MG images.
		if (action instanceof XpCalibrationAction || 
				action instanceof XpEllipseROIAction ||
				action instanceof XpRectangularROIAction || 
				action instanceof XpAngleROIAction ||
				action instanceof XpLineROIAction || 
				action instanceof XpGridAction) 
			return true;
		else
			return false;		
	}
	/**
	 * Mouse listener to indicate that the toolbar/menubar button is in focus
	 */
	@SuppressWarnings("serial")
	private transient MouseAdapter mouseFocusListener = new MouseAdapter() {
		@Override
		public void mouseEntered(MouseEvent e) {
			super.mouseEntered(e);
			// A raised bevel appears only while the pointer is over an enabled control, and
			// disabled controls keep whatever border they had.
			if (e.getSource() instanceof JComponent) {
				JComponent comp = (JComponent) e.getSource();
				if (comp.isEnabled())
					comp.setBorder(BorderFactory.createBevelBorder(0));
			}
		}

		@Override
		public void mouseExited(MouseEvent e) {
			super.mouseExited(e);
			if (e.getSource() instanceof JComponent) {
				JComponent comp = (JComponent) e.getSource();
				if (comp.isEnabled())
					comp.setBorder(null);
			}
		}
	};

	/**
	 * Each side is clamped to 18 on its own, so the aspect ratio is not kept: 32x24 becomes 18x18
	 * and 16x24 becomes 16x18. Smaller icons keep their size but are still copied through
	 * getScaledInstance.
	 */
	private static Icon getScaledIcon(ImageIcon icon) {
		Image img = icon.getImage();
		// Changing the icon size
		int ich = icon.getIconHeight() > iconSize.height ? iconSize.height
				: icon.getIconHeight();
		int icw = icon.getIconWidth() > iconSize.width ? iconSize.width : icon
				.getIconWidth();
		Icon ic = new ImageIcon(img.getScaledInstance(icw, ich,
				Image.SCALE_SMOOTH));
		return ic;
	}

	/**
	 * Adds a separator into the toolbar
	 */
	private void addSeperator(JToolBar tbar) {
		// Adds a 5-pixel strut, a 5x22 vertical separator and another strut to the root toolbar.
		Dimension dim = new Dimension(5, buttonDim.height);
		JSeparator separator = new JSeparator(SwingConstants.VERTICAL);
		separator.setMaximumSize(dim);
		separator.setMinimumSize(dim);
		toolbar.add(Box.createHorizontalStrut(5));
		toolbar.add(separator);
		toolbar.add(Box.createHorizontalStrut(5));
	}

	/**
	 * Group toolbars neither float nor use rollover borders; hover feedback comes from
	 * mouseFocusListener instead.
	 */
	private JToolBar newToolBar() {
		JToolBar tbar = new JToolBar();
		tbar.setRollover(false);
		tbar.setFloatable(false);
		return tbar;
    }
	/**
	 *  Add action to toolbar and configures button attribute
	 */
	private void add(JToolBar tbar, Action action) {
		// Registers the action under its class name in actionCache, allControls and
		// allComponentMap, so a later entry of the same class replaces the earlier one in these
		// maps.
		AbstractButton button = new JButton();
		button.setAction(action);
		button.setName(action.getClass().getName());
		actionCache.put(action.getClass().getName(), action);
		// The action receives the screen set by setCapable.
		if (action instanceof PlasmaControl)
	    	((PlasmaControl)action).setCapable(cap);
		allControls.put(action.getClass().getName(), button);
		allComponentMap.put(action.getClass().getName(), button);
		tbar.add(Box.createHorizontalStrut(toolbarComponentGap));
		tbar.add(button);
		tbar.add(Box.createHorizontalStrut(toolbarComponentGap));
		configureButton(button);
	}

	/**
	 *  Configures button attribute in toolbar which are created via Action class
	 */
	private void configureButton(AbstractButton b) {
		// The scaled icon is written back into the action, so every button or menu item sharing
		// that action shows the smaller icon. Once any icon exists, the button text is cleared so
		// the button shows only the icon.
		Action a = b.getAction();
		b.setBackground(UIManager.getColor("P8"));
		b.setBorder(null);
		b.setPreferredSize(buttonDim);
		b.setMinimumSize(buttonDim);
		b.setMaximumSize(buttonDim);
		Object dsIcon = a.getValue(Action.SMALL_ICON);
		if (dsIcon instanceof ImageIcon) {
			Icon icon = getScaledIcon((ImageIcon) dsIcon);
			a.putValue(Action.SMALL_ICON, icon);
		}
		if (dsIcon != null)
			b.setText("");
		b.addMouseListener(mouseFocusListener);
	}

	/**
	 * Maps the configuration string, or the class name for controls added through add(), to each
	 * created control.
	 */
	private HashMap<String, Object> allControls = new HashMap<String, Object>();
	
	/**
	 *  Adds toolbar action and components to the toolbar
	 */
	private JToolBar addToolBar() {
		// Reads keys of the form app.toolbar.0.groups, app.toolbar.0.g.mode,
		// app.toolbar.0.g.count[.mode], app.toolbar.0.g.i[.mode] and
		// app.toolbar.0.g.i[.mode].component, where app is the value of the apps key.
		toolbar = newToolBar();		
		toolbar.setName("roottoolbar");
		toolbar.add(Box.createHorizontalStrut(toolbarComponentGap));		
		LookAndFeelUtil.set_LnF_UI_onToolbar(toolbar, "toolbar.ui");
		String appName = prop.getProperty(apps);
		String toolbarDim = prop.getProperty(appName + dot + toolbar0 + dot	+ groups);
		int toolbarGroupCount = 0;
		// A missing groups key means no configured groups, leaving only the data selector group.
		if (toolbarDim != null)
			toolbarGroupCount = Integer.parseInt(toolbarDim.trim());

		//jToolBar for DataSelectorOnOff
		JToolBar dstoolbar = newToolBar();
		add(dstoolbar, new DataSelectorOnOff());
		dstoolbar.revalidate();
		dstoolbar.repaint();
		toolbar.add(dstoolbar);
		// Key -1 keeps the data selector group apart from the configured group indexes, which
		// start at 0.
		toolbarGroups.put(-1, dstoolbar);

		for (int g = 0; g < toolbarGroupCount; g++) {
			// A group without a mode key is built once with no suffix, and a mode list such as
			// 2D,3D builds one toolbar per mode. Example: group 2 with mode 2D,3D reads
			// app.toolbar.0.2.count.2D and app.toolbar.0.2.count.3D, then entries such as
			// app.toolbar.0.2.0.2D.
			String[] modes = { "" };
			String modeStr = prop.getProperty(appName + dot	+ toolbar0 + dot + g + dot + mode);
			if (modeStr != null)
				modes = modeStr.split(",");
			for (int m = 0; m < modes.length; m++) {
				String modeSuffix = (modes[m] != null && modes[m].length() > 0) ? ("." + modes[m]) : "";
				JToolBar tbar = newToolBar();
				String nactions = prop.getProperty(appName + dot + toolbar0 + dot + g + dot	+ count + modeSuffix);
				int numactions = 0;
				if (nactions != null)
					numactions = Integer.parseInt(nactions.trim());
				// Missing or empty entries are skipped. Any exception while creating one entry is
				// printed, and only that entry is lost.
				for (int i = 0; i < numactions; i++) {
					String action = prop.getProperty(appName + dot + toolbar0 + dot + g + dot + i + modeSuffix);

					try {
						if (action != null && !action.equals("")) {
							// This token, not a class name, places the mouse-mode toolbar built
							// from the screen's first port.
							if ("MouseControllerModes".equalsIgnoreCase(action)) {
								mouseModes = getMouseControlsToolBar();
								tbar.add(mouseModes);
							} else {
								Object instance = Class.forName(action)
								.newInstance();

								// XpComboButton is tested before Action and AbstractButton, so
								// these buttons keep their own size and look and are not put in
								// actionCache.
								if (instance instanceof XpComboButton) {
									JButton button = (JButton)instance;
									tbar.add(Box.createHorizontalStrut(toolbarComponentGap));
									tbar.add(button);
									tbar.add(Box.createHorizontalStrut(toolbarComponentGap));
									allComponentMap.put(instance.getClass().getName(), (JButton)instance);
									button.setName(instance.getClass().getName());
								} else if (instance instanceof Action) {
									Action a = (Action) instance;
									AbstractButton button = null;
									// An optional .component key names the button class for this
									// action, and without it a plain JButton is used. A JCheckBox
									// keeps its own look instead of the icon button styling.
									String comp = prop.getProperty(appName + dot + toolbar0 + dot + g + dot + i + modeSuffix + dot + component);
									if (comp != null) {
										button = (AbstractButton) CvUtils.createInstance(comp);
									} else {
										button = new JButton();
									}
									button.setAction(a);
									button.setName(a.getClass().getName());
									tbar.add(Box.createHorizontalStrut(toolbarComponentGap));
									tbar.add(button);
									tbar.add(Box.createHorizontalStrut(toolbarComponentGap));									
									if (!"javax.swing.JCheckBox".equals(comp))
										configureButton(button);
									allComponentMap.put(a.getClass()
											.getName(), button);
									actionCache.put(a.getClass()
											.getName(), a);
								} else if (instance instanceof AbstractButton) {
									AbstractButton b = (AbstractButton) instance;
									b.setBackground(null);
									b
									.setPreferredSize(buttonDim);
									b.setMaximumSize(buttonDim);
									b.setMinimumSize(buttonDim);
									b.setIconTextGap(2);
									b.setVisible(true);
									b.setMargin(margin);
									b.setName(b.getClass().getName());									
									// The action is cached only when its icon is an ImageIcon;
									// otherwise the text is cleared, so a button without an image
									// icon shows no label.
									Action act = b.getAction();
									if (null != act) {
										Object actionIcon = act
										.getValue("SmallIcon");
										if (actionIcon instanceof ImageIcon) {
											Icon icon = getScaledIcon((ImageIcon) actionIcon);
											act.putValue("SmallIcon", icon);		
											actionCache.put(act.getClass().getName(), act);
										} else {
											b.setText("");	
										}
									}
									b.setBorder(null);
									tbar
									.add(Box.createHorizontalStrut(toolbarComponentGap));
									tbar.add(b);
									tbar
									.add(Box.createHorizontalStrut(toolbarComponentGap));
									b.addMouseListener(mouseFocusListener);

									allComponentMap.put(b.getClass()
											.getName(), b);

								} else if (instance instanceof JComboBox) {
									JComboBox obj = (JComboBox) instance;
									// a toolbar box keeps no keyboard focus: the keys stay with the screen
									obj.setFocusable(false);
									allComponentMap.put(instance.getClass()
											.getName(), obj);

									// Combo boxes are fixed at 45 pixels wide and button height.
									obj.setMinimumSize(new Dimension(45,
											buttonDim.height));
									obj.setMaximumSize(new Dimension(45,
											buttonDim.height));
									tbar
									.add(Box.createHorizontalStrut(toolbarComponentGap));
									tbar.add(obj);
									tbar
									.add(Box.createHorizontalStrut(toolbarComponentGap));
									obj.setName(instance.getClass().getName());
								} else if (instance instanceof JSlider) {
									JSlider obj = (JSlider) instance;

									allComponentMap.put(instance.getClass()
											.getName(), obj);

									// Sliders start hidden at 100 pixels wide; the cine listeners
									// show the cine slider when cine starts.
									obj.setVisible(false);
									obj.setMinimumSize(new Dimension(100, buttonDim.height));
									obj.setMaximumSize(new Dimension(100, buttonDim.height));
									obj.setPreferredSize(new Dimension(100, buttonDim.height));
									tbar
									.add(Box.createHorizontalStrut(toolbarComponentGap));
									tbar.add(obj);
									tbar
									.add(Box.createHorizontalStrut(toolbarComponentGap));
									obj.setName(instance.getClass().getName());
								}
								// Any created instance that is a PlasmaControl receives the
								// screen, whichever branch placed it.
								if (instance instanceof PlasmaControl)
								{
									PlasmaControl plasma = (PlasmaControl)instance;
									plasma.setCapable(cap);
								}
								allControls.put(action, instance);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				tbar.revalidate();
				tbar.repaint();
				// 3D toolbars are only stored, and set3DControlPanel later puts one where the 2D
				// toolbar of the same group sits. 2D and mode-less toolbars are added to the root
				// toolbar after a separator.
				if ("3D".equalsIgnoreCase(modes[m])) {
					toolbarGroups3d.put(g, tbar);
				} else if ("2D".equalsIgnoreCase(modes[m])) {
					addSeperator(toolbar);
					toolbar.add(tbar);
					toolbarGroups2d.put(g, tbar);
				} else {
					addSeperator(toolbar);	
					toolbar.add(tbar);
					toolbarGroups.put(g, tbar);
				}				
			}
		}	
		// The glue pushes the layout combo to the right end, where it stays hidden until
		// enableLayout.
		toolbar.add(Box.createHorizontalStrut(5));
		// Screen Layout JComboBox
		layoubox.setPreferredSize(new Dimension(142, buttonDim.height));
		layoubox.setMinimumSize(new Dimension(142, buttonDim.height));
		layoubox.setMaximumSize(new Dimension(142, buttonDim.height));
		layoubox.setVisible(false);
		toolbar.add(Box.createHorizontalGlue());
		toolbar.add(layoubox);
		layoubox.addActionListener(this);		
		 // By default Row Col format is disabled
		allComponentMap.get(RowColFormatButton.class.getName()).setEnabled(false);
		allComponentMap.get(RowColFormatButton.class.getName()).setVisible(false);
		// Like the row/column lookups, these need the controls configured under their class names,
		// since get returns null for an absent one.
		allComponentMap.get(XpCalibrationAction.class.getName()).setEnabled(false);
		allComponentMap.get(XpCalibrationAction.class.getName()).setVisible(false);
		allComponentMap.get(XpMaskOnOffAction.class.getName()).setEnabled(false);
		allComponentMap.get(XpMaskOnOffAction.class.getName()).setVisible(false);
		allComponentMap.get(XpSelectMaskAction.class.getName()).setEnabled(false);		
		allComponentMap.get(XpSelectMaskAction.class.getName()).setVisible(false);		
		allComponentMap.get(XpCinePlayPauseAction.class.getName()).setEnabled(false);
		allComponentMap.get(XpCinePlayPauseAction.class.getName()).setVisible(false);		
		return toolbar;
	}

	
	
	/**
	 * The name given to the constructor becomes the component name, which
	 * addMouseControlsToToolBar matches to find and replace this toolbar.
	 */
	private JToolBar getMouseControlsToolBar() {
		JToolBar toolBarForMouseMenu = new JToolBar("MouseControllerModes");
		toolBarForMouseMenu.setRollover(false);
		toolBarForMouseMenu.setFloatable(false);
		LookAndFeelUtil.set_LnF_UI_onToolbar(toolBarForMouseMenu, "toolbar.ui");
		CvMouseController cvMouseController = null;
		// The controller comes from port 0 itself when it is a J3DViewport, or from port 0 of a
		// CvSeriesDisplayer when that port's controller is a CvMouseController. In any other case
		// the toolbar is returned empty.
		if (cap.getPort(0) instanceof J3DViewport) {
			cvMouseController = (CvMouseController)((J3DViewport)cap.getPort(0)).getMouseController();
		} else if (cap.getPort(0) instanceof CvSeriesDisplayer ){
			CvSeriesDisplayer disp = (CvSeriesDisplayer)cap.getPort(0);
			if (disp.getPort(0).getMouseController() instanceof CvMouseController) {
				cvMouseController = (CvMouseController)disp.getPort(0).getMouseController();
			}
		}
		if (cvMouseController != null) {
			List<JButton> mouseMenuOptions = new MouseMenuToolBarController(
					cvMouseController).getMouseMenuOptions();
			if (mouseMenuOptions.size() > 0){
				for (int i=0; i<mouseMenuOptions.size(); i++) {
					toolBarForMouseMenu.add(Box
							.createHorizontalStrut(toolbarComponentGap));
					JButton button = mouseMenuOptions.get(i);
					toolBarForMouseMenu.add(button);
					toolBarForMouseMenu.add(Box
							.createHorizontalStrut(toolbarComponentGap));
					// Each mouse-mode button gets the same size, background and hover border as
					// the action buttons.
					button.addMouseListener(mouseFocusListener);
					button.setBackground(UIManager.getColor("P8"));
					button.setPreferredSize(buttonDim);
					button.setMinimumSize(buttonDim);
					button.setMaximumSize(buttonDim);
					button.setBorder(null);
				}
			}
		}
		toolBarForMouseMenu.repaint();
		toolBarForMouseMenu.revalidate();
		return toolBarForMouseMenu;
	}
	
	/**
	 * Adds the menu bar and menu items
	 */
	private JMenuBar addMenuBar() {
		// The progress component is created here, so getTaskMonitor returns null until
		// setProperties runs.
		progressBar = new MVImageLoadProgress();
		JMenuBar menuBar = new JMenuBar();
		menuBar.setPreferredSize(new Dimension(25, 25));
		Object dsIcon = null;
		String appString = prop.getProperty(apps);
		// Keys read: app.menu.count, app.menu.i.name, app.menu.i.groups, app.menu.i.g.mode,
		// app.menu.i.g.count[.mode] and app.menu.i.g.j[.mode]. A missing count builds a bar
		// holding only the label and the progress panel.
		String masterMenuCount = prop.getProperty(appString + dot + menu + dot	+ count);
		if (masterMenuCount != null) {
			String menuprefix = appString + dot + menu + dot;
			int menus = Integer.parseInt(masterMenuCount);

			for (int i = 0; i < menus; i++) {
				String menuString = prop.getProperty(menuprefix + i + dot + name);
				String title = "";								
				// The name is looked up in the resource bundle, and if that fails, for a missing
				// key or a null name, the name itself becomes the title.
				try {
					title = resource.getString(menuString);
				} catch(Exception e) {
					title = menuString;
				}
				JMenu menu = new JMenu(title) {
					public JMenuItem add(JMenuItem menuItem) {
						return super.add(menuItem);
					}
				};
				
				// Removes the action that F10 is bound to in the menu bar's window-wide input map
				// from the parent action map, so F10 no longer triggers it. Repeating this for
				// every menu removes nothing more.
				InputMap iMap = menuBar.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		        Object action = iMap.get(KeyStroke.getKeyStroke ("F10"));
		        ActionMap actionMap = menuBar.getActionMap ();
	            actionMap.getParent ().remove (action);
	                        	
	            LookAndFeelUtil.set_LnF_UI_onMenuBar(menuBar, "menuBar.ui");
				menuBar.add(menu);
				String menugroups = prop.getProperty(menuprefix + i + dot + groups);
				if (menugroups != null) {
					int menugroupcount = Integer.parseInt(menugroups);
					for (int g = 0; g < menugroupcount; g++) {
						// Groups after the first are preceded by a separator, and each separator
						// later marks a group boundary for updateMenubar.
						if (g != 0) {
							menu.addSeparator();
						}
						String[] modes = { "" };
						// Uses the same mode scheme as the toolbar. All modes of one group share a
						// single separator-delimited section, so the 2D and 3D lists of a group
						// occupy the same place in the menu.
						String modeStr = prop.getProperty(menuprefix + i + dot	+ g + dot + mode);
						if (modeStr != null)
							modes = modeStr.split(",");
						for (int m = 0; m < modes.length; m++) {
							String modeSuffix = (modes[m] != null && modes[m].length() > 0) ? ("." + modes[m]) : "";
							String submenu = prop.getProperty(menuprefix + i + dot + g + dot + count + modeSuffix);
							if (submenu != null) {
								int submenucount = Integer.parseInt(submenu);
								
								ArrayList<JMenuItem> items = new ArrayList<JMenuItem>();
								for (int j = 0; j < submenucount; j++) {
									String menuAction = prop.getProperty(menuprefix + i + dot + g + dot + j + modeSuffix);		
									Object obj = null;
									// The three built-in names reuse an action already in
									// actionCache, so the menu item and the toolbar button share
									// one action and its state. Any other name is first looked up
									// in actionCache by class name and otherwise instantiated.
									if ("ToolBarOnOff".equalsIgnoreCase(menuAction)) {
										obj = actionCache.get(ToolBarOnOff.class.getName());	
										if (null == obj) {
											obj = new ToolBarOnOff();
										}
									} else if ("DataSelectorOnOff".equalsIgnoreCase(menuAction)) {
										obj = actionCache.get(DataSelectorOnOff.class.getName());	
										if (null == obj) {
											obj = new DataSelectorOnOff();
										}
									} else if("ExitAction".equalsIgnoreCase(menuAction)) {
										obj = actionCache.get(ExitAction.class.getName());
										if (null == obj) {
											obj = new ExitAction();
										}
									}
									else if (actionCache.get(menuAction) != null) {
										obj = actionCache.get(menuAction);
									} else {
										obj = CvUtils.createInstance(menuAction);
									}
									JMenuItem menuItem = null;
					
									if (obj instanceof Action) {
										Action a = (Action)obj;

										menuItem = new JMenuItem(a);								
										dsIcon = a
										.getValue("SmallIcon");
										if (dsIcon instanceof ImageIcon) {
											Icon icon = getScaledIcon((ImageIcon) dsIcon);
											a.putValue(Action.SMALL_ICON, icon);
										}
										
									} else if (obj instanceof AbstractButton) {
										menuItem = new JMenuItem();
										Action a = ((AbstractButton)obj).getAction();
										menuItem.setAction(a);
										dsIcon = a
										.getValue("SmallIcon");

										if (dsIcon instanceof ImageIcon) {
											Icon icon = getScaledIcon((ImageIcon) dsIcon);
											a.putValue("SmallIcon", icon);
										}
									} else if(obj instanceof MediaViewerHelpPage){
										help = (MediaViewerHelpPage) obj;
										help.setLocation(300, 100);
										help.setVisible(false);
										menu.addMouseListener(new MouseAdapter() {
											public void mousePressed(MouseEvent e) {
												help.setVisible(!help.isVisible());
											}
										});                                      
									}

									// 3D items stay out of the menu at first. 2D and 3D items are
									// also kept per group for updateMenubar, while mode-less items
									// are only added to the menu.
									if (menuItem != null) {
										if (!"3D".equalsIgnoreCase(modes[m])) {
											menu.add(menuItem);
										} 										
										if ("3D".equalsIgnoreCase(modes[m])
												|| "2D".equalsIgnoreCase(modes[m])) {
											items.add(menuItem);
										}
									} 
									if (obj instanceof PlasmaControl)
						        	{
						        		PlasmaControl plasmatrl = (PlasmaControl)obj;
						        		plasmatrl.setCapable(cap);
						        	}
								}
								// The group list key joins the menu and group indexes as text; for
								// example, menu 1, group 2 gives "12".
								if (items.size() > 0) {
									if ("3D".equalsIgnoreCase(modes[m])) {
										menubarGroups3d.put("" + i + g, items);
									} else {
										menubarGroups2d.put("" + i + g, items);
									}
								}
							}
						}
					}
				}
			}
		}

		// Tags are stripped from the resource text because the lazy pattern removes each <...>
		// run; for example, "<b>Text</b>" becomes "Text".
		String str = resource.getString("NOT_FOR_CLINICAL_USE");
		// Glue on both sides centres the label between the menus and the progress panel.
		menuBar.add(Box.createHorizontalGlue());
		str = str.replaceAll("\\<.*?>", "");
	
		notForClinicaluse = new JLabel(str);
		notForClinicaluse.setFont(notForClinicaluse.getFont().deriveFont(16f));
		notForClinicaluse.setForeground(Color.red);
		notForClinicaluse.setName("notForClinicaluseLabel");
		menuBar.add(notForClinicaluse);
		menuBar.add(Box.createHorizontalGlue());
		// The progress component sits in a fixed 300x25 panel at the right end and starts hidden.
		JPanel panel = new JPanel(new GridLayout(1, 1));
	    panel.add(progressBar);
	    panel.setMinimumSize(new Dimension(300, 25));
	    panel.setMaximumSize(new Dimension(300, 25));
	    progressBar.setVisible(false);        
		menuBar.add(panel);
		return menuBar;
	}


	/*****************************************************************************************************
	 * Toggles the toolbar on/off
	 */
	private class ToolBarOnOff extends BaseAction {

		/**
		 * True while the toolbar is shown. Each action flips it and swaps the item's label between
		 * hide and show.
		 */
		boolean state = true;

		public void actionPerformed(ActionEvent e) {
			state = !state;
			toolbar.setVisible(state);
			if (state) {
				this.putValue(Action.NAME, MVAppConstants.I18N.HIDE_TOOLBAR);
			} else {
				this.putValue(Action.NAME, MVAppConstants.I18N.SHOW_TOOLBAR);
			}
		}

		@Override
		protected String getName() {
			return "HIDE_TOOLBAR";
		}
	}

	/*****************************************************************************************************
	 * Toggles the Data Selector (series thumbnails) on/off
	 */
	public class DataSelectorOnOff extends BaseAction {

		/**
		 * Holds the user's own choice, kept apart from cine: starting cine hides the selector
		 * without changing this flag, and stopping cine restores it.
		 */
		boolean selection = true;

		@Override
		public void setCapable(Capable cap) {
			super.setCapable(cap);
			cap.addPropertyChangeListener("Cine", new PropertyChangeListener() {

				public void propertyChange(PropertyChangeEvent evt) {
					// The new value is cast to Boolean before its state is read.
					Boolean obj = (Boolean) evt.getNewValue();
					boolean cineStatus = obj.booleanValue();
					if (cineStatus) {
						// set cine @ true, set visible data selector to false
						setVisible(false);
					} else {
						// set cine @ false, retrieve the previous state from data selector
						// e.g data selector was hidden and entered cine so hide it, but exited cine so show it
						setVisible( selection);
					}
				}
			});
		}

		public void actionPerformed(ActionEvent e) {
			selection = !selection;			
			setVisible(selection);		
		}

		private void setVisible(boolean state) {
			ds.setVisible(state);
		}

		@Override
		protected String getName() {
			return "DATA_SELECTOR";
		}
	}

	/*****************************************************************************************************
	 * Exit the app
	 */
	private class ExitAction extends BaseAction {
		public void actionPerformed(ActionEvent e) {
			// Ends the JVM at once with status 0.
			System.exit(0);
		}

		@Override
		protected String getName() {
			return "XP_CLOSE_APP";
		}
	}
	
	/**
	 * Enables the six J3DViewResetAction inner-class buttons when the current view type's actor is
	 * oblique-controllable, and disables them otherwise. With no view type capability or actor
	 * nothing changes. All six must be configured, since each is looked up by a fixed class name.
	 */
	public void updateAPSIRL()
	{
		ViewTypeCapable vcap = (ViewTypeCapable) cap.getCapable(ViewTypeCapable.class.getName());
		ViewTypeCapable.ViewTypeActor viewTypeActor =  null;
		if (vcap != null) {
			viewTypeActor = vcap.getViewType(vcap.getViewType());
		}
		if (null != viewTypeActor) {
			boolean enable = viewTypeActor.isObliqueControllable();
			allComponentMap.get("com.ge.med.cse.cvf.j3d.action.J3DViewResetAction$A").setEnabled(enable);
			allComponentMap.get("com.ge.med.cse.cvf.j3d.action.J3DViewResetAction$P").setEnabled(enable);
			allComponentMap.get("com.ge.med.cse.cvf.j3d.action.J3DViewResetAction$S").setEnabled(enable);
			allComponentMap.get("com.ge.med.cse.cvf.j3d.action.J3DViewResetAction$I").setEnabled(enable);
			allComponentMap.get("com.ge.med.cse.cvf.j3d.action.J3DViewResetAction$R").setEnabled(enable);
			allComponentMap.get("com.ge.med.cse.cvf.j3d.action.J3DViewResetAction$L").setEnabled(enable);
			toolbar.revalidate();
			toolbar.repaint();
		}
	}
	
	public void set3DControlPanel() {
		// Each 2D group present in the root toolbar is replaced at the same index by the 3D
		// toolbar of that group, so each 2D group needs a 3D counterpart. Groups not found, as on
		// a second call, are skipped.
		Iterator<Integer> it = toolbarGroups2d.keySet().iterator();

		// Remove 2D specific toolbar
		while(it.hasNext()) {
			int group = it.next();
			int index = toolbar.getComponentIndex(toolbarGroups2d.get(group));
			if (index < 0) {
				continue;
			}
			
			toolbar.remove(index);
			
			// Add 3D specific toolbar
			toolbar.add(toolbarGroups3d.get(group), index);
			
		}
		toolbar.revalidate();
		toolbar.repaint();
		
		// The menus then switch to their 3D groups, and the 2D-only controls, the display mode
		// drop-down among them, are hidden.
		layoubox.setVisible(false);
		updateMenubar("3D");
		allComponentMap.get(RowColFormatButton.class.getName()).setEnabled(false);
		allComponentMap.get(RowColFormatButton.class.getName()).setVisible(false);
		allComponentMap.get(XpCalibrationAction.class.getName()).setEnabled(false);
		allComponentMap.get(XpCalibrationAction.class.getName()).setVisible(false);	
		allComponentMap.get(XpCinePlayPauseAction.class.getName()).setEnabled(false);
		allComponentMap.get(XpCinePlayPauseAction.class.getName()).setVisible(false);
		allComponentMap.get(DisplayModeDropDown.class.getName()).setEnabled(false);	
		allComponentMap.get(DisplayModeDropDown.class.getName()).setVisible(false);	
	}
	
	public void set2DControlPanel() {
		// Mirrors set3DControlPanel: 3D toolbars found in the root toolbar are replaced in place
		// by the 2D toolbar of the same group, and row/column format is shown again.
		Iterator<Integer> it = toolbarGroups3d.keySet().iterator();
						
		// Remove 3D specific toolbar
		while(it.hasNext()) {
			int group = it.next();
			int index = toolbar.getComponentIndex(toolbarGroups3d.get(group));
			if (index < 0) {
				continue;
			}
			
			toolbar.remove(index);
			
			// Add 2D specific toolbar
			toolbar.add(toolbarGroups2d.get(group), index);
			
		}
		toolbar.revalidate();
		toolbar.repaint();
		
		layoubox.setVisible(false);
		updateMenubar("2D");
		allComponentMap.get(RowColFormatButton.class.getName()).setEnabled(true);		
		allComponentMap.get(RowColFormatButton.class.getName()).setVisible(true);				
	}
	
	/**
	 * Builds a fresh mouse-mode toolbar for the current first port and swaps it in place for each
	 * old one found directly inside a mode-less group toolbar. The mouseModes field points to the
	 * new toolbar even if no slot is found, and groups in the 2D and 3D maps are not searched.
	 */
	private void addMouseControlsToToolBar() {
		mouseModes = getMouseControlsToolBar();
		
    	Iterator<Integer> it = toolbarGroups.keySet().iterator();
    	while(it.hasNext()) {
    		int group = it.next();
    		JToolBar tbar = toolbarGroups.get(group);
    		Component[] allSubComp = tbar.getComponents();
    		for (Component c : allSubComp) {    			
    			if (c instanceof JToolBar) {    				
    				if ("MouseControllerModes".equalsIgnoreCase(c.getName()))
    				{   
    					int index = tbar.getComponentIndex(c);
    					tbar.remove(index);
    					tbar.add(mouseModes, index);
    					tbar.revalidate();
    					tbar.repaint(); 
    				}   				
    			} 
    		}
    	}
    	toolbar.revalidate();
		toolbar.repaint();    	
	}
	
	/**
	 * Acts only when the selected port is a T3DViewport, and also treats that port as a
	 * J3DViewport to read its view type.
	 */
	private void update3DMouseController() {
	      JPopupMenu popmenu = null;
	      if (cap.getSelectedPort() instanceof T3DViewport) {
	          CvMouseController cvMC = (CvMouseController) ((T3DViewport) cap.getSelectedPort()).getMouseController();
	          try {
	                  // Reads the "popUpMenu" field of CvMouseController by reflection; if that
	                  // field is renamed or moved the lookup throws, the stack trace is printed and
	                  // popmenu stays null, so only the toolbar Rotate button is updated.
	                  Field fd = CvMouseController.class.getDeclaredField("popUpMenu");
	                  fd.setAccessible(true);
	                  popmenu = (JPopupMenu) fd.get(cvMC);
	          } catch (Exception e) {
	                  e.printStackTrace();
	          }

	          // Rotate is enabled only for the oblique and 3D view types
	          boolean enable = ((J3DViewport) cap.getSelectedPort()).getViewType() != null &&
	                  (((J3DViewport) cap.getSelectedPort()).getViewType().equalsIgnoreCase("OBLIQUE") ||
	                  ((J3DViewport) cap.getSelectedPort()).getViewType().equalsIgnoreCase("3D"));

	          // Rotate entries in the popup are recognised by matching their action command,
	          // ignoring case, against the localized MouseButtonController.ROTATE text.
	          if (popmenu != null) {
	                  Component[] mc = popmenu.getComponents();
	                  for (Component mcomp : mc) {
	                          if (mcomp instanceof JRadioButtonMenuItem &&
	                                          resource.getString("MouseButtonController.ROTATE").equalsIgnoreCase(((JRadioButtonMenuItem) mcomp).getActionCommand())) {
	                                  mcomp.setEnabled(enable);
	                          }
	                  }
	                  popmenu.revalidate();
	                  popmenu.repaint();
	          }

	          // mouseModes must already exist, built either with the toolbar or by
	          // addMouseControlsToToolBar, and only the first matching button is changed.
	          Component[] comps = mouseModes.getComponents();
	          for (Component c : comps) {
	                  if (c instanceof JButton &&
	                                  resource.getString("MouseButtonController.ROTATE").equalsIgnoreCase(((JButton) c).getActionCommand())) {
	                          c.setEnabled(enable);
	                          break;
	                  }
	          }
	          // The oblique-control state of the view type also decides the view reset buttons.
	          updateAPSIRL();
	  }
	}

	/**
	 * Perform the specific action when the screen layout dropdown item are selected
	 */
	public void actionPerformed(ActionEvent e) {
		// The combo index selects from MVAppConstants.SCREEN_LAYOUTS, so the combo items must keep
		// the same order as that array and an item must be selected. Listeners of this component
		// receive the layout as the new value.
		firePropertyChange(LAYOUTCHANGE, "", MVAppConstants.SCREEN_LAYOUTS[layoubox.getSelectedIndex()]);		
	}
	/**
	 * Rebuilds each menu group by group, counting groups by separators, for which getItem returns
	 * null. A group with a stored list for the given mode has its current items replaced by that
	 * list, and other groups keep theirs.
	 */
	public void updateMenubar(String viewMode) {
		// Top level menu items
		for(int i=0; i<menuBar.getMenuCount(); i++) {
			JMenu menu = menuBar.getMenu(i);
			// getMenu returns null for the glue, the label and the progress panel, and menus
			// without items are left alone.
			if (menu == null || menu.getItemCount() == 0)
				continue;
			ArrayList<JMenuItem> toAdd = new ArrayList<JMenuItem>();
						
			int group = 0;
			boolean remove = false;
			ArrayList<JMenuItem> items = ("3D".equalsIgnoreCase(viewMode)) ? menubarGroups3d.get("" + i + group) 
					: menubarGroups2d.get("" + i + group);
			if (items != null && items.size() > 0) {
				remove = true;
				for (JMenuItem item : items) {
					toAdd.add(item);
				}
			}
			
			// Worked example: menu 0 holds A, B, separator, C2, and group 1 has the 2D list [C2]
			// and the 3D list [C3]. For 3D, group 0 has no list, so A and B stay. The separator
			// moves to group 1, whose list adds C3 and causes C2 to be skipped. The result is A,
			// B, separator, C3.
			for (int m=0; m<menu.getItemCount(); m++) {
				
				if (menu.getItem(m) == null) {
					group++;
					toAdd.add(null);
					remove = false;
					items = ("3D".equalsIgnoreCase(viewMode)) ? menubarGroups3d.get("" + i + group) 
							: menubarGroups2d.get("" + i + group);
					if (items != null && items.size() > 0) {
						remove = true;
						for (JMenuItem item : items) {
							toAdd.add(item);
						}
					}
				} else if (!remove) {
					toAdd.add(menu.getItem(m));
				}
			}
			
			// Items are re-added in order, with each null becoming a separator, so the group
			// structure survives every swap.
			menu.removeAll();
			for (JMenuItem mi : toAdd) {
				if (mi == null)
					menu.addSeparator();
				else
					menu.add(mi);
			}
		}
	}
	
	/**
	 * Annotation level selection drop down
	 */
	@SuppressWarnings("serial")
	public static class ScreenAnnotationDropDown extends JComboBox implements
			PlasmaControl {
		/**
		 * AnnotCapable of the screen; it stays null, and the drop-down stays empty, when the
		 * screen lacks one.
		 */
		private AnnotCapable cap = null;
		private Capable screenCap = null;

		/**
		 * Fills the three levels and wires the listeners only when the screen offers AnnotCapable.
		 */
		public void setCapable(Capable capable) {
			screenCap = capable;
			cap = (AnnotCapable) capable.getCapable(AnnotCapable.class.getName());
			if (cap == null)
				return;
			LookAndFeelUtil.apply_LnF_CSS_onComp(this, "dropdown.css.class");
			addItem(MVAppConstants.I18N.PARTIAL);
			addItem(MVAppConstants.I18N.FULL);
			addItem(MVAppConstants.I18N.NONE);

			setToolTipText(MVAppConstants.I18N.ANNOTATION_LEVEL);
			setPreferredSize(new Dimension(
					ANNOTATION_LEVEL_JCOMBOBOX_WIDTH,
					ANNOTATION_LEVEL_JCOMBOBOX_HEIGHT));
			setMinimumSize(new Dimension(
					ANNOTATION_LEVEL_JCOMBOBOX_WIDTH,
					ANNOTATION_LEVEL_JCOMBOBOX_HEIGHT));
			setMaximumSize(new Dimension(
					ANNOTATION_LEVEL_JCOMBOBOX_WIDTH,
					ANNOTATION_LEVEL_JCOMBOBOX_HEIGHT));

			addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					// Index 0 gives partial, 1 gives all and 2 gives none. Index -1, seen while
					// updateAnnotations clears the selection, is ignored. Swing sends events for
					// both the deselected and the selected item, so the current level is applied
					// on each.
					if (getSelectedIndex() != -1) {

						if (getSelectedIndex() == 0)
							setGroup("partial");
						else if (getSelectedIndex() == 1)
							setGroup("all");
						else
							setGroup("none");

						cap.repaint();
					}
				}
			});

			// start annotations listener
			final ApplicationContext ac = ContextProvider
					.getApplicationContext("MediaViewer");
			ac.getApplication().addPropertyChangeListener(
					new PropertyChangeListener() {
						public void propertyChange(PropertyChangeEvent evt) {

							if ("MODE2D".equals(evt.getPropertyName()) || "MODE3D".equals(evt.getPropertyName())
									|| "ScreenDisplayed".equals(evt.getPropertyName())) {
								// Mode switches, screen display and load completion all make
								// annotations visible and reapply the current level.
								updateAnnotations();
							}
							else if ("data_loading_complete".equals(evt
									.getPropertyName())) {
								updateAnnotations();
							} else if ("data_loading_begin".equals(evt
									.getPropertyName())) {

								// Each load start adds a one-shot listener that updates
								// annotations when the progressive status reaches 1 and then
								// removes itself. Other values, or values that are not Integer,
								// leave it waiting.
								ac.getApplication().addPropertyChangeListener(
										"progressive_data_loading_status",
										new PropertyChangeListener() {
											public void propertyChange(
													PropertyChangeEvent evt) {
												if (evt.getNewValue() instanceof Integer) {
													int units = ((Integer) evt
															.getNewValue())
															.intValue();
													if (units == 1) {
														updateAnnotations();
														ac
																.getApplication()
																.removePropertyChangeListener(
																		"progressive_data_loading_status",
																		this);
													}
												}
											}
										});
							}
						}
					});
		}

		/**
		 * Clears and restores the selection so the item listener reapplies the current level after
		 * annotations are made visible. For example, with Full selected the index goes to -1,
		 * which is ignored, and back to 1, which calls setGroup("all"). If nothing was selected,
		 * nothing is reapplied.
		 */
		private void updateAnnotations() {
			int selectedIndex = getSelectedIndex();
			setSelectedIndex(-1);
			if (screenCap instanceof BaseScreen)
				((BaseScreen) screenCap).setAnnotationVisible(true);
			else
				cap.setAnnotationVisible(true);
			setSelectedIndex(selectedIndex);
		}

		/** The level goes to every port the screen shows now (the port of setCapable may be gone). */
		private void setGroup(String group) {
			if (screenCap instanceof BaseScreen)
				((BaseScreen) screenCap).setAnnotationGroup(group, true);
			else
				cap.setAnnotationGroup(group, true);
		}
	}
	
	
	
	
	/**
	 * 2D display mode selection drop down
	 */
	@SuppressWarnings("serial")
	public static class DisplayModeDropDown extends JComboBox implements
			PlasmaControl {
		private DisplayModeCapable dispCap;

		public void setCapable(Capable capable) {
			// Without DisplayModeCapable the drop-down stays empty and unwired.
			dispCap = (DisplayModeCapable) capable.getCapable(DisplayModeCapable.class.getName());
			if (dispCap == null)
				return;
			try {
				// The three display mode actions are created by class name. If one cannot be
				// created, the error is printed, and that item, the items after it and the
				// renderer are not added.
				BaseAction fitToViewportDispModeAction = (BaseAction) Class.forName("com.ge.med.cse.cvf.action.XpFitToViewportDisplayAction").newInstance();
				BaseAction trueSizeDispModeAction = (BaseAction) Class.forName("com.ge.med.cse.cvf.action.XpTrueSizeDisplayAction").newInstance();
				BaseAction actualPixelDispModeAction = (BaseAction) Class.forName("com.ge.med.cse.cvf.action.XpActualPixelDisplayAction").newInstance();
				
				addItem(fitToViewportDispModeAction);
				addItem(trueSizeDispModeAction);
				addItem(actualPixelDispModeAction);
				
				setRenderer(new DispModeCellRenderer());
				updateUI();	
				LookAndFeelUtil.apply_LnF_CSS_onComp(this, "dropdown.css.class");
			} catch (InstantiationException e2) {
				e2.printStackTrace();
			} catch (IllegalAccessException e2) {
				e2.printStackTrace();
			} catch (ClassNotFoundException e2) {
				e2.printStackTrace();
			}
			
			// tool tip and size of the display mode combo-box
			setToolTipText(MVAppConstants.I18N.SELECT_DISPLAY_MODE);
			setPreferredSize(new Dimension(
					DISPLAY_MODE_JCOMBOBOX_WIDTH,
					DISPLAY_MODE_JCOMBOBOX_HEIGHT));
			setMinimumSize(new Dimension(
					DISPLAY_MODE_JCOMBOBOX_WIDTH,
					DISPLAY_MODE_JCOMBOBOX_HEIGHT));
			setMaximumSize(new Dimension(
					DISPLAY_MODE_JCOMBOBOX_WIDTH,
					DISPLAY_MODE_JCOMBOBOX_HEIGHT));
						
			// Choosing an item gives that action the capable passed to setCapable and runs it with
			// the combo's event.
			addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					BaseAction action = (BaseAction)getModel().getSelectedItem();
					action.setCapable(capable);
					action.actionPerformed(e);
				}
			});
				}
		
		/**
		 * One label instance renders every cell. It shows an action's NAME or a plain string, and
		 * any other value keeps the text from the previous cell.
		 */
		public static class DispModeCellRenderer extends JLabel implements ListCellRenderer {
			BaseAction action;
			public DispModeCellRenderer() {
				super();
				setOpaque(true);
				setHorizontalAlignment(LEFT);
			}
			
			public Component getListCellRendererComponent(JList list, Object value, int index,
					boolean isSelected, boolean cellHasFocus) {
				if (isSelected) {
					setBackground(list.getSelectionBackground());
					setForeground(list.getSelectionForeground());
				}
				else {
					setBackground(list.getBackground());
					setForeground(list.getForeground());
				}
				if(value instanceof BaseAction) {
					action = (BaseAction)value;
					setText((String)action.getValue(Action.NAME));
				}
				if (value instanceof String)
					setText((String) value);

				return this;
			}			
		}
		
	}
	
}
