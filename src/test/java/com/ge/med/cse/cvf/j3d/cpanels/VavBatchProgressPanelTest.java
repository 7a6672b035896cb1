package com.ge.med.cse.cvf.j3d.cpanels;

import static org.junit.Assert.assertEquals;

import com.ge.med.cse.apps.cdviewer.MVApplicationContext;
import com.ge.med.cse.cvf.appframework.ContextProvider;
import com.ge.med.cse.cvf.j3d.vav.VavBatchJob;
import com.ge.med.cse.cvf.j3d.vav.VavRectPrismBatchModel;
import com.ge.med.idc.TaskMonitor;
import com.ge.med.terra.xpv.base.XPscreen;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;

import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

/** The batch progress panel: a row per job added, and the jobs' task monitors. */
public class VavBatchProgressPanelTest {

	private static VavBatchJob job(String description) {
		VavRectPrismBatchModel m = new VavRectPrismBatchModel();
		m.setSeriesDescription(description);
		return new VavBatchJob(m);
	}

	private static JTable table(Container c) {
		for (Component k : c.getComponents()) {
			JTable t = k instanceof JTable ? (JTable) k : k instanceof Container ? table((Container) k) : null;
			if (t != null) {
				return t;
			}
		}
		return null;
	}

	/** A job added while the panel is laid out in its window gets a row of its own in the table. */
	@Test
	public void aJobAddedToTheLaidOutPanelGetsItsRow() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		final int[] heights = new int[2];
		SwingUtilities.invokeAndWait(() -> {
			VavBatchProgressPanel p = new VavBatchProgressPanel();
			JFrame f = new JFrame();
			f.add(p);
			f.pack();
			p.addBatchJob(job("Sagittal slabs"));
			f.validate();
			JTable t = table(p);
			heights[0] = t.getRowHeight();
			heights[1] = t.getHeight();
			f.dispose();
		});
		assertEquals(heights[0], heights[1]);
	}

	/**
	 * A job without a target port on a screen whose first port is not a 3D port still begins: the
	 * monitors after the panel's are told, here when the job is aborted before it started.
	 */
	@Test
	public void aJobWithoutA3DPortBegins() throws Exception {
		ContextProvider.registerApplicationContext("VavBatchProgressPanelTest", new MVApplicationContext());
		XPscreen s = new XPscreen();
		s.putClientProperty("APP_IDENTIFIER", "VavBatchProgressPanelTest");
		VavBatchProgressPanel p = new VavBatchProgressPanel();
		p.setScreen(s);
		VavBatchJob j = job("Sagittal slabs");
		p.addBatchJob(j);
		final int[] begun = { 0 };
		j.addTaskMonitor(new TaskMonitor() {
			public void taskBegin(String taskName, int totalWork) { begun[0]++; }
			public void taskProgress(String taskName, int units) { }
			public void taskDone(String taskName) { }
			public void taskFailed(String taskName, String reason, Exception e) { }
		});
		j.abortJob();
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals(1, begun[0]);
	}
}
