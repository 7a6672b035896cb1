/*
 * Wraps a DMSession so that every data call reaches its peer from synchronized methods, one at a
 * time per SyncSession, and wraps returned objects, composites and receivers so they stay tied to
 * this session. Event listeners are not handed to the peer directly: each is replaced by a proxy
 * that queues delivery onto a background thread, so listeners run later, in arrival order, off the
 * thread that raised the event. init must be called first, since it creates the wrapped session
 * that every other method uses.
 */
package com.ge.med.cse.apps.cdviewer.sync;

import com.ge.med.terra.tap.dm.DMEvent;
import com.ge.med.terra.tap.dm.DMEventListener;
import com.ge.med.terra.tap.dm.DMQuery;
import com.ge.med.terra.tap.dm.DMSession;
import com.ge.med.terra.tap.dm.peer.DMiComposite;
import com.ge.med.terra.tap.dm.peer.DMiJob;
import com.ge.med.terra.tap.dm.peer.DMiObject;
import com.ge.med.terra.tap.dm.peer.DMiObjectReceiver;
import com.ge.med.terra.tap.dm.peer.DMiSession;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class SyncSession implements DMiSession {
	/**
	 * Keyed by the class name, so every SyncSession instance shares this one event thread and its
	 * queue.
	 */
	BackgroundThread eventQueue = BackgroundThread.getBackgroundThread(SyncSession.class.getName());
	/**
	 * Maps each caller's listener to the proxy registered with the peer, so removal can find the
	 * proxy.
	 */
	Map listenerMap = new HashMap();
	private class EventJob implements Runnable {
		private DMEvent event;
		private DMEventListener listener;
		EventJob(DMEventListener l, DMEvent e) {
			listener=l;
			event=e;
		}
		public void run() {
			listener.actionPerformed(event);
		}
	}
	private class EventListener implements DMEventListener {
		private DMEventListener target;
		EventListener(DMEventListener l) { target = l; }
		public void actionPerformed(DMEvent e) {
			// Returns at once; the target listener runs later on eventQueue.
			eventQueue.submit(new EventJob(target, e));
		}
	}
	
	/**
	 * Stays null until init runs, and each delegating method dereferences it.
	 */
	protected DMSession session=null;

	public SyncSession() {
	}

	public synchronized DMSession getWrappedSession() {
		return session;
	}

	/**
	 * The following methods delegate to the peer of the wrapped session
	 * based on the DMi API
	 */
	public synchronized DMiComposite getComposite(String id) {
		DMiComposite c = session.getPeer().getComposite(id);
		// A null result is passed through rather than wrapped.
		return c == null ? null : new SyncComposite(this, c);
	}

	public synchronized DMiComposite[] getComposites() {
		return SyncComposite.wrap(this, session.getPeer().getComposites());
	}

	public synchronized int getNumberOfComposites() {
		return session.getPeer().getNumberOfComposites();
	}

	public synchronized DMiObject[] getChildren(DMQuery q) {
		return SyncObject.wrap(this, session.getPeer().getChildren(q));
	}

	public synchronized DMiObject[] getRelated(String ieType, DMQuery q) {
		return SyncObject.wrap(this, session.getPeer().getRelated(ieType, q));
	}

	public synchronized void getRelated(String type, DMQuery q,
			DMiObjectReceiver cb) {
		// The caller's receiver is wrapped together with this session before the peer sees it.
		session.getPeer().getRelated(type, q, new SyncObjectReceiver(this, cb));
	}

	public synchronized void getChildren(DMQuery q, DMiObjectReceiver cb) {
		session.getPeer().getChildren(q, new SyncObjectReceiver(this, cb));
	}

	public synchronized void init(String type, String[] config) {
		String args[] = null;

		// Prepends the type to the configuration, e.g. type "t" with config {"a", "b"} gives {"t",
		// "a", "b"}.
		args = new String[config.length + 1];
		args[0] = type;

		for (int i = 0; i < config.length; i++) {
			args[i + 1] = config[i];
		}

		// Calling init again replaces the wrapped session without closing the previous one here.
		session = new DMSession(args);
	}

	public synchronized void save(DMiObject o, Hashtable prop) {
		session.getPeer().save(o, prop);
	}

	public synchronized void save(DMiObject[] o, Hashtable prop) {
		session.getPeer().save(o, prop);
	}

	public synchronized void save(DMiComposite o, Hashtable prop) {
		session.getPeer().save(o, prop);
	}

	public synchronized void addDMEventListener(int eventType, int freq,
			DMEventListener listener) {
		EventListener proxy = new EventListener(listener);
		// Registering the same listener twice replaces its map entry, so a later remove reaches
		// only the newest proxy.
		listenerMap.put(listener,proxy);
		session.getPeer().addDMEventListener(eventType, freq, proxy);
	}

	public synchronized void removeDMEventListener(DMEventListener listener) {
		EventListener proxy=(EventListener)listenerMap.get(listener);
		// Listeners that were never added, or were already removed, are ignored.
		if(proxy!=null) {
			session.getPeer().removeDMEventListener(proxy);
			listenerMap.remove(listener);
		}
	}

	public synchronized void installFiles(File[] files, boolean destroy)
			throws FileNotFoundException, IOException {
		session.getPeer().installFiles(files, destroy);
	}

	public synchronized void install(InputStream is) throws IOException {
		session.getPeer().install(is);
	}

	public synchronized String[] send(String str) {
		return session.getPeer().send(str);
	}

	public synchronized DMiJob asynSend(String str) {
		return session.getPeer().asynSend(str);
	}

	public synchronized DMiObject getDMiObject(String type, String id) {
		DMiObject o = session.getPeer().getDMiObject(type, id);
		return o == null ? null : new SyncObject(this, o);
	}

	public synchronized void ClearCache() {
		session.getPeer().ClearCache();
	}

	public synchronized DMiJob[] getJobs() {
		return session.getPeer().getJobs();
	}

	public synchronized void close() {
		session.getPeer().close();
	}
	
	/**
	 * When the object is collected, it closes the peer through the synchronized close before the
	 * superclass finalizer runs.
	 */
	protected void finalize() throws Throwable {
		try { close(); }
		finally { super.finalize(); }
	}
}
