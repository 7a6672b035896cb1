package com.ge.med.cse.apps.cdviewer.sync;

import com.ge.med.terra.tap.dm.DMQuery;
import com.ge.med.terra.tap.dm.DMTagValueInterface;
import com.ge.med.terra.tap.dm.peer.DMiComposite;
import com.ge.med.terra.tap.dm.peer.DMiObject;
import com.ge.med.terra.tap.dm.peer.DMiObjectReceiver;

/**
 * DMiObject that runs every call to the wrapped object on the monitor of its SyncSession, so
 * objects and their session are used by one thread at a time. Related objects and composites are
 * wrapped alike.
 */
public class SyncObject extends SyncEntity<DMiObject> implements DMiObject, DMTagValueInterface {

	public SyncObject(SyncSession session, DMiObject peer) {
		super(session, peer);
	}

	/** Wraps each element; a null array stays null. */
	public static DMiObject[] wrap(SyncSession session, DMiObject[] objs) {
		if (objs == null) {
			return null;
		}
		DMiObject[] w = new DMiObject[objs.length];
		for (int i = 0; i < objs.length; i++) {
			w[i] = objs[i] == null ? null : new SyncObject(session, objs[i]);
		}
		return w;
	}

	public DMiComposite[] getComposites(DMQuery q) {
		synchronized (session) {
			// The composites found are wrapped with this session, so calls on them take the same
			// monitor.
			return SyncComposite.wrap(session, peer.getComposites(q));
		}
	}

	public int getNumberOfComposites(DMQuery q) {
		synchronized (session) {
			return peer.getNumberOfComposites(q);
		}
	}

	public DMiObject[] getRelated(String ieType, DMQuery q) {
		synchronized (session) {
			// The related objects are wrapped the same way.
			return wrap(session, peer.getRelated(ieType, q));
		}
	}

	public void getRelated(String ieType, DMQuery q, DMiObjectReceiver cb) {
		synchronized (session) {
			// The receiver is wrapped so that each object it is handed is a SyncObject of this
			// session.
			peer.getRelated(ieType, q, new SyncObjectReceiver(session, cb));
		}
	}

	public int getNumberOfRelated(String ieType, DMQuery q) {
		synchronized (session) {
			return peer.getNumberOfRelated(ieType, q);
		}
	}

	public void setLock(int lockType) {
		synchronized (session) {
			// This is the peer's own lock type, separate from the session monitor taken here.
			peer.setLock(lockType);
		}
	}

	public int getLock() {
		synchronized (session) {
			return peer.getLock();
		}
	}

	public void attach() {
		synchronized (session) {
			peer.attach();
		}
	}

	public void detach() {
		synchronized (session) {
			peer.detach();
		}
	}
}
