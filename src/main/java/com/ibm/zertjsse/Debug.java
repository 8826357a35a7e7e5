package com.ibm.zertjsse;

import java.util.Arrays;

/**
 * Trace facility of the zERT provider. Tracing is off unless the system property
 * <code>java.security.debug</code> names the option (for example
 * <code>-Djava.security.debug=zertjsse</code>, or <code>all</code>); while it is off
 * {@link #getInstance(String)} returns null. Every trace method does nothing for a null Debug,
 * so an unguarded call is harmless. Trace lines go to System.err.
 */
final class Debug {

    private final String option;

    private Debug(String option) {
        this.option = option;
    }

    /** Returns the tracer of an option, or null when tracing is off for it. */
    static Debug getInstance(String option) {
        String on = System.getProperty("java.security.debug");
        if (on == null || !(on.contains("all") || on.contains(option))) {
            return null;
        }
        return new Debug(option);
    }

    static void traceEntry(Debug debug, String className, String methodName, Object... args) {
        // A lone null array argument arrives as a null args array.
        print(debug, className, methodName, "entry", args == null ? "null" : args.length == 0 ? null : args);
    }

    static void traceExit(Debug debug, String className, String methodName) {
        print(debug, className, methodName, "exit", null);
    }

    static void traceExit(Debug debug, String className, String methodName, Object result) {
        print(debug, className, methodName, "exit", new Object[] { result });
    }

    static void traceText(Debug debug, String className, String methodName, String text) {
        print(debug, className, methodName, "text", text);
    }

    static void traceException(Debug debug, String className, String methodName, Throwable t) {
        print(debug, className, methodName, "exception", t);
    }

    private static void print(Debug debug, String className, String methodName, String kind, Object detail) {
        if (debug == null) {
            return;
        }
        if (detail instanceof Object[]) {
            // deepToString also shows byte[] and String[] arguments and results by their contents.
            String s = Arrays.deepToString((Object[]) detail);
            detail = s.substring(1, s.length() - 1);
        }
        System.err.println("[" + debug.option + "] " + className + "." + methodName + " " + kind
                + (detail == null ? "" : ": " + detail));
    }
}
