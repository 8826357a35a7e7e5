package com.ibm.xylem.utils;

import com.ibm.xylem.res.XylemMsg;

/**
 * An internal error of the Xylem compiler or runtime, with a message key from XylemMsg and the
 * detail text.
 */
public class XylemError extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public XylemError(String code, String message) {
        super(XylemMsg.createXylemMessage(code, message));
    }
}
