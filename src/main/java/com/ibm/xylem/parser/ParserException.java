/*
 * Checked exception for unparsable Xylem text, whose constructors build the message with the
 * cause's text or the source URL, line and column in front of it.
 */
package com.ibm.xylem.parser;

import java.net.URL;

/**
 * Xylem text that cannot be parsed; the message tells where, when known.
 */
public class ParserException extends Exception {
    private static final long serialVersionUID = 1L;

    public ParserException(String message) {
        super(message);
    }

    public ParserException(String message, Exception cause) {
        super(message + ": " + cause, cause);
    }

    public ParserException(String message, URL url, int line) {
        super((url != null ? url + ":" : "line ") + line + ": " + message);
    }

    public ParserException(String message, URL url, int line, int column) {
        super((url != null ? url + ":" : "line ") + line + ":" + column + ": " + message);
    }
}
