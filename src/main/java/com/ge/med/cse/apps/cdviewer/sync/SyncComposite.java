package com.ge.med.cse.apps.cdviewer.sync;

import com.ge.med.terra.tap.dm.peer.DMiComposite;

import java.io.InputStream;

/** DMiComposite that runs every call to the wrapped composite on the monitor of its SyncSession. */
public class SyncComposite extends SyncEntity<DMiComposite> implements DMiComposite {

	/**
	 * Give the same session as the other wrappers of this session, or calls are not kept to one
	 * thread at a time.
	 */
	public SyncComposite(SyncSession session, DMiComposite peer) {
		super(session, peer);
	}

	/** Wraps each element; a null array stays null. */
	public static DMiComposite[] wrap(SyncSession session, DMiComposite[] comps) {
		if (comps == null) {
			return null;
		}
		DMiComposite[] w = new DMiComposite[comps.length];
		for (int i = 0; i < comps.length; i++) {
			w[i] = comps[i] == null ? null : new SyncComposite(session, comps[i]);
		}
		return w;
	}

	public String getFilePath() {
		synchronized (session) {
			return peer.getFilePath();
		}
	}

	public InputStream getInputStream() {
		synchronized (session) {
			// Only the call that opens the stream holds the monitor; reading from the stream does
			// not.
			return peer.getInputStream();
		}
	}
}
