package com.ibm.xylem.utils;

/**
 * An exception of generated code rethrown unchecked (the generated code of try rethrows what its
 * body threw in this).
 */
public class WrappedRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public WrappedRuntimeException(Throwable cause) {
        super(cause);
    }
}
