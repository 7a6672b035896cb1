package com.ge.med.terra.jami;

/**
 * Application wide state of the display framework: the selection manager (class named by the
 * jami.selectionmanager property) and whether graphics are drawn with a shadow.
 */
public final class XpAppContext {

    private static XpAppContext instance = null;
    /**
     * Static and shared by all callers, whether or not instance() was ever called.
     */
    private static boolean shadowed = false;
    private final XpSelectionManager selectionManager;

    private XpAppContext() {
        XpSelectionManager sm = null;
        // The named class needs an accessible no-argument constructor; when it fails to load,
        // fails to build or is not an XpSelectionManager, the default manager is used.
        String name = XpPropertiesManager.getProperty("jami.selectionmanager");
        if (name != null) {
            try {
                Object o = Class.forName(name).newInstance();
                if (o instanceof XpSelectionManager) {
                    sm = (XpSelectionManager) o;
                }
            } catch (Exception e) {
                XpLog.fine("Selection manager " + name + " not available: " + e);
            }
        }
        selectionManager = sm != null ? sm : new XpSelectionManager();
    }

    /**
     * Synchronized, so concurrent first calls still create a single context.
     */
    public static synchronized XpAppContext instance() {
        if (instance == null) {
            instance = new XpAppContext();
        }
        return instance;
    }

    public XpSelectionManager getSelectionManager() {
        return selectionManager;
    }

    public static boolean isShadowed() {
        return shadowed;
    }

    public static void setShadowed(boolean b) {
        shadowed = b;
    }
}
