package com.ibm.xylem.types;

import com.ibm.xylem.Type;

/**
 * A type with a single shared instance: equal only to itself, and never copied.
 */
public abstract class SingletonType extends Type {
    private static final long serialVersionUID = 1L;

    public boolean equals(Object other) {
        return other == this;
    }

    public int hashCode() {
        return System.identityHashCode(this);
    }
}
