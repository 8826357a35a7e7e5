package com.ibm.xylem.types;

import com.ibm.xylem.Type;

/**
 * A type defined under a name in a type store (a data type or a class); NamedType refers to it.
 */
public abstract class CompoundType extends Type {
    private static final long serialVersionUID = 1L;

    protected String m_name;

    protected CompoundType(String name) {
        m_name = name;
    }

    public String getName() {
        return m_name;
    }

    public boolean equals(Object other) {
        return other == this;
    }

    public int hashCode() {
        return m_name.hashCode();
    }

    public String toString() {
        return m_name;
    }
}
