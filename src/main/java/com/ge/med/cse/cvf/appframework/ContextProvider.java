package com.ge.med.cse.cvf.appframework;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of the application and data contexts, keyed by application identifier.
 */
public final class ContextProvider {

	/**
	 * Static and concurrent, so any thread may register or look up; registering an identifier
	 * again replaces the earlier context.
	 */
	private static final ConcurrentHashMap<String, ApplicationContext> appContexts = new ConcurrentHashMap<String, ApplicationContext>();
	private static final ConcurrentHashMap<String, DataContext> dataContexts = new ConcurrentHashMap<String, DataContext>();

	private ContextProvider() {
	}

	/**
	 * A null identifier or context makes ConcurrentHashMap throw NullPointerException.
	 */
	public static void registerApplicationContext(String appId, ApplicationContext ctx) {
		appContexts.put(appId, ctx);
	}

	/** Null for an unknown or null identifier. */
	public static ApplicationContext getApplicationContext(String appId) {
		// The null check is needed because ConcurrentHashMap.get(null) throws.
		return appId == null ? null : appContexts.get(appId);
	}

	public static void registerDataContext(String appId, DataContext ctx) {
		dataContexts.put(appId, ctx);
	}

	/** Null for an unknown or null identifier. */
	public static DataContext getDataContext(String appId) {
		return appId == null ? null : dataContexts.get(appId);
	}
}
