package com.ge.med.cse.apps.cdviewer;

import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMSession;
import com.ge.med.terra.tap.dm.DMSystem;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.print.PrintService;

/**
 * The viewer's DM system: its local database is the session the data selector opened on the
 * repository (the CD).
 */
public class MVDMSystem extends DMSystem {

	private DataSelector selector = null;
	private DMSession localDB = null;
	private PrintService printService = null;

	@Override
	public String getSystemName() {
		return "MediaViewer";
	}

	/**
	 * The data selector's session; null before the viewer's window exists. What is installed into
	 * it (screen saves, saved states) goes to the writable DICOMDIR folder of getLocalDBFolder, so
	 * a new data selector session on that folder lists it.
	 */
	@Override
	public synchronized DMSession getLocalDB() {
		// This stays null, and is tried again on each call, until a data selector with an open
		// session exists.
		if (localDB == null) {
			DataSelector ds = findSelector();
			DMSession archive = (ds == null) ? null : ds.getArchiveSess();
			if (archive != null) {
				localDB = new LocalDB(archive);
			}
		}
		return localDB;
	}

	/**
	 * The folder of the local DICOMDIR: the system property LOCALDB_PATH, else the repository
	 * when its DICOMDIR can be written, else LOCALDB in the working folder (a CD is read-only).
	 */
	public static File getLocalDBFolder() {
		String path = System.getProperty("LOCALDB_PATH");
		if (path != null && path.trim().length() > 0) {
			return new File(path.trim());
		}
		File repo = new File(System.getProperty("REPOSITORY_PATH", System.getProperty("user.dir", ".")));
		// A repository without a DICOMDIR fails canWrite, so LOCALDB is used.
		if (repo.isDirectory() && repo.canWrite() && new File(repo, "DICOMDIR").canWrite()) {
			return repo;
		}
		return new File(System.getProperty("user.dir", "."), "LOCALDB");
	}

	/**
	 * Reads through the data selector's session; installs into the local DICOMDIR, opened
	 * writable for each install and closed after it so the DICOMDIR is written out.
	 */
	private static class LocalDB extends DMSession {

		LocalDB(DMSession archive) {
			// This shares the archive's peer, so reads see what the data selector sees.
			super(archive.getPeer());
		}

		@Override
		public void install(InputStream is) throws IOException {
			DMSession db = openWritable();
			try {
				db.install(is);
			} finally {
				// The session is closed even when the install throws.
				db.close();
			}
		}

		@Override
		public void installFiles(File[] files, boolean destroy) throws IOException {
			DMSession db = openWritable();
			try {
				db.installFiles(files, destroy);
			} finally {
				db.close();
			}
		}

		private static DMSession openWritable() throws IOException {
			File dir = getLocalDBFolder();
			// A folder that cannot be created fails the install, instead of leaving a session on a
			// missing path.
			if (!dir.isDirectory() && !dir.mkdirs()) {
				throw new IOException("Cannot create the local database folder " + dir);
			}
			return new DMSession(new String[] { "dicomdir", dir.getAbsolutePath(), "readonly=false" });
		}
	}

	/**
	 * Answers "RESERVE_SPACE|area|bytes|..." with a handle when the local database folder has that
	 * many bytes free (null otherwise) and "RELEASE_SPACE|handle|area" by releasing it.
	 */
	@Override
	public String send(String command) {
		// The bar is escaped because split takes a regex. A command that is not numeric where a
		// number is expected throws NumberFormatException to the caller.
		String[] f = (command == null) ? new String[0] : command.split("\\|");
		if (f.length > 2 && "RESERVE_SPACE".equals(f[0])) {
			File dir = getLocalDBFolder().getAbsoluteFile();
			// getUsableSpace gives 0 for a path that does not exist, so the walk goes up to the
			// nearest existing folder. An unreachable path counts as 0 bytes free.
			while (dir != null && !dir.exists()) {
				dir = dir.getParentFile();
			}
			long free = (dir == null) ? 0 : dir.getUsableSpace();
			// For example, "RESERVE_SPACE|area|1048576" gets a handle only when at least 1 MiB is
			// free.
			return (free >= Long.parseLong(f[2].trim())) ? String.valueOf(spaceReserve(0)) : null;
		}
		if (f.length > 1 && "RELEASE_SPACE".equals(f[0])) {
			spaceRelease(Integer.parseInt(f[1].trim()));
			return null;
		}
		return super.send(command);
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
		// An object that is not among its siblings gives null.
		for (int i = 0; i < siblings.length; i++) {
			if (siblings[i].equals(current)) {
				int n = siblings.length;
				// Adding n - 1 instead of subtracting 1 keeps the index non-negative. With n = 3,
				// previous from 0 gives 2, and next from 2 gives 0.
				return siblings[(i + (previous ? n - 1 : 1)) % n];
			}
		}
		return null;
	}

	/**
	 * The selector found is kept. While none is found, every call searches all frames again.
	 */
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
