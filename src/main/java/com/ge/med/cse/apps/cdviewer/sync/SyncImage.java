/*
 * Wraps a DMiImage so that getValue, getProperty and getComposite run under the session's monitor;
 * every other call goes straight to the peer with no lock. The composite found this way comes back
 * as a SyncComposite of the same session. Equality and hash code follow the peer.
 */
package com.ge.med.cse.apps.cdviewer.sync;

import com.ge.med.terra.tap.dm.DMTag;
import com.ge.med.terra.tap.dm.peer.DMiComposite;
import com.ge.med.terra.tap.dm.peer.DMiImage;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

/**
 * DMiImage whose attribute reads run on the monitor of its SyncSession, like the session's other
 * objects. Pixel loading is left to the image itself (it reads the file directly), so a long load
 * does not hold up the session.
 */
public class SyncImage implements DMiImage {
	private final SyncSession session;
	private final DMiImage peer;

	public SyncImage(SyncSession session, DMiImage peer) {
		this.session = session;
		this.peer = peer;
	}

	/** Wraps each element; a null array stays null. */
	public static DMiImage[] wrap(SyncSession session, DMiImage[] imgs) {
		if (imgs == null) {
			return null;
		}
		DMiImage[] w = new DMiImage[imgs.length];
		for (int i = 0; i < imgs.length; i++) {
			w[i] = imgs[i] == null ? null : new SyncImage(session, imgs[i]);
		}
		return w;
	}

	public Object getValue(DMTag tag) {
		synchronized (session) {
			return peer.getValue(tag);
		}
	}

	public Object getProperty(Object key) {
		synchronized (session) {
			return peer.getProperty(key);
		}
	}

	public DMiComposite getComposite() {
		// Only the fetch runs under the lock; the wrapper is built after the lock is released.
		DMiComposite c;
		synchronized (session) {
			c = peer.getComposite();
		}
		// A null composite stays null; anything else is wrapped in this session, so reads on it
		// lock as well.
		return c == null ? null : new SyncComposite(session, c);
	}

	public BufferedImage getPixelData() {
		return peer.getPixelData();
	}

	public int getFrameNumber() {
		return peer.getFrameNumber();
	}

	/**
	 * State and access are read and set without the session lock, like the pixel and load calls
	 * below.
	 */
	public int getState() {
		return peer.getState();
	}

	public void setState(int state) {
		peer.setState(state);
	}

	public int getAccess() {
		return peer.getAccess();
	}

	public void setAccess(int access) {
		peer.setAccess(access);
	}

	public int memorySize() {
		return peer.memorySize();
	}

	public void loadImage() {
		peer.loadImage();
	}

	public void unloadImage() {
		peer.unloadImage();
	}

	public void preLoad() {
		peer.preLoad();
	}

	public void preUnload() {
		peer.preUnload();
	}

	public void refresh() {
		peer.refresh();
	}

	public int getIconWidth() {
		return peer.getIconWidth();
	}

	public int getIconHeight() {
		return peer.getIconHeight();
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		peer.paintIcon(c, g, x, y);
	}

	/**
	 * Another SyncImage is unwrapped first, so two wrappers of one peer compare equal; any other
	 * object is compared with the peer directly.
	 */
	public boolean equals(Object o) {
		return o instanceof SyncImage ? peer.equals(((SyncImage) o).peer) : peer.equals(o);
	}

	/**
	 * Uses the peer's hash so that it agrees with equals, which compares peers.
	 */
	public int hashCode() {
		return peer.hashCode();
	}

	public String toString() {
		return peer.toString();
	}
}
