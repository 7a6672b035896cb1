/*
 * Builds and runs a Swing image viewer. The static block sets system and viewer properties before
 * anything else runs, the constructor assembles the screen, control panel and dataset loaders, and
 * main shows the frame. When the data selector reports a new selection, setDefaultLoadMode picks
 * 2D or 3D from each object's modality and the properties, and switchAppMode either reshows
 * screens for a selection already loaded in both modes or calls resetAndLoad. The image loader
 * reports back through the delegating TaskMonitor built in the constructor, which links and
 * unlinks the zoom, window, frame, pan and cursor directors around each load and records the last
 * 2D and 3D selections. Work on ports goes to the event thread through swingSafe, while volume
 * reloads and port cleanup run on a single-thread executor, so they run in submission order.
 */
package com.ge.med.cse.apps.cdviewer;

import com.ge.med.cse.apps.cdviewer.datasetloader.MVCachedVolumeLoader;
import com.ge.med.cse.apps.cdviewer.datasetloader.MVImageLoader;
import com.ge.med.cse.apps.cdviewer.lnf.LookAndFeelUtil;
import com.ge.med.cse.apps.cdviewer.ui.ControlPanel;
import com.ge.med.cse.apps.cdviewer.ui.FilmControlArea;
import com.ge.med.cse.cvf.appframework.Application;
import com.ge.med.cse.cvf.appframework.ApplicationContext;
import com.ge.med.cse.cvf.appframework.ContextProvider;
import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.base.BaseScreen;
import com.ge.med.cse.cvf.base.CvImageLoader;
import com.ge.med.cse.cvf.base.CvSeriesDisplayer;
import com.ge.med.cse.cvf.base.LinkedCursorDirector;
import com.ge.med.cse.cvf.base.XpFrameLinkDirector;
import com.ge.med.cse.cvf.base.XpZoomLinkDirector;
import com.ge.med.cse.cvf.dataloader.Dataset;
import com.ge.med.cse.cvf.dataloader.DatasetLoaderUtils;
import com.ge.med.cse.cvf.dataloader.DefaultVolumeDataSetValidator;
import com.ge.med.cse.cvf.dataloader.adv.XpImageDataSetValidator;
import com.ge.med.cse.cvf.dataloader.adv.XpReplaceImageLoader;
import com.ge.med.cse.cvf.dataloader.basic.DynamicVolumeDatasetLayeredLoader;
import com.ge.med.cse.cvf.dataloader.basic.DynamicVolumeDatasetLoader;
import com.ge.med.cse.cvf.dataloader.basic.DynamicVolumeDatasetModel;
import com.ge.med.cse.cvf.dataloader.basic.ImageDatasetModel;
import com.ge.med.cse.cvf.idc.MultiSelectionCapable;
import com.ge.med.cse.cvf.idc.ViewTypeCapable;
import com.ge.med.cse.cvf.idc.XpLinkPortCapable;
import com.ge.med.cse.cvf.j3d.J3DLinkedCursorDirector;
import com.ge.med.cse.cvf.j3d.J3DPANLinkedDirector;
import com.ge.med.cse.cvf.j3d.J3DViewport;
import com.ge.med.cse.cvf.j3d.J3DWindowingLinkedDirector;
import com.ge.med.cse.cvf.j3d.J3DZoomLinkedDirector;
import com.ge.med.cse.cvf.j3d.cpanels.J3DThkPagingPopPanel;
import com.ge.med.cse.cvf.j3d.ui.J3DThickScrollBar;
import com.ge.med.cse.cvf.j3d.utils.J3DGeomUtils;
import com.ge.med.cse.cvf.screenbuilder.ScreenLoader;
import com.ge.med.cse.cvf.screenbuilder.helper.ActiveAnnotationHelper;
import com.ge.med.cse.cvf.sr.SR2HTMLReportGenerator;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.cse.cvf.util.DicomUtils;
import com.ge.med.idc.Capable;
import com.ge.med.idc.RowColCapable;
import com.ge.med.idc.TaskMonitor;
import com.ge.med.terra.jami.XpPropertiesManager;
import com.ge.med.terra.jami.XpViewport;
import com.ge.med.terra.jami.XpViewportDirector;
import com.ge.med.terra.jami.j3d.CubeTrackball;
import com.ge.med.terra.jami.j3d.T3DComponent;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.xpv.base.PlasmaControl;
import com.ge.med.terra.xpv.base.XPscreenLayout;
import com.ge.med.terra.xpv.onport.XPopPanel;
import com.ge.med.terra.xpv.ui.FadeAwayOverLay;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class CDViewerAppMain extends Application {
	/**
	 * The static block prints this to standard error when the annotation style class resolves, and
	 * prints JAR_NOT_LOADED_MESSAGE when Class.forName throws.
	 */
	public static final String JAR_LOADED_MESSAGE = "Loading annotations from the pluging jar and using "
			+ "\"com.ge.med.StdAnno.DXApStyle\" ";
	public static final String JAR_NOT_LOADED_MESSAGE = "Failed loading annotations from the pluging, hence"
			+ " using the default \"com.ge.med.cse.apps.cdviewer.DXDisplayApStyle\"";

	// property changes
	public static final String DATA_LOADING_BEGIN = "data_loading_begin";
	/**
	 * taskDone fires this with the task name as the new value after a load finishes;
	 * DATA_LOADING_BEGIN is fired the same way at the end of taskBegin.
	 */
	public static final String DATA_LOADING_COMPLETE = "data_loading_complete";
	/**
	 * Fired when progress reports zero units, with 0 as the old value and the total work count
	 * from the last taskBegin as the new value.
	 */
	public static final String PROGRESSIVE_DATA_LOADING_BEGIN = "progressive_data_loading_begin";
	/**
	 * Fired for every progress report above zero units and carries the unit count; a zero-unit
	 * report fires the begin event instead.
	 */
	public static final String PROGRESSIVE_DATA_LOADING_STATUS = "progressive_data_loading_status";
	/**
	 * enable3DMode fires this with the old and new enabled flags; Toggle3DAction listens to it to
	 * enable or disable itself.
	 */
	public static final String ENABLE_3D_MODE = "enable_3d_mode";

	/**
	 * Static so the static nested ScreenViewTypeHelper can reach it without an instance; init
	 * assigns it, so it is null until the constructor has run.
	 */
	private static BaseScreen screen = null;
	/**
	 * Application context registered in initAppFrameWork; it holds the ScreenLoader that every
	 * screen switch in this class goes through.
	 */
	private MVApplicationContext app_ = null;

	/**
	 * Current display mode. switchAppMode is the only writer, and the Cine listener, updateScreen
	 * and the add3DDirector calls read it.
	 */
	private boolean is3DMode = true;
	/**
	 * Whether 3D may be chosen at all; enable3DMode sets it from the selection's toggle status,
	 * and it is cleared when a load fails.
	 */
	private boolean is3DModeEnabled = true;
	/**
	 * Current selection from the data selector; the loading paths treat length 1 as a single
	 * series and length 2 as a fusion or compare pair.
	 */
	private DMObject[] objRef = null;

	private ResourceBundle bundle = null;
	private ControlPanel controlPane = new ControlPanel();
	private FilmControlArea filmArea = null;
	private static MVImageLoader imageLoader = new MVImageLoader();
	private ActiveAnnotationHelper helper = new ActiveAnnotationHelper();

	/**
	 * Selections of the last finished 3D and 2D loads, set in taskDone by task name; they are
	 * compared with objRef by reference, so only the same array instance counts as already loaded.
	 */
	private static DMObject[] lastDmo3D = null;
	private static DMObject[] lastDmo2D = null;

	/** Used for linked cursor in 3d screens */
	private static J3DLinkedCursorDirector linkedDirector = new J3DLinkedCursorDirector();
	/** Used for linking the Zoom, for 2d and fused screen */
	private XpZoomLinkDirector zoomDirector = new XpZoomLinkDirector();
	/** Used for linking the winlevel, for 2d and fused screen */
	private MvWinLinkDirector winDirector = new MvWinLinkDirector();
	/** Used for linking the Frame, for 2d and fused screen */
	private XpFrameLinkDirector frameLinkDirector = new XpFrameLinkDirector();

	/**
	 * Loader and model for layered volumes, registered under the DATASET_3D_FUSION key in
	 * initAppFrameWork; cleanAll3DPorts clears the model's volumes.
	 */
	private DynamicVolumeDatasetLayeredLoader layeredLoader = new DynamicVolumeDatasetLayeredLoader();
	private DynamicVolumeDatasetModel layeredModel = new DynamicVolumeDatasetModel();
	/**
	 * Set in init; the layout listener, taskDone and resetAndLoad use it to give each port its
	 * configured view type.
	 */
	private static ScreenViewTypeHelper viewtypeHelper = null;
	/**
	 * Links cursors across 2D ports; it is connected for the 2D fusion screen and disconnected
	 * while cine runs there or when the compare screen is chosen.
	 */
	private LinkedCursorDirector linkedcursorDirector2d = new LinkedCursorDirector();

	/**
	 * Single-volume model registered under the DATASET_3D_SINGLE key; cahcedLoader fills
	 * per-screen ports when the layout changes or a fusion load finishes.
	 */
	private DynamicVolumeDatasetModel dvoldatasetmodel = new DynamicVolumeDatasetModel();
	private MVCachedVolumeLoader cahcedLoader = new MVCachedVolumeLoader();
	/**
	 * One worker thread, created at the end of the static block, so submitted layout reloads and
	 * port cleanups run one at a time in submission order.
	 */
	private static ExecutorService service;
	static {
		// Runs once when the class loads, before main and the constructor, so every property set
		// below is in place when the screen, panels and loaders read it; inStream is closed in the
		// finally block whatever happens.
		InputStream inStream = null;
		try {
			System.setProperty("APP_IDENTIFIER", "MediaViewer");
			System.setProperty("NO_LOCK", "true");
			System.setProperty("tap.dm.system.install", "false");
			System.setProperty("cuiPanel.resources", "com.ge.med.cse.apps.cdviewer.MvResource");
			CvPropertiesManager.setProperty("DMSystem", "MV#" + MVDMSystem.class.getName());
			// Output redirection is skipped whenever the STOP_REDIRECT system property is present,
			// whatever its value.
			if (System.getProperty("STOP_REDIRECT") == null) {
				RedirectedStream.initRedirect();
			}
			// Looks up the properties resource next to this class in its package; a missing
			// resource is skipped without a message.
			String propToLoad = "MediaViewer" + ".properties";
			inStream = CDViewerAppMain.class.getResourceAsStream(propToLoad);
			if (inStream != null) {
				CvPropertiesManager.loadPropertyValues(inStream);
			}
			MVUtils.verifyLocale();
			// The config file under the working directory is read after the bundled resource; a
			// read failure is printed and startup goes on.
			String configFilePath = System.getProperty("user.dir") + File.separator + "CONFIG" + File.separator
					+ "MViewer.cfg";
			File configFile = new File(configFilePath);
			if (configFile.exists()) {
				// load the file
				try {
					FileInputStream fis = new FileInputStream(configFile);
					CvPropertiesManager.loadPropertyValues(fis);
					fis.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			// setup SRConfig.xml for SR rendering [setup SR temp directory with
			// REPOSITORY_PATH/Config/SRConfig.xml]
			String srConfigFilePath = System.getProperty("REPOSITORY_PATH", System.getProperty("user.dir",
					".")) + File.separator + "Config" + File.separator + "SRConfig.xml";
			System.setProperty("SR_TMP_DIR", RedirectedStream.SR_TMP_DIR);
			File srConfigFile = new File(srConfigFilePath);
			if (srConfigFile.exists())
				System.setProperty("SR_CONFIG_FILE", srConfigFilePath);

			System.setProperty("APP_IDENTIFIER", "MediaViewer");

			// Chinese and Korean locales get the SimSun font, and Japanese gets the Dialog font,
			// both for the bold sans-serif property here and for the no-image message font below;
			// other languages keep the defaults.
			String language = System.getProperty("user.language");
			if (language.equalsIgnoreCase("ch") || language.equalsIgnoreCase("zh")
					|| language.equalsIgnoreCase("ko")) {
				System.setProperty("ptk.sansserifBold", "SimSun");
			}
			if (language.equalsIgnoreCase("ja")) {
				System.setProperty("ptk.sansserifBold", "Dialog");
			}
			System.setProperty("loghandler", "null");

			// Installed for every thread that has no handler of its own.
			Thread.setDefaultUncaughtExceptionHandler(new ThreadExceptionHandler());
			LookAndFeelUtil.setupLAF();
			System.err.println("MediaViewer application started");
			try {
				// Only tests whether the plug-in annotation class is on the class path; if it is,
				// the DX and XR style keys point to it, otherwise the defaults stay and the
				// fallback message is printed.
				Class.forName("com.ge.med.StdAnno.DXApStyle");
				CvPropertiesManager.setProperty("cvf.annotation.apstyle.dx.DX.apstyleclass",
						"com.ge.med.StdAnno.DXApStyle");
				CvPropertiesManager.setProperty("cvf.annotation.apstyle.dx.XR.apstyleclass",
						"com.ge.med.StdAnno.DXApStyle");
				System.err.println(JAR_LOADED_MESSAGE);
			} catch (Exception e) {
				// jar was not loaded , hence not chanfging
				System.err.println(JAR_NOT_LOADED_MESSAGE);
			}
			// initialize japnode
			XpPropertiesManager.setProperty("jami.render", "com.ge.med.terra.jami.render.XpPZWRenderer");
			XpPropertiesManager.setProperty("jami.maximagelayer.renderers", "10");
			// The text shown in empty viewports comes from the bundle key LOADING_MESSAGE.
			XpPropertiesManager.setProperty("jami.noimage.message", CvUtils.getResourceBundle().getString(
					"LOADING_MESSAGE"));

			if (language.equalsIgnoreCase("ch") || language.equalsIgnoreCase("zh")
					|| language.equalsIgnoreCase("ko")) {
				XpPropertiesManager.setProperty("jami.noimage.fontname", "SimSun");
			}
			if (language.equalsIgnoreCase("ja")) {
				XpPropertiesManager.setProperty("jami.noimage.fontname", "Dialog");
			}
			// Hands the viewer properties to the on-port panels; disableFusionSlider hands them
			// over again before firing each panel.
			XPopPanel.setProperties(CvPropertiesManager.getProperties());
			XpPropertiesManager.setProperty("jami.pixeladdressing", "center");
		} catch (Exception e) {
			// A failure here is printed and the remaining steps of the try block are skipped, but
			// the executor below is still created.
			e.printStackTrace();
		} finally {
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		service = Executors.newFixedThreadPool(1);
	}

	/**
	 * Reacts to the control panel's LayoutChange event. It shows the chosen screen on the calling
	 * thread, then on the worker thread reloads cached volumes into its ports and relinks them.
	 */
	private class ScreenChangeListern implements PropertyChangeListener {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			// The 3D cursor links are dropped before the screen changes, so no port of the old
			// layout stays linked.
			linkedDirector.disconnectAllViewports();
			// The screen name is the event value with every space removed, e.g. "Default Fused"
			// becomes "DefaultFused".
			final String screenName = evt.getNewValue().toString().replaceAll(" ", "");
			try {
				app_.getScreenloader().showScreen(screenName);
			} catch (Exception e) {
				e.printStackTrace();
			}
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					// Casts ports 0 to 3 to J3DViewport, so the new layout must have at least four
					// 3D ports.
					cahcedLoader.loadVolumes(screenName, new J3DViewport[] {
							(J3DViewport) screen.getPort(0), (J3DViewport) screen.getPort(1),
							(J3DViewport) screen.getPort(2), (J3DViewport) screen.getPort(3) });
					// Pan, window and zoom links are removed while volumes and view types change,
					// then restored further down to match the current mode.
					add3DDirector(false);
					// Forced change with loading marked complete: every view-type port gets the
					// type configured for this screen, 3D included.
					viewtypeHelper.configScren(screenName, true, true);
					for (int i = 0; i < screen.getNumPorts(); i++) {
						XpViewport vp = (XpViewport) screen.getPort(i);
						final int toSet = i;
						try {
							// Each port gets the annotation configuration keyed by j3dvp plus its
							// index, e.g. j3dvp2 for port 2; a failure on one port is printed and
							// the loop continues.
							helper.config(vp, "j3dvp" + toSet, CvPropertiesManager.getProperties());
							linkedDirector.connectViewport(vp);
							vp.refreshContents();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					disableFusionSlider();
					add3DDirector(is3DMode);
					screen.selectAll();
					// Equalizes the view heights per view type after relinking.
					sync3DportDFOV();
				}
			};
			// Runs on the single worker, so a second layout change waits until this reload has
			// ended.
			service.submit(runnable);
		}
	}

	/**
	 * Gives every 3D port the largest view height among the ports of its view type, so linked zoom
	 * starts from equal fields of view. The zoom links are dropped while heights change and all
	 * ports are reconnected afterwards. The work runs at once on the event thread, or is queued
	 * there from any other thread. For example, two AXIAL ports at 300 and 350 both end at 350,
	 * while a single CORONAL port at 200 keeps 200.
	 */
	private void sync3DportDFOV() {
		Runnable r = new Runnable() {
			public void run() {
				JComponent[] allPort = screen.getPorts();
				int size = allPort.length;
				HashMap<String, Double> maxdfovmap = new HashMap<String, Double>();
				// Seeding the four standard view types with zero lets the first port of each type
				// set its maximum; any other type is added when it is first seen.
				maxdfovmap.put("AXIAL", Double.valueOf(0));
				maxdfovmap.put("CORONAL", Double.valueOf(0));
				maxdfovmap.put("SAGITTAL", Double.valueOf(0));
				maxdfovmap.put("OBLIQUE", Double.valueOf(0));

				zoomLinkDirector.disconnectAllViewports();

				for (int i = 0; i < size; i++) {
					if (allPort[i] instanceof J3DViewport) {
						J3DViewport port = (J3DViewport) allPort[i];
						if (maxdfovmap.get(port.getViewType()) == null)
							maxdfovmap.put(port.getViewType(), port.getViewHeight());
						else if ((maxdfovmap.get(port.getViewType())).doubleValue() < port.getViewHeight()) {
							maxdfovmap.put(port.getViewType(), port.getViewHeight());
						}
					}

				}

				for (int i = 0; i < size; i++) {
					if (allPort[i] instanceof J3DViewport) {
						J3DViewport port = (J3DViewport) allPort[i];
						// Heights are only raised; the port that already holds the maximum is left
						// unchanged.
						if (port.getViewHeight() < (maxdfovmap.get(port.getViewType())).doubleValue()) {
							port.setViewHeight((maxdfovmap.get(port.getViewType())).doubleValue());
						}
					}

				}
				maxdfovmap.clear();
				// All ports are reconnected only when the first one is an XpViewport; see
				// connectDirector.
				connectDirector(zoomLinkDirector, allPort);
			}
		};
		swingSafe(r, false);
	}

	/**
	 * The order of calls matters. init creates the static screen and the contexts, jbInit
	 * registers listeners on that screen, and only then is the screen placed into the main panel.
	 * The delegating TaskMonitor is handed to the image loader last.
	 */
	public CDViewerAppMain() {
		init();
		jbInit();
		System.out.println(CvUtils.getDMSystem().getSystemName());
		mainPanel.setLayout(new BorderLayout());
		mainPanel.add(controlPane.getToolBar(), BorderLayout.NORTH);
		JPanel notForClinicals_Screen = new JPanel(new BorderLayout());

		final JLabel notForClinicals = new JLabel("", SwingConstants.CENTER);
		notForClinicals.setOpaque(false);
		// A red safety label from the bundle sits below the screen, and the data selector is
		// placed to its left.
		notForClinicals.setText(bundle.getString("NOT_FOR_CLINICAL_USE"));
		notForClinicals.setName("NotForClinicalUseSafetyString");
		notForClinicals.setForeground(Color.RED);
		notForClinicals.setBackground(UIManager.getColor("P8"));
		notForClinicals.setLayout(new BorderLayout());

		notForClinicals_Screen.add(screen);
		notForClinicals_Screen.add(notForClinicals, BorderLayout.SOUTH);
		notForClinicals_Screen.add(controlPane.getDataSelector(), BorderLayout.WEST);
		mainPanel.add(notForClinicals_Screen);

		configureKeyBoardAction();
		bindFilmControlArea(controlPane.getMenuBar());
		// Layout choices from the control panel switch screens through ScreenChangeListern.
		controlPane.addPropertyChangeListener("LayoutChange", new ScreenChangeListern());
		// Wraps the control panel's own monitor. Each callback forwards to it and adds linking,
		// screen and mode handling keyed on the task name that the image loader reports.
		TaskMonitor delegatorTaskmonitor = new TaskMonitor() {
			// Total work from the last taskBegin, sent as the new value of the progressive-begin
			// event.
			private int totalUnits = 0;

			public void taskBegin(String taskName, int totalWork) {

				totalUnits = totalWork;
				controlPane.getTaskMonitor().taskBegin(taskName, totalWork);
				ScreenLoader screenloader = app_.getScreenloader();

				// Every 2D task first unlinks zoom, window and frame, so ports of the previous
				// screen do not stay tied. Fusion relinks when progress starts, and compare
				// relinks frames only when both series allow page sync.
				if (taskName.equals("DATA_LOADING_TASK_2D_FUSION_IMAGE")) {
					zoomDirector.disconnectAllViewports();
					winDirector.disconnectAllViewports();
					frameLinkDirector.disconnectAllViewports();
				} else if (taskName.equals("DATA_LOADING_TASK_2D_SINGLE_IMAGE")) {
					// The single-image layout uses rows and columns per modality, e.g. a value of
					// 2,2 shows four images in each port.
					String modality = DicomUtils.getModality(objRef[0]);
					zoomDirector.disconnectAllViewports();
					winDirector.disconnectAllViewports();
					frameLinkDirector.disconnectAllViewports();

					// configure row/col
					JComponent[] ports = screenloader.getVScreen().getPorts();
					int[] rowColValue = getDefaultRowCol(modality);
					for (int i = 0; i < ports.length; i++) {
						setRowCol(ports[i], rowColValue[0], rowColValue[1]);
					}
				} else if (taskName.equals("DATA_LOADING_TASK_2D_CIOMPARE_IMAGE")) {
					zoomDirector.disconnectAllViewports();
					winDirector.disconnectAllViewports();
					frameLinkDirector.disconnectAllViewports();
					// synchronize the frames of both series when supported
					if (MVUtils.isCompareModePageSynchSupported(objRef[0], objRef[1]))
						connectDirector(frameLinkDirector, screenloader.getVScreen().getPorts());

					// configure row/col
					JComponent[] ports = screenloader.getVScreen().getPorts();

					for (int i = 0; i < ports.length; i++) {
						setRowCol(ports[i], 1, 1);
					}

					((CvSeriesDisplayer) ports[1]).setDisplayMode(((CvSeriesDisplayer) ports[0])
							.getDisplayMode());
				}
				// The 3D links are reconnected or removed to match the current mode for every
				// task, 2D tasks included.
				add3DDirector(is3DMode);
				firePropertyChange(DATA_LOADING_BEGIN, null, taskName);
			}

			public void taskDone(String taskName) {
				mainPanel.setCursor(Cursor.getDefaultCursor());
				controlPane.getTaskMonitor().taskDone(taskName);
				// Any task name other than the three 2D ones counts as a 3D load, so its selection
				// becomes lastDmo3D.
				if (!taskName.equalsIgnoreCase("DATA_LOADING_TASK_2D_SINGLE_IMAGE")
						&& !taskName.equalsIgnoreCase("DATA_LOADING_TASK_2D_CIOMPARE_IMAGE")
						&& !taskName.equalsIgnoreCase("DATA_LOADING_TASK_2D_FUSION_IMAGE")) {
					lastDmo3D = objRef;
				} else {
					lastDmo2D = objRef;
				}

				// After a fused volume load, each configured 3D screen whose port array is a
				// J3DViewport array gets its volumes from the cache. The instanceof test checks
				// the array's runtime type, so a screen whose ports sit in a plain JComponent
				// array is skipped.
				if (taskName.equals("DATA_LOADING_TASK_VOLUME_FUSION")) {
					String[] screenNames = CvPropertiesManager.getProperty("screens.3d").split(",");
					ScreenLoader scrnLoader = app_.getScreenloader();
					for (int i = 0; i < screenNames.length; i++) {
						if (scrnLoader.isDisplayNamePresent(screenNames[i])
								&& scrnLoader.getScreen(screenNames[i]).getPorts() instanceof J3DViewport[]) {
							cahcedLoader.loadVolumes(screenNames[i],
									(J3DViewport[]) scrnLoader.getScreen(screenNames[i]).getPorts());

						}
					}

				}

				// Runs on the event thread and waits for it. A two-object selection gets the
				// DefaultFused view types and any other count gets SingleVolume, unforced and
				// marked complete, so entries configured as 3D become 3D now.
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						firePropertyChange(DATA_LOADING_COMPLETE, null, taskName);

						if (objRef.length == 2) {
							viewtypeHelper.configScren("DefaultFused", true, false);
						} else {
							viewtypeHelper.configScren("SingleVolume", true, false);
						}
					}
				};
				swingSafe(runnable, true);

			}

			public void taskProgress(final String taskName, final int units) {
				ScreenLoader screenloader = app_.getScreenloader();

				// Zero units marks the start of progressive loading, and one unit means the first
				// volume is ready.
				if (units == 0) {
					final JComponent[] ports = screenloader.getVScreen().getPorts();
					Runnable r = new Runnable() {

						@Override
						public void run() {
							disableFusionSlider();
							firePropertyChange(PROGRESSIVE_DATA_LOADING_BEGIN, Integer.valueOf(0),
									Integer.valueOf(totalUnits));
						}
					};

					swingSafe(r, false);
					// For 2D fusion, all four 2D directors link the ports captured above, waiting
					// on the event thread before the progress is forwarded.
					if (taskName.equals("DATA_LOADING_TASK_2D_FUSION_IMAGE")) {
						Runnable runnable = new Runnable() {
							public void run() {

								connectDirector(zoomDirector, ports);
								connectDirector(winDirector, ports);
								connectDirector(frameLinkDirector, ports);
								connectDirector(linkedcursorDirector2d, ports);

							}
						};
						swingSafe(runnable, true);
					}
				} else if (units == 1) {// first volume is loaded
					// The field-of-view sync runs at the first unit of any task, 2D tasks
					// included.
					sync3DportDFOV();
					mainPanel.setCursor(Cursor.getDefaultCursor());
					if (taskName.equals("DATA_LOADING_TASK_VOLUME_FUSION")
							|| taskName.equalsIgnoreCase("DATA_LOADING_TASK_VOLUME_SINGLE")) {
						/* 3D stuff */
						Runnable runnable = new Runnable() {
							public void run() {

								// The loop stops at the first port that is not a J3DViewport, so
								// the 3D ports must come first on the screen.
								for (int i = 0; i < screen.getNumPorts()
										&& screen.getPort(i) instanceof J3DViewport; i++) {
									linkedDirector.connectViewport((XpViewport) screen.getPort(i));
									try {
										helper.config((XpViewport) screen.getPort(i), "j3dvp" + i,
												CvPropertiesManager.getProperties());
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						};
						swingSafe(runnable, true);

						// Queued after the linking above. In 3D all ports are selected; in 2D the
						// selection is set to -1 and then to port 0.
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								if (isAppMode3D()) {
									screen.selectAll();
								} else {
									screen.setComponentSelection(-1);
									screen.setComponentSelection(0);
								}
								screen.updateSelection();
							}
						});
					}

				}

				if (units > 0)
					firePropertyChange(PROGRESSIVE_DATA_LOADING_STATUS, Integer.valueOf(0),
							Integer.valueOf(units));

				controlPane.getTaskMonitor().taskProgress(taskName, units);

			}

			// Shows a message for the failure reason, then disables 3D and falls back to 2D. An
			// invalid fusion and a data loading exception return early, skip that fallback and are
			// not forwarded to the control panel's monitor.
			public void taskFailed(String taskName, final String reason, Exception e) {
				mainPanel.setCursor(Cursor.getDefaultCursor());
				ScreenLoader screenloader = app_.getScreenloader();

				// An invalid fusion pair is shown side by side on the compare screen instead,
				// queued on the event thread.
				if (reason.equals("INVALID_FUSION_IMAGE")) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							try {
								screenloader.showScreen("Image2DCompare");
								imageLoader.loadImages(objRef, "MODE_2D_COMPARE");
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					return;
				}

				else if (reason.equals("DATA_LOADING_EXCEPTION")) {
					JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(screen), CvUtils
							.getResourceBundle().getString("ERROR_FAILED_TO_LOAD"));
					return;
				} else if (reason.equals("EXCEEEDS_SIZE")) {
					JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(screen), CvUtils
							.getResourceBundle().getString("EXCEEDS_IMAGES_SIZE"));
				} else if ((reason.equals("INVALID_IMAGETYPE"))
						|| (reason.equals("INVALID_FOR_VOLUME"))
						|| (reason.equals("INVALID_MODALITY"))) {
					// no message for these reasons
				} else if (reason.equalsIgnoreCase(J3DGeomUtils.getErrorString(4)
						.trim())) {
					// This reason is matched, ignoring case, against the trimmed error string from
					// J3DGeomUtils and shows its own slice spacing message.
					JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(screen), CvUtils
							.getResourceBundle().getString("SLICE_SPACING_NOT_MATCHING"));
				} else {
					JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(screen), CvUtils
							.getResourceBundle().getString("VOLUME_CAN_NOT_BUILT"));
				}
				// Disabling 3D also disables the toggle action; switchAppMode then reshows or
				// reloads the selection in 2D.
				enable3DMode(false);
				switchAppMode("MODE2D");
				controlPane.getTaskMonitor().taskFailed(taskName, reason, e);
			}
		};
		// From here on, the image loader reports every load through the wrapper above.
		imageLoader.setTaskMoitor(delegatorTaskmonitor);
	}

	/**
	 * used for configuring the same configured in the properties file.
	 */
	private void configureKeyBoardAction() {
		// Reads the count from the KeyBoardAction property, default none. Each entry
		// KeyBoardAction.i holds a component name, an action class, a key stroke and, when the
		// component name is longer than four characters, an input map condition. For example
		// "XPScreen,a.b.MyAction,ctrl D,2" binds ctrl D on the screen under condition 2, which is
		// WHEN_IN_FOCUSED_WINDOW.
		int kbActionCount = Integer.parseInt(CvPropertiesManager.getProperty(
				"KeyBoardAction", "0"));

		for (int i = 0; i < kbActionCount; i++) {

			String[] keyBoardActions = CvPropertiesManager
					.getProperty("KeyBoardAction" + "." + i).split(",");
			String strCompToAdd = keyBoardActions[0];
			Action action = (Action) CvUtils.createInstance(keyBoardActions[1]);
			// The action's NAME value is its key in the action map; an action without a name uses
			// its class name.
			String strActionName = action.getValue(Action.NAME) != null ? action.getValue(Action.NAME)
					.toString() : action.getClass().getName();
			KeyStroke ks = KeyStroke.getKeyStroke(keyBoardActions[2]);
			int inputPolicy = strCompToAdd.length() > 4 ? Integer.parseInt(keyBoardActions[3])
					: JComponent.WHEN_IN_FOCUSED_WINDOW;

			// Only the XPScreen component gets a key binding, but every configured action is still
			// given the screen when it is a PlasmaControl and is bound to the film control area.
			if (strCompToAdd.equalsIgnoreCase("XPScreen")) {

				screen.getInputMap(inputPolicy).put(ks, strActionName);
				screen.getActionMap().put(strActionName, action);

			}

			if (action instanceof PlasmaControl)
				((PlasmaControl) action).setCapable(screen);
			getFilmControlArea().bind(action);
		}

	}

	/** The control area of the film panel, made on first use. */
	private FilmControlArea getFilmControlArea() {
		// Lazy creation needs the screen, so this must not run before init has assigned it.
		if (filmArea == null) {
			filmArea = new FilmControlArea(screen);
		}
		return filmArea;
	}

	/** Gives the film control area to the menu actions that show a control panel (F4). */
	private void bindFilmControlArea(java.awt.Container menus) {
		// Walks the menus recursively. A JMenu's items are read through getMenuComponents, because
		// they sit in its popup menu rather than among its own children, and each button's action
		// is bound.
		for (java.awt.Component c : (menus instanceof javax.swing.JMenu) ? ((javax.swing.JMenu) menus).getMenuComponents()
				: menus.getComponents()) {
			if (c instanceof javax.swing.JMenu) {
				bindFilmControlArea((javax.swing.JMenu) c);
			} else if (c instanceof javax.swing.AbstractButton) {
				getFilmControlArea().bind(((javax.swing.AbstractButton) c).getAction());
			}
		}
	}

	/**
	 * disable the fusion slider based on the number of layers in the port
	 */
	private void disableFusionSlider() {
		// For each port carrying a FadeAwayOverLay client property, thickness paging is turned on
		// for a fused 3D port with at most one volume layer and off for two or more; e.g. a port
		// with 2 layers disables it. On-port XPopPanels are refreshed as well.
		int numport = screen.getNumPorts();

		for (int i = 0; i < numport; i++) {
			JComponent port = screen.getPort(i);
			// Here XPOPPanel is for only single volume, and
			// J3DThkPagingPopPanelx the fused volume.

			FadeAwayOverLay fadeAwayOverLay = (FadeAwayOverLay) port
					.getClientProperty("FadeAwayOverLay");
			if (fadeAwayOverLay != null) {
				if (port instanceof MVFusionJ3DPort) {
					int layer = ((MVFusionJ3DPort) port).getNumVolumeLayers();
					boolean toEnable = true;
					if (layer > 1)
						toEnable = false;
					Component[] onPortComps = fadeAwayOverLay.getOnPortComponents();
					for (Component co : onPortComps) {
						if (co instanceof J3DThkPagingPopPanel) {
							J3DThkPagingPopPanel panel = (J3DThkPagingPopPanel) co;
							panel.setThicknessControlEnabled(toEnable);
						}
					}
				}
				// This branch runs independently of the fused-port branch above.
				if (port instanceof XpViewport) {
					Component[] onPortComps = fadeAwayOverLay.getOnPortComponents();
					for (Component co : onPortComps) {
						if (co instanceof XPopPanel) {
							XPopPanel popPanel = (XPopPanel) co;
							XPopPanel.setProperties(CvPropertiesManager.getProperties());
							(((XPopPanel) co)).fire();
							XPopPanel.setProperties(CvPropertiesManager.getProperties());
							((XPopPanel) co).fire();
							Component[] allComp = popPanel.getComponents();
							for (Component comp : allComp) {
								if (comp instanceof J3DThickScrollBar) {
									J3DThickScrollBar scrollBar = (J3DThickScrollBar) comp;
									// A null background with opacity off lets the image show
									// through the thick scroll bar.
									scrollBar.setBackground(null);
									scrollBar.setOpaque(false);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Creates the BaseScreen, initializes the app framework and configures the
	 * ControlPanel.
	 */
	protected void init() {

		// The bundle is read first; the constructor needs it for the safety label and showViewer
		// for the frame title.
		bundle = CvUtils.getResourceBundle();

		// Starts as a 1x1 layout holding one CvSeriesDisplayer at port 0.
		screen = new BaseScreen();
		screen.setName("MV_BASE_SCREEN");
		// the panels and actions of the screen find the application's contexts by this name
		screen.putClientProperty("APP_IDENTIFIER", "MediaViewer");
		screen.setProperties(CvPropertiesManager.getProperties());
		screen.setLayout(XPscreenLayout.layout1x1());
		screen.addPort(new CvSeriesDisplayer(), 0);

		// Must follow the screen setup, since the ScreenLoader and the image loader are given this
		// screen.
		initAppFrameWork();

		controlPane.setCapable(screen);
		controlPane.setProperties(CvPropertiesManager.getProperties());
		viewtypeHelper = new ScreenViewTypeHelper();
		// The shared CvImageLoader is pointed at the same screen.
		CvImageLoader.getInstance().setScreen(screen);

	}

	/**
	 * initialize the Appframework of the base.
	 */
	private void initAppFrameWork() {
		// Registers both contexts under the same identifier that the static block and the screen's
		// client property use, so Toggle3DAction and the screen's panels can look up this
		// instance.
		app_ = new MVApplicationContext();
		ContextProvider.registerApplicationContext("MediaViewer", app_);

		MVDataContext dataContext = new MVDataContext();

		ContextProvider.registerDataContext("MediaViewer", dataContext);

		ScreenLoader screenloader = null;

		try {
			// A ScreenLoader failure is printed and a null loader is stored in the context; the
			// ScreenDisplayed forwarding below is then skipped.
			screenloader = new ScreenLoader(screen, CvPropertiesManager.getProperties());
		} catch (Exception e) {
			e.printStackTrace();
		}
		app_.setApplication(this);
		app_.setScreenloader(screenloader);
		app_.setTaskMonitor(controlPane.getTaskMonitor());

		// Four datasets are registered by key: single and fused 3D volumes, each with a volume
		// validator, and two 2D image sets that share one replace loader and use image validators.
		DynamicVolumeDatasetLoader dvoldatasetloader = new DynamicVolumeDatasetLoader();

		dvoldatasetmodel.setDataset(new Dataset("DATASET_3D_SINGLE"));
		dvoldatasetmodel.getDataset().setDataSetValidator(new DefaultVolumeDataSetValidator());

		layeredModel.setDataset(new Dataset("DATASET_3D_FUSION"));
		layeredModel.getDataset().setDataSetValidator(new DefaultVolumeDataSetValidator());

		dataContext.putDatasetLoader("DATASET_3D_SINGLE", dvoldatasetloader);
		dataContext.putDatasetModel("DATASET_3D_SINGLE", dvoldatasetmodel);

		dataContext.putDatasetLoader("DATASET_3D_FUSION", layeredLoader);
		dataContext.putDatasetModel("DATASET_3D_FUSION", layeredModel);

		XpReplaceImageLoader replaceImgLoader = new XpReplaceImageLoader();

		ImageDatasetModel imgDatasetmodel = new ImageDatasetModel(new Dataset("DATASET_2D_1"));
		imgDatasetmodel.getDataset().setDataSetValidator(new XpImageDataSetValidator());
		dataContext.putDatasetLoader("DATASET_2D_1", replaceImgLoader);
		dataContext.putDatasetModel("DATASET_2D_1", imgDatasetmodel);

		ImageDatasetModel imgDatasetmodel2 = new ImageDatasetModel(new Dataset("DATASET_2D_2"));
		imgDatasetmodel2.getDataset().setDataSetValidator(new XpImageDataSetValidator());
		dataContext.putDatasetLoader("DATASET_2D_2", replaceImgLoader);
		dataContext.putDatasetModel("DATASET_2D_2", imgDatasetmodel2);

		imageLoader.setScreen(screen);

		if (screenloader != null) {
			// Screen display events are fired again from this application with the same values, so
			// listeners only need the application.
			screenloader.addPropertyChangeListener("ScreenDisplayed", new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					firePropertyChange("ScreenDisplayed", evt.getOldValue(), evt.getNewValue());
				}
			});
		} else {
			System.err.println("CDViewerAppMain.initAppFrameWork screenloader is null.");
		}

	}

	private void jbInit() {
		// Each selection from the data selector is stored in objRef; a non-empty one then starts
		// the mode decision, while a null or empty one stops after being stored.
		controlPane.getDataSelector().addSelectionChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				objRef = (DMObject[]) e.getSource();
				if ((objRef == null) || (objRef.length == 0)) {
					return;
				}
				setDefaultLoadMode();
			}
		});

		// set links
		XpLinkPortCapable lnkCap = (XpLinkPortCapable) screen
				.getCapable(XpLinkPortCapable.class.getName());
		// Ports are linked only when the screen offers the link capability.
		if (lnkCap != null) {
			lnkCap.setPortsLinked(true);
		}

		// The cine state is read from the text of the new value, so anything other than "true", in
		// any case, counts as stopped.
		screen.addPropertyChangeListener("Cine", new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				boolean isCine = (Boolean.parseBoolean(evt.getNewValue().toString()));

				// In 2D fusion, cursor linking is dropped while cine runs and restored when it
				// stops; the null checks stop before any call on a missing loader or screen.
				if (!is3DMode
						&& app_ != null
						&& (app_.getScreenloader() != null)
						&& (app_.getScreenloader().getVScreen() != null)
						&& (app_.getScreenloader().getVScreen().getDisplayName() != null)
						&& app_.getScreenloader().getVScreen().getDisplayName()
								.equals("Image2DFusion")) {
					if (isCine) {

						linkedcursorDirector2d.disconnectAllViewports();
					} else {
						connectDirector(linkedcursorDirector2d, screen.getAllPorts());
					}
				}

				// hide the rotation cube of 3D views while cine is running
				for (int i = 0; i < screen.getNumPorts(); i++) {
					if (screen.getPort(i) instanceof J3DViewport) {
						J3DViewport vp = (J3DViewport) screen.getPort(i);
						if (vp.getViewType().equals("3D")) {
							T3DComponent comp = vp.getT3DComponent();
							Component[] allComp = comp.getComponents();
							int size = allComp.length;
							for (int j = 0; j < size; j++) {
								if (allComp[j] instanceof CubeTrackball) {
									CubeTrackball trackBall = (CubeTrackball) allComp[j];
									trackBall.setVisible(!isCine);
								}
							}
						}

					}
				}

			}

		});
	}

	/**
	 * @return true if the 3D mode is enabled
	 */
	public boolean is3DModeEnabled() {
		return this.is3DModeEnabled;
	}

	/**
	 * enable or disable the 3D mode
	 * 
	 * @param enable
	 */
	public void enable3DMode(boolean enable) {
		// Toggle3DAction follows the event this fires; in this class the callers are
		// setDefaultLoadMode and taskFailed.
		boolean old = this.is3DModeEnabled;
		this.is3DModeEnabled = enable;
		firePropertyChange(ENABLE_3D_MODE, Boolean.valueOf(old), Boolean.valueOf(enable));
	}

	/**
	 * This method used for Setting the App mode. IF its 3D mode, it used for
	 * displaying the Default Fused or single volume screen based on the
	 * DM_Object. If its 2D mode than based on DM_Object one of the 2D screen is
	 * desplayed
	 * 
	 * @param mode
	 */
	private void switchAppMode(String mode) {
		// Any mode other than MODE3D, ignoring case, is taken as 2D. A MODE3D or MODE2D event is
		// fired with old value false and new value true on each call.
		if ("MODE3D".equalsIgnoreCase(mode)) {
			is3DMode = true;
			firePropertyChange("MODE3D", Boolean.valueOf(false), Boolean.valueOf(true));

		} else {
			is3DMode = false;
			firePropertyChange("MODE2D", Boolean.valueOf(false), Boolean.valueOf(true));

		}
		// With no selection, only the mode flag changes and the event is fired.
		if ((objRef == null) || (objRef.length == 0)) {
			return;
		}

		// The fast path needs the same array instance to be both the last 2D and the last 3D
		// selection, so it has finished loading in both modes and screens are only reshown; any
		// other case goes through resetAndLoad.
		if ((lastDmo2D == objRef) && (lastDmo3D == objRef)) {
			try {
				updateScreen();
				ScreenLoader screenloader = app_.getScreenloader();
				if (is3DMode) {
					// A 3D selection of one object shows SingleVolume and of two shows
					// DefaultFused; other counts keep the current screen.
					if (lastDmo3D.length == 1) {
						screenloader.showScreen("SingleVolume");
					} else if (lastDmo3D.length == 2) {
						screenloader.showScreen("DefaultFused");
					}
					screen.selectAll();
					screen.updateSelection();
				} else {
					if (lastDmo2D.length == 1) {
						screenloader.showScreen("Image2DSingle");
					} else if (lastDmo2D.length == 2) {
						// A CT and PT pair, in either order, that passes the fusion check is shown
						// fused; any other pair goes to the compare screen.
						String modObj0 = DicomUtils.getModality(objRef[0]);
						String modObj1 = DicomUtils.getModality(objRef[1]);
						DMObject dmoCT = null;
						DMObject dmoPT = null;
						if (modObj0.equalsIgnoreCase("CT") && modObj1.equalsIgnoreCase("PT")) {
							dmoCT = objRef[0];
							dmoPT = objRef[1];
						} else if (modObj0.equalsIgnoreCase("PT") && modObj1.equalsIgnoreCase("CT")) {
							dmoPT = objRef[0];
							dmoCT = objRef[1];
						}
						if ((null != dmoCT) && (null != dmoPT)
								&& DatasetLoaderUtils.isFusionValid(dmoCT, dmoPT)) {
							screenloader.showScreen("Image2DFusion");
						} else {
							screenloader.showScreen("Image2DCompare");
						}
					}
					screen.setComponentSelection(-1);
					screen.setComponentSelection(0);
					screen.updateSelection();
				}
				disableFusionSlider();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			resetAndLoad();
		}
		// Resets the wait cursor set by setDefaultLoadMode; loads started by resetAndLoad reset it
		// again in the task callbacks.
		mainPanel.setCursor(Cursor.getDefaultCursor());
	}

	// ==========================================================================
	/**
	 * @return true if the current display mode is 3d and otherwise false
	 */
	public boolean isAppMode3D() {
		return is3DMode;
	}

	/**
	 * This method use for determining the mode based on different scenario.
	 */
	private void setDefaultLoadMode() {
		// Decides the mode for a new selection. 3D is tried only when the toggle status allows it,
		// and then only when each object's mv.<modality>.default.load property is 3d. A CT and PT
		// pair is the exception: with CT set to 2d and PT to 3d, 3D is chosen at once. For example
		// CT=3d with MR=2d gives 2D, and a modality with no such property also gives 2D.
		if ((objRef == null) || (objRef.length == 0)) {
			return;
		}
		// The wait cursor stays until switchAppMode or a task callback resets it.
		mainPanel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		// first check 2d 3d

		enable3DMode(MVUtils.get2D3DToggleStatus(objRef));
		boolean launch3D = is3DModeEnabled();

		if (launch3D) {
			// case for PT and CT
			if (objRef.length == 2) {
				String modality_1 = DicomUtils.getModality(objRef[0]);
				String modality_2 = DicomUtils.getModality(objRef[1]);
				if (("ct".equalsIgnoreCase(modality_1) && "pt".equalsIgnoreCase(modality_2))
						|| ("pt".equalsIgnoreCase(modality_1) && "ct".equalsIgnoreCase(modality_2))) {
					String ctDefMode = CvPropertiesManager.getProperty("mv.ct.default.load");
					String ptDefMode = CvPropertiesManager.getProperty("mv.pt.default.load");
					if ("2d".equalsIgnoreCase(ctDefMode) && "3d".equalsIgnoreCase(ptDefMode)) {
						switchAppMode("MODE3D");
						return;

					}

				}

			}

			/*
			 * Launch 3D only if 3d is set as the default mode for each
			 * modality
			 */
			for (int i = 0; i < objRef.length; i++) {
				String modality = DicomUtils.getModality(objRef[i]);
				String defmode = modality == null ? null : CvPropertiesManager
						.getProperty("mv." + modality.toLowerCase() + ".default.load");
				if (!"3d".equalsIgnoreCase(defmode)) {
					launch3D = false;
					break;
				}
			}
		}

		if (launch3D) {
			switchAppMode("MODE3D");
		} else {
			switchAppMode("MODE2D");
		}
	}

	private JPanel mainPanel = new JPanel();

	public JFrame showViewer() {

		// The frame title and the menu bar come from the bundle and the control panel; the frame
		// closes the JVM on exit.
		JFrame frame = new JFrame(bundle.getString("MEDIA_VIEWER_NOT_FOR_CLINICAL_USE_FRAME_TITLE"));
		frame.setJMenuBar(controlPane.getMenuBar());

		frame.getContentPane().add(mainPanel);
		frame.pack();

		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// Fills the screen also where no window manager maximises the frame.
		frame.setBounds(GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds());
		frame.setExtendedState(Frame.MAXIMIZED_BOTH);

		// The license overlay sits on the modal layer and a media removal detector on the popup
		// layer; once the frame's licenseagreed property changes, the data selector checks for
		// data to load on its own.
		frame.getRootPane().getLayeredPane().add(new License(), JLayeredPane.MODAL_LAYER);
		frame.getRootPane().getLayeredPane().add(new MediaRemovalDetector(), JLayeredPane.POPUP_LAYER);
		frame.addPropertyChangeListener("licenseagreed", new PropertyChangeListener() {

			public void propertyChange(PropertyChangeEvent evt) {
				controlPane.getDataSelector().checkAutoLoad();
			}
		});
		frame.getRootPane().getLayeredPane()
				.add(controlPane.getHelpPanel(), JLayeredPane.MODAL_LAYER);

		// Data loading is started before the frame becomes visible.
		controlPane.getDataSelector().loadData();
		frame.setVisible(true);
		return frame;
	}

	/**
	 * main program entry point for launching Mediaviewer application.
	 * 
	 * @param args
	 */

	public static void main(String[] args) {

		// The static block has already run when main starts, so all properties are set before the
		// constructor builds the viewer.
		CDViewerAppMain main = new CDViewerAppMain();

		main.showViewer();
	}

	/**
	 * Action that flips between 2D and 3D; it finds the running application through the registered
	 * context rather than through a field.
	 */
	public static class Toggle3DAction extends BaseAction {
		@Override
		public void setCapable(Capable cap) {
			super.setCapable(cap);
			// The enabled state follows ENABLE_3D_MODE events; with no context registered yet, no
			// listener is added and the action keeps its default state.
			ApplicationContext ac = ContextProvider.getApplicationContext("MediaViewer");
			if (ac != null) {
				ac.getApplication().addPropertyChangeListener(ENABLE_3D_MODE,
						new PropertyChangeListener() {
							public void propertyChange(PropertyChangeEvent evt) {
								boolean state = ((Boolean) (evt.getNewValue())).booleanValue();
								setEnabled(state);
							}
						});
			}
		}

		public void actionPerformed(ActionEvent e) {
			ApplicationContext ac = ContextProvider.getApplicationContext("MediaViewer");
			// toggle
			if (ac.getApplication() instanceof CDViewerAppMain) {

				// Each use switches to the opposite of the current mode, which reshows or reloads
				// the current selection.
				CDViewerAppMain app = (CDViewerAppMain) ac.getApplication();
				String mode = app.isAppMode3D() ? "MODE2D" : "MODE3D";
				app.switchAppMode(mode);
			}
		}

		@Override
		protected String getName() {

			return "Toggle3DAction";
		}
	}

	/**
	 * Looks only at the first selected object, so a selection whose first object is SR is treated
	 * as a report; objRef must not be empty.
	 */
	private boolean checkSR() {
		String modality = DicomUtils.getModality(objRef[0]);
		return ((modality != null) && (modality.trim().equalsIgnoreCase("SR")));
	}

	/**
	 * Returns false for non-SR data or when report generation throws, after printing the error;
	 * true means generateReport returned normally.
	 */
	private boolean displaySR() {
		try {
			String modality = DicomUtils.getModality(objRef[0]);
			if (modality == null || !modality.trim().equalsIgnoreCase("SR")) {
				return false;
			}
			SR2HTMLReportGenerator reportGenerator = new SR2HTMLReportGenerator(objRef[0]);
			reportGenerator.generateReport();
			reportGenerator = null;
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Directors linking pan, window and zoom across 3D ports; add3DDirector connects or clears all
	 * three together, and sync3DportDFOV also uses the zoom director.
	 */
	J3DPANLinkedDirector panDirector = new J3DPANLinkedDirector();
	J3DWindowingLinkedDirector winLinkDirector = new J3DWindowingLinkedDirector();
	J3DZoomLinkedDirector zoomLinkDirector = new J3DZoomLinkedDirector();

	/**
	 * Connecting casts every port of the screen to XpViewport, so it expects the current screen to
	 * hold only viewports.
	 */
	private void add3DDirector(boolean is3d) {

		if (is3d) {
			for (int i = 0; i < screen.getNumPorts(); i++) {
				panDirector.connectViewport((XpViewport) screen.getPort(i));
				winLinkDirector.connectViewport((XpViewport) screen.getPort(i));
				zoomLinkDirector.connectViewport((XpViewport) screen.getPort(i));
			}
		} else {
			panDirector.disconnectAllViewports();
			winLinkDirector.disconnectAllViewports();
			zoomLinkDirector.disconnectAllViewports();
		}
	}

	/**
	 * Drops the 3D cursor links at once, then on the worker thread clears both volume models and
	 * empties every 3D port of the other configured 3D screens, leaving the screen on display
	 * alone.
	 */
	private void cleanAll3DPorts() {

		linkedDirector.disconnectAllViewports();
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				dvoldatasetmodel.clearVolumeModels();
				layeredModel.clearVolumeModels();
				ScreenLoader screenloader = app_.getScreenloader();
				// The screens.3d property lists screen names separated by commas, without
				// trimming, e.g. "SingleVolume,DefaultFused".
				String[] allScreens3d = CvPropertiesManager.getProperty("screens.3d").split(",");
				int size = allScreens3d.length;
				for (int i = 0; i < size; i++) {
					if (screenloader.isDisplayNamePresent(allScreens3d[i])
							&& !screenloader.getVScreen().getDisplayName().equals(allScreens3d[i])) {
						JComponent allPorts[] = screenloader.getScreen(allScreens3d[i]).getPorts();
						if (allPorts != null)
							for (int j = 0; j < allPorts.length; j++) {
								if (allPorts[j] instanceof J3DViewport) {
									((J3DViewport) allPorts[j]).setVolume(null);
								}
							}

					}

				}
			}
		};
		service.submit(runnable);
	}

	/**
	 * sets the port selection mode for the current app mode
	 */
	private void updateScreen() {
		// Port selection mode 1 is used in 3D and 0 in 2D; only 2D sets the primary and secondary
		// borders.
		if (is3DMode) {
			screen.setPortSelectionMode(1);
		} else {
			screen.setPortSelectionMode(0);
			screen.setPrimaryBorder(MultiSelectionCapable.PRIMARY_SELECTION_BORDER);
			screen.setSecondaryBorder(MultiSelectionCapable.SECONDARY_SELECTION_BORDER);

		}
	}

	/**
	 * Validates the selected objects, displays an SR report or loads the
	 * images into the 2D or 3D screens. Unsupported data is reported to the
	 * user.
	 */
	private void resetAndLoad() {

		// Checks run in order: an unsupported modality stops with an error dialog, an SR first
		// object shows a report instead of images, and only then are screens and loaders touched.
		updateScreen();
		XpImageDataSetValidator modalityValidator = new XpImageDataSetValidator();

		// Any validator result other than SUPPORTED_MODALITY is rejected.
		if (!modalityValidator.validateImages(objRef).equals("SUPPORTED_MODALITY")) {

			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					JOptionPane.showMessageDialog(screen, CvUtils.getResourceBundle().getString(
							"SE_NOT_SUPPORTED"), CvUtils.getResourceBundle()
							.getString("MEDIA_VIEWER_TITLE"), JOptionPane.ERROR_MESSAGE);
				}
			});
			return;
		}
		if (checkSR()) {
			// to display SR image.
			if (!displaySR()) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						JOptionPane.showMessageDialog(screen, CvUtils.getResourceBundle().getString(
								"ERROR_FAILED_TO_LOAD"), CvUtils.getResourceBundle().getString(
								"MEDIA_VIEWER_TITLE"), JOptionPane.ERROR_MESSAGE);
					}
				});
			}
			// No load task runs for SR, so the wait cursor is reset here.
			mainPanel.setCursor(Cursor.getDefaultCursor());
			return;
		}

		// The 3D links are removed while screens switch and restored at the end of the 3D path.
		add3DDirector(false);
		ScreenLoader screenloader = app_.getScreenloader();
		if (isAppMode3D()) {
			try {

				// Compared by reference: only the exact array last loaded in 3D counts as already
				// loaded.
				boolean reload = (objRef != lastDmo3D);
				linkedDirector.disconnectAllViewports();
				if (objRef.length == 2) {
					screenloader.showScreen("DefaultFused");
					viewtypeHelper.configScren("DefaultFused", false, false);
				} else {
					screenloader.showScreen("SingleVolume");
					viewtypeHelper.configScren("SingleVolume", false, false);
				}
				// On reload, the other 3D screens are emptied and the shown ports lose their
				// volume. A 3D view becomes OBLIQUE until loading finishes, when taskDone applies
				// the configured types again.
				if (reload) {
					cleanAll3DPorts();
					JComponent[] comps = screenloader.getVScreen().getPorts();
					for (int i = 0; i < comps.length; i++) {
						if (comps[i] instanceof J3DViewport) {
							J3DViewport vp = (J3DViewport) comps[i];
							vp.setVolume(null);
							if (vp.getViewType().equals("3D")) {
								vp.setViewType("OBLIQUE");
							}
						}
					}
					imageLoader.loadImages(objRef, "MODE3D");

				} else {
					// Without a reload the volumes are already in place, so only the cursor links
					// are restored.
					JComponent[] comps = screenloader.getVScreen().getPorts();
					for (int i = 0; i < comps.length; i++) {
						if (comps[i] instanceof J3DViewport) {
							linkedDirector.connectViewport((J3DViewport) comps[i]);
						}
					}
				}
				disableFusionSlider();
				add3DDirector(is3DMode);
				screen.selectAll();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			try {
				String curMode = "MODE2D";
				// A single object always shows Image2DSingle, and a new selection is loaded in
				// MODE2D.
				if (objRef.length == 1) {
					screenloader.showScreen("Image2DSingle");
					if (objRef != lastDmo2D) {
						linkedcursorDirector2d.disconnectAllViewports();
						// cur screen is image 2d, and dm object is different
						imageLoader.loadImages(objRef, curMode);
					}
				} else if (objRef.length == 2) {

					String modObj0 = DicomUtils.getModality(objRef[0]);
					String modObj1 = DicomUtils.getModality(objRef[1]);
					DMObject dmoCT = null;
					DMObject dmoPT = null;
					if (modObj0.equalsIgnoreCase("CT") && modObj1.equalsIgnoreCase("PT")) {
						dmoCT = objRef[0];
						dmoPT = objRef[1];
					} else if (modObj0.equalsIgnoreCase("PT") && modObj1.equalsIgnoreCase("CT")) {
						dmoPT = objRef[0];
						dmoCT = objRef[1];
					}
					// The fused 2D screen needs at least three ports, each set to one row and one
					// column.
					if ((null != dmoCT) && (null != dmoPT) && DatasetLoaderUtils.isFusionValid(dmoCT, dmoPT)) {

						screenloader.showScreen("Image2DFusion");
						JComponent[] allComp = screenloader.getVScreen().getPorts();
						setRowCol(allComp[0], 1, 1);
						setRowCol(allComp[1], 1, 1);

						setRowCol(allComp[2], 1, 1);
					} else {
						// Any other pair uses the compare screen and the compare load mode,
						// without cursor linking.
						screenloader.showScreen("Image2DCompare");
						curMode = "MODE_2D_COMPARE";
						linkedcursorDirector2d.disconnectAllViewports();
					}

					if (objRef != lastDmo2D) {
						// cur screen is image 2d, and dm object is different
						imageLoader.loadImages(objRef, curMode);
					}
				}

				// clean up the 3D ports when the selection is new for both
				// 2D and 3D
				if ((objRef != lastDmo2D) && (objRef != lastDmo3D)) {
					cleanAll3DPorts();
				}

				screen.setComponentSelection(-1);
				screen.setComponentSelection(0);
				screen.updateSelection();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Runs the task at once on the event thread; from any other thread it either waits for it
	 * there or queues it. With waiting, any failure, including an exception thrown by the task, is
	 * printed and not passed to the caller.
	 */
	public static void swingSafe(Runnable runnable, boolean isWait) {
		if (SwingUtilities.isEventDispatchThread()) {
			runnable.run();
		} else {
			if (isWait) {
				try {
					SwingUtilities.invokeAndWait(runnable);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				SwingUtilities.invokeLater(runnable);

			}
		}
	}

	/**
	 * Connects every port to the director when the array is not null and its first port is an
	 * XpViewport.
	 */
	private void connectDirector(final XpViewportDirector director, JComponent ports[]) {

		if (ports != null && ports[0] instanceof XpViewport) {
			for (int i = 0; i < ports.length; i++) {
				director.connectViewport((XpViewport) ports[i]);
			}
		}

	}

	/**
	 * Reads rows and columns as "rows,cols" text. MG uses mv.layout.rowcol.mg with default 1,1,
	 * and every other modality, null included, uses mv.layout.rowcol.all with default 2,2. An
	 * empty value falls back to the same default, e.g. an empty mv.layout.rowcol.all gives [2, 2],
	 * while "3,4" gives [3, 4].
	 */
	private int[] getDefaultRowCol(String modality) {
		String rowCol = null;
		int[] rowColValue = new int[2];
		if ("mg".equalsIgnoreCase(modality)) {
			rowCol = CvPropertiesManager.getProperty("mv.layout.rowcol.mg", "1,1");
			if (rowCol.isEmpty()) {
				rowCol = "1,1";
			}
		} else {
			rowCol = CvPropertiesManager.getProperty("mv.layout.rowcol.all", "2,2");
			if (rowCol.isEmpty()) {
				rowCol = "2,2";
			}
		}
		rowColValue[0] = Integer.parseInt(rowCol.split(",")[0]);
		rowColValue[1] = Integer.parseInt(rowCol.split(",")[1]);
		return rowColValue;
	}

	/**
	 * Only ports that implement Capable are changed; the row/column capability is looked up now
	 * and applied later on the event thread.
	 */
	private void setRowCol(JComponent port, final int row, final int col) {

		if (port instanceof Capable) {
			Capable cap = (Capable) port;
			final RowColCapable rcCap = (RowColCapable) cap.getCapable(RowColCapable.class.getName());
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					rcCap.setRowCol(row, col);
				}
			});

		}
	}

	/**
	 * Sets each port's view type from the screen.<name>.views property, a comma-separated list
	 * with one entry per port index.
	 */
	static class ScreenViewTypeHelper {

		public void configScren(final String name, final boolean isLoadCompleted,
				boolean isForcefulchange) {

			String suffix = ".views";

			final String views = CvPropertiesManager.getProperty("screen." + name + suffix);
			final String allVies[] = views.split(",");
			int totalPort = screen.getNumPorts();
			// Forced mode sets every view-type port right away on the calling thread, 3D included,
			// comparing exactly; the list needs an entry for each port index.
			if (isForcefulchange) {
				for (int i = 0; i < totalPort; i++) {
					if (screen.getPort(i) instanceof ViewTypeCapable) {
						final ViewTypeCapable vtCap = (ViewTypeCapable) screen.getPort(i);
						if (!vtCap.getViewType().equals(allVies[i])) {
							vtCap.setViewType(allVies[i]);
						}
					}

				}
				return;
			}

			// Unforced mode walks the list entries, comparing ignoring case and spaces, and queues
			// a change only for ports that differ. Before loading completes a 3D entry becomes
			// OBLIQUE; after it, only 3D entries are applied. For example, entries AXIAL,3D set
			// OBLIQUE on port 1 before the load and 3D after it.
			for (int i = 0; i < allVies.length; i++) {
				if (screen.getPort(i) instanceof ViewTypeCapable) {
					final ViewTypeCapable vtCap = (ViewTypeCapable) screen.getPort(i);
					if (!vtCap.getViewType().equalsIgnoreCase(allVies[i].trim())) {
						final int toSet = i;
						Runnable runnable = new Runnable() {
							public void run() {
								if (!isLoadCompleted) {
									if (allVies[toSet].equals("3D")) {
										vtCap.setViewType("OBLIQUE");
									} else if (!(vtCap.getViewType().equals(allVies[toSet]))) {
										vtCap.setViewType(allVies[toSet]);
									}

								}
								if (isLoadCompleted && allVies[toSet].equals("3D")) {
									vtCap.setViewType(allVies[toSet]);
								}
							}
						};
						swingSafe(runnable, false);
					}
				}

			}

		}
	}

	/**
	 * Framework hooks left empty; the setup happens in the static block, the constructor and
	 * showViewer.
	 */
	@Override
	public void initialize(String[] args) {

	}

	@Override
	public void startup() {

	}

	@Override
	public void ready() {

	}

	@Override
	public void shutdown() {

	}

	/**
	 * Framework callers get the control panel's monitor directly, not the wrapper handed to the
	 * image loader.
	 */
	@Override
	public TaskMonitor getDataLoadingMonitor() {
		return controlPane.getTaskMonitor();
	}
}
