package com.ge.med.cse.apps.cdviewer.sync;

import com.ge.med.terra.tap.dm.DMElement;
import com.ge.med.terra.tap.dm.DMQuery;
import com.ge.med.terra.tap.dm.DMTag;
import com.ge.med.terra.tap.dm.DMTagValueInterface;
import com.ge.med.terra.tap.dm.peer.DMiComposite;
import com.ge.med.terra.tap.dm.peer.DMiImage;
import com.ge.med.terra.tap.dm.peer.DMiObject;
import com.ge.med.terra.tap.dm.peer.DMiObjectReceiver;

import java.awt.image.BufferedImage;

/**
 * DMiObject that runs every call to the wrapped object on the monitor of its SyncSession, so
 * objects and their session are used by one thread at a time. Related objects and composites are
 * wrapped alike.
 */
public class SyncObject implements DMiObject, DMTagValueInterface {
	private final SyncSession session;
	private final DMiObject peer;

	public SyncObject(SyncSession session, DMiObject peer) {
		this.session = session;
		this.peer = peer;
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

	public DMiObject getPeer() {
		return peer;
	}

	public String getID() {
		synchronized (session) {
			return peer.getID();
		}
	}

	public String getType() {
		synchronized (session) {
			return peer.getType();
		}
	}

	public Object getValue(DMTag t) {
		synchronized (session) {
			return peer.getValue(t);
		}
	}

	public void getValues(DMElement[] elements) {
		synchronized (session) {
			peer.getValues(elements);
		}
	}

	public void setValues(DMElement[] elements) {
		synchronized (session) {
			peer.setValues(elements);
		}
	}

	public DMTag[] getTags() {
		synchronized (session) {
			return peer.getTags();
		}
	}

	public DMiComposite[] getComposites(DMQuery q) {
		synchronized (session) {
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
			return wrap(session, peer.getRelated(ieType, q));
		}
	}

	public void getRelated(String ieType, DMQuery q, DMiObjectReceiver cb) {
		synchronized (session) {
			peer.getRelated(ieType, q, new SyncObjectReceiver(session, cb));
		}
	}

	public int getNumberOfRelated(String ieType, DMQuery q) {
		synchronized (session) {
			return peer.getNumberOfRelated(ieType, q);
		}
	}

	public BufferedImage[] getPixelData(DMTag[] tags) {
		synchronized (session) {
			return peer.getPixelData(tags);
		}
	}

	public DMiImage[] getImages(DMTag[] tags) {
		synchronized (session) {
			return SyncImage.wrap(session, peer.getImages(tags));
		}
	}

	public void delete() {
		synchronized (session) {
			peer.delete();
		}
	}

	public void setLock(int lockType) {
		synchronized (session) {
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

	public String toString() {
		return peer.toString();
	}
}
