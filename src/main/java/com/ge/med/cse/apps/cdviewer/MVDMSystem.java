package com.ge.med.cse.apps.cdviewer;

import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMSession;
import com.ge.med.terra.tap.dm.DMSystem;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;

import javax.print.PrintService;

/**
 * The viewer's DM system: its local database is the session the data selector opened on the
 * repository (the CD).
 */
public class MVDMSystem extends DMSystem {

	private DataSelector selector = null;
	private PrintService printService = null;

	@Override
	public String getSystemName() {
		return "MediaViewer";
	}

	/** The data selector's session; null before the viewer's window exists. */
	@Override
	public DMSession getLocalDB() {
		DataSelector ds = findSelector();
		return (ds == null) ? null : ds.getArchiveSess();
	}

	/** The film printer named by cvf.printservice.class, created once. */
	@Override
	public synchronized PrintService getPrintService() {
		if (printService == null) {
			printService = (PrintService) CvUtils.createInstance(CvPropertiesManager.getProperty("cvf.printservice.class",
					"com.ge.med.cse.cvf.print.IOSPrintService"));
		}
		return printService;
	}

	/**
	 * The neighbour of a series within its exam, or of an exam within its patient, in the data
	 * selector's order; the walk wraps round, so a single one is its own neighbour. Null for other
	 * objects.
	 */
	@Override
	public DMObject getNextInBrowser(DMObject current, boolean previous) {
		if (current == null) {
			return null;
		}
		DMObject[] siblings;
		if ("series".equalsIgnoreCase(current.getType())) {
			DMObject[] parent = current.getRelated("study");
			siblings = (parent == null || parent.length == 0) ? null : CvUtils.sortSeries(parent[0].getRelated("series"));
		} else if ("study".equalsIgnoreCase(current.getType())) {
			DMObject[] parent = current.getRelated("patient");
			siblings = (parent == null || parent.length == 0) ? null : parent[0].getRelated("study");
			if (siblings != null) {
				CvUtils.sortExam(siblings);
			}
		} else {
			return null;
		}
		if (siblings == null || siblings.length == 0) {
			return null;
		}
		for (int i = 0; i < siblings.length; i++) {
			if (siblings[i].equals(current)) {
				int n = siblings.length;
				return siblings[(i + (previous ? n - 1 : 1)) % n];
			}
		}
		return null;
	}

	private synchronized DataSelector findSelector() {
		if (selector == null) {
			for (Frame f : Frame.getFrames()) {
				selector = find(f);
				if (selector != null) {
					break;
				}
			}
		}
		return selector;
	}

	private static DataSelector find(Component c) {
		if (c instanceof DataSelector) {
			return (DataSelector) c;
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				DataSelector ds = find(child);
				if (ds != null) {
					return ds;
				}
			}
		}
		return null;
	}
}
