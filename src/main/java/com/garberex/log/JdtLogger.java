package com.garberex.log;

/**
 * Logger used throughout the toolkit. Messages are objects so that exceptions can be logged
 * directly.
 */
public interface JdtLogger {

    /**
     * Lets callers skip building costly debug messages when debug output is off.
     */
    boolean isDebugEnabled();

    void debug(Object message);

    void debug(Object message, Throwable t);

    void warn(Object message);

    void warn(Object message, Throwable t);

    void error(Object message);

    void error(Object message, Throwable t);

    void fatal(Object message);
}
