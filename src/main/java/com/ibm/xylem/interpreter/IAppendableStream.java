package com.ibm.xylem.interpreter;

/**
 * A stream that is built by appending: an element, or a whole stream whose elements are appended
 * in order.
 */
public interface IAppendableStream extends IStream {
    void append(Object o);
}
