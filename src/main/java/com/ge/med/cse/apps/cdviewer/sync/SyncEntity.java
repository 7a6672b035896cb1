/*
 * Base for the session wrappers: every entity call takes the monitor of the shared SyncSession
 * before it reaches the peer, so calls through any wrapper built with the same session instance
 * run one at a time, and images obtained through it come back wrapped in the same session.
 */
package com.ge.med.cse.apps.cdviewer.sync;

import com.ge.med.terra.tap.dm.DMElement;
import com.ge.med.terra.tap.dm.DMTag;
import com.ge.med.terra.tap.dm.peer.DMiEntity;
import com.ge.med.terra.tap.dm.peer.DMiImage;

import java.awt.image.BufferedImage;

/** Runs the calls that object and composite peers share on the monitor of the wrapped one's SyncSession. */
public abstract class SyncEntity<P extends DMiEntity> implements DMiEntity {
	/**
	 * The session object itself is the lock; wrappers share it by being given the same instance.
	 */
	protected final SyncSession session;
	protected final P peer;

	protected SyncEntity(SyncSession session, P peer) {
		this.session = session;
		this.peer = peer;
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

	/**
	 * Each returned image is wrapped so that its later attribute reads also lock this session.
	 */
	public DMiImage[] getImages(DMTag[] tags) {
		synchronized (session) {
			return SyncImage.wrap(session, peer.getImages(tags));
		}
	}

	/**
	 * This method takes no lock.
	 */
	public String toString() {
		return peer.toString();
	}
}
