package com.ibm.xylem;

/**
 * Something code runs in the context of (a function).
 */
public interface IContext {
    String getName();
}
