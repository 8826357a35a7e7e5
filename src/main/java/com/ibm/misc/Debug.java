package com.ibm.misc;

/**
 * Trace facility of the providers. Tracing is off unless the system property
 * <code>com.ibm.misc.Debug</code> names the component (for example
 * <code>-Dcom.ibm.misc.Debug=ibmjcehybrid</code>, or <code>all</code>); while it is
 * off {@link #getInstance(String)} returns null and callers skip their trace calls.
 * Trace lines go to System.err.
 */
public final class Debug {

    private final String component;

    private Debug(String component) {
        this.component = component;
    }

    /** Returns the tracer of a component, or null when tracing is off for it. */
    public static Debug getInstance(String option) {
        String on = System.getProperty("com.ibm.misc.Debug");
        if (on == null || !(on.equals("all") || on.contains(option))) {
            return null;
        }
        return new Debug(option);
    }

    public void entry(long type, String className, String method) {
        print(type, className, method, "entry", null);
    }

    public void entry(long type, String className, String method, Object arg) {
        print(type, className, method, "entry", arg);
    }

    public void entry(long type, String className, String method, Object arg1, Object arg2) {
        print(type, className, method, "entry", arg1 + ", " + arg2);
    }

    public void exit(long type, String className, String method) {
        print(type, className, method, "exit", null);
    }

    public void exit(long type, String className, String method, Object result) {
        print(type, className, method, "exit", result);
    }

    public void text(long type, String className, String method, String text) {
        print(type, className, method, "text", text);
    }

    public void exception(long type, String className, String method, Throwable t) {
        print(type, className, method, "exception", t);
    }

    private void print(long type, String className, String method, String kind, Object detail) {
        if (detail instanceof Object[]) {
            detail = java.util.Arrays.deepToString((Object[]) detail);
        }
        System.err.println("[" + component + "] " + className + "." + method + " " + kind
                + (detail == null ? "" : ": " + detail));
    }
}
