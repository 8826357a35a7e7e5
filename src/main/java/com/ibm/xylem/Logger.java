/*
 * Wraps a java.util.logging logger named after the class: debug logs at FINE, warn at WARNING, and
 * error at SEVERE. Each getInstance call builds a new wrapper.
 */
package com.ibm.xylem;

import java.util.logging.Level;

/**
 * The logger of a Xylem class, over java.util.logging.
 */
public final class Logger {
    private final java.util.logging.Logger m_logger;

    private Logger(java.util.logging.Logger logger) {
        m_logger = logger;
    }

    public static Logger getInstance(Class c) {
        return new Logger(java.util.logging.Logger.getLogger(c.getName()));
    }

    public boolean isDebugEnabled() {
        return m_logger.isLoggable(Level.FINE);
    }

    public void debug(String message) {
        m_logger.fine(message);
    }

    public void warn(String message) {
        m_logger.warning(message);
    }

    /**
     * String.valueOf lets a null message be logged as the text null.
     */
    public void error(Object message) {
        m_logger.severe(String.valueOf(message));
    }

    public void error(String message, Throwable t) {
        m_logger.log(Level.SEVERE, message, t);
    }
}
