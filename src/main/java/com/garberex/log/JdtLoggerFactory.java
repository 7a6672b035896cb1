package com.garberex.log;

/**
 * Creates the loggers of the toolkit, one per class. Set another factory with
 * Jdt.setJdtLoggerFactory to route the toolkit's messages elsewhere.
 */
public interface JdtLoggerFactory {

    /**
     * Gives one logger per class; the default names it after c.getName().
     */
    JdtLogger getJdtLogger(Class c);
}
