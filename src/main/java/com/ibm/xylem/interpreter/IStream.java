package com.ibm.xylem.interpreter;

import java.util.Iterator;

/**
 * A stream value of the interpreter: a finite sequence of elements.
 */
public interface IStream {
    Iterator iterator();

    int size();

    Object get(int index);

    /** The elements, which must be Characters, as a char array. */
    char[] toCharArray();
}
