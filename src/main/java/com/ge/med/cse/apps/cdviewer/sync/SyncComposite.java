package com.ge.med.cse.apps.cdviewer.sync;

import com.ge.med.terra.tap.dm.DMElement;
import com.ge.med.terra.tap.dm.DMTag;
import com.ge.med.terra.tap.dm.peer.DMiComposite;
import com.ge.med.terra.tap.dm.peer.DMiImage;

import java.awt.image.BufferedImage;
import java.io.InputStream;

/** DMiComposite that runs every call to the wrapped composite on the monitor of its SyncSession. */
public class SyncComposite implements DMiComposite {
	private final SyncSession session;
	private final DMiComposite peer;

	public SyncComposite(SyncSession session, DMiComposite peer) {
		this.session = session;
		this.peer = peer;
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

	public DMiComposite getPeer() {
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

	public String getFilePath() {
		synchronized (session) {
			return peer.getFilePath();
		}
	}

	public InputStream getInputStream() {
		synchronized (session) {
			return peer.getInputStream();
		}
	}

	public Object getValue(DMTag tag) {
		synchronized (session) {
			return peer.getValue(tag);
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

	public void delete() {
		synchronized (session) {
			peer.delete();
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

	public String toString() {
		return peer.toString();
	}
}
