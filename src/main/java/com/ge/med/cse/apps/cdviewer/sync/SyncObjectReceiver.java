package com.ge.med.cse.apps.cdviewer.sync;

import com.ge.med.terra.tap.dm.peer.DMiObject;
import com.ge.med.terra.tap.dm.peer.DMiObjectReceiver;

/**
 * Passes the objects a wrapped session delivers on to a receiver, each wrapped as a SyncObject of
 * the same SyncSession.
 */
public class SyncObjectReceiver implements DMiObjectReceiver {
	private final SyncSession session;
	private final DMiObjectReceiver target;

	public SyncObjectReceiver(SyncSession session, DMiObjectReceiver target) {
		this.session = session;
		this.target = target;
	}

	public boolean gotOne(DMiObject o) {
		// A null object is passed on as null, and the target's answer is returned unchanged.
		return target.gotOne(o == null ? null : new SyncObject(session, o));
	}
}
