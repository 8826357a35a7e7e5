package com.ibm.xtq.xslt.translator;

/**
 * An error found while a stylesheet is compiled (or an internal one, code "ERR_SYSTEM"): its
 * message starts with its error code.
 */
public class StaticError extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public StaticError(String code, String message) {
        this(code, message, null);
    }

    public StaticError(String code, String message, Throwable cause) {
        super(code + ": " + message, cause);
    }
}
