package com.ge.med.cse.apps.cdviewer.datasetloader;

import com.ge.med.cse.cvf.appframework.ContextProvider;
import com.ge.med.cse.cvf.appframework.DataContext;
import com.ge.med.cse.cvf.base.BaseScreen;
import com.ge.med.cse.cvf.dataloader.DatasetLoaderUtils;
import com.ge.med.cse.cvf.dataloader.DatasetModel;
import com.ge.med.cse.cvf.dataloader.MultiDatasetLoader;
import com.ge.med.cse.cvf.dataloader.adv.XpCompareModeLoader;
import com.ge.med.cse.cvf.dataloader.adv.XpFusionImageDataLoader;
import com.ge.med.cse.cvf.dataloader.adv.XpFusionVolumeLoadRunner;
import com.ge.med.cse.cvf.dataloader.adv.XpSingleSeriesLoadRunner;
import com.ge.med.cse.cvf.dataloader.adv.XpVolumeLoader;
import com.ge.med.cse.cvf.j3d.J3DViewport;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.idc.TaskMonitor;
import com.ge.med.terra.jami.XpViewport;
import com.ge.med.terra.tap.dm.DMObject;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JComponent;

/**
 * Starts the load of the selected series into the shown screen with the runner of the mode:
 * MODE2D (one series, or a CT/PT pair on the fusion screen), MODE_2D_COMPARE (two series side by
 * side) or MODE3D (one volume, or a CT/PT pair fused). A new load cancels the one still running.
 * Loads run one at a time on their own thread, in the order asked.
 */
public class MVImageLoader {

	private BaseScreen screen = null;
	private TaskMonitor monitor = null;
	/**
	 * One Canceller serves every load. Each cancel drops its observers, so a runner is told to
	 * stop at most once.
	 */
	private final Canceller canceller = new Canceller();
	/**
	 * The load thread holds this for the whole run, so a new load waits until the previous runner
	 * returns.
	 */
	private final Object runLock = new Object();

	/** Tells the running loaders to stop. */
	private static class Canceller extends Observable {
		void cancel() {
			// notifyObservers does nothing unless the Observable is first marked changed.
			setChanged();
			notifyObservers();
			deleteObservers();
		}
	}

	public void setScreen(BaseScreen screen) {
		this.screen = screen;
	}

	public void setTaskMoitor(TaskMonitor monitor) {
		this.monitor = monitor;
	}

	/** Loads the series into the ports of the shown screen in the given mode. */
	public void loadImages(DMObject[] objs, String mode) {
		if (objs == null || objs.length == 0 || screen == null) {
			return;
		}
		// Cancel before the new runner is made, so the new runner is not among the observers told
		// to stop.
		canceller.cancel();
		final Runnable runner = createRunner(objs, mode);
		if (runner == null) {
			return;
		}
		// Only runners that are Observers can be stopped early; other runners run to the end.
		if (runner instanceof Observer) {
			canceller.addObserver((Observer) runner);
		}
		Thread t = new Thread(new Runnable() {
			public void run() {
				synchronized (runLock) {
					runner.run();
				}
			}
		}, "MVImageLoader " + mode);
		// A daemon thread does not keep the program alive when it exits.
		t.setDaemon(true);
		t.start();
	}

	private Runnable createRunner(DMObject[] objs, String mode) {
		JComponent[] ports = screen.getPorts();
		// A screen without ports loads nothing.
		if (ports == null || ports.length == 0) {
			return null;
		}
		if ("MODE3D".equalsIgnoreCase(mode)) {
			J3DViewport[] vps = volumePorts(ports);
			// Two series are fused; any other count goes to the volume loader, which gets only the
			// 3D ports.
			return (objs.length == 2) ? new XpFusionVolumeLoadRunner(objs, vps, monitor) : new XpVolumeLoader(objs, vps,
					monitor);
		}
		if (objs.length == 1) {
			// Outside MODE3D, a single series goes to the first port.
			return new XpSingleSeriesLoadRunner(objs, (XpViewport) ports[0], monitor);
		}
		// With two or more series only the first two are used. Any mode but MODE_2D_COMPARE,
		// MODE2D included, takes the fusion loader.
		MultiDatasetLoader loader = "MODE_2D_COMPARE".equalsIgnoreCase(mode) ? new XpCompareModeLoader()
				: new XpFusionImageDataLoader();
		DataContext dc = ContextProvider.getDataContext(DatasetLoaderUtils.APP_ID);
		DatasetModel m1 = dc.getDatasetModel("DATASET_2D_1");
		DatasetModel m2 = dc.getDatasetModel("DATASET_2D_2");
		// These two models are shared through the data context, so the data they held is replaced
		// by the new series.
		m1.getDataset().setData(objs[0]);
		m2.getDataset().setData(objs[1]);
		// This call runs here on the calling thread; the returned loader is run later on the load
		// thread.
		loader.load(ports, new DatasetModel[] { m1, m2 }, CvPropertiesManager.getProperties(), monitor);
		return (Runnable) loader;
	}

	private static J3DViewport[] volumePorts(JComponent[] ports) {
		// Keeps the 3D ports in screen order and drops the rest, so the array may be empty.
		ArrayList<J3DViewport> l = new ArrayList<J3DViewport>();
		for (JComponent c : ports) {
			if (c instanceof J3DViewport) {
				l.add((J3DViewport) c);
			}
		}
		return l.toArray(new J3DViewport[l.size()]);
	}
}
