/*
 * Static wrappers around one java.util.logging Logger named for the package, so every call shares
 * its level and handlers; the private constructor keeps the class from being instantiated.
 */
package com.ge.med.terra.jami;

import java.util.logging.Logger;

/**
 * The display framework's logger.
 */
public final class XpLog {

    private static final Logger LOGGER = Logger.getLogger("com.ge.med.terra.jami");

    private XpLog() {
    }

    public static Logger logger() {
        return LOGGER;
    }

    public static void severe(String msg) {
        LOGGER.severe(msg);
    }

    public static void warning(String msg) {
        LOGGER.warning(msg);
    }

    public static void info(String msg) {
        LOGGER.info(msg);
    }

    public static void fine(String msg) {
        LOGGER.fine(msg);
    }
}
