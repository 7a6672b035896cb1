/*
 * Every public level method funnels into one private log helper that checks the level first, then
 * hands the Logger a text message plus an optional Throwable. getJdtLogger creates a new wrapper
 * on each call, while java.util.logging returns the shared Logger registered under that name.
 */
package com.garberex.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Default factory: loggers write through java.util.logging under the name of the class, so debug
 * goes to FINE and warn, error and fatal show with the platform's default configuration.
 */
public class DefaultJdtLoggerFactory implements JdtLoggerFactory {

    public JdtLogger getJdtLogger(Class c) {
        return new DefaultJdtLogger(Logger.getLogger(c.getName()));
    }

    private static final class DefaultJdtLogger implements JdtLogger {

        private final Logger logger;

        DefaultJdtLogger(Logger logger) {
            this.logger = logger;
        }

        /**
         * The isLoggable check runs before String.valueOf, so a message's toString is never called
         * when its level is disabled.
         */
        private void log(Level level, Object message, Throwable t) {
            if (!logger.isLoggable(level))
                return;
            // When the message itself is a Throwable and none was passed, it is attached as the
            // thrown, so warn(ex) logs ex's text together with its stack trace.
            if (t == null && message instanceof Throwable)
                t = (Throwable) message;
            logger.log(level, String.valueOf(message), t);
        }

        public boolean isDebugEnabled() {
            return logger.isLoggable(Level.FINE);
        }

        public void debug(Object message) {
            log(Level.FINE, message, null);
        }

        public void debug(Object message, Throwable t) {
            log(Level.FINE, message, t);
        }

        public void warn(Object message) {
            log(Level.WARNING, message, null);
        }

        public void warn(Object message, Throwable t) {
            log(Level.WARNING, message, t);
        }

        public void error(Object message) {
            log(Level.SEVERE, message, null);
        }

        public void error(Object message, Throwable t) {
            log(Level.SEVERE, message, t);
        }

        /**
         * fatal maps to SEVERE, the same level as error, because SEVERE is the highest standard
         * java.util.logging level.
         */
        public void fatal(Object message) {
            log(Level.SEVERE, message, null);
        }
    }
}
