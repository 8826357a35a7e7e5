package com.ibm.xylem;

/**
 * Sets up Xylem logging once: the level of the com.ibm.xylem loggers comes from the system
 * property com.ibm.xylem.logLevel (a java.util.logging level name), when it is set.
 */
public final class LogManager {
    private static boolean s_initialized = false;

    private LogManager() {
    }

    public static synchronized void initializeLogger() {
        if (s_initialized) {
            return;
        }
        s_initialized = true;
        String level = System.getProperty("com.ibm.xylem.logLevel");
        if (level != null) {
            java.util.logging.Logger.getLogger("com.ibm.xylem").setLevel(java.util.logging.Level.parse(level));
        }
    }
}
